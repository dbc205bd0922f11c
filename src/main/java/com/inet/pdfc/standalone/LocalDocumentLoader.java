/*
 * Hands a file from the local file system to the comparison's persistence as its left or right
 * document. It acts only when a path is given, the caller is an administrator and the file exists.
 * Otherwise it returns false and the comparison is left unchanged.
 */
package com.inet.pdfc.standalone;

import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.QuotaExceededException;
import com.inet.pdfc.webgui.server.handler.LoadDocumentByPath;
import com.inet.permissions.SystemPermissionChecker;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Loads a local file into the new comparison.
 */
public class LocalDocumentLoader implements LoadDocumentByPath {

    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "Loading documents from a local file path is only available if the application is started in standalone mode, in which only local access is possible." )
    @Override
    public boolean setDocumentByPath( String documentPath, boolean left, ComparePersistence comparePersitance ) throws IOException, QuotaExceededException {
        if( documentPath != null && SystemPermissionChecker.isAdministrator() ) {
            File file = new File( documentPath );
            if( file.exists() ) {
                try {
                    comparePersitance.setDocument( file.toURI().toURL(), left, true );
                    return true;
                } catch( MalformedURLException e ) {
                    // Only the message is carried over, so callers handle a single failure type,
                    // IOException.
                    throw new IOException( e.getMessage() );
                }
            }
        }
        return false;
    }
}

package com.inet.pdfc.webgui.server.handler;

import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.QuotaExceededException;

import java.io.IOException;

/**
 * Extension that loads a document of a comparison from a path that the client sends, for example a file of another
 * plugin. Register implementations at the server plugin manager.
 */
public interface LoadDocumentByPath {

    /**
     * Loads the document if this extension knows the path.
     *
     * @param path the path sent by the client
     * @param isFirst true for the first document
     * @param persistence the comparison
     * @return true if the document was loaded, false if the path is not handled by this extension
     * @throws IOException if loading fails
     * @throws QuotaExceededException if the document exceeds the quota of the user
     */
    boolean setDocumentByPath( String path, boolean isFirst, ComparePersistence persistence ) throws IOException, QuotaExceededException;
}

/*
 * Handles the "uploaddocument" service call, which puts a document into one side of an existing
 * comparison. It resolves the comparison, switches its profile if the request names a different
 * one, then first asks every registered LoadDocumentByPath plugin to load the document from the
 * request path. Only if no plugin loads it are up to two multipart attachments stored. A path
 * failure becomes an error only when no attachments were sent.
 */
package com.inet.pdfc.webgui.server.handler;

import com.inet.id.GUID;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.QuotaExceededException;
import com.inet.pdfc.webgui.i18n.ComparisonError;
import com.inet.pdfc.webgui.server.ComparisonException;
import com.inet.pdfc.webgui.server.events.data.DocumentAttachment;
import com.inet.pdfc.webgui.server.model.UploadDocumentRequest;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Upload a comparison document.
 *
 */
public class UploadDocumentMethod extends ServiceMethod<UploadDocumentRequest,Void> {

    @Override
    public String getMethodName() {
        return "uploaddocument";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    /**
     * Uploads the document
     *
     * @param httpRequest the request
     * @param httpResponse the response
     * @param request the request data
     * @return allways null
     * @throws IOException in case of an communication error.
     */
    public Void uploadDocument( HttpServletRequest httpRequest,
                                HttpServletResponse httpResponse,
                                UploadDocumentRequest request ) throws IOException {
        PersistenceFactory persistenceFactory = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );
        // An unknown GUID is reported with the GUID before any profile or document is touched.
        ComparePersistence persistence = persistenceFactory.getPersistence( request.getGuid() );
        if (persistence == null) {
            throw new ComparisonException(ComparisonError.comparisonIDnotFound, request.getGuid());
        }

        // change profile?
        setProfileIfChanged( persistence, request.getProfileId() );

        // load document
        DocumentAttachment[] attachments = request.getAttachments();
        String path = request.getPath();
        boolean isFirst = request.isFirst();
        try {
            // When a plugin loads the path, any attachments in the request are ignored and the
            // method returns at once.
            boolean loaded = setDocumentByPath( path, isFirst, persistence );
            if( loaded )
            {
                return null;
            }
        } catch (IOException e){
            // Do not produce a general error message if files also be uploaded
            if( attachments == null || attachments.length == 0 )
            {
                // report only the file name
                String fileName = path;
                // Only the last path element is shown, and both separators are handled in turn.
                // For example, "C:\docs/a\b.pdf" becomes "a\b.pdf" after the '/' step and then
                // "b.pdf" after the '\' step.
                if( fileName.contains( "/" ) )
                {
                    fileName = fileName.substring( fileName.lastIndexOf( '/' ) + 1 );
                }
                if( fileName.contains( "\\" ) )
                {
                    fileName = fileName.substring( fileName.lastIndexOf( '\\' ) + 1 );
                }
                // This error is thrown only when no attachments were sent. Otherwise the path
                // failure is dropped and the attachments below are stored instead.
                throw new ComparisonException( ComparisonError.fileUpload, fileName );
            }
        } catch (QuotaExceededException e){
            // A quota failure while loading by path is always reported, even when attachments are
            // present.
            throw new ComparisonException(ComparisonError.fileUploadQuotyExceeded);
        }
        // upload documents
        if (attachments != null) {
            // At most two attachments are read, and any further ones are ignored. Attachment i is
            // read from the multipart part named "attachment"+i, so the metadata array and the
            // part names must line up by index.
            for (int i = 0; i < Math.min( 2, attachments.length ); i++) {
                DocumentAttachment documentAttachment = attachments[i];
                try (InputStream inputStream = httpRequest.getPart( "attachment"+i ).getInputStream();){
                    try {
                        boolean firstFile = isFirst;
                        // The second attachment goes to the other side. With isFirst true,
                        // attachment0 goes to the first slot and attachment1 to the second; with
                        // isFirst false, the slots are swapped.
                        if( i == 1 )
                        {
                            // this is the second file, so swap old and new document
                            firstFile = !firstFile;
                        }
                        persistence.saveDocument( documentAttachment.getName(), documentAttachment.getLastModified(), inputStream, firstFile, true );
                    } catch( QuotaExceededException e ) {
                        throw new ComparisonException(ComparisonError.fileUploadQuotyExceeded);
                    } catch( IllegalArgumentException e ) {
                        // A rejected file is reported with its attachment name so the client can
                        // show which file failed.
                        throw new ComparisonException( ComparisonError.fileUpload, documentAttachment.getName() );
                    }
                } catch( ServletException e ) {
                    // A ServletException from getPart is wrapped so the method keeps its
                    // IOException-only signature.
                    throw new IOException( e );
                }
            }
        }
        // This is also reached when no plugin loaded the path and there were no attachments, so
        // nothing is stored and no error is raised.
        return null;
    }

    /**
     * The GUID's string form is compared with the "configuration.guid" metadata. A null profile
     * id, or one that matches the current value, leaves the profile unchanged and skips
     * setProfile.
     */
    private static void setProfileIfChanged( ComparePersistence persistence, GUID profileId ) throws IOException {
        if( profileId != null && !profileId.toString().equals( persistence.getMetaData().get( "configuration.guid" ) ) )
        {
            persistence.setProfile( profileId );
        }
    }

    /**
     * Loads documents by path
     *
     * @param path - path to document
     * @param isFirst - is document should be left
     * @param persistence - compare persistence
     * @throws IOException - exception during loading document
     * @return true if document was successfully loaded
     */
    protected boolean setDocumentByPath( String path, boolean isFirst, ComparePersistence persistence ) throws IOException, QuotaExceededException
    {
        // Loaders are tried in the order the plugin manager returns them, and the first one that
        // reports success ends the search. With no registered loaders the result is false.
        List<LoadDocumentByPath> loadDocumentByPathList = ServerPluginManager.getInstance().get( LoadDocumentByPath.class );
        for( LoadDocumentByPath loadDocumentByPath : loadDocumentByPathList )
        {
            boolean loaded = loadDocumentByPath.setDocumentByPath( path, isFirst, persistence );
            if( loaded )
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public Object invoke( HttpServletRequest httpRequest, HttpServletResponse httpResponse, Object request )
            throws IOException {
        // The untyped entry point casts the payload to UploadDocumentRequest and delegates to
        // uploadDocument.
        return uploadDocument( httpRequest, httpResponse, (UploadDocumentRequest)request );
    }

}

/*
 * Stores up to two uploaded files in an existing comparison. The request data lists each file's
 * name and modification time, while the file contents come from multipart parts named attachment0
 * and attachment1, with part i paired to entry i. The first file goes to the side named by isFirst
 * and the second to the other side. Quota, multipart and file errors become client errors or an
 * IOException, which ends the loop, so later files are not saved.
 */
package com.inet.pdfc.webgui.server.handler;

import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.QuotaExceededException;
import com.inet.pdfc.webgui.server.PDFCClientException;
import com.inet.pdfc.webgui.server.events.data.DocumentAttachment;
import com.inet.pdfc.webgui.server.model.UploadDocumentRequest;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This service uploads a document to be compared
 */
public class UploadDocumentService extends ServiceMethod<UploadDocumentRequest, Void> {

    @Override
    public String getMethodName() {
        return "uploaddocument";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    /**
     * This method saves the uploaded documents in the comparison
     *
     * @param request
     *            the http request
     * @param response
     *            the http response
     * @param data
     *            the upload request with the attachments
     * @return null
     */
    public Void uploadDocument(HttpServletRequest request, HttpServletResponse response, UploadDocumentRequest data)
            throws IOException {
        DocumentAttachment[] attachments = data.getAttachments();
        // A null attachment list does nothing and does not even look up the comparison.
        if (attachments != null) {
            PersistenceFactory factory = ServerPluginManager.getInstance().getSingleInstance(PersistenceFactory.class);
            ComparePersistence compare = factory.getPersistence(data.getGuid());
            if (compare == null) {
                throw new PDFCClientException("guid.notfound", data.getGuid());
            }
            // Entries beyond the second are ignored: with three attachments only indexes 0 and 1
            // are read.
            for (int i = 0; i < Math.min(2, attachments.length); i++) {
                DocumentAttachment documentAttachment = attachments[i];

                // The try-with-resources block closes each part's stream after its save, also when
                // the save throws.
                try (InputStream stream = request.getPart("attachment" + i).getInputStream()) {
                    boolean original = data.isFirst();
                    // With isFirst true, attachment0 is saved as the first document and
                    // attachment1 as the second; with isFirst false the sides swap.
                    if (i == 1) {
                        original = !original;
                    }
                    compare.saveDocument(documentAttachment.getName(), documentAttachment.getLastModified(), stream,
                            original);
                } catch (QuotaExceededException e) {
                    throw new PDFCClientException("quotaerror.upload");
                } catch (ServletException se) {
                    throw new IOException(se);
                } catch (IllegalArgumentException e) {
                    // An IllegalArgumentException from reading or saving the file is reported to
                    // the client with the file's name.
                    throw new PDFCClientException("fileerror.upload", documentAttachment.getName());
                }
            }
        }
        return null;
    }

    @Override
    public Object invoke(HttpServletRequest request, HttpServletResponse response, Object input) throws IOException {
        return uploadDocument(request, response, (UploadDocumentRequest) input);
    }
}

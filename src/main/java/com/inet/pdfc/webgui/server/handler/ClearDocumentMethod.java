/*
 * Handles the "cleardocument" service call by finding the comparison named in the request and
 * clearing one of its two documents, chosen by the request's first flag.
 */
package com.inet.pdfc.webgui.server.handler;

import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.webgui.i18n.ComparisonError;
import com.inet.pdfc.webgui.server.ComparisonException;
import com.inet.pdfc.webgui.server.model.ClearDocumentRequest;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Clear a comparison document.
 *
 */
public class ClearDocumentMethod extends ServiceMethod<ClearDocumentRequest,Void> {

    @Override
    public String getMethodName() {
        return "cleardocument";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    /**
     * Clears the document
     *
     * @param httpRequest the request
     * @param httpResponse the response
     * @param request the request data
     * @return allways null
     * @throws IOException in case of an communication error.
     */
    public Void clearDocument( HttpServletRequest httpRequest,
                                HttpServletResponse httpResponse,
                                ClearDocumentRequest request ) throws IOException {
        // The persistence factory is fetched from the server plugin manager on each call instead
        // of being held in a field.
        PersistenceFactory persistenceFactory = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );
        ComparePersistence persistence = persistenceFactory.getPersistence( request.getGuid() );
        // An unknown GUID is reported back with the GUID itself, so the client can tell which
        // comparison was missing.
        if (persistence == null) {
            throw new ComparisonException(ComparisonError.comparisonIDnotFound, request.getGuid());
        }

        boolean isFirst = request.isFirst();
        // Only the selected document side is cleared, while the comparison entry itself stays in
        // place.
        persistence.clearDocument( isFirst );
        return null;
    }

    @Override
    public Object invoke( HttpServletRequest httpRequest, HttpServletResponse httpResponse, Object request )
            throws IOException {
        // The untyped entry point casts the payload to ClearDocumentRequest and delegates to
        // clearDocument.
        return clearDocument( httpRequest, httpResponse, (ClearDocumentRequest)request );
    }

}

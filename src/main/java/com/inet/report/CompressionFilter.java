/*
 * Plugs a custom wrapper into Jetty's gzip filter, so each compressed response is wrapped in a
 * GzipResponseWrapper that holds this filter and the negotiated encoding.
 */
package com.inet.report;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlets.GzipFilter;
import org.eclipse.jetty.servlets.gzip.CompressedResponseWrapper;

/**
 * Gzip filter that wraps responses with a {@link GzipResponseWrapper}.
 */
public class CompressionFilter extends GzipFilter {

    @Override
    protected CompressedResponseWrapper createWrappedResponse( HttpServletRequest request, HttpServletResponse response,
            String encoding ) {
        GzipResponseWrapper wrappedResponse = new GzipResponseWrapper( this, request, response, encoding );
        // Lets the inherited filter apply its own configuration to the new wrapper before it is
        // handed back for this request.
        configureWrappedResponse( wrappedResponse );
        return wrappedResponse;
    }

}

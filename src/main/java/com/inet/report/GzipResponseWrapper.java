package com.inet.report;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlets.gzip.AbstractCompressedStream;
import org.eclipse.jetty.servlets.gzip.CompressedResponseWrapper;

/**
 * Keeps the negotiated encoding and the creating filter, so the compressed stream can use the
 * filter's deflater cache and its settings.
 */
class GzipResponseWrapper extends CompressedResponseWrapper {

    final String encoding;
    final CompressionFilter filter;

    /**
     * @param filter the creating filter
     * @param request the request
     * @param response the response to wrap
     * @param encoding the compression encoding
     */
    GzipResponseWrapper( CompressionFilter filter, HttpServletRequest request, HttpServletResponse response, String encoding ) {
        super( request, response );
        this.filter = filter;
        this.encoding = encoding;
    }

    @Override
    public void setStatus( int status ) {
        // A status set after the response is committed is dropped without error. The status
        // already sent stands.
        try {
            super.setStatus( status );
        } catch( IllegalStateException ex ) {
            // ignore exception about "Committed" response
        }
    }

    @Override
    public void setStatus( int sc, String sm ) {
        try {
            // Same handling as setStatus(int). A late status and message are dropped.
            super.setStatus( sc, sm );
        } catch( IllegalStateException ex ) {
            // ignore exception about "Committed" response, like setStatus
        }
    }

    @Override
    protected AbstractCompressedStream newCompressedStream( HttpServletRequest request, HttpServletResponse response )
            throws IOException {
        // This wrapper is passed twice: once as the owner of encoding and filter, once as the
        // compressed response.
        return new DeflateCompressedStream( this, encoding, request, this, filter._vary );
    }
}

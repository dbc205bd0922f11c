/*
 * Builds the compressing output stream for one response, using gzip or deflate framing as chosen
 * by the wrapper's encoding. createStream takes a Deflater from the filter's _deflater holder, or
 * makes one from the filter's compression level and nowrap settings. finish returns that Deflater
 * to the holder if the holder is empty, so a later response can reuse it.
 */
package com.inet.report;

import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.servlets.gzip.AbstractCompressedStream;
import org.eclipse.jetty.servlets.gzip.CompressedResponseWrapper;
import org.eclipse.jetty.servlets.gzip.GzipOutputStream;

class DeflateCompressedStream extends AbstractCompressedStream {

    private Deflater _deflater;

    final GzipResponseWrapper responseWrapper;

    DeflateCompressedStream( GzipResponseWrapper responseWrapper, String encoding, HttpServletRequest request, CompressedResponseWrapper response, String vary ) {
        super( encoding, request, response, vary );
        this.responseWrapper = responseWrapper;
    }

    @Override
    protected DeflaterOutputStream createStream() throws IOException {
        // With no encoding there is nothing to build, so null is returned instead of a stream.
        if( responseWrapper.encoding == null ) {
            return null;
        }
        // Get a Deflater and set it up
        _deflater = responseWrapper.filter._deflater.get();
        if (_deflater == null) {
            _deflater = new Deflater(responseWrapper.filter._deflateCompressionLevel, responseWrapper.filter._deflateNoWrap);
        } else {
            // The pooled Deflater is taken out of the holder while this stream uses it, and reset
            // clears any state left from its previous response.
            responseWrapper.filter._deflater.remove();
            _deflater.reset();
        }

        // Create an ouput stream
        switch (responseWrapper.encoding) {
            case "gzip":
                return new GzipOutputStream(_response.getOutputStream(), _deflater, responseWrapper.filter._bufferSize);
            case "deflate":
                return new DeflaterOutputStream(_response.getOutputStream(), _deflater, responseWrapper.filter._bufferSize);
            default:
                throw new IllegalStateException(this.responseWrapper.encoding + " not supported");
        }

    }

    @Override
    public void finish() throws IOException {
        super.finish();
        if (_deflater != null && responseWrapper.filter._deflater.get() == null) {
            responseWrapper.filter._deflater.set(_deflater);
        }
    }
}

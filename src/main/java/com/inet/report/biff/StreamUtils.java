/*
 * Wraps java.util.Base64 to encode to text or to ASCII bytes and to decode leniently. It also
 * provides an output stream filter whose close only flushes. A writer that closes its stream when
 * finished can be given a NonClosingStream, so the stream below stays open for further output.
 */
package com.inet.report.biff;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 coding of data and a stream that its users may close without closing the stream below.
 */
public class StreamUtils {

    /**
     * @param data the data
     * @return the data in Base64
     */
    public static String encodeBytes( byte[] data ) {
        // Uses the basic alphabet with '=' padding and no line breaks.
        return Base64.getEncoder().encodeToString( data );
    }

    /**
     * @param data the data
     * @return the data in Base64, as ASCII bytes
     */
    public static byte[] encodeBytesToBytes( byte[] data ) {
        return Base64.getEncoder().encode( data );
    }

    /**
     * @param base64 data in Base64; line breaks and other whitespace are ignored
     * @return the data
     */
    public static byte[] decode( String base64 ) {
        // Characters that are not ASCII become '?' when converted, and the MIME decoder skips them
        // like any other character outside the alphabet.
        return Base64.getMimeDecoder().decode( base64.getBytes( StandardCharsets.US_ASCII ) );
    }

    /**
     * A stream whose close flushes but leaves the stream below open.
     */
    public static class NonClosingStream extends FilterOutputStream {

        /**
         * @param out the stream below
         */
        public NonClosingStream( OutputStream out ) {
            super( out );
        }

        @Override
        public void write( byte[] b, int off, int len ) throws IOException {
            // Passes the whole range to the stream below in one call; FilterOutputStream's own
            // version would write it byte by byte.
            out.write( b, off, len );
        }

        @Override
        public void close() throws IOException {
            // Only flushes, and nothing marks the wrapper as closed, so writes after close still
            // reach the stream below.
            flush();
        }
    }
}

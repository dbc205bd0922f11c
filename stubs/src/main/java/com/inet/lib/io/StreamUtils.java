// Stand-in for the platform's class com.inet.lib.io.StreamUtils (the maker's platform is not served by any registry).
// It hands the work on to the IoUtils of the project.
package com.inet.lib.io;

import com.inet.lib.layout2.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public class StreamUtils {

    /**
     * @param in the stream
     * @return the content of the stream as text
     * @throws IOException if reading fails
     */
    public static String readString( InputStream in ) throws IOException {
        return IoUtils.readString( in );
    }

    /**
     * Copies a stream.
     *
     * @param in the source
     * @param out the target
     * @throws IOException if reading or writing fails
     */
    public static void copyStream( InputStream in, OutputStream out ) throws IOException {
        IoUtils.copyStream( in, out );
    }
}

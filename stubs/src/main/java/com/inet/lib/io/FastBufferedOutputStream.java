// Stand-in for the platform's class com.inet.lib.io.FastBufferedOutputStream (the maker's platform is not served by any registry).
package com.inet.lib.io;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

/**
 * A buffered output stream.
 */
public class FastBufferedOutputStream extends BufferedOutputStream {

    /**
     * @param out the target
     * @param size the size of the buffer
     */
    public FastBufferedOutputStream( OutputStream out, int size ) {
        super( out, size );
    }
}

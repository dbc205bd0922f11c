// Stand-in for the platform's class com.inet.lib.io.FastByteArrayOutputStream (the maker's platform is not served by any registry).
package com.inet.lib.io;

import java.io.ByteArrayOutputStream;

/**
 * A byte array output stream without synchronization needs of the callers.
 */
public class FastByteArrayOutputStream extends ByteArrayOutputStream {

    /**
     * Creates a stream with the default size.
     */
    public FastByteArrayOutputStream() {
        super();
    }

    /**
     * @param size the initial size of the buffer
     */
    public FastByteArrayOutputStream( int size ) {
        super( size );
    }
}

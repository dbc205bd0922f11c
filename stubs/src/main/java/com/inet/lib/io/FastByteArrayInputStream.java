// Stand-in for the platform's class com.inet.lib.io.FastByteArrayInputStream (the maker's platform is not served by any registry).
package com.inet.lib.io;

import java.io.ByteArrayInputStream;

/**
 * Reads a byte array.
 */
public class FastByteArrayInputStream extends ByteArrayInputStream {

    /**
     * @param bytes the bytes
     */
    public FastByteArrayInputStream( byte[] bytes ) {
        super( bytes );
    }
}

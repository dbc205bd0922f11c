// Stand-in for the platform's class com.inet.persistence.crypto.RandomAccessReadInputStream (the maker's platform is not served by any registry).
package com.inet.persistence.crypto;

import com.inet.persistence.RandomAccessRead;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a {@link RandomAccessRead} as a stream: from its current position, closing it at the end; or for a shared read
 * access from the start at a position of its own, leaving it open.
 */
public class RandomAccessReadInputStream extends InputStream {

    private final RandomAccessRead read;

    private final boolean shared;

    private long position;

    /**
     * @param read the read access
     */
    public RandomAccessReadInputStream( RandomAccessRead read ) {
        this( read, false );
    }

    /**
     * @param read the read access
     * @param shared true if other streams read the same access: this stream starts at 0 and does not close it
     */
    public RandomAccessReadInputStream( RandomAccessRead read, boolean shared ) {
        this.read = read;
        this.shared = shared;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        int count;
        while( (count = read( one, 0, 1 )) == 0 ) {
            // nothing read yet, try again
        }
        return count < 0 ? -1 : one[0] & 0xFF;
    }

    @Override
    public int read( byte[] b, int off, int len ) throws IOException {
        if( !shared ) {
            return read.read( b, off, len );
        }
        synchronized( read ) {
            read.seek( position );
            int count = read.read( b, off, len );
            if( count > 0 ) {
                position += count;
            }
            return count;
        }
    }

    @Override
    public void close() throws IOException {
        if( !shared ) {
            read.close();
        }
    }
}

// Stand-in for the platform's class com.inet.persistence.crypto.RandomAccessReadInputStream (the maker's platform is not served by any registry).
package com.inet.persistence.crypto;

import com.inet.persistence.RandomAccessRead;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a {@link RandomAccessRead} from its current position as a stream. Closing the stream closes the read access.
 */
public class RandomAccessReadInputStream extends InputStream {

    private final RandomAccessRead read;

    /**
     * @param read the read access
     */
    public RandomAccessReadInputStream( RandomAccessRead read ) {
        this.read = read;
    }

    @Override
    public int read() throws IOException {
        return read.read();
    }

    @Override
    public int read( byte[] b, int off, int len ) throws IOException {
        return read.read( b, off, len );
    }

    @Override
    public void close() throws IOException {
        read.close();
    }
}

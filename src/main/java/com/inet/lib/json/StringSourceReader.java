package com.inet.lib.json;

import java.io.IOException;
import java.io.Reader;

/**
 * Reader implementation for a source string without synchronization.
 * This implementation is not thread safe!
 *
 */
public class StringSourceReader extends Reader {
    
    private final String source;
    
    private final int length;
    
    /**
     * Index of the next char. close moves it to the end, so later reads return -1 instead of
     * throwing.
     */
    private int idx;

    /**
     * Create a reader for the source
     * @param source the source string
     */
    public StringSourceReader( String source ) {
        this.source = source;
        length = source.length();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read( char[] buffer, int offset, int count ) throws IOException {
        // At the end, -1 is returned even when count is 0.
        if( length <= idx ) {
            return -1;
        }
        // Copies at most what is left, e.g. 10 remaining chars with count 1024 gives 10.
        int count2 = Math.min( length - idx, count );
        source.getChars( idx, idx + count2, buffer, offset );
        idx += count2;
        return count2;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read() throws IOException {
        if( length <= idx ) {
            return -1;
        }
        return source.charAt( idx++ );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException {
        idx = length;
    }

}

/*
 * Reads bytes from a private duplicate of a ByteBuffer, so reads advance only the copy's position
 * while the bytes stay shared.
 */
package com.inet.pdfc.remote.client.impl;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * An {@link InputStream} that reads the remaining bytes of a {@link ByteBuffer}. The position of the given buffer is not
 * changed.
 */
public class ByteBufferInputStream extends InputStream {

    private final ByteBuffer buffer;

    /**
     * Creates a stream over the bytes from the position to the limit of the buffer.
     *
     * @param buffer the buffer
     */
    public ByteBufferInputStream( ByteBuffer buffer )
    {
        this.buffer = buffer.duplicate();
    }

    @Override
    public int read()
    {
        // The mask turns a byte such as -1 into 255, so data never looks like the end marker -1.
        return buffer.hasRemaining() ? buffer.get() & 0xFF : -1;
    }

    @Override
    public int read( byte[] b, int off, int len )
    {
        if( len == 0 )
        {
            return 0;
        }
        if( !buffer.hasRemaining() )
        {
            return -1;
        }
        // Example: with 10 bytes left and a len of 4096, 10 bytes are copied and the next call
        // returns -1.
        len = Math.min( len, buffer.remaining() );
        buffer.get( b, off, len );
        return len;
    }

    @Override
    public int available()
    {
        return buffer.remaining();
    }
}

// Stand-in for the platform's class com.inet.persistence.RandomAccessRead (the maker's platform is not served by any registry).
package com.inet.persistence;

import com.inet.persistence.file.FileRandomAccessRead;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

/**
 * Read access with a position to the bytes of a document.
 */
public abstract class RandomAccessRead implements Closeable {

    /**
     * Reads bytes at the position and moves the position.
     *
     * @param buffer the target
     * @param offset the offset in the target
     * @param length the maximum number of bytes
     * @return the number of bytes read, -1 at the end
     * @throws IOException if reading fails
     */
    public abstract int read( byte[] buffer, int offset, int length ) throws IOException;

    /**
     * Reads one byte at the position and moves the position.
     *
     * @return the byte or -1 at the end
     * @throws IOException if reading fails
     */
    public int read() throws IOException {
        byte[] one = new byte[1];
        int count;
        while( (count = read( one, 0, 1 )) == 0 ) {
            // nothing read yet, try again
        }
        return count < 0 ? -1 : one[0] & 0xFF;
    }

    /**
     * @param position the new position
     * @throws IOException if the position can not be set
     */
    public abstract void seek( long position ) throws IOException;

    /**
     * @return the number of bytes
     * @throws IOException if the length can not be read
     */
    public abstract long length() throws IOException;

    /**
     * @param file a file
     * @return the read access to the file
     * @throws IOException if the file can not be opened
     */
    public static RandomAccessRead wrap( File file ) throws IOException {
        return new FileRandomAccessRead( file );
    }

    /**
     * @param bytes the bytes
     * @return the read access to the bytes
     */
    public static RandomAccessRead wrap( byte[] bytes ) {
        return new RandomAccessRead() {
            private int position;

            @Override
            public int read( byte[] buffer, int offset, int length ) {
                if( position >= bytes.length ) {
                    return length == 0 ? 0 : -1;
                }
                int count = Math.min( length, bytes.length - position );
                System.arraycopy( bytes, position, buffer, offset, count );
                position += count;
                return count;
            }

            @Override
            public void seek( long newPosition ) {
                position = (int)Math.min( newPosition, bytes.length );
            }

            @Override
            public long length() {
                return bytes.length;
            }

            @Override
            public void close() {
                // nothing to release
            }
        };
    }
}

// Stand-in for the platform's interface com.inet.persistence.RandomAccessRead (the maker's platform is not served by any registry).
package com.inet.persistence;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Read access with a position to the bytes of a document.
 */
public interface RandomAccessRead extends Closeable {

    /**
     * Reads bytes at the position and moves the position.
     *
     * @param buffer the target
     * @param offset the offset in the target
     * @param length the maximum number of bytes
     * @return the number of bytes read, -1 at the end
     * @throws IOException if reading fails
     */
    int read( byte[] buffer, int offset, int length ) throws IOException;

    /**
     * @param position the new position
     * @throws IOException if the position can not be set
     */
    void seek( long position ) throws IOException;

    /**
     * @param file a file
     * @return the read access to the file
     * @throws IOException if the file can not be opened
     */
    static RandomAccessRead wrap( File file ) throws IOException {
        RandomAccessFile raf = new RandomAccessFile( file, "r" );
        return new RandomAccessRead() {
            @Override
            public int read( byte[] buffer, int offset, int length ) throws IOException {
                return raf.read( buffer, offset, length );
            }

            @Override
            public void seek( long position ) throws IOException {
                raf.seek( position );
            }

            @Override
            public void close() throws IOException {
                raf.close();
            }
        };
    }

    /**
     * @param bytes the bytes
     * @return the read access to the bytes
     */
    static RandomAccessRead wrap( byte[] bytes ) {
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
            public void close() {
                // nothing to release
            }
        };
    }
}

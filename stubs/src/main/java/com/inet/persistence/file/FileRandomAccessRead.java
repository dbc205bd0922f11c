// Stand-in for the platform's class com.inet.persistence.file.FileRandomAccessRead (the maker's platform is not served by any registry).
package com.inet.persistence.file;

import com.inet.persistence.RandomAccessRead;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Read access with a position to a file.
 */
public class FileRandomAccessRead extends RandomAccessRead {

    private final RandomAccessFile file;

    /**
     * @param file the file
     * @throws IOException if the file can not be opened
     */
    public FileRandomAccessRead( File file ) throws IOException {
        this.file = new RandomAccessFile( file, "r" );
    }

    @Override
    public int read( byte[] buffer, int offset, int length ) throws IOException {
        return file.read( buffer, offset, length );
    }

    @Override
    public int read() throws IOException {
        return file.read();
    }

    @Override
    public void seek( long position ) throws IOException {
        file.seek( position );
    }

    @Override
    public long length() throws IOException {
        return file.length();
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}

// Stand-in for the PDF library's class com.sun.pdfview.FileBuffer; the file is read by Apache PDFBox.
package com.sun.pdfview;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.pdfbox.io.RandomAccessRead;
import org.apache.pdfbox.io.RandomAccessReadBufferedFile;

/**
 * A PDF file on disk. Each reader opens the file on its own, so a document read from it stays open after this
 * buffer is closed.
 */
public class FileBuffer implements IDataBuffer
{
    private final File file;

    /**
     * @param file the PDF file
     * @throws IOException if the file cannot be read
     */
    public FileBuffer( File file ) throws IOException
    {
        if( !file.isFile() || !file.canRead() )
        {
            throw new FileNotFoundException( file.getPath() );
        }
        this.file = file;
    }

    @Override
    public RandomAccessRead createReader() throws IOException
    {
        return new RandomAccessReadBufferedFile( file );
    }

    @Override
    public void close()
    {
        // the readers close with their documents
    }
}

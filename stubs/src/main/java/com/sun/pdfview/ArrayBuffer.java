// Stand-in for the PDF library's class com.sun.pdfview.ArrayBuffer; the data is read by Apache PDFBox.
package com.sun.pdfview;

import org.apache.pdfbox.io.RandomAccessRead;
import org.apache.pdfbox.io.RandomAccessReadBuffer;

/**
 * A PDF file held in memory.
 */
public class ArrayBuffer implements IDataBuffer
{
    private final byte[] data;

    private ArrayBuffer( byte[] data )
    {
        this.data = data;
    }

    /**
     * @param data the bytes of the file, not copied
     * @return the buffer
     */
    public static ArrayBuffer wrap( byte[] data )
    {
        return new ArrayBuffer( data );
    }

    @Override
    public RandomAccessRead createReader()
    {
        return new RandomAccessReadBuffer( data );
    }

    @Override
    public void close()
    {
        // the array stays with its owner
    }
}

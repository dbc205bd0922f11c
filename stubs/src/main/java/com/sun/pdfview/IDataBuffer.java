// Stand-in for the PDF library's interface com.sun.pdfview.IDataBuffer; the data is read by Apache PDFBox.
package com.sun.pdfview;

import java.io.Closeable;
import java.io.IOException;

import org.apache.pdfbox.io.RandomAccessRead;

/**
 * The bytes of a PDF file.
 */
public interface IDataBuffer extends Closeable
{
    /**
     * Open a reader over the whole data. The reader stays usable after this buffer is closed.
     *
     * @return a new reader for PDFBox
     * @throws IOException if the data cannot be read
     */
    RandomAccessRead createReader() throws IOException;
}

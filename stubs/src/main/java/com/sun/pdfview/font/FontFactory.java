// Stand-in for the PDF library's interface com.sun.pdfview.font.FontFactory; the fonts are read by Apache PDFBox.
package com.sun.pdfview.font;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.IOException;

/**
 * Makes the AWT font for a font file embedded in a PDF file. An application registers its factory as extension; without
 * one the fonts are made with {@link Font#createFont(int, java.io.InputStream)}.
 */
public interface FontFactory
{
    /**
     * @param fontData the TrueType or OpenType font file
     * @return the font of size 1
     * @throws FontFormatException if the data is no usable font
     * @throws IOException if the data cannot be read
     */
    Font createFont( byte[] fontData ) throws FontFormatException, IOException;
}

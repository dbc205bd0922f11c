// Stand-in for the PDF library's interface com.inet.pdfview.font.FontFactory, the later package of
// com.sun.pdfview.font.FontFactory; the fonts are read by Apache PDFBox.
package com.inet.pdfview.font;

/**
 * Makes the AWT font for a font file embedded in a PDF file; registered under this name it is used like
 * {@link com.sun.pdfview.font.FontFactory}.
 */
public interface FontFactory extends com.sun.pdfview.font.FontFactory
{
}

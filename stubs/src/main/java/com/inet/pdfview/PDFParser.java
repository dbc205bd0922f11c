// Stand-in for the PDF library's class com.inet.pdfview.PDFParser, the later package of com.sun.pdfview.PDFParser; PDF
// reading is handed on to Apache PDFBox by com.sun.pdfview.
package com.inet.pdfview;

import com.inet.logging.Logger;

/**
 * The logger of the PDF parser.
 */
public final class PDFParser
{
    public static final Logger LOGGER = com.sun.pdfview.PDFParser.LOGGER;

    private PDFParser()
    {
    }
}

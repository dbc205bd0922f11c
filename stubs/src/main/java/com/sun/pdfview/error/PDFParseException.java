// Stand-in for the PDF library's class com.sun.pdfview.error.PDFParseException; the reading is handed on to Apache PDFBox.
package com.sun.pdfview.error;

import java.io.IOException;

/**
 * A PDF file or one of its objects cannot be read.
 */
public class PDFParseException extends IOException
{
    /**
     * @param message the description of the fault
     */
    public PDFParseException( String message )
    {
        super( message );
    }

    /**
     * @param message the description of the fault
     * @param cause the error of PDFBox
     */
    public PDFParseException( String message, Throwable cause )
    {
        super( message, cause );
    }
}

package com.inet.report.pdf.objects;

import com.inet.report.biff.OutputBuffer;

/**
 * A base class of PDF objects that are written as a dictionary: <br>
 * <code><< (entries) >></code>
 */
public abstract class PdfBlockObject extends PdfObject {

    protected PdfBlockObject( PdfDocumentContext document, WriteMode writeType ) {
        super( document, writeType );
    }

    /**
     * Brackets the subclass output with the dictionary delimiters, so writeEntries must emit only
     * key/value pairs and never its own delimiters.
     */
    @Override
    protected void writeObject( OutputBuffer out ) {
        out.write( PdfConstants.DICT_START );
        writeEntries( out );
        out.write( PdfConstants.DICT_END );
    }

    protected abstract void writeEntries( OutputBuffer out );

}

/*
 * Base for objects written as a stream. Subclasses supply the raw bytes and any extra dictionary
 * entries. writeObject then compresses the data, encrypts it when required, and writes the
 * dictionary followed by the data.
 */
package com.inet.report.pdf.objects;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.pdf.image.FlateCompressor;

public abstract class PdfStreamObject extends PdfObject {

    protected PdfStreamObject( PdfDocumentContext document, WriteMode usage ) {
        super( document, usage );
    }

    @Override
    protected void writeObject( OutputBuffer out ) {
        assert getDocument() != null : "Stream muss immer indirekt sein!";
        out.write( PdfConstants.DICT_START );
        byte[] data = getData();
        // Order matters: data is deflated before encryption, and /Length is written after both
        // steps, so it counts the final bytes.
        if (isCompressed()) {
            out.write(PdfConstants.FLATE_FILTER);
            data = FlateCompressor.compress( data );
        }
        // An object numbered 0 is not encrypted; otherwise the encryptor is keyed to this object
        // number with generation 0.
        if (getDocument().getContentSource() != null && getObjectNumber() != 0 ) {
            getDocument().getContentSource().setObjectIds(getObjectNumber(), 0);
            data = getDocument().getContentSource().encrypt( data ).toByteArray();
        }
        out.write( PdfConstants.LENGTH_KEY );
        out.writeIntAsString(data.length);
        out.write( '\n' );
        writeHeaderEntries( out );
        out.write( PdfConstants.DICT_END );
        out.write( PdfConstants.STREAM_START );
        // Empty data writes the IN_USE_FLAG bytes in place of content.
        if( data.length == 0 ) {
            out.write( PdfConstants.IN_USE_FLAG );
        } else {
            out.write( data );
        }
        out.write( PdfConstants.STREAM_END );
    }

    /**
     * Whether to deflate follows the compression setting, not the size of the data.
     */
    protected boolean isCompressed() {
        return getDocument().getSettings().isCompressed();
    }

    protected void writeHeaderEntries( OutputBuffer out ) {
    }

    protected abstract byte[] getData();

}

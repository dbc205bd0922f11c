/*
 * Holds one opacity value and writes it as both the fill (/ca) and stroke (/CA) alpha of an inline
 * graphics state dictionary, so filled and stroked paths get the same opacity.
 */
package com.inet.report.pdf.objects;

import com.inet.report.biff.OutputBuffer;

/**
 * A PDF object to express alpha information for paths.
 */
public class PdfAlphaState extends PdfBlockObject {

    private float value;

    public PdfAlphaState( PdfDocumentContext resourcePool, float value ) {
        super( resourcePool, WriteMode.DIRECT );
        this.value = value;
    }

    @Override
    protected void writeEntries( OutputBuffer out ) {
        out.writeString( "/ca " );
        out.writeFloat( value );
        out.write( ' ' );
        out.writeString( "/CA " );
        out.writeFloat(value);
    }

}

/*
 * Builds the document's interactive form dictionary as the root field group, and adds a
 * signature-flags entry once any signature field has been added. Because the flag is only set
 * inside addField, every field must be added before writeEntries runs.
 */
package com.inet.report.pdf.objects;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.pdf.form.FieldGroup;
import com.inet.report.pdf.form.FormField;

/**
 * A PDF form resource.
 */
public class PdfAcroForm extends FieldGroup {

    /**
     * Written as the /SigFlags value; in PDF, bit 1 means signatures exist and bit 2 means
     * append-only, so 3 sets both.
     */
    private static final int SIG_FLAGS = 3;
    private boolean hasSignature;

    public PdfAcroForm( PdfDocumentContext resourcePool ) {
        super( resourcePool, null, FormField.FieldType.ACROFORM, null, 0, null );
    }

    @Override
    public void addField( FormField field ) {
        super.addField( field );
        if( field.getFieldType() == FormField.FieldType.SIGNATURE ) {
            hasSignature = true;
        }
    }

    @Override
    protected void writeEntries( OutputBuffer out ) {
        super.writeEntries( out );
        if( hasSignature ) {
            out.writeString( "/SigFlags " );
            out.writeIntAsString( SIG_FLAGS );
            out.write( '\n' );
        }
    }

}

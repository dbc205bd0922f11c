/*
 * Wraps an encryptor so it can be written as a direct PDF object; writing delegates entirely to
 * the encryptor's own writeTo.
 */
package com.inet.report.pdf.objects;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.pdf.encrypt.PdfEncryptor;

import javax.annotation.Nonnull;

public class PdfWrapperObject extends PdfObject {

    private PdfEncryptor content;

    protected PdfWrapperObject( PdfDocumentContext resourcePool, @Nonnull PdfEncryptor content ) {
        super( resourcePool, WriteMode.DIRECT );
        this.content = content;
    }

    @Override
    protected void writeObject( OutputBuffer out ) {
        content.writeTo( out );
    }

}

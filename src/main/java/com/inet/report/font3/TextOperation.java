/*
 * Writes its text into a content stream as a PDF name: a slash followed by the text passed through
 * PdfSyntax.writeName, with nothing else around it.
 */
package com.inet.report.font3;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.pdf.image.PdfSyntax;
import com.inet.report.pdf.objects.ContentWriter;

/**
 * Writes the given text as a PDF name.
 * 
 */
public class TextOperation implements ContentWriter
{

    private String text;

    public TextOperation( String text )
    {
        this.text = text;
    }

    @Override
    public void writeTo( OutputBuffer out )
    {
        out.write( '/' );
        PdfSyntax.writeName( text, out );
    }

}

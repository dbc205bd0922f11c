package com.inet.report.pdf.objects;

import com.inet.report.biff.OutputBuffer;

import javax.annotation.Nonnull;

/**
 * Access to the content writer that will write the content of a Pdf document element like a page
 * that is not known at element creation.
 * 
 */
public interface ContentWriter
{
    /**
     * Write the data into the OutputBuffer.
     * 
     * @param out the output buffer
     */
    public void writeTo( @Nonnull OutputBuffer out );

}

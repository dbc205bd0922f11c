package com.inet.report.pdf.objects;

import com.inet.report.biff.OutputBuffer;

/**
 * An object that can write itself into an output buffer.
 */
public interface StreamWritable
{

    /**
     * Write this object into the output buffer.
     * 
     * @param out the output buffer
     */
    public void writeStream( OutputBuffer out );
}

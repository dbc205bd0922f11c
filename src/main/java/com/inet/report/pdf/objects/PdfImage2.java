/*
 * Writes an 8-bit grayscale image XObject stream from raw bytes supplied by the caller, with the
 * width and height set separately. The header uses whatever width and height are held at write
 * time, and both are 0 if never set.
 */
package com.inet.report.pdf.objects;

import com.inet.report.biff.OutputBuffer;

public class PdfImage2 extends PdfStreamObject {

    private byte[] data;
    private int width, height;

    public PdfImage2( PdfDocumentContext resourcePool ) {
        super( resourcePool, WriteMode.INDIRECT );
    }

    @Override
    protected void writeHeaderEntries( OutputBuffer out ) {
        out.writeString( "/BitsPerComponent 8\n"
            + "/Type /XObject\n"
            + "/Subtype /Image\n"
            + "/Width "+width+"\n"
            + "/Height "+height+"\n"
            + "/ColorSpace /DeviceGray\n");
    }

    @Override
    protected byte[] getData() {
        return data;
    }

    public void  setData( byte[] data ) {
        this.data = data;
    }

    public void setWidth( int width ) {
        this.width = width;
    }

    public void setHeight( int height ) {
        this.height = height;
    }



}

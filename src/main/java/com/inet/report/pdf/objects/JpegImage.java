/*
 * Wraps an already encoded JPEG as a PDF image XObject. createJpeg asks JpegReader for the header
 * info, and only when that succeeds keeps the unchanged bytes as the stream data. The base class
 * writes the size and color space entries, this class appends the DCTDecode filter, and the color
 * space follows the component count in the JPEG info.
 */
package com.inet.report.pdf.objects;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.pdf.image.JpegInfo;
import com.inet.report.pdf.image.JpegReader;

public class JpegImage extends PdfImage {

    private JpegInfo colorInfo;

    private JpegImage(PdfDocumentContext context, byte[] data, int imageWidth, int imageHeight, JpegInfo colorInfo) {
        super(context, data, imageWidth, imageHeight);
        this.colorInfo = colorInfo;
    }

    /**
     * @see com.inet.report.pdf.objects.PdfStreamObject#writeHeaderEntries(OutputBuffer)
     */
    @Override
    protected void writeHeaderEntries(OutputBuffer buffer) {
        super.writeHeaderEntries(buffer);
        // Appended after the base entries so the dictionary names DCTDecode, letting a PDF reader
        // decode the stored JPEG bytes itself.
        buffer.writeString("/Filter /DCTDecode\n");
    }

    @Override
    protected boolean isCompressed() {
        return false;
    }

    @Override
    protected String getColorSpaceName() {
        // One component is written as gray and four components as CMYK. Three components, or any
        // other count, fall back to RGB.
        if (colorInfo == null || colorInfo.getComponents() == 3) {
            return "DeviceRGB";
        } else if (colorInfo.getComponents() == 1) {
            return "DeviceGray";
        } else if (colorInfo.getComponents() == 4) {
            return "DeviceCMYK";
        } else {
            return "DeviceRGB";
        }
    }

    /**
     * @return an PdfImage for JPEG or null
     */
    public static JpegImage createJpeg(PdfDocumentContext context, byte[] imageBytes, int componentWidth, int componentHeight) {
        JpegReader reader = new JpegReader(imageBytes, componentWidth, componentHeight);
        JpegInfo jpegInfo = reader.readInfo();
        // When readInfo gives null no image is built and null is returned, so callers must check
        // the result.
        if (jpegInfo != null) {
            return new JpegImage(context, imageBytes, componentWidth, componentHeight, jpegInfo);
        }
        return null;
    }

}

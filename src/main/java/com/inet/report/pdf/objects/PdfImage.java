package com.inet.report.pdf.objects;

import com.inet.report.biff.ImageUtils;
import com.inet.report.biff.OutputBuffer;

import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.RenderedImage;

import javax.annotation.Nullable;

/**
 * Subclass for images
 */
public class PdfImage extends PdfStreamObject {

    /**
     * Value to indicate undefined StructParent.
     */
    public static final int NOT_DEFINED = -1;

    /**
     * An exception during image type conversion
     */
    public static class ImageFormatException extends Exception {
    }

    /**
     * May be null when created through the raw-bytes constructor.
     */
    @Nullable
    private byte[] data;

    private int width;

    private int height;

    private int components;

    private PdfImage2 softMask;

    private String name;

    /**
     * While this is -1, no /StructParent entry is written.
     */
    private int structParent = NOT_DEFINED; // StructParent

    public PdfImage(PdfDocumentContext context, Image image) {
        this(context, toBufferedImage(image), true);
    }

    public PdfImage(PdfDocumentContext context, RenderedImage image) {
        this(context, toBufferedImage(image), true);
    }

    /**
     * @param context the document context
     * @param image an image of type TYPE_INT_ARGB
     * @param mask whether a soft mask is created for transparent pixels
     */
    protected PdfImage(PdfDocumentContext context, BufferedImage image, boolean mask) {
        super(context, PdfObject.WriteMode.INDIRECT);
        // Only TYPE_INT_ARGB is accepted, because getElem(i) below is read as one packed ARGB int
        // per pixel.
        if (image.getType() != BufferedImage.TYPE_INT_ARGB) {
            throw new IllegalArgumentException();
        }
        this.width = image.getWidth();
        this.height = image.getHeight();
        // RGB is stored in three bytes per pixel. Alpha never goes into data; it can only go into
        // the soft mask. For example, 10x10 pixels give 300 bytes.
        this.components = 3;
        DataBuffer dataBuffer = image.getData().getDataBuffer();
        int pix = width * height;
        data = new byte[pix * components];
        int k = 0;
        boolean hasAlpha = false;
        for (int i = 0; i < pix; i++) {
            int elem = dataBuffer.getElem(i);
            data[k++] = (byte)((elem >> 16) & 0xFF);//red 
            data[k++] = (byte)((elem >> 8) & 0xFF);//green 
            data[k++] = (byte)((elem >> 0) & 0xFF);//blue 
            // Any pixel that is not fully opaque marks the image as transparent.
            hasAlpha |= ((byte)((elem >> 24) & 0xFF)) != (byte)0xFF;//ignore alpha 
        }
        // With mask false, or with every pixel opaque, the alpha is dropped and no soft mask
        // exists.
        if (hasAlpha && mask) {
            byte[] smask = new byte[width * height];
            for (int i = 0; i < pix; i++) {
                smask[i] = (byte)((dataBuffer.getElem(i) >> 24) & 0xFF);//get alpha  
            }
            createSoftMask(smask);
        }
    }

    protected PdfImage(PdfDocumentContext context, @Nullable byte[] data, int imageWidth, int imageHeight) {
        super(context, PdfObject.WriteMode.INDIRECT);
        this.data = data;
        this.width = imageWidth;
        this.height = imageHeight;
    }

    /**
     * @param smask the alpha values of the pixels
     */
    protected void createSoftMask(byte[] smask) {
        // The soft mask is a separate image with the same size and one alpha byte per pixel.
        this.softMask = new PdfImage2(getDocument());
        this.softMask.setWidth(width);
        this.softMask.setHeight(height);
        this.softMask.setData(smask);
    }

    /**
     * Converts an Image object to BufferedImage
     */
    public static BufferedImage toBufferedImage(Image image) {
        // An image that already has the required type is returned as the same instance, not
        // copied.
        if (image instanceof BufferedImage && ((BufferedImage)image).getType() == BufferedImage.TYPE_INT_ARGB) {
            return (BufferedImage)image;
        }
        // Waits for loading first, because getWidth(null) and getHeight(null) return -1 while an
        // AWT image is still loading.
        ImageUtils.waitForImage(image);
        BufferedImage result = (BufferedImage)ImageUtils.createTransparentImage(image.getWidth(null), image.getHeight(null));
        result.createGraphics().drawImage(image, 0, 0, null);
        return result;
    }

    /**
     * Converts a RenderedImage object to BufferedImage
     */
    public static BufferedImage toBufferedImage(RenderedImage image) {
        if (image instanceof BufferedImage && ((BufferedImage)image).getType() == BufferedImage.TYPE_INT_ARGB) {
            return (BufferedImage)image;
        }
        BufferedImage result = (BufferedImage)ImageUtils.createTransparentImage(image.getWidth(), image.getHeight());
        result.createGraphics().drawRenderedImage(image, new AffineTransform());
        return result;
    }

    /**
     * @see com.inet.report.pdf.objects.PdfStreamObject#writeHeaderEntries(OutputBuffer)
     */
    @Override
    protected void writeHeaderEntries(OutputBuffer buffer) {
        buffer.writeString("/BitsPerComponent 8\n"
            + "/Type /XObject\n"
            + "/Subtype /Image\n"
            + "/Width " + width + "\n"
            + "/Height " + height
            + "/ColorSpace /" + getColorSpaceName() + "\n");
        if (softMask != null) {
            buffer.writeString("/SMask ");
            softMask.writeTo(buffer);
            buffer.write('\n');
        }
        // Written only after setStructParent has set a value other than -1.
        if (structParent != -1) {
            buffer.writeString("/StructParent ");
            buffer.writeIntAsString(structParent);
            buffer.write('\n');
        }
    }

    /**
     * @return the name of the color space
     */
    protected String getColorSpaceName() {
        return "DeviceRGB";
    }

    /**
     * @see com.inet.report.pdf.objects.PdfStreamObject#getData()
     */
    @Override
    protected byte[] getData() {
        return data;
    }

    /**
     * Gets name of the image
     * 
     * @return name or null, if not named
     */
    @Nullable
    public String getImageName() {
        return name;
    }

    /**
     * Sets name of the image
     * 
     * @param name the name or null
     */
    public void setName(@Nullable String name) {
        this.name = name;
    }

    /**
     * @return the resource key of the image
     */
    public String getKey() {
        // The key is derived from the object number, for example object 12 gives "img12".
        return "img" + getObjectNumber();
    }

    /**
     * @param data to set
     */
    protected void setData(byte[] data) {
        this.data = data;
    }

    /**
     * Image width
     * @return int
     */
    public int getWidth() {
        return width;
    }

    /**
     * Image height
     * @return int
     */
    public int getHeight() {
        return height;
    }

    /**
     * @return true, if a soft mask was created
     */
    public boolean hasSoftMask() {
        return softMask != null;
    }

    /**
     * @param structParent The StructParent value to set.
     */
    public void setStructParent(int structParent) {
        this.structParent = structParent;
    }
}

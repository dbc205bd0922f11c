/*
 * Builds PDF image streams from PNG data and from AWT images that may be transparent. parsePng
 * lets PngReader decode the header and accepts only gray (type 0) or RGB (type 2) images, whose
 * data is then written with FlateDecode and PNG predictor parameters. createWithAlpha either
 * blends transparency into the pixels through applyAlpha and builds a plain PdfImage, or
 * re-encodes an opaque copy as PNG and attaches the alpha channel as a soft mask.
 */
package com.inet.report.pdf.objects;

import com.inet.lib.layout2.ColorUtils;
import com.inet.report.biff.OutputBuffer;
import com.inet.report.pdf.image.PngInfo;
import com.inet.report.pdf.image.PngReader;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * PNG Image object
 * 
 */
public class PngImage extends PdfImage {
    /**
     * PNG color type; parsePng only admits 0 and 2, and the header and color space methods throw
     * for any other value.
     */
    private int colorType;

    private PngImage(PdfDocumentContext context, byte[] data, int imageWidth, int imageHeight, int colorType) {
        super(context, data, imageWidth, imageHeight);
        this.colorType = colorType;
    }

    @Override
    protected void writeHeaderEntries(OutputBuffer buffer) {
        super.writeHeaderEntries(buffer);
        int predictor;
        int colors;
        // Predictor 15 tells the reader that each row starts with a PNG filter-type byte; Colors
        // gives the samples per pixel and Columns the row width in pixels.
        switch (colorType) {
            case 2: // RGB
                predictor = 15;
                colors = 3;
                break;
            case 0: // gray
                predictor = 15;
                colors = 1;
                break;
            default:
                throw new UnsupportedOperationException("colorType:" + colorType);
        }
        buffer.writeString(" /DecodeParms << /Columns ");
        buffer.writeIntAsString(getWidth());
        buffer.writeString(" /Predictor " + predictor);
        buffer.writeString(" /Colors " + colors);
        buffer.writeString(">>\n");
        buffer.writeString("/Filter /FlateDecode\n");
    }

    @Override
    protected String getColorSpaceName() {
        switch (colorType) {
            case 2: // RGB
                return "DeviceRGB";
            case 0: // gray
                return "DeviceGray";
            default:
                throw new UnsupportedOperationException("colorType:" + colorType);
        }
    }

    @Override
    protected boolean isCompressed() {
        //uncompressed
        return false;
    }

    /**
     * @return the PngImage
     * @throws ImageFormatException if the PNG data is not gray or RGB
     */
    public static PngImage parsePng(PdfDocumentContext context, byte[] imageBytes, int imageWidth, int imageHeight) throws ImageFormatException {
        PngReader reader = new PngReader(imageBytes, imageWidth, imageHeight);
        PngInfo info = reader.read();
        // A null info or any other color type, such as palette or alpha types, ends in
        // ImageFormatException.
        if (info != null && (info.getColorType() == 0 || info.getColorType() == 2)) {
            return new PngImage(context, info.getData(), imageWidth, imageHeight, info.getColorType());
        }
        throw new ImageFormatException();
    }

    /**
     * Creates a image with alpha-channel. Depending on the settings the transparency is replaced by the given
     * background color or written as soft mask.
     * @param context the document context
     * @param imgSource the source image
     * @param backgroundColor initial background color
     * @return PdfImage
     * @throws ImageFormatException
     * @throws IOException
     */
    public static PdfImage createWithAlpha(PdfDocumentContext context, Image imgSource, int backgroundColor) throws ImageFormatException, IOException {
        Rectangle bounds;
        BufferedImage imgBuf;
        boolean useAlpha = true;
        imgBuf = toBufferedImage(imgSource);
        bounds = new Rectangle(imgBuf.getWidth(), imgBuf.getHeight());
        int pixelSize = bounds.width * bounds.height;
        // An RGB copy with no alpha channel, filled white first and then drawn with Src so image
        // pixels replace the fill instead of blending over it; transparency is carried separately
        // by the soft mask built below.
        BufferedImage bufBackground = new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D gdst = bufBackground.createGraphics();
        //draw with background 
        gdst.setColor(Color.WHITE);
        gdst.fillRect(0, 0, bounds.width, bounds.height);
        //draw image
        gdst.setComposite(AlphaComposite.Src);
        gdst.drawImage(imgBuf, 0, 0, null);

        DataBuffer dataBuffer = imgBuf.getRaster().getDataBuffer();
        //test for transparent pixel
        boolean hasAlpha = false;
        // Stops at the first pixel whose alpha byte is not 0xFF.
        for (int pos = 0; pos < pixelSize; pos++) {
            if (((byte)((dataBuffer.getElem(pos) >> 24) & 0xFF)) != (byte)0xFF) {
                hasAlpha = true;
                break;
            }
        }

        if (hasAlpha && context.getSettings().isFlattenTransparency()) {
            // Writes straight into imgBuf's raster, which is the caller's own image when it
            // already was TYPE_INT_ARGB.
            applyAlpha(dataBuffer, bounds.width * bounds.height, backgroundColor);
            //alpha is blended into the pixels, no soft mask
            useAlpha = false;
            // mask is false here, so no soft mask is built and only the blended RGB values are
            // taken.
            return new PdfImage(context, imgBuf, useAlpha);
        } else {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // ImageIO writes the opaque RGB copy as PNG, which parsePng then accepts as color type
            // 2.
            ImageIO.write(bufBackground, "PNG", out);
            byte[] array = out.toByteArray();
            PngImage pngImage = parsePng(context, array, bounds.width, bounds.height);
            if (hasAlpha) {
                byte[] smask = new byte[pixelSize];
                for (int pos = 0; pos < pixelSize; pos++) {
                    // Alpha bytes in raster order, one per pixel, matching the pixel order of the
                    // image data.
                    smask[pos] = (byte)((dataBuffer.getElem(pos) >> 24) & 0xFF);//get alpha 
                }
                pngImage.createSoftMask(smask);
            }
            return pngImage;
        }
    }

    /**
     * backgroundColor -1 means no background was given. Pixels with alpha below 20 become the
     * background color, or opaque white without one; alpha from 20 to 249 is blended with the
     * background; alpha 250 and above keeps its color. Every kept or blended pixel is forced
     * opaque.
     */
    static void applyAlpha(DataBuffer imageDataBuffer, int pixelSize, int backgroundColor) {
        int bred = ColorUtils.getRed(backgroundColor);
        int bgreen = ColorUtils.getGreen(backgroundColor);
        int bblue = ColorUtils.getBlue(backgroundColor);

        // Transparent pixels get the background RGB with alpha byte 0, which the later PdfImage
        // conversion ignores because mask is false.
        int initColor = backgroundColor != -1 ? (bred << 16 | bgreen << 8 | bblue) : 0x00000000;

        // Elements are read by pixel index from one bank, so packed single-bank rasters such as
        // TYPE_INT_ARGB are required.
        if(imageDataBuffer.getNumBanks() != 1) {
            throw new UnsupportedOperationException("bank number " + imageDataBuffer.getNumBanks());
        }

        for (int pos = 0; pos < pixelSize; pos++) {
            int pix = imageDataBuffer.getElem(pos);
            int alpha = (pix >> 24) & 0xFF;
            if (backgroundColor != -1) {
                if (alpha < 20) {
                    // treat it as transparent
                    //1. If the background color is set, use this.
                    pix = initColor;
                } else {
                    if (alpha < 250) {
                        //2. Otherwise use the mix of image with the background color
                        byte red = blendChannel(bred, ((pix >> 16) & 0xff), alpha);
                        byte green = blendChannel(bgreen, ((pix >> 8) & 0xff), alpha);
                        byte blue = blendChannel(bblue, ((pix >> 0) & 0xff), alpha);
                        pix = (red & 0xFF) << 16 | (green & 0xFF) << 8 | (blue & 0xFF);
                    }
                    pix |= 0XFF000000;
                }
                imageDataBuffer.setElem(pos, pix);
            } else {
                if (alpha < 20) {
                    // treat it as transparent
                    //3. If transparent, use white as Background
                    pix = 0xffffffff;
                } else {
                    //just set full opaque
                    pix = pix | 0XFF000000;
                }
                imageDataBuffer.setElem(pos, pix);
            }
        }
    }

    /**
     * Weighted average by alpha: background 255, pixel 0, alpha 128 gives (255*127 + 0*128)/255 =
     * 127.
     */
    static byte blendChannel(int bChan, int pcix, int alpha) {
        return (byte)((bChan * (255 - alpha) + pcix * alpha) / 255);
    }

}

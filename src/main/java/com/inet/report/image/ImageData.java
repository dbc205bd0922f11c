package com.inet.report.image;

import com.inet.report.ReportAnnotation;

import java.awt.Image;
import java.io.Externalizable;

/**
 * Describes an image.
 *
 * An image is described by its data and any parameter needed to decode them.
 */
@ReportAnnotation
public interface ImageData extends ImageSource, Externalizable
{
    /**
     * Returns this image as an AWT image.
     *
     * @param maxw The maximal width for the image
     * @param maxh The maximal height for the image
     * @return the decoded AWT image
     */
    public Image getImage( int maxw, int maxh );

    /**
     * Returns the byte buffer of the encoded image.
     *
     * @return the byte buffer of the encoded image.
     */
    public byte[] getBuffer();

    /**
     * Gets the inherent horizontal resolution scale of the image.
     * @return the inherent horizontal resolution scale
     */
    public double getResolutionScaleX();

    /**
     * Gets the inherent vertical resolution scale of the image.
     * @return the inherent vertical resolution scale
     */
    public double getResolutionScaleY();
}

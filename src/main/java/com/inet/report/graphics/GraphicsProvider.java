package com.inet.report.graphics;

import com.inet.report.ReportException2;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;

/**
 * Renders images and graphics.
 *
 */
public interface GraphicsProvider {

    /**
     * Renders an image.
     * 
     * @param imageData
     *            the image.
     * @param oldImageSource
     *            the image source, may be null.
     * @param altText
     *            the alternative text
     * @param layoutBounds
     *            the layout bounds
     * @param clipRect
     *            the bounds clipping for the image.
     * @param adornment
     *            the style of the image.
     * @param alt
     *            the alternative text
     * @param link
     *            the link of the image
     * @param imageLocation
     *            the location of the image
     * @return the image data
     * @throws ReportException2
     *             If there is a problem with the export type.
     */
    public byte[] renderImage(Image imageData, byte[] oldImageSource, String altText, Rectangle layoutBounds, Rectangle clipRect, Adornment adornment,
            String alt, String link, String imageLocation) throws ReportException2;

    /**
     * Creates a graphics for the given bounds.
     *
     * @param x1
     *            the first x coordinate
     * @param y1
     *            the first y coordinate
     * @param x2
     *            the second x coordinate
     * @param y2
     *            the second y coordinate
     * @param adornment
     *            the style of the element
     * @param link
     *            the link of the element
     * @param mimeType
     *            the mime type
     * @return the graphics
     * @throws ReportException2
     *             If defined element cannot be rendered
     */
    public Graphics2D createGraphics(int x1, int y1, int x2, int y2, Adornment adornment, String link, String mimeType) throws ReportException2;

    /**
     * Handles an error that occurred while drawing on the given graphics.
     *
     * @param g
     *            the graphics
     * @param error
     *            the error
     */
    public void handleError(Graphics2D g, Exception error);

}

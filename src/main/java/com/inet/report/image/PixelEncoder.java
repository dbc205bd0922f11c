/*
 * Draws an AWT image at an offset onto a new ARGB canvas and passes that canvas to PngConverter to
 * get PNG bytes. drawImage must run before encode, each call replaces the previous canvas, and
 * close drops it so encode returns null again.
 */
package com.inet.report.image;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * Encodes an image as PNG data. The image is drawn into a canvas as large as the image plus its offset.
 */
public class PixelEncoder {

    private BufferedImage canvas;

    /**
     * Draws the image.
     *
     * @param image the image
     * @param x the left offset
     * @param y the top offset
     */
    public void drawImage( Image image, int x, int y ) {
        // The floor of 1 keeps the canvas size positive, because BufferedImage rejects zero or
        // negative sizes. A 100-pixel-wide image at x 20 gives 120, and at x -150 it gives 1.
        int width = Math.max( 1, image.getWidth( null ) + x );
        int height = Math.max( 1, image.getHeight( null ) + y );
        canvas = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = canvas.createGraphics();
        g.drawImage( image, x, y, null );
        g.dispose();
    }

    /**
     * @return the PNG data of the drawn image, or null if nothing was drawn
     */
    public byte[] encode() {
        return canvas == null ? null : PngConverter.toPngBytes( canvas );
    }

    /**
     * Releases the canvas.
     */
    public void close() {
        canvas = null;
    }
}

/*
 * Carries an image and its size in pixels as a chunk in the flow of a text line. The width goes
 * into the width field that Chunk2 holds, the chunk type is set to CHUNK_TYPE_6, and the height is
 * kept here.
 */
package com.inet.report.font;

import java.awt.Image;

/**
 * An image in the flow of a text.
 */
public class ImageChunk extends Chunk2 {

    private final Image image;

    private final int height;

    /**
     * Creates an image chunk.
     *
     * @param image the image
     * @param width the width in pixels
     * @param height the height in pixels
     */
    public ImageChunk( Image image, int width, int height ) {
        this.image = image;
        this.width = width;
        this.height = height;
        this.chunkType = CHUNK_TYPE_6;
    }

    /**
     * @return the image
     */
    public Image getImage() {
        return image;
    }

    /**
     * @return the height in pixels
     */
    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return "ImageChunk[" + width + "x" + height + "]";
    }
}

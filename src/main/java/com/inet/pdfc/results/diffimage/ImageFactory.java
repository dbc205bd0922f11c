package com.inet.pdfc.results.diffimage;

import java.awt.image.BufferedImage;

/**
 * Supplies rendered page images for either document of a comparison.
 */
public interface ImageFactory
{
    /**
     * The combination of image and page dimensions.
     *
     * @see ImageFactory#getPageImage(int, boolean, double)
     */
    public static class PageImage
    {
        /**
         * Page dimensions are stored apart from the image and nothing here ties them to the
         * image's pixel size.
         */
        private int width;

        private int height;

        private BufferedImage image;

        /**
         * @param width {@link #getWidth()}
         * @param height {@link #getHeight()}
         * @param image {@link #getImage()}
         */
        public PageImage( int width, int height, BufferedImage image )
        {
            this.width = width;
            this.height = height;
            this.image = image;
        }

        /**
         * Returns the image.
         * 
         * @return the image
         */
        public BufferedImage getImage()
        {
            return image;
        }

        /**
         * Returns the width.
         * 
         * @return the width
         */
        public int getWidth()
        {
            return width;
        }

        /**
         * Returns the height.
         * 
         * @return the height
         */
        public int getHeight()
        {
            return height;
        }
    }

    /**
     * Returns the page.
     * 
     * @param pageIndex the index of the page
     * @param first index of the document
     * @param scale the scale factor
     * @return the resulting image
     */
    public PageImage getPageImage( int pageIndex, boolean first, double scale );
}

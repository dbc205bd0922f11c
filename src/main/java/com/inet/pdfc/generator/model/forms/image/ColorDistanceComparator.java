package com.inet.pdfc.generator.model.forms.image;

import java.awt.image.BufferedImage;

/**
 * Image comparator to compare two images with respect to the difference in color.
 * This value is defined as:
<ul>
<li>Euclidian distance between two points in RGB color space,</li>
<li>The values are the average of all three primary colors.</li>
<li>The euclidian distance is then scaled to 1 (from 0).</li>
<li>Furthermore, the sum of the individual value of all pixels in a square grid_size^2 is divided by grid_size^2 and compared to threshold</li>
<li>When the sum of any square is above threshold, the images do not match.</li> 
</ul>
*/
public class ColorDistanceComparator
    implements ImageComparator
{

    private int gridSize;

    private double blockThreshold;

    private double lumaWeight;

    /**
     * @param blockThreshold the maximum in a single block of this size
     * @param gridSize the size of a single block
     * @param lumaWeight The weight of the luma value, in respect to the rgb-values
     */
    public ColorDistanceComparator( double blockThreshold, int gridSize, double lumaWeight )
    {
        this.gridSize = gridSize;
        this.blockThreshold = blockThreshold;
        this.lumaWeight = lumaWeight;
    }

    @Override
    public boolean matches( BufferedImage img1, BufferedImage img2 )
    {

        int width1 = img1.getWidth();
        int height1 = img1.getHeight();
        int width2 = img2.getWidth();
        int height2 = img2.getHeight();

        // Both images are scaled to the dimensions of the one with the smaller area. The aspect
        // ratio is not checked, so one image may be stretched. For example, 100x10 (area 1000)
        // against 20x20 (area 400) scales both to 20x20.
        if( width1 != width2 || height1 != height2 )
        {
            // the images differ in size, so scale both to the smaller size
            if( width1 * height1 < width2 * height2 )
            {
                // scale both to the size of img1
                img1 = ImageScaler.scaleImage( img1, width1, height1 );
                img2 = ImageScaler.scaleImage( img2, width1, height1 );
            }
            else
            {
                // scale both to the size of img2
                img1 = ImageScaler.scaleImage( img1, width2, height2 );
                img2 = ImageScaler.scaleImage( img2, width2, height2 );
            }
        }

        int width = img1.getWidth();
        int height = img1.getHeight();
        // Indexed as [y][x].
        float[][] distances = new float[height][width];
        // calculate euclidian distance between two points in RGB color space
        for( int x = 0; x < width; x++ )
        {
            for( int y = 0; y < height; y++ )
            {
                // Each value lies in 0..1 when lumaWeight is in 0..1, with black against white
                // giving 1. Alpha is ignored.
                distances[y][x] = (float)colorDistance( img1.getRGB( x, y ), img2.getRGB( x, y ) );
            }
        }

        // now divide the image into gridSize^2 boxes for every grid offset and calculate the sum in the box
        float threshold = (float)(blockThreshold * gridSize * gridSize);
        // Every offset is tried so that a difference straddling a block edge is also caught by a
        // block aligned to it. This costs gridSize squared passes over the image.
        for( int gridOffestX = 0; gridOffestX < gridSize; gridOffestX++ )
        {
            for( int gridOffestY = 0; gridOffestY < gridSize; gridOffestY++ )
            {
                // Only whole blocks are counted. Width 10, gridSize 4 and offset 3 give one block.
                // gridSize must be at least 1. Images smaller than gridSize have no block and
                // always match.
                int xCount = (width - gridOffestX) / gridSize;
                int yCount = (height - gridOffestY) / gridSize;
                for( int gridX = 0; gridX < xCount; gridX++ )
                {
                    for( int gridY = 0; gridY < yCount; gridY++ )
                    {
                        float sum = 0;
                        int imageY = gridOffestY + gridY * gridSize;
                        int imageX = gridOffestX + gridX * gridSize;
                        for( int squareX = 0; squareX < gridSize; squareX++ )
                        {
                            for( int squareY = 0; squareY < gridSize; squareY++ )
                            {
                                sum += distances[imageY + squareY][imageX + squareX];
                            }
                        }
                        if( sum > threshold )
                        {
                            return false; // the sum of grid-sized block is above threshold
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * @param rgb1 packed int of an rgb value
     * @param rgb2 packed int of an rgb value to compare with rgb1
     * @return the euclidian distant scaled by 255, if luma=0
     */
    public double colorDistance( int rgb1, int rgb2 )
    {
        int r1 = (rgb1 >> 16) & 0xff;
        int g1 = (rgb1 >> 8) & 0xff;
        int b1 = (rgb1 >> 0) & 0xff;
        int r2 = (rgb2 >> 16) & 0xff;
        int g2 = (rgb2 >> 8) & 0xff;
        int b2 = (rgb2 >> 0) & 0xff;

        int euclidianDist2 = (r1 - r2) * (r1 - r2) + (g1 - g2) * (g1 - g2) + (b1 - b2) * (b1 - b2);

        // The difference of the channel averages, truncated toward zero by integer division.
        int luma = ((r1 + g1 + b1 - r2 - g2 - b2) / 3);

        // With lumaWeight 0, a full 255 red difference alone gives sqrt(255*255/3)/255, about
        // 0.577. With lumaWeight 1, it gives 85/255, about 0.333.
        double distance2 = luma * luma * lumaWeight + (1 - lumaWeight) * euclidianDist2 / 3.0;
        return Math.sqrt( distance2 ) / 255;
    }

}

/*
 * Decides whether two images match by building a per-channel squared-difference image and running
 * Sobel gradients over it, failing at the first gradient magnitude above the threshold. A
 * difference that is the same across a region produces no gradient, so only changes in the
 * difference pattern are caught.
 */
package com.inet.pdfc.generator.model.forms.image;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

/**
 * Uses a Sobel edge detection to build a difference of two Images
 */
public class SobelEdgeComparator
    implements ImageComparator
{

    private double threshold;

    /**
     * @param threshold the threshold for the difference image
     */
    public SobelEdgeComparator( double threshold )
    {
        this.threshold = threshold;
    }

    @Override
    public boolean matches( BufferedImage img1, BufferedImage img2 )
    {

        int width1 = img1.getWidth();
        int height1 = img1.getHeight();
        int width2 = img2.getWidth();
        int height2 = img2.getHeight();

        // Both images are scaled to the size of the one with the smaller pixel area. For example,
        // 100x50 against 80x80 gives 5000 < 6400, so both become 100x50.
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

        // Indexed as [channel][x][y]. Each entry is the squared difference divided by 255 with
        // integer division, so a difference of 255 gives 255 and a difference of 15 gives 0.
        int[][][] imgDiff = new int[3][width][height];

        WritableRaster raster1 = img1.getRaster();
        WritableRaster raster2 = img2.getRaster();
        int[] rgba1 = new int[4];
        int[] rgba2 = new int[4];
        for( int x = 0; x < width; x++ )
        {
            for( int y = 0; y < height; y++ )
            {
                // getPixel fills the array from the raster bands, and only the first three entries
                // are compared.
                raster1.getPixel( x, y, rgba1 );
                raster2.getPixel( x, y, rgba2 );

                for( int rgb = 0; rgb < 3; rgb++ )
                {
                    int difference = rgba1[rgb] - rgba2[rgb];
                    imgDiff[rgb][x][y] = (difference * difference) / 255;
                }
            }
        }

        // Horizontal and vertical Sobel kernels.
        int[][] kernelReference = { { 1, 0, -1 }, { 2, 0, -2 }, { 1, 0, -1 } };
        int[][] kernelReference2 = { { 1, 2, 1 }, { 0, 0, 0 }, { -1, -2, -1 } };

        // apply both Sobel kernels to the difference image and check the gradient magnitude
        for( int x = 1; x < width - 1; x++ )
        {
            // The loops skip the one-pixel border because each kernel needs all eight neighbours.
            // Images narrower or shorter than 3 pixels therefore always match.
            for( int y = 1; y < height - 1; y++ )
            {
                for( int rgb = 0; rgb < 3; rgb++ )
                {
                    int xx = (kernelReference[0][0] * imgDiff[rgb][x - 1][y - 1]
                        + kernelReference[0][1] * imgDiff[rgb][x][y - 1] + kernelReference[0][2]
                        * imgDiff[rgb][x + 1][y - 1] + kernelReference[1][0] * imgDiff[rgb][x - 1][y] + kernelReference[1][1]
                        * imgDiff[rgb][x][y] + kernelReference[1][2] * imgDiff[rgb][x + 1][y] + kernelReference[2][0]
                        * imgDiff[rgb][x - 1][y + 1] + kernelReference[2][1] * imgDiff[rgb][x][y + 1] + kernelReference[2][2]
                        * imgDiff[rgb][x + 1][y + 1]);
                    int yy = (kernelReference2[0][0] * imgDiff[rgb][x - 1][y - 1] + kernelReference2[0][1]
                        * imgDiff[rgb][x][y - 1] + kernelReference2[0][2] * imgDiff[rgb][x + 1][y - 1]
                        + kernelReference2[1][0] * imgDiff[rgb][x - 1][y] + kernelReference2[1][1] * imgDiff[rgb][x][y]
                        + kernelReference2[1][2] * imgDiff[rgb][x + 1][y] + kernelReference2[2][0]
                        * imgDiff[rgb][x - 1][y + 1] + kernelReference2[2][1] * imgDiff[rgb][x][y + 1]
                        + kernelReference2[2][2] * imgDiff[rgb][x + 1][y + 1]);
                    // The magnitude is the root of the mean of both squared gradients, scaled by
                    // 255. For example, xx=510 and yy=0 give sqrt(130050)≈360.6, and /255≈1.41.
                    double squares = (xx * xx + yy * yy) / 2.0;
                    double difference = Math.sqrt( squares ) / 255;
                    if( difference > threshold )
                    {
                        return false;
                    }
                }

            }
        }
        return true;
    }
}

package com.inet.pdfc.generator.model.forms.image;

import java.awt.Color;
import java.awt.image.BufferedImage;

/**
 * This comparator uses the HSB values of pixels instead of the RGB values. Two images match, if:
<ul>
<li>The difference of all H values is less than or equal  tolerance/(middleBrightness*middleSaturation), with hue wrapping around.</li>
<li>The difference of all S values is less than or equal  tolerance/middleBrightness, where middleBrightness is the average brightness of the two pixels</li>
<li>The difference of all B values is less than or equal  tolerance</li> 
</ul>
*/
public class HsbToleranceComparator
    implements ImageComparator
{
    private double tolerance;

    private boolean smoothOnMismatch;

    /**
     * @param tolerance tolerance value for the H, B and scaled S values 
     * @param smoothOnMismatch if true, then pixel values that are not within tolerance, are replaced by their window average
     */
    public HsbToleranceComparator( double tolerance, boolean smoothOnMismatch )
    {
        this.tolerance = tolerance;
        this.smoothOnMismatch = smoothOnMismatch;
    }

    @Override
    public boolean matches( BufferedImage img1, BufferedImage img2 )
    {
        if( img1 == null || img2 == null )
        {
            // Two nulls match. A single null never matches.
            return img1 == img2;
        }

        int width1 = img1.getWidth();
        int height1 = img1.getHeight();
        int width2 = img2.getWidth();
        int height2 = img2.getHeight();

        if( width1 != width2 || height1 != height2 )
        {
            // The images differ in size, so scale both to the smaller size
            // Check, if the aspect ratios match
            double a1 = (double)width1 / height1;
            double a2 = (double)width2 / height2;
            // Always at least 1. For example, 100x50 (2.0) against 50x100 (0.5) gives exactly 4
            // and is still scaled. Anything above 4 is rejected.
            double aspectError = Math.max( a1, a2 ) / Math.min( a1, a2 );
            if( aspectError > 4 )
            {
                // not scaleble
                return false;
            }

            // Both images are scaled to the dimensions of the smaller-area image.
            if( width1 * height1 < width2 * height2 )
            {
                // the area of img1 is smaller, so scale both to img1
                img2 = ImageScaler.scaleImage( img2, width1, height1 );
                img1 = ImageScaler.scaleImage( img1, width1, height1 );
            }
            else
            {
                // scale both to img2
                img2 = ImageScaler.scaleImage( img2, width2, height2 );
                img1 = ImageScaler.scaleImage( img1, width2, height2 );
            }
        }

        // compare the images pixel by pixel
        float[] hsb0 = null;
        float[] hsb1 = null;
        for( int x = 0; x < img1.getWidth(); x++ )
        {
            for( int y = 0; y < img1.getHeight(); y++ )
            {
                int rgb0 = img1.getRGB( x, y );
                int rgb1 = img2.getRGB( x, y );
                // Identical packed ARGB values skip all further checks.
                if( rgb0 != rgb1 )
                {
                    // With zero or negative tolerance, any differing pixel fails.
                    if( tolerance > 0 )
                    {
                        // first check if the alpha difference is in tolerance
                        int alpha0 = rgb0 >> 24 & 0xff;
                        int alpha1 = rgb1 >> 24 & 0xff;
                        // Two fully transparent pixels match whatever their colour.
                        if( alpha1 != 0 || alpha0 != 0 )
                        {
                            // one of the alphas is not 0
                            hsb0 = toHsb( rgb0, hsb0 );
                            hsb1 = toHsb( rgb1, hsb1 );
                            // Alpha is scaled to 0..1 and compared against the same tolerance.
                            boolean alphaEqual = withinTolerance( alpha0 / 255.0, alpha1 / 255.0, tolerance );
                            if( !hsbWithinTolerance( hsb0, hsb1, tolerance ) || !alphaEqual )
                            {
                                // try to "smooth" and compare the pixels by their neighbourhood average
                                if( !smoothOnMismatch )
                                {
                                    return false;
                                }
                                // The retry checks only the averaged HSB. Alpha is not rechecked.
                                hsb0 = averageHsb( img1, x, y, hsb0 );
                                hsb1 = averageHsb( img2, x, y, hsb1 );
                                if( !hsbWithinTolerance( hsb0, hsb1, tolerance ) )
                                {
                                    return false;
                                }
                            }
                        }
                    }
                    else if( !sameRgb( rgb0, rgb1 ) )
                    {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * @param hsb0 first HSV value, values 0 to 1
     * @param hsb1 second HSV value, values 0 to 1
     * @param tolerance the tolerance of the comparison
     * @return true if both colors are in tolerance
     */
    private static boolean hsbWithinTolerance( float[] hsb0, float[] hsb1, double tolerance )
    {
        // simply use hsb compare, with an hue-sensitivity of middle saturation
        if( withinTolerance( hsb0[2], hsb1[2], tolerance ) )
        {
            // Two black pixels match regardless of saturation and hue.
            if( hsb0[2] + hsb1[2] > 0 )
            {
                // determine the new saturation tolerance relative to the middle brightness
                tolerance = tolerance / ((hsb0[2] + hsb1[2]) / 2);
                if( withinTolerance( hsb0[1], hsb1[1], tolerance ) )
                {
                    if( hsb0[1] + hsb1[1] > 0 )
                    {
                        // determine the new hue tolerance relative to the middle saturation
                        tolerance = tolerance / ((hsb0[1] + hsb1[1]) / 2);
                        if( withinTolerance( hsb0[0], hsb1[0], tolerance ) )
                        {
                            return true;
                        }

                        // Hue wraps around at 1. For example, 0.95 against 0.02 is compared as
                        // 0.95 against 1.02, a difference of 0.07.
                        float corrected;
                        if( hsb1[0] < hsb0[0] )
                        {
                            corrected = hsb1[0] + 1;
                        }
                        else
                        {
                            corrected = hsb1[0] - 1;
                        }
                        if( withinTolerance( hsb0[0], corrected, tolerance ) )
                        {
                            return true;
                        }
                    }
                    else
                    {
                        // Two grey pixels have no meaningful hue, so they match.
                        return true;
                    }
                }
            }
            else
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Computes the average HSB in a window of radius 1.
     * @param img the image to compute the value from
     * @param x x-position of the image to compute the value for
     * @param y y-position of the image to compute the value for
     * @param hsbTemp an array of length 3 to store the hue, saturation and brightness values. If null, a new one is created
     * @return the hsbTemp array
     */
    private static float[] averageHsb( BufferedImage img, int x, int y, float[] hsbTemp )
    {
        int red = 0;
        int green = 0;
        int blue = 0;
        int count = 0;

        // The window is clamped at the edges: a corner averages 4 pixels, an edge 6, the interior
        // 9.
        int sx = Math.max( x - 1, 0 );
        int ex = Math.min( x + 1, img.getWidth() - 1 );
        int sy = Math.max( 0, y - 1 );
        int ey = Math.min( y + 1, img.getHeight() - 1 );
        for( x = sx; x <= ex; x++ )
        {
            for( y = sy; y <= ey; y++ )
            {
                int rgb = img.getRGB( x, y );
                red += (rgb >> 16) & 0xFF;
                green += (rgb >> 8) & 0xFF;
                blue += (rgb >> 0) & 0xFF;
                count++;
            }
        }
        // count is at least 1 because the window contains (x, y). Averages are truncated and alpha
        // is ignored.
        return Color.RGBtoHSB( red / count, green / count, blue / count, hsbTemp );
    }

    private static float[] toHsb( int rgb, float[] hsbTemp )
    {
        return Color.RGBtoHSB( (rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, (rgb >> 0) & 0xFF, hsbTemp );
    }

    private static boolean sameRgb( int rgb0, int rgb1 )
    {
        return rgb1 == rgb0;
    }

    private static boolean withinTolerance( double value1, double value2, double tolerance )
    {
        return Math.abs( value2 - value1 ) <= tolerance;
    }
}

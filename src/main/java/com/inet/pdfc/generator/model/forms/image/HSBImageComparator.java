package com.inet.pdfc.generator.model.forms.image;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.util.ImageNormalizer;
import com.inet.pdfc.util.Pair;

import java.awt.Color;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;

/**
 * A comparator for images. This computes HSB values and:
 * <ul>
 * <li>Uses a tolerance for those values.</li>
 * <li>Averages 3x3 pixel per resulting pixel to avoid issues with images being scaled.</li>
 * </ul>
 * It might be worth looking into color similarity thresholds as opposed to a regular difference threshold.
 */
@InternalApi
public class HSBImageComparator {

    private double tolerance;

    private boolean useAverageValue;

    /**
     * Creates a comparator.
     *
     * @param delta        a threshold for allowed variations in color. Measured as a glob threshold for HSB values.
     * @param useAverageValue true, if 3x3 average values should be allowed, false if the exact values should be checked.
     */
    public HSBImageComparator( double delta, boolean useAverageValue ) {
        // Used unchanged as the HSB, alpha and per-channel fraction; zero or below turns off every
        // tolerance check.
        this.tolerance = delta;
        this.useAverageValue = useAverageValue;
    }

    /**
     * Get if two images are the same.
     *
     * @param i1 the first image.
     * @param i2 the second image.
     * @return true, if the images can be considered the same - false otherwise.
     */
    public boolean equals( Image i1, Image i2 ) {
        if( i1 == null || i2 == null ) {
            // Two nulls count as equal, a single null as different.
            return i1 == i2;
        }
        int w1 = i1.getWidth( null );
        int h1 = i1.getHeight( null );
        int w2 = i2.getWidth( null );
        int h2 = i2.getHeight( null );
        // The larger size in each direction is requested; getFirstDifferentPoint clamps the area
        // to image2.
        return equals( i1, i2, 0, 0, Math.max( w1, w2 ), Math.max( h1, h2 ) );
    }

    /**
     * Get if the difference the same.
     *
     * @param i1 the first image.
     * @param i2 the second image.
     * @param startX the x offset for the starting position.
     * @param startY the y offset for the starting position.
     * @param width the width of the size to check. This may exceed the image size.
     * @param height the height of the size to check. This may exceed the image size.
     * @return true, if the images can be considered the same - false otherwise.
     */
    public boolean equals( Image i1, Image i2, int startX, int startY, int width, int height ) {
        return getFirstDifferentPoint( i1, i2, startX, startY, width, height ) == null;
    }

    /**
     * Get the coordinates of the first pixel that differs between the first and second image.
     *
     * @param i1 the first image.
     * @param i2 the second image.
     * @param startX the x offset for the starting position.
     * @param startY the y offset for the starting position.
     * @param width the width of the size to check. This may exceed the image size.
     * @param height the height of the size to check. This may exceed the image size.
     * @return the location where differences start, or null if no differences were found.
     */
    public Point getFirstDifferentPoint( Image i1, Image i2, int startX, int startY, int width, int height ) {
        if( i1 == null || i2 == null ) {
            return i1 == i2 ? null : new Point( startX, startY );
        }

        Pair alignImageResult = ImageNormalizer.alignImagePair( i1, i2 );
        if( alignImageResult == null ) {
            // A pair that cannot be aligned is reported as differing at the start point.
            return new Point( startX, startY );
        }
        BufferedImage image1 = (BufferedImage)alignImageResult.get( true );
        BufferedImage image2 = (BufferedImage)alignImageResult.get( false );

        float[] hsb1 = null;
        float[] hsb2 = null;

        // prevent checking points that do not exist.
        height = Math.min( height, image2.getHeight() - startY );
        // The extent is clamped against image2 only, counted from the start point. Example: image2
        // width 100, startX 30 and requested width 200 give 70, so x runs from 30 to 99. A start
        // at or past the edge gives zero or less, the loop does not run and no difference is
        // reported.
        width = Math.min( width, image2.getWidth() - startX );

        for( int y = startY; y < startY + height; y++ ) {
            for( int x = startX; x < startX + width; x++ ) {

                // rgb1 is read from image2 and rgb2 from image1, and type1 and type2 below follow
                // the same pairing.
                int rgb1 = image2.getRGB( x, y );
                int rgb2 = image1.getRGB( x, y );
                if( rgb1 == rgb2 ) {
                    continue;
                }

                int type1 = image2.getType();
                int type2 = image1.getType();
                // handle the case of GRAY/RGB comparison .. both can go to the same color
                if( ( type1 == BufferedImage.TYPE_BYTE_GRAY && type2 == BufferedImage.TYPE_INT_RGB )
                        || ( type1 == BufferedImage.TYPE_INT_RGB && type2 == BufferedImage.TYPE_BYTE_GRAY ) ) {
                    // we have to get the right rgb, as the GRAY image rgb may be different to the raw gray sample
                    if( type1 == BufferedImage.TYPE_BYTE_GRAY ) {
                        rgb1 = grayRgbAt( image2, x, y );
                    }
                    if( type2 == BufferedImage.TYPE_BYTE_GRAY ) {
                        rgb2 = grayRgbAt( image1, x, y );
                    }
                    if( rgb1 == rgb2 ) {
                        continue;
                    }
                }

                // With a tolerance of zero or below, any pixel whose ARGB still differs after the
                // gray conversion is reported.
                if( tolerance > 0 ) {
                    // only check for the tolerance, if we have a real threshold
                    final int alpha1 = rgb1 >> 24 & 0xFF;
                    final int alpha2 = rgb2 >> 24 & 0xFF;
                    // as soon as transparent, but rgb not equal, then no change as long as they are not visible (alpha = 0)
                    if( alpha2 == 0 && alpha1 == 0 ) {
                        continue;
                    }

                    // first a plain per-component RGB check against the tolerance
                    if (rgbWithinTolerance(rgb2, rgb1, tolerance) ) {
                        // same within threshold, so no difference to this point
                        continue;
                    }

                    // different RGB components; consult the HSB threshold logic.
                    hsb1 = rgbToHsb( rgb1, hsb1 );
                    hsb2 = rgbToHsb( rgb2, hsb2 );
                    // Alpha is scaled to 0..1 so it shares the HSB tolerance. It gates only the
                    // single-pixel check below; the averaged check never looks at alpha.
                    final boolean sameAlpha = withinTolerance( alpha1 / 255.0, alpha2 / 255.0, tolerance );

                    if (hsbWithinTolerance(hsb1, hsb2, tolerance) && sameAlpha) {
                        continue;
                    } else if (useAverageValue) {
                        //  we get the average value of all colors around the pixel, if neighbour pixels are within the thresholds, we can allow the current pixel.
                        averageHsbAt( image2, x, y, hsb1 );
                        averageHsbAt( image1, x, y, hsb2 );
                        if( hsbWithinTolerance( hsb1, hsb2, tolerance ) ) {
                            continue;
                        }
                    }
                } else if( sameRgb( rgb1, rgb2 ) ) {
                    continue;
                }

                // Rows run top to bottom and each row left to right, so this is the first mismatch
                // in that order.
                return new Point( x, y );
            }
        }

        return null;
    }

    private int grayRgbAt( BufferedImage image, int x, int y ) {
        Raster raster = image.getRaster();
        // Example: a sample of 0x80 gives 0xFF808080, fully opaque with equal channels.
        int sample = raster.getSample( x, y, 0 ) & 0xff;
        // a gray-scale has the same value in the different color channels, but due to the alpha we have to add ff in alpha
        return 0xff000000 + ( sample << 16 ) + ( sample << 8 ) + sample;
    }

    /*
     * Compares two colors based on HSB (hue/saturation/brightness) values. The hue value
     * gets more strict, if both colors have a high saturation. This ensures, that in bright
     * colors, each part hue can changed (e.g. red can not be near green any more, if both
     * are kind of bright). Even more, if both have a low brightness, the hue will slowly not
     * be strict any more, as humans can not see the color very good, anymore (dark red vs dark
     * green vs dark blue).
     */
    private static boolean hsbWithinTolerance( float[] hsb1, float[] hsb2, double t ) {
        // Brightness is checked against the raw tolerance. The tolerance is then divided by the
        // average brightness, and later by the average saturation, so it only grows for darker or
        // less saturated pairs. Example: t 0.05 with both brightnesses 0.5 becomes 0.1, and with
        // both saturations 0.25 it becomes 0.4 for the hue check.
        if (!withinTolerance(hsb1[2], hsb2[2], t)) {
            return false;
        }
        if (hsb1[2] + hsb2[2] > 0) {
            t /= (hsb1[2] + hsb2[2]) / 2f;
        } else {
            // if we are at HSB(0,0,0), we are always ok.
            return true;
        }

        if( !withinTolerance( hsb1[1], hsb2[1], t ) ) {
            return false;
        }
        if( hsb1[1] + hsb2[1] > 0 ) {
            t /= ( hsb1[1] + hsb2[1] ) / 2f;
        } else {
            // no saturation at all, so the hue does not matter
            return true;
        }

        if( !withinTolerance( hsb1[0], hsb2[0], t ) ) {
            // Hue from RGBtoHSB runs from 0 to 1 around the color circle, so one value is shifted
            // by a full turn before the second check. Example: 0.98 against 0.01 becomes 0.98
            // against 1.01, a distance of 0.03.
            float modifiedHsb2 =
                    hsb2[0] < hsb1[0] ? hsb2[0] + 1 : hsb2[0] - 1; // try to see if both values are just moved +- 1 to each other
            return withinTolerance( hsb1[0], modifiedHsb2, t );
        } else {
            // the hue is within the tolerance
            return true;
        }
    }
    
    /**
     * Whether two RGB colors are within an absolute per-component tolerance.
     * Each 8-bit component (including alpha) is allowed to differ by at most {@code tolerance * 256}, rounded up,
     * before the colors are considered different.
     */
    private boolean rgbWithinTolerance(int rgb1, int rgb2, double tolerance) {
        // Each channel, alpha included, is compared on its own. Example: tolerance 0.01 gives
        // 2.56, rounded up to 3 levels per channel.
        final int a1 = (rgb1 >> 24) & 0xFF;
        final int r1 = (rgb1 >> 16) & 0xFF;
        final int g1 = (rgb1 >> 8) & 0xFF;
        final int b1 = rgb1 & 0xFF;
        final int a2 = (rgb2 >> 24) & 0xFF;
        final int r2 = (rgb2 >> 16) & 0xFF;
        final int g2 = (rgb2 >> 8) & 0xFF;
        final int b2 = rgb2 & 0xFF;
        // ceil so any positive tolerance always lets at least a +/-1 difference through
        final int compTolerance = (int) Math.ceil(tolerance * 256.0);
        if (Math.abs(a1 - a2) > compTolerance) return false;
        if (Math.abs(r1 - r2) > compTolerance) return false;
        if (Math.abs(g1 - g2) > compTolerance) return false;
        if (Math.abs(b1 - b2) > compTolerance) return false;
        return true;
    }

    private static boolean withinTolerance( double a, double b, double tolerance ) {
        // The bound is inclusive, so a difference exactly equal to the tolerance passes.
        return Math.abs( b - a ) <= tolerance;
    }

    /**
     * Gets the average HSV values around a pixel.
     *
     * @param i   the image to use.
     * @param x   the x position.
     * @param y   the y position.
     * @param dst a float array that is used by the {@link Color#RGBtoHSB(int, int, int, float[])} method (or null, if a new array may be created).
     * @return the hue/saturation/brightness.
     */
    private static float[] averageHsbAt( BufferedImage i, int x, int y, float[] dst ) {
        int cr = 0;
        int cg = 0;
        int cb = 0;
        int c = 0;

        // The window is clipped to the image, so a corner pixel averages 4 pixels and an edge
        // pixel averages 6. c is always at least 1 because x and y lie inside the image.
        int minX = Math.max( x - 1, 0 );
        int maxX = Math.min( x + 1, i.getWidth() - 1 );

        int minY = Math.max( 0, y - 1 );
        int maxY = Math.min( y + 1, i.getHeight() - 1 );

        for( int cx = minX; cx <= maxX; cx++ ) {
            for( int cy = minY; cy <= maxY; cy++ ) {
                int rgb = i.getRGB( cx, cy );

                // Only RGB is summed and alpha is ignored; the integer division below truncates
                // each channel average.
                cr += ( rgb >> 16 ) & 0xFF;
                cg += ( rgb >> 8 ) & 0xFF;
                cb += ( rgb >> 0 ) & 0xFF;
                c++;
            }
        }

        // divide to get the average value per channel
        return Color.RGBtoHSB( cr / c, cg / c, cb / c, dst );
    }

    /**
     * Gets the hsv values for a specific pixel.
     *
     * @param rgb the ARGB value of the source pixel.
     * @param dst a float array that is used by the {@link Color#RGBtoHSB(int, int, int, float[])} method (or null, if a new array may be created).
     * @return the hue/saturation/brightness.
     */
    private static float[] rgbToHsb( int rgb, float[] dst ) {
        int cr = ( rgb >> 16 ) & 0xFF;
        int cg = ( rgb >> 8 ) & 0xFF;
        int cb = ( rgb >> 0 ) & 0xFF;

        return Color.RGBtoHSB( cr, cg, cb, dst );
    }

    /**
     * Gets if the two source rgb values are the same.
     *
     * @param rgb1 the first rgb value.
     * @param rgb2 the second rgb value.
     * @return true, if both values are the same - false otherwise.
     */
    private static boolean sameRgb( int rgb1, int rgb2 ) {
        return rgb2 == rgb1;
    }
}

package com.inet.pdfc.model;

import com.inet.annotations.InternalApi;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Comparator for {@link Paint} instances. 
 */
@InternalApi
public class PaintComparator {
    
    private int rgbTolerance;

    private double hsvTolerance;

    /**
     * Create an instance for a given HSV tolerance
     * 
     * @param hsvTolerance the tolerance in HSV space
     */
    public PaintComparator( double hsvTolerance ) {
        this.hsvTolerance = hsvTolerance;
        // The tolerance is a fraction of full scale. Example: 0.02 gives a per-channel tolerance
        // of round(5.1) = 5.
        this.rgbTolerance = (int)Math.round( hsvTolerance * 255 );
    }
    
    /**
     * Test if equality of two paint instances can be decided. Equality cannot be decided for arbitrary paints, i. e.
     * those paints whose class implements equals(), but do not implement it as recommended by the java documentation.
     * This test will check for those classes by testing the {@link Paint} instances and determine if the classes are
     * 'safe'.<br>
     * In the particular case of {@link RadialGradientPaint} and {@link LinearGradientPaint} our imlementation of
     * {@link #isEqual} is be used.
     * 
     * @param p
     *            the paint to check.
     * @return true, if equality for the paint can be decided reliably.
     */
    public boolean canCompare( Paint p ) {
        // Null and these three types are always comparable because isEqual handles them itself.
        if( p == null || p instanceof Color || p instanceof RadialGradientPaint || p instanceof LinearGradientPaint ) {
            return true;
        }

        Method equals;
        try {
            // Only an equals declared in the paint's own class counts. If it is only inherited,
            // NoSuchMethodException gives false. getDeclaredMethod never returns null, so reaching
            // the return means true.
            equals = p.getClass().getDeclaredMethod( "equals", Object.class );
        } catch( Exception e ) {
            return false;
        }
        return equals != null;
    }

    /**
     * Return true if these paints are (about) equal. Color values whose difference is less than the given tolerance
     * (given in HSV space) will be deemed equal.
     * @param paint1 the first paint
     * @param paint2 the second paint
     * @return true iff paint1 is (about) equal to paint2
     */
    public boolean isEqual( Paint paint1, Paint paint2 ) {
        if( paint1 == null ) {
            return paint2 == null;
        }
        if( paint2 == null ) {
            return false;
        }

        // Gradient colors use the color tolerance. Fractions, cycle method and the compared points
        // must match exactly, and the radius may differ by at most 1.
        if( paint1 instanceof RadialGradientPaint && paint2 instanceof RadialGradientPaint ) {
            final RadialGradientPaint rgp1 = (RadialGradientPaint)paint1;
            final RadialGradientPaint rgp2 = (RadialGradientPaint)paint2;

            if( !colorArraysEqual( rgp1.getColors(), rgp2.getColors() ) ) {
                return false;
            }
            if( rgp1.getCycleMethod() != rgp2.getCycleMethod() ) {
                return false;
            }
            if( !rgp1.getFocusPoint().equals( rgp2.getFocusPoint() ) ) {
                return false;
            }
            if( !Arrays.equals( rgp1.getFractions(), rgp2.getFractions() ) ) {
                return false;
            }
            if( Math.abs( rgp1.getRadius() - rgp2.getRadius() ) > 1f ) {
                return false;
            }
            return true;
        }

        if( paint1 instanceof LinearGradientPaint && paint2 instanceof LinearGradientPaint ) {
            final LinearGradientPaint lgp1 = (LinearGradientPaint)paint1;
            final LinearGradientPaint lgp2 = (LinearGradientPaint)paint2;

            if( !colorArraysEqual( lgp1.getColors(), lgp2.getColors() ) ) {
                return false;
            }
            if( lgp1.getCycleMethod() != lgp2.getCycleMethod() ) {
                return false;
            }
            if( !Arrays.equals( lgp1.getFractions(), lgp2.getFractions() ) ) {
                return false;
            }
            if( !lgp1.getStartPoint().equals( lgp2.getStartPoint() ) ) {
                return false;
            }
            if( !lgp1.getEndPoint().equals( lgp2.getEndPoint() ) ) {
                return false;
            }
            return true;
        }

        if( paint1 instanceof Color && paint2 instanceof Color ) {
            return colorsSimilar( (Color)paint1, (Color)paint2 );
        }
        // Mixed types, such as a radial against a linear gradient, and all other paints fall
        // through to equals. It is tried both ways, so one side accepting is enough.
        return paint1.equals( paint2 ) || paint2.equals( paint1 );
    }

    private boolean colorArraysEqual( Color[] colors1, Color[] colors2 ) {
        if( colors1 == null ) {
            return colors2 == null;
        }
        if( colors2 == null ) {
            return false;
        }
        if( colors1.length != colors2.length ) {
            return false;
        }
        for( int i = 0; i < colors1.length; i++ ) {
            if( !colorsSimilar( colors1[i], colors2[i] ) ) {
                return false;
            }
        }
        return true;
    }

    private boolean colorsSimilar( Color col1, Color col2 ) {
        final int red1 = col1.getRed();
        final int green1 = col1.getGreen();
        final int blue1 = col1.getBlue();
        final int alpha1 = col1.getAlpha();
        final int red2 = col2.getRed();
        final int green2 = col2.getGreen();
        final int blue2 = col2.getBlue();
        final int alpha2 = col2.getAlpha();
        // Fast path: all four channels, alpha included, within the RGB tolerance. The HSB fallback
        // ignores alpha, so colors with equal RGB are always similar whatever their alpha.
        if( java.lang.Math.abs( red1 - red2 ) <= rgbTolerance && java.lang.Math.abs( green1 - green2 ) <= rgbTolerance
            && java.lang.Math.abs( blue1 - blue2 ) <= rgbTolerance && java.lang.Math.abs( alpha1 - alpha2 ) <= rgbTolerance ) {
            return true;
        }
        final float[] hsb1 = Color.RGBtoHSB( red1, green1, blue1, new float[3] );
        final float[] hsb2 = Color.RGBtoHSB( red2, green2, blue2, new float[3] );
        return hsbSimilar( hsb1, hsb2, hsvTolerance );
    }

    /**
     * Return true if the differences in HSV space (limited by given tolerances) of the given HSV arrays is within the
     * given tolerance.
     * @param hsb1 the first hsv data
     * @param hsb2 the second hsv data
     * @param tolerance the relative tolerance for the brightness, saturatimn. The absolute hue tolerance is normalized
     *            by the sum of the saturation and brightness.
     * @return true if the hsv of the params are within the given tolerance
     */
    private static boolean hsbSimilar( float[] hsb1, float[] hsb2, double tolerance ) {
        if( !withinTolerance( hsb1[2], hsb2[2], tolerance ) ) {
            return false;
        }
        // Two colors with brightness 0 match whatever their hue and saturation. Otherwise the
        // tolerance is divided by the mean brightness: 0.02 at brightness 0.5 becomes 0.04, so
        // darker colors get looser saturation and hue checks.
        if( hsb1[2] + hsb2[2] > 0f ) {
            // now we know the brightness's are close -> we will use this factor to correct the tolerance
            // for saturation and hue
            tolerance /= ( hsb1[2] + hsb2[2] ) / 2f;
            if( !withinTolerance( hsb1[1], hsb2[1], tolerance ) ) {
                return false;
            }
            // Likewise, greys (saturation 0) ignore hue, and otherwise the tolerance is divided
            // again by the mean saturation.
            if( hsb1[1] + hsb2[1] > 0f ) {
                // now we know the saturation's are close -> we will use this factor to correct the tolerance
                // for hue
                tolerance /= ( hsb1[1] + hsb2[1] ) / 2f;

                // we need some wrap around here:
                if( !withinTolerance( hsb1[0], hsb2[0], tolerance ) ) {
                    // Hue lies on a circle in [0,1), so shifting the second hue by one compares
                    // across the 0/1 seam. Example: 0.98 and 0.01 differ by 0.97 directly, but by
                    // 0.03 once 0.01 becomes 1.01.
                    float d;
                    if( hsb2[0] < hsb1[0] ) {
                        d = hsb2[0] + 1f;
                    } else {
                        d = hsb2[0] - 1f;
                    }
                    if( !withinTolerance( hsb1[0], d, tolerance ) ) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Returns true if |x-y| <= tolerance.
     * @param x a value or measurement
     * @param y another value or measurement
     * @param tolerance non-negative
     * @return true if the difference between x and y is less or equals as the tolerance
     */
    private static boolean withinTolerance( double x, double y, double tolerance ) {
        if( java.lang.Math.abs( y - x ) > tolerance ) {
            return false;
        }
        return true;
    }

}

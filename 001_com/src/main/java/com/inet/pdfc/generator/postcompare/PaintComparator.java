package com.inet.pdfc.generator.postcompare;

import com.inet.pdfc.config.IConfiguration;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.model.forms.ImageElement;
import com.sun.pdfview.pattern.PatternType1.TilingPatternPaint;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Paint comparision
 *
 */
public class PaintComparator {

    private IConfiguration configuration;

    private double tolerance;

    /**
     * Pattern comparison results, keyed by both paints and stored in both orders. Weak keys let
     * entries go once the paints are no longer referenced.
     */
    private Map<TilingPatternPaint.AWTPaint, Map<TilingPatternPaint.AWTPaint, Boolean>> comparedPatterns =
                    new WeakHashMap<TilingPatternPaint.AWTPaint, Map<TilingPatternPaint.AWTPaint, Boolean>>();

    private int colorTolerance;

    /**
     * Compare the paints
     */
    public PaintComparator( IConfiguration configuration ) {
        this.configuration = configuration;
        this.tolerance = configuration.getDouble( PDFCProperty.TOLERANCE_COLOR );
        // Converts the 0..1 tolerance to channel units, e.g. 0.05 gives round(12.75) = 13.
        this.colorTolerance = (int)Math.round( tolerance * 255 );
    }

    /**
     * Compare two java paints. It also try to convert patterns for painting an compare them to a common image.
     * 
     * @param paint1 the first paint
     * @param paint2 the second paint
     * @return <code>true</code> if both paints are the same
     */
    public boolean equalPaints( Paint paint1, Paint paint2 ) {
        if( paint1 == null ) {
            return paint2 == null;
        }
        if( paint2 == null ) {
            return false;
        }
        // Paints of different classes are never equal, even if they would render alike.
        if( paint1.getClass() != paint2.getClass() ) {
            return false;
        }

        // compare depending on class type
        if( paint1 instanceof TilingPatternPaint.AWTPaint ) {
            final TilingPatternPaint.AWTPaint tilingPaint1 = (TilingPatternPaint.AWTPaint)paint1;
            final TilingPatternPaint.AWTPaint tilingPaint2 = (TilingPatternPaint.AWTPaint)paint2;

            Boolean cached = cachedResult( tilingPaint1, tilingPaint2 );
            if( cached != null ) {
                return cached.booleanValue();
            }

            // convert to elements and use same logic as images
            Rectangle rect = tilingPaint1.getPatternSize();
            // Each tile is rendered into its own ARGB image of the pattern size and compared with
            // strict image rules. A size mismatch therefore makes the patterns unequal without a
            // pixel comparison, and a pattern size of zero width or height makes BufferedImage
            // throw.
            final BufferedImage img = new BufferedImage( rect.width, rect.height, BufferedImage.TYPE_INT_ARGB );
            tilingPaint1.draw( (Graphics2D)img.getGraphics() );
            ImageElement imgEl1 = new ImageElement( rect, 0 ) {
                @Override
                public BufferedImage getBufferedImage() {
                    return img;
                }
            };
            rect = tilingPaint2.getPatternSize();
            final BufferedImage img2 = new BufferedImage( rect.width, rect.height, BufferedImage.TYPE_INT_ARGB );
            tilingPaint2.draw( (Graphics2D)img2.getGraphics() );
            ImageElement imgEl2 = new ImageElement( rect, 0 ) {
                @Override
                public BufferedImage getBufferedImage() {
                    return img2;
                }
            };
            ElementComparator<ImageElement> imageComparator = new ImageElementComparator( configuration );
            boolean equal = imageComparator.compare( imgEl1, imgEl2, true ) == null;
            // Stored in both directions so a later lookup with the paints in either order hits the
            // cache.
            cacheResult( tilingPaint1, tilingPaint2, equal );
            cacheResult( tilingPaint2, tilingPaint1, equal );
            return equal;
        } else if( paint1 instanceof RadialGradientPaint ) {
            RadialGradientPaint radialPaint1 = (RadialGradientPaint)paint1;
            RadialGradientPaint radialPaint2 = (RadialGradientPaint)paint2;
            if( !equalColorArrays( radialPaint1.getColors(), radialPaint2.getColors() ) ) {
                return false;
            }
            if( radialPaint1.getCycleMethod() != radialPaint2.getCycleMethod() ) {
                return false;
            }
            // The focus point and fractions must match exactly; only the radius may differ, by up
            // to 1.
            if( !radialPaint1.getFocusPoint().equals( radialPaint2.getFocusPoint() ) ) {
                return false;
            }
            if( !Arrays.equals( radialPaint1.getFractions(), radialPaint2.getFractions() ) ) {
                return false;
            }
            if( Math.abs( radialPaint1.getRadius() - radialPaint2.getRadius() ) > 1 ) {
                return false;
            }
            return true;
        } else if( paint1 instanceof LinearGradientPaint ) {
            LinearGradientPaint linearPaint1 = (LinearGradientPaint)paint1;
            LinearGradientPaint linearPaint2 = (LinearGradientPaint)paint2;

            if( !equalColorArrays( linearPaint1.getColors(), linearPaint2.getColors() ) ) {
                return false;
            }
            if( linearPaint1.getCycleMethod() != linearPaint2.getCycleMethod() ) {
                return false;
            }
            if( !Arrays.equals( linearPaint1.getFractions(), linearPaint2.getFractions() ) ) {
                return false;
            }
            // The start and end points are compared exactly, without tolerance.
            if( !linearPaint1.getStartPoint().equals( linearPaint2.getStartPoint() ) ) {
                return false;
            }
            if( !linearPaint1.getEndPoint().equals( linearPaint2.getEndPoint() ) ) {
                return false;
            }
            return true;
        } else if( paint1 instanceof Color ) {
            return equalColors( (Color)paint1, (Color)paint2 );
        }
        // Any other paint type falls back to its own equals.
        return paint1.equals( paint2 );
    }

    private Boolean cachedResult( TilingPatternPaint.AWTPaint paint1, TilingPatternPaint.AWTPaint paint2 ) {
        Map<TilingPatternPaint.AWTPaint, Boolean> cachedResults = comparedPatterns.get( paint1 );
        if( cachedResults == null ) {
            return null;
        }
        return cachedResults.get( paint2 );
    }

    private void cacheResult( TilingPatternPaint.AWTPaint paint1, TilingPatternPaint.AWTPaint paint2, boolean equal ) {
        Map<TilingPatternPaint.AWTPaint, Boolean> cachedResults = comparedPatterns.get( paint1 );
        if( cachedResults == null ) {
            // use WeakHashMap, so if a key is no longer held, it is garbage collected.
            cachedResults = new WeakHashMap<TilingPatternPaint.AWTPaint, Boolean>();
            comparedPatterns.put( paint1, cachedResults );
        }
        cachedResults.put( paint2, Boolean.valueOf( equal ) );
    }

    private boolean equalColorArrays( Color[] colors1, Color[] colors2 ) {
        // A null array equals only null; colors are compared position by position.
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
            if( !equalColors( colors1[i], colors2[i] ) ) {
                return false;
            }
        }
        return true;
    }

    private boolean equalColors( Color color1, Color color2 ) {
        // Every RGBA channel must be within colorTolerance. The HSB fallback below ignores alpha,
        // so colors that differ only in alpha can still match there.
        if( Math.abs( color1.getRed() - color2.getRed() ) <= colorTolerance
            && Math.abs( color1.getGreen() - color2.getGreen() ) <= colorTolerance
            && Math.abs( color1.getBlue() - color2.getBlue() ) <= colorTolerance
            && Math.abs( color1.getAlpha() - color2.getAlpha() ) <= colorTolerance ) {
            return true;
        }

        // fall back to a comparison in the HSB color space
        return equalHsb( Color.RGBtoHSB( color1.getRed(), color1.getGreen(), color1.getBlue(), new float[3] ),
                         Color.RGBtoHSB( color2.getRed(), color2.getGreen(), color2.getBlue(), new float[3] ), tolerance );
    }

    /**
     * Test hsb, all values in this struct has the range 0...1.
     * 
     * @param hsb1 first value with h, s, b values in that order
     * @param hsb2 second value with h, s, b values in that order
     * @param tolerance scalar in range 0...1 that scale the maximum acceptable difference
     * @return result of the test
     */
    private static boolean equalHsb( float[] hsb1, float[] hsb2, double tolerance ) {
        // Brightness is checked first. The saturation tolerance is then divided by the mean
        // brightness, and the hue tolerance further by the mean saturation, so darker or greyer
        // colors allow larger differences. For example, tolerance 0.1 with brightness 0.5 gives
        // 0.2 for saturation, and with saturation 0.4 it gives 0.5 for hue.
        if( !withinTolerance( hsb1[2], hsb2[2], tolerance ) ) { // brightness
            return false;
        }
        // if both are black in this moment
        if( hsb1[2] + hsb2[2] <= 0 ) {
            return true;
        }
        double tol = tolerance / ( ( hsb1[2] + hsb2[2] ) / 2 );
        if( !withinTolerance( hsb1[1], hsb2[1], tol ) ) {
            return false;
        }
        // if both have no saturation
        if( hsb1[1] + hsb2[1] <= 0 ) {
            return true;
        }
        // the tolerance for the hue is scaled by the mean saturation
        tol = tol / ( ( hsb1[1] + hsb2[1] ) / 2 );
        // hue within tolerance
        if( withinTolerance( hsb1[0], hsb2[0], tol ) ) {
            return true;
        }
        // hue is cycle from 0 to 1 (means 360 degree), so test also with the shifted hue
        if( withinTolerance( hsb1[0], hsb2[0] < hsb1[0] ? hsb2[0] + 1 : hsb2[0] - 1, tol ) ) {
            return true;
        }
        return false;
    }

    private static boolean withinTolerance( double hsb1, double hsb2, double tolerance ) {
        if( Math.abs( hsb2 - hsb1 ) > tolerance ) {
            return false;
        }
        return true;
    }
}

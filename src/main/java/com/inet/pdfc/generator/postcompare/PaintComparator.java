package com.inet.pdfc.generator.postcompare;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.model.forms.TwoSidedPaint;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.interfaces.PaintComparatorFactory;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Compares AWT paints for equality.
 */
@InternalApi
public class PaintComparator {

    /**
     * Shared comparator with a color tolerance of 0.001, built once; it still loads the plugin
     * comparators that are registered when this class is first used.
     */
    public final static PaintComparator DEFAULT;

    static {
        IProfile defaultPaintProfile = new DefaultProfile();
        // 0.001 * 255 rounds to a channel threshold of 0, so the channel check needs an exact RGBA
        // match and near matches fall through to the HSB check.
        defaultPaintProfile.putValue(PDFCProperty.TOLERANCE_COLOR, "0.001");
        DEFAULT = new PaintComparator(defaultPaintProfile);
    }

    private final double colorTolerance;

    private final int colorThreshold;

    private final Map<Class<? extends Paint>, Comparator<Paint>> comparatorsByClass = new HashMap<>();

    /**
     * Creates a paint comparator.
     * 
     * @param profile the user configuration
     */
    public PaintComparator( IProfile profile ) {
        this.colorTolerance = profile.getDouble( PDFCProperty.TOLERANCE_COLOR );
        // Example: a tolerance of 0.02 gives round(5.1) = 5, so each channel, alpha included, may
        // differ by up to 5.
        this.colorThreshold = (int)Math.round( colorTolerance * 255 ); // tolerance scaled to the channel range [0,255]
        // Comparators are keyed by the exact class the factory names, and a later factory for the
        // same class replaces an earlier one.
        for( PaintComparatorFactory factory : PluginManager.get( PaintComparatorFactory.class ) ) {
            comparatorsByClass.put( factory.getComparableClass(), factory.createComparator( profile ) );
        }
    }

    /**
     * Checks if the two paints are similar enough to be assumed to be equal.
     * To that end, both {@link Color}s, both {@link RadialGradientPaint}s or both {@link LinearGradientPaint}s are compared.
     * {@link TwoSidedPaint}s are compared face by face in the same order.
     * For other paint types, a plugin comparator or the {@link Object#equals(Object)} method is used.
     * 
     * @param p1             the paint to compare to
     * @param p2             the second paint to compare
     * @return <code>true</code> if the paints are similar enough to be assumed equal
     * @see #isEqual(Paint, Paint, boolean)
     */
    public boolean isEqual( Paint p1, Paint p2 ) {
        return isEqual( p1, p2, true );
    }

    /**
     * Checks if the two paints are similar enough to be assumed to be equal.
     * To that end, both {@link Color}s, both {@link RadialGradientPaint}s or both {@link LinearGradientPaint}s are compared.
     * If either paint is a {@link TwoSidedPaint}, then the matching paint from the other side is used (i.e. front to back or front to front).
     * For other paint types, a plugin comparator or the {@link Object#equals(Object)} method is used.
     * 
     * @param p1             the paint to compare to
     * @param p2             the second paint to compare
     * @param sameFaceOrder  if enabled, the faces are not swapped when comparing {@link TwoSidedPaint}s
     * @return <code>true</code> if the paints are similar enough to be assumed equal
     */
    @SuppressWarnings( "unchecked" )
    public boolean isEqual( Paint p1, Paint p2, boolean sameFaceOrder ) {
        // A null paint equals only another null paint.
        if( p1 == null ) {
            return p2 == null;
        }
        if( p2 == null ) {
            return false;
        }
        if( p1.getClass() != p2.getClass() ) {
            // if only one is a two-sided paint we can at least try with the paint of one side
            if( p1 instanceof TwoSidedPaint && !((TwoSidedPaint)p1).hasTwoPaints() ) {
                p1 = ((TwoSidedPaint)p1).getAny();
            }
            if( p2 instanceof TwoSidedPaint && !((TwoSidedPaint)p2).hasTwoPaints() ) {
                p2 = ((TwoSidedPaint)p2).getAny();
            }
        }
        // After unwrapping, differing classes mean unequal, except two Colors of different Color
        // classes, which are still compared by channel.
        if( p1.getClass() != p2.getClass() && (!(p1 instanceof Color) || !(p2 instanceof Color)) ) {
            return false;
        }
        // Both gradient branches need the same cycle method and exact fractions, and their colors
        // must match one by one within the color tolerance.
        if( p1 instanceof RadialGradientPaint ) {
            RadialGradientPaint other = (RadialGradientPaint)p2;
            RadialGradientPaint current = (RadialGradientPaint)p1;
            if( !colorArraysEqual( current.getColors(), other.getColors() ) ) {
                return false;
            }
            if( current.getCycleMethod() != other.getCycleMethod() ) {
                return false;
            }
            if( !current.getFocusPoint().equals( other.getFocusPoint() ) ) {
                return false;
            }
            // Fractions are compared exactly, without the color tolerance.
            if( !java.util.Arrays.equals( current.getFractions(), other.getFractions() ) ) {
                return false;
            }
            // Radii may differ by up to 1 unit. The center point is deliberately not compared.
            if( Math.abs( current.getRadius() - other.getRadius() ) > 1 ) {
                return false;
            }
            // no center point check
        } else if( p1 instanceof LinearGradientPaint ) {
            LinearGradientPaint other = (LinearGradientPaint)p2;
            LinearGradientPaint current = (LinearGradientPaint)p1;
            if( !colorArraysEqual( current.getColors(), other.getColors() ) ) {
                return false;
            }
            if( current.getCycleMethod() != other.getCycleMethod() ) {
                return false;
            }
            //no colorspace check
            if( !java.util.Arrays.equals( current.getFractions(), other.getFractions() ) ) {
                return false;
            }
            if( !current.getStartPoint().equals( other.getStartPoint() ) ) {
                return false;
            }
            if( !current.getEndPoint().equals( other.getEndPoint() ) ) {
                return false;
            }
        } else if( p1 instanceof Color ) {
            return colorsEqual( (Color)p1, (Color)p2 );
        } else if( p1 instanceof TwoSidedPaint ) {
            TwoSidedPaint sp1 = (TwoSidedPaint)p1;
            TwoSidedPaint sp2 = (TwoSidedPaint)p2;
            // With sameFaceOrder true, front is compared to front and back to back; with false,
            // front of p1 is compared to back of p2 and the other way round. Nested faces always
            // use the same order.
            return isEqual( sp1.getPaint( true ), sp2.getPaint( sameFaceOrder ) ) && isEqual( sp1.getPaint( false ), sp2.getPaint( !sameFaceOrder ) );
        } else {
            // Lookup is by exact runtime class, so a subclass of a registered paint class falls
            // back to equals.
            Comparator<Paint> customComparator = comparatorsByClass.get( p1.getClass() );
            if( customComparator != null ) {
                return customComparator.compare( p1, p2 ) == 0;
            }
            return p1.equals( p2 );
        }
        // Reached only by gradients that passed every check.
        return true;
    }

    /**
     * Colors are compared pairwise in order, so the same colors in another order are unequal.
     */
    private boolean colorArraysEqual( final Color[] currentColors, final Color[] otherColors ) {
        if( currentColors == null ) {
            return otherColors == null;
        }
        if( otherColors == null ) {
            return false;
        }
        if( currentColors.length != otherColors.length ) {
            return false;
        }
        for( int i = 0; i < currentColors.length; i++ ) {
            if( !colorsEqual( currentColors[i], otherColors[i] ) ) {
                return false;
            }
        }
        return true;
    }

    private boolean colorsEqual( Color c1, Color c2 ) {
        if( c1 == null || c2 == null ) {
            return c1 != null || c2 != null;
        }
        // Fast path: every RGBA channel within the scaled threshold.
        if( Math.abs( c1.getRed() - c2.getRed() ) <= colorThreshold && Math.abs( c1.getGreen() - c2.getGreen() ) <= colorThreshold
            && Math.abs( c1.getBlue() - c2.getBlue() ) <= colorThreshold && Math.abs( c1.getAlpha() - c2.getAlpha() ) <= colorThreshold ) {
            return true;
        }
        // Fallback in HSB space, where alpha is not considered.
        float[] hsb1 = Color.RGBtoHSB( c1.getRed(), c1.getGreen(), c1.getBlue(), new float[3] );
        float[] hsb2 = Color.RGBtoHSB( c2.getRed(), c2.getGreen(), c2.getBlue(), new float[3] );
        return hsbEqual( hsb1, hsb2, colorTolerance );
    }

    /**
     * Brightness uses the raw tolerance. Saturation and hue tolerances grow as the colors get
     * darker and greyer. Example: tolerance 0.01 and mean brightness 0.5 give 0.02 for saturation;
     * a mean saturation of 0.25 then gives 0.08 for hue.
     */
    private static boolean hsbEqual( float[] hsb1, float[] hsb2, double tolerance ) {
        // brightness
        if( !withinTolerance( hsb1[2], hsb2[2], tolerance ) ) {
            return false;
        }
        // scale tolerance by brightness average
        float hsbFactor = (hsb1[2] + hsb2[2]) / 2; // <= 1
        // A mean brightness of 0 means both colors are black, so saturation and hue are skipped
        // and the tolerance is never divided by zero.
        if( hsbFactor > 0 ) { // else: black   
            tolerance /= hsbFactor;
            // saturation
            if( !withinTolerance( hsb1[1], hsb2[1], tolerance ) ) {
                return false;
            }
            // scale tolerance by saturation average
            float satFactor = (hsb1[1] + hsb2[1]) / 2;
            // A mean saturation of 0 means both are grey, where hue carries no meaning.
            if( satFactor > 0 ) { // else: grey
                tolerance /= satFactor;
                // hue
                if( !withinTolerance( hsb1[0], hsb2[0], tolerance ) ) {
                    float range = 1; // hue is in the range [0,1]
                    // Hue wraps around at 1. Example: 0.98 against 0.01 is retried as 0.98 against
                    // 1.01, a difference of 0.03.
                    float independentHue = hsb2[0] < hsb1[0] ? hsb2[0] + range : hsb2[0] - range;
                    if( !withinTolerance( hsb1[0], independentHue, tolerance ) ) {
                        return false;
                    }
                }
            } // else: ignore hue, only brightness is important
        } // else: ignore other components because only brightness is important
        return true;
    }

    private static boolean withinTolerance( double v1, double v2, double tolerance ) {
        return Math.abs( v2 - v1 ) <= tolerance;
    }
}

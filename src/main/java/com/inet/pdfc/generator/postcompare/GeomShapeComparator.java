/*
 * Compares two matched lines or curves attribute by attribute and gathers an AttributeDifference
 * for each attribute that differs by more than the tolerances read from the profile. compareShapes
 * checks stroke paint, fill paint, stroke width and style, then the width and height of the
 * bounds, and finally, for two curves, their kind and control points. With breakOnFirstChange the
 * later checks are skipped once a difference is found. Any differences become one Modified result,
 * and none gives null. describe turns a paint into the text used in difference messages.
 */
package com.inet.pdfc.generator.postcompare;

import com.inet.annotations.InternalApi;
import com.inet.graphics.BasicStrokeStyle;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.diff.AttributeDifference;
import com.inet.pdfc.generator.model.diff.CurvePointDiff;
import com.inet.pdfc.generator.model.diff.CurveTypeDiff;
import com.inet.pdfc.generator.model.diff.LineColorDiff;
import com.inet.pdfc.generator.model.diff.LineSizeDiff;
import com.inet.pdfc.generator.model.diff.LineStyleDiff;
import com.inet.pdfc.generator.model.diff.LineThicknessDiff;
import com.inet.pdfc.generator.model.diff.ShapeFillDiff;
import com.inet.pdfc.generator.model.forms.CubicCurveShape;
import com.inet.pdfc.generator.model.forms.GeomShape;
import com.inet.pdfc.generator.model.forms.QuadCurveShape;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.List;

/**
 * Compares the attributes of two matched lines or curves: color, fill, thickness, line style, size and the points of
 * curves.
 */
@InternalApi
public class GeomShapeComparator extends BasePostComparator<GeomShape> implements Serializable
{
    /**
     * When false, compareShapes reports no differences at all, not only no style differences.
     */
    private final boolean compareStyles;

    private final double sizeTolerance;

    private final double thicknessTolerance;

    private final double positionTolerance;

    private final boolean ignoreLineStyle;

    private final IProfile config;

    /**
     * Transient and created on first use, so a deserialized instance builds it again from the kept
     * config.
     */
    private transient PaintComparator paintComparator;

    /**
     * Create a comparator.
     * @param config the profile of the comparison
     */
    public GeomShapeComparator( IProfile config )
    {
        compareStyles = config.getBool( PDFCProperty.COMPARE_LINE_STYLES );
        sizeTolerance = config.getDouble( PDFCProperty.TOLERANCE_LINE_SIZE );
        thicknessTolerance = config.getDouble( PDFCProperty.TOLERANCE_LINE_THICKNESS );
        positionTolerance = config.getDouble( PDFCProperty.TOLERANCE_LINE_POSITION );
        ignoreLineStyle = config.getBool( PDFCProperty.TOLERANCE_LINE_STYLE );
        // The profile is kept because the paint comparator is created from it later, also after
        // deserialization.
        this.config = config;
    }

    @Override
    public PostCompareResult compareElements( GeomShape element1, GeomShape element2, boolean breakOnFirstChange )
    {
        return compareShapes( element1, element2, breakOnFirstChange );
    }

    /**
     * Compares two shapes.
     * @param first the shape of the first document
     * @param second the shape of the second document
     * @param breakOnFirstChange true to stop at the first difference
     * @return the differences or null if the shapes are equal
     */
    public PostCompareResult compareShapes( GeomShape first, GeomShape second, boolean breakOnFirstChange )
    {
        if( !compareStyles )
        {
            return null;
        }
        if( paintComparator == null )
        {
            paintComparator = new PaintComparator( config );
        }
        List<AttributeDifference<?>> diffs = null;
        // The stroke paint is the first check, so its difference is always recorded.
        if( !paintComparator.isEqual( first.getStrokePaint(), second.getStrokePaint() ) )
        {
            diffs = addDiff( diffs, new LineColorDiff( first.getStrokePaint(), second.getStrokePaint() ) );
        }
        // Each later check runs only if no difference has been found yet or breakOnFirstChange is
        // false.
        if( !paintComparator.isEqual( first.getFillPaint(), second.getFillPaint() ) && ( diffs == null || !breakOnFirstChange ) )
        {
            diffs = addDiff( diffs, new ShapeFillDiff( first.getFillPaint(), second.getFillPaint() ) );
        }
        BasicStroke stroke1 = first.getStroke();
        BasicStroke stroke2 = second.getStroke();
        // Width and style are compared only when both shapes have a stroke; if either stroke is
        // null, neither difference is reported.
        if( stroke1 != null && stroke2 != null && ( diffs == null || !breakOnFirstChange ) )
        {
            // Example: widths 1.0 and 1.5 with a tolerance of 0.3 differ by 0.5 and give a
            // thickness difference; with a tolerance of 0.5 they do not, since the test is
            // strictly greater.
            if( Math.abs( stroke1.getLineWidth() - stroke2.getLineWidth() ) > thicknessTolerance )
            {
                diffs = addDiff( diffs, new LineThicknessDiff( stroke1.getLineWidth(), stroke2.getLineWidth() ) );
            }
            int style1 = BasicStrokeStyle.getLineStyleFromStroke( stroke1 );
            int style2 = BasicStrokeStyle.getLineStyleFromStroke( stroke2 );
            // With TOLERANCE_LINE_STYLE set to true, style differences are never reported.
            if( !ignoreLineStyle && style1 != style2 )
            {
                diffs = addDiff( diffs, new LineStyleDiff( style1, style2 ) );
            }
        }
        if( diffs == null || !breakOnFirstChange )
        {
            Rectangle2D bounds1 = first.getBounds();
            Rectangle2D bounds2 = second.getBounds();
            // Width and height of the bounds are checked separately; the boolean passed to
            // LineSizeDiff is true for the width and false for the height.
            if( Math.abs( bounds1.getWidth() - bounds2.getWidth() ) > sizeTolerance )
            {
                diffs = addDiff( diffs, new LineSizeDiff( bounds1.getWidth(), bounds2.getWidth(), true ) );
            }
            if( Math.abs( bounds1.getHeight() - bounds2.getHeight() ) > sizeTolerance )
            {
                diffs = addDiff( diffs, new LineSizeDiff( bounds1.getHeight(), bounds2.getHeight(), false ) );
            }
        }
        if( diffs == null || !breakOnFirstChange )
        {
            diffs = compareCurves( first, second, diffs );
        }
        return diffs != null ? new PostCompareResult( diffs, DiffGroup.GroupType.Modified ) : null;
    }

    /**
     * Compares the kind and the control points of two curves.
     */
    private List<AttributeDifference<?>> compareCurves( GeomShape first, GeomShape second, List<AttributeDifference<?>> diffs )
    {
        boolean cubic1 = first instanceof CubicCurveShape;
        boolean cubic2 = second instanceof CubicCurveShape;
        // Only a pair in which both shapes are cubic or quadratic curves is compared; for any
        // other pair the list comes back unchanged.
        if( !( cubic1 || first instanceof QuadCurveShape ) || !( cubic2 || second instanceof QuadCurveShape ) )
        {
            return diffs;
        }
        if( cubic1 != cubic2 )
        {
            // Curves of different kinds give one CurveTypeDiff and their points are not compared,
            // since the two kinds have different numbers of control points.
            return addDiff( diffs, new CurveTypeDiff( cubic1, cubic2 ) );
        }
        Point2D[] points1 = controlPoints( first );
        Point2D[] points2 = controlPoints( second );
        // The point types line up with the indices returned by controlPoints: two for a cubic
        // curve and one for a quadratic curve.
        CurvePointDiff.PointType[] types = cubic1
            ? new CurvePointDiff.PointType[] { CurvePointDiff.PointType.point1, CurvePointDiff.PointType.point2 }
            : new CurvePointDiff.PointType[] { CurvePointDiff.PointType.point1 };
        for( int i = 0; i < points1.length; i++ )
        {
            // Points are compared by distance. Example: a shift of 3 in x and 4 in y gives a
            // distance of 5, which counts as a difference only if the position tolerance is below
            // 5.
            if( points1[i].distance( points2[i] ) > positionTolerance )
            {
                diffs = addDiff( diffs, new CurvePointDiff( new Point2D.Double( points1[i].getX(), points1[i].getY() ),
                                                            new Point2D.Double( points2[i].getX(), points2[i].getY() ), types[i] ) );
            }
        }
        return diffs;
    }

    /**
     * The control points of a curve, relative to its start, so that a moved curve has the same points.
     */
    private static Point2D[] controlPoints( GeomShape shape )
    {
        if( shape instanceof CubicCurveShape )
        {
            java.awt.geom.CubicCurve2D curve = ( (CubicCurveShape)shape ).getCurve();
            // Both control points of a cubic curve are measured from its start point P1. Example:
            // start (10, 10) and control point (15, 20) give (5, 10), the same as for the curve
            // moved to start at (0, 0).
            return new Point2D[] { relative( curve.getCtrlP1(), curve.getP1() ), relative( curve.getCtrlP2(), curve.getP1() ) };
        }
        java.awt.geom.QuadCurve2D curve = ( (QuadCurveShape)shape ).getCurve();
        return new Point2D[] { relative( curve.getCtrlPt(), curve.getP1() ) };
    }

    private static Point2D relative( Point2D point, Point2D origin )
    {
        return new Point2D.Double( point.getX() - origin.getX(), point.getY() - origin.getY() );
    }

    /**
     * Describes a paint for the messages of the differences, e.g. "#FF0000" for red.
     * @param paint the paint, can be null
     * @return the description
     */
    public static String describe( Paint paint )
    {
        if( paint == null )
        {
            return "none";
        }
        if( paint instanceof Color )
        {
            Color color = (Color)paint;
            // The mask drops the alpha bits, so red always gives "#FF0000", whatever its alpha.
            String rgb = String.format( "#%06X", Integer.valueOf( color.getRGB() & 0xFFFFFF ) );
            // A color that is not fully opaque gets its alpha added as a percentage, rounded down.
            // Example: alpha 128 gives 128 * 100 / 255 = 50, so "#FF0000 (50%)".
            return color.getAlpha() == 255 ? rgb : rgb + String.format( " (%d%%)", Integer.valueOf( color.getAlpha() * 100 / 255 ) );
        }
        if( paint instanceof MultipleGradientPaint )
        {
            StringBuilder builder = new StringBuilder( "gradient" );
            for( Color color : ( (MultipleGradientPaint)paint ).getColors() )
            {
                // Each color of the gradient is described in turn, e.g. "gradient #FF0000
                // #0000FF".
                builder.append( ' ' ).append( describe( color ) );
            }
            return builder.toString();
        }
        // Any other kind of paint is described only by its simple class name.
        return paint.getClass().getSimpleName();
    }
}

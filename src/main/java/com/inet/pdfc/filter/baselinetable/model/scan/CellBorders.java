package com.inet.pdfc.filter.baselinetable.model.scan;

import com.inet.pdfc.generator.model.forms.LineShape;
import com.inet.pdfc.generator.model.forms.LineShapeSegmented;
import com.inet.pdfc.generator.model.forms.TwoSidedPaint;

import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.Line2D;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Set of optional borders for a table cell.
 */
public class CellBorders
{
    /**
     * Selection of one of the sides of a cell rectangle.
     */
    public static enum Side
    {
        /**
         * Bottom and left are flagged as reversed, so a TwoSidedPaint on those sides yields the
         * opposite half from the one used for top and right.
         */
        top( false ), right( false ), bottom( true ), left( true );

        /**
         * If reversed is true, the start/end coordinates of the border lines are treated exactly the other way round, and the paint is applied accordingly. It
         * applies only to left and bottom.
         */
        private boolean reversed;

        private Side( boolean reversed )
        {
            this.reversed = reversed;
        }
    }

    @Nullable
    private LineShape left;

    @Nullable
    private LineShape top;

    @Nullable
    private LineShape right;

    @Nullable
    private LineShape bottom;

    /**
     * Get the border from a specific side. Can return null if this side is not used
     * 
     * @param side the side of the cell from which to get the border
     * @return the border
     */
    public LineShape getBorder( Side side )
    {
        switch( side )
        {
            case top:
                return top;
            case right:
                return right;
            case bottom:
                return bottom;
            case left:
            default:
                return left;
        }
    }

    /**
     * Get the paint from one side. Can return null if that side is not used or has no fill paint
     *
     * @param side the side of the cell
     * @return the paint of the side
     */
    public Paint getSidePaint( Side side )
    {
        LineShape border = getBorder( side );
        if( border == null )
        {
            return null;
        }
        else
        {
            return resolvePaint( border, side.reversed );
        }
    }

    private Paint resolvePaint( LineShape border, boolean reversed )
    {
        Paint paint = border.getFillPaint();
        if( paint == null )
        {
            return null;
        }
        if( paint instanceof TwoSidedPaint )
        {
            //check direction, even if reversed==true
            Line2D line = border.getLine();
            // A line drawn right-to-left or bottom-to-top flips the choice again, so a reversed
            // side with a backwards line ends up using the unreversed half. Either axis alone is
            // enough to count as backwards.
            if( line.getX2() < line.getX1() || line.getY2() < line.getY1() )
            {
                reversed = !reversed;
            }
            paint = ( (TwoSidedPaint)paint ).getPaint( reversed );
        }
        return paint;
    }

    /**
     * Get the color if all 4 side borders are set with the same color This color can then be and assigned to the full cell in the target document instead of a
     * border for each side.
     * 
     * @return the color, or null in all other cases
     */
    public Color uniformColor()
    {
        // A missing side on any of the four always gives null.
        if( left != null && top != null && right != null && bottom != null )
        {
            Color pleft = null;
            Paint l = getSidePaint( Side.left );
            Paint r = getSidePaint( Side.right );
            Paint t = getSidePaint( Side.top );
            Paint b = getSidePaint( Side.bottom );
            if( l instanceof Color )
            {
                pleft = (Color)l;
            }
            // Each step accepts the next side if it equals the color found so far, or if no color
            // has been found yet and the side is a Color. A left side with no paint or a non-Color
            // paint therefore does not block the result. For example, a left side without paint
            // and three red sides give red.
            if( pleft == null && r instanceof Color || Objects.equals( pleft, r ) )
            {
                pleft = (Color)r;
                if( pleft == null && t instanceof Color || Objects.equals( pleft, t ) )
                {
                    pleft = (Color)t;
                    if( pleft == null && b instanceof Color || Objects.equals( pleft, b ) )
                    {
                        pleft = (Color)b;
                        return pleft;
                    }
                }
            }
        }
        return null;
    }

    @Nonnull
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        // Set sides are listed in enum order with a trailing space, e.g. "top bottom ".
        for( Side s : CellBorders.Side.values() )
        {
            if( getBorder( s ) != null )
            {
                sb.append( s.name() ).append( ' ' );
            }
        }
        return sb.toString();
    }

    /**
     * Add a border to one side of the rectangle, it is merged with an existing border of that side
     * 
     * @param side the side of the cell
     * @param border the border to add
     */
    public void setBorder( Side side, LineShape border )
    {
        switch( side )
        {
            case top:
                top = mergeShapes( top, border );
                break;
            case right:
                right = mergeShapes( right, border );
                break;
            case bottom:
                bottom = mergeShapes( bottom, border );
                break;
            case left:
            default:
                left = mergeShapes( left, border );
                break;
        }
    }

    /**
     * Clear the border, it will not be used in the generated table
     * 
     * @param side the side of the cell
     */
    public void clearBorder( Side side )
    {
        switch( side )
        {
            case top:
                top = null;
                break;
            case right:
                right = null;
                break;
            case bottom:
                bottom = null;
                break;
            case left:
            default:
                left = null;
                break;
        }
    }

    /**
     * Returns the unsigned angle between the direction vectors, in the range 0 to π. If either
     * line has zero length the result is 0. Opposite directions give π, so the same line drawn
     * backwards is not treated as the same line.
     */
    private static double angleBetween( Line2D line1, Line2D line2 )
    {
        double v1x = line1.getX2() - line1.getX1();
        double v1y = line1.getY2() - line1.getY1();

        double v2x = line2.getX2() - line2.getX1();
        double v2y = line2.getY2() - line2.getY1();

        // Dot product
        double dot = v1x * v2x + v1y * v2y;

        double mag1 = Math.sqrt( v1x * v1x + v1y * v1y );
        double mag2 = Math.sqrt( v2x * v2x + v2y * v2y );

        if( mag1 == 0 || mag2 == 0 )
            return 0.0;

        // Clamping stops rounding errors from pushing the cosine slightly outside [-1, 1], where
        // acos would return NaN.
        return Math.acos( Math.max( -1.0, Math.min( 1.0, dot / ( mag1 * mag2 ) ) ) ); // in radians
    }

    /**
     * If either argument is null, the other is returned unchanged. Otherwise the result takes
     * geometry, page index and element id from line2, the newly added border, and combines its
     * properties with those of line1.
     */
    private @Nullable LineShape mergeShapes( @Nullable LineShape line1, @Nullable LineShape line2 )
    {
        if( line1 == null )
        {
            return line2;
        }
        else if( line2 == null )
        {
            return line1;
        }
        // 0.1 radians is about 5.7 degrees. Lines whose directions differ by less than that count
        // as the same line.
        boolean sameLines = angleBetween( line1.getLine(), line2.getLine() ) < 0.1;
        LineShapeSegmented.Segment segment = new LineShapeSegmented.Segment( line2, 0, true );
        segment.combineProperties( line1, sameLines, false );
        return new LineShape( line2.getLine(), segment.getStrokePaint(), segment.getFillPaint(), segment.getStroke(), line2.getPageIndex(), segment.getSource(),
                        line2.getElementID() );
    }
}

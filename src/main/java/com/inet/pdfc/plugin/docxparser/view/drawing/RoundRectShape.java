/*
 * Describes a rectangle whose four corners can each be rounded, bevelled or left square, and gives
 * its outline as a Java2D path. MutableRoundRect keeps the box, the horizontal and vertical
 * extents of each corner and the corner types in public fields. getPathIterator builds a
 * RoundRectIterator from those values. The iterator walks a fixed table of ten segments (a move,
 * four edges, four corners and a close) and turns each table point into coordinates from the box
 * and the corner extents. Corner 0 lies at (x, y), 1 at (x + width, y), 2 at (x + width, y +
 * height) and 3 at (x, y + height).
 */
package com.inet.pdfc.plugin.docxparser.view.drawing;

import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.util.NoSuchElementException;

/**
 * RoundRectangle
 */
public abstract class RoundRectShape extends RectangularShape
{

    RoundRectShape()
    {
    }

    abstract public double[] getCornerX();

    abstract public double[] getCornerY();

    abstract public CornerType[] getCornerTypes();

    public abstract void setRoundRect( double x, double y, double w, double h, double[] cornerx, double[] cornery, CornerType[] cornertypes );

    @Override
    public void setFrame( double x, double y, double w, double h )
    {
        // Resizing keeps the current corner arrays and types, handing the same array objects back
        // to setRoundRect.
        setRoundRect( x, y, w, h, getCornerX(), getCornerY(), getCornerTypes() );
    }

    @Override
    public boolean contains( double x, double y )
    {
        // TODO what to do here
        return false;
    }

    @Override
    public boolean intersects( double x, double y, double w, double h )
    {
        // TODO what to do here
        return false;
    }

    @Override
    public boolean contains( double x, double y, double w, double h )
    {
        // TODO what to do here
        return false;
    }

    @Override
    public PathIterator getPathIterator( AffineTransform at )
    {
        // Box and extents are copied into the new iterator, but it shares the corner type array,
        // so later writes to that array reach an iterator already handed out.
        return new RoundRectIterator( this, at );
    }

    public static class MutableRoundRect extends RoundRectShape
    {

        public MutableRoundRect()
        {
            super();
        }

        public MutableRoundRect( double x, double y, double w, double h, double[] cornerx, double[] cornery, CornerType[] cornertypes )
        {
            super();
            setRoundRect( x, y, w, h, cornerx, cornery, cornertypes );
        }

        @Override
        public double getX()
        {
            return x;
        }

        public double x;

        @Override
        public double getY()
        {
            return y;
        }

        public double y;

        @Override
        public double getWidth()
        {
            return width;
        }

        public double width;

        @Override
        public double getHeight()
        {
            return height;
        }

        public double height;

        @Override
        public double[] getCornerX()
        {
            return cornerX;
        }

        public double[] cornerX;

        @Override
        public double[] getCornerY()
        {
            return cornerY;
        }

        public double[] cornerY;

        /**
         * Defaults to four square corners; cornerX and cornerY start as null and must be set
         * before getPathIterator is used, since the iterator reads their lengths.
         */
        public CornerType[] cornerTypes = new CornerType[] { CornerType.NORMAL, CornerType.NORMAL, CornerType.NORMAL, CornerType.NORMAL };

        @Override
        public CornerType[] getCornerTypes()
        {
            return cornerTypes;
        }

        public boolean isEmpty()
        {
            // A box with zero or negative width or height counts as empty.
            return ( width <= 0.0 || height <= 0.0 );
        }

        @Override
        public void setRoundRect( double x, double y, double w, double h, double[] cornerx, double[] cornery, CornerType[] cornertypes )
        {
            this.x = x;
            this.y = y;
            this.width = w;
            this.height = h;
            // The arrays are stored as given, not copied, so later writes to them change the
            // shape.
            this.cornerX = cornerx;
            this.cornerY = cornery;
            this.cornerTypes = cornertypes;
        }

        @Override
        public Rectangle2D getBounds2D()
        {
            return new Rectangle2D.Double( x, y, width, height );
        }
    }

    private class RoundRectIterator implements PathIterator
    {

        double x, y, width, height;

        /**
         * Extents made non-negative and limited to the full width or height; the path uses half of
         * each, so two corners on one edge can at most meet in its middle.
         */
        double[] clampedCornerX = new double[4];

        double[] clampedCornerY = new double[4];

        AffineTransform transform;

        int index;

        CornerType[] cornerTypes;

        RoundRectIterator( RoundRectShape rr, AffineTransform at )
        {
            this.x = rr.getX();
            this.y = rr.getY();
            this.width = rr.getWidth();
            this.height = rr.getHeight();
            // The extent arrays may hold at most four entries; missing ones stay zero, while
            // cornerTypes must hold exactly four, as currentSegment reads indices 0 to 3.
            for( int i = 0; i < rr.getCornerX().length; i++ )
            {
                clampedCornerX[i] = Math.min( width, Math.abs( rr.getCornerX()[i] ) );
            }
            for( int i = 0; i < rr.getCornerY().length; i++ )
            {
                clampedCornerY[i] = Math.min( height, Math.abs( rr.getCornerY()[i] ) );
            }
            this.transform = at;
            this.cornerTypes = rr.getCornerTypes();

            // modify the round or bevel segments
            for( int i = 0; i < cornerTypes.length; i++ )
            {
                CornerType corner = cornerTypes[i];
                // Corner i is drawn by segment 8 - 2i (0 by 8, 1 by 6, 2 by 4, 3 by 2), matching
                // the corner currentSegment picks for that segment. A bevel keeps only the curve's
                // end point, giving a straight cut from where the previous edge ended. Other
                // non-round types keep the end point's width and height factors but drop its
                // corner offsets, landing on the box corner.
                if( corner != CornerType.ROUND )
                {
                    int d = 3 - i; //clockwise
                    int index = d * 2 + 2;
                    double[] seg = segments[index];
                    if( corner == CornerType.BEVEL )
                    {
                        segments[index] = new double[] { seg[seg.length - 4], seg[seg.length - 3], seg[seg.length - 2], seg[seg.length - 1] };
                    }
                    else
                    {
                        segments[index] = new double[] { seg[seg.length - 4], 0, seg[seg.length - 2], 0 };
                    }
                }
            }
        }

        @Override
        public int getWindingRule()
        {
            return WIND_NON_ZERO;
        }

        @Override
        public boolean isDone()
        {
            // Iteration ends after the tenth segment, the close.
            return index >= segments.length;
        }

        @Override
        public void next()
        {
            index++;
        }

        private final double ARC_ANGLE = Math.PI / 4;

        private final double ARC_SAGITTA = 1.0 - Math.cos( ARC_ANGLE );

        private final double ARC_TAN = Math.tan( ARC_ANGLE );

        private final double ARC_LENGTH = Math.sqrt( 1.0 + ARC_TAN * ARC_TAN ) - 1 + ARC_SAGITTA;

        /**
         * Works out to about 0.5523, the usual Bezier factor for a quarter circle, from a sagitta
         * of about 0.2929, a tangent of 1 and a length of about 0.7071.
         */
        private final double ARC_CONTROL = 4.0 / 3.0 * ARC_SAGITTA * ARC_TAN / ARC_LENGTH;

        /**
         * About 0.2239: a control point this fraction of the extent from the box corner lies
         * 0.2761 from the curve's end, which is 0.5523 times the radius of half the extent.
         */
        private final double ARC_KAPPA_OFFSET = ( 1.0 - ARC_CONTROL ) / 2.0;

        /**
         * Each point takes four numbers (fx, rx, fy, ry) giving x + fx * width + rx * cornerX and
         * y + fy * height + ry * cornerY for the segment's corner; lines hold one point, curves
         * three, the close none. Instance field initializers run before the constructor body, so
         * each iterator edits its own table.
         */
        private double[][] segments = { { 0, 0, 0, 0.5 }, // upper left Corner => start point is left center of rectangle
                        { 0, 0, 1, -0.5 }, // 1. left upper Corner => left line
                        { 0, 0, 1, -ARC_KAPPA_OFFSET, 0, ARC_KAPPA_OFFSET, 1, 0, 0, 0.5, 1, 0 }, // 2. right upper corner => right up arc
                        { 1, -0.5, 1, 0 }, // 3. => right right
                        { 1, -ARC_KAPPA_OFFSET, 1, 0, 1, 0, 1, -ARC_KAPPA_OFFSET, 1, 0, 1, -0.5 }, // 4. => right down arc
                        { 1, 0, 0, 0.5 }, // 5. right lower corner => bottom line right to left
                        { 1, 0, 0, ARC_KAPPA_OFFSET, 1, -ARC_KAPPA_OFFSET, 0, 0, 1, -0.5, 0, 0 }, // 6. bottom left arc
                        { 0, 0.5, 0, 0 }, // 7. => left left
                        { 0, ARC_KAPPA_OFFSET, 0, 0, 0, 0, 0, ARC_KAPPA_OFFSET, 0, 0, 0, 0.5 }, // 8. top left arc
                        {} }; // 9. close line

        private int[] segmentTypes = { SEG_MOVETO, SEG_LINETO, SEG_CUBICTO, SEG_LINETO, SEG_CUBICTO, SEG_LINETO, SEG_CUBICTO, SEG_LINETO, SEG_CUBICTO, SEG_CLOSE };

        @Override
        public int currentSegment( float[] coords )
        {
            if( isDone() )
            {
                throw new NoSuchElementException( "roundrect iterator out of bounds" );
            }
            double[] s = segments[index];
            int j = 0;
            // Segments 1 and 2 use corner 3, segments 3 and 4 corner 2, segments 5 and 6 corner 1,
            // and segments 0, 7, 8 and the close corner 0; e.g. the line of segment 1 ends at (x,
            // y + height - 0.5 * cornerY[3]).
            int cindex = ( index == 0 ? 0 : index <= 2 ? 3 : index <= 4 ? 2 : index <= 6 ? 1 : 0 );
            for( int i = 0; i < s.length; i += 4 )
            {
                coords[j++] = (float)( x + s[i + 0] * width + s[i + 1] * clampedCornerX[cindex] );
                coords[j++] = (float)( y + s[i + 2] * height + s[i + 3] * clampedCornerY[cindex] );
            }
            if( transform != null )
            {
                // Transforms the j / 2 points in place; a null transform leaves them as computed.
                transform.transform( coords, 0, coords, 0, j / 2 );
            }
            // After the constructor's edit, a curve segment for a bevelled or square corner holds
            // one point, so it is reported as a line.
            return ( segmentTypes[index] == SEG_CUBICTO && cornerTypes[cindex] != CornerType.ROUND ? SEG_LINETO
                            : segmentTypes[index] );
        }

        /**
         * Follows the float overload step for step, so both report the same path.
         */
        @Override
        public int currentSegment( double[] coords )
        {
            if( isDone() )
            {
                throw new NoSuchElementException( "roundrect iterator out of bounds" );
            }
            double[] s = segments[index];
            int j = 0;
            int cindex = ( index == 0 ? 0 : index <= 2 ? 3 : index <= 4 ? 2 : index <= 6 ? 1 : 0 );
            for( int i = 0; i < s.length; i += 4 )
            {
                coords[j++] = (float)( x + s[i + 0] * width + s[i + 1] * clampedCornerX[cindex] );
                coords[j++] = (float)( y + s[i + 2] * height + s[i + 3] * clampedCornerY[cindex] );
            }
            if( transform != null )
            {
                transform.transform( coords, 0, coords, 0, j / 2 );
            }
            return ( segmentTypes[index] == SEG_CUBICTO && cornerTypes[cindex] != CornerType.ROUND ? SEG_LINETO
                            : segmentTypes[index] );
        }
    }
}

package com.inet.pdfc.generator.model.forms;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.generator.postcompare.PaintComparator;
import com.inet.pdfc.model.ElementID;

import java.awt.BasicStroke;
import java.awt.Paint;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Contains the information of a line (pair of points) and the rendering properties like the stroke and colors.<br>
 * A LineShape can also contain different segments that have other stroke/fill colors.<br>
 * The line start and end always define the index 0 and the length for the segments added through add().
 *
 * @see LineShapeSegmented#add(LineShape)
 */
@InternalApi
public class LineShapeSegmented extends LineShape {

    /**
     * The tolerance in PT to define the geometry of a line. The geometry is defined by the start/end points so all
     * points along the line go tolerance up or below the line.
     */
    public static final double TOLERANCE_LATERAL = 0.5d;

    /**
     * The minimum size of a segment in PT.
     */
    public static final double MIN_SEGMENT_SIZE = 0.5d;

    /**
     * Defines a segment of a line with different properties than the base {@link LineShapeSegmented}.
     */
    @InternalApi
    public static class Segment {

        private Paint strokePaint;

        private Paint fillPaint;

        private BasicStroke stroke;

        private ElementID elementId;

        private double start;

        /**
         * The line the properties of this segment come from, null if unknown.
         */
        private LineShape source;

        /**
         * Create a new segment based on a line/fill. Include the draw direction of the new shape.
         *
         * @param prototype   the line to take the properties from.
         * @param start       the start position of the segment.
         * @param sameDirection true if the line is drawn in the same direction.
         */
        public Segment( LineShape prototype, double start, boolean sameDirection ) {
            // A reversed shape gets its two-sided fill swapped so that its left side matches the
            // direction of this line. A one-sided fill is taken unchanged.
            this( prototype.getStrokePaint(), sameDirection || !(prototype.getFillPaint() instanceof TwoSidedPaint)
                ? prototype.getFillPaint()
                : ((TwoSidedPaint)prototype.getFillPaint()).copyInverse(), prototype.getStroke(), prototype.getElementID(), start );
            source = prototype;
        }

        /**
         * Create a new segment based on another segment.
         *
         * @param prototype the segment to take the properties from.
         * @param start the start position of the segment.
         */
        public Segment( Segment prototype, double start ) {
            this( prototype.strokePaint, prototype.fillPaint, prototype.stroke, prototype.elementId, start );
            source = prototype.source;
        }

        /**
         * Create a new segment.
         *
         * @param strokePaint the outline color, can be null.
         * @param fillPaint   the background color, can be null.
         * @param stroke      the line style, can be null.
         * @param elementId   the id of the element, not null.
         * @param start       the start position of this segment.
         */
        public Segment( Paint strokePaint, Paint fillPaint, BasicStroke stroke, ElementID elementId, double start ) {
            this.strokePaint = strokePaint;
            this.fillPaint = fillPaint;
            this.stroke = stroke;
            this.elementId = elementId;
            this.start = start;
        }

        /**
         * Update the properties of this segment by combining them with the properties of the {@link LineShape}, see
         * {@link #combineProperties(LineShape, boolean)}.
         *
         * @param other         the line which properties should merged into this shape.
         * @param sameDirection true if the line is drawn in the same direction.
         * @param takeSource    true if the other line becomes the {@link #getSource() source} of this segment.
         */
        public void combineProperties( LineShape other, boolean sameDirection, boolean takeSource ) {
            combineProperties( other, sameDirection );
            if( takeSource ) {
                source = other;
            }
        }

        /**
         * @return the line the properties of this segment come from, null if unknown
         */
        public LineShape getSource() {
            return source;
        }

        /**
         * Update the properties of this segment by combining them with the properties of the {@link LineShape}.
         * <br>
         * This will update a two-sided paint or create a new option for the two-sided paint. If the other line/fill
         * is drawn in the same direction it will be set to the left otherwise to the right side of the fill.
         *
         * @param other         the line which properties should merged into this shape.
         * @param sameDirection true if the line is drawn in the same direction.
         */
        public void combineProperties( LineShape other, boolean sameDirection ) {
            BasicStroke otherStroke = other.getStroke();
            Paint otherStrokePaint = other.getStrokePaint();
            Paint otherFillPaint = other.getFillPaint();
            // A segment without a stroke takes over the other stroke and stroke paint as they are,
            // even when those are null.
            if( stroke == null ) {
                stroke = otherStroke;
                strokePaint = otherStrokePaint;
            } else if( otherStroke != null && otherStrokePaint != null && otherStroke.getDashArray() == null ) {
                // take the other solid stroke if it has the higher id or the current stroke is dashed
                if( other.getElementID().compareTo( elementId ) > 0 || stroke.getDashArray() != null ) {
                    stroke = otherStroke;
                    strokePaint = otherStrokePaint;
                }
            }
            // This is false whenever the other shape has no fill, so a missing fill never counts
            // as equal.
            boolean fillPaintEqual = otherFillPaint != null && PaintComparator.DEFAULT.isEqual( otherFillPaint, fillPaint );
            // A reversed two-sided fill covers the same areas with its sides swapped. It is
            // therefore also compared in its swapped form before the fill is treated as different.
            if( !sameDirection && !fillPaintEqual && otherFillPaint instanceof TwoSidedPaint ) {
                TwoSidedPaint inverse = new TwoSidedPaint(((TwoSidedPaint)otherFillPaint).getPaint( false ), elementId, ((TwoSidedPaint)otherFillPaint).getPaint( true ), elementId);
                fillPaintEqual = PaintComparator.DEFAULT.isEqual( inverse, fillPaint );
            }
            // There is nothing to merge when the other shape has no fill or its fill already
            // matches this one.
            if( otherFillPaint == null || (fillPaint != null && fillPaintEqual) ) {
                return;
            }

            // This segment had no fill. It adopts the other fill, and a two-sided fill is turned
            // to this line's direction and tagged with this segment's id.
            if( fillPaint == null ) {
                if(otherFillPaint instanceof TwoSidedPaint) {
                    TwoSidedPaint sidePaint = (TwoSidedPaint)otherFillPaint;
                    otherFillPaint = new TwoSidedPaint( sidePaint.getPaint( sameDirection ), elementId, ((TwoSidedPaint)otherFillPaint).getPaint( !sameDirection ), elementId );
                }
                fillPaint = otherFillPaint;
                return;
            }

            // The fill is copied before it is changed. Segments split with Segment(Segment,
            // double) share the same paint instance, and changing it in place would alter those
            // neighbours too.
            if( fillPaint instanceof TwoSidedPaint ) {
                TwoSidedPaint sidePaint = ((TwoSidedPaint)fillPaint).copy();
                if( otherFillPaint instanceof TwoSidedPaint ) {
                    sidePaint.setTwoSided( (TwoSidedPaint)otherFillPaint, sameDirection );
                } else if( sameDirection ) {
                    sidePaint.setSameSide( otherFillPaint, other.getElementID() );
                } else {
                    sidePaint.setOtherSide( otherFillPaint, other.getElementID() );
                }
                fillPaint = sidePaint;
                return;
            }

            if( otherFillPaint instanceof TwoSidedPaint ) {
                TwoSidedPaint sidePaint = ((TwoSidedPaint)otherFillPaint).copy();
                if( sameDirection ) {
                    // A null source makes pickPaint prefer the competing side in later merges.
                    sidePaint.setSameSide( fillPaint, null );
                } else {
                    sidePaint.setOtherSide( fillPaint, null );
                }
                fillPaint = sidePaint;
                return;
            }

            // Both fills are plain paints. In the same direction the newer fill replaces the old
            // one. In the opposite direction the old fill stays on the left and the other fill
            // takes the other side.
            if( sameDirection ) {
                fillPaint = otherFillPaint;
            } else {
                TwoSidedPaint sidePaint = new TwoSidedPaint( fillPaint, elementId, true );
                sidePaint.setOtherSide( otherFillPaint, other.getElementID() );
                fillPaint = sidePaint;
            }
        }

        /**
         * Check if this segment can be merged with another segment. This is only possible if this segment has an
         * equal color of fill and the same stroke
         *
         * @param other           the other segment to check.
         * @param toleranceLateral the tolerance for the stroke
         * @return true if both segments do not differ.
         */
        public boolean canMerge( Segment other, double toleranceLateral ) {
            if( !PaintComparator.DEFAULT.isEqual( fillPaint, other.fillPaint ) ) {
                return false;
            }
            if( !PaintComparator.DEFAULT.isEqual( strokePaint, other.strokePaint ) ) {
                return false;
            }
            if( (strokePaint == null) != (other.strokePaint == null) ) {
                return false;
            }
            // Without stroke paints on either side, the stroke style does not affect the
            // rendering, so it is not compared.
            if( strokePaint == null && other.strokePaint == null ) {
                return true;
            }
            if( strokePaint != null && stroke != null && other.stroke != null ) {
                BasicStroke thisStroke = stroke;
                BasicStroke otherStroke = other.stroke;
                // Widths within the tolerance count as equal. For example, 1.0 and 1.4 merge, but
                // 1.0 and 1.6 do not.
                if( Math.abs(thisStroke.getLineWidth() - otherStroke.getLineWidth() ) > toleranceLateral ) {
                    return false;
                }
                if( thisStroke.getLineJoin() != otherStroke.getLineJoin() ) {
                    return false;
                }
                if( thisStroke.getEndCap() != otherStroke.getEndCap() ) {
                    return false;
                }
                if( thisStroke.getMiterLimit() != otherStroke.getMiterLimit() ) {
                    return false;
                }
                if( thisStroke.getDashArray() != null ) {
                    if( !Arrays.equals( thisStroke.getDashArray(), otherStroke.getDashArray() ) ) {
                        return false;
                    }
                } else if( otherStroke.getDashArray() != null ) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Get the fill color for this segment.
         *
         * @return the fill color of this segment, can be null.
         */
        public Paint getFillPaint() {
            return fillPaint;
        }

        /**
         * Get the line style for this segment
         *
         * @return the line style of this segment, can be null.
         */
        public BasicStroke getStroke() {
            return stroke;
        }

        /**
         * Get the line color for this segment
         *
         * @return the line color of this segment, can be null.
         */
        public Paint getStrokePaint() {
            return strokePaint;
        }

        /**
         * Get a string representation of this segment.
         */
        @Override
        public String toString() {
            StringBuilder b = new StringBuilder(  );
            b.append( "Start: " ).append( start );
            if(strokePaint != null) {
                b.append( ", Stroke: " ).append( strokePaint ).append( " / " ).append( stroke );
            }
            if(fillPaint != null) {
                b.append( ", Fill: " ).append( fillPaint);
            }
            return b.toString();
        }
    }

    /**
     * The list is ordered by ascending start, and the first segment always starts at 0. Each
     * segment runs until the next start or until P2. Starts are distances in PT from P1 along the
     * line.
     */
    private List<Segment> segments = new ArrayList<>();

    /**
     * Creates a new line with a stroke color, a fill color, a style and an index
     *
     * @param line        the line geometry
     * @param strokePaint the color to draw the line itself. Might be null if no outline should be drawn
     * @param fillPaint   the color to draw a filled shape. Might be null if nothing to fill should be drawn.
     * @param stroke      the line style, can be null.
     * @param pageIndex   the page index, starting with zero
     * @param id          The id, not null
     */
    public LineShapeSegmented(Line2D line, Paint strokePaint, Paint fillPaint, BasicStroke stroke, int pageIndex, ElementID id) {
        super( line, strokePaint, fillPaint, stroke, pageIndex, id );
        // The first segment covers the whole line with the line's own properties.
        segments.add( new Segment( this, 0, true ) );
    }

    /**
     * Get the point at a certain length of a line.
     *
     * @param length the length at which the point should be located.
     * @return the position at a certain length of a line.
     */
    private Point2D pointAt( double length ) {
        // This interpolates linearly from P1. For example, on (0,0)-(10,0) a length of 4 gives
        // (4,0). A zero-length line yields NaN coordinates.
        double lineLength = getLineLength();
        Line2D line = getLine();
        double x = line.getX1() + (line.getX2() - line.getX1()) / lineLength * length;
        double y = line.getY1() + (line.getY2() - line.getY1()) / lineLength * length;
        return new Point2D.Double( x, y );
    }

    /**
     * Move the start or end of the base line to a new location.
     *
     * @param length the distance to the base starting point.
     */
    private void clampLine( double length ) {
        // Lengths inside [0, lineLength] leave the line unchanged. A negative length moves P1
        // backwards along the direction, so -3 on (0,0)-(10,0) gives (-3,0)-(10,0). A length above
        // lineLength moves P2 forward instead.
        double lineLength = getLineLength();
        if(length < 0 || length > lineLength) {
            Line2D line = getLine();
            double x = line.getX1() + (line.getX2() - line.getX1()) / lineLength * length;
            double y = line.getY1() + (line.getY2() - line.getY1()) / lineLength * length;
            if(length < 0) {
                line = new Line2D.Double( x, y, line.getX2(), line.getY2() );
            } else {
                line = new Line2D.Double( line.getX1(), line.getY1(), x, y );
            }
            setLine( line );
        }
    }

    /**
     * Extend this shape by another shape. When the other shape reaches past the start or end point of this shape,
     * then this line is extended and a new segment is added for the exceeding part. The properties of the other
     * shape are combined into all segments it overlaps. A {@link LineShapeSegmented} is added line by line.
     * Afterwards neighbouring segments with equal properties are merged.
     *
     * @param line the line to extend.
     */
    public void add( LineShape line ) {
        // A segmented shape is split into its lines so that each part merges with its own
        // properties. Neighbours are merged only once at the end.
        if( line instanceof LineShapeSegmented) {
            for(LineShape l : ((LineShapeSegmented)line).toLines()) {
                mergeShape( l );
            }
            mergeSegments();
        } else {
            mergeShape( line );
            mergeSegments();
        }
    }

    /**
     * Both ends are taken as positions along this line measured from P1. Values below 0 lie before
     * P1, and values above the length lie beyond P2.
     */
    private void mergeShape( LineShape line ) {
        double lineLength = getLineLength();
        double newStart = getDistanceToP1( line.getX1(), line.getY1() );
        double newEnd = getDistanceToP1( line.getX2(), line.getY2() );
        boolean sameDirection = true;
        // The positions are ordered so that newStart <= newEnd. The direction is kept because it
        // decides which side of a two-sided fill applies.
        if( newStart > newEnd ) {
            double swap = newStart;
            newStart = newEnd;
            newEnd = swap;
            sameDirection = false;
        }

        // segments that will be processed in update stage after adding the needed refences.
        int updateSegmentsStart = 0;
        // The update range is [updateSegmentsStart, updateSegmentsEnd). It is captured before the
        // end extension, so a segment appended for the overhang is excluded and keeps the new
        // shape's properties as they are.
        int updateSegmentsEnd = segments.size();

        // handle end position
        if( newEnd > lineLength ) {
            // expand line first, then add a segment for the exceeding part
            clampLine( newEnd );
            // An overhang below the tolerance extends the geometry but adds no segment, and the
            // last segment absorbs it.
            if( !isClose( newEnd, lineLength ) ) {
                segments.add( new Segment( line, lineLength, sameDirection ) );
            }
        }

        // handle start position
        if( newStart < 0 ) {
            // like end but at the start
            if( isClose( newStart, 0 ) ) {
                // A start overhang below the tolerance only moves P1, and the first segment
                // stretches to cover it.
                clampLine( newStart );
            } else {
                //increase start of all segments by the line start offset.
                for( Segment s : segments ) {
                    // newStart is negative here, so every start moves forward. For example, with
                    // newStart -3 a segment at 0 moves to 3, and the new segment covers 0..3.
                    s.start -= newStart;
                }
                segments.add( 0, new Segment( line, 0, sameDirection ) );
                // expand line after moving the start offset so all segments are still on the normal position.
                clampLine( newStart );
                // The insertion at index 0 shifts all existing indices by one, and the update
                // range is shifted with them.
                updateSegmentsStart++;
                updateSegmentsEnd++;
            }
            // All values are rebased to the new P1. For example, length 10, newStart -3 and newEnd
            // 5 become length 13, newStart 0 and newEnd 8. lineLength keeps its old value after an
            // end extension, so the end search below is skipped for shapes that reach the end.
            lineLength -= newStart;
            newEnd -= newStart;
            newStart = 0;
        }
        // newStart is now not negative

        if( newStart > 0 ) {
            // This finds the first segment at or after newStart, then either snaps to it or splits
            // the segment before it.
            for( int i = 0; i < segments.size(); i++ ) {
                Segment seg = segments.get(i);
                if( isClose(seg.start, newStart ) ) {
                    // The first segment must stay at 0, so only later boundaries move. A tie in
                    // ids lets the new shape's position win.
                    if (line.getElementID().compareTo( seg.elementId ) >= 0 && i > 0) {
                        // new shape has higher id: use new start.
                        seg.start = newStart;
                    }
                    updateSegmentsStart = i;
                    break;
                } else if( seg.start > newStart ) {
                    updateSegmentsStart = i;
                    updateSegmentsEnd++;
                    // i is at least 1 here, because segment 0 starts at 0, which is below newStart
                    // and not close to it. The inserted segment continues the previous segment's
                    // properties from newStart onwards. The insertion also shifts the range end by
                    // one.
                    segments.add( i, new Segment( segments.get(i-1), newStart ) );
                    break;
                } else if( i == segments.size() - 1 ) {
                    updateSegmentsStart = i+1;
                    updateSegmentsEnd++;
                    // newStart lies beyond every start, so the last segment is split.
                    segments.add( new Segment( seg, newStart ) );
                    break;
                }
            }
        }

        if( newEnd < lineLength ) {
            // This searches from the back for the last segment that starts before newEnd.
            for( int i = segments.size()-1; i >= 0; i-- ) {
                Segment seg = segments.get(i);
                if( isClose(seg.start, newEnd ) ) {
                    if( i > 0 ) {
                        if( line.getElementID().compareTo( seg.elementId ) >= 0 ) {
                            // new shape has higher id: use new end.
                            seg.start = newEnd;
                        }
                    }
                    // A segment whose boundary snaps to newEnd starts after the shape ends, so it
                    // is left out of the update.
                    updateSegmentsEnd = i;
                    break;
                } else if( seg.start < newEnd ) {
                    updateSegmentsEnd = i + 1;
                    // The original segment now ends at newEnd. The copy from newEnd onwards keeps
                    // the old properties and lies outside the update range.
                    segments.add( i + 1, new Segment( seg, newEnd ) );
                    break;
                }
            }
        }

        for( int i = updateSegmentsStart; i < updateSegmentsEnd; i++ ) {
            // Every segment covered by the shape receives its properties.
            segments.get( i ).combineProperties( line, sameDirection );
        }
    }

    private void mergeSegments() {
        Iterator<Segment> it = segments.iterator();
        Segment last = null;
        while( it.hasNext() ) {
            Segment segment = it.next();
            // Each segment is compared with the last kept segment, not only with its direct
            // predecessor. Removing a segment extends the kept one up to the next start.
            if(last == null || !last.canMerge( segment, TOLERANCE_LATERAL )) {
                last = segment;
                continue;
            }
            it.remove();
        }
    }

    /**
     * Get the representation of this shape as a string
     *
     * @return a unique string presentation of this shape.
     */
    @Override
    public String getReadableForm() {
        return super.getReadableForm() + " SEG";
    }

    /**
     * Check if the position is near/equal to another position based on the {@link #TOLERANCE_LATERAL}.
     *
     * @param a the first position.
     * @param b the second position.
     * @return true if both positions are near to each other.
     */
    private boolean isClose( double a, double b ) {
        // The comparison is strict, so a distance of exactly 0.5 is not close.
        return Math.abs(b - a) < TOLERANCE_LATERAL;
    }

    /**
     * Get all segments of this line.
     *
     * @return a list of all segments of this line.
     */
    public List<Segment> getSegments() {
        // This returns the live list, so changes to it change this shape.
        return segments;
    }

    /**
     * Creates new lines from the segments.
     *
     * @return a list of all lines within this shape.
     */
    public List<LineShape> toLines() {
        List<LineShape> lines = new ArrayList<>( segments.size());
        Map<ElementID, ElementID> subCounter = new HashMap<>();
        for( int i = 0; i < segments.size(); i++ ) {
            Segment segment = segments.get( i );
            // The first and last pieces use the exact end points instead of interpolated ones.
            Point2D start = i > 0 ? pointAt( segment.start ) : getLine().getP1();
            Point2D end = i < segments.size()-1 ? pointAt( segments.get( i+1 ).start ) : getLine().getP2();
            // Pieces shorter than 0.02 PT are dropped.
            if(start.distance( end ) < 0.02) {
                continue;
            }
            Line2D.Double shp = new Line2D.Double( start, end );
            ElementID subId = segment.elementId;
            // Each piece gets a descendant id. Later pieces from the same element chain from the
            // previous descendant, so all their ids stay distinct. The map is keyed by the
            // segment's own id.
            if(!subCounter.containsKey( subId )) {
                subId = subId.getDescendant();
            } else {
                subId = subCounter.get( subId ).getDescendant();
            }
            subCounter.put( segment.elementId, subId );
            lines.add( new LineShape( shp, segment.strokePaint, segment.fillPaint, segment.stroke, getPageIndex(), subId ) );
        }
        return lines;
    }
}

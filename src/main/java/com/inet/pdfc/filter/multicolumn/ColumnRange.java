/*
 * Groups drawable elements into contiguous ranges along one axis, along x to find columns or along
 * y when isVertical is set. splitColumns sorts the content by its leading coordinate and walks it.
 * The first detection-type element opens a range, and each later element goes to addElement, which
 * either widens the current range or hands back a fresh one when the element starts past its end.
 * Start and end are padded by a margin derived from height, whitespace size and font descent, so
 * nearby text merges. Edge lines can force a break even where padded ranges would touch.
 */
package com.inet.pdfc.filter.multicolumn;

import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.model.text.WordElement;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.util.LocationUtils;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ColumnRange
{
    /**
     * Padded leading coordinate, lowered whenever a merged element starts earlier.
     */
    private double start;

    /**
     * Unpadded far edge (max y or max x) of the merged elements, compared against edge lines in
     * splitColumns; for a range created by addElement it starts as the padded end instead.
     */
    private double secondaryEnd;

    private double end;

    /**
     * Holds the largest measured height among merged elements, because addElement takes the
     * maximum rather than averaging.
     */
    private double averageHeight = 0;

    private List<DrawableElement> elements = new ArrayList<>();

    private boolean flowing = true; // false if the range was started at an edge line

    private ColumnRange(DrawableElement element, boolean isVertical)
    {
        Rectangle2D bounds = element.getBounds();
        double elementsHeight = measureHeight( element );
        double margin = computeMargin(element, isVertical, elementsHeight);
        setStart( startOf( bounds, isVertical, margin ) );
        setEnd( endOf( bounds, isVertical, margin ) );
        secondaryEnd = isVertical ? LocationUtils.getMaxY( bounds ) : LocationUtils.getMaxX( bounds );
        setAverageHeight( elementsHeight );
        // On the vertical axis start is rounded down, end up and the height up, so rounding only
        // ever widens the range.
        if( isVertical )
        {
            setStart( Math.floor( getStart() ) );
            setEnd( Math.ceil( getEnd() ) );
            setAverageHeight( Math.ceil( getAverageHeight() ) );
        }
        getElements().add( element );
    }

    protected double computeMargin(DrawableElement element, boolean isVertical, double elementsHeight) {
        // Horizontal example: word height 10 and minimum whitespace 2 give max(2, 2.5) = 2.5,
        // scaled by 0.74 to 1.85, so startOf and endOf each pad by 2.775. Vertical margins start
        // from the full height.
        double margin = isVertical ? elementsHeight : Math.max( findMinWhitespace( element ), elementsHeight / 4 );
        if(isVertical && element.getType() == ElementType.TextWord) {
            // For words on the vertical axis, adds the descent from font metrics built at ten
            // times the font size (rounded up), divided by 20.
            margin += ((WordElement)element).getStyle().getFont().getMetrics((int)Math.ceil(((WordElement)element).getStyle().getFontSize()*10)).getDescent()/20.0;
        }
        return margin*0.74;
    }

    public void setFlowing(boolean flowing)
    {
        this.flowing = flowing;
    }

    public boolean isFlowing()
    {
        return flowing;
    }

    /**
     * Used by addElement with bounds that are already padded and rounded, so no margin is applied
     * again here.
     */
    private ColumnRange(double _start, double _end, double averageHeight, DrawableElement element)
    {
        setStart( _start );
        setEnd( _end );
        setAverageHeight( averageHeight );
        secondaryEnd = _end;
        getElements().add( element );
    }

    public ColumnRange addElement( DrawableElement element, boolean isVertical )
    {
        Rectangle2D bounds = element.getBounds();
        double elementsHeight = measureHeight( element );
        double margin = computeMargin( element, isVertical, elementsHeight );

        double elementStart = startOf( bounds, isVertical, margin );
        double elementEnd = endOf( bounds, isVertical, margin );

        if( isVertical )
        {
            elementStart = Math.floor( elementStart );
            elementEnd = Math.ceil( elementEnd );
            elementsHeight = Math.ceil( elementsHeight );
        }

        //@formatter:off         
         boolean shouldMerge = 
              (elementStart <= getEnd() && elementEnd > getStart())
           || (getEnd()   -   getStart() < 0)  // this is here to catch all weird cases that would yield into ColumnRange.end < ColumnRange.start, eg. ColumnRange with single element being filtered.
           || (elementStart -   getEnd() <= 0) // same as above, therefore <=
           ;
         //@formatter:on
         if( !shouldMerge )
        {
            // Reached only when the element's padded start lies beyond the current end and the
            // range is not inverted; the caller must adopt and record the returned range, as
            // splitColumns does.
            return new ColumnRange( elementStart, elementEnd, elementsHeight, element );
        }

        // Merge example: range [0, 50] and an element padded to [48, 70] give [0, 70]; an element
        // starting at 55 would have produced a new range instead.
        setAverageHeight( Math.max( getAverageHeight(), elementsHeight ) );
        setStart( Math.min( elementStart, getStart() ) );
        setEnd( Math.max( getEnd(), elementEnd ) );
        secondaryEnd = Math.max( secondaryEnd, isVertical ? LocationUtils.getMaxY( bounds ) : LocationUtils.getMaxX( bounds ) );

        getElements().add( element );

        // null tells the caller the element was absorbed into this range.
        return null;
    }

    private double findMinWhitespace( DrawableElement element )
    {
        ElementType type = element.getType();
        if( type == ElementType.TextWord )
        {
            return ( (WordElement)element ).getStyle().getMinimumScaledWhiteSpaceSize();
        }
        else if( type.isStructuralType() )
        {
            // Structure elements use their first word child's whitespace size; with no word child
            // the result is 0, and the height/4 term decides the horizontal margin.
            for( DrawableElement child : ( (StructureElement)element ).getChildren() )
            {
                if( child.getType() == ElementType.TextWord )
                {
                    return ( (WordElement)child ).getStyle().getMinimumScaledWhiteSpaceSize();
                }
            }
        }
        return 0;
    }

    private double measureHeight( DrawableElement element )
    {
        ElementType type = element.getType();
        if( type == ElementType.TextWord )
        {
            return Math.abs( element.getBounds().getHeight() );
        }
        else if( type.isStructuralType() )
        {
            // Averages the children's heights recursively; children that are neither words nor
            // structures count as 0 and lower the average, and an element without children yields
            // 0.
            return ( (StructureElement)element ).getChildren().stream().mapToDouble( c -> measureHeight( c ) ).average().orElse( 0 );
        }
        return 0;
    }

    public List<DrawableElement> getElements()
    {
        return elements;
    }

    public double getStart()
    {
        return start;
    }

    public void setStart( double start )
    {
        this.start = start;
    }

    public double getEnd()
    {
        return end;
    }

    public void setEnd( double end )
    {
        this.end = end;
    }

    public double getAverageHeight()
    {
        return averageHeight;
    }

    public void setAverageHeight( double averageHeight )
    {
        this.averageHeight = averageHeight;
    }

    public static double startOf( Rectangle2D bounds, boolean isVertical, double margin )
    {
        // By operator precedence only the horizontal branch subtracts the margin, so the vertical
        // start is the raw min y.
        return isVertical ? LocationUtils.getMinY( bounds ) : LocationUtils.getMinX( bounds ) - margin * 1.5;

    }

    public static double endOf( Rectangle2D bounds, boolean isVertical, double margin )
    {
        // Example: a vertical structure of height 10 has margin 7.4 and extends about 4.93 below
        // its max y before rounding, while horizontal ranges extend margin*1.5 to the right.
        return isVertical ? LocationUtils.getMaxY( bounds ) + margin / 1.5 : LocationUtils.getMaxX( bounds ) + margin * 1.5;
    }

    @Override
    public String toString()
    {
        return "Range: " + getStart() + " -> " + getEnd();
    }

    /**
     * @param content the content to split into ranges
     * @param isVertical true if the split should be vertical, false if it should be horizontal
     * @param edgeLines edge lines that can separate ranges, may be null
     * @return the created ranges.
     */
    public static List<ColumnRange> splitColumns( List<DrawableElement> content, boolean isVertical, MultiColumnFilter.EdgeLine[] edgeLines )
    {
        // Sorts the caller's list in place, by min y vertically and by x horizontally.
        Collections.sort( content, ( o1, o2 ) -> {
            return isVertical ? Double.compare( LocationUtils.getMinY( o1.getBounds() ), LocationUtils.getMinY( o2.getBounds() ) ) : Double.compare( o1.getX(), o2.getX() );
        } );
        List<ColumnRange> ranges = new ArrayList<>();
        ColumnRange currentRange = null;

        double[] edgeLinesArray = null;
        // Edge lines are pre-filtered only for horizontal splitting: a line is kept when its
        // position lies within the content's x span and one of its rectangles intersects the
        // joined content bounds.
        if( !isVertical && edgeLines != null && edgeLines.length > 0 )
        {
            List<Double> edgeLineList = new ArrayList<>();
            Rectangle2D bounds = LocationUtils.getJoinedBounds( content );
            for( MultiColumnFilter.EdgeLine edgeLine : edgeLines )
            {
                if( !( edgeLine.getPosition() < bounds.getMinX() || edgeLine.getPosition() > bounds.getMaxX() ) )
                {
                    for( Rectangle2D boundsPart : edgeLine.getRectangles() )
                    {
                        if( LocationUtils.intersects( bounds, boundsPart ) )
                        {
                            edgeLineList.add( edgeLine.getPosition() );
                            break;
                        }
                    }
                }
            }
            // The array keeps the order of edgeLines, and the index below only moves forward
            // across all elements, so positions are expected in ascending order.
            edgeLinesArray = edgeLineList.stream().mapToDouble( Double::doubleValue ).toArray();
        }
        int edgeLineIndex = 0;

        for( DrawableElement elem : content )
        {
            // Elements failing isDetectionType are dropped and appear in no range.
            if( !MultiColumnFilter.isDetectionType( elem ) )
            {
                continue;
            }
            if( currentRange == null )
            {
                currentRange = new ColumnRange( elem, isVertical );
                ranges.add( currentRange );
                continue;
            }

            boolean hasGap = true;
            if( edgeLines != null && edgeLines.length > 0 )
            {
                Rectangle2D normedBounds = LocationUtils.getNormedBounds( elem );
                if( isVertical )
                {
                    double elemMaxY = normedBounds.getMaxY();
                    // Only an element reaching below the range's unpadded bottom is tested; if an
                    // edge line separates the two, a new range starts and stays flowing.
                    if( elemMaxY > currentRange.secondaryEnd )
                    {
                        hasGap = MultiColumnFilter.EdgeLine.hasGapBetween( currentRange.secondaryEnd, elemMaxY, edgeLines );
                        if( hasGap )
                        {
                            currentRange = new ColumnRange( elem, isVertical );
                            ranges.add( currentRange );
                            continue;
                        }
                    }
                }
                else
                {
                    double elemMinX = normedBounds.getMinX();
                    if( elemMinX > currentRange.secondaryEnd && edgeLinesArray != null && edgeLineIndex < edgeLinesArray.length )
                    {
                        // Skips edge lines left of the range's unpadded right edge; a remaining
                        // line at or before the element's min x marks a gap.
                        while( edgeLineIndex < edgeLinesArray.length && edgeLinesArray[edgeLineIndex] < currentRange.secondaryEnd )
                        {
                            edgeLineIndex++;
                        }
                        hasGap = edgeLineIndex < edgeLinesArray.length && edgeLinesArray[edgeLineIndex] <= elemMinX;
                        if( hasGap )
                        {
                            currentRange = new ColumnRange( elem, isVertical );
                            currentRange.setFlowing( false );
                            ranges.add( currentRange );
                            continue;
                        }
                    }
                }
            }

            // Without an edge-line gap, addElement decides by padded overlap, and a returned range
            // becomes the current one.
            ColumnRange newRange = currentRange.addElement( elem, isVertical );
            if( newRange != null )
            {
                ranges.add( newRange );
                currentRange = newRange;
            }
        }
        return ranges;
    }
}

/*
 * Merges horizontal and vertical line elements that lie on nearly the same row or column and
 * touch, so that a line drawn in several pieces becomes one element. The filter walks the page's
 * elements once. For each orientation it keeps a list of the kept lines, sorted in reading order
 * and paired with their index in the input list. Each new line is compared with the candidates
 * from that list: a covered candidate is dropped, a new line inside a candidate is dropped, and
 * touching lines are replaced by one merged line. Dropped lines are set to null in the passed list
 * and merged lines are written into it at the later line's index, so the returned non-null entries
 * keep their input order.
 */
package com.inet.pdfc.generator.filter.line;

import com.inet.pdfc.generator.filter.AbstractPageFilter;
import com.inet.pdfc.generator.filter.ElementSearch;
import com.inet.pdfc.generator.model.DiffGroupImpl;
import com.inet.pdfc.generator.model.forms.LineElement;
import com.inet.pdfc.util.ElementSorter;

import inet.elements.DrawableElement;
import inet.elements.ElementType;

import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This filter merges horizontal and vertical lines which are exactly behind each other
 */
public class LineMergeFilter extends AbstractPageFilter {

    /**
     * Maximum gap (in points) between the end of one line and the start of another, which could be merged
     */
    private static final double MAX_GAP = 1.1;
    /**
     * Maximum offset (in points)
     */
    private static final double MAX_OFFSET = 0.5;

    // lines could be the same, if we overwrite an element and then it is found later again, so we skip it
    private static final int CONTAINED = -2;
    // A line is in front of another line, if they do not intersect and the color is the same
    private static final int BEFORE = -1;
    // The line has a different color or is at a another position so it will not be merged
    private static final int NONE = 0;
    // The new element could be merged with the right side of an existing element
    private static final int MERGE_RIGHT = 1;
    // The new element is bigger and covers an existing element
    private static final int COVERS = 2;

    /**
     * Both the binary search and the sorted insertion use this comparator, so each list stays in
     * the order the search relies on.
     */
    private static final Comparator<IndexedElement> BY_BOUNDS = new Comparator<IndexedElement>()
    {
        @Override
        public int compare( IndexedElement o1, IndexedElement o2 ) {
            return ElementSorter.READING_ORDER.compare( o1.element, o2.element );
        }
    };

    @Override
    public List<DrawableElement> filter( int pageIndex, List<DrawableElement> elements, boolean frontSide,
            List<DiffGroupImpl> diffGroups )
    {
        // list of horizontal lines
        List<IndexedElement> horizontalElements = new ArrayList<>();
        // and vertical lines
        List<IndexedElement> verticalElements = new ArrayList<>();

        int elementsRemoved = 0;

        for( int i = 0; i < elements.size(); i++ )
        {
            DrawableElement element = elements.get( i );
            if( element.getType() != ElementType.LineHorizontal && element.getType() != ElementType.LineVertical )
            {
                continue;
            }

            // search the existing lines (in reading order) that may touch this line
            Rectangle2D bounds = element.getBounds();
            List<IndexedElement> checkList =
                    element.getType() == ElementType.LineHorizontal ? horizontalElements : verticalElements;
            // Along the line's direction a gap up to MAX_GAP is allowed, across it only
            // MAX_OFFSET; for vertical lines the two are swapped.
            double xFuzzy = element.getType() == ElementType.LineHorizontal ? MAX_GAP : MAX_OFFSET;
            double yFuzzy = element.getType() == ElementType.LineHorizontal ? MAX_OFFSET : MAX_GAP;
            int earliest = 0;
            // Scanning runs from the first entry up to the last one sorting at or before a point
            // just past this line's far corner, widened by the fuzz values.
            int latest = findInsertIndex( bounds.getMaxX() + xFuzzy, bounds.getMaxY() + yFuzzy, checkList );

            if( earliest < 0 )
            {
                earliest = 0;
            }

            for( int k = earliest; k <= Math.min( latest, checkList.size() - 1 ); k++ )
            {
                IndexedElement existing = checkList.get( k );

                int relation = compareElements( existing.element, element );
                switch( relation )
                {
                    case BEFORE:
                    case MERGE_RIGHT:
                        // Both touching cases merge: the existing line's slot is cleared, the
                        // merged line takes its paints and stroke, and k is decremented so the
                        // entry shifted into position k is not skipped.
                        elements.set( existing.index, null );
                        element = mergeLines( existing.element.getBounds(), element.getBounds(), (LineElement)existing.element );
                        checkList.remove( k-- );
                        break;
                    case CONTAINED:
                        // The new line lies within an existing one, so it is dropped and the null
                        // check below ends the scan.
                        elements.set( i, null );
                        element = null;
                        break;
                    case COVERS:
                        // The new line overhangs the existing one on both ends; the existing line
                        // is dropped and scanning continues.
                        elements.set( existing.index, null );
                        checkList.remove( k-- );
                        break;
                }

                if( element == null )
                {
                    break;
                }
            }

            if( element != null )
            {
                insertSorted( checkList, new IndexedElement( element, i ) );
                // Writing back is needed because element may now be a merged line, not the
                // original at slot i.
                elements.set( i, element );
            }
        }

        List<DrawableElement> results = new ArrayList<>( elements.size() - elementsRemoved );
        for( DrawableElement element : elements )
        {
            if( element != null )
            {
                results.add( element );
            }
        }

        return results;
    }

    private static int findInsertIndex( double x, double y, List<IndexedElement> existingLines )
    {
        // On a miss, binarySearch returns -(insertion point)-1, and -(pos+2) gives the index
        // before the insertion point, e.g. insertion point 3 gives pos -4 and result 2. Insertion
        // point 0 yields -1, which is clamped to 0.
        int pos =
                Collections.binarySearch( existingLines, new IndexedElement( new ElementSearch.PointElement( x, y ), 0 ),
                        BY_BOUNDS );
        if( pos < 0 )
        {
            pos = Math.max( 0, -( pos + 2 ) );
        }
        return pos;
    }

    /**
     * The cross coordinate is the midpoint of the union, e.g. zero-height horizontal lines at y 5
     * and 5.4 give a line at y 5.2 from the smaller minX to the larger maxX.
     */
    private LineElement mergeLines( Rectangle2D r1, Rectangle2D r2, LineElement placeholder )
    {
        double minX = Math.min( r1.getMinX(), r2.getMinX() );
        double minY = Math.min( r1.getMinY(), r2.getMinY() );
        double maxX = Math.max( r1.getMaxX(), r2.getMaxX() );
        double maxY = Math.max( r1.getMaxY(), r2.getMaxY() );

        if( placeholder.getType() == ElementType.LineHorizontal )
        {
            double posY = ( minY + maxY ) / 2;
            return new LineElement( new Line2D.Double( minX, posY, maxX, posY ), placeholder.getStrokePaint(),
                    placeholder.getFillPaint(), placeholder.getStroke(), placeholder.getPageIndex() );
        }
        else
        {
            double posX = ( minX + maxX ) / 2;
            return new LineElement( new Line2D.Double( posX, minY, posX, maxY ), placeholder.getStrokePaint(),
                    placeholder.getFillPaint(), placeholder.getStroke(), placeholder.getPageIndex() );
        }
    }

    private void insertSorted( List<IndexedElement> checkList, IndexedElement element )
    {
        if( checkList.size() > 0 )
        {
            if( BY_BOUNDS.compare( element, checkList.get( checkList.size() - 1 ) ) >= 0 )
            {
                checkList.add( element );
                return;
            }
        }

        int index = Collections.binarySearch( checkList, element, BY_BOUNDS );
        if( index < 0 )
        {
            // On a miss this is the insertion point; on a hit the new element goes before the
            // equal entry.
            index = -index - 1;
        }
        if( index >= checkList.size() )
        {
            checkList.add( element ); // always add at the end
        }
        else
        {
            checkList.add( index, element );
        }
    }

    private int compareElements( DrawableElement existing, DrawableElement current )
    {
        // Any relation other than NONE needs equal fill and stroke paints, where null matches only
        // null.
        if( ( existing.getFillPaint() == null
                ? current.getFillPaint() != null
                : !existing.getFillPaint().equals( current.getFillPaint() ) ) ||
                ( existing.getStrokePaint() == null
                        ? current.getStrokePaint() != null
                        : !existing.getStrokePaint().equals( current.getStrokePaint() ) ) )
        {
            // type of fill or stroke differs: not a compatible element
            return NONE;
        }

        Rectangle2D er = existing.getBounds();
        Rectangle2D cr = current.getBounds();
        if( existing.getType() == ElementType.LineHorizontal )
        {
            if( Math.abs( er.getY() - cr.getY() ) > MAX_OFFSET )
            {
                return NONE;
            }

            // Checks run in this order, so equal extents give CONTAINED; COVERS needs strict
            // overhang on both sides.
            if( cr.getMinX() >= er.getMinX() && cr.getMaxX() <= er.getMaxX() )
            {
                return CONTAINED;
            }

            if( cr.getMinX() < er.getMinX() && cr.getMaxX() > er.getMaxX() )
            {
                return COVERS;
            }

            if( Math.abs( er.getMinX() - cr.getMaxX() ) < MAX_GAP )
            {
                return MERGE_RIGHT;
            }

            // Example: existing 0..10, current 10.5..20 on one row: |0-20| is not below 1.1, but
            // |10.5-10| = 0.5 is, so BEFORE is returned and the lines merge into 0..20.
            if( Math.abs( cr.getMinX() - er.getMaxX() ) < MAX_GAP )
            {
                return BEFORE;
            }

            if( Math.abs( er.getMinX() - cr.getMaxX() ) < MAX_GAP )
            {
                return MERGE_RIGHT;
            }
        }
        else
        {
            if( Math.abs( er.getX() - cr.getX() ) > MAX_OFFSET )
            {
                return NONE;
            }

            if( cr.getMinY() >= er.getMinY() && cr.getMaxY() <= er.getMaxY() )
            {
                return CONTAINED;
            }

            if( cr.getMinY() < er.getMinY() && cr.getMaxY() > er.getMaxY() )
            {
                return COVERS;
            }

            if( Math.abs( cr.getMinY() - er.getMaxY() ) < MAX_GAP )
            {
                return BEFORE;
            }

            if( Math.abs( er.getMinY() - cr.getMaxY() ) < MAX_GAP )
            {
                return MERGE_RIGHT;
            }
        }

        return NONE;
    }

    /**
     * Pairs a kept line with its index in the input list, so a later merge or covering line can
     * clear that slot.
     */
    private static class IndexedElement
    {
        private int index;

        private DrawableElement element;

        public IndexedElement( DrawableElement element, int index )
        {
            this.element = element;
            this.index = index;
        }

        @Override
        public String toString()
        {
            return "#" + index + ": " + element;
        }

    }

}

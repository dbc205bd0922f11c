package com.inet.pdfc.generator.filter.multicolumn;

import com.inet.pdfc.config.FilterType;
import com.inet.pdfc.config.IConfiguration;
import com.inet.pdfc.generator.filter.AbstractPageFilter;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.model.DiffGroupImpl;
import com.inet.pdfc.util.ElementSorter;
import com.inet.pdfc.util.Pair;
import com.inet.pdfc.util.RectangleUtils;

import inet.elements.DrawableElement;
import inet.elements.ElementType;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The goal of this class is to split each page into designated columns.
 * <p>
 * A column is designated as every columns, that has at least one text-entry in it
 */
public class MultiColumnFilter extends AbstractPageFilter {

    /**
     * Relation of an element that lies before a column
     */
    private static final int BEFORE_COLUMN = -1;

    /**
     * Relation of an element that lies inside a column
     */
    private static final int IN_COLUMN = 0;

    /**
     * Relation of an element that lies after a column
     */
    private static final int AFTER_COLUMN = 1;

    /**
     * Number of columns, that will be detected before falling back onto using a single column.
     * <p>
     * Threshold is &gt; {@value}. If there are more, we fall back onto a single column with everything
     */
    private static final int MIN_COLUMNS = 3;

    /**
     * Stupid heuristic value. Ranges will be considered columns, if they are way wider than they are high. Without
     * this, multi-line columns are not recognized.
     */
    private static final double RANGE_HEIGHT_FACTOR = 4.0;

    /**
     * Columns will not be created, if they are less than this factor wide at the entire page
     */
    private static final double COLUMN_WIDTH_RATIO = 0.15;

    /**
     * Constant to represent an undefined length in a rectangle
     */
    private static final double INFINITY_BOUND = 1_000_000;
    /**
     * Constant to represent a negative (undefined bound)
     */
    private static final double NO_BOUND = -1;
    
    /**
     * The page-sizes of the currently processed pages. Set in {@link #startPage(int,boolean)}.
     */
    private Pair<List<Dimension>> pageSizes;

    /**
     * Records the division into columns, so that it can be used in the front-end
     */
    private ColumnHighlights highlights = new ColumnHighlights();

    /**
     * Compares 2 DrawableElements based on their X-location
     */
    private static final Comparator<DrawableElement> BY_X = new Comparator<DrawableElement>() {
        @Override
        public int compare( DrawableElement o1, DrawableElement o2 )
        {
            return Double.compare( o1.getX(), o2.getX() );
        }
    };

    /**
     * Compares 2 DrawableElements based on their Y-location
     */
    private static final Comparator<DrawableElement> BY_START = new Comparator<DrawableElement>() {
        @Override
        public int compare( DrawableElement o1, DrawableElement o2 )
        {
            // Orders by top edge; used for the vertical split into bands.
            return Double.compare( RectangleUtils.getMinY( o1.getBounds() ), RectangleUtils.getMinY( o2.getBounds() ) );
        }
    };

    /**
     * Constructs the filter
     * 
     * @param configuration the configuration
     */
    public MultiColumnFilter( IConfiguration configuration )
    {
    }

    /**
     * Starts new size lists for both sides. addPageElements appends sizes in call order, so filter
     * finds a page by pageIndex only if pages were added in index order from 0.
     */
    @Override
    public void startPage( int countPages, boolean frontSide )
    {
        pageSizes = new Pair<List<Dimension>>( new ArrayList<Dimension>( countPages ), new ArrayList<Dimension>( countPages ) );
    }

    @Override
    public void addPageElements( int pageIndex, Dimension pageSize, List<DrawableElement> elements, boolean frontSide )
    {
        pageSizes.get( frontSide ).add( pageSize );
    }

    /**
     * Provides the filter implementation ordering the elements of the page column by column
     */
    @Override
    public List<DrawableElement> filter( int pageIndex, List<DrawableElement> elements, boolean frontSide,
            List<DiffGroupImpl> diffGroups )
    {
        // Sorting happens on this copy, so the caller's list keeps its order and can be returned
        // unchanged below.
        ArrayList<DrawableElement> elementArr = new ArrayList<DrawableElement>( elements );

        // lets gather all text-elements, that do not overlap vertically
        List<TextRange> allTextRanges = splitIntoRanges( elementArr, true, 0.0 );

        /**
         * The results are stored, hashed by the column bounds
         */
        Map<Rectangle, List<DrawableElement>> columns = new LinkedHashMap<Rectangle, List<DrawableElement>>();
        /**
         * The bounds of each column, hashed by the column key
         */
        Map<Rectangle, Rectangle> columnBounds = new HashMap<Rectangle, Rectangle>();

        // The columns to which we belonged to in previous iteration
        List<Rectangle> prevColumns = null;

        // Each band holds words that overlap vertically. Bands are processed top to bottom, and
        // each band is split horizontally into candidate columns.
        fillRangesWithElements: for( TextRange currRange : allTextRanges )
        {
            // minimum length is different, depending on paper-size
            double textMinLen = pageSizes.get( frontSide ).get( pageIndex ).width * COLUMN_WIDTH_RATIO;

            // A horizontal range shorter than textMinLen absorbs the next word. E.g. a page 595
            // wide gives 595 × 0.15 = 89.25, so a narrower range stands alone only as the single
            // range of the band.
            List<TextRange> splitColumns = splitIntoRanges( currRange.elements, false, textMinLen );

            // The previous columns are reused only when this band splits into no more ranges than
            // there are previous columns. distributeToColumns changes columns only when it returns
            // true, so a failed attempt leaves everything as it was.
            if( prevColumns != null && ( splitColumns.size() <= prevColumns.size() ) &&
                    distributeToColumns( currRange, prevColumns, columns ) )
            {
                // we did cleanly merge the elements into the existing columns, continue at next iteration
                // update the column-bounds
                for( Rectangle rectangle : prevColumns )
                {
                    // The bounds are recomputed from the text words of each column and replace the
                    // stored ones.
                    columnBounds.put( rectangle, computeColumnBounds( columns.get( rectangle ) ) );
                }
                continue fillRangesWithElements;
            }

            List<Rectangle> currColumns = new ArrayList<Rectangle>();

            // The band's vertical extent must exceed four times its tallest word. E.g. a tallest
            // word of 12 needs more than 48, so a band of a single text line forms one column.
            boolean canMergeSplits = currRange.end - currRange.start > currRange.maxHeight * RANGE_HEIGHT_FACTOR;

            // we found at most 3 text-ranges, which are also wider than higher
            if( splitColumns.size() <= MIN_COLUMNS && canMergeSplits )
            {
                for( TextRange textRange : splitColumns )
                {
                    // The x span comes from the range and the y span from the whole band.
                    // getBounds rounds outward to whole numbers.
                    Rectangle2D currBounds = new Rectangle2D.Double( textRange.start, currRange.start,
                            textRange.end - textRange.start, currRange.end - currRange.start );
                    Rectangle currRect = currBounds.getBounds();
                    addColumn( columns, columnBounds, currColumns, textRange.elements, currRect );
                }
            }
            else
            {
                // there are too many columns, just merge all into one
                List<DrawableElement> mergedColumn = new ArrayList<>();
                for( TextRange textRange : splitColumns )
                {
                    mergedColumn.addAll( textRange.elements );
                }

                // the bounds might not be identical to the entire range
                Rectangle rectangle = computeColumnBounds( mergedColumn );
                // The key here is the text bounds of the merged words, not the band's range.
                addColumn( columns, columnBounds, currColumns, mergedColumn, rectangle );
            }

            // we can merge with prevColumns if they still overlap
            if( prevColumns != null && currColumns.size() <= prevColumns.size() )
            {
                // Tried only when this band has no more columns than the previous one.
                // mergeColumns relies on that when it indexes prevColumns by the current column
                // index.
                mergeColumns( columns, columnBounds, prevColumns, currColumns );
            }

            // After a merge this holds the previous keys, so the next band is compared against the
            // merged columns.
            prevColumns = currColumns;
        }

        // Recorded once per call, even when the page ends up as a single column.
        highlights.recordHighlights( frontSide, columns, columnBounds );

        // This also covers a page without text words, where columns stays empty.
        if( columns.size() <= 1 )
        {
            // a single column needs no re-ordering
            return elements;
        }

        // re-add all non-text elements in one of the columns we made

        for( DrawableElement element : elements )
        {
            // Text words are already in columns; only the other elements still need a place.
            if( element.getType() == ElementType.TextWord )
            {
                continue;
            }

            Rectangle colBounds = RectangleUtils.getElementBounds( element );

            // search for the column, to which this element has the most in common
            Rectangle col = findColumn( columns, colBounds );

            // findColumn gives null only when no column overlaps and none is nearer than
            // INFINITY_BOUND.
            if( col != null )
            {
                List<DrawableElement> list = columns.get( col );
                if( list != null )
                {
                    list.add( element );
                }
                else
                {
                    // should not happen, as we have build the hash-map from the result list
                    
                    Logger.getLogger( "MultiColumn" ).error(
                            "No Column for " + element + " on page " + ( element.getPageIndex() + 1 ) );
                    // The reordering is abandoned. The caller's list was never modified, so
                    // returning it keeps the original order.
                    return elements;
                }
            }
            else
            {
                // should not happen
                Logger.getLogger( "MultiColumn" ).error(
                        "No Column for " + element + " on page " + ( element.getPageIndex() + 1 ) );
                return elements;
            }
        }

        // columns are sorted individually and appended
        ArrayList<DrawableElement> result = new ArrayList<DrawableElement>( elements.size() );
        // Columns come out in map insertion order, that is, by the band in which they were first
        // created. READING_ORDER sets only the order inside each column.
        for( List<DrawableElement> q : columns.values() )
        {
            Collections.sort( q, ElementSorter.READING_ORDER );
            result.addAll( q );
        }
        return result;
    }

    /**
     * Adds a newly found column to the internal state
     * 
     * @param columns map from column bound to list of elements in that column
     * @param columnBounds map from column, to bounds of that column
     * @param currColumns the columns in the current text range. This is a return value.
     * @param mergedColumn the elements in the column
     * @param rectangle the bounds of the column
     */
    private void addColumn( Map<Rectangle, List<DrawableElement>> columns,
            Map<Rectangle, Rectangle> columnBounds, List<Rectangle> currColumns, List<DrawableElement> mergedColumn,
            Rectangle rectangle )
    {
        // The same rectangle is the key in both maps and also the first stored bounds. Later bound
        // updates replace only the value.
        currColumns.add( rectangle );
        columns.put( rectangle, mergedColumn );

        columnBounds.put( rectangle, rectangle );
    }

    /**
     * Tries to merge the columns, by re-assigning the pointers from {@code currColumns} to the instances in
     * {@code prevColumns}
     * 
     * @param columns modifiable list of columns, for updating it
     * @param columnBounds modifiable list of bounds, for updating them
     * @param prevColumns previous columns, to which we may merge
     * @param currColumns the current columns. This is the in/out parameter.
     */
    private void mergeColumns( 
            Map<Rectangle, List<DrawableElement>> columns,
            Map<Rectangle, Rectangle> columnBounds, 
            List<Rectangle> prevColumns, List<Rectangle> currColumns) {
        /**
         * We may merge columns only, if we can ensure, that different text-columns do not mix among one page
         * <p>
         * We can perform certain tests, but not in all cases
         */
        boolean canMergeCols = true;
        
        // One column on each side merges without checks. Otherwise each current column is matched
        // with the previous column at the same index. It may start at most 2 left of that column
        // (a previous x of 100 rejects a new x of 97). It must also end before the next previous
        // column starts.
        if(currColumns.size() != 1 || prevColumns.size() != 1) {
            // if it's more than one column, we have to test
            for( int cIdx = 0; cIdx < currColumns.size(); ++cIdx )
            {
                Rectangle newBounds = currColumns.get( cIdx );
                Rectangle oldBounds = prevColumns.get( cIdx );
                if( newBounds.x + 2 < oldBounds.x )
                {
                    // there is some space between the start of prev column to the start of new column
                    canMergeCols = false;
                    break;
                }
    
                if( cIdx + 1 < prevColumns.size() )
                {
                    // the new column must end before the next previous column starts
                    if( newBounds.x + newBounds.width >= prevColumns.get( cIdx + 1 ).x )
                    {
                        // no space in the prev column
                        canMergeCols = false;
                        break;
                    }
                }
            }
            
        }
        
        if( canMergeCols )
        {
            // make them identical. Using less columns, we might still add a column
            
            List<Rectangle> removed = new ArrayList<>();
            // Each current column is folded into the previous column at the same index. Its words
            // are appended and its rectangle widens the stored bounds. Its key is replaced in
            // currColumns and removed from both maps.
            for( int cIdx = 0; cIdx < currColumns.size(); ++cIdx )
            {
                Rectangle newBounds = currColumns.get( cIdx );
                Rectangle oldBounds = prevColumns.get( cIdx );
                // merge previous and current reference
                List<DrawableElement> target = columns.get( oldBounds );
                target.addAll( columns.get( newBounds ) );
                
                columnBounds.remove( newBounds );
                columnBounds.put( oldBounds, columnBounds.get( oldBounds ).union( newBounds ) );
                
                // we have to update the bounds, may also have been increased;
                currColumns.set( cIdx, oldBounds );

                removed.add( newBounds );
            } 
            for( Rectangle rem : removed )
            {
                columns.remove( rem );
            }
        }
    }

    /**
     * Computes the total bounds for the temporary column of the form
     * <br><br>
     * {@code [double minX=1_000_000; double minY=1_000_000; double maxX=-1; double maxY=-1]}
     * <p>
     * The result is a {@link Rectangle} on the temporary column.
     * 
     * @param elementList the elements of the column
     * @return the Rectangle for the bounds of the column.
     */
    private Rectangle computeColumnBounds( List<DrawableElement> elementList )
    {
        // Only text words count, with the same padding as TextRange. E.g. a word at x 100–150, y
        // 200–212 gives x 94–156 and y 200–222.9 before rounding outward.
        double minX = INFINITY_BOUND, minY = INFINITY_BOUND, maxX = NO_BOUND, maxY = NO_BOUND;
        for( DrawableElement el : elementList )
        {
            if( el.getType() != ElementType.TextWord )
            {
                // should not add more elements
                continue;
            }

            Rectangle2D elBounds = el.getBounds();

            minX = Math.min( minX, TextRange.rangeStart( elBounds, false ) );
            minY = Math.min( minY, TextRange.rangeStart( elBounds, true ) );

            maxX = Math.max( maxX, TextRange.rangeEnd( elBounds, false ) );
            maxY = Math.max( maxY, TextRange.rangeEnd( elBounds, true ) );
        }

        return new Rectangle2D.Double( minX, minY, maxX - minX, maxY - minY ).getBounds();
    }

    /**
     * Finds the column, to which this bounds-rectangle has the most in common
     * 
     * @param columns all columns, in which we might find the area. We match the areas.
     * @param colBounds the area from any text-element that might be in the columns.
     * @return the key from {@code columns}, that best matches the parameter
     */
    private Rectangle findColumn( Map<Rectangle, List<DrawableElement>> columns, Rectangle colBounds )
    {
        // First pass: among columns whose overlap has positive width, the largest width × height
        // wins. On ties the earlier column in map order is kept.
        int maxSize = -1;
        Rectangle max = null;

        // try to find a column that it intersects
        for( Rectangle col : columns.keySet() )
        {
            Rectangle intersection = col.intersection( colBounds );
            if( intersection.width > 0 && intersection.width * intersection.height > maxSize )
            {
                // more area than the last found item
                max = col;
                maxSize = intersection.width * intersection.height;
            }
        }
        // Second pass, reached when nothing overlaps: the nearest column wins.
        if( max == null )
        {
            double minDist = INFINITY_BOUND;
            for( Rectangle col : columns.keySet() )
            {
                double dist = INFINITY_BOUND;

                // encodes the relation between the areas
                //  -1                     #
                //   0               #  0000
                //   1                0000

                final int relX = colBounds.x + colBounds.width < col.x ? -1 : colBounds.x > col.x + col.width ? 1 : 0;
                // relX and relY are -1 when the element lies entirely left of or above the column,
                // 1 when right of or below it, and 0 when the spans overlap. Diagonal positions
                // use corner-to-corner distance and straight positions the gap on one axis.
                // Overlap on both axes gives 0. E.g. an element ending at x 90 beside a column
                // starting at x 100 is 10 away.
                final int relY;
                if( colBounds.y + colBounds.height < col.y )
                {
                    relY = -1;
                }
                else if( colBounds.y > col.y + col.height )
                {
                    relY = 1;
                }
                else
                {
                    relY = 0;
                }

                // Depending on the result, we may use a combination of width and height of a rectangle, to compute the distance
                switch( relY )
                {
                    case -1:
                        switch( relX )
                        {
                            case -1: // rect is top-left 
                                // area (not part of element)
                                // [########]
                                // [########]
                                // [####TTTT]
                                // ..........
                                // ..........
                                // ..........

                                dist = Point.distance( colBounds.getMaxX(), colBounds.getMaxY(), col.getMinX(), col.getMinY() );
                                break;
                            case 0: // String is in Y-range within the column, only relevant for the top-spacing

                                // area (not part of element)
                                // [########]
                                // [####TTTT]
                                // [####TTTT]
                                dist = col.getMinY() - colBounds.getMaxY();
                                break;
                            default: // relX is positive => top-right

                                // area (not part of element)
                                // [########]
                                // [########]
                                // [TTTT####]
                                dist = Point.distance( colBounds.getMinX(), colBounds.getMaxY(), col.getMaxX(), col.getMinY() );
                                break;
                        }
                        break;

                    case 0: // left-to right nearest distance, if in Y-line

                        switch( relX )
                        {
                            case -1: // string is in the same line or over more columns, rect is left of the string

                                // [----[TTTT]..
                                // [-------]..
                                // area
                                dist = col.getMinX() - colBounds.getMaxX();
                                break;
                            case 1: // string is in the same line or over more columns, rect is right of the string

                                // ..[TTTT]----]
                                dist = colBounds.getMinX() - col.getMaxX();
                                break;
                            default: // in X range
                                dist = 0;
                                break;
                        }

                        break;

                    case 1: // assuming we processed top to bottom. Should not happen often

                        switch( relX )
                        {
                            case -1: // Our column is left of the other

                                // [########]
                                // [########]
                                // [####TTTT]

                                // area
                                dist = Point.distance( colBounds.getMaxX(), colBounds.getMinY(), col.getMinX(), col.getMaxY() );

                                break;
                            case 0: // column in vertical line

                                dist = colBounds.getMinY() - col.getMaxY();
                                break;

                            default: // our column is to the right

                                // area
                                // [########]
                                // [########]
                                // [TTTT####]
                                dist = Point.distance( colBounds.getMinX(), colBounds.getMinY(), col.getMaxX(), col.getMaxY() );

                                break;
                        }
                        break;
                }

                // The strict comparison keeps the earliest of equally near columns. A distance of
                // INFINITY_BOUND or more is never chosen.
                if( dist < minDist )
                {
                    max = col;
                    minDist = dist;
                }

            }
        }
        return max;
    }

    /**
     * Groups all elements of type "{@link ElementType#TextWord}" into sections, that do not overlap.
     * <p>
     * <strong>Works only with elements of type {@link ElementType#TextWord}</strong>
     * 
     * @param list all elements; the list is sorted in place
     * @param bCheckX if {@code true} the vertical (Y) ranges are used, else the horizontal (X) ranges
     * @param textMinLen a range shorter than this is always extended with the next element
     * @return all sections as list
     */
    private List<TextRange> splitIntoRanges( List<DrawableElement> list, boolean bCheckX, double textMinLen )
    {
        // lets gather all text-elements, that do not overlap
        Collections.sort( list, bCheckX ? BY_START : BY_X );

        // The sort above reorders list in place. A new range starts only when an element does not
        // overlap the current range and that range is already at least textMinLen long. With
        // textMinLen 0, every gap starts a new range. Non-text elements are skipped and belong to
        // no range.
        List<TextRange> lines = new ArrayList<TextRange>();

        TextRange currRange = null;

        for( int i = 0; i < list.size(); ++i )
        {
            DrawableElement e = list.get( i );
            if( e.getType() != ElementType.TextWord )
            {
                // ignore the element
                continue;
            }

            if( currRange == null )
            {
                // first line (no break here, as we are able to merge)
                currRange = new TextRange( e, bCheckX );
                lines.add( currRange );
            }
            else
            {
                TextRange breakRange = currRange.tryAppend( e, bCheckX, textMinLen );
                if( breakRange != null )
                {
                    lines.add( breakRange );
                    currRange = breakRange;
                }
            }
        }

        if( currRange != null )
        {
            // last line
            double width = currRange.end - currRange.start;
            // A final range shorter than textMinLen is folded into the one before it, whose start
            // stays as it is. A lone short range is kept.
            if( width < textMinLen && lines.size() > 1 )
            {
                TextRange prevToLast = lines.get( lines.size() - 2 );
                prevToLast.elements.addAll( currRange.elements );
                prevToLast.end = currRange.end;
                prevToLast.maxHeight = Math.max( prevToLast.maxHeight, currRange.maxHeight );
                // the too short last range is merged into the previous one
                lines.remove( lines.size() - 1 );
            }
        }

        return lines;
    }

    /**
     * Distributes the elements in {@code textRange} to the columns in {@code columnBounds}.
     * <p>
     * This methos distributes the elements onto the columns, if they can be distributed in exactly the same columns
     * 
     * @param textRange the elements, we assign
     * @param columnBounds all bounds to which we can assign the elements of {@code textRange}
     * @param toResult the resulting map, where we may assign the elements
     * @return {@code true} in case all elements could be re-assigned
     */
    private boolean distributeToColumns( TextRange textRange, List<Rectangle> columnBounds,
            Map<Rectangle, List<DrawableElement>> toResult )
    {
        // Expects at least one column. Elements are taken left to right and the column index only
        // moves forward, so words fall into columns in x order.
        Rectangle colRect = columnBounds.get( 0 );
        Rectangle nextBounds = columnBounds.size() >= 2 ? columnBounds.get( 1 ) : null;

        // We are also sort the 2nd time, since the elements might have been broken up 
        Collections.sort( textRange.elements, BY_X );

        int colIdx = 0;

        Map<Rectangle, List<DrawableElement>> assignment = new HashMap<Rectangle, List<DrawableElement>>();
        assignment.put( colRect, new ArrayList<DrawableElement>() );

        for( DrawableElement el : textRange.elements )
        {
            Rectangle2D currBounds = el.getBounds();
            // An element fits the current column when its left edge, rounded up, is at or right of
            // the column's x, and its padded right end is left of the next column's x. E.g. with
            // columns at 100 and 300, a word at 150–290 and height 12 pads to 296 and fits the
            // first.
            double strMin = Math.ceil( currBounds.getMinX() );
            double strMax = TextRange.rangeEnd( currBounds, false );

            // advance to the next column until the element fits into the current one
            while( !( strMin >= colRect.x ) || ( nextBounds != null && !( strMax < RectangleUtils.getMinX( nextBounds ) ) ) )
            {
                // A failure returns before toResult is touched.
                if( nextBounds == null )
                {
                    // there is no further column for this element
                    return false;
                }
                colIdx++;
                colRect = nextBounds;

                // bucket to prepare the new assignment
                assignment.put( colRect, new ArrayList<DrawableElement>() );

                nextBounds = colIdx + 1 < columnBounds.size() ? columnBounds.get( colIdx + 1 ) : null;
            }

            assignment.get( colRect ).add( el );
        }

        // all elements can be re-assigned cleanly
        for( Map.Entry<Rectangle, List<DrawableElement>> e : assignment.entrySet() )
        {
            // Every key here comes from the previous band's columns, which are keys of toResult.
            toResult.get( e.getKey() ).addAll( e.getValue() );
        }

        return true;
    }

    /**
     * Returns the highlights for this filter (in the front-end)
     * 
     * @return the highlights
     */
    public ColumnHighlights getHighlights()
    {
        return highlights;
    }
    
    @Override
    public HighlightData getHighlightData()
    {
        return getHighlights();
    }

    /**
     * Stores the column highlights of each page
     */
    private static class ColumnHighlights implements HighlightData {

        /**
         * list for each page and each column
         */
        private final List<List<Highlight>> frontHighlights = new ArrayList<>();
        /**
         * list for each page and each column
         */
        private final List<List<Highlight>> backHighlights = new ArrayList<>();

        /**
         * Records the highlights for a single page
         * 
         * @param frontSide if the frontside is processed. Type of list, to which the highlights will be put
         * @param columns map from column-left-hand side to map of all (unmodifiable) elements
         * @param columnBounds map from a new column definition to bounds of that column (used to extract the highlight)
         */
        public void recordHighlights( boolean frontSide, Map<Rectangle, List<DrawableElement>> columns,
                Map<Rectangle, Rectangle> columnBounds )
        {
            // one highlight for each column of this page
            List<Highlight> thisPage = new ArrayList<>();
            // Labels count from 1 in the iteration order of columnBounds, a HashMap in filter
            // whose order is unspecified. One list is appended per call, so getPageHighlights
            // finds a page by its position in call order.
            int i = 1;
            for( Rectangle col : columnBounds.values() )
            {
                Highlight highlight =
                        new Highlight( col.x, col.y, col.width, col.height, "Column " + i++, Highlight.Appearance.RECTANGLE, Color.DARK_GRAY );
                thisPage.add( highlight );
            }

            ( frontSide ? frontHighlights : backHighlights ).add( thisPage );
        }

        @Override
        public FilterType getTypeKey()
        {
            // our "type" value to register the highlight
            return FilterType.MULTICOLUMN;
        }

        /**
         * Returns the column highlights of a page, or {@code null} if none were recorded
         */
        @Override
        public List<Highlight> getPageHighlights( int pageIndex, boolean frontSide )
        {
            List<List<Highlight>> list = frontSide ? frontHighlights : backHighlights;
            // A page not yet recorded gives null rather than an empty list.
            if( pageIndex >= list.size() )
            {
                return null;
            }
            return list.get( pageIndex );
        }

    }

    /**
     * A text range of a section with a minimum-error and a maximum-error
     * 
     */
    private static class TextRange {

        /**
         * Where this text-range begins. Fractional in case there are columns, and the columns are stored as rectangle
         */
        private double start;
        /**
         * Where this text ends, inclusible. Fractional in case there are columns, and the columns are stored as
         * rectangle
         */
        private double end;

        /**
         * Maximum height of any element in this range (fractional in case there is a rect)
         */
        private double maxHeight = 0.0;

        /**
         * Elements for this range
         */
        private List<DrawableElement> elements = new ArrayList<>();

        /**
         * Creates a new text range for a new column
         * 
         * @param el the first element that is added to this range
         * @param checkX if the range is checked for x or for y
         */
        public TextRange( DrawableElement el, boolean checkX )
        {
            // For vertical ranges (checkX) the start is rounded down and the end and height are
            // rounded up; horizontal ranges keep fractions. E.g. top 100.3, max Y 112.6 and height
            // 12.3 give start 100, end ceil(112.6 + 11.18) = 124 and maxHeight 13.
            Rectangle2D bounds = el.getBounds();

            // the maximum element-height (height for horizontal elements)
            maxHeight = Math.abs( bounds.getHeight() );
            start = rangeStart( bounds, checkX );
            end = rangeEnd( bounds, checkX );

            if( checkX )
            {
                // snap the bounds to a rectangle
                start = Math.floor( start );
                end = Math.ceil( end );

                maxHeight = Math.ceil( maxHeight );
            }

            elements.add( el );
        }

        /**
         * Initialize the value
         * 
         * @param start the start of the range
         * @param end the end of the range
         * @param height the maximum height of the range
         * @param el the first element of the range
         */
        private TextRange( double start, double end, double height, DrawableElement el )
        {
            // Values are taken as given; tryAppend has already rounded them.
            this.start = start;
            this.end = end;
            this.maxHeight = height;

            this.elements.add( el );

        }

        /**
         * Tries an append of the element in {@code el}
         * 
         * @param el the element to append
         * @param checkX if the parameter is checks for X or for Y
         * @param textMinLen a range shorter than this is always extended
         * @return a new range starting with {@code el}, or {@code null} if it was appended to this range
         */
        public TextRange tryAppend( DrawableElement el, boolean checkX, double textMinLen )
        {
            Rectangle2D bounds = el.getBounds();

            double rangeMin = rangeStart( bounds, checkX );
            double rangeMax = rangeEnd( bounds, checkX );
            double height = Math.abs( bounds.getHeight() );

            if( checkX )
            {
                // snap the bounds to a rectangle
                rangeMin = Math.floor( rangeMin );
                rangeMax = Math.ceil( rangeMax );

                height = Math.ceil( height );
            }

            // Touching ranges (rangeMin equal to end) count as overlapping. A range shorter than
            // textMinLen absorbs the element even across a gap. E.g. with textMinLen 89.25, a
            // range 100–150 takes a word whose range is 300–340 and becomes 100–340.
            boolean overlapping = ( rangeMin <= end && rangeMax > start );
            if( !overlapping && end - start >= textMinLen )
            {
                return new TextRange( rangeMin, rangeMax, height, el );
            }
            else
            {
                // append to current range (as it fits there)
                maxHeight = Math.max( maxHeight, height );
                start = Math.min( rangeMin, start );
                end = Math.max( end, rangeMax );

                elements.add( el );
                return null;
            }

        }

        public static double rangeStart( Rectangle2D rect, boolean checkX )
        {
            if( checkX )
            {
                return RectangleUtils.getMinY( rect );
            }
            else
            {
                // Horizontal ranges are padded by half the element height on both sides, e.g.
                // height 12 adds 6.
                return RectangleUtils.getMinX( rect ) - Math.abs( rect.getHeight() ) / 2;
            }
        }

        public static double rangeEnd( Rectangle2D rect, boolean checkX )
        {
            if( checkX )
            {
                // Vertical ranges reach height / 1.1 past the max Y, e.g. height 11 adds 10, while
                // the top gets no padding.
                return RectangleUtils.getMaxYOrY( rect ) + Math.abs( rect.getHeight() ) / 1.1;
            }
            else
            {
                return RectangleUtils.getMaxXOrX( rect ) + Math.abs( rect.getHeight() ) / 2;
            }
        }

        @Override
        public String toString()
        {
            return "Range: " + start + " -> " + end;
        }

    }

}

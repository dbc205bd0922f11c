/*
 * Maps vertical positions between a shared scroll layout, in which two paged documents are shown
 * side by side, and each of those documents. update sums the page heights into per-page offsets
 * and document heights. It then calls buildLayers, which walks the model's difference groups and
 * builds an ordered list of OffsetLayer bands. Each band pairs a range of layout Y with a growing
 * left and right shift, and mergeLayers then tidies the list. mapPosition binary-searches these
 * bands and interpolates within one, while adjustOffset works from the groups-by-offset map that
 * buildLayers fills. update must run first, because the heights, page offsets, layers and that map
 * are filled only there.
 */
package com.inet.pdfc.results.painter;

import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.IDiffGroupBounds;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.util.Pair;
import com.inet.pdfc.util.RectangleUtils;

import inet.elements.PagedElement;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helper class for mapping the diffs of the paged mode
 *
 */
public class DiffLayoutMapper {

    /**
     * Kind of band, as returned by OffsetLayer.getType. left or right means only that side's shift
     * grows, and by exactly the band's height. scroll means neither shift grows. mixed covers
     * every other case.
     */
    private enum OffsetType {
        left, right, scroll, mixed;
    }

    /**
     * A band of layout rows from startY to endY whose left and right values grow from their start
     * to their end values. It compares against an Integer row so that Collections.binarySearch can
     * find the band holding a row directly in the layer list. That search needs the list ordered
     * by startY with no overlapping bands.
     */
    private static class OffsetLayer implements Comparable<Integer> {

        private int startY;

        /**
         * Starts as Integer.MAX_VALUE, so a new band is open-ended until a later step closes it.
         */
        private int endY = Integer.MAX_VALUE;

        /**
         * Left-side shift at startY (leftY in buildLayers), with leftEnd as its value at endY;
         * mapPosition interpolates linearly between the two.
         */
        private int leftStart;

        private int leftEnd;

        private int rightStart;

        private int rightEnd;

        /**
         * False for bands made for a changed region or for the appended band after one document
         * runs out. mergeLayers only collapses runs of in-sync bands, and getTotalHeight reads the
         * last in-sync band.
         */
        private boolean inSync;

        /**
         * @param inSync if the diff at this layer is currently in sync
         */
        public OffsetLayer( boolean inSync )
        {
            this.inSync = inSync;
        }

        @Override
        public String toString()
        {
            return "OffsetLayer:\nisEqual    = " + inSync + "\n" + "type       = " + getType() + "\n"
                    + String.format( "Total-Y    = %5d -> %5d ( +%4d)", startY, endY, endY - startY ) + "\n"
                    + String.format( "OffsetLeft = %5d -> %5d ( +%4d)", leftStart, leftEnd, leftEnd - leftStart ) + "\n"
                    + String.format( "OffsetRight= %5d -> %5d ( +%4d)", rightStart, rightEnd, rightEnd - rightStart );
        }

        /**
         * Example: startY 100, endY 140, left 0→40, right 0→0 gives a left height of 40, equal to
         * the total height of 40, with no right growth, so the result is left.
         */
        public OffsetType getType()
        {
            int leftHeight = leftEnd - leftStart;
            int rightHeight = rightEnd - rightStart;
            int totalHeight = endY - startY;
            if( leftHeight == 0 && totalHeight == rightHeight )
            {
                return OffsetType.right;
            }
            if( rightHeight == 0 && totalHeight == leftHeight )
            {
                return OffsetType.left;
            }
            if( rightHeight == 0 && leftHeight == 0 )
            {
                return OffsetType.scroll;
            }
            return OffsetType.mixed;
        }

        /**
         * Returns 0 when the row lies inside the band, inclusive at both ends. Otherwise it
         * returns a positive value when the band starts below the row and a negative one when the
         * band ends above it.
         */
        @Override
        public int compareTo( Integer yPos )
        {
            if( startY <= yPos && endY >= yPos )
            {
                return 0;
            }
            return startY - yPos;
        }
    }

    private ResultModel model;

    /**
     * Bands ordered by startY; buildLayers replaces the whole list on each update.
     */
    private ArrayList<OffsetLayer> layers = new ArrayList<OffsetLayer>();

    /**
     * Groups keyed by the layout row (currentY in buildLayers) at which each group was placed, in
     * visiting order; it is cleared and refilled by update.
     */
    private final Map<Integer, List<DiffGroup>> groupsByOffset = new HashMap<Integer, List<DiffGroup>>();

    /**
     * Height of the left document in layout units as summed by update; secondHeight is the same
     * for the right document.
     */
    private int firstHeight;

    private int secondHeight;

    private boolean fitsInView = false;

    /**
     * Sorted keys of groupsByOffset, built lazily and reset to null by update.
     */
    private List<Integer> sortedOffsets;

    /**
     * Built lazily by adjustOffset and reset to null by update. Each maps a group's top in one
     * document to the layout row minus that top.
     */
    private Map<Integer, Integer> offsetsByFirstY, offsetsBySecondY;

    private List<Integer> sortedFirstYs = new ArrayList<Integer>();

    private List<Integer> sortedSecondYs = new ArrayList<Integer>();

    /**
     * Per document (true for the first), an array indexed by page giving the rounded Y at which
     * that page starts in the stacked layout.
     */
    private Pair<int[]> pageOffsets = new Pair<int[]>();

    /**
     * @param model the result model to map
     */
    public DiffLayoutMapper(ResultModel model) {
        this.model = model;
    }

    /**
     * @param pos the y position in the layout
     * @param isFirst if the position in the left document is desired
     * @param zoomFactor the zoom factor
     * @return the position in the selected document
     */
    public int mapPosition( int pos, boolean isFirst, double zoomFactor )
    {
        // Works in unzoomed units and multiplies back at the end. Example: zoom 2 and pos 300 give
        // 150; with a band from 100 to 199 and left 0→50, percent is 50/99, so 0 + 25 = 25, and
        // the method returns 50.
        pos = (int)( pos / zoomFactor );
        OffsetLayer layer = findLayer( pos );
        if( layer == null )
        {
            // A row outside every band, or no layers at all, maps to 0.
            return 0;
        }
        // For the open-ended last band the divisor is huge, so percent stays near 0 and the start
        // value is used.
        double percent = ( (double)( pos - layer.startY ) ) / ( layer.endY - layer.startY );
        if( isFirst )
        {
            // A leftEnd of Integer.MAX_VALUE is replaced by the document height before taking the
            // difference.
            int leftHeight = ( layer.leftEnd == Integer.MAX_VALUE ? firstHeight : layer.leftEnd ) - layer.leftStart;
            pos = layer.leftStart + (int)( percent * leftHeight );
        }
        else
        {
            int rightHeight = ( layer.rightEnd == Integer.MAX_VALUE ? secondHeight : layer.rightEnd ) - layer.rightStart;
            pos = layer.rightStart + (int)( percent * rightHeight );
        }
        // Negative results are clamped to 0 before zooming back.
        return (int)( Math.max( pos, 0 ) * zoomFactor );
    }

    private OffsetLayer findLayer( int yPos )
    {
        if( layers == null )
        {
            return null;
        }
        // A negative index means no band contains the row.
        int index = Collections.binarySearch( layers, yPos );
        if( index < 0 )
        {
            return null;
        }
        return layers.get( index );
    }

    /**
     * Vertical span of a group on one side, in stacked layout coordinates. For a non-sync group
     * with neighbours both before and after on that side, it is a zero-width rectangle from the
     * neighbour before to the neighbour after. Example: before at y 500 on page 0, after at y 20
     * on a page whose offset is 800, gives y 500 and height 320. Sync groups, or groups missing
     * either neighbour, use the group's own bounds instead.
     */
    private Rectangle groupRectangle( DiffGroup group, boolean isFirst )
    {
        IDiffGroupBounds bounds = group.getBoundingElements();
        PagedElement beforeElement = ( isFirst ? bounds.getBeforeFirst() : bounds.getBeforeSecond() );
        PagedElement afterElement = ( isFirst ? bounds.getAfterFirst() : bounds.getAfterSecond() );
        if( group.getType() == DiffGroup.GroupType.Sync || beforeElement == null || afterElement == null )
        {
            return group.getBounds( isFirst );
        }
        int beforeY = (int)( Math.round( beforeElement.getBounds().getY() ) + pageOffsets.get( isFirst )[beforeElement.getPageIndex()] );
        int afterY = (int)( Math.round( afterElement.getBounds().getY() ) + pageOffsets.get( isFirst )[afterElement.getPageIndex()] );
        // min and abs keep the height non-negative when the neighbour after lies above the
        // neighbour before.
        return new Rectangle( 0, Math.min( beforeY, afterY ), 0, Math.abs( afterY - beforeY ) );
    }

    private ArrayList<OffsetLayer> buildLayers( int viewHeight )
    {
        // leftY and rightY are the total shift added so far to each side. lastLeft and lastRight
        // hold the previous group's rectangle top, and start at -1 so the first group is never
        // clamped.
        int leftY, rightY, lastLeft, lastRight;
        leftY = rightY = 0;
        lastLeft = lastRight = -1;
        // The field is set at once, because addLeftLayer, addRightLayer and mergeLayers all work
        // on this.layers and not on the local variable.
        ArrayList<OffsetLayer> layers = new ArrayList<OffsetLayer>( Math.min( 100, this.layers.size() ) );
        this.layers = layers;
        // Initial in-sync band from row 0 with zero shifts, left open-ended.
        layers.add( new OffsetLayer( true ) );
        // Starts as the configured flag and is switched off once one document runs out or a
        // changed band is extended to the end. After that, no realignment, changed bands or
        // trailing bands are added.
        boolean isContinuous = model.getComparisonParameters().getConfiguration().getBool( PDFCProperty.CONTINUOUS_COMPARE );

        List<DiffGroup> groups = model.getDifferences( false );
        for( int i = 0; i < groups.size(); i++ )
        {
            DiffGroup group = groups.get( i );
            Rectangle leftRect = groupRectangle( group, true );
            Rectangle rightRect = groupRectangle( group, false );
            // Keeps group tops non-decreasing per side. Example: a rectangle at y 90 with height
            // 30 and a previous top of 100 becomes y 100 with height 20.
            clampRectangleTop( leftRect, lastLeft );
            clampRectangleTop( rightRect, lastRight );
            // Sync groups with no extent on either side are skipped. Other empty groups get height
            // 1, so they still produce a band.
            if( leftRect.height == 0 && rightRect.height == 0 )
            {
                if( group.getType() == DiffGroup.GroupType.Sync )
                {
                    continue;
                }
                leftRect.height = rightRect.height = 1;
            }
            lastLeft = leftRect.y;
            lastRight = rightRect.y;

            OffsetLayer layer = layers.get( layers.size() - 1 );
            if( isContinuous && layers.size() > 0 )
            {
                // Tops of the group in layout rows after the shifts so far. Example: y1 200 and y2
                // 230 close the current band at 199 and open one at 200. yOffset 30 then adds 30
                // to leftY, so the left side is padded over rows 200 to 230.
                int y1 = (int)( lastLeft + leftY );
                int y2 = (int)( lastRight + rightY );
                if( Math.abs( y1 - y2 ) > 1 )
                {
                    int startY = Math.min( y1, y2 );
                    layer.endY = startY - 1;
                    // A new band is opened only if the current one still has positive extent;
                    // otherwise the current band takes the padding.
                    if( layer.endY > layer.startY )
                    {
                        OffsetLayer prevLayer = layer;
                        layer = new OffsetLayer( true );
                        layers.add( layer );
                        layer.startY = layer.endY = startY;
                        layer.leftStart = layer.leftEnd = prevLayer.leftEnd;
                        layer.rightStart = layer.rightEnd = prevLayer.rightEnd;
                    }
                    int yOffset = y2 - y1;
                    if( yOffset > 0 )
                    {
                        leftY += yOffset;
                        layer.leftEnd += yOffset;
                        layer.endY += yOffset;
                    }
                    else
                    {
                        rightY -= yOffset;
                        layer.rightEnd -= yOffset;
                        layer.endY -= yOffset;
                    }
                }
            }
            PagedElement[] elements = findElements( group );
            PagedElement before1 = elements[0];
            PagedElement before2 = elements[1];

            // The left document counts as exhausted when the group starts below its height or has
            // no left anchor element. A final left band is appended and layering stops.
            if( isContinuous && ( leftRect.y > firstHeight || before1 == null ) )
            {
                addLeftLayer( leftY, rightY, viewHeight, firstHeight, secondHeight );
                isContinuous = false;
            }
            if( isContinuous && ( rightRect.y > secondHeight || before2 == null ) )
            {
                addRightLayer( leftY, rightY, viewHeight, firstHeight, secondHeight );
                isContinuous = false;
            }

            boolean isSyncGroup = group.getType() == DiffGroup.GroupType.Sync;
            // For sync groups the top comes from the anchor element's minimum Y plus its page
            // offset; other groups use the rectangle top.
            int y1 = (int)( isSyncGroup && before1 != null ? RectangleUtils.getMinY( before1.getBounds() ) + pageOffsets.get( true )[before1.getPageIndex()] : leftRect.y );
            int y2 = (int)( isSyncGroup && before2 != null ? RectangleUtils.getMinY( before2.getBounds() ) + pageOffsets.get( false )[before2.getPageIndex()] : rightRect.y );
            // Bottom difference minus the current shift difference, giving how much more the right
            // side (if positive) or the left side (if negative) must be pushed down. Example: left
            // bottom 500, right bottom 470, leftY 0, rightY 10 gives 30 - 10 = 20. rightY becomes
            // 30, and both bottoms land on layout row 500. A missing anchor uses that document's
            // height as its bottom.
            int diffRightLeft = ( before1 == null ? firstHeight : y1 + leftRect.height ) - ( before2 == null ? secondHeight : y2 + rightRect.height );
            // The group is placed at the lower of its two shifted tops.
            int currentY = Math.max( y1 + leftY, y2 + rightY );
            diffRightLeft -= ( rightY - leftY );
            if( isContinuous && diffRightLeft != 0 )
            {
                // The changed band covers |diffRightLeft| rows from currentY, during which only
                // the lagging side's shift grows. The in-sync band after it starts with both
                // shifts held constant.
                OffsetLayer changed = new OffsetLayer( false );
                changed.startY = currentY;
                changed.leftStart = leftY;
                changed.rightStart = rightY;
                OffsetLayer last = new OffsetLayer( true );
                last.startY = currentY + Math.abs( diffRightLeft );
                if( diffRightLeft > 0 )
                {
                    changed.rightEnd = rightY + diffRightLeft;
                    rightY = changed.rightEnd;
                    last.rightEnd = last.rightStart = changed.rightEnd;
                    changed.leftEnd = leftY;
                    changed.leftStart = leftY;
                    last.leftStart = last.leftEnd = changed.leftEnd;
                }
                else
                {
                    changed.leftEnd = leftY - diffRightLeft;
                    leftY = changed.leftEnd;
                    last.leftEnd = last.leftStart = changed.leftEnd;
                    changed.rightEnd = rightY;
                    changed.rightStart = rightY;
                    last.rightStart = last.rightEnd = changed.rightEnd;
                }
                changed.endY = last.startY - 1;
                // startY minus leftStart is the left document position here. If that document ends
                // within two-thirds of a viewport below this point, the changed band becomes the
                // open-ended last band.
                if( changed.startY - changed.leftStart + viewHeight * 2 / 3 > firstHeight )
                {
                    extendLeft( rightY, viewHeight, firstHeight, secondHeight, changed );
                    isContinuous = false;
                }
                else if( changed.startY - changed.rightStart + viewHeight * 2 / 3 > secondHeight )
                {
                    extendRight( leftY, viewHeight, firstHeight, secondHeight, changed );
                    isContinuous = false;
                }
                // A previous band starting on the same row is dropped, and the band before it is
                // closed instead. If only one band remains after the removal, no band is closed
                // here.
                if( layer.startY == changed.startY && layers.size() > 0 )
                {
                    layers.remove( layers.size() - 1 );
                    layer = ( layers.size() - 1 > 0 ? layers.get( layers.size() - 1 ) : null );
                }
                if( layer != null )
                {
                    layer.endY = changed.startY - 1;
                }
                layers.add( changed );
                // last is appended only while still continuous, because extendLeft and extendRight
                // make the changed band open-ended.
                if( isContinuous )
                {
                    layers.add( last );
                }
            }
            else
            {
                if( isSyncGroup )
                {
                    // A sync group with no height difference starts a new in-sync band with
                    // constant shifts. The current band ends on that same row, and mergeLayers
                    // later moves the new band's start to the row after.
                    OffsetLayer layerEqual = new OffsetLayer( true );
                    layerEqual.startY = currentY;
                    layerEqual.leftStart = leftY;
                    layerEqual.leftEnd = leftY;
                    layerEqual.rightStart = rightY;
                    layerEqual.rightEnd = rightY;
                    layer.endY = layerEqual.startY;
                    layers.add( layerEqual );
                }
            }
            // Records the group at its layout row; adjustOffset and getGroupsByOffset read this
            // map.
            List<DiffGroup> list = groupsByOffset.get( currentY );
            if( list == null )
            {
                list = new ArrayList<DiffGroup>();
                groupsByOffset.put( currentY, list );
            }
            list.add( group );
        }
        mergeLayers();
        return layers;
    }

    /**
     * Chooses one anchor element per side. The first removed element is used if there is one.
     * Otherwise the element before is used when there is no element after, when the other side has
     * neither an element before nor an added element, or when the other side's element before
     * shares a page with its first added element. In all other cases the element after is used.
     * The right side follows the same rule with the sides swapped.
     */
    private static PagedElement[] findElements( DiffGroup group )
    {
        IDiffGroupBounds bounds = group.getBoundingElements();
        PagedElement deletedBefore = bounds.getBeforeFirst();
        PagedElement deleted = group.getRemovedElements().size() > 0 ? group.getRemovedElements().get( 0 ) : null;
        PagedElement deletedAfter = bounds.getAfterFirst();
        PagedElement addedBefore = bounds.getBeforeSecond();
        PagedElement added = group.getAddedElements().size() > 0 ? group.getAddedElements().get( 0 ) : null;
        PagedElement addedAfter = bounds.getAfterSecond();
        PagedElement before1, before2;
        if( deleted != null )
        {
            before1 = deleted;
        }
        else if( deletedBefore != null && ( deletedAfter == null || ( ( addedBefore == null && added == null ) || addedBefore != null && added != null && addedBefore.getPageIndex() == added.getPageIndex() ) ) )
        {
            before1 = deletedBefore;
        }
        else
        {
            before1 = deletedAfter;
        }

        if( added != null )
        {
            before2 = added;
        }
        else if( addedBefore != null && ( addedAfter == null || ( ( deletedBefore == null && deleted == null ) || deletedBefore != null && deleted != null && deletedBefore.getPageIndex() == deleted.getPageIndex() ) ) )
        {
            before2 = addedBefore;
        }
        else
        {
            before2 = addedAfter;
        }
        return new PagedElement[] { before1, before2 };
    }

    /**
     * Walks each middle band together with its neighbours, last and next. Each branch either edits
     * bands in place or removes some and steps i back so the nearby bands are checked again. It
     * runs only with more than two bands, and afterwards makes sure the final band is open-ended.
     */
    private void mergeLayers()
    {
        if( layers.size() > 2 )
        {
            for( int i = 1; i < layers.size() - 1; i++ )
            {
                OffsetLayer last = layers.get( i - 1 );
                OffsetLayer layer = layers.get( i );
                OffsetLayer next = layers.get( i + 1 );
                if( last.inSync && layer.inSync && next.inSync )
                {
                    OffsetType type1 = last.getType();
                    OffsetType type2 = layer.getType();
                    OffsetType type3 = next.getType();
                    int headerHeight = next.endY - last.startY;
                    // Selective scroll: a left-only band, then a scroll band, then a right-only
                    // band (or the reverse), all in sync and spanning under 300 rows, collapse
                    // into the first band. Example: 100..140 left 0→40, then scroll, then 201..231
                    // right 0→30 become one band 100..231 with left 0→40 and right 0→30.
                    if( type2 == OffsetType.scroll && headerHeight < 300 && ( type1 == OffsetType.left && type3 == OffsetType.right || type1 == OffsetType.right && type3 == OffsetType.left ) )
                    {
                        last.leftEnd = next.leftEnd;
                        last.rightEnd = next.rightEnd;
                        last.endY = next.endY;
                        // selective scroll detected
                        layers.remove( i + 1 );
                        layers.remove( i );
                        i--;
                        continue;
                    }
                }
                // Bands with negative extent, or zero extent while out of sync, are removed. The
                // previous band's ends are raised to the next band's starts so the shifts stay
                // continuous. The double decrement rechecks the band before.
                if( layer.startY > layer.endY || layer.startY == layer.endY && !layer.inSync )
                {
                    // remove broken layer
                    if( last.leftEnd < next.leftStart )
                    {
                        last.leftEnd = next.leftStart;
                    }
                    if( last.rightEnd < next.rightStart )
                    {
                        last.rightEnd = next.rightStart;
                    }
                    layers.remove( i );
                    if( i > 1 )
                    {
                        i--;
                    }
                    i--;
                }
                else if( layer.endY == next.endY )
                {
                    layer.leftEnd = Math.max( layer.leftEnd, next.leftEnd );
                    layer.rightEnd = Math.max( layer.rightEnd, next.rightEnd );
                    layers.remove( i + 1 );
                    i--;
                }
                else if( layer.endY == next.startY - 1 && next.endY == layer.startY - 1 && next.startY > next.endY )
                {
                    // join multi layer
                    if( next.leftStart == next.leftEnd && next.rightStart == next.rightEnd )
                    {
                        layers.remove( i + 1 );
                        i--;
                    }
                    else
                    {
                        int diff = next.rightStart - layer.rightStart;
                        if( diff != 0 )
                        {
                            for( int ii = i + 2; ii < layers.size(); ii++ )
                            {
                                OffsetLayer shiftLayer = layers.get( ii );
                                shiftLayer.rightStart -= diff;
                                shiftLayer.rightEnd -= diff;
                            }
                        }
                        diff = next.leftStart - layer.leftStart;
                        if( diff != 0 )
                        {
                            for( int ii = i + 2; ii < layers.size(); ii++ )
                            {
                                OffsetLayer shiftLayer = layers.get( ii );
                                shiftLayer.leftStart -= diff;
                                shiftLayer.leftEnd -= diff;
                            }
                        }
                        layers.remove( i + 1 );
                        layers.remove( i );
                    }
                }
                else if( layer.endY - layer.startY == layer.leftEnd - layer.leftStart - 1 && layer.endY - layer.startY == layer.rightEnd - layer.rightStart - 1 )
                {
                    // shorten fully changed layers
                    int deleteHeight = layer.endY - layer.startY + 1;
                    layers.remove( i );
                    shiftLayers( i, deleteHeight );
                    i--;
                }
                else if( layer.endY - layer.startY + 1 < Math.max( layer.leftEnd - layer.leftStart, layer.rightEnd - layer.rightStart ) )
                {
                    // widen compare layers
                    int targetHeight = Math.max( layer.leftEnd - layer.leftStart, layer.rightEnd - layer.rightStart ) - 1;
                    int deleteHeight = layer.startY + targetHeight - layer.endY;
                    layer.endY += deleteHeight;
                    for( int ii = i + 1; ii < layers.size(); ii++ )
                    {
                        OffsetLayer shiftLayer = layers.get( ii );
                        shiftLayer.startY += deleteHeight;
                        if( shiftLayer.endY < Integer.MAX_VALUE )
                        {
                            shiftLayer.endY += deleteHeight;
                        }
                    }
                    i--;
                }
                else if( layer.startY != last.endY + 1 )
                {
                    // resize layer for gap
                    layer.startY = last.endY + 1;
                }
                else
                {
                    // merge same layers
                    if( layer.leftEnd == layer.leftStart && layer.rightEnd == layer.rightStart && Math.abs( last.rightStart - last.leftStart - ( next.rightEnd - next.leftEnd ) ) < 100 && ( last.rightEnd > last.rightStart && next.leftEnd > next.leftStart || last.leftEnd > last.leftStart && next.rightEnd > next.rightStart ) && layer.endY - layer.startY < 300 )
                    {
                        layers.remove( i - 1 );
                        layers.remove( i );

                        layer.startY = last.startY;
                        layer.endY = next.endY;
                        layer.leftStart = last.leftStart;
                        layer.rightStart = last.rightStart;
                        layer.leftEnd = next.leftEnd;
                        layer.rightEnd = next.rightEnd;
                        i--;
                    }
                }
            }
            // create endless last layer
            OffsetLayer last = layers.get( layers.size() - 1 );
            // Appends an in-sync band after the final one with constant shifts, so rows below the
            // last band still map.
            if( last.endY != Integer.MAX_VALUE )
            {
                OffsetLayer end = new OffsetLayer( true );
                end.startY = last.endY + 1;
                end.leftStart = last.leftEnd;
                end.leftEnd = last.leftEnd;
                end.rightStart = last.rightEnd;
                end.rightEnd = last.rightEnd;
                layers.add( end );
            }
        }
    }

    /**
     * Moves every band from indexStart up by shiftHeight, both in rows and in all four shift
     * values. An open-ended endY stays Integer.MAX_VALUE.
     */
    private void shiftLayers( int indexStart, int shiftHeight )
    {
        for( int ii = indexStart; ii < layers.size(); ii++ )
        {
            OffsetLayer shiftLayer = layers.get( ii );
            shiftLayer.startY -= shiftHeight;
            if( shiftLayer.endY != Integer.MAX_VALUE )
            {
                shiftLayer.endY -= shiftHeight;
            }
            shiftLayer.leftStart -= shiftHeight;
            shiftLayer.leftEnd -= shiftHeight;
            shiftLayer.rightStart -= shiftHeight;
            shiftLayer.rightEnd -= shiftHeight;
        }
    }

    private void extendRight( int lastLeft, int viewHeight, int firstHeight, int secondHeight, OffsetLayer last )
    {
        // Shows how far the right document position here, plus two-thirds of the viewport,
        // overruns secondHeight. Example: startY 1000, rightStart 100, viewport 600 (400),
        // secondHeight 1200 give delta 100. The band then starts at 900, becomes open-ended and
        // grows its right shift by 100.
        int delta = last.startY - last.rightStart + viewHeight * 2 / 3 - secondHeight;
        last.startY -= delta;
        last.endY = Integer.MAX_VALUE;
        last.rightEnd += delta;
    }

    private static void extendLeft( int lastRight, int viewHeight, int firstHeight, int secondHeight, OffsetLayer last )
    {
        // Same as extendRight but for the left document and firstHeight.
        int delta = last.startY - last.leftStart + viewHeight * 2 / 3 - firstHeight;
        last.startY -= delta;
        last.endY = Integer.MAX_VALUE;
        last.leftEnd += delta;
    }

    private void addRightLayer( int lastLeft, int lastRight, int viewHeight, int firstHeight, int secondHeight )
    {
        OffsetLayer empty = new OffsetLayer( false );
        // An open-ended, out-of-sync band starting where the right document has two-thirds of a
        // viewport left. Example: secondHeight 1000, viewport 600 and lastRight 50 give startY
        // 650. The previous band is closed just above it, the left shift is held constant and the
        // right shift grows.
        empty.startY = secondHeight - viewHeight * 2 / 3 + lastRight;
        if( layers.size() > 0 )
        {
            layers.get( layers.size() - 1 ).endY = empty.startY - 1;
        }
        empty.rightStart = lastRight;
        empty.leftStart = empty.leftEnd = lastLeft;
        empty.rightEnd = firstHeight - viewHeight * 2 / 3 - lastLeft;
        layers.add( empty );
    }

    private void addLeftLayer( int lastLeft, int lastRight, int viewHeight, int firstHeight, int secondHeight )
    {
        OffsetLayer empty = new OffsetLayer( false );
        // Mirror of addRightLayer: the band starts where the left document has two-thirds of a
        // viewport left, the left shift grows and the right shift is held constant.
        empty.startY = firstHeight - viewHeight * 2 / 3 + lastLeft;
        if( layers.size() > 0 )
        {
            layers.get( layers.size() - 1 ).endY = empty.startY - 1;
        }
        empty.leftStart = lastLeft;
        empty.rightStart = empty.rightEnd = lastRight;
        empty.leftEnd = secondHeight - viewHeight * 2 / 3 - lastRight;
        layers.add( empty );
    }

    private static void clampRectangleTop( Rectangle rect, int top )
    {
        if( rect.y < top )
        {
            // Moves the top down to top and shortens the height by the same amount, never below 0.
            int delta = top - rect.y;
            rect.height = Math.max( 0, rect.height - delta );
            rect.y = top;
        }
    }

    /**
     * update the layout for this mapper
     *
     * @param viewportHeight the height of the view rect that contains this layout
     */
    public void update( int viewportHeight )
    {
        // Clears every cache derived from the previous layout, since buildLayers and adjustOffset
        // refill them.
        groupsByOffset.clear();
        offsetsByFirstY = null;
        offsetsBySecondY = null;
        int firstY = 0;
        int secondY = 0;
        // When this flag is true (the property is false), each page pair gets the taller page's
        // height on both sides so that pages line up. Example: left pages 800 and 600 with right
        // pages 800 and 900 give page offsets [0, 800] on both sides and heights of 1700 each.
        // Otherwise each side sums its own pages, giving 1400 and 1700.
        boolean isContinuous = !model.getComparisonParameters().getConfiguration().getBool( PDFCProperty.CONTINUOUS_COMPARE );

        sortedOffsets = null;
        // Layers are built only when there are pages and the viewport is taller than 1 pixel;
        // otherwise both heights stay 0 and the previous layers are kept.
        if( model.getMaxPageCount() > 0 && viewportHeight > 1 )
        {
            pageOffsets.set( true, new int[model.getMaxPageCount()] );
            pageOffsets.set( false, new int[model.getMaxPageCount()] );
            float sumFirst = 0, sumSecond = 0;
            for( int pageIndex = 0; pageIndex < model.getMaxPageCount(); pageIndex++ )
            {
                // Page tops are rounded from float sums, so rounding errors do not pile up across
                // pages.
                pageOffsets.get( true )[pageIndex] = Math.round( sumFirst );
                pageOffsets.get( false )[pageIndex] = Math.round( sumSecond );
                float firstPageHeight = model.getPage( pageIndex, true ).getHeight();
                float secondPageHeight = model.getPage( pageIndex, false ).getHeight();
                if( isContinuous )
                {
                    float height = Math.max( firstPageHeight, secondPageHeight );
                    sumFirst += height;
                    sumSecond += height;
                    if( firstPageHeight > 0 )
                    {
                        // Adding a float to an int with += truncates the fraction at each step. A
                        // side's height grows only for its pages with positive height.
                        firstY += height;
                    }
                    if( secondPageHeight > 0 )
                    {
                        secondY += height;
                    }
                }
                else
                {
                    sumFirst += firstPageHeight;
                    sumSecond += secondPageHeight;
                    firstY += firstPageHeight;
                    secondY += secondPageHeight;
                }
            }
            firstHeight = firstY;
            secondHeight = secondY;

            layers = buildLayers( viewportHeight );
        }
        else
        {
            firstHeight = firstY;
            secondHeight = secondY;
        }

        fitsInView = firstHeight <= viewportHeight && secondHeight <= viewportHeight;
    }

    /**
     * Map of all groups by offset
     *
     * @return the groups mapped to offsets
     */
    public Map<Integer, List<DiffGroup>> getGroupsByOffset()
    {
        // Returns the field itself, which update clears and refills.
        return groupsByOffset;
    }

    /**
     * @return the total height of the actual layout
     */
    public int getTotalHeight()
    {
        // An empty model gives 0, and layouts that fit the viewport give the taller document's
        // height. Otherwise the result is the taller document's height plus the final shift on
        // that side, taken from the last in-sync band. With no in-sync band it returns 0.
        if( model.isEmpty() )
        {
            return 0;
        }
        else if( fitsInView )
        {
            return Math.max( firstHeight, secondHeight );
        }
        else if( layers != null && layers.size() > 0 )
        {
            for( int i = layers.size() - 1; i >= 0; i-- )
            {
                OffsetLayer layer = layers.get( i );
                if( layer.inSync )
                {
                    return Math.max( firstHeight, secondHeight ) + ( firstHeight > secondHeight ? layer.leftEnd : layer.rightEnd );
                }
            }
        }
        return 0;
    }

    /**
     * Converts a y position of one document to the position in the layout,
     * using the offset of the nearest group above it
     *
     * @param y the position from the start of the document
     * @param isFirst if the position value is from the left document
     * @return the adjusted y position
     */
    public int adjustOffset( int y, boolean isFirst )
    {
        // Built once per update, walking groups in layout order. A later group with the same
        // document top overwrites an earlier one.
        if( offsetsByFirstY == null )
        {
            offsetsByFirstY = new HashMap<Integer, Integer>();
            offsetsBySecondY = new HashMap<Integer, Integer>();
            sortedFirstYs.clear();
            sortedSecondYs.clear();
            Map<Integer, List<DiffGroup>> diff = getGroupsByOffset();
            for( Integer value : getSortedOffsets() )
            {
                for( DiffGroup group : diff.get( value ) )
                {
                    Rectangle bounds = group.getBounds( true );
                    offsetsByFirstY.put( bounds.y, value - bounds.y );

                    bounds = group.getBounds( false );
                    offsetsBySecondY.put( bounds.y, value - bounds.y );
                }
            }
            sortedFirstYs.addAll( offsetsByFirstY.keySet() );
            sortedSecondYs.addAll( offsetsBySecondY.keySet() );
            Collections.sort( sortedFirstYs );
            Collections.sort( sortedSecondYs );
        }
        int index = Collections.binarySearch( isFirst ? sortedFirstYs : sortedSecondYs, y );
        if( index < 0 )
        {
            // On a miss, the insertion point minus one is the nearest key below y. Example: keys
            // 100 (offset 20) and 400 (offset 55) with y 250 give index 0 and a result of 270.
            // With y 50 the index becomes -1, and y is returned unchanged.
            index = -( index + 1 ) - 1;
        }
        if( index == -1 )
        {
            return y;
        }
        Integer value = ( isFirst ? sortedFirstYs.get( index ) : sortedSecondYs.get( index ) );
        int offset = ( isFirst ? offsetsByFirstY : offsetsBySecondY ).get( value );
        return y + offset;
    }

    private List<Integer> getSortedOffsets()
    {
        // Sorted once per update from the current keys of groupsByOffset.
        if( sortedOffsets == null )
        {
            Set<Integer> keys = getGroupsByOffset().keySet();
            sortedOffsets = new ArrayList<Integer>( keys );
            Collections.sort( sortedOffsets );
        }
        return sortedOffsets;
    }

    /**
     * @param isFirst if the first document is desired
     * @return the height of the specified document in the view
     */
    public int getDocumentHeight( boolean isFirst )
    {
        return ( isFirst ? firstHeight : secondHeight );
    }
}

package com.inet.pdfc.results.painter;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.generator.model.DiffGroup;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Controller to receive the scroll positions of differences in the view. The controller receive the information about
 * the calculation of the differences and which simplifies scrolling in the view.
 */
@InternalApi
public interface ScrollController
{

    /**
     * Update the internal caching when validation or reduction results should be included in the returned scroll
     * positions. Invalidate the caches of all results in a side.
     * 
     * @param showValidation if {@link DiffGroup.GroupType#ValidationError} should be included
     * @param showReduction if reduction results should be included
     */
    public void updateLayers( boolean showValidation, boolean showReduction );

    /**
     * Return the scroll positions of the available {@link DiffGroup}s depending if the filter is set
     * 
     * @return the DiffGroups linked to the map key which is the scroll position
     */
    public Map<Integer, List<DiffGroup>> getScrollPositionToDiffGroup();

    /**
     * Get the total high of the view.
     * 
     * @return the virtual document height in pixel
     */
    public int getTotalScrollHeight();

    /**
     * Return the scroll area linked to the diff group in the other view with the same line offset in pixel.
     * 
     * @param group the group to find
     * @param offsetInView the offset in the current view in pixel to get the linked
     * @return the scroll area in the other view
     */
    public Rectangle getScrollAreaForDiffGroup( DiffGroup group, int offsetInView );

    /**
     * Calculate the scroll position for the given draw position in the view.
     * 
     * @param drawPosition the draw position in the current view
     * @param column the column to start
     * @return the Scroll position with the delta in this position in pixel
     */
    public int getScrollPositionForDrawPosition( int drawPosition, Column column );

    /**
     * Calculate the offset in the draw view for the given scroll position.
     * 
     * @param viewOffset the start offset in the view in pixel
     * @param column the left or right side to check
     * @param topOffset the top offset in pixel
     * @return the draw scroll offset in pixel
     */
    public int getDrawOffsetForScrollPositon( int viewOffset, Column column, double topOffset );

    /**
     * Get the total draw height of the column.
     * 
     * @param col the column to count the pixel.
     * @return the height in pixel
     */
    public int getTotalDrawHeight( Column col );

    /**
     * Get all scroll ranges positions and the contained diff groups.
     * 
     * @return all scroll ranges
     */
    public List<ScrollRange> getAllScrollRanges();

    /**
     * Simple replacement for first and second side that uses fixed ids. The ids should not be translated.
     */
    @InternalApi
    enum Column
    {
        /**
         * The first document
         */
        first,
        /**
         * The second document
         */
        second,
        /**
         * All info elements
         */
        info;
        /**
         * Get first or second side column.
         * 
         * @param first if the column should be the first
         * @return the column
         */
        public static Column get( boolean first )
        {
            // Never returns info.
            return first ? ScrollController.Column.first : ScrollController.Column.second;
        }
    }

    /**
     * Simple lazy set for ranges of diffgroups at one scroll position.
     */
    @InternalApi
    class ScrollRange implements Comparable<Integer>
    {
        /**
         * The start top scroll position in pixel.
         */
        private int startScrollPosition;

        /**
         * The end top scroll position in pixel.
         */
        private int endScrollPosition;

        /**
         * Contained groups for this area
         */
        private List<DiffGroup> groups = new ArrayList<>( 3 );

        /**
         * Visible change types
         */
        private Set<DiffGroup.GroupType> visibleTypes = new HashSet<>( 2 );

        /**
         * Create new range.
         * 
         * @param scrollPositions the start scroll position
         * @param endScrollPosition the end scroll position
         */
        ScrollRange( int scrollPositions, int endScrollPosition )
        {
            this.startScrollPosition = scrollPositions;
            // The end is set through the setter because it can also be moved after creation.
            setEndScrollPosition( endScrollPosition );
        }

        /**
         * Add a diff group with this scroll (same draw) position.
         * 
         * @param difference the difference
         */
        void addGroup( DiffGroup difference )
        {
            groups.add( difference );
            // Every group is stored, but only visible ones add their type. Visibility is read
            // once, when the group is added, so later filter changes do not update hasType.
            if( difference.isVisible() )
            {
                visibleTypes.add( difference.getType() );
            }
        }

        /**
         * Check if at least one visible difference has the given type.
         * 
         * @param t the type
         * @return if a difference with this type exists
         */
        public boolean hasType( DiffGroup.GroupType t )
        {
            // This only reflects groups that were visible when added.
            return visibleTypes.contains( t );
        }

        /**
         * Get all differences for this scroll range.
         * 
         * @return the changes
         */
        public List<DiffGroup> getGroups()
        {
            // This is the live list, not a copy.
            return groups;
        }

        /**
         * This compares the range with a position, not with another range. It returns 1 when the
         * position lies before the start, 0 inside [start, end) and -1 from the end on. For
         * example, with start 100 and end 150: 99 gives 1, 100 and 149 give 0, 150 gives -1. This
         * lets Collections.binarySearch find a position in a sorted list of non-overlapping
         * ranges. If end <= start, no position returns 0.
         */
        @Override
        public int compareTo( Integer o )
        {
            // Unboxing a null argument throws a NullPointerException.
            int pos = o;
            if( pos < startScrollPosition )
            {
                return 1;
            }
            if( pos < getEndScrollPosition() )
            {
                return 0;
            }
            return -1;
        }

        @Override
        public String toString()
        {
            return "Range " + startScrollPosition + " -> " + getEndScrollPosition() + " for " + groups.size();
        }

        /**
         * Return the start scroll position in pixel.
         * 
         * @return the position
         */
        public int getStartScrollPosition()
        {
            return startScrollPosition;
        }

        /**
         * Return the end scroll position in pixel.
         * 
         * @return the position
         */
        public int getEndScrollPosition()
        {
            return endScrollPosition;
        }

        /**
         * Set the end position in pixel
         * 
         * @param endScrollPosition the position
         */
        void setEndScrollPosition( int endScrollPosition )
        {
            this.endScrollPosition = endScrollPosition;
        }
    }
}

package com.inet.pdfc.gui;

import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.plugin.persistence.PersistenceObserver;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultPage;
import com.inet.pdfc.util.LocationUtils;
import com.inet.pdfc.gui.util.BasePersistenceObserver;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Find differences in a viewer for a point where the user has clicked, or for an annotation
 * that a click has found.
 */
public class DiffHitTester extends BasePersistenceObserver
{
    /**
     * Kept sorted by compareTo so getGroupsAt can binary search them. Filled lazily from the
     * result model when the matching dirty flag is set.
     */
    private List<GroupEntry> primaryEntries = new ArrayList<>();
    private List<GroupEntry> secondaryEntries = new ArrayList<>();
    private ComparePanel viewer;
    /**
     * Start dirty so the first lookup builds the lists.
     */
    private boolean primaryDirty = true;
    private boolean secondaryDirty = true;

    /**
     * An entry of a Y-ordered list of (simple) diff groups
     *
     */
    private static class GroupEntry implements Comparable<GroupEntry>
    {
        /**
         * Top Y value
         */
        private int topY;

        /**
         * The number of diff groups on top of this one at the same page. 1 means that there is no group overlaps this
         * one. 2 means that one overlaps this one, etc.
         */
        private int stackDepth;

        /**
         * The group
         */
        private DiffGroup group;

        /**
         * Create a new group entry.
         *
         * @param group the group
         * @param first if true, then the first view is taken. Else, take the second
         */
        public GroupEntry( DiffGroup group, boolean first )
        {
            // top of the bounds, moved up by 2 pixels
            topY = group.getBounds( first ).y - 2;
            this.group = group;
        }

        /**
         * A search entry
         *
         * @param y the y value to search for
         */
        public GroupEntry( int y )
        {
            // A search key has no group, so hashCode() gives Integer.MIN_VALUE. Among entries with
            // the same topY it therefore sorts before every group whose hash is not MIN_VALUE.
            topY = y;
        }

        /**
         * Binary search utility to find index of a Y value
         *
         * @param e the other entry
         * @return compare result, negative if this entry is "less" than the other
         */
        public int compareByY( GroupEntry e )
        {
            // Orders by topY first. Equal Y falls back to hashCode so that different groups at the
            // same height don't compare as equal.
            if( topY != e.topY )
            {
                return Integer.compare( topY, e.topY );
            }
            // Two entries compare as 0 only if they have the same topY and the same hash.
            return Integer.compare( hashCode(), e.hashCode() );
        }

        @Override
        public int hashCode()
        {
            // Integer.MIN_VALUE makes a search key the smallest entry among ties on topY.
            return group != null ? group.hashCode() : Integer.MIN_VALUE;
        }

        @Override
        public String toString()
        {
            return "Y=" + topY + ", c=" + stackDepth + ", group=" + group;
        }

        /**
         * @param o other entry
         * @return compare result, negative if this entry is "less" than the other
         */
        @Override
        public int compareTo( GroupEntry o )
        {
            return compareByY( o );
        }
    }

    /**
     * A callback for a differences found method
     *
     * @param <T> the return type
     */
    public static interface DiffCallback<T>
    {
        /**
         * Callback for a found modification. If called, A single {@link DiffGroup} has one or more {@link Modification}s from the
         * user clicked on.
         *
         * @param group the selected diff group of which the modification is a part of
         * @param mod the single modification that was clicked on
         * @return any object to return from {@link DiffHitTester#findDiffAt(Point, boolean, DiffCallback)}, or
         *         <code>null</code>
         */
        public T doForDiff( DiffGroup group, Modification mod );
    }

    /**
     * Constructor.
     *
     * @param viewer the viewer
     */
    public DiffHitTester( ComparePanel viewer )
    {
        this.viewer = viewer;
    }

    @Override
    public <T> void changed( PersistenceObserver.EventType<T> event, T data, boolean isInWorkerThread )
    {
        // A reset only clears the lists and leaves the dirty flags as they are. They are refilled
        // after a later PARTIAL_DIFFS or PAGE_PARSED event.
        if( event == PersistenceObserver.EventType.COMPARISON_RESET )
        {
            primaryEntries.clear();
            secondaryEntries.clear();
        }
        else if( event == PersistenceObserver.EventType.PARTIAL_DIFFS || event == PersistenceObserver.EventType.PAGE_PARSED )
        {
            //rebuild data structures next time
            primaryDirty = true;
            secondaryDirty = true;
        }
    }

    /**
     * Find the diff at the given position
     *
     * @param p the position in viewport coordinates
     * @param first if true, then the first view is taken. Else, take the second
     * @param callback will be called for the found single diff
     * @param <T> the return type
     * @return the result of the callback or null if no diff was found at this position
     */
    public <T> T findDiffAt( Point p, boolean first, DiffCallback<T> callback )
    {
        // The offset of page 0 is the vertical origin for the whole view. Per-page positions are
        // added from the model's page offsets.
        int pageOffsetY = viewer.getCenterOffset( 0, first, true );

        double scale = viewer.getViewScale();
        // Converts viewport y into unscaled model y. For example p.y 250, offset 50 and scale 2.0
        // give 100.
        int valueAtY = (int)( ( p.getY() - pageOffsetY ) / scale );
        List<DiffGroup> groups = getGroupsAt( valueAtY, first );
        if( groups != null )
        {
            int lastPageIndex = -1;
            int pagePosX = 0;
            for( DiffGroup group : groups )
            {
                List<Modification> mods = group.getModifications();
                if( mods == null )
                {
                    continue;
                }
                for( Modification mod : mods )
                {
                    List<? extends PagedElement> affectedElements = mod.getAffectedElements( first );
                    for( int k = 0; k < affectedElements.size(); k++ )
                    {
                        PagedElement modelAffectedElement = affectedElements.get( k );

                        // In overlap state the x offset is fetched for every element. Otherwise it
                        // is fetched only when the page index changes from the previous element.
                        if( viewer.isOverlapState() || modelAffectedElement.getPageIndex() != lastPageIndex )
                        {
                            lastPageIndex = modelAffectedElement.getPageIndex();
                            pagePosX = viewer.getCenterOffset( modelAffectedElement.getPageIndex(), first, false );
                        }

                        // outline of the element, moved onto its page and scaled
                        Rectangle areaShape = LocationUtils.getOutline( modelAffectedElement );
                        ResultPage resultPage = viewer.getResultPage( modelAffectedElement.getPageIndex(), first );
                        // Page offset first, so the outline is in the continuous model y space
                        // used by getGroupsAt. It is then scaled as one unit.
                        areaShape.y += resultPage.getPageOffset();
                        areaShape = new Area( areaShape ).createTransformedArea( AffineTransform.getScaleInstance( scale, scale ) ).getBounds();

                        // get page offset and move shape
                        areaShape.x += pagePosX;
                        // Back into viewport coordinates, the same space as p.
                        areaShape.y += pageOffsetY;

                        // compare shapes
                        if( areaShape.contains( p ) )
                        {
                            // The first element whose outline contains p wins. The callback's
                            // result is returned as is, even if it is null.
                            return callback.doForDiff( group, mod );
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * returns a list of DiffGroups if there are diffs under this position
     *
     * @param y yPosition of the mouse
     * @param first differences from first or from second file
     * @return list of found groups
     */
    private List<DiffGroup> getGroupsAt( int y, boolean first )
    {
        // Throws IllegalStateException if the persistence cannot deliver the result.
        ResultModel model = loadResultModel();
        List<GroupEntry> array;
        if( first )
        {
            if( primaryDirty )
            {
                // The flag is cleared before building, so a rebuild happens once per invalidation.
                primaryDirty = false;
                primaryEntries = buildEntries( model.getDifferences( true ), true );
            }
            array = primaryEntries;
        }
        else
        {
            if( secondaryDirty )
            {
                secondaryDirty = false;
                secondaryEntries = buildEntries( model.getDifferences( true ), false );
            }
            array = secondaryEntries;
        }

        // Only valid because buildEntries sorted the list with the same compareTo.
        int index = Collections.binarySearch( array, new GroupEntry( y ) );
        int firstHit = -1;
        List<DiffGroup> groups = new ArrayList<>();
        if( index < 0 )
        {
            //is "index" under a diff? Is there an exact match? Or is the insertion index really a proper index?
            firstHit = -( index + 2 );
            // binarySearch returns -(insertion point) - 1, so this is insertion point - 1: the
            // last entry ordered before y. Insertion point 3 gives index -4 and firstHit 2.
            // Insertion point 0 means y is above every entry, so null is returned.
            if( firstHit < 0 )
            {
                return null;
            }
        }
        else
        {
            //this is an exact match: there is a group that this
            //is exactly number-of-covers times on top off.
            //easiest case
            if( array.get( index ).stackDepth == 1 )
            {
                groups.add( array.get( index ).group );
                return groups;
            }
            firstHit = index;
        }
        // With the formula above firstHit is at most size - 1. This returns null rather than
        // indexing past the end.
        if( firstHit >= array.size() )
        {
            return null;
        }

        //construct list of groups
        int s = array.get( firstHit ).stackDepth;
        int topY = array.get( firstHit ).topY;
        // Walks backwards from firstHit. s starts at that entry's stackDepth and drops once for
        // each walked group still open at the start entry's top. The walk stops when all stacked
        // groups are accounted for or the list start is reached.
        while( firstHit >= 0 && s > 0 )
        {
            GroupEntry cur = array.get( firstHit );
            int bottom = getGroupBottom( cur.group, first );
            if( bottom > topY )
            {
                //this is below "index"'s top, this means that we can remove the group from
                //the stack
                s--;
            }

            //with all that off the way...if "this" group's bottom is below the search y,
            //the "index" entry has covers at least us, so we are in the list
            if( bottom >= y )
            {
                groups.add( cur.group );
            }
            firstHit--;
        }
        return groups;
    }

    /**
     * Get the true bottom y of the given diff group.
     *
     * @param group the group
     * @param first if true, use the first mods, else the second
     * @return the bottom
     */
    private static int getGroupBottom( DiffGroup group, boolean first )
    {
        Rectangle r = group.getBounds( first );
        // The group's true bottom plus 4. Together with the 2 subtracted from topY it widens the
        // hit band. For y 100 and height 20, top is 98 and bottom is 124.
        return r.y + r.height + 4;
    }

    /**
     * This builds a new list of the info for group depth
     *
     * @param groups the groups to add
     * @param first if true, use the first mods, else the second
     * @return the sorted list
     */
    private static List<GroupEntry> buildEntries( List<DiffGroup> groups, boolean first )
    {
        // The entries are collected, then the whole list is sorted.
        List<GroupEntry> retval = new ArrayList<>();

        //create...
        for( int i = 0; i < groups.size(); i++ )
        {
            //neglect groups without bounds
            DiffGroup g = groups.get( i );
            // Groups without bounds in this view cannot be hit and are left out.
            if( g.getBounds( first ) != null )
            {
                retval.add( new GroupEntry( g, first ) );
            }
        }

        //sort
        Collections.sort( retval );

        //fill "mod depth"
        int counter = 0;
        //counts how many diffs are right now open at this y value. This is a list
        //of the TRUE y values.
        Map<Integer, DiffGroup> bottomYList = new HashMap<>();
        // Sweep in topY order. counter counts the groups still open at the current top, including
        // the current one. bottomYList holds their bottoms keyed by bottom y.
        for( GroupEntry g : retval )
        {
            counter++;
            for( Iterator<Integer> iterator = bottomYList.keySet().iterator(); iterator.hasNext(); )
            {
                int cur = iterator.next();
                // A group whose bottom is at or above this top no longer overlaps, so it leaves
                // the stack.
                if( cur <= g.topY )
                {
                    iterator.remove();
                    counter--;
                }
            }
            // 1 means nothing else is open here. 3 means two earlier groups still overlap this
            // one.
            g.stackDepth = counter;
            // The bottom is measured from the shifted topY, without the +4 of getGroupBottom.
            // Bounds y 100 and height 20 give topY 98 and key 118.
            bottomYList.put( new Integer( g.topY + g.group.getBounds( first ).height ), g.group );
        }
        return retval;
    }

    /**
     * Load the result model.
     *
     * @return the model of the viewer's persistence
     */
    private ResultModel loadResultModel()
    {
        try
        {
            // IOException is rethrown unchecked so the lookup methods need no throws clause.
            return viewer.getPersistence().getResult();
        }
        catch( IOException e )
        {
            throw new IllegalStateException( e );
        }
    }

    /**
     * Get all annotations that are at the position. This returns the annotations despite the current
     * state of the "hidden" capabilities.
     *
     * @param p the original position on the screen
     * @param first the doc to find highlights for
     * @return the annotations
     */
    private List<HighlightData.Highlight> findHighlightsAt( Point p, boolean first )
    {
        // get Model
        ResultModel model = loadResultModel();
        // No model, or an empty model, gives null rather than an empty list.
        if( model == null || model.isEmpty() )
        {
            return null;
        }

        double inverseViewScale = 1.0 / viewer.getViewScale();
        AffineTransform scale = AffineTransform.getScaleInstance( inverseViewScale, inverseViewScale );
        // Transforms p in place, so the caller's Point holds unscaled coordinates afterwards.
        scale.transform( p, p );

        // scan
        List<HighlightData.Highlight> highlights = null;
        // Page lookup uses the unscaled point.
        ResultPage page = model.getPageAt( p, first );
        if( page != null && page.getHighlights() != null )
        {
            // get relative coords
            Point p2 = new Point( (int)( p.x - inverseViewScale * viewer.getCenterOffset( page.getPageIndex(), first, false ) ), p.y - page.getPageOffset() );
            // Raw cast, because getHighlights() is not typed as Highlight.
            for( HighlightData.Highlight highlight : (List<HighlightData.Highlight>)(List)page.getHighlights() )
            {
                if( highlight.contains( p2 ) )
                {
                    if( highlights == null )
                    {
                        highlights = new ArrayList<>();
                    }
                    highlights.add( highlight );
                }
            }
        }
        // null when nothing matched; a list is created only on the first hit.
        return highlights;
    }

    /**
     * Find an annotation at this position.
     *
     * @param p the original position on the screen
     * @param first the doc to find highlights for
     * @return the annotation
     */
    public HighlightData.Highlight findAnnotationAt( Point p, boolean first )
    {
        List<HighlightData.Highlight> list = findHighlightsAt( p, first );
        if( list != null )
        {
            for( HighlightData.Highlight p2 : list )
            {
                // Returns the first annotation in the page's highlight order; other highlight
                // kinds are skipped.
                if( p2.isAnnotation() )
                {
                    return p2;
                }
            }
        }
        return null;
    }

}

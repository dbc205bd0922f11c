package com.inet.pdfc.model;

import com.inet.pdfc.generator.message.HighlightData.Highlight;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.gui.ComparisonView;
import com.inet.pdfc.presenter.BasePresenter.ERROR_SOURCE;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultModel.ChangeInfo;
import com.inet.pdfc.results.ResultModel.ResultModelChangeListener;
import com.inet.pdfc.results.ResultModel.STATE_CHANGE_TYPE;
import com.inet.pdfc.results.ResultPage;
import com.inet.pdfc.util.RectangleUtils;

import inet.elements.PagedElement;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Class to determine which PDF content is/are present at some given mouse coordinates. 
 */
public class ResultHitTester implements ResultModelChangeListener {
    
    /**
     * Slots sorted by y, one per diff group, using the bounds of the first or second file
     * respectively. A slot's counter is the number of groups still open at its y, the slot itself
     * included.
     */
    private GroupSlot[] primaryBands = new GroupSlot[0];
    private GroupSlot[] secondaryBands = new GroupSlot[0];
    private ComparisonView view;
    private ResultModel model;

    public ResultHitTester(ComparisonView view) {
        super();
        this.view = view;
    }

    @Override
    public void modelChanged( ChangeInfo type ) {
        // Highlight updates leave group geometry unchanged, so the bands are kept.
        if (type.getType() == STATE_CHANGE_TYPE.HIGHLIGHT_UPDATE) {
            return;
        }
        if (type.getType() == STATE_CHANGE_TYPE.CLEARED || type.getType() == STATE_CHANGE_TYPE.INIT) {
            primaryBands = new GroupSlot[0];
            secondaryBands = new GroupSlot[0];
            return;
        }
        model = type.getSource();

        // Both sides take the same group list; the flag picks whose bounds are used. New groups
        // are merged into the existing slots rather than replacing them.
        primaryBands = insertBands(primaryBands, model.getDifferences(true), true);
        secondaryBands = insertBands(secondaryBands, model.getDifferences(true), false);
    }

    /**
     * Interface that takes care of the results from a hit test.
     * @param <T> result type.
     */
    public interface Resolver<T> {
      /**
       * Constructs a resulting type of a modification/annotation hit.
       * @param group Modification object group
       * @param modification Modification object
       * @param annotationIndex index of the hit element within the affected elements of the modification
       * @return resulting hit
       */
      T resolve(DiffGroup group, Modification modification, int annotationIndex);
    }

    /**
     * Checks if there is a modification/annotation at a given point and gets its index.
     * @param pt mouse coordinates.
     * @param firstFile
     * @param resolver see {@link Resolver}.
     * @return restul of resolve, or null if nothing is at mouse coordinates.
     */
    public <T> T hitTest(Point pt, boolean firstFile, Resolver<T> resolver) {
        // This offset is subtracted from pt.y before unzooming and added back after zooming. The
        // band lookup therefore runs in unzoomed units and the final test in screen pixels: pt.y
        // 500, offset 100 and zoom 2 give 200.
        int pageXOffset = view.findPageIndex( 0, firstFile, true );
        double zoom = view.getZoom();

        List<DiffGroup> groups = groupsAt( (int) ((pt.getY() - pageXOffset) / zoom), firstFile );
        if( groups != null ) {
            int pageIndex = -1;
            int pageRefIndex = 0;
            for( DiffGroup group : groups ) {
                List<Modification> modifications = group.getModifications();
                if( modifications == null ) {
                    continue;
                }
                for( Modification m : modifications ) {
                    List<? extends PagedElement> elements = m.getAffectedElements( firstFile );
                    for( int i = 0; i < elements.size(); i++ ) {
                        PagedElement element = elements.get( i );
                        // The page reference is reused while consecutive elements stay on one
                        // page. In overlap mode it is looked up again for every element.
                        if( view.isOverlapActive() || pageIndex != element.getPageIndex() ) {
                            // bounds may be on different pages, so we must search for the page again.
                            pageIndex = element.getPageIndex();
                            pageRefIndex = view.findPageIndex( pageIndex, firstFile, false );
                        }
                        Rectangle r = RectangleUtils.getDrawBounds( element );
                        // The page offset is added in document units, before scaling. The two view
                        // offsets are added after scaling, since they are already in screen
                        // pixels.
                        int pageOffset = view.getModel().getPage( element.getPageIndex(), firstFile ).getPageOffset();
                        r.y += pageOffset;
                        Area transformedArea = new Area( r ).createTransformedArea( AffineTransform.getScaleInstance( zoom, zoom ) );
                        r = transformedArea.getBounds();
                        r.x += pageRefIndex;
                        r.y += pageXOffset;

                        if( r.contains( pt ) ) {
                            // The first containing element wins; i indexes the affected elements
                            // of the chosen side.
                            return resolver.resolve( group, m, i );
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns a list of groups parting at a Y position of the total displayed page sequence.
     * @param y
     * @param firstFile
     * @return a list of groups parting by the given position (possibly empty), 
     *         or null if the position is before the first group or outside the slots.
     */
    private List<DiffGroup> groupsAt(int y, boolean firstFile) {
        // The probe slot has no group, so its hash is Integer.MIN_VALUE and it sorts before every
        // slot at the same y.
        GroupSlot[] list = firstFile ? primaryBands : secondaryBands;
        GroupSlot bb = new GroupSlot(y);
        int idx = Arrays.binarySearch(list, bb);

        List<DiffGroup> result = new ArrayList<DiffGroup>();
        if( idx < 0 ) {
            // -(idx + 2) turns the insertion point into the index of the last slot starting before
            // y. A result of -1 means y lies above every slot.
            idx = -(idx + 2);
            if( idx < 0 ) {
                // outside, before first
                return null;
            }
        } else if (list[idx].counter == 1) {
            // exact match
            result.add(list[idx].group);
            return result;
        }
        if (idx >= list.length) {
            return null;
        }

        // Walks back from that slot until as many groups as were open there have been passed. A
        // slot counts when its band ends below stackY and is kept when it still reaches y.
        // Example: A at 0 ending at 104 and B at 50 ending at 84, with counter 2; probing y 90
        // skips B and returns A.
        int stackCounter = list[idx].counter;
        int stackY = list[idx].y;
        while (idx >= 0 && stackCounter > 0) {
            GroupSlot slot = list[idx--];
            int bottomY = bandBottom(slot.group, firstFile);
            if( bottomY > stackY ) {
                stackCounter--;
            }
            if( bottomY >= y ) {
                result.add( slot.group );
            }
        }

        return result;
    }

    /**
     * Gets the most-bottom Y coordinate which doesn't belong to {@link DiffGroup}.
     * @param diffGroup DiffGroup to find bottom of.
     * @param firstFile 
     * @return Y coordinate for the diff group, with a little allowance.
     */
    private static int bandBottom( DiffGroup diffGroup, boolean firstFile) {
        Rectangle bounds = diffGroup.getBounds(firstFile);
        // Adds four units of slack below the group: y 10 and height 20 give 34.
        return bounds.y + bounds.height + 4;
    }

    /**
     * Consumes list of diff groups and appends them to a (presumably linear-lineup) array of sorted group bands.
     * @param bands       old list of bands
     * @param groups   groups to insert
     * @return new, updated, sorted list containing the old bands and one slot for each group.
     */
    private static GroupSlot[] insertBands(GroupSlot[] bands, List<DiffGroup> groups, boolean firstFile) {
        // All slots, old and new, are re-sorted, and every counter is recomputed.
        int oldLength = bands.length;
        GroupSlot[] result = new GroupSlot[oldLength + groups.size()];
        System.arraycopy(bands, 0, result, 0, oldLength);
        for (int groupIndex = 0; groupIndex < groups.size(); groupIndex++) {
            result[groupIndex + oldLength] = new GroupSlot( groups.get( groupIndex ), firstFile);
        }
        Arrays.sort(result);

        int counter = 0;
        // a list for bottoms
        Map<Integer, DiffGroup> bottoms = new HashMap<Integer, DiffGroup>();
        for (GroupSlot t : result) {
            counter++;
            for (Iterator<Integer> iterator = bottoms.keySet().iterator(); iterator.hasNext();) {
                Integer bottom = iterator.next();
                if (bottom <= t.y) {
                    // remove shallowed bottoms
                    counter--;
                    iterator.remove();
                }
            }
            t.counter = counter;
            // This bottom is the slot y plus the group height, which is 2 above the group's own
            // bottom: top 52 and height 28 give slot y 50 and bottom 78. Once a later slot's y
            // reaches a stored bottom, that group stops counting.
            bottoms.put(new Integer(t.y + t.group.getBounds(firstFile).height), t.group);
        }

        return result;
    }

    /**
     * Gets all highlights that are under the cursor.
     * @param pt mouse coordinates.
     * @param firstFile true for the primary file; false for secondary.
     * @return list of highlight hits; possibly empty or null.
     */
    private List<Highlight> highlightsAt(Point pt, boolean firstFile) {
        if( model == null || model.isEmpty() ) {
            return null;
        }
        // Scales the caller's Point in place, so pt stays in unzoomed units after the call.
        double invZoom = 1 / view.getZoom();
        AffineTransform.getScaleInstance( invZoom, invZoom ).transform( pt, pt );
        // Stays null rather than becoming an empty list when nothing is hit.
        List<Highlight> result = null;
        ResultPage pageAt = model.getPageAt( pt, firstFile );
        if( pageAt != null && pageAt.getHighlights() != null ) {
            // Moves the point into page-local units: the horizontal page offset is scaled down by
            // the zoom, and the vertical page offset is subtracted.
            Point sPt = new Point( (int) (pt.x - invZoom * view.findPageIndex( pageAt.getPageIndex(), firstFile, false )), pt.y - pageAt.getPageOffset() );
            for( Highlight s : pageAt.getHighlights() ) {
                if( s.contains( sPt ) ) {
                    if( result == null ) {
                        result = new ArrayList<Highlight>();
                    }
                    result.add( s );
                }
            }
        }
        return result;
    }

    /**
     * gets the first annotation highlight at the request point.
     * @param pt mouse coordinates, on the non-zoomed image.
     * @param firstFile 
     * @return the first annotation highlight that is at the given position, or null if there is no annotation.
     */
    public Highlight annotationAt(Point pt, boolean firstFile) {
        List<Highlight> hits = highlightsAt( pt, firstFile );
        if( hits != null ) {
            for( Highlight p : hits ) {
                if( p.isAnnotation() ) {
                    return p;
                }
            }
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public void errorOcurred( Throwable pT, boolean pFirstFile, ERROR_SOURCE pType ) {
        // ignore
    }

    /**
     * A raw Comparable ordered by y, then by the group's hash code. Distinct groups with equal
     * hashes at the same y compare as equal.
     */
    private static class GroupSlot implements Comparable {

        private int counter;
        private int y;
        private DiffGroup group;

        /**
         * Creates a GroupSlot.
         * @param group the diff group that constructs the slot.
         * @param firstFile 
         */
        public GroupSlot(DiffGroup group, boolean firstFile) {
            // The slot starts 2 above the group's top.
            this.y = group.getBounds(firstFile).y - 2;
            this.group = group;
        }

        /**
         * Creates an empty slot for a given coordinate.
         * @param y coordinates for the slot.
         */
        public GroupSlot(int y) {
            super();
            this.y = y;
        }

        /**
         * Provides a sorted order of slots.
         * @param other slot to compare with.
         * @return i.e. -1 if this is before other
         */
        public int compareOrder(GroupSlot other) {
            // first of all, compare on their Y axis location;
            // in case of similarity, make sure that ordering is stable, use object hashcode.
            if (this.y != other.y) {
                return Integer.compare(this.y, other.y);
            } else {
                return Integer.compare(this.hashCode(), other.hashCode());
            }
        }

        @Override
        public int hashCode() {
            return group != null ? group.hashCode() : Integer.MIN_VALUE;
        }

        @Override
        public String toString() {
            return "Y="+y+", c="+counter+", group="+group;
        }

        @Override
        public int compareTo( Object o ) {
            return compareOrder( (GroupSlot) o );
        }

    }
}

package com.inet.pdfc.generator.postcompare;

import com.inet.pdfc.generator.model.DiffGroup.GroupType;
import com.inet.pdfc.generator.model.DiffGroupImpl;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.model.diff.AttributeDifference;

import inet.elements.PagedElement;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * Compares a matched pair of elements, one from each document, and reports their attribute
 * differences.
 */
public interface ElementComparator<T extends PagedElement> {

    /**
     * Compare two elements and create a list of differences.
     * 
     * @param before the element on first page
     * @param after the similar element on second page
     * @param strict if <code>true</code> then compare as similar as possible, else compare only if some attributes of elements are equal.
     * @return null, if both elements has no difference. Or the list of differences.
     */
    ComparisonResult compare( T before, T after, boolean strict );

    /**
     * The differences found for one pair, together with the group type they should be reported
     * under.
     */
    public class ComparisonResult {

        private List<AttributeDifference<?>> differences;

        private GroupType groupType;

        public ComparisonResult( List<AttributeDifference<?>> differences, GroupType groupType ) {
            this.differences = differences;
            this.groupType = groupType;
        }

        public List<AttributeDifference<?>> getDifferences() {
            return differences;
        }

        public GroupType getType() {
            return groupType;
        }

        /**
         * Wraps the pair as one Modification inside a single group. dy1 and dy2 shift each
         * element's bounds vertically, e.g. an element at y 40 with dy1 1000 ends up at y 1040.
         */
        public DiffGroupImpl toDiffPage( int dy1, int dy2, PagedElement elem1, PagedElement elem2 ) {
            // Add all differences as one group
            List<PagedElement> beforeList = new ArrayList<PagedElement>();
            List<PagedElement> afterList = new ArrayList<PagedElement>();
            beforeList.add( elem1 );
            afterList.add( elem2 );
            Modification mod = new Modification( groupType, beforeList, afterList, differences );
            List<Modification> mods = new ArrayList<Modification>();
            mods.add( mod );
            DiffGroupImpl diffGroup = new DiffGroupImpl( mods, null, null, null, null, groupType );
            Rectangle bounds = elem1.getBounds().getBounds();
            bounds.y += dy1;
            // true sets the bounds for elem1's side, false those for elem2's side.
            diffGroup.setBounds( bounds, true );
            bounds = elem2.getBounds().getBounds();
            bounds.y += dy2;
            diffGroup.setBounds( bounds, false );
            return diffGroup;
        }
    }

}

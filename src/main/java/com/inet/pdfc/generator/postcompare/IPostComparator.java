package com.inet.pdfc.generator.postcompare;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.model.diff.AttributeDifference;
import com.inet.pdfc.model.PagedElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Interface to define methods for subcomparators for specific data elements.
 * 
 * @param <T>
 *            the type this comparator works on
 */
@InternalApi
public interface IPostComparator<T extends PagedElement>
{
    /**
     * Perform the dedicated comparison for the respective element-type.
     * 
     * @param element1
     *            the first element
     * @param element2
     *            the second element
     * @param breakOnFirstChange
     *            the comparison should return on the first found change
     * @return the result of the comparison
     */
    public PostCompareResult compareElements( T element1, T element2, boolean breakOnFirstChange );

    /**
     * Holder for the result of the post comparison
     */
    @InternalApi
    static class PostCompareResult
    {

        /**
         * May be null or empty; createDiffGroups then adds no modification group for this result.
         */
        private List<AttributeDifference<?>> changes;

        private DiffGroup.GroupType type;

        /**
         * Only the three-argument constructor sets this, so it stays null otherwise.
         */
        private List<CompareDiffGroup> instantDiffs;

        public PostCompareResult( List<AttributeDifference<?>> changes, DiffGroup.GroupType groupType )
        {
            this.changes = changes;
            this.type = groupType;
        }

        public PostCompareResult( List<AttributeDifference<?>> changes, DiffGroup.GroupType groupType,
                           List<CompareDiffGroup> instantDiffs )
        {
            this( changes, groupType );
            this.instantDiffs = instantDiffs;
        }

        /**
         * The detected changes between the first and second element
         * 
         * @return the detected changes between the first and second element
         */
        public List<AttributeDifference<?>> getChanges()
        {
            return changes;
        }

        /**
         * The type of the detected changes
         * 
         * @return the type of the detected changes
         */
        public DiffGroup.GroupType getType()
        {
            return type;
        }

        /**
         * Create the {@link CompareDiffGroup} based on this result and add it to the diffs-list
         * 
         * @param diffs
         *            list of diffGroups to use
         * @param element1
         *            the first element
         * @param element2
         *            the second element
         */
        public void createDiffGroups( List<CompareDiffGroup> diffs, PagedElement element1, PagedElement element2 )
        {
            // Instant diffs are appended before the modification group, so they come first in the
            // caller's list.
            if( hasInstantDiffs() )
            {
                diffs.addAll( getInstantDiffs() );
            }
            // A null or empty change list adds only the instant diffs, if any.
            if( changes != null && changes.size() > 0 )
            {
                // Each side is a one-element list that holds just the compared element.
                final List<PagedElement> base = new ArrayList<>();
                final List<PagedElement> comparison = new ArrayList<>();
                base.add( element1 );
                comparison.add( element2 );

                Modification mod = new Modification( type, base, comparison, changes );
                List<Modification> modifications = new ArrayList<>();
                modifications.add( mod );

                // The group carries the single modification and reuses the same group type.
                diffs.add( new CompareDiffGroup( modifications, null, null, null, null, type ) );
            }
        }

        /**
         * Return if there are any instant diffs
         * 
         * @return the instantDiffs
         */
        public boolean hasInstantDiffs()
        {
            // Null and an empty list both count as having no instant diffs.
            return instantDiffs != null && !instantDiffs.isEmpty();
        }

        /**
         * Get the instant diffs
         * 
         * @return the instantDiffs
         */
        public List<CompareDiffGroup> getInstantDiffs()
        {
            // Returns null when the result was built without instant diffs.
            return instantDiffs;
        }
    }
}

package com.inet.pdfc.generator.postcompare;

import com.inet.pdfc.generator.model.diff.AttributeDifference;
import com.inet.pdfc.model.PagedElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Common base of the post comparators.
 */
abstract public class BasePostComparator<T extends PagedElement> implements IPostComparator<T> {

    /**
     * Adds diff to diffs (creates this list if it is currently null)
     * @param diffs List, that may be null
     * @param diff element to add 
     * @return filled list
     */
    protected List<AttributeDifference<?>> addDiff( List<AttributeDifference<?>> diffs, AttributeDifference<?> diff ) {
        // Callers must keep the returned list, because a null argument is replaced by a new one.
        if( diffs == null ) {
            diffs = new ArrayList<>();
        }
        diffs.add( diff );
        return diffs;
    }

}

/*
 * Wraps a MatchedRegionComparator so that the elements of one replaced group are compared pair by
 * pair. The calls must come in order: startGroup with the elements in front of the group and the
 * result list, then addElementPair for each pair, then endGroup with the elements after the group.
 * The comparator puts the groups of pairs that differ into the list passed to startGroup.
 */
package com.inet.pdfc.generator.postcompare;

import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.PagedElement;

import java.io.Serializable;
import java.util.List;

/**
 * Splits a group of replaced elements into groups of the pairs that really differ, by comparing the pairs as matched
 * elements between the elements that bound the group.
 */
class BoundedSplitter implements Serializable
{
    private final MatchedRegionComparator comparator;

    /**
     * Create a splitter.
     * @param config the profile of the comparison
     */
    BoundedSplitter( IProfile config )
    {
        // One comparator serves every group; startGroup gives it a new context each time.
        comparator = new MatchedRegionComparator( config );
    }

    /**
     * Starts a group.
     * @param before1 the element in front of the group in the first document
     * @param before2 the element in front of the group in the second document
     * @param result receives the groups of the pairs that differ
     */
    void startGroup( PagedElement before1, PagedElement before2, List<CompareDiffGroup> result )
    {
        comparator.setContext( before1, before2, result );
    }

    /**
     * Compares the next pair of the group.
     * @param first the element of the first document
     * @param second the element of the second document
     */
    void addElementPair( DrawableElement first, DrawableElement second )
    {
        comparator.compareMatched( first, second );
    }

    /**
     * Ends the group.
     * @param after1 the element after the group in the first document
     * @param after2 the element after the group in the second document
     */
    void endGroup( PagedElement after1, PagedElement after2 )
    {
        comparator.endMatchedRegion( after1, after2 );
    }
}

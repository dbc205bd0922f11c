/*
 * Counts, for each parent container, how many times the owner has been added, and passes every add
 * and remove on to the parent itself. A parent leaves the map only when its count falls to zero,
 * and the depth is the sum of all counts. The map is transient and is rebuilt empty through
 * getCounts after deserialization.
 */
package com.inet.report;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A helper class that manages a set of reference counted parents, implementing the SectionItem interface.
 */
public class CountedReferenceSet implements SectionItem, Serializable {

    /**
     * Not serialized, so it is null after deserialization. Always access it through getCounts.
     */
    private transient HashMap<SectionContainer, Counter> counts = new HashMap<SectionContainer, Counter>();

    private SectionItem owner;

    /**
     * Create a new CountedReferenceSet with owner.
     *
     * @param owner the owner
     */
    public CountedReferenceSet( SectionItem owner ) {
        this.owner = owner;
    }

    private HashMap<SectionContainer, Counter> getCounts() {
        if( counts == null ) {
            counts = new HashMap<SectionContainer, Counter>();
        }
        return counts;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addParent( SectionContainer parent ) {
        Counter count = getCounts().get( parent );
        if( count == null ) {
            // The first add starts the count at 1. Each later add of the same parent increments
            // it.
            getCounts().put( parent, new Counter( 1 ) );
        } else {
            count.increment();
        }
        // addChild is called on every add, including repeated adds of the same parent.
        parent.addChild( owner );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getDepth() {
        int depth = 0;
        SectionContainer[] parents = getParents();
        for( int i = 0; i < parents.length; i++ ) {
            // The count is never null here, because the parents come from the map's own keys.
            // Example: parent A added twice and B once gives depth 3.
            Counter count = getCounts().get( parents[i] );
            depth += count.getValue();
        }
        return depth;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getParentCount() {
        // Counts distinct parents, not the total number of adds.
        return getCounts().size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SectionContainer[] getParents() {
        HashMap<SectionContainer, Counter> counts = getCounts();
        // The order follows HashMap iteration and is unspecified.
        return counts.keySet().toArray( new SectionContainer[counts.size()] );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeParent( SectionContainer parent ) {
        Counter count = getCounts().get( parent );
        // A parent not in the map is left untouched, but removeChild is still called on it.
        if( count != null && count.decrement() == 0 ) {
            getCounts().remove( parent );
        }
        // Automatically, the item is removed from the parent section
        parent.removeChild( owner );
    }

    /**
     * Sets every given parent to count 1 without calling addChild. Duplicate entries in the array
     * collapse into one entry.
     */
    void reset( SectionContainer[] parents ) {
        getCounts().clear();
        for( int i = 0; i < parents.length; i++ ) {
            SectionContainer parent = parents[i];
            getCounts().put( parent, new Counter( 1 ) );
        }
    }
}

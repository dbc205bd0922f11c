/*
 * Keeps one group name per (series, item) pair in a hash map, packing both indexes into one long
 * key, so that GroupNameLabelGenerator can fetch a name for each label.
 */
package com.inet.jfree.chart.labels;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the group names of the items of a chart, by series and item index.
 */
public class GroupNameValuesContainer {

    private final Map<Long, String> names = new HashMap<>();

    /**
     * Sets the group name of an item.
     * @param series the series index
     * @param item the item index
     * @param name the group name
     */
    public void setGroupName( int series, int item, String name ) {
        // The series fills the upper 32 bits and the item the lower 32. The mask stops a negative
        // item from sign-extending over the series bits, so every int pair gets its own key; e.g.
        // (1, 2) gives 0x100000002. Setting the same pair again replaces the name.
        names.put( Long.valueOf( ((long)series << 32) | (item & 0xFFFFFFFFL) ), name );
    }

    /**
     * Returns the group name of an item.
     * @param series the series index
     * @param item the item index
     * @return the name or null
     */
    public String getGroupName( int series, int item ) {
        // Uses the same packing as setGroupName; a pair that was never set returns null.
        return names.get( Long.valueOf( ((long)series << 32) | (item & 0xFFFFFFFFL) ) );
    }
}

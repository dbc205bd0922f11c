// Stand-in for the platform's class com.inet.lib.list.PairList (the maker's platform is not served by any registry).
package com.inet.lib.list;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;

/**
 * A list of pairs, in the order of adding; a pair can occur more than once.
 *
 * @param <K> the type of the first element of a pair
 * @param <V> the type of the second element of a pair
 */
public class PairList<K, V> extends ArrayList<Map.Entry<K, V>> {

    /**
     * Adds a pair.
     *
     * @param key the first element
     * @param value the second element
     */
    public void add( K key, V value ) {
        add( new AbstractMap.SimpleImmutableEntry<>( key, value ) );
    }
}

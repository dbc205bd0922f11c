package com.inet.lib.collections;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Map with string keys and int values.
 *
 */
public final class StringIntMap implements Serializable {

    private final static long serialVersionUID = -4536849052717251741L;

    /**
     * Returned for absent keys. put refuses it as a value, so a stored entry can never look
     * absent.
     */
    private final int NULL;

    /**
     * -1 is used to indicate, that no entry exists for the key.
     */
    public StringIntMap() {
        this( -1 );
    }

    /**
     *
     * @param nullvalue the value that indicates that no entry exists for a key
     */
    public StringIntMap( int nullvalue ) {
        NULL = nullvalue;
    }

    private Map map = new HashMap();

    /**
     * Maps the specified key to the specified value in this map.
     *
     * @param key
     *            the key.
     * @param value
     *            the value.
     * @return the old value of the key, or the NULL value if the key was not previously
     *         defined.
     */
    public final int put( String key, int value ) {
        // With the default of -1, put("a", -1) throws.
        if( value == NULL ) {
            throw new IllegalArgumentException( NULL + " is defined as NULL value" );
        }
        //value is not the NULL value, so get old value
        Integer oldvalue = (Integer)map.put( key, new Integer( value ) );
        if( oldvalue != null ) {
            return oldvalue.intValue();
        } else {
            return NULL;
        }
    }

    /**
     * Copies all of the mappings from the specified map to this map.
     *
     * @param m
     *            the Mapping to be stored in this map.
     */
    public final void putAll( StringIntMap m ) {
        // Entries are copied as they are, without the NULL check that put applies, and regardless
        // of m's own NULL value.
        map.putAll(m.map);
    }

    /**
     * Returns the value of the mapping with the specified key.
     *
     * @param key
     *            the key.
     * @return the value of the mapping with the specified key, or the NULL value if no
     *         mapping for the specified key is found.
     */
    public final int get( String key ) {
        Integer ret = (Integer)map.get( key );
        if( ret == null ) {
            return NULL;
        }
        return ret.intValue();
    }

    /**
     * Removes the mapping with the specified key from this map.
     *
     * @param key
     *            the key.
     * @return the value of the removed mapping, or the NULL value if no mapping
     *         for the specified key was found.
     */
    public final int remove( String key ) {
        Integer ret = (Integer)map.remove( key );
        if( ret == null ) {
            return NULL;
        }
        return ret.intValue();
    }

    /**
     * Returns an string[] of all keys, sorted.
     *
     * @return an array of keys.
     */
    public final String[] sortedKeys() {
        // Keys are copied into a new array, so sorting leaves the map unchanged. The order is
        // String's natural order, which is case sensitive.
        String[] keys = (String[])map.keySet().toArray( new String[0] );
        Arrays.sort( keys );
        return keys;
    }

}

/*
 * Maps char keys to non-negative int values in an open-addressing table of parallel arrays,
 * probing forward from key % length. The state of a slot comes from its value: NO_VALUE is empty,
 * REMOVED is a deleted entry, and anything else is live. put rehashes into a doubled table before
 * the load factor is reached, and remove leaves tombstones wherever a probe chain continues.
 * lowestKey and highestKey bound the live keys, so get and remove skip probing for keys outside
 * them.
 */
package com.inet.lib.collections;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * Optimized char to int map. This map can not handle negative keys or values.
 * <br>
 * The put operation returns NO_VALUE if the key was not in the map, otherwise the replaced value.
 */
public class CharIntMap {

    private static final long serialVersionUID = 1444595945391913849L;

    /**
     * Serves both as the empty-slot marker and as the result for a missing key. Because it and
     * REMOVED are negative, put rejects negative values, so no stored value can be mistaken for a
     * marker.
     */
    public static final int NO_VALUE = -1;

    private static final int REMOVED = -2;

    /**
     * Parallel to values; keys in slots whose value is NO_VALUE or REMOVED are leftovers.
     */
    char[] keys;

    int[] values;

    float loadFactor;

    /**
     * Counts live entries, not tombstones.
     */
    int size;

    /**
     * All live keys lie within lowestKey..highestKey. The range starts at 0..0, put only widens
     * it, and it is recomputed only when remove takes out an endpoint key.
     */
    int lowestKey;

    int highestKey;

    /**
     * Creates a new map with a default size of 15 and a 75% load factor.
     */
    public CharIntMap() {
        this( 15, 0.75F );
    }

    /**
     * maxLoad must be in 0.01..1. ORing the size with 0xF gives at least 15 slots; for example, 40
     * becomes 47.
     */
    public CharIntMap( int initialSize, float maxLoad ) {
        if( maxLoad < 0.01F || maxLoad > 1 ) {
            throw new IllegalArgumentException( "maxLoad out of range" );
        }
        if( initialSize < 1 ) {
            throw new IllegalArgumentException( "initial size out of range" );
        }
        initialSize = initialSize | 0xF;
        keys = new char[initialSize];
        values = new int[initialSize];
        // A new int array holds 0, which is a valid value, so every slot is marked empty first.
        resetValues();
        loadFactor = maxLoad;
    }

    private void resetValues() {
        if( values != null ) {
            for( int i = 0; i < values.length; i++ ) {
                values[i] = NO_VALUE;
            }
        }
    }

    private final void putEntries( char[] newKeys, int[] newValues ) {
        for( int i = 0; i < newKeys.length; i++ ) {
            char key = newKeys[i];
            int value = newValues[i];
            if( value != NO_VALUE && value != REMOVED ) {
                put( key, value );
            }
        }
    }

    /**
     * Remove all entries from the map.
     */
    public final void clear() {
        Arrays.fill( values, NO_VALUE );
        highestKey = 0;
        lowestKey = 0;
        size = 0;
    }

    public final int get( int key ) {
        // Keys outside the tracked range, including negative ints, return NO_VALUE without
        // probing.
        if( key < lowestKey || key > highestKey ) {
            return NO_VALUE;
        }

        int m = keys.length;
        int offset = key % m;

        for( int i = 0; i < m; i++ ) {
            int value = values[offset];
            // An empty slot ends the probe chain, because put stops at the first empty slot.
            if( value == NO_VALUE ) {
                return NO_VALUE;
            }
            if( keys[offset] == key ) {
                if( value == REMOVED ) {
                    return NO_VALUE;
                } else {
                    return value;
                }
            }
            offset = ( offset + 1 ) % m;
        }
        return NO_VALUE;
    }

    public final int[] getArray( Class<?> klass ) {
        return getArray( klass, 0 );
    }

    public final int[] getArray( Class<?> klass, int from ) {
        return getArray( klass, from, maxKey() );
    }

    /**
     * Returns a dense array indexed by key minus from, with NO_VALUE for gaps. klass must be
     * int.class for the cast to int[]. Returns null when the map is empty. Example: with 1=10 and
     * 3=30, getArray(int.class) runs from 0 to maxKey 3 and gives NO_VALUE, 10, NO_VALUE, 30.
     */
    public final int[] getArray( Class<?> klass, int from, int to ) {

        if( from > to ) {
            throw new IllegalArgumentException( from + " > " + to );
        }
        if( isEmpty() ) {
            return null;
        }
        int[] buffer = (int[])Array.newInstance( klass, to - from + 1 );
        int push = 0;
        for( int i = from; i <= to; i++ ) {
            buffer[push++] = get( i );
        }
        return buffer;
    }

    public final boolean isEmpty() {
        return size == 0;
    }

    public final int maxKey() {
        return highestKey;
    }

    public final int minKey() {
        return lowestKey;
    }

    /**
     * Associates the specified value with the specified key in this map.<br>
     * If the key was not in the map before, then NO_VALUE will be returned.<br>
     * If the key was already in the map, then the replaced value is returned.
     * 
     * @param key
     *            key
     * @param value
     *            value
     * @return the replaced value or NO_VALUE
     */
    public final int put( char key, int value ) {
        if( value < 0 ) {
            throw new IllegalArgumentException( "negative values are not allowed: " + value );
        }
        // The limit is (int)(loadFactor * length); with maxLoad 0.5 and 15 slots the table doubles
        // once 7 entries are present.
        if( size >= (int)( loadFactor * keys.length ) ) {
            rehash();
        }
        int m = keys.length;
        int offset = key % m;

        if( key < lowestKey ) {
            if( key < 0 ) {
                throw new IllegalArgumentException( "negative keys are not allowed: " + key );
            }
            lowestKey = key;
        }
        if( key > highestKey ) {
            highestKey = key;
        }
        // Remembers the first reusable slot but keeps scanning past tombstones until an empty
        // slot, so an existing entry for the key further along is replaced rather than duplicated.
        int free = -1;
        for( int i = 0; i < m; i++ ) {
            int value2 = values[offset];
            if( value2 == NO_VALUE || value2 == REMOVED ) {
                if( free < 0 ) {
                    free = offset;
                }
                if( value2 == NO_VALUE ) {
                    break;
                }
            } else if( keys[offset] == key ) {
                values[offset] = value;
                return value2;
            }
            offset = ( offset + 1 ) % m;
        }
        if( free >= 0 ) {
            keys[free] = key;
            values[free] = value;
            size++;
            return NO_VALUE;
        }
        // should never happen
        throw new IllegalStateException();
    }

    /**
     * Copy all entries of the given map into this map.
     * 
     * @param other
     *            map
     */
    public void putAll( CharIntMap other ) {
        // Reads the other map's arrays directly and skips its empty and removed slots; keys
        // already in this map are overwritten by put.
        putEntries( other.keys, other.values );
    }

    /**
     * Scans every slot for the smallest and largest live key, and resets both bounds to 0 when no
     * entries remain.
     */
    private final void updateBounds() {
        if( size == 0 ) {
            highestKey = 0;
            lowestKey = 0;
        } else {
            boolean first = true;
            for( int i = 0; i < keys.length; i++ ) {
                int key = keys[i];
                int value = values[i];
                if( value == NO_VALUE || value == REMOVED ) {
                    continue;
                }
                if( first ) {
                    first = false;
                    highestKey = key;
                    lowestKey = key;
                } else {
                    if( key < lowestKey ) {
                        lowestKey = key;
                    }
                    if( key > highestKey ) {
                        highestKey = key;
                    }
                }
            }
        }
    }

    /**
     * Keeps the old arrays aside, clears the count, and lets put rebuild size while it fills a
     * table of length*2|0xF, so 15 slots become 31.
     */
    private final void rehash() {
        char[] tmpKeys = keys;
        int[] tmpVals = values;
        int m = keys.length * 2 | 0xF;
        size = 0;
        keys = new char[m];
        values = new int[m];
        resetValues();
        putEntries( tmpKeys, tmpVals );
    }

    /**
     * Probes like get; returns the removed value, or NO_VALUE when the key is absent.
     */
    public final int remove( int key ) {
        if( key < lowestKey || key > highestKey ) {
            return NO_VALUE;
        }
        int m = keys.length;
        int offset = key % m;

        for( int i = 0; i < m; i++ ) {
            int value = values[offset];
            if( value == NO_VALUE ) {
                return NO_VALUE;
            }
            if( keys[offset] == key && value != REMOVED ) {
                int nextOffset = ( offset + 1 ) % m;
                int nextValue = values[nextOffset];
                // If the next slot is empty, no chain runs through this one, so it becomes fully
                // empty; otherwise a REMOVED tombstone keeps later probes going.
                values[offset] = nextValue == NO_VALUE ? NO_VALUE : REMOVED;
                size--;
                if( key == lowestKey || key == highestKey ) {
                    updateBounds();
                }
                return value == REMOVED ? NO_VALUE : value;
            }
            offset = ( offset + 1 ) % m;
        }
        return NO_VALUE;
    }

    @Override
    public final String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append( "[" );
        boolean empty = true;
        for( int i = 0; i < keys.length; i++ ) {
            int value = values[i];
            if( value == NO_VALUE || value == REMOVED ) {
                continue;
            }
            if( empty ) {
                empty = false;
            } else {
                sb.append( ",\n" );
            }
            sb.append( keys[i] ).append( '=' ).append( value );
        }
        sb.append( "]" );
        return sb.toString();
    }

    /**
     * Stream layout: the load factor, the live count, then one int key and one int value per live
     * entry, in slot order.
     */
    public final void writeExternal( ObjectOutput out ) throws IOException {
        out.writeFloat( loadFactor );
        out.writeInt( size );
        for( int i = 0; i < keys.length; i++ ) {
            char key = keys[i];
            int val = values[i];
            if( val == NO_VALUE || val == REMOVED ) {
                continue;
            }
            out.writeInt( key );
            out.writeInt( val );
        }
    }

    public final void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {
        loadFactor = in.readFloat();
        int count = in.readInt();
        // Sizes the table to hold the count under the load factor: 100 entries at 0.75 give 133,
        // which ORed with 0xF becomes 143 slots.
        int initialSize = (int)( count / loadFactor ) | 0xF;
        keys = new char[initialSize];
        values = new int[initialSize];
        resetValues();
        for( int i = 0; i < count; i++ ) {
            // keys are written as ints by writeExternal
            char key = (char)in.readInt();
            int value = in.readInt();
            put( key, value );
        }
    }

    public final int size() {
        return size;
    }

    /**
     * Returns the backing key array itself, including slots that hold no entry.
     */
    public final char[] getKeys() {
        return keys;
    }

}

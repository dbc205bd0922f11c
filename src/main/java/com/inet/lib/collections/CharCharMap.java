/*
 * Stores char-to-char mappings in an open-addressing hash table made of two parallel arrays. The
 * state of a slot is read only from its value: NULL_VAL means empty, REMOVED marks a deleted entry
 * that probes must step over, and any other value is a live entry. Each lookup starts at key %
 * table length and probes forward, wrapping around the end. put grows the table before it reaches
 * the load factor, and rehash re-inserts the live entries through put. lowestKey and highestKey
 * bound all live keys, so get and remove can reject a key outside that range without probing.
 */
package com.inet.lib.collections;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * Optimized char to char map. This map can not handle negative keys.
 * <br>
 * The put operation returns NULL_VAL if the key was not in the map, otherwise the replaced value.
 */
public class CharCharMap {

    private static final long serialVersionUID = 1444595945391913849L;

    /**
     * Returned for a missing key and stored in a slot to mark it empty, so a probe that reaches it
     * stops there.
     */
    public static final char NULL_VAL = 0xFFFF;

    /**
     * Tombstone left by remove, so that probes for keys placed further along the chain keep going
     * instead of stopping at the freed slot.
     */
    private static final char REMOVED = 0xFFFE;

    /**
     * Slot i holds a live entry only when values[i] is neither NULL_VAL nor REMOVED; keys in other
     * slots are leftovers and are ignored.
     */
    char[] keys;

    char[] values;

    float loadFactor;

    /**
     * Counts live entries only; tombstones are not counted toward the rehash threshold.
     */
    int size;

    /**
     * Every live key lies between lowestKey and highestKey. The range starts at 0..0, put only
     * widens it, and remove recomputes it only when an endpoint key leaves, so the range can be
     * wider than the keys present.
     */
    int lowestKey;

    int highestKey;

    /**
     * Creates a new map with a default size of 15 and a 75% load factor.
     */
    public CharCharMap() {
        this( 15, 0.75F );
    }

    /**
     * maxLoad must lie in 0.01..1. The size is ORed with 0xF, so the table has at least 15 slots:
     * 1 gives 15 and 20 gives 31.
     */
    public CharCharMap( int initialSize, float maxLoad ) {
        if( maxLoad < 0.01F || maxLoad > 1 ) {
            throw new IllegalArgumentException( "maxLoad out of range" );
        }
        if( initialSize < 1 ) {
            throw new IllegalArgumentException( "initial size out of range" );
        }
        initialSize = initialSize | 0xF;
        keys = new char[initialSize];
        values = new char[initialSize];
        // A new char array holds 0 in every slot, and 0 would read as a stored value, so every
        // slot is set to NULL_VAL first.
        resetValues();
        loadFactor = maxLoad;
    }

    private void resetValues() {
        if( values != null ) {
            for( int i = 0; i < values.length; i++ ) {
                values[i] = NULL_VAL;
            }
        }
    }

    /**
     * Copies only live entries, and goes through put so that each key lands at its probe position
     * for the current table length.
     */
    private final void putEntries( char[] newKeys, char[] newValues ) {
        for( int i = 0; i < newKeys.length; i++ ) {
            char key = newKeys[i];
            char value = newValues[i];
            if( value != NULL_VAL && value != REMOVED ) {
                put( key, value );
            }
        }
    }

    /**
     * Remove all entries from the map.
     */
    public final void clear() {
        // Setting every value to NULL_VAL empties all slots; the stale keys are ignored because
        // emptiness is read from the values.
        Arrays.fill( values, NULL_VAL );
        highestKey = 0;
        lowestKey = 0;
        size = 0;
    }

    public final char get( char key ) {
        if( key < lowestKey || key > highestKey ) {
            return NULL_VAL;
        }

        int m = keys.length;
        int offset = key % m;

        for( int i = 0; i < m; i++ ) {
            char value = values[offset];
            // An empty slot ends the probe chain, because put would have stored the key here or
            // earlier.
            if( value == NULL_VAL ) {
                return NULL_VAL;
            }
            if( keys[offset] == key ) {
                if( value == REMOVED ) {
                    return NULL_VAL;
                } else {
                    return value;
                }
            }
            offset = ( offset + 1 ) % m;
        }
        return NULL_VAL;
    }

    public final char[] getArray( Class klass ) {
        return getArray( klass, 0 );
    }

    public final char[] getArray( Class klass, int from ) {
        return getArray( klass, from, maxKey() );
    }

    /**
     * Builds a dense array indexed by key minus from, with NULL_VAL for keys that have no entry.
     * klass must be char.class, or the cast to char[] fails. Returns null for an empty map.
     * Example: with 2='a' and 4='b', getArray(char.class, 2) gives length 3: 'a', NULL_VAL, 'b'.
     */
    public final char[] getArray( Class klass, int from, int to ) {

        if( from > to ) {
            throw new IllegalArgumentException( from + " > " + to );
        }
        if( isEmpty() ) {
            return null;
        }
        char[] buffer = (char[]) Array.newInstance( klass, to - from + 1 );
        int push = 0;
        for( int i = from; i <= to; i++ ) {
            buffer[push++] = get( (char) i );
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
     * If the key was not in the map before, then NULL_VAL will be returned.<br>
     * If the key was already in the map, then the replaced value is returned.
     * 
     * @param key
     *            key
     * @param value
     *            value
     * @return the replaced value or NULL_VAL
     */
    public final int put( char key, char value ) {
        if( value < 0 ) {
            throw new IllegalArgumentException( "negative values are not allowed: " + value );
        }
        // Grows the table before inserting. With the default 15 slots and 0.75 the limit is
        // (int)11.25 = 11, so the put that finds 11 entries first doubles the table to 15*2|0xF =
        // 31 slots.
        if( size >= (int)( loadFactor * keys.length ) ) {
            rehash();
        }
        int m = keys.length;
        int offset = key % m;

        // The bounds widen before the slot search. The code below always either stores the key or
        // throws.
        if( key < lowestKey ) {
            if( key < 0 ) {
                throw new IllegalArgumentException( "negative keys are not allowed: " + key );
            }
            lowestKey = key;
        }
        if( key > highestKey ) {
            highestKey = key;
        }
        // free keeps the first empty or tombstone slot, but the scan goes on past tombstones until
        // it reaches an empty slot, so a key stored further along is replaced instead of
        // duplicated. Example: if slot 3 is REMOVED and slot 4 holds the key, slot 4 is updated;
        // if slot 4 were NULL_VAL, the key would go into slot 3.
        int free = -1;
        for( int i = 0; i < m; i++ ) {
            char value2 = values[offset];
            if( value2 == NULL_VAL || value2 == REMOVED ) {
                if( free < 0 ) {
                    free = offset;
                }
                if( value2 == NULL_VAL ) {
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
            return NULL_VAL;
        }
        // should never happen
        throw new IllegalStateException( "put " + key + ":" + value + " failed" );
    }

    /**
     * Copy all entries of the given map into this map.
     * 
     * @param other
     *            map
     */
    public void putAll( CharCharMap other ) {
        putEntries( other.keys, other.values );
    }

    /**
     * Scans every slot for the smallest and largest live key; with no entries, both bounds return
     * to 0.
     */
    private final void updateBounds() {
        if( size == 0 ) {
            highestKey = 0;
            lowestKey = 0;
        } else {
            boolean first = true;
            for( int i = 0; i < keys.length; i++ ) {
                int key = keys[i];
                char value = values[i];
                if( value == NULL_VAL || value == REMOVED ) {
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
     * The old arrays are kept aside while size restarts at 0, and put counts the entries again as
     * it fills the doubled, empty table. The bounds stay as they were, because the same keys are
     * re-inserted.
     */
    private final void rehash() {
        char[] tmpKeys = keys;
        char[] tmpVals = values;
        int m = keys.length * 2 | 0xF;
        size = 0;
        keys = new char[m];
        values = new char[m];
        resetValues();
        putEntries( tmpKeys, tmpVals );
    }

    /**
     * Probes the same way get does. The freed slot becomes NULL_VAL when the next slot is empty,
     * because no chain can pass through it then; otherwise it becomes REMOVED so that chains
     * continue.
     */
    public final int remove( int key ) {
        if( key < lowestKey || key > highestKey ) {
            return NULL_VAL;
        }
        int m = keys.length;
        int offset = key % m;

        for( int i = 0; i < m; i++ ) {
            char value = values[offset];
            if( value == NULL_VAL ) {
                return NULL_VAL;
            }
            if( keys[offset] == key && value != REMOVED ) {
                int nextOffset = ( offset + 1 ) % m;
                char nextValue = values[nextOffset];
                values[offset] = nextValue == NULL_VAL ? NULL_VAL : REMOVED;
                size--;
                // Only removing an endpoint key can narrow the range, so the full scan runs only
                // then.
                if( key == lowestKey || key == highestKey ) {
                    updateBounds();
                }
                return value == REMOVED ? NULL_VAL : value;
            }
            offset = ( offset + 1 ) % m;
        }
        return NULL_VAL;
    }

    @Override
    public final String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append( "[" );
        boolean empty = true;
        for( int i = 0; i < keys.length; i++ ) {
            char value = values[i];
            if( value == NULL_VAL || value == REMOVED ) {
                continue;
            }
            if( empty ) {
                empty = false;
            } else {
                sb.append( ",\n" );
            }
            sb.append( keys[i] ).append( '=' ).append( (int) value );
        }
        sb.append( "]" );
        return sb.toString();
    }

    /**
     * Writes the load factor, then the live count, then each live entry as an int key and an int
     * value in slot order; the number of pairs equals size.
     */
    public final void writeExternal( ObjectOutput out ) throws IOException {
        out.writeFloat( loadFactor );
        out.writeInt( size );
        for( int i = 0; i < keys.length; i++ ) {
            char key = keys[i];
            char val = values[i];
            if( val == NULL_VAL || val == REMOVED ) {
                continue;
            }
            out.writeInt( key );
            out.writeInt( val );
        }
    }

    public final void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {
        loadFactor = in.readFloat();
        int count = in.readInt();
        // Sizes the table so the count fits below the load factor: 20 entries at 0.75 give
        // (int)26.67 = 26, which ORed with 0xF becomes 31 slots.
        int initialSize = (int)( count / loadFactor ) | 0xF;
        keys = new char[initialSize];
        values = new char[initialSize];
        resetValues();
        for( int i = 0; i < count; i++ ) {
            // keys and values are written as ints by writeExternal
            char key = (char)in.readInt();
            char value = (char)in.readInt();
            put( key, value );
        }
    }

    public final int size() {
        return size;
    }

    /**
     * Returns the backing key array itself, including slots that hold no entry; a later rehash
     * replaces the field with a new array.
     */
    public final char[] getKeys() {
        return keys;
    }

    public final boolean contains( char key ) {
        return get( key ) != NULL_VAL;
    }

}

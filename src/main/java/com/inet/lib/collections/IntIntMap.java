package com.inet.lib.collections;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

/**
 * Hash table based map from char keys to int values with a load factor of 0.75.
 * Slots that hold the default value are treated as empty, so the default value
 * can not be stored as a value.
 * <P>
 * 
 * <b>Note that this implementation is not synchronized.</b>
 */
public class IntIntMap implements Externalizable {

    private static final long serialVersionUID = -3952263210728105416L;

    /**
     * Doubles as the empty-slot marker. It is not written to the stream; a map read back has the
     * value -1 of the no-argument constructor, so only a map written with -1 reads back the same.
     */
    private final int defaultValue;

    /**
     * Keys are stored as chars, so get can only find keys from 0 to 65535. A negative key gives a
     * negative index.
     */
    char[] keys;

    int[] values;

    int size;

    /**
     * Constructs an empty <tt>IntIntMap</tt> with an initial capacity of 15
     * and the default value -1, as needed to read a map back from a stream.
     */
    public IntIntMap() {
        this( -1 );
    }

    /**
     * Constructs an empty <tt>IntIntMap</tt> with an initial capacity of 15
     * and the specified default value.
     * 
     * @param defaultValue
     *            value for no mapping
     */
    public IntIntMap( int defaultValue ) {
        this( 15, defaultValue );
    }

    /**
     * Constructs an empty <tt>IntIntMap</tt> with the specified initial
     * capacity and the specified default value.
     * 
     * @param initialCapacity
     *            The initial capacity.
     * @param defaultValue
     *            value for no mapping
     */
    public IntIntMap( int initialCapacity, int defaultValue ) {
        super();
        if( initialCapacity < 1 ) {
            throw new IllegalArgumentException( "initial size out of range" );
        }
        // Sets the low four bits, so the capacity is at least 15. For example, 20 becomes 31.
        initialCapacity = initialCapacity | 0xF;
        keys = new char[initialCapacity];
        values = new int[initialCapacity];
        this.defaultValue = defaultValue;
        // Every slot starts empty, meaning it holds defaultValue.
        Arrays.fill( values, defaultValue );
    }

    private final void putEntries( char[] newKeys, int[] newValues ) {
        for( int i = 0; i < newKeys.length; i++ ) {
            int value = newValues[i];
            // Slots holding defaultValue are empty and are skipped.
            if( value != defaultValue ) {
                put( newKeys[i], value );
            }
        }
    }

    /**
     * Removes all the mappings from this map. The map will be empty after this
     * call.
     */
    public final void clear() {
        size = 0;
        Arrays.fill( keys, (char)0 );
        Arrays.fill( values, defaultValue );
    }

    /**
     * Returns the value to which the specified key is mapped, or the default
     * value if the map contains no mapping for this key.
     * 
     * @param key
     *            the key whose associated value is to be returned
     * @return the value to which this map maps the specified key, or the
     *         default value if the map contains no mapping for this key
     */
    public final int get( int key ) {
        int len = keys.length;
        int i = key % len;
        // len counts the slots still to visit, so a full table ends the loop after one round.
        while( len > 0 ) {
            // An empty slot whose leftover key matches still holds defaultValue, so checking the
            // key first gives the same result.
            if( keys[i] == key ) {
                return values[i];
            }
            // If we find an empty slot, we know that the key is not there
            if( values[i] == defaultValue ) {
                break;
            }
            // go to next element
            if( ++i >= keys.length ) {
                i = 0;
            }
            len--;
        }
        // in all other cases return the default value
        return defaultValue;
    }

    public final boolean isEmpty() {
        return size == 0;
    }

    /**
     * Associates the specified value with the specified key in this map. If
     * the map previously contained a mapping for this key, the old value is
     * replaced.
     * 
     * @param key
     *            the key
     * @param value
     *            the value to be associated with the specified key
     * 
     * @return the previous value associated with <tt>key</tt>, or the
     *         default value if there was no mapping for <tt>key</tt>.
     */
    public final int put( char key, int value ) {
        // The load limit is fixed at 0.75. With 15 slots, the 12th new key grows the table first.
        if( size >= (int)( 0.75F * keys.length ) ) {
            rehash();
        }
        int m = keys.length;
        int offset = key % m;
        for( int i = 0; i < m; i++ ) {
            int value2 = values[offset];
            if( value2 == defaultValue ) {
                keys[offset] = key;
                values[offset] = value;
                size++;
                return defaultValue;
            }
            if( keys[offset] == key ) {
                values[offset] = value;
                return value2;
            }
            offset = ( offset + 1 ) % m;
        }
        // should never happen
        throw new IllegalStateException();
    }

    private final void rehash() {
        char[] tmpKeys = keys;
        int[] tmpVals = values;
        // 15 slots grow to 31, and 31 grow to 63.
        int m = keys.length * 2 | 0xF;
        keys = new char[m];
        values = new int[m];
        size = 0;
        Arrays.fill( values, defaultValue );
        putEntries( tmpKeys, tmpVals );
    }

    @Override
    public final String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append( "[" );
        boolean empty = true;
        for( int i = 0; i < keys.length; i++ ) {
            int value = values[i];
            if( value == defaultValue ) {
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

    @Override
    public final void writeExternal( ObjectOutput out ) throws IOException {
        // Layout is the count, then each live entry as a 2-byte char key and an int value.
        // CharIntMap writes its keys as ints instead.
        out.writeInt( size );
        for( int i = 0; i < keys.length; i++ ) {
            char key = keys[i];
            int val = values[i];
            if( val != defaultValue ) {
                out.writeChar( key );
                out.writeInt( val );
            }
        }
    }

    @Override
    public final void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {
        int count = in.readInt();
        // Uses the same 0.75 limit as put. For example, 20 entries give 26 | 15 = 31 slots.
        int initialSize = (int)( count / 0.75F ) | 0xF;
        keys = new char[initialSize];
        values = new int[initialSize];
        Arrays.fill( values, defaultValue );
        for( int i = 0; i < count; i++ ) {
            // Keys are read with readChar, to match writeChar in writeExternal.
            char key = in.readChar();
            int value = in.readInt();
            put( key, value );
        }
    }

    public final int size() {
        return size;
    }

    public final char[] getKeys() {
        return keys;
    }

    /**
     * Keys are returned in slot order, not in sorted order.
     */
    public final char[] getPresentKeys() {
        char[] newKeys = new char[size];
        int nextKey = 0;
        for( int i = 0; i < keys.length; i++ ) {
            if( values[i] != defaultValue ) {
                // Only slots that hold a value other than defaultValue are counted.
                // This check stops writing past size.
                if( nextKey == size ) {
                    throw new RuntimeException( "out of bounds " + nextKey + " : " + size );
                }
                newKeys[nextKey++] = keys[i];
            }
        }
        return newKeys;
    }

}

/*
 * Keeps chars in a growable array with a separate count; slots from count to the end of the array
 * are spare capacity and are zeroed when elements leave. Growth goes through
 * ObjectList.newCapacity, which is given the needed count, the current length and
 * capacityIncrement. None of the methods synchronize; getLock hands out an object that callers can
 * lock around shared use. Elements are handed out as int or Integer values.
 */
package com.inet.lib.collections;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

/**
 * A list of char values. This is not a full implementation of List, because it
 * handles the elements as value objects.
 */
public class CharList implements Cloneable {

    private char[] data;

    /**
     * Passed unchanged to ObjectList.newCapacity; the shorter constructors set it to 0.
     */
    private int capacityIncrement;

    private int count;

    private final Object lock = new Object();

    /**
     * Constructs an instance with capacity 10
     */
    public CharList() {
        this( 10 );
    }

    /**
     * The Vector must hold Integer elements; each is narrowed through short, so -1 becomes 0xFFFF.
     */
    public CharList( Vector v ) {
        this( v.size() );
        for( int i = 0; i < v.size(); i++ ) {
            data[i] = (char)( (Integer)v.elementAt( i ) ).shortValue();
        }
        count = v.size();
    }

    public CharList( CharList list ) {
        this( list.size() );
        System.arraycopy( list.data, 0, data, 0, list.count );
        count = list.count;
    }

    public CharList( int initialCapacity ) {
        this( initialCapacity, 0 );
    }

    public CharList( int initialCapacity, int capacityIncrement ) {
        data = new char[initialCapacity];
        this.capacityIncrement = capacityIncrement;
    }

    /**
     * Only the upper bound is checked here; a negative index fails on the array access.
     */
    public final int elementAt( int index ) {
        if( index < count ) {
            return data[index];
        }
        throw new ArrayIndexOutOfBoundsException( index );
    }

    /**
     * A capacity below count drops the trailing elements: 5 elements with capacity 3 keep the
     * first 3. A new array is made only when the length actually changes.
     */
    public final void setCapacity( int capacity ) {
        if( capacity < count ) {
            count = capacity;
        }
        if( capacity != data.length ) {
            char[] buffer = new char[capacity];
            System.arraycopy( data, 0, buffer, 0, count );
            data = buffer;
        }
    }

    private final void ensureCapacity( int newCount ) {
        int capacity = ObjectList.newCapacity( newCount, data.length, capacityIncrement );
        if( capacity != data.length ) {
            setCapacity( capacity );
        }
    }

    /**
     * Only a full array triggers a capacity check.
     */
    public final void add( char c ) {
        if( count >= data.length ) {
            ensureCapacity( count + 1 );
        }
        data[count] = c;
        count++;
    }

    /**
     * index may equal count, which appends; the tail starting at index moves right by one.
     */
    public final void insert( char c, int index ) {
        if( index > count ) {
            throw new ArrayIndexOutOfBoundsException( index );
        }
        ensureCapacity( count + 1 );
        System.arraycopy( data, index, data, index + 1, count - index );
        data[index] = c;
        count++;
    }

    /**
     * Shifts the tail left and clears the freed last slot; index is not checked against count.
     */
    public final int removeAt( int index ) {
        char c = data[index];
        if( index < count - 1 ) {
            System.arraycopy( data, index + 1, data, index, count - index - 1 );
        }
        count--;
        data[count] = 0;
        return c;
    }

    public final int size() {
        return count;
    }

    /**
     * Clears the elements past the new size, so growing back later shows zeros rather than old
     * chars.
     */
    public final void setSize( int size ) {
        for( int i = size; i < count; i++ ) {
            data[i] = 0;
        }
        ensureCapacity( size );
        count = size;
    }

    public final void clear() {
        setSize( 0 );
    }

    public final void writeExternal( ObjectOutput out ) throws IOException {
        out.writeInt( count );
        for( int i = 0; i < count; i++ ) {
            out.writeInt( data[i] );
        }
    }

    /**
     * Reuses the array when it is large enough; slots past count keep whatever they held.
     */
    public final void readExternal( ObjectInput in ) throws IOException {
        count = in.readInt();
        if( data.length < count ) {
            data = new char[count];
        }
        for( int i = 0; i < count; i++ ) {
            // elements are written as ints by writeExternal
            data[i] = (char)in.readInt();
        }
    }

    public final int indexOf( char c ) {
        for( int i = 0; i < count; i++ ) {
            if( c == data[i] ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes only the first occurrence, and does nothing when c is absent.
     */
    public final void remove( char c ) {
        int index = indexOf( c );
        if( index < 0 ) {
            return;
        }
        removeAt( index );
    }

    public final Vector toVector() {
        Vector v = new Vector( count );
        for( int i = 0; i < count; i++ ) {
            v.addElement( new Integer( data[i] ) );
        }
        return v;
    }

    public final boolean contains( char c ) {
        return indexOf( c ) >= 0;
    }

    public final int[] toIntArray() {
        return copyTo( new int[count] );
    }

    /**
     * The given array is reused only when its length equals count; otherwise a new one is
     * returned, so callers must use the result.
     */
    public final int[] copyTo( int[] copy ) {
        if( copy == null || copy.length != count ) {
            copy = new int[count];
        }
        for( int i = 0; i < count; i++ ) {
            copy[i] = data[i];
        }
        return copy;
    }

    /**
     * Copy the char values to an Integer array.
     * 
     * @param copy
     *            target array, must have the size of this list
     */
    public final void copyTo( Integer[] copy ) {
        if( copy == null || copy.length != count ) {
            throw new RuntimeException();
        }
        for( int i = 0; i < count; i++ ) {
            copy[i] = Integer.valueOf( data[i] );
        }
    }

    public final void addAll( CharList list ) {
        ensureCapacity( count + list.count );
        System.arraycopy( list.data, 0, data, count, list.count );
        count += list.count;
    }

    public final void set( char c, int index ) {
        if( index < count ) {
            data[index] = c;
            return;
        }
        throw new ArrayIndexOutOfBoundsException( index );
    }

    /**
     * On an empty list this reads index -1 and throws ArrayIndexOutOfBoundsException.
     */
    public final int last() {
        return data[count - 1];
    }

    @Override
    public final Object clone() {
        CharList list = null;
        try {
            list = (CharList)super.clone();
        } catch( CloneNotSupportedException ex ) {
            // should not happen
            throw new IllegalStateException();
        }
        // The data array is copied so that the clone does not share elements; the lock object is
        // shared, because super.clone copies the field reference.
        list.data = data.clone();
        return list;
    }

    public final boolean isEmpty() {
        return count == 0;
    }

    public final Object getLock() {
        return lock;
    }

    @Override
    public final String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append( '(' );
        for( int i = 0; i < count; i++ ) {
            if( i > 0 ) {
                buffer.append( ',' ).append( ' ' );
            }
            buffer.append( data[i] );
        }
        buffer.append( ')' );
        return buffer.toString();
    }

    public final Object boxedAt( int index ) {
        return new Integer( elementAt( index ) );
    }
}

package com.inet.lib.collections;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

/**
 * Extract of the java.util.Vector class as a memory efficient data storage.
 * The elements can not accessed directly.
 * To get optimal performance you have to set the capacity at the initial size.
 *
 */
@Deprecated
public final class ObjectList implements Externalizable, Cloneable {

    private static final long serialVersionUID = 2840624267663061091L;

    /**
     * No method in this class synchronizes on this object, so threads sharing the list must lock
     * on it themselves through getLock. A clone shares the same lock object.
     */
    private final Object lock = new Object();

    /**
     * Slots 0 to count-1 hold the elements. elements.length is the capacity and is never below
     * count.
     */
    private Object[] elements;

    private int count;

    /**
     * A positive value grows the capacity in fixed steps. Zero or a negative value doubles it
     * instead.
     */
    private int capacityIncrement;

    /**
     * 10 as default size
     *
     * @see #ObjectList(int size)
     */
    public ObjectList() {
        this( 10 );
    }

    /**
     * Creates an list element from an vector
     *
     * @param vector the source vector
     */
    public ObjectList( Vector vector ) {
        this( vector.size() );
        // The array was sized to exactly vector.size(), so copyInto fits.
        vector.copyInto( elements );
        count = vector.size();
    }

    /**
     * Creates an list element from an other list
     *
     * @param list the source list
     */
    public ObjectList( ObjectList list ) {
        this( list.size() );

        // Only the used slots are copied, so the new list's capacity equals the source's size, not
        // its capacity.
        System.arraycopy( list.elements, 0, elements, 0, list.count );
        count = list.count;
    }

    /**
     * Creates an empty list with a specified lenght. The capacity is doubled when it must grow.
     *
     * @param size the initial size of the array.
     * @see #ObjectList(int size, int capacityIncrement)
     */
    public ObjectList( int size ) {
        this( size, 0 );
    }

    /**
     * Creates an new list with the specified elements and specified increasement.
     *
     * @param size              the initial size of the array
     * @param capacityIncrement the increment of the list by adding new elements. 0 doubles the capacity instead.
     */
    public ObjectList( int size, int capacityIncrement ) {
        // A size of 0 is accepted. The first growth then starts from 1 before doubling.
        elements = new Object[size];
        this.capacityIncrement = capacityIncrement;
    }

    /**
     * Returns the component at the specified index
     *
     * @param index the index to get the component from
     * @return the Object at the specified index
     */
    public final Object elementAt( int index ) {
        // Only the upper bound is checked here. A negative index still fails with
        // ArrayIndexOutOfBoundsException on the array access.
        if( index < count ) {
            return elements[index];
        }
        throw new ArrayIndexOutOfBoundsException( index );
    }

    /**
     * Sets the capacity of this vector to be the specified size. If the
     * current capacity exceeds this limit, the elements which overify
     * this size are discarded. Otherwise, the capacity of
     * the vector is set to be the specified size.
     *
     * @param newCapacity the new size o
     * @see #size()
     */
    public final void setCapacity( int newCapacity ) {
        // count is lowered first so the copy below moves no more elements than the new array can
        // hold.
        if( newCapacity < count ) { // its smaler, so we need
            // to shrink the number of objects
            // in the vector.
            count = newCapacity;
        }

        // An equal capacity keeps the current array, and no copy is made.
        if( newCapacity != elements.length ) { // shrink ot grow the Array now.
            Object[] newData = new Object[newCapacity];
            System.arraycopy( elements, 0, newData, 0, count );//elements.length is the old Capacity!
            elements = newData;
        }
    }

    /**
     * Ensures that new elements can at least be inserted into the vector.
     * expands the capacity, if necessary.
     *
     * @param newcount the size, if its larger than the current size,
     *                 we'll expand the capacity of this vector.
     * @see #newCapacity
     */
    private final void ensureCapacity( int newcount ) {
        // newCapacity can also return a smaller value for very large arrays, so this call may
        // shrink as well as grow.
        int newCapacity = newCapacity( newcount, elements.length, capacityIncrement );
        if( newCapacity != elements.length ) {
            setCapacity( newCapacity );
        }
    }

    /**
     * Util method to calculate the new capacity of an vector.
     *
     * @see #ensureCapacity
     */
    public static final int newCapacity( int newcount, int length, int capacityIncrement ) {
        // Length 10 and newcount 11 give 20 when doubling, or 14 with an increment of 4. Length 0
        // starts at 1, so newcount 5 gives 8.
        if( newcount > length ) {
            if( capacityIncrement > 0 ) { // use increase field.
                do {
                    length += capacityIncrement;
                } while( length < newcount );
            } else { // add more space
                if( length == 0 ) {
                    length = 1;
                }
                do {
                    length *= 2; // duplicate the size
                } while( length < newcount );
            }
        } else if( length > 100000 ) {
            // Shrinking applies only above 100000 slots when less than half is needed. Length
            // 300000 and newcount 100000 give 200000 when doubling, or 100000 plus the increment.
            if( length > 2 * newcount ) { // far more space than needed, shrink
                if( capacityIncrement > 0 ) {
                    length = newcount + capacityIncrement;
                } else {
                    length = newcount * 2;
                }
            }
        }
        return length;
    }

    /**
     * Appends the specified component to the end of this vector,
     * increasing its size by one. The capacity of this vector is
     * increased if its size becomes bigger than its capacity.
     *
     * @param obj the object do added
     * @see #insertElementAt
     */
    public final void addElement( Object obj ) {
        // The call is skipped while there is room, which keeps plain appends cheap.
        if( count >= elements.length ) {
            ensureCapacity( count + 1 );
        }
        elements[count] = obj;
        count++;
    }

    /**
     * Inserts the specified component at the specified index in this
     * vector. The size is increaseing by one.
     *
     * @throws ArrayIndexOutOfBoundsException if the index was invalid
     * @see #addElement
     */
    public final void insertElementAt( Object obj, int index ) {
        // index == count is allowed and appends at the end.
        if( index > count ) {
            throw new ArrayIndexOutOfBoundsException( index );
        }

        // Capacity must be raised before the shift, which writes one slot past the current last
        // element.
        ensureCapacity( count + 1 );

        // System.arraycopy handles overlapping ranges in one array as if through a temporary copy,
        // so shifting right by one keeps every element.
        System.arraycopy( elements, index, elements, index + 1, count - index );

        elements[index] = obj;
        count++;
    }

    /**
     * Removes the element at the specified position in this vector, size
     * is decreasing by one.
     *
     * @param pos the position to remove the object from
     * @return the removed element
     * @throws ArrayIndexOutOfBoundsException if the index was invalid
     */
    public final Object removeElementAt( int pos ) {
        if( pos >= count ) {
            throw new ArrayIndexOutOfBoundsException( pos );
        }
        // Read before the shift, which overwrites this slot.
        Object obj = elements[pos];

        if( pos < count - 1 ) {
            System.arraycopy( elements, pos + 1, elements, pos, count - pos - 1 );
        }
        // After the shift the old last slot holds a second reference. Clearing it keeps unused
        // slots null.
        elements[--count] = null; // Let gc do it's work

        return obj;
    }

    /**
     * Returns the size of the vector.
     *
     * @return an element number of the vector
     */
    public final int size() {
        return count;
    }

    /**
     * Sets the size of the vector to the new value, elements are discarded
     * by using this methods.
     *
     * @param newsize the new size of the vector
     */
    public final void setSize( int newsize ) {
        // Dropped slots are cleared so the list keeps no references beyond newsize.
        for( int I = newsize; I < count; I++ ) // free elements.
        {
            elements[I] = null;
        }

        // Capacity follows the growth rule here, so a large list can shrink. Clearing a list of
        // 200000 slots leaves capacity 0 when doubling, or capacityIncrement slots otherwise.
        ensureCapacity( newsize );

        count = newsize; // Make the change
    }

    /**
     * Removes all Objects from the list
     */
    public final void clear() {
        setSize( 0 );
    }

    /**
     * Saves the content of the vector to an <code>ObjectOutput</code>.
     *
     * @param output the stream to store the data to
     * @throws IOExcpetion if something is wrong with the stream
     */
    @Override
    public final void writeExternal( ObjectOutput output ) throws IOException {
        // Stream format is the element count as an int, then each element as an object.
        // readExternal reads them in the same order.
        output.writeInt( count );
        for( int I = 0; I < count; I++ ) {
            output.writeObject( elements[I] );
        }
    }

    /**
     * Reads the content of the vector from an <code>ObjectInput</code>.
     *
     * @param input the stream to load the data from
     * @throws IOExcpetion if something is wrong with the stream
     */
    @Override
    public final void readExternal( ObjectInput input ) throws IOException, ClassNotFoundException {
        // The existing array is kept when it is large enough. Only a too small one is replaced, by
        // one of exactly count slots.
        count = input.readInt();
        if( elements.length < count ) {
            elements = new Object[count];
        }
        for( int I = 0; I < count; I++ ) {
            elements[I] = input.readObject();
        }
    }

    /**
     * Returns the index of the component, if the component exists in the vector.
     * We use the equals method to chechk if we wwwwgot the element, so the first element
     * which is equal to the given object will be returned.
     *
     * @param object The object to look for in the vector.
     * @return The index if the component exists, otherwise -1.
     */
    public final int indexOf( Object object ) {
        // null is never reported as found, even if the list holds null elements.
        if( object == null ) {
            return -1;
        }
        for( int I = 0; I < elements.length; I++ ) {
            if( object.equals( elements[I] ) ) {
                return I;
            }
        }
        return -1;
    }

    /**
     * Removes the element from the vector, if the element is part of
     * the vector.
     *
     * @param object the object to be removed from the list.
     * @return true of false if we removed a value at all.
     * @see #indexOf
     * @see #removeElementAt
     */
    public final boolean removeElement( Object object ) {
        // Only the first equal element is removed.
        int index = indexOf( object );
        if( index < 0 ) {
            return false;
        }

        removeElementAt( index );
        return true; // One element removed at least
    }

    /**
     * Creates a new Vector with the content of this ObjectList
     *
     * @return a new Vector
     */
    public final Vector toVector() {
        // Presized to count so addElement never has to grow the Vector.
        Vector vector = new Vector( count ); // We could construct a vector with maximum capcity at start, because speed.
        for( int I = 0; I < count; I++ )
        {
            vector.addElement( elements[I] );
        }
        return vector;
    }

    /**
     * Checks if the vector contains the specified object.
     *
     * @param object the specified object.
     * @return 'true' if found any object matching, otherwise 'false'.
     */
    public final boolean contains( Object object ) {
        return indexOf( object ) >= 0;
    }

    /**
     * Creates a new array with the content of the list. This methods is good to get
     * the content of the list.
     *
     * @return a new array
     */
    public final Object[] toArray() {
        return toArray( new Object[count] );
    }

    /**
     * Copy the content of this list to an existing array or creates a new one if the object you provide not match
     * to the content of the list.
     *
     * @param array an object array.
     * @return A matching array which includes the content of this list.
     */
    public final Object[] toArray( Object[] array ) {
        // The given array is reused only when its length equals count exactly, so callers must use
        // the returned array.
        if( array == null || array.length != count ) {
            array = new Object[count];
        }
        System.arraycopy( elements, 0, array, 0, count );
        return array;
    }

    /**
     * copy the content of this list into the specified array
     *
     * @param objects the object array with enough objects
     */
    public final void copyInto( Object[] objects ) {
        // A longer array is accepted. Its slots from count on are left unchanged.
        if( objects == null || objects.length < count ) {
            throw new ArrayIndexOutOfBoundsException( "copyInto size=" + count
                + (objects == null ? " array is null" : (" length=" + objects.length)) );
        }
        System.arraycopy( elements, 0, objects, 0, count );
    }

    /**
     * copy the content of this list into the specified array
     *
     * @param objects the object array with enough objects
     */
    public final void copyIntoAt( Object[] objects, int arrayOffset ) {
        // The room after the offset must hold all elements. Length 10 and offset 4 accept at most
        // 6.
        if( objects == null || objects.length - arrayOffset < count ) {
            throw new ArrayIndexOutOfBoundsException( "copyInto size=" + count
                + (objects == null ? " array is null" : (" length=" + objects.length + "; pos=" + arrayOffset)) );
        }
        System.arraycopy( elements, 0, objects, arrayOffset, count );
    }

    /**
     * Append all element from another ObjectList to this one
     *
     * @param other appended list
     */
    public final void appendAll( ObjectList other ) {
        // Grown first, since the copy writes from position count onward.
        ensureCapacity( count + other.count );
        System.arraycopy( other.elements, 0, elements, count, other.count );
        count = count + other.count;
    }

    /**
     * Sets the component at the specified index of this vector to be the
     * specified object. The previous component at that position is discarded.
     * The index must be a value greater than or equal to 0 and less
     * than the current size of the vector.
     * <p/>
     *
     * @param obj   what the component is to be set to
     * @param index the specified index
     */
    public final void setElementAt( Object obj, int index ) {
        if( index < count ) {
            elements[index] = obj;
        } else {
            throw new ArrayIndexOutOfBoundsException( index );
        }
    }

    /**
     * Returns the last component of the vecrotr
     *
     * @return last element of the vector
     */
    public final Object lastElement() {
        // On an empty list the index is -1, which throws ArrayIndexOutOfBoundsException.
        return elements[count - 1];
    }

    /**
     * Returns the first component of the vector
     *
     * @return first element of the vector
     */
    public final Object firstElement() {
        return elements[0];
    }

    /**
     * Clones this vector and returns a new object. The content will <u>not</u> be cloned!
     *
     * @return all content to a new vector
     */
    @Override
    public final Object clone() {
        ObjectList returnList;
        try {
            // The shallow copy carries count, capacityIncrement and the lock reference over. Only
            // the array is replaced below.
            returnList = (ObjectList)super.clone();
        } catch( CloneNotSupportedException e ) {
            // Cannot happen while the class implements Cloneable.
            throw new IllegalStateException( e );
        }
        // The clone gets the same capacity but its own array, so adding or removing in one list
        // does not affect the other. The elements themselves are shared.
        returnList.elements = new Object[elements.length];
        System.arraycopy( elements, 0, returnList.elements, 0, count );
        return returnList;
    }

    /**
     * Returns true or false if the vector is empty.
     *
     * @return return if the vector is empty
     */
    public final boolean isEmpty() {
        return count == 0;
    }

    /**
     * Get the lock object to synchronize the accessing threads.
     *
     * @return an object to lock
     */
    public final Object getLock() {
        return lock;
    }

    /**
     * Little text parser to print the vector content as an string
     *
     * @return a nice formated String
     */
    @Override
    public final String toString() {
        StringBuffer strbuf = new StringBuffer();

        strbuf.append( '(' );
        for( int I = 0; I < count; I++ ) {
            if( I > 0 ) {
                strbuf.append( ',' ).append( ' ' );
            }
            // null elements print as "null". Two elements a and b give "(a, b)".
            strbuf.append( elements[I] );
        }
        strbuf.append( ')' );
        return strbuf.toString();
    }

    /**
     * calls elementAt
     *
     * @param index
     * @return the object
     */
    public final Object get( int index ) {
        return elementAt( index );
    }
}

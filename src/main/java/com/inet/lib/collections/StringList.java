package com.inet.lib.collections;

import java.io.BufferedReader;
import java.io.Externalizable;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

/**
 * Houses a list of Strings as long as the java.util.Vector.
 *
 */
public final class StringList implements Externalizable, Cloneable {

    private static final long serialVersionUID = 8534014732794122033L;

    /**
     * No method in this class synchronizes on this object, so threads sharing the list must lock
     * on it themselves. A clone shares the same lock object.
     */
    private final Object lock = new Object();

    /**
     * Slots 0 to count-1 hold the strings. elements.length is the capacity and is never below
     * count.
     */
    private String[] elements;

    private int count;
    
    private int capacityIncrement;

    /**
     * 10 as default size
     * @see #StringList(int size)
     */
    public StringList() {
        this(10);
    }

    /**
     * Creates an list element from an vector
     * @param vector the source vector
     */   
    public StringList(Vector vector) {
        this(vector.size());
        // The capacity equals vector.size(), so copyInto fits. A non-String element throws
        // ArrayStoreException.
        vector.copyInto(elements);
        count = vector.size();
    }

    /**
     * Creates an list element from an array
     * @param values the source array
     */   
    public StringList(String[] values) {
        this(values.length);
        // The list starts with exactly the array's length as capacity. A null array throws on
        // values.length before addAll runs.
        addAll(values);
    }

    /**
     * Creates an list element from an other list
     * @param list the source ohter
     */   
    public StringList(StringList list) {
        this(list.size());

        System.arraycopy(list.elements, 0, elements, 0, list.count);
        count = list.count;
    }

    /**
     * Creates an empty list with a specified lenght. The capacity is doubled when it must grow.
     * @param size the initial size of the array.
     * @see #StringList(int size, int capacityIncrement)
     */
    public StringList(int size) {
        this(size, 0);
    }

    /**
     * Creates an new list with the specified elements and specified increasement.
     * @param size the initial size of the array
     * @param capacityIncrement the increment of the list by adding new elements. 0 doubles the capacity instead.
     */
    public StringList(int size, int capacityIncrement) {
        elements = new String[size];
        this.capacityIncrement = capacityIncrement;
    }

    /**
     * Returns the component at the specified index
     * 
     * @param index the index to get the component from
     * @return the Object at the specified index
     */
    public final String elementAt(int index) {
        if (index < count) {
            return elements[index];
        }
        throw new ArrayIndexOutOfBoundsException(index);
    }

    /**
     * Sets the capacity of this vector to be the specified size. If the
     * current capacity exceeds this limit, the elements which overify 
     * this size are discarded. Otherwise, the capacity of 
     * the vector is set to be the specified size.
     * @param newCapacity the new size o
     * @see #size()
     */
    public final void setCapacity(int newCapacity) {
        if (newCapacity < count) { // its smaler, so we need 
            // to shrink the number of objects
            // in the vector.
            count = newCapacity;
        }

        if (newCapacity != elements.length) { // shrink ot grow the Array now.
            String[] newData = new String[newCapacity];
            System.arraycopy(elements, 0, newData, 0, count); //elements.length is the old Capacity!
            elements = newData;
        }
    }

    /**
     * Ensures that new elements can at least be inserted into the vector.
     * expands the capacity, if necessary.
     * @param newcount the size, if its larger than the current size,
     *        we'll expand the capacity of this vector.
     * @see ObjectList#newCapacity
     */
    private final void ensureCapacity(int newcount) {
        // Uses the growth rule in ObjectList.newCapacity, which can also shrink arrays of more
        // than 100000 slots.
        int newCapacity = ObjectList.newCapacity(newcount, elements.length, capacityIncrement);
        if( newCapacity != elements.length ) {
            setCapacity( newCapacity );
        }
    }

    /**
     * Appends the specified component to the end of this vector,
     * increasing its size by one. The capacity of this vector is
     * increased if its size becomes bigger than its capacity.
     * @param obj the object do added
     * @see #insertElementAt
     */            
    public final void addElement(String obj) {
        if (count >= elements.length) {
        	ensureCapacity(count + 1);
		}
        elements[count] = obj;
        count++;
    }

    /**
     * Inserts the specified component at the specified index in this 
     * vector. The size is increaseing by one.
     * @param obj the object to be inserted
     * @param index an specified index
     * @throws ArrayIndexOutOfBoundsException if the index was invalid
     * @see #addElement
     */   
    public final void insertElementAt(String obj, int index) {
        // index == count is allowed and appends at the end.
        if (index > count) {
            throw new ArrayIndexOutOfBoundsException(index);
		}

		// Grown before the shift, which writes one slot past the last element.
		ensureCapacity(count + 1);

		System.arraycopy(elements, index, elements, index + 1, count - index);

		elements[index] = obj;
		count++;
    }
    
    /**
     * Removes the element at the specified position in this vector, size
     * is decreasing by one.
     * @param pos the position to remove the object from
     * @return the removed element
     * @throws ArrayIndexOutOfBoundsException if the index was invalid
     */      
    public final String removeElementAt(int pos) {
       if (pos >= count) {
           throw new ArrayIndexOutOfBoundsException(pos);
       }
       // Read before the shift overwrites this slot.
       String obj = elements[pos];

		if (pos < count - 1) {
			System.arraycopy(elements, pos + 1, elements, pos, count - pos - 1);
		}
		// After the shift the old last slot holds a second reference. Clearing it keeps unused
		// slots null.
		elements[--count] = null; // Let gc do it's work

		return obj;
    }

    /**
     * Returns the size of the vector. 
     * @return an element number of the vector
     */           
    public final int size() {
        return count;
    }

    /**
     * Sets the size of the vector to the new value, elements are discarded
     * by using this methods. 
     * @param newsize the new size of the vector
     */            
    public final void setSize(int newsize) {
		for (int I = newsize; I < count; I++) { //free elements.
			elements[I] = null;
		}

		// This can shrink: clearing a list of more than 100000 slots leaves capacity 0 when
		// doubling.
		ensureCapacity(newsize);

		count = newsize; //Make the change
    }
    
    /**
     * Removes all Objects from the list
     */
    public final void clear() {
        setSize(0);
    }

    /**
     * Saves the content of the vector to an <code>ObjectOutput</code>.
     * @param output the stream to store the data to
     * @throws IOExcpetion if something is wrong with the stream
     */   
    @Override
    public final void writeExternal(ObjectOutput output) throws IOException {
		// Stream format is the element count as an int, then each string as an object.
		// readExternal reads them in the same order.
		output.writeInt(count);
		for (int I = 0; I < count; I++) {
			output.writeObject(elements[I]);
		}
    }

    /**
     * Reads the content of the vector from an <code>ObjectInput</code>.
     * @param input the stream to load the data from
     * @throws IOExcpetion if something is wrong with the stream
     */   
    @Override
    public final void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        count = input.readInt();
		// The existing array is kept when large enough. Otherwise it is replaced by one of exactly
		// count slots.
		if (elements.length < count) {
			elements = new String[count];
		}
		for (int I = 0; I < count; I++) {
			// Every stored object must be a String. Anything else throws ClassCastException.
			elements[I] = (String) input.readObject();
		}
    }

    /**
     * Returns the index of the string, if the object<br>
     * exist in the vector. We use the equals method 
     * to chechk if we wwwwgot the element, so the first element 
     * which is equal to the given object will be returned.
     * @param object The string to look for in the vector.
     * @return The index if the component exists, otherwise -1.
     */           
    public final int indexOf(String object) {
		// null is never reported as found.
		if (object == null) {
			return -1;
		}
		// Only the used slots are searched.
		for (int I = 0; I < count; I++) {
			if (object.equals(elements[I])) {
				return I;
			}
		}
		return -1;
    }
 
    /**
     * Returns the index of the string, if the string or a<br>
     * equal string exist in the vector. We use the equalsIgnoreCase method 
     * to chechk if we wwwwgot the element, so the first element 
     * which is equal to the given object will be returned.
     * @param object The string to look for in the vector.
     * @return The index if the component exists, otherwise -1.
     */           
    public final int indexOfIgnoreCase(String object) {
		if (object == null) {
			return -1;
		}
		for (int I = 0; I < count; I++) {
			// equalsIgnoreCase returns false for a null argument, so null elements never match.
			if (object.equalsIgnoreCase(elements[I])) {
				return I;
			}
		}
		return -1;
    }

    /**
     * Removes the first string from the vector, if the object is part of
     * the vector. 
     * @param object the object to be removed from the list.
     * @see #indexOf
     * @see #removeElementAt
     */           
    public final void removeElement(String object) {
        // Only the first equal string is removed. Nothing happens when none is found.
        int index = indexOf(object);
    	if (index < 0) { return; }

		removeElementAt(index);
    }

    /**
     * Creates a new Vector with the content of this StringList
     * @return a new Vector
     */                
    public final Vector toVector() {
        Vector vector = new Vector(count); // We could construct a vector with maximum capcity at start, because speed.
        for (int I = 0; I < count; I++) {
			vector.addElement(elements[I]);
		}
        return vector;
    }

    /**
     * Checks if the list contains the specified string.
     * @param object the specified string.
     * @return 'true' if found any string matching, otherwise 'false'.
     */
    public final boolean contains(String object) {
        return indexOf(object)>=0;
    }

    /**
     * Checks if the list contains the specified string.
     * @param object the specified object.
     * @return 'true' if found any object matching, otherwise 'false'.
     */
    public final boolean containsIgnoreCase(String object) {
        return indexOfIgnoreCase(object)>=0;
    }
    
    /**
     * Find the first two strings which are equal (case ignore) and return the string
     * @return an exicting string if at least 2 of them are equal
     * or "" when no duplicate was found.
     */    
    public final String findDuplicateIgnoreCase() {
		// The earlier string of the first matching pair is returned, so ("a", "B", "b") gives "B".
		// Two empty strings also give "", the same as no duplicate.
		for (int i = 0; i < count; i++) {
			String object = elements[i];
			for (int j = i + 1; j < count; j++) {
				if (object.equalsIgnoreCase(elements[j])) {
					return object;
				}
			}
		}
		return "";
    }

    /**
     * Create a new string field with the content of this list.
     * @return a string field
     */    
    public final String[] toArray() {
        return toArrayInto(new String[count]);
    }

    /**
     * Create a new string[] from source with the size of this list when needed.
     * @param source the source array
     * @return a new string[], or a refernce to source if the length was matching
     */
    public final String[] toArrayInto(String[] source) {
        String[] destination;
        // The given array is reused only when its length equals count exactly, so callers must use
        // the returned array.
        if( source == null || source.length != count ) {
            destination = new String[count];
        } else {
            destination = source;
        }
        System.arraycopy(elements, 0, destination, 0, count);
        return destination;
    }
    /**
     * copy the content of this list into the specified array
     * @param strings the strings array with exactly the size of this list
     */                
    public final void copyInto(String[] strings) {
		// The array length must match count exactly, not just be large enough. The exception
		// carries no message.
		if (strings == null || strings.length != count) {
			throw new RuntimeException();
		}

        System.arraycopy(elements, 0, strings, 0, count); // Really arraycopy is faster on data.
    }
    
    /**
     * copy the content of the source array to this list
     * @param strings the strings to append
     */    
    public final void addAll( String[] strings ) {
		// A null array is rejected before any growth, so the capacity stays unchanged.
		if (strings == null) {
			throw new RuntimeException();
		}
        ensureCapacity(count + strings.length);
        // Only references are copied. Later changes to the given array do not reach the list.
        System.arraycopy( strings, 0, elements, count, strings.length);
        count += strings.length;
    }

    /**
     * Append all element from another StringList to this one 
     * @param other appended list
     */        
    public final void appendAll(StringList other) {
        ensureCapacity(count + other.count);
        System.arraycopy( other.elements, 0, elements, count, other.count);
        count = count+other.count;
    }

    /**
     * Sets the component at the specified index of this vector to be the 
     * with an specified object. The previous component at that position is discarded.
     * The index must be a value greater than or equal to 0 and less 
     * than the current size of the vector.
     * 
     * @param obj   what the component is to be set to
     * @param index the specified index
     */            
	public final void set(final String obj, final int index) {
		// Only the upper bound is checked. A negative index fails on the array access.
		if (index < count) {
			elements[index] = obj;
		}
		else {
			throw new ArrayIndexOutOfBoundsException(index);
		}
    }

    /**
     * Returns the last component of the vecrotr
     * @return last element of the vector
     */                
    public final String lastElement() {
        // On an empty list the index is -1, which throws ArrayIndexOutOfBoundsException.
        return elements[count - 1]; // look to the last element
    }

    /**
     * Clones this vector and returns a new object. The content will <u>not</u> be cloned!
     * @return all content to a new StringList
     */
    @Override
    public final Object clone() {
        StringList othervector;
        try {
            othervector = (StringList)super.clone();
        } catch (CloneNotSupportedException e) {
			// Cannot happen while the class implements Cloneable.
			throw new IllegalStateException();
		}
        // The clone gets the same capacity but its own array. The strings themselves are shared.
        othervector.elements = new String[elements.length];
        System.arraycopy(elements, 0, othervector.elements, 0, count);
        return othervector;
    }   

    /**
     * Returns true or false if the vector is empty.
     * @return return if the vector is empty
     */
    public final boolean isEmpty() {
		return count == 0;
    }
    /**
     * Get the lock object to synchronize the accessing threads.
     * @return an object to lock
     */
    public final Object getLock() {
        return lock;
    }
    /**
     * Little text parser to print the vector content as an string
     * @return a nice formated String
     */
    @Override
    public final String toString() {
        StringBuffer strbuf = new StringBuffer();

		strbuf.append('(');
		for (int I = 0; I < count; I++) {
			if (I > 0) {
				strbuf.append(',').append(' ');
			}
			strbuf.append(elements[I]);
		}
		strbuf.append(')');
		return strbuf.toString();
    }
    
    /**
     * calls elementAt
     * @param index
     * @return the Object
     */
    public final Object get(int index) {
        return elementAt(index);
    }

    /**
     * Save all data to the specified file.
     */
    public final void save(File file) throws IOException {
        // Writes one element per line in the default charset. null elements are written as "null",
        // and a string with a line break comes back as several entries after load.
        PrintWriter out = new PrintWriter( new FileWriter( file));
        for (int I = 0; I < count; I++) {
			out.println(elements[I]);
		}
        out.close();
    }

    /**
     * Loads all data from the specified file and adds this data to the internal vector.
     */
    public final void load(File file) throws IOException {
        // Lines are appended to the current content, so call clear first to replace it.
        BufferedReader in = new BufferedReader( new FileReader( file));
        String zeile = in.readLine();
        while( zeile != null) {
            addElement( new String( zeile));
            zeile = in.readLine();
        }
        in.close();
    }
    /**
     * Sort the content of this list.
     */
    public final void sort(){
        // Only the used range is sorted, by case-sensitive String.compareTo. A null element throws
        // NullPointerException.
        Arrays.sort( elements, 0, count,  new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return ((String) o1).compareTo((String) o2);
            }           
        });
    }
}

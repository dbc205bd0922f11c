package com.inet.report.cache3;

import com.inet.lib.collections.ObjectList;
import com.inet.report.ReportField;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

/**
 * Class to manage single lists of named report fields.
 */
public final class NamedList implements Externalizable, Cloneable {
    /**
     * serial version UID
     */
    private static final long serialVersionUID = -7514826356745325221L;
    /**
     * lock object
     */
    private final Object lock = new Object();
    /**
     * array of elements
     */
    private ReportField[] names;
    /**
     * count of elements
     */
    private int count;
    /**
     * capacity increment
     */
    private int capacityIncrement;

    /**
     * NamedList default constructor
     */
    public NamedList() {
        // Default capacity of 10 with increment 0.
        this(10);
    }

    /**
     * NamedList constructor
     *
     * @param buttons elements
     */
    public NamedList(Vector buttons) {
        this(buttons.size());
        // copyInto fits because the array was sized to buttons.size().
        buttons.copyInto(names);
        count = buttons.size();
    }

    /**
     * NamedList constructor
     *
     * @param NamedList manager
     */
    public NamedList(NamedList NamedList) {
        this(NamedList.size());
        // Copies only the used entries. The ReportField objects are shared, not copied.
        System.arraycopy(NamedList.names, 0, names, 0, NamedList.count);
        count = NamedList.count;
    }

    /**
     * NamedList constructor
     *
     * @param size initial size.
     */
    public NamedList(int size) {
        this(size, 0);
    }

    /**
     * NamedList constructor
     *
     * @param size              initial size.
     * @param capacityIncrement value to increment the capacity.
     */
    public NamedList(int size, int capacityIncrement) {
        // Sets the capacity only; count stays 0.
        names = new ReportField[size];
        this.capacityIncrement = capacityIncrement;
    }

    /**
     * Gets the object at the specific index.
     *
     * @param index index of object.
     * @return the element found
     */
    public final ReportField get(int index) {
        // Only the upper bound is checked. A negative index fails on the array access.
        if (index < count) {
            return names[index];
        }
        throw new ArrayIndexOutOfBoundsException(index);
    }

    /**
     * Set the capacity.
     *
     * @param newCapacity New capacity.
     */
    public final void setCapacity(int newCapacity) {
        // drop the entries beyond the new capacity
        if (newCapacity < count) {
            // A capacity below count truncates the list to the first newCapacity entries.
            count = newCapacity;
        }

        // changing capacity
        if (newCapacity != names.length) {
            ReportField[] newData = new ReportField[newCapacity];
            System.arraycopy(names, 0, newData, 0, count);
            names = newData;
        }
    }

    /**
     * Checks if vector has enough capacity or tries to extend it.
     *
     * @param minCapacity The minimum capacity.
     */
    private final void ensureCapacity(int minCapacity) {
        int newCapacity = ObjectList.newCapacity(minCapacity, names.length, capacityIncrement);
        if (newCapacity != names.length) {
            setCapacity(newCapacity);
        }
    }

    /**
     * Adds the given object to this manager.
     *
     * @param toAdd object to add
     */
    public final void add(ReportField toAdd) {
        // There is no null or name check, so fields with the same name can be added twice.
        if (count >= names.length) {
            ensureCapacity(count + 1);
        }
        names[count] = toAdd;
        count++;
    }

    /**
     * Inserts the given object to this list at the specific position.
     *
     * @param toInsert object to insert
     * @param index    position to insert
     */
    public final void insert(ReportField toInsert, int index) {
        if (index > count) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        // Grows before shifting. An index equal to count appends.
        ensureCapacity(count + 1);
        // Shifts the entries from index to count - 1 one slot right.
        System.arraycopy(names, index, names, index + 1, count - index);
        names[index] = toInsert;
        count++;
    }

    /**
     * Removes the object at this particular index.
     *
     * @param index index of the element
     * @return the removed object
     */
    public final ReportField removeAt(int index) {
        ReportField retVal = names[index];
        // Removing the last entry needs no shift.
        if (index < count - 1) {
            System.arraycopy(names, index + 1, names, index, count - index - 1);
        }
        // Clears the freed tail slot so the array keeps no stale reference.
        names[--count] = null;
        return retVal;
    }

    /**
     * Gets the number of objects currently set.
     *
     * @return size of this object
     */
    public final int size() {
        return count;
    }

    /**
     * Sets the number of objects.
     *
     * @param length The new size.
     */
    public final void setSize(int length) {
        // Free memory
        for (int i = length; i < count; i++) {
            names[i] = null;
        }

        // When length is larger than count, the new slots read as null.
        ensureCapacity(length);
        count = length;
    }

    /**
     * Clears this object.
     */
    public final void clear() {
        setSize(0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(count);
        for (int i = 0; i < count; i++) {
            out.writeObject(names[i]);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        count = in.readInt();
        // Reuses the existing array when it is large enough.
        if (names.length < count) {
            names = new ReportField[count];
        }
        for (int i = 0; i < count; i++) {
            names[i] = (ReportField) in.readObject();
        }
    }

    /**
     * Gets the index of the object with the same name, ignoring case.
     *
     * @param find object to find
     * @return index of the object
     */
    public final int indexOfName(ReportField find) {
        if (find == null) {
            return -1;
        }
        // Scans only the used entries and skips null slots.
        for (int i = 0; i < count; i++)
        {
            // Compares names ignoring case. The name of find must not be null, or equalsIgnoreCase
            // throws.
            if( names[i] != null && find.getName().equalsIgnoreCase( names[i].getName() ))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes the given object.
     *
     * @param toRemove object to remove
     */
    public final void remove(ReportField toRemove) {
        // Removes the first entry with the same name, which may be a different object than
        // toRemove.
        int removeIndex = indexOfName(toRemove);
        if (removeIndex < 0) {
            return;
        }
        removeAt(removeIndex);
    }

    /**
     * Gets a vector of this list.
     *
     * @return vector of this list
     */
    public final Vector toVector() {
        Vector retval = new Vector(count);
        for (int i = 0; i < count; i++) {
            retval.addElement(names[i]);
        }
        return retval;
    }

    /**
     * Tests if the given object is within this list.
     *
     * @param contained object to test.
     * @return true/false contained or not
     */
    public final boolean containsName(ReportField contained) {
        return indexOfName(contained) >= 0;
    }

    /**
     * Gets array of all elements.
     *
     * @return new array of all elements
     */
    public final ReportField[] toNewArray() {
        return toArray(new ReportField[count]);
    }

    /**
     * Gets array of all elements.
     *
     * @param array array to fill, if it has the right size
     * @return array of all elements
     */
    public final ReportField[] toArray(ReportField[] array) {
        if (array == null || array.length != count) {
            array = new ReportField[count];
        }
        System.arraycopy(names, 0, array, 0, count);
        return array;
    }

    /**
     * Copies the elements into the given array, which must have the size of this list.
     *
     * @param array array to fill
     */
    public final void copyTo(ReportField[] array) {
        if (array == null || array.length != count) {
            throw new RuntimeException();
        }
        System.arraycopy(names, 0, array, 0, count);
    }

    /**
     * Adds all elements of the given list.
     *
     * @param elementList given list to be add.
     */
    public final void addAll(NamedList elementList) {
        ensureCapacity(count + elementList.count);
        // Copies directly with no name check, so duplicate names can result.
        System.arraycopy(elementList.names, 0, names, count, elementList.count);
        count += elementList.count;
    }

    /**
     * Adds all elements of the given array.
     *
     * @param coordinates Array to add.
     */
    public final void addAll(ReportField[] coordinates) {
        if (coordinates == null) {
            return;
        }

        // Reserves room for the whole array before copying into it.
        ensureCapacity(count + coordinates.length);
        // Null entries in the array are copied as they are.
        System.arraycopy(coordinates, 0, names, count, coordinates.length);
        count += coordinates.length;
    }

    /**
     * Changes one value of the array.
     *
     * @param toChange object to change added
     * @param index    Index to change.
     */
    public final void set(ReportField toChange, int index) {
        // Only the upper bound is checked. Any value, including null, is stored.
        if (index < count) {
            names[index] = toChange;
        } else {
            throw new ArrayIndexOutOfBoundsException(index);
        }
    }

    /**
     * Gets the last element.
     *
     * @return The last element.
     */
    public final ReportField last() {
        // Throws on an empty list because count - 1 is -1.
        return names[count - 1];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Object clone() {
        NamedList clone = null;
        try {
            // The shallow clone shares the lock object with this list.
            clone = (NamedList) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException();
        }
        // The clone gets its own array, but the fields are shared.
        clone.names = new ReportField[names.length];
        System.arraycopy(names, 0, clone.names, 0, count);
        return clone;
    }

    /**
     * Returns true if empty.
     *
     * @return boolean true if empty
     */
    public final boolean isEmpty() {
        return count == 0;
    }

    /**
     * This object can be used to synchronize it.
     *
     * @return Lock object.
     */
    public final Object getLock() {
        // Only code that synchronizes on this object is coordinated. The list methods themselves
        // do not lock.
        return lock;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('(');
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(',').append(' ');
            }
            sb.append(names[i]);
        }
        sb.append(')');
        return sb.toString();
    }

    /**
     * Gets the element at the given index.
     *
     * @param index index of the element
     * @return the element
     */
    public final Object getElement(int index) {
        return get(index);
    }
}

package com.inet.report.cache3;

import com.inet.lib.collections.ObjectList;
import com.inet.report.ReportElement;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

/**
 * Class to manage single lists of cache elements.
 */
public final class PointList implements Externalizable, Cloneable {
    /** serial version UID. */
    private static final long serialVersionUID = 8674702487800932441L;
    /** lock object. */
    private final Object lock = new Object();
    /** array of elements. */
    private ReportElement[] points;
    /** count of elements. */
    private int count;
    /** capacity increment. */
    private int capacityIncrement;

    /**
     * PointList default constructor
     */
    public PointList() {
        // Default capacity of 10 with increment 0.
        this(10);
    }

    /**
     * PointList constructor
     *
     * @param buttons elements
     */
    public PointList(Vector buttons) {
        this(buttons.size());
        // copyInto fits because the array was sized to buttons.size().
        buttons.copyInto(points);
        count = buttons.size();
    }

    /**
     * PointList constructor
     *
     * @param PointList manager
     */
    public PointList(PointList PointList) {
        this(PointList.size());
        // Copies only the used entries. The ReportElement objects are shared, not copied.
        System.arraycopy(PointList.points, 0, points, 0, PointList.count);
        count = PointList.count;
    }

    /**
     * PointList constructor
     *
     * @param size initial size.
     */
    public PointList(int size) {
        this(size, 0);
    }

    /**
     * PointList constructor
     *
     * @param size initial size.
     * @param capacityIncrement value to increment the capacity.
     */
    public PointList(int size, int capacityIncrement) {
        // Sets the capacity only; count stays 0.
        points = new ReportElement[size];
        this.capacityIncrement = capacityIncrement;
    }

    /**
     * Gets the object at the specific index.
     *
     * @param index index of object.
     * @return the element found
     */
    public final ReportElement get(int index) {
        // Only the upper bound is checked. A negative index fails on the array access.
        if (index < count) {
            return points[index];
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
        if (newCapacity != points.length) {
            ReportElement[] newData = new ReportElement[newCapacity];
            System.arraycopy(points, 0, newData, 0, count);
            points = newData;
        }
    }

    /**
     * Checks if vector has enough capacity or tries to extend it.
     *
     * @param minCapacity The minimum capacity.
     */
    private final void ensureCapacity(int minCapacity) {
        int newCapacity = ObjectList.newCapacity(minCapacity, points.length, capacityIncrement);
        if (newCapacity != points.length) {
            setCapacity(newCapacity);
        }
    }

    /**
     * Adds the given object to this manager.
     *
     * @param toAdd object to add
     */
    public final void add(ReportElement toAdd) {
        // There is no null or duplicate check, unlike ElementList.add.
        if (count >= points.length) {
            ensureCapacity(count + 1);
        }
        points[count] = toAdd;
        count++;
    }

    /**
     * Inserts the given object to this list at the specific position.
     *
     * @param toInsert object to insert
     * @param index position to insert
     */
    public final void insert(ReportElement toInsert, int index) {
        if (index > count) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        // Grows before shifting. An index equal to count appends.
        ensureCapacity(count + 1);
        // Shifts the entries from index to count - 1 one slot right. For example, with count 3, an
        // insert at 0 moves all three entries.
        System.arraycopy(points, index, points, index + 1, count - index);
        points[index] = toInsert;
        count++;
    }

    /**
     * Removes the object at this particular index.
     *
     * @param index index of the element
     * @return the removed object
     */
    public final ReportElement removeAt(int index) {
        ReportElement retVal = points[index];
        // Removing the last entry needs no shift.
        if (index < count - 1) {
            System.arraycopy(points, index + 1, points, index, count - index - 1);
        }
        // Clears the freed tail slot so the array keeps no stale reference.
        points[--count] = null;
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
            points[i] = null;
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
            out.writeObject(points[i]);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        count = in.readInt();
        // Reuses the existing array when it is large enough.
        if (points.length < count) {
            points = new ReportElement[count];
        }
        for (int i = 0; i < count; i++) {
            points[i] = (ReportElement)in.readObject();
        }
    }

    /**
     * Gets the index of the object.
     *
     * @param find object to find
     * @return index of the object
     */
    public final int indexOfPoint(ReportElement find) {
        if (find == null) {
            return -1;
        }
        // Scans the whole backing array, including the unused slots past count.
        for (int i = 0; i < points.length; i++)
        {
            // Uses find.equals, so a distinct but equal element also matches. Empty slots are
            // passed as null to equals.
            if( find.equals( points[i] ))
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
     * @return the removed object or null if it was not found
     */
    public final ReportElement removePoint(ReportElement toRemove) {
        int removeIndex = indexOfPoint(toRemove);
        if (removeIndex < 0) {
            // Null means no match was found. A match returns the removed element.
            return null;
        }
        return removeAt(removeIndex);
    }

    /**
     * Gets a vector of this list.
     *
     * @return vector of this list
     */
    public final Vector toVector() {
        Vector retval = new Vector(count);
        for (int i = 0; i < count; i++) {
            retval.addElement(points[i]);
        }
        return retval;
    }

    /**
     * Tests if the given object is within this list.
     *
     * @param contained object to test.
     * @return true/false contained or not
     */
    public final boolean containsPoint(ReportElement contained) {
        return indexOfPoint(contained) >= 0;
    }

    /**
     * Gets array of all elements.
     *
     * @return new array of all elements
     */
    public final ReportElement[] toNewArray() {
        return toArray(new ReportElement[count]);
    }

    /**
     * Gets array of all elements.
     *
     * @param array array to fill, if it has the right size
     * @return array of all elements
     */
    public final ReportElement[] toArray(ReportElement[] array) {
        if (array == null || array.length != count) {
            array = new ReportElement[count];
        }
        // An array of the wrong length is replaced, so callers must use the return value.
        System.arraycopy(points, 0, array, 0, count);
        return array;
    }

    /**
     * Copies the elements into the given array, which must have the size of this list.
     *
     * @param array array to fill
     */
    public final void copyTo(ReportElement[] array) {
        if (array == null || array.length != count) {
            // Unlike toArray, this rejects an array of the wrong size.
            throw new RuntimeException();
        }
        System.arraycopy(points, 0, array, 0, count);
    }

    /**
     * Adds all elements of the given list.
     *
     * @param elementList given list to be add.
     */
    public final void addAll(PointList elementList) {
        // Must run before the copy so the target array has room for both lists.
        ensureCapacity(count + elementList.count);
        // Copies directly with no duplicate or null check.
        System.arraycopy(elementList.points, 0, points, count, elementList.count);
        count += elementList.count;
    }

    /**
     * Changes one value of the array.
     *
     * @param toChange object to change added
     * @param index Index to change.
     */
    public final void set(ReportElement toChange, int index) {
        if (index < count) {
            points[index] = toChange;
        } else {
            throw new ArrayIndexOutOfBoundsException(index);
        }
    }

    /**
     * Gets the last element.
     *
     * @return The last element.
     */
    public final ReportElement last() {
        // Throws on an empty list because count - 1 is -1.
        return points[count - 1];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Object clone() {
        PointList clone = null;
        try {
            // The shallow clone shares the lock object with this list.
            clone = (PointList)super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException();
        }
        // The clone gets its own array, but the elements are shared.
        clone.points = new ReportElement[points.length];
        System.arraycopy(points, 0, clone.points, 0, count);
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
            sb.append(points[i]);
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

    /**
     * Inserts sorted by x position and y position as secondary sorting.
     *
     * @param point The point to insert.
     * @return The position where the point is inserted.
     */
    public final int insertSorted(ReportElement point) {
        // The list must already be sorted for the result to stay sorted. Ties in both x and y go
        // after existing entries, which keeps insertion order.
        int pointX = point.getX();
        int pointY = point.getY();
        int index = 0;

        // Find the position of the point
        for (; index < count; index++) {
            ReportElement p = points[index];
            // For example, with (1,5) and (3,2) in the list, inserting (3,1) stops at index 1,
            // before (3,2).
            if ((pointX < p.getX())
                    || (pointX == p.getX() && pointY < p.getY())) {
                insert(point, index);
                return index;
            }
        }

        // No existing point sorts after this one, so it is appended. The returned index equals the
        // old count.
        add(point);
        return index;
    }
}

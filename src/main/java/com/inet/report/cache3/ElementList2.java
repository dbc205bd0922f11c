package com.inet.report.cache3;

import com.inet.lib.collections.ObjectList;
import com.inet.report.DatabaseTables;
import com.inet.report.Join;
import com.inet.report.ReportException2;
import com.inet.report.TableSource;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

/**
 * A growable array.
 */
public final class ElementList2 implements Externalizable, Cloneable {
    
    private static final long serialVersionUID = 5302222341171153015L;

	/**
	 * Handed out by getLock so callers can synchronize on one shared monitor; no method in this
	 * class locks on it itself.
	 */
	private final Object lock = new Object();

    /**
     * The elements stored in this list.
     */
    private Join[] elements;

    /**
     * Number of elements stored in this list.
     */
    private int count;

    /**
     * Controls how many elements the array will grow by when it needs to increase in capacity.
     */
    private int capacityIncrement;

    /**
     * Public no-argument constructor, as Externalizable needs one to rebuild the list before
     * readExternal runs.
     */
    public ElementList2() {
        // Starts with room for 10 joins and increment 0; how a zero increment grows the array is
        // decided by ObjectList.newCapacity.
        this(10, 0);
    }
    
    /**
     * Collect the source and target tables of all joins in this list.
     *
     * @param tables the database tables
     * @return the list of tables, each contained once
     * @throws ReportException2 if a table can not be determined
     */
    public com.inet.report.ElementList2 collectItems(DatabaseTables tables) throws ReportException2 {
        // Source is checked before target, in join order, so each table appears once at its first
        // position.
        com.inet.report.ElementList2 result = new com.inet.report.ElementList2();
        //add all the source and target of the joins
        for (int i = 0; i < size(); i++) {
            TableSource source = elements[i].getSource();
            TableSource target = elements[i].getTarget();
            if (!result.contains(source)) {
                result.addElement(source);
            }
            if (!result.contains(target)) {
                result.addElement(target);
            }
        }

        return result;
    }

    /**
     * Creates a new list with the specified capacity and increment.
     *
     * @param capacity int
     * @param incr int
     */
    ElementList2(int capacity, int incr) {
        elements = new Join[capacity];
        capacityIncrement = incr;
    }

    /**
     * Get the element at a certain index position.
     *
     * @param i int - an index within the array.
     * @return Object - the object at the specified index.
     */
    public final Join getElement(int i) {
        // Only the upper bound is checked; a negative index still throws
        // ArrayIndexOutOfBoundsException from the array access itself.
        if (i < count) {
            return elements[i];
        }
        throw new ArrayIndexOutOfBoundsException(i);
    }

    /**
     * Set the capacity of this array. Once the capacity is set, any further attempts to modify the number of elements in
     * this array will cause the capacity to be increased according to the specified increment.
     *
     * @param capacity int
     */
    public final void setCapacity(int capacity) {
        // A capacity below the current size cuts the list; joins past the new capacity are dropped
        // without exit being called.
        if (capacity < count) {
            count = capacity;
        }
        if (capacity != elements.length) {
            Join arr[] = new Join[capacity];
            // Only the first count slots are copied; the rest of the new array stays null.
            System.arraycopy(elements, 0, arr, 0, count);
            elements = arr;
        }
    }

    /**
     * Ensure the capacity of this array is at least a certain capacity.
     *
     * @param minimumCapacity int
     */
    private final void ensureCapacity(int minimumCapacity) {
        // setCapacity reallocates, so it is only called when newCapacity returns a different
        // length.
        int newCapacity = ObjectList.newCapacity(minimumCapacity, elements.length, capacityIncrement);
        if (newCapacity != elements.length) {
            setCapacity(newCapacity);
        }
    }

    /**
     * Add an element to the end of this array.
     *
     * @param obj Object - the object to add.
     */
    public final void add(Join obj) {
        if (count >= elements.length) {
            ensureCapacity(count + 1);
        }
        elements[count] = obj;
        // Every added join gets exit and then enter; removeAt and remove call only exit, and
        // setSize, clear and set call neither.
        obj.exit();
        obj.enter();
        count++;
    }

    /**
     * Remove the element at given index and return the removed element. This is done without any checks.
     *
     * @param index int - the index of the object to remove.
     * @return Object - the removed object.
     */
    public final Join removeAt(int index) {
        // No range check: index must lie in [0, count), or the array access or the exit call on a
        // null slot fails.
        Join r = elements[index];
        if (index < count - 1) {
            System.arraycopy(elements, index + 1, elements, index, count - index - 1);
        }
        r.exit();
        // The freed last slot is nulled so the array holds no stale reference after the shift.
        elements[--count] = null;
        return r;
    }

    /**
     * Get the number of elements in this array.
     *
     * @return int The number of elements in this array.
     */
    public final int size() {
        return count;
    }

    /**
     * Set the number of elements in this array.
     *
     * @param newSize int - the number of elements this array should have.
     */
    public final void setSize(int newSize) {
        // Slots cut off by a shrink are nulled; when growing, the new slots stay null and still
        // count in size().
        for (int i = newSize; i < count; i++) {
            elements[i] = null;
        }
        ensureCapacity(newSize);
        count = newSize;
    }

    /**
     * Removes all the elements from this array.
     */
    public final void clear() {
        setSize(0);
    }

    /**
     * Override from Externalizable
     */
    @Override
    public final void writeExternal(ObjectOutput out) throws IOException {
        // Stream layout is the element count followed by that many joins; readExternal reads back
        // the same order.
        out.writeInt(count);
        for (int i = 0; i < count; i++) {
            out.writeObject(elements[i]);
        }
    }

    /**
     * Override from Externalizable
     */
    @Override
    public final void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        count = in.readInt();
        // An array that is already large enough is reused. Slots past the new count keep what they
        // held, and enter is not called on the joins read.
        if (elements == null || elements.length < count) {
            elements = new Join[count];
        }
        for (int i = 0; i < count; i++) {
            elements[i] = (Join)in.readObject();
        }
    }

    /**
     * Returns the index of an element specified by reference.
     *
     * @param obj Object - the object to find.
     * @return int - index of the object in this array or -1 if not found.
     */
    public final int indexOf(Join obj) {
        if (obj == null) {
            return -1;
        }
        // Compares by reference, not equals, so an equal but distinct join is not found.
        for (int i = 0; i < elements.length; i++) {
            if (obj == elements[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes the specified element reference from this array.
     *
     * @param obj Object - the object to remove.
     */
    public final void remove(Join obj) {
        // A null or absent join leaves the list unchanged.
        int i = indexOf(obj);
        if (i < 0) {
            return;
        }
        removeAt(i);
    }

    public final Vector toVector() {
        Vector result = new Vector(count);
        for (int i = 0; i < count; i++) {
            result.addElement(elements[i]);
        }
        return result;
    }

    public final boolean contains(Join element) {
        return indexOf(element) >= 0;
    }

    public final void set(Join element, int at) {
        // Only existing positions can be replaced; the list cannot grow here.
        if (at < count) {
            elements[at] = element;
        } else {
            throw new ArrayIndexOutOfBoundsException(at);
        }
    }

    public final Join last() {
        // On an empty list this reads index -1 and throws ArrayIndexOutOfBoundsException.
        return elements[count - 1];
    }

    @Override
    public final Object clone() {
        try {
            ElementList2 clone = null;
            // super.clone copies the final lock reference, so the clone and the original share one
            // lock object.
            clone = (ElementList2)super.clone();
            // deep copy
            clone.elements = new Join[elements.length];
            System.arraycopy(elements, 0, clone.elements, 0, count);
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(); // should never happen, since we are Cloneable
        }

    }

    public final boolean isEmpty() {
        return count == 0;
    }

    public final Object getLock() {
        return lock;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('(');
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(',').append(' ');
            }
            sb.append(elements[i]);
        }
        sb.append(')');
        return sb.toString();
    }

    public final Object get(int index) {
        return getElement(index);
    }
}

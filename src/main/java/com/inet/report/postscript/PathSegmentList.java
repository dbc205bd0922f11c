/*
 * Growable array of PathSegment references with a separate count, similar to Vector but with no
 * locking in any method; getLock only hands out an object callers may synchronize on. The int
 * constructor pre-fills every slot with a fresh segment, which lets the factories in PathSegment
 * write through getSegment(i) directly. addSegment appends after count and grows the array through
 * ensureCapacity. Copies, clones and addAll share segment objects instead of duplicating them, so
 * changing a segment taken from one list changes it in every list that holds it.
 */
package com.inet.report.postscript;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

/**
 * A list of PathSegments.
 */
final class PathSegmentList implements Externalizable, Cloneable {

    private static final long serialVersionUID = 4215162566836490147L;

    /**
     * Never used inside this class; only returned by getLock.
     */
    private final Object lock = new Object();

    /** contains the objects. */
    private PathSegment[] segments;

    /** number of objects in the vector. */
    private int count;

    /**
     * Never assigned here, so it stays 0. It is passed to ObjectList.newCapacity together with the
     * required and current lengths to pick the new array length.
     */
    private int capacityIncrement;

    /**
     * Create an empty list. Required for deserialization.
     */
    public PathSegmentList() {
        this(0);
    }

    /**
     * Create a copy of the given list. The items are shared with the given list, not cloned.
     *
     * @param v the list to copy.
     */
    PathSegmentList(final PathSegmentList v) {
        // this(v.size()) allocates fresh segments, which the arraycopy immediately replaces with
        // v's own references.
        this(v.size());
        System.arraycopy(v.segments, 0, segments, 0, v.count);
        count = v.count;
    }

    /**
     * Create a list with the provided size, filled with new segments.
     *
     * @param size the size of the list to create.
     */
    PathSegmentList(final int size) {
        // Unlike a capacity constructor, this sets count to size, so every index below size is
        // readable at once; size 0 gives an empty list with a zero-length array.
        segments = new PathSegment[size];
        for (int i = 0; i < size; i++) {
            segments[i] = new PathSegment();
        }
        count = size;
    }

    /**
     * Get the element from index i. If the index is not below the current size, an ArrayIndexOutOfBoundsException
     * is thrown.
     *
     * @param i the index of the searched element.
     * @return the element at index i.
     * @throws ArrayIndexOutOfBoundsException if i is not lower than the number of elements in the list.
     */
    final PathSegment getSegment(final int i) {
        // Only the upper bound is checked against count; a negative i fails on the array access
        // itself.
        if (i < count) {
            return segments[i];
        } else {
            throw new ArrayIndexOutOfBoundsException(i);
        }
    }

    /**
     * Set the capacity in count objects. If the provided size is lower than the current one the vector is truncated.
     *
     * @param max the new capacity count.
     */
    final void setCapacity(final int max) {
        // Shrinking below count drops the upper elements. The array is reallocated only when its
        // length actually changes, and then only the first count references are copied.
        if (max < count) {
            // truncate
            count = max;
        }
        if (max != segments.length) {
            PathSegment[] na = new PathSegment[max];
            System.arraycopy(segments, 0, na, 0, count);
            segments = na;
        }
    }

    /**
     * Reserve enough memory for this number of elements.
     *
     * @param minCapacity new minimal size.
     */
    private final void ensureCapacity(final int minCapacity) {
        int cs = com.inet.lib.collections.ObjectList.newCapacity(minCapacity, segments.length, capacityIncrement);
        if (cs != segments.length) {
            setCapacity(cs);
        }
    }

    /**
     * Add an object on the end of the list.
     *
     * @param item the item to add.
     */
    final void addSegment(final PathSegment item) {
        // Growth is requested only when the array is full; for example, a list created with new
        // PathSegmentList(0) reallocates on its first add.
        if (count >= segments.length) {
            ensureCapacity(count + 1);
        }
        segments[count] = item;
        count++;
    }

    /**
     * Insert an object at a position. A insertSegment(x, size()) has the same effect like addSegment(x).
     *
     * @param item the object to insert.
     * @param pos the position where to insert.
     * @throws ArrayIndexOutOfBoundsException pos is greater than the list size.
     */
    final void insertSegment(final PathSegment item, final int pos) {
        if (pos > count) {
            throw new ArrayIndexOutOfBoundsException(pos);
        }
        // Elements from pos upward shift one slot right before the item is stored, so pos equal to
        // count simply appends.
        ensureCapacity(count + 1);

        System.arraycopy(segments, pos, segments, pos + 1, count - pos);
        segments[pos] = item;
        count++;
    }

    /**
     * Remove a element at index (0-based).
     *
     * @param pos the index to remove.
     * @return the removed element.
     */
    final PathSegment removeAt(final int pos) {
        // pos is not checked against count. The last slot is set to null after the shift, so the
        // array keeps no extra reference past count.
        PathSegment r = segments[pos];

        if (pos < count - 1) {
            System.arraycopy(segments, pos + 1, segments, pos, count - pos - 1);
        }
        // let the gc free the last element
        segments[--count] = null;

        return r;
    }

    /**
     * Get the current size of the list.
     *
     * @return the current size of the list.
     */
    final int size() {
        return count;
    }

    /**
     * Set the size to a specific size. If the new size is lower than the current size the upper elements are removed.
     * If the new size is greater than the current size, the new size is allocated on memory and assigned with null.
     *
     * @param newSize the new size of this vector.
     */
    final void setSize(final int newSize) {
        // Slots from newSize up to the old count are cleared before count changes.
        for (int i = newSize; i < this.count; i++) {
            // remove all element from newSize+1 to size
            segments[i] = null;
        }
        ensureCapacity(newSize);
        this.count = newSize;
    }

    /**
     * Remove all elements from the list and reset the size to 0.
     */
    final void clear() {
        setSize(0);
    }

    @Override
    public final void writeExternal(final ObjectOutput out) throws IOException {
        // The format is the count followed by that many segment objects. readExternal reads them
        // back in the same order and keeps the existing array when it is already long enough.
        out.writeInt(count);
        for (int i = 0; i < count; i++) {
            out.writeObject(segments[i]);
        }
    }

    @Override
    public final void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        count = in.readInt();
        if (segments.length < count) {
            segments = new PathSegment[count];
        }
        for (int i = 0; i < count; i++) {
            segments[i] = (PathSegment)in.readObject();
        }
    }

    final int indexOfSegment(PathSegment elem) {
        if (elem == null) {
            return -1;
        }
        PathSegment[] el = segments;
        // Scans the whole array rather than only count entries. PathSegment does not override
        // equals, so only the identical object matches.
        for (int i = 0; i < el.length; i++) {
            if (elem.equals(el[i])) {
                return i;
            }
        }
        return -1;
    }

    final void removeSegment(PathSegment elem) {
        int pos = indexOfSegment(elem);
        if (pos < 0) {
            return;
        }
        removeAt(pos);
    }

    final Vector toVector() {
        Vector ret = new Vector<Object>(count);
        for (int i = 0; i < count; i++) {
            ret.addElement(segments[i]);
        }
        return ret;
    }

    final boolean containsSegment(PathSegment elem) {
        return indexOfSegment(elem) >= 0;
    }

    final PathSegment[] toSegmentArray() {
        return toArray(new PathSegment[count]);
    }

    final PathSegment[] toArray(PathSegment[] segment) {
        // The given array is reused only when its length equals count exactly; otherwise a new one
        // is returned.
        if (segment == null || segment.length != count) {
            segment = new PathSegment[count];
        }
        System.arraycopy(segments, 0, segment, 0, count);
        return segment;
    }

    final void copyTo(PathSegment[] segment) {
        // Requires an array of exactly count length; null or any other length throws a
        // RuntimeException.
        if (segment != null && segment.length == count) {
            System.arraycopy(segments, 0, segment, 0, count);
        } else {
            throw new RuntimeException();
        }
    }

    final void addAll(PathSegmentList v) {
        // References from v are appended, not copied, so both lists then hold the same segment
        // objects.
        ensureCapacity(count + v.count);
        System.arraycopy(v.segments, 0, segments, count, v.count);
        count += v.count;
    }

    final void setSegment(PathSegment e, int Location) {
        if (Location < count) {
            segments[Location] = e;
        } else {
            throw new ArrayIndexOutOfBoundsException(Location);
        }

    }

    final PathSegment lastSegment() {
        // On an empty list this fails with index -1.
        return segments[count - 1];
    }

    /**
     * Create a clone of this vector. The items are shared with this vector.
     *
     * @return a clone of this vector.
     */
    @Override
    public final Object clone() {
        PathSegmentList v = null;
        try {
            v = (PathSegmentList)super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException();
        }
        // super.clone copies count, capacityIncrement and the lock reference, so the clone shares
        // this list's lock. The new array of the same length keeps later adds apart, while the
        // segments themselves stay shared.
        v.segments = new PathSegment[segments.length];
        System.arraycopy(segments, 0, v.segments, 0, count);
        return v;
    }

    final boolean isEmpty() {
        return count == 0;
    }

    final Object getLock() {
        return lock;
    }

    @Override
    public final String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append('(');

        for (int i = 0; i < count; i++) {
            if (i > 0) {
                buf.append(',').append(' ');
            }
            buf.append(segments[i]);
        }
        buf.append(')');
        return buf.toString();
    }

    /**
     * Untyped alias of getSegment, with the same bounds check.
     */
    final Object getItem(int index) {
        return getSegment(index);
    }

}

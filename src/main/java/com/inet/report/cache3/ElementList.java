package com.inet.report.cache3;

import com.inet.lib.collections.ObjectList;
import com.inet.report.DbField;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

/**
 * Class to manage single lists of cache elements.
 */
public final class ElementList implements Externalizable, Cloneable
{

  /** serial version UID. */
  private static final long serialVersionUID = -2940819826970047785L;
  /** array of elements. */
  private DbField[] elements;
  /** count of elements. */
  private int count;
  /** capacity increment. */
  private int capacityIncrement;
  
  /**
   * When false, add skips a field already present, either by identity or by name ignoring case.
   */
  private boolean allowDuplicates = false;

  /**
   * ElementList default constructor
   */
  public ElementList()
  {
    this(10);
  }
  
  public void setAllowDuplicates( boolean doDuplicates )
  {
    allowDuplicates = doDuplicates;
  }

  /**
   * ElementList constructor
   *
   * @param vector vector
   */
  public ElementList(Vector vector)
  {
    this(vector.size());
    // copyInto fits because the array was sized to vector.size().
    vector.copyInto(elements);
    count = vector.size();
  }

  /**
   * ElementList constructor
   *
   * @param ElementList manager
   */
  public ElementList(ElementList ElementList)
  {
    // allowDuplicates is not carried over, so the copy starts with duplicates disallowed. The
    // DbField objects are shared, not copied.
    this(ElementList.size());
    System.arraycopy(ElementList.elements, 0, elements, 0, ElementList.count);
    count = ElementList.count;
  }

  /**
   * ElementList constructor
   *
   * @param size initial size.
   */
  public ElementList(int size)
  {
    this(size, 0);
  }

  /**
   * ElementList constructor
   *
   * @param size initial size.
   * @param capacityIncrement value to increment the capacity.
   */
  public ElementList(int size, int capacityIncrement)
  {
    // Sets the capacity only; count stays 0.
    elements = new DbField[size];
    this.capacityIncrement = capacityIncrement;
  }

  /**
   * Gets the object at the specific index.
   *
   * @param buttonIndex index of the element
   * @return the element found
   */
  public final DbField get(int buttonIndex)
  {
    // Only the upper bound is checked here. A negative index fails on the array access itself.
    if (buttonIndex < count)
      return elements[buttonIndex];
    throw new ArrayIndexOutOfBoundsException(buttonIndex);
  }

  /**
   * A capacity below count truncates the list. For example, with count 8, setCapacity(5) keeps the
   * first five fields.
   */
  public final void setCapacity(int newCapacity)
  {
    // drop the entries beyond the new capacity
    if (newCapacity < count)
      count = newCapacity;

    // changing capacity
    if (newCapacity != elements.length) {
      DbField[] newData = new DbField[newCapacity];
      System.arraycopy(elements, 0, newData, 0, count);
      elements = newData;
    }
  }

  /**
   * Checks if vector has enough capacity or tries to extend it.
   */
  private final void ensureCapacity(int minCapacity)
  {
    int newCapacity = ObjectList.newCapacity(minCapacity, elements.length, capacityIncrement);
    if (newCapacity != elements.length)
      setCapacity(newCapacity);
  }

  /**
   * Adds the given object to this list if it is not contained yet or duplicates are allowed.
   *
   * @param toAdd object to addElement
   */
  public final void add(DbField toAdd)
  {
    if (toAdd == null)
      throw new NullPointerException();
    // With duplicates disallowed, a second field with the same name, ignoring case, is dropped
    // without notice.
    if( indexOfElement( toAdd ) != -1 && !allowDuplicates )
      return;
    if (count >= elements.length)
      ensureCapacity(count + 1);
    elements[count] = toAdd;
    count++;
  }

  /**
   * Inserts the given object to this list at the specific position.
   *
   * @param toInsert object to insert
   * @param index position to insert
   */
  public final void insert(DbField toInsert, int index)
  {
    if (toInsert == null)
      throw new NullPointerException();
    if (index > count)
      throw new ArrayIndexOutOfBoundsException(index);
    // Grows before shifting so there is room for one more slot. An index equal to count appends.
    ensureCapacity(count + 1);
    // Shifts the entries from index to count - 1 one slot right. For example, with count 3, an
    // insert at 1 moves entries 1 and 2 to slots 2 and 3.
    System.arraycopy(elements, index, elements, index + 1, this.count - index);
    elements[index] = toInsert;
    count++;
  }

  /**
   * Removes the object at this particular index.
   *
   * @param index index of the element
   * @return the removed object
   */
  public final DbField removeAt(int index)
  {
    DbField retVal = elements[index];
    // Removing the last entry needs no shift.
    if (index < count - 1)
      System.arraycopy(elements, index + 1, elements, index, count - index - 1);
    // Clears the freed tail slot so the array keeps no stale reference.
    elements[--count] = null;
    return retVal;
  }

  /**
   * Gets the number of objects currently set.
   *
   * @return size of this object
   */
  public final int size()
  {
    return count;
  }
  
  /**
   * Sets the number of objects.
   *
   * @param length The size.
   */
  public final void setSize(int length)
  {
    // Free memory
    for(int i = length; i < count; i++)
      elements[i] = null;
    
    // When length is larger than count, the new slots read as null until they are set.
    ensureCapacity(length);
    count = length;
  }

  /**
   * Clears this object.
   */
  public final void clear()
  {
    setSize(0);
  }

  /**
   * Writes the elements.
   * @param out the stream.
   * @throws IOException See catched stream
   * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
   */
  @Override
  public final void writeExternal(ObjectOutput out) throws IOException
  {
    out.writeInt(count);
    for (int i = 0; i < count; i++)
      out.writeObject(elements[i]);
  }

  /**
   * Reads the elements.
   * @param in the stream.
   * @throws IOException See catched stream
   * @throws ClassNotFoundException This should not happen.
   * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
   */
  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    count = in.readInt();
    if (elements.length < count)
      elements = new DbField[count];
    for (int i = 0; i < count; i++)
      elements[i] = (DbField)in.readObject();
  }

  /**
   * Gets the index of the object, by identity or else by name.
   *
   * @param find object to find
   * @return index of the object
   */
  public final int indexOfElement(DbField find)
  {
    if (find == null)
      return -1;
    // Identity is checked first. A name match is tried only if no slot holds this exact object.
    for (int i = 0; i < elements.length; i++)
      if (elements[i] == find)
        return i;
    // May return the index of a different field that has the same name.
    return indexOf(find.getName());
  }
  
  /**
   * Gets the index of the object with the given name, ignoring case.
   * 
   * @param find name to find
   * @return index of the object
   */
  public final int indexOf(String find)
  {
    if (find == null)
      return -1;
    for (int i = 0; i < elements.length; i++) {
      // Empty slots give a null name, which equalsIgnoreCase never matches.
      String name = elements[i] != null ? elements[i].getName() : null;
      if (find.equalsIgnoreCase(name))
        return i;
    }
    return -1;
  }
  
  public final int indexOfShortName(String find)
  {
    if (find == null)
      return -1;
    for (int i = 0; i < elements.length; i++) {
      // Same as indexOf, but compares against getShortName.
      String name = elements[i] != null ? elements[i].getShortName() : null;
      if (find.equalsIgnoreCase(name))
        return i;
    }
    return -1;
  }
  
  /**
   * Removes the given object.
   *
   * @param toRemove object to remove
   */
  public final void remove(DbField toRemove)
  {
    int removeIndex = indexOfElement(toRemove);
    if (removeIndex < 0)
      return;
    removeAt(removeIndex);
  }

  /**
   * Gets a vector of this list.
   *
   * @return vector of this list
   */
  public final Vector toVector()
  {
    Vector retval = new Vector(count);
    for (int i = 0; i < count; i++)
      retval.addElement(elements[i]);
    return retval;
  }

  /**
   * Tests if the given object is within this list.
   *
   * @param contained object to test.
   * @return true/false contained or not
   */
  public final boolean containsElement(DbField contained)
  {
    return indexOfElement(contained) >= 0;
  }
  
  public final boolean contains( String searchShortName)
  {
    // Matches the full name through indexOf, not getShortName.
    return indexOf(searchShortName) >= 0;
  }

  public final DbField getByName(String name)
  {
    int index = indexOf(name);
    // Null when no name matches.
    return index >= 0 ? get(index) : null;
  }
  
  /**
   * Gets array of all elements.
   *
   * @return new array of all elements
   */
  public final DbField[] toNewArray()
  {
    return toArray(new DbField[count]);
  }
  
  public final NamedList toNamedList()
  {
    NamedList nList = new NamedList(count);
    for( int i = 0; i < size(); i++ )
    {
      nList.add( get( i ));
    }
    return nList;
  }

  /**
   * Gets array of all elements.
   *
   * @param array array to fill, if it has the right size
   * @return array of all elements
   */
  public final DbField[] toArray(DbField[] array)
  {
    // An array of the wrong length is replaced, so callers must use the return value.
    if (array == null || array.length != count)
      array = new DbField[count];
    System.arraycopy(elements, 0, array, 0, count);
    return array;
  }

  /**
   * Copies the elements into the given array, which must have the size of this list.
   *
   * @param array array to fill
   */
  public final void copyTo(DbField[] array)
  {
    // Unlike toArray, this rejects an array of the wrong size instead of replacing it.
    if (array == null || array.length != count)
      throw new RuntimeException();
    System.arraycopy(elements, 0, array, 0, count);
  }

  /**
   * Adds all elements of the given list, if they are not added.
   *
   * @param elementList given list to be add.
   */
  public final void addAll(ElementList elementList)
  {
    // Reserves room up front. Fewer entries may actually be added when add drops duplicates.
    ensureCapacity(count + elementList.count);
    for (int i = 0; i < elementList.size(); i++)
    {
      // Goes through add, so the null and duplicate checks apply to each entry.
      add(elementList.get(i));
    }
  }

  /**
   * Adds all elements of the given array, if they are not added.
   *
   * @param buttons given array to be add.
   */
  public final void addAll(DbField[] buttons)
  {
    if (buttons == null)
      return;
    // As in the list overload, room is reserved for all entries even if duplicates are then
    // skipped.
    ensureCapacity(count + buttons.length);
    for (int i = 0; i < buttons.length; i++)
      add(buttons[i]);
  }

  /**
   * Changes one value of the array.
   *
   * @param buttonIndex index of the element
   * @param toChange object to change added
   */
  public final void set(DbField toChange, int buttonIndex)
  {
    // Only the upper bound is checked. Unlike add, null can be stored here.
    if (buttonIndex < count)
      elements[buttonIndex] = toChange;
    else
      throw new ArrayIndexOutOfBoundsException(buttonIndex);
  }

  /**
   * Gets the last element.
   * 
   * @return the last element
   * */
  public final DbField last()
  {
    // Throws on an empty list because count - 1 is -1.
    return elements[count - 1];
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final Object clone()
  {
    ElementList clone = null;
    try {
      clone = (ElementList)super.clone();
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException();
    }
    // The clone gets its own array, so slot changes do not affect this list. The DbField objects
    // themselves are shared.
    clone.elements = new DbField[this.elements.length];
    System.arraycopy(this.elements, 0, clone.elements, 0, this.count);
    return clone;
  }

  /**
   * Returns true if empty.
   *
   * @return boolean true if empty
   */
  public final boolean isEmpty()
  {
    return count == 0;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append('(');
    for (int i = 0; i < count; i++) {
      if (i > 0)
        sb.append(',').append(' ');
      sb.append(elements[i]);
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
  public final Object getElement(int index)
  {
    return get(index);
  }
}

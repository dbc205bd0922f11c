/*
 * Wraps an int-keyed map so values come back cast to int, double, String, boolean or Font, with a
 * null entry read as 0, 0.0 or false by the primitive getters; the equals methods compare a given
 * value with the stored one through these getters.
 */
package com.inet.report.cache3;

import com.inet.lib.collections.IntKeyMap;

import java.awt.Font;

/**
 * Map with int keys and typed access to the attribute values.
 */
public class AttributeMap extends IntKeyMap
{
  /** serial version UID. */
  private static final long serialVersionUID = 7842019381054856525L;

  final public int getInt(int key)
  {
    // A stored value of another type makes this cast throw ClassCastException.
    Integer value = (Integer)super.get(key);
    if (value == null)
      return 0;
    return value.intValue();
  }
  
  final public double getDouble(int key)
  {
    Double value = (Double)super.get(key);
    if (value == null)
      return 0;
    return value.doubleValue();
  }

  final public String getString(int key)
  {
    return (String)super.get(key);
  }

  final public boolean getBoolean(int key)
  {
    Boolean value = (Boolean)super.get(key);
    if (value == null)
      return false;
    return value.booleanValue();
  }

  final public Font getFont(int key)
  {
    return (Font)super.get(key);
  }

  final public boolean equalsBoolean(int key, boolean value)
  {
    return value == getBoolean(key);
  }

  final public boolean equalsString(int key, String value)
  {
    String oldValue = getString(key);
    // Two nulls count as equal, and a null given value never matches a non-null stored one.
    if (value == null && oldValue == null) {
      return true;
    } else if (value == null) {
      return false;
    }
    return value.equals(oldValue);
  }

  final public boolean equalsInt(int key, int value)
  {
    // A null entry reads as 0, so equalsInt(k, 0) is true for a key with no value.
    return value == getInt(key);
  }

  final public boolean equalsFont(int key, Font value)
  {
    Font child = getFont(key);
    if (value == null && child == null) {
      return true;
    } else if (value == null) {
      return false;
    }
    return value.equals(child);
  }

  final public boolean equalsDouble(int key, double value)
  {
    return value == getDouble(key);
  }

}

/*
 * Holds two values of the same type T, read and written through a boolean that selects the first
 * or the second slot.
 */
package com.inet.pdfc.util;

/**
 * A wrapper to hold two related items together. 
 *
 * @param <T> the types that are hold within the pair
 */
public class Pair<T> {
 
  /**
   * Both stay null after the no-argument constructor until set is called.
   */
  private T first;
  private T second;
  
  /**
   * Create a new empty Pair. 
   */
  public Pair() {
    
    //nothing to do
  }
  
  /**
   * Create a new pair with two elements. 
   * 
   * @param first The first element of the pair
   * @param second The second element of the pair
   */
  public Pair(T first, T second) {
    
    this.first = first;
    this.second = second;
  }
  
  /**
   * Get an element from the pair.
   * 
   * @param getFirst <code>true</code> to get the first item and <code>false</code> to get the second item
   * 
   * @return The requested item. 
   */
  public T get(boolean getFirst)
  {
    return getFirst ? first : second; 
  }
  
  /**
   * Set the value for a property. 
   * 
   * @param setFirst <code>true</code> to set the first element and <code>false</code> to set the second element
   * @param value The new value for the property
   */
  public void set(boolean setFirst, T value)
  {
    if (setFirst == true)
    {
      first = value;
    } else
    {
      second = value;
    }
  }
  
  /**
   * Create a string representation of the two elements of the pair. 
   */
  @Override
  public String toString() {
   
    // Null elements appear as the text null.
    return "Pair of '" + first + "' and '" + second + "'";
  }
}

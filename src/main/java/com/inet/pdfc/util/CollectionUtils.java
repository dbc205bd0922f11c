package com.inet.pdfc.util;

import com.inet.annotations.InternalApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Util for collections
 */
@InternalApi
public class CollectionUtils {

  /**
   * Converts the input collection to an {@link ArrayList}
   * 
   * @param input
   *          the collection to convert
   * @return the array list
   */
  public static <T> ArrayList<T> toList( List<T> input ) {
    // Always returns a new list; a null input makes the ArrayList constructor throw
    // NullPointerException.
    return new ArrayList<T>( input );
  }

  /**
   * Converts the varargs to an {@link ArrayList}
   * 
   * @param input
   *          the varargs to convert
   * @return the array list
   */
  @SuppressWarnings("unchecked")
  public static <T> ArrayList<T> toList( T... input ) {
    // A null or empty varargs array yields an empty, modifiable list.
    if( input == null || input.length == 0 ) {
      return new ArrayList<T>();
    }
    return new ArrayList<T>( Arrays.asList( input ) );
  }
}

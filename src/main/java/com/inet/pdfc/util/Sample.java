/*
 * Represents a group of items as a Number whose value is the mean of the items' values, computed
 * once in the constructor together with the minimum and maximum. A ValueFunction maps each item to
 * its value, and SORT_BY_VALUE orders groups by that mean. The item list is kept as passed, not
 * copied, so later changes to it show in getOccurrences and getCount but not in the stored
 * statistics.
 */
package com.inet.pdfc.util;

import com.inet.annotations.InternalApi;

import java.util.Comparator;
import java.util.List;

/**
 * A group of items with similar values, as built by {@link RattleSort}. As a number it is the mean value of its items.
 *
 * @param <T> type of the items
 */
@InternalApi
public class Sample<T> extends Number
{
  /**
   * Gives the value of an item.
   *
   * @param <T> type of the items
   */
  public interface ValueFunction<T>
  {
    /**
     * @param item the item
     * @return the value of the item
     */
    double getValue( T item );
  }

  /**
   * Orders groups by ascending mean value.
   */
  public static final Comparator<Sample<?>> SORT_BY_VALUE = Comparator.comparingDouble( Sample::doubleValue );

  private final List<T> occurrences;

  private double mean;

  /**
   * NaN marks that no value has been seen yet, so the first item sets min and max directly.
   */
  private double min = Double.NaN;

  private double max = Double.NaN;

  /**
   * Create a group.
   *
   * @param occurrences the items, not empty
   * @param valueFunction gives the values of the items
   */
  public Sample( List<T> occurrences, ValueFunction<T> valueFunction )
  {
    this.occurrences = occurrences;
    double sum = 0;
    for( T item : occurrences )
    {
      double value = valueFunction.getValue( item );
      sum += value;
      min = Double.isNaN( min ) ? value : Math.min( min, value );
      max = Double.isNaN( max ) ? value : Math.max( max, value );
    }
    // For values 2, 4 and 9 the mean is 5, min 2 and max 9. An empty list makes the mean NaN and
    // leaves min and max NaN.
    mean = sum / occurrences.size();
  }

  /**
   * @return the items of the group
   */
  public List<T> getOccurrences()
  {
    return occurrences;
  }

  /**
   * @return the number of items in the group
   */
  public int getCount()
  {
    return occurrences.size();
  }

  /**
   * @return the smallest value of the items
   */
  public double getMin()
  {
    return min;
  }

  /**
   * @return the largest value of the items
   */
  public double getMax()
  {
    return max;
  }

  @Override
  public double doubleValue()
  {
    return mean;
  }

  @Override
  public float floatValue()
  {
    return (float)mean;
  }

  @Override
  public int intValue()
  {
    // The cast truncates toward zero: a mean of 5.7 gives 5, and -1.5 gives -1.
    return (int)mean;
  }

  @Override
  public long longValue()
  {
    return (long)mean;
  }

  @Override
  public String toString()
  {
    // Prints the mean and the item count, for example "5.0 x3".
    return mean + " x" + occurrences.size();
  }
}

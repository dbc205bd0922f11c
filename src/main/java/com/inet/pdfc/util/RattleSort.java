/*
 * Groups items by a numeric value that the value function reads from each item. The two sort
 * methods merge neighbours from the bottom up. Each item starts as its own bucket in a
 * value-ordered, doubly linked chain, and a TreeSet ordered by distance to the left neighbour
 * hands out the closest pair first. Merging stops at a distance limit or a group count. cluster2
 * instead makes one cut through the sorted values, picking the cut with the least total absolute
 * deviation and then shifting it toward larger value gaps.
 */
package com.inet.pdfc.util;

import com.inet.annotations.InternalApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

/**
 * This class take a list of objects and gives them back as a list of lists. It tries to put objects that has similar values into
 * the same list. The result is a reasonal grouping of the objects into sublists.
 *
 * @param <T> type of the elements
 */
@InternalApi
public class RattleSort<T>
{
  private Sample.ValueFunction<T> valueFunction;

  public RattleSort( Sample.ValueFunction<T> locator )
  {
    this.valueFunction = locator;
  }

  /**
   * Sort the given items in groups, where neighbor values are not further away that the gives deviation
   *
   * @param items              list o values to sort
   * @param maxDeviation   maximal difference of element values inside one group
   * @return resulting groups
   */
  public List<Sample<T>> sort( List<T> items, double maxDeviation )
  {
    // A group count of 0 never stops the merge loop, because at least one bucket is always put
    // back after a merge. Only the deviation limit ends merging.
    return buildClusters( items, maxDeviation, 0 );
  }

  /**
   * Sort the given items in groups.
   *
   * @param items              list o values to sort
   * @param clusterCount       maximal number of the result groups
   * @return resulting groups
   */
  public List<Sample<T>> sort( List<T> items, int clusterCount )
  {
    // With Double.MAX_VALUE as the limit, no finite distance ends the loop. Merging stops once at
    // most clusterCount buckets remain, or when only the first bucket, which has no left
    // neighbour, is left.
    return buildClusters( items, Double.MAX_VALUE, clusterCount );
  }

  /**
   * Returns null when there are fewer than two items or fewer than two distinct values, before or
   * after outlier trimming. The input list is copied, so the caller's order is kept.
   */
  public Pair<Sample<T>> cluster2( List<T> items, boolean ignoreOutliers )
  {
    if( items.size() < 2 )
    {
      return null;
    }

    List<T> sorted = new ArrayList<>( items );
    Collections.sort( sorted, ( o, o1 ) -> Double.compare( valueFunction.getValue( o ), valueFunction.getValue( o1 ) ) );

    List<ValueCount<T>> buckets = groupByValue( sorted );
    if( buckets.size() < 2 )
    {
      return null;
    }

    if( ignoreOutliers && buckets.size() >= 10 )
    {
      // Both divisions are integer divisions, so the rounding has no effect. With 20 items, begin
      // is 2 and end is 18, so subList(2, 19) keeps 17 items. With 10 items it keeps items 1 to 9.
      int begin = Math.round( sorted.size() / 10 );
      int end = Math.round( sorted.size() * 9 / 10 );
      sorted = sorted.subList( begin, end + 1 );
      buckets = groupByValue( sorted );
    }

    if( buckets.size() < 2 )
    {
      return null;
    }

    double bestSplitValue = Double.MAX_VALUE;
    int bestSplitBucket = buckets.size()/2;
    // Split i puts buckets 0..i-1 on the left. Because of the <= test, the later split wins a tie.
    // Example with single values 1,2,3,10: the costs are 10, 8 and 2, so i=3 gives {1,2,3} and
    // {10}.
    for( int i=1; i<buckets.size(); i++ )
    {
      double splitValue = splitCost( buckets, i );
      if( splitValue <= bestSplitValue )
      {
        bestSplitValue = splitValue;
        bestSplitBucket = i;
      }

    }
    double gapOfBest = valueGap( buckets, bestSplitBucket );
    double rightGap = valueGap( buckets, bestSplitBucket + 1 );
    double leftGap = valueGap( buckets, bestSplitBucket - 1 );
    // If a neighbouring cut has a wider value gap, the cut walks toward the wider neighbour (left
    // on a tie). It keeps going while each next gap exceeds the gap at the cost-optimal cut. The
    // walk ends because valueGap returns 0 outside 1..size-1, and gaps in sorted data are never
    // negative.
    if( rightGap > gapOfBest || leftGap > gapOfBest )
    {
      boolean goRight = rightGap > leftGap;
      int checkBucket = bestSplitBucket + ( goRight ? 1 : -1 );
      double gapOfCheck = valueGap( buckets, checkBucket );
      while( gapOfCheck > gapOfBest )
      {
        bestSplitBucket = checkBucket;
        checkBucket += ( goRight ? 1 : -1 );
        gapOfCheck = valueGap( buckets, checkBucket );
      }
    }

    return splitPair( buckets, bestSplitBucket );
  }

  /**
   * Merges only adjacent equal values, so the input must already be sorted. Each bucket keeps the
   * first item with that value and counts how many follow it.
   */
  private List<ValueCount<T>> groupByValue( List<T> sorted )
  {
    List<ValueCount<T>> buckets = new ArrayList<>();
    double lastValue = Double.NaN;
    ValueCount<T> valueCount = null;
    for( T value : sorted )
    {
      double val = valueFunction.getValue( value );
      if( val != lastValue || valueCount == null )
      {
        valueCount = new ValueCount<>( value, 0 );
        buckets.add( valueCount );
        lastValue = val;
      }
      valueCount.count++;
    }
    return buckets;
  }

  /**
   * Gap between bucket index and its left neighbour. It is 0 for index 0 or any index beyond the
   * end.
   */
  private double valueGap( List<ValueCount<T>> buckets, int index )
  {
    if( index > 0 && index < buckets.size() )
    {
      double val = valueFunction.getValue( buckets.get( index ).value );
      double left = valueFunction.getValue( buckets.get( index - 1 ).value );
      return val - left;
    }
    return 0;
  }

  private Pair<Sample<T>> splitPair( List<ValueCount<T>> buckets, int splitIndex )
  {
    Sample<T> left = new Sample<>( expandBuckets( buckets.subList( 0, splitIndex ) ), valueFunction );
    Sample<T> right = new Sample<>( expandBuckets( buckets.subList( splitIndex, buckets.size() ) ), valueFunction );
    return new Pair<>( left, right );
  }

  /**
   * Each bucket is written back as count copies of its first item, so equal-valued items appear as
   * repeats of that one item.
   */
  private List<T> expandBuckets( List<ValueCount<T>> subList )
  {
    List<T> result = new ArrayList<>( subList.size() );
    for( ValueCount<T> bucket : subList )
    {
      for( int i=0; i<bucket.count; i++)
      {
        result.add( bucket.value );
      }
    }
    return result;
  }

  private double splitCost( List<ValueCount<T>> buckets, int splitIndex )
  {
    double left = clusterCost( buckets.subList( 0, splitIndex ) );
    double right = clusterCost( buckets.subList( splitIndex, buckets.size() ) );
    return left + right;
  }

  private static class ValueCount<T>
  {
    private T value;

    private int count;

    public ValueCount( T value, int count )
    {
      this.value = value;
      this.count = count;
    }
  }

  /**
   * Sum of count-weighted absolute deviations from the weighted mean. It is never called with an
   * empty list, since split indices run from 1 to size-1.
   */
  private double clusterCost( List<ValueCount<T>> buckets )
  {
    int count = buckets.stream()
                       .mapToInt( b -> b.count )
                       .sum();
    double sum = buckets.stream()
                        .mapToDouble( b -> valueFunction.getValue( b.value ) * b.count )
                        .sum();
    double average = sum / count;
    return buckets.stream()
                  .mapToDouble( b -> Math.abs( average - valueFunction.getValue( b.value ) ) * b.count )
                  .sum();
  }

  private List<Sample<T>> buildClusters( List<T> items, double maxDeviation, int maxCount )
  {
    if( items.size() == 0 )
    {
      return new ArrayList<>();
    }
    // Sorts the caller's list in place. The chain built below depends on this ascending order, so
    // every distanceToPrev is non-negative.
    Collections.sort( items, new ValueComparator() );
    TreeSet<Bucket> tree = new TreeSet<>();
    Bucket bucket = null;
    for( T item : items )
    {
      bucket = new Bucket( item, bucket );
      tree.add( bucket );
    }

    while( true )
    {
      bucket = tree.pollFirst();
      if( bucket == null )
      {
        break;
      }

      // The smallest distance already exceeds the limit, so every other one does too. A bucket
      // without a previous one has nothing to merge with.
      if( bucket.distanceToPrev() > maxDeviation || bucket.prev == null )
      {
        tree.add( bucket );
        break;
      }

      Bucket prev = bucket.prev;
      // prev and next must leave the tree before the merge changes prev's center. Their sort keys
      // depend on it, and TreeSet could not find them under their new keys. The merged bucket is
      // not put back.
      tree.remove( prev );
      Bucket next = bucket.next;
      if( next != null )
      {
        tree.remove( next );
      }

      bucket.mergeWithPrev();

      tree.add( prev );
      if( next != null )
      {
        tree.add( next );
      }

      if( tree.size() <= maxCount )
      {
        break;
      }
    }

    // build query result
    List<Sample<T>> result = new ArrayList<>( tree.size() );
    for( Bucket topBucket : tree )
    {
      result.add( topBucket.toFrequency() );
    }
    Collections.sort( result, Sample.SORT_BY_VALUE );
    return result;
  }

  private class ValueComparator implements Comparator<T>
  {
    @Override
    public int compare( T o1, T o2 )
    {
      return (int)Math.signum( valueFunction.getValue( o1 ) - valueFunction.getValue( o2 ) );
    }
  }

  /**
   * Example for values 1,2,10 with limit 3: the 2 bucket merges into 1 (center 1.5), then 10 has
   * distance 8.5 and is put back, giving {1,2} and {10}.
   */
  private class Bucket implements Comparable
  {
    private List<T> elements = new ArrayList<>();

    private RattleSort<T>.Bucket prev;

    private RattleSort<T>.Bucket next;

    private double center;

    /**
     * Creation order. It is the final tie-breaker so that the TreeSet, which treats a compare
     * result of 0 as a duplicate, keeps buckets with equal distance and center.
     */
    private final int index;

    public Bucket( T element, RattleSort<T>.Bucket prev )
    {
      this.elements.add( element );
      this.prev = prev;
      this.index = prev != null ? prev.index + 1 : 0;
      if( prev != null )
      {
        prev.next = this;
      }
      center = valueFunction.getValue( element );
    }

    @Override
    public String toString()
    {
      return "Bucket @" + center + ", dist=" + distanceToPrev() + ", elements=" + elements.size() + " = " + elements;
    }

    /**
     * Merge this bucket with its left neighbor. This bucket will not longer be used.
     */
    public void mergeWithPrev()
    {
      int size = this.elements.size() + prev.elements.size();
      // Weighted average. Example: center 4 with 2 elements merged into center 1 with 1 element
      // gives (4*2+1*1)/3 = 3.
      prev.center = ( this.center * this.elements.size() + prev.center * prev.elements.size() ) / size;
      prev.elements.addAll( this.elements );
      // update neighbors
      prev.next = this.next;
      if( this.next != null )
      {
        this.next.prev = prev;
      }
    }

    public double distanceToPrev()
    {
      // The first bucket reports Double.MAX_VALUE, so it sorts after every bucket with a finite
      // distance.
      return prev != null ? center - prev.center : Double.MAX_VALUE;
    }

    public Sample<T> toFrequency()
    {
      return new Sample<T>( elements, RattleSort.this.valueFunction );
    }

    public int compareDistance( RattleSort<T>.Bucket o )
    {
      double result = distanceToPrev() - o.distanceToPrev();
      if( result != 0 )
      {
        return (int)Math.signum( result );
      }
      // equal distances are ordered by the center, then by creation order
      int byCenter = (int)Math.signum( this.center - o.center );
      return byCenter != 0 ? byCenter : Integer.compare( this.index, o.index );
    }

    @Override
    public int compareTo( Object o )
    {
      return compareDistance( (Bucket)o );
    }
  }
}

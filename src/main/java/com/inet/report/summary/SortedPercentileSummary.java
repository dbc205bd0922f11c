/*
 * Gathers numeric values in comparator order as they arrive and reports one percentile of them on
 * demand. accumulate inserts each Number where a binary search puts it, so result can read ranks
 * straight off the list by index, choosing one value or averaging two neighbours. Values that are
 * not Numbers are ignored, and an empty set yields null. reset empties the list so accumulation
 * can start over.
 */
package com.inet.report.summary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Computes the percentile p of a data set. The nature of data sets can't be predicted so no assumptions about the
 * distribution is possible. The values are kept sorted on insert.
 * 
 */
public class SortedPercentileSummary extends Summary
{
    /**
     * Percentile point, checked to lie within 0 to 100.
     */
    private int percentile;

    /**
     * Both the binary search and the insert rely on the list being sorted by this same comparator;
     * a null comparator makes Collections.binarySearch use natural ordering.
     */
    private Comparator comparator;

    /**
     * Kept sorted by the comparator at all times, so result() can pick ranks by index.
     */
    private ArrayList<Number> values;

    /**
     * Create a <code>SortedPercentileSummary</code>.
     * 
     * @param percentile the percentile point from 0 to 100.
     * @param comparator the comparator for the values of the data set.
     */
    public SortedPercentileSummary( int percentile, Comparator comparator )
    {
        // Checked once here, so result never needs to handle a percentile outside 0 to 100.
        if( percentile < 0 || percentile > 100 )
        {
            throw new IllegalArgumentException( "Argument pth must be between 0 and 100" );
        }
        this.percentile = percentile;
        this.comparator = comparator;
        values = new ArrayList<Number>();
    }

    @Override
    void accumulate( Object val, Object prev )
    {
        if( val instanceof Number )
        {
            // Insert at the binary-search position so the list stays sorted; a duplicate lands
            // next to its equal value.
            int index = Collections.binarySearch( values, val, comparator );
            if( index < 0 )
            {
                // A miss returns minus the insertion point minus one. Example: inserting 5 into
                // [2, 7] gives -2, so index 1 and the list becomes [2, 5, 7].
                index = -index - 1;
            }
            values.add( index, (Number)val );
        }
    }

    @Override
    Object result()
    {
        // With no Number accumulated there is no percentile, so null is returned instead of
        // throwing.
        if( values.isEmpty() )
        {
            return null;
        }

        int count = values.size();
        // Example: with 4 values each rank spans 100 / 5 = 20 points. Percentile 40 gives n = 1,
        // value 1. Percentile 50 gives n = 1.5, the mean of values 1 and 2. Percentile 20 or less
        // gives the first value, 80 or more the last.
        double singleRank = 100.0 / (count + 1);
        if( percentile <= singleRank )
        {
            return values.get( 0 );
        }
        if( percentile >= 100 - singleRank )
        {
            return values.get( count - 1 );
        }
        double n = percentile / singleRank - 1;
        // The cast truncates, so lessRank is the lower of the two ranks around n.
        int lessRank = (int)n;
        // The averaged result is a Double; an exact rank returns the stored Number as it is.
        if( lessRank != n )
        {
            if( lessRank + 1 >= count )
            {
                return values.get( count - 1 );
            }
            // interpolate between the surrounding values but not given by the definition
            return (values.get( lessRank ).doubleValue() + values.get( lessRank + 1 ).doubleValue()) / 2;
        }
        // just use the n-th value
        return values.get( lessRank );
    }

    @Override
    void reset()
    {
        // Only the values are cleared; percentile and comparator stay for the next run.
        values.clear();
    }
}

/*
 * Returns the median of the Number arguments, keeping the list sorted on every insert so result
 * needs no sort; each insert costs a binary search plus a list shift.
 */
package com.inet.report.summary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SortedMedianSummary extends Summary {

    private Comparator comparator;
    private List<Number> values = new ArrayList<Number>();

    public SortedMedianSummary( Comparator comparator ) {
        this.comparator = comparator;
    }

    @Override
    void accumulate( Object data1, Object data2 ) {
        if( data1 instanceof Number ) {
            // Comparator-equal values are inserted at the found index, beside their equals, which
            // keeps the list sorted.
            int index = Collections.binarySearch( values, data1, comparator );
            if( index < 0 ) {
                index = -index - 1;
            }
            values.add( index, (Number)data1 );
        }
    }

    Number getMedian() {
        int size = values.size();
        if( size == 0 ) {
            return null;
        }
        if( size == 1 ) {
            return values.get( 0 );
        }
        // Even sizes average the two middle values as a Double, so 1, 2, 3, 4 gives 2.5; odd sizes
        // return the middle element itself.
        if( ( size & 1 ) == 0 ) {
            return ( values.get( size / 2 ).doubleValue() + values.get( ( size / 2 ) - 1 ).doubleValue() ) / 2.0;
        }
        return values.get( size / 2 );
    }

    @Override
    void reset() {
        values.clear();
    }

    @Override
    Object result() {
        return getMedian();
    }

}

/*
 * Returns the median of the Number arguments. accumulate only appends and marks the list unsorted;
 * getMedian sorts with the comparator once when needed, so repeated result calls without new
 * values skip the sort.
 */
package com.inet.report.summary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MedianSummary extends Summary {

    private Comparator comparator;
    private List<Number> values = new ArrayList<Number>();
    // true if values were added since the last sort
    private boolean sorted = false;

    public MedianSummary( Comparator comparator ) {
        this.comparator = comparator;
    }

    @Override
    void accumulate( Object data1, Object data2 ) {
        if( data1 instanceof Number ) {
            values.add( (Number)data1 );
            // Each new value sets the flag, so the next getMedian sorts again.
            sorted = true;
        }
    }

    Number getMedian() {
        if( sorted ) {
            Collections.sort( values, comparator );
            sorted = false;
        }

        int size = values.size();
        if( size == 0 ) {
            return null;
        }
        if( size == 1 ) {
            return values.get( 0 );
        }
        // Even sizes average the two middle values as a Double: sorted 1, 2, 3, 4 gives 2.5; odd
        // sizes return the middle element unchanged, so 1, 2, 3 gives 2.
        if( ( size & 1 ) == 0 ) {
            return ( values.get( size / 2 ).doubleValue() + values.get( ( size / 2 ) - 1 ).doubleValue() ) / 2.0;
        }
        return values.get( size / 2 );
    }

    @Override
    void reset() {
        sorted = false;
        values.clear();
    }

    @Override
    Object result() {
        return getMedian();
    }

}

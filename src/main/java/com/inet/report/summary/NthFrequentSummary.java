/*
 * Returns the value with the n-th highest occurrence count, tallied in a TreeMap built on the
 * comparator so values comparing as 0 share one count. Each result call copies the entries to an
 * array and sorts them; fewer than n distinct values gives null.
 */
package com.inet.report.summary;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

public class NthFrequentSummary extends Summary {

    private Comparator comparator;
    private int n;
    private TreeMap<Object, Integer> counts;

    public NthFrequentSummary( int n, Comparator comparator ) {
        super();
        if( n < 1 ) {
            throw new IllegalArgumentException( "param 'nth' must be >= 1" );
        }
        this.n = n;
        this.comparator = comparator;
        counts = new TreeMap<Object, Integer>( comparator );
    }

    @Override
    void accumulate( Object data1, Object data2 ) {
        if( data1 == null ) {
            return;
        }
        Object obj = counts.get( data1 );
        int count = obj == null ? 0 : ( (Integer)obj ).intValue();
        counts.put( data1, Integer.valueOf( ++count ) );
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    Object result() {
        int size = counts.size();
        if( size < n ) {
            return null;
        }
        Map.Entry<Object, Integer>[] values = counts.entrySet().toArray( new Map.Entry[size] );
        // Ascending by count; ties reverse the comparator, so among equally frequent values the
        // one earlier in comparator order sorts later and ranks higher.
        Arrays.sort( values, new Comparator<Map.Entry<Object, Integer>>() {

            @Override
            public int compare( Map.Entry<Object, Integer> o1, Map.Entry<Object, Integer> o2 ) {
                int cmp = o1.getValue().intValue() - o2.getValue().intValue();
                if( cmp != 0 ) {
                    return cmp;
                }
                return NthFrequentSummary.this.comparator.compare( o2.getKey(), o1.getKey() );
            }
        } );
        // Counts A:1, B:3, C:2 sort to A, C, B; n = 1 takes index 2, which is B, and n = 2 takes
        // C.
        return values[size - n].getKey();
    }

    @Override
    void reset() {
        counts.clear();
    }

}

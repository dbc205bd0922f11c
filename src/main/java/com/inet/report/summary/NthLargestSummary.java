/*
 * Keeps a sorted window of at most n non-null values, those first in comparator order, and returns
 * the last of them once n values have been seen, null before that.
 */
package com.inet.report.summary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class NthLargestSummary extends Summary {

    private Comparator comparator;
    private int n;
    private ArrayList window;

    public NthLargestSummary( int n, Comparator comparator ) {
        super();
        if( n < 1 ) {
            throw new IllegalArgumentException( "param 'nth' must be >= 1" );
        }
        this.n = n;
        this.comparator = comparator;
        window = new ArrayList( n + 1 );
    }

    @Override
    void accumulate( Object data1, Object data2 ) {
        if( data1 != null ) {
            int pos = Collections.binarySearch( window, data1, comparator );
            if( pos < 0 ) {
                pos = -pos - 1;
            }
            int size = window.size();
            // A value that would land after a full window is dropped; otherwise it is inserted and
            // the last element is removed if the window exceeds n. Ascending, n = 2, inputs 5, 3,
            // 9, 7 keep 3 and 5 and return 5.
            if( pos != size || size < n ) {
                window.add( pos, data1 );
                if( size + 1 > n ) {
                    window.remove( size );
                }
            }
        }
    }

    @Override
    Object result() {
        int size = window.size();
        return size < n ? null : window.get( size - 1 );
    }

    @Override
    void reset() {
        window.clear();
    }

}

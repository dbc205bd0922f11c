/*
 * Keeps a sorted window of at most n non-null values, those last in comparator order, and returns
 * the first of them once n values have been seen, null before that.
 */
package com.inet.report.summary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class NthSmallestSummary extends Summary {

    private Comparator comparator;
    private int n;
    private ArrayList window;

    public NthSmallestSummary( int n, Comparator comparator ) {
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
            // A value that would land at the front of a full window is dropped; otherwise it is
            // inserted and the first element is removed if the window exceeds n. Ascending, n = 2,
            // inputs 5, 3, 9, 7 keep 7 and 9 and return 7.
            if( pos != 0 || window.size() < n ) {
                window.add( pos, data1 );
                if( window.size() > n ) {
                    window.remove( 0 );
                }
            }
        }
    }

    @Override
    Object result() {
        return window.size() < n ? null : window.get( 0 );
    }

    @Override
    void reset() {
        window.clear();
    }

}

/*
 * Finds the value with the n-th highest occurrence count, keeping one ValueCount per distinct
 * value in a list ordered from lowest to highest rank. accumulate either increments an entry found
 * by linear search or inserts a new one at the front, then bubbleUp moves it right until the order
 * holds; result reads the n-th entry from the end.
 */
package com.inet.report.summary;

import java.util.ArrayList;
import java.util.Comparator;

public class NthFrequencyRankSummary extends Summary {

    private class ValueCount implements Comparable {
        private Object value;
        private int count;

        ValueCount( Object value ) {
            this.value = value;
            this.count = 1;
        }

        /**
         * Orders by count first; equal counts compare values with the operands swapped, so of two
         * equally frequent values the one earlier in comparator order ranks higher and sits
         * further right.
         */
        public int compareWith( ValueCount o ) {
            int cmp = count - o.count;
            if( cmp != 0 ) {
                return cmp;
            }
            return comparator.compare( o.value, value );
        }

        void increment() {
            count++;
        }

        @Override
        public int compareTo( Object o ) {
            return compareWith( (ValueCount)o );
        }
    }

    private Comparator comparator;

    private int n;

    private ArrayList<ValueCount> entries;

    public NthFrequencyRankSummary( int n, Comparator comparator ) {
        super();

        if( n < 1 ) {
            throw new IllegalArgumentException( "param 'nth' must be >= 1" );
        }
        this.n = n;
        this.comparator = comparator;
        this.entries = new ArrayList<>();
    }

    @Override
    void accumulate( Object data1, Object data2 ) {
        if( data1 == null ) {
            return;
        }

        int size = entries.size();
        for( int i = 0; i < size; i++ ) {
            ValueCount entry = entries.get( i );
            // Matching uses the comparator, so values comparing as 0 share one entry.
            if( comparator.compare( entry.value, data1 ) == 0 ) {
                entry.increment();
                bubbleUp( i + 1 );
                return;
            }
        }

        // A new value has count 1, the lowest possible, and counts only grow, so starting at index
        // 0 and moving right always restores the order.
        entries.add( 0, new ValueCount( data1 ) );
        bubbleUp( 1 );
    }

    private void bubbleUp( int from ) {
        int i = from;
        while( i < entries.size() ) {
            ValueCount a = entries.get( i );
            ValueCount b = entries.get( i - 1 );
            // Stops once the moved entry ranks no higher than its right neighbour; each swap
            // advances it one slot.
            if( b.compareWith( a ) <= 0 ) {
                break;
            }
            entries.set( i, b );
            entries.set( i - 1, a );
            i++;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Object result() {
        int size = entries.size();
        // Counts A:1, B:3, C:2 give the list A, C, B: n = 1 returns B, n = 2 returns C, n = 4
        // returns null.
        return size < n ? null : entries.get( size - n ).value;
    }

    @Override
    void reset() {
        entries.clear();

    }

}

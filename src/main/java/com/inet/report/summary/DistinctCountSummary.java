/*
 * Counts distinct non-null first arguments by adding them to a TreeSet and returning its size;
 * with no values the size is 0, and emptyResult is Long 0.
 */
package com.inet.report.summary;

import java.util.Comparator;
import java.util.TreeSet;

public class DistinctCountSummary extends Summary {

    private TreeSet values;

    public DistinctCountSummary( Comparator comparator ) {
        // Distinctness comes from the comparator: values it compares as 0 count once even if
        // equals would differ.
        values = new TreeSet( comparator );
    }

    @Override
    void accumulate( Object data1, Object data2 ) {
        if( data1 != null ) {
            values.add( data1 );
        }
    }

    Number getSize() {
        return values.size();
    }

    @Override
    void reset() {
        values.clear();
    }

    @Override
    Object emptyResult() {
        // must be a number
        return Long.valueOf( 0L );
    }

    @Override
    Object result() {
        return getSize();
    }

}

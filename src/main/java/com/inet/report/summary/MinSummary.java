/*
 * Keeps the smallest non-null first argument by the comparator; null inputs are skipped and no
 * values leaves null.
 */
package com.inet.report.summary;

import java.util.Comparator;

public class MinSummary extends Summary {

    private Comparator comparator;

    private Object minimum;

    public MinSummary( Comparator comparator ) {
        this.comparator = comparator;
    }

    @Override
    void accumulate( Object data1, Object data2 ) {
        if( data1 != null ) {
            if( minimum == null ) {
                minimum = data1;
            } else if( comparator.compare( minimum, data1 ) > 0 ) {
                minimum = data1;
            }
        }
    }

    @Override
    Object result() {
        return minimum;
    }

    @Override
    void reset() {
        minimum = null;
    }

}

/*
 * Keeps the largest non-null first argument by the comparator; null inputs are skipped and no
 * values leaves null.
 */
package com.inet.report.summary;

import java.util.Comparator;

public class MaxSummary extends Summary {

    private Comparator comparator;

    private Object maximum;

    public MaxSummary( Comparator comparator ) {
        this.comparator = comparator;
    }

    @Override
    void accumulate( Object data1, Object data2 ) {
        if( data1 != null ) {
            if( maximum == null ) {
                maximum = data1;
            } else if( comparator.compare( maximum, data1 ) < 0 ) {
                maximum = data1;
            }
        }
    }

    @Override
    Object result() {
        return maximum;
    }

    @Override
    void reset() {
        maximum = null;
    }

}

/*
 * Computes the covariance of paired Number arguments, dividing by the pair count, from running
 * sums and a stored list of pairs; pairs with a non-Number side are skipped, and no pairs gives
 * null.
 */
package com.inet.report.summary;

import java.util.ArrayList;

public class CovarianceSummary extends Summary {
    /**
     * x at even indices and y at odd ones, so size/2 is the pair count.
     */
    private ArrayList<Number> values = new ArrayList<Number>();
    private double sumX = 0;
    private double sumY = 0;

    public CovarianceSummary() {
        super();
    }

    @Override
    void accumulate( Object data1, Object data2 ) {
        if( data1 instanceof Number && data2 instanceof Number ) {
            Number x = (Number)data1;
            Number y = (Number)data2;
            sumX += x.doubleValue();
            sumY += y.doubleValue();
            values.add( x );
            values.add( y );
        }
    }

    @Override
    Object result() {
        if( values.isEmpty() ) {
            return null;
        }

        int size = values.size() / 2;

        double tmpx = sumX / size;
        double tmpy = sumY / size;
        double sum = 0.0;
        for( int i = 0; i < size; i++ ) {
            double x1 = values.get( i << 1 ).doubleValue();
            double y1 = values.get( ( i << 1 ) + 1 ).doubleValue();
            x1 = x1 - tmpx;
            y1 = y1 - tmpy;
            sum += x1 * y1;
        }

        // Example: pairs (1,2) and (3,6) have means 2 and 4, deviation products 2 and 2, so the
        // sum 4 divided by 2 gives 2.0.
        return sum / size;
    }

    @Override
    void reset() {
        sumX = sumY = 0;
        values.clear();
    }

    @Override
    Object emptyResult() {
        return Long.valueOf( 0 );
    }

}

/*
 * Computes the correlation coefficient of paired Number arguments: accumulate keeps running sums
 * of x and y plus every pair, and result makes a second pass over the pairs around the means.
 * Pairs where either argument is not a Number are skipped entirely.
 */
package com.inet.report.summary;

import java.util.ArrayList;

public class CorrelationSummary extends Summary {
    /**
     * Holds the pairs interleaved, x at even and y at odd indices, so its size is always twice the
     * pair count.
     */
    private ArrayList<Number> values = new ArrayList<Number>();
    private double sumX = 0;
    private double sumY = 0;

    public CorrelationSummary() {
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

        // Example: pairs (1,2) and (2,4) give means 1.5 and 3, sumXY 1, sumX2 0.5 and sumY2 2, so
        // cv is 0.5, sd is 0.5 and the result is 1.0.
        int size = values.size() / 2;
        double sumXY = 0;
        double sumX2 = 0;
        double sumY2 = 0;

        double tmpx = sumX / size;
        double tmpy = sumY / size;
        for( int i = 0; i < size; i++ ) {
            double x1 = values.get( i << 1 ).doubleValue();
            double y1 = values.get( ( i << 1 ) + 1 ).doubleValue();
            x1 = x1 - tmpx;
            y1 = y1 - tmpy;
            sumXY += x1 * y1;
            sumX2 += x1 * x1;
            sumY2 += y1 * y1;
        }

        double cv = sumXY / size;
        double sd = Math.sqrt( sumX2 / size ) * Math.sqrt( sumY2 / size );
        // If either variable has zero spread, Double 1.0 is returned rather than dividing by zero.
        return sd == 0 ? 1 : cv / sd;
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

/*
 * Computes variance, or its square root when takeRoot is set, of the Number arguments in two
 * passes: the running sum gives the mean, then the stored values give the squared deviations.
 */
package com.inet.report.summary;

import java.util.ArrayList;

public class DeviationSummary extends Summary {

    private double sum = 0;
    private ArrayList<Number> values = new ArrayList<Number>();

    private boolean takeRoot;

    public DeviationSummary( boolean takeRoot ) {
        super();
        this.takeRoot = takeRoot;
    }

    @Override
    void accumulate( Object data1, Object data2 ) {
        if( data1 instanceof Number ) {
            double d = ( (Number)data1 ).doubleValue();
            values.add( (Number)data1 );
            sum += d;
        }
    }

    @Override
    Object result() {
        int size = values.size();
        if( size == 0 ) {
            return null;
        }

        double r2 = 0;
        double tmp = sum / size;
        for( int i = 0; i < size; i++ ) {
            double v = values.get( i ).doubleValue() - tmp;
            r2 += v * v;
        }
        // Divides by the count n, not n-1: values 2 and 4 have mean 3 and squared deviations
        // summing to 2, so both variance and root are 1.0.
        return takeRoot ? Math.sqrt( r2 / size ) : r2 / size;
    }

    @Override
    void reset() {
        sum = 0;
        values.clear();
    }

    @Override
    Object emptyResult() {
        // must be a number
        return Long.valueOf( 0 );
    }

}

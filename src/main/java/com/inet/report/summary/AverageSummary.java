/*
 * Averages the Number values given as the first argument using a running double sum and count,
 * ignoring every other input; with no numbers, result is null while emptyResult gives Long 0.
 */
package com.inet.report.summary;

public class AverageSummary extends Summary {

    private int count = 0;
    private double sum = 0;

    @Override
    void accumulate( Object data1, Object data2 ) {
        if( data1 instanceof Number ) {
            sum += ( (Number)data1 ).doubleValue();
            count++;
        }
    }

    @Override
    Object result() {
        return count == 0 ? null : Double.valueOf( sum / count );
    }

    @Override
    void reset() {
        count = 0;
        sum = 0;
    }

    @Override
    Object emptyResult() {
        // must be a number
        return Long.valueOf( 0 );
    }

}

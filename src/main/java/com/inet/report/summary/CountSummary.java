/*
 * Counts the non-null first arguments; result is the Integer counter, zero if nothing arrived,
 * while emptyResult gives Long 0.
 */
package com.inet.report.summary;

public class CountSummary extends Summary {

    private int counter = 0;

    @Override
    void accumulate( Object data1, Object data2 ) {
        if( data1 != null ) {
            counter++;
        }
    }

    @Override
    Object result() {
        return counter;
    }

    @Override
    void reset() {
        counter = 0;
    }

    @Override
    Object emptyResult() {
        // must be a number
        return Long.valueOf( 0L );
    }

}

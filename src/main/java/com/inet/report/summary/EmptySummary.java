/*
 * Does nothing: one lazily created shared instance ignores every value and always yields null;
 * create returns it when a top-N or percentile argument is out of range.
 */
package com.inet.report.summary;

public class EmptySummary extends Summary {
    private static EmptySummary instance;

    private EmptySummary() {}

    /**
     * Returns the instance of the EmptySummary.
     * 
     * @return EmptySummary
     */
    public static Summary getInstance() {
        if( instance == null ) {
            instance = new EmptySummary();
        }
        return instance;
    }

    @Override
    void accumulate( Object data1, Object data2 ) { }

    @Override
    Object result() {
        return null;
    }

    @Override
    void reset() {
    }
}

package com.inet.report.summary;

import java.util.ArrayList;

/**
 * Computes the standard deviation or the variance of a data set. The nature of data sets can't be predicted so no
 * assumptions about the distribution is possible.
 * 
 */
public class StandardDeviationSummary extends Summary
{

    private double sum = 0;

    private ArrayList<Number> values;

    private boolean sample;

    /**
     * Create a <code>StandardDeviationSummary</code>.
     * 
     * @param sample <code>true</code> to return the square root of the sample variance (the standard deviation),
     *            <code>false</code> to return the sample variance.
     */
    public StandardDeviationSummary( boolean sample )
    {
        values = new ArrayList<Number>();
        this.sample = sample;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.summary.Summary#accumulate(java.lang.Object, java.lang.Object)
     */
    @Override
    void accumulate( Object val, Object prev )
    {
        if( val instanceof Number )
        {
            double x = ((Number)val).doubleValue();
            values.add( (Number)val );
            sum += x;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.summary.Summary#result()
     */
    @Override
    Object result()
    {
        int n = values.size();
        if( n == 0 )
        {
            return null;
        }
        // A single value has no spread, and returning 0.0 here also avoids dividing by n - 1 = 0.
        if( n == 1 )
        {
            // represent a constant value
            return 0.0;
        }
        double stat = 0;
        // arithmetic mean
        double mean = sum / n;
        for( int i = 0; i < n; i++ )
        {
            // square deviates
            double dev = values.get( i ).doubleValue() - mean;
            stat += dev * dev;
        }
        // Both branches divide by n - 1. Example: 2, 4 and 6 have mean 4 and squared deviations
        // summing to 8, so false gives 4 and true gives 2.
        return sample ? Math.sqrt( stat / (n - 1) ) : stat / (n - 1);
    }

    @Override
    void reset()
    {
        sum = 0;
        values.clear();
    }

    @Override
    Object emptyResult()
    {
        // The empty result is the Long 0, not a Double as from result().
        return 0L;
    }
}

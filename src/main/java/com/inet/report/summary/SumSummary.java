/*
 * Adds up the numeric values passed to accumulate as doubles and ignores any other value; result
 * stays null until at least one number has arrived, while emptyResult gives a long zero.
 */
package com.inet.report.summary;

/**
 * Computes sum of Numbers
 * 
 */
public class SumSummary extends Summary
{

    /**
     * Negative infinity marks that no number has been accumulated yet; the first number replaces
     * it with zero before adding, and reset restores it.
     */
    private double sum = Double.NEGATIVE_INFINITY;

    /**
     * {@inheritDoc}
     */
    @Override
    void accumulate( Object val, Object prev )
    {
        if( val instanceof Number )
        {
            if( sum == Double.NEGATIVE_INFINITY )
            {
                sum = 0d;
            }
            sum = sum + ((Number)val).doubleValue();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Object result()
    {
        return sum == Double.NEGATIVE_INFINITY ? null : sum;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void reset()
    {
        sum = Double.NEGATIVE_INFINITY;
    }

    @Override
    Object emptyResult()
    {
        return 0L;
    }
}

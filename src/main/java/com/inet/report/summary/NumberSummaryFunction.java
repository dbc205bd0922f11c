/*
 * Accumulates numeric values into a BigNumber, either through add or through addAverage depending
 * on the constructor flag; non-numeric values are ignored, and result() stays null until the first
 * number arrives.
 */
package com.inet.report.summary;

import com.inet.report.formula.node.ConstantNode;

/**
 * NumberSummaryFunction for average and sum
 * 
 */
public class NumberSummaryFunction extends Summary
{
    private com.inet.report.formula.numeric.BigNumber accumulator;

    private final boolean average;

    public NumberSummaryFunction( boolean average )
    {
        this.average = average;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.summary.Summary#accumulate(java.lang.Object, java.lang.Object)
     */
    @Override
    void accumulate( Object accumulant, Object conditionValue )
    {
        if( accumulant instanceof Number )
        {
            // The first number becomes the accumulator; in average mode a BigNumber input is taken
            // through copy() rather than used directly, while other inputs and sum mode go through
            // BigNumber.valueOf.
            if( accumulator == null )
            {
                if( average )
                {
                    if( accumulant instanceof com.inet.report.formula.numeric.BigNumber )
                        accumulator = ( ( com.inet.report.formula.numeric.BigNumber )accumulant ).copy();
                    else
                        accumulator = com.inet.report.formula.numeric.BigNumber.valueOf( ( Number )accumulant );
                }
                else
                {
                    accumulator = com.inet.report.formula.numeric.BigNumber.valueOf( ( Number )accumulant );
                }
            }
            else
            {
                if( average )
                    accumulator = accumulator.addAverage( ( Number )accumulant );
                else
                    accumulator = accumulator.add( ( Number )accumulant );
            }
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
        return accumulator;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.summary.Summary#reset()
     */
    @Override
    void reset()
    {
        // With the accumulator cleared, the next number starts a fresh accumulation and result()
        // returns null until then.
        accumulator = null;
    }

    /**
     * Returns the shared ConstantNode.NUMBER_ZERO_FALSE constant rather than null.
     */
    @Override
    Object emptyResult()
    {
        return ConstantNode.NUMBER_ZERO_FALSE;
    }

}

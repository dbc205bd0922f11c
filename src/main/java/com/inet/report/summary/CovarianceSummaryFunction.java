/*
 * Computes a weighted mean: each numeric value is multiplied by its numeric condition value as
 * weight, and the result divides the weighted sum by the sum of weights.
 */
package com.inet.report.summary;

public class CovarianceSummaryFunction extends Summary
{
    private double sumProduct = 0;

    private double sumWeights = 0;

    private int count = 0;

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.summary.Summary#accumulate(java.lang.Object, java.lang.Object)
     */
    @Override
    void accumulate( Object accumulant, Object conditionValue )
    {
        // Pairs where either side is not a Number are skipped and do not raise the count.
        if( accumulant instanceof Number && conditionValue instanceof Number )
        {
            double xVal = ( ( Number )accumulant ).doubleValue();
            double weight = ( ( Number )conditionValue ).doubleValue();
            sumProduct += xVal * weight;
            sumWeights += weight;
            count++;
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
        // With no pairs the result is 0.0, and pairs whose weights sum to zero give null; values 2
        // and 4 with weights 1 and 3 give (2 + 12) / 4 = 3.5.
        if( count == 0 )
            return 0D;
        else if( sumWeights == 0 )
            return null;
        else
            return Double.valueOf( sumProduct / sumWeights );
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.summary.Summary#reset()
     */
    @Override
    void reset()
    {
        count = 0;
        sumWeights = sumProduct = 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.summary.Summary#emptyResult()
     */
    @Override
    Object emptyResult()
    {
        return 0L;
    }
}

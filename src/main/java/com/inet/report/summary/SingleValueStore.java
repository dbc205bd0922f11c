/*
 * Keeps only the latest result; setValue and getValue both ignore the group number, so every
 * lookup returns the last stored value.
 */
package com.inet.report.summary;

public class SingleValueStore extends SummaryStore
{
    private Object value;

    public void setValue( Object result, int groupNumber )
    {
        this.value = result;
    }

    public Object getValue( int groupNumber )
    {
        return value;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.summary.SummaryStore#reset()
     */
    public void reset()
    {
        value = null;
    }

}

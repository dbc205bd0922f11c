package com.inet.report.summary;

import com.inet.report.SummaryField;

/**
 * Holds values for entries of a summary field, depending on the configuration
 * this class uses different internal management therefor.
 * 
 */
public abstract class SummaryStore
{
    /**
     * Returns null for a null field. A negative keepCount falls back to an initial capacity of
     * 512. Change-active fields with a change field, and group summaries with a change field or
     * format, use SortedStore. Group summaries with neither keep only the last value.
     */
    static SummaryStore create( SummaryField summaryField, int keepCount )
    {
        if( summaryField == null )
            return null;

        if( summaryField.isChangeActive() )
        {
            // we will run as an OnChangeOfField Summary
            if( summaryField.getChangeField() == null )
            {
                // without a change field one value per index is kept in a
                // list store, keepCount is its initial capacity
                return new ListStore( keepCount >= 0 ? keepCount : 512 );
            }
            // with a change field the results are sorted by row
            return new SortedStore();
        }
        else
        {
            // we will run as an OnChangeOfGroup Summary
            if( summaryField.getChangeField() == null && summaryField.getFormat() == null )
            {
                // only the latest result is kept
                return new SingleValueStore();
            }
            // results are sorted by row
            return new SortedStore();
        }
    }

    public abstract void setValue( Object result, int groupNumber );

    public abstract Object getValue( int groupNumber );

    public abstract void reset();
}

package com.inet.report.chart.supplier;

import com.inet.report.ChartUtils;
import com.inet.report.AreaPairRenderer;
import com.inet.report.ReportDataTable;
import com.inet.report.ReportException2;
import com.inet.report.rows.SortValue;
import com.inet.report.rows.SummaryValue;
import com.inet.report.rows.ValueComparator;

/**
 * Class to enable Sorting for the Supplier, inherits {@link SortValue}.
 *
 */
public class SortableCellValue extends SortValue
{

    /**
     * Used only by toString, and only while valueCached is true. Sorting, equality and hashing
     * always use the raw value.
     */
    private Object cachedValue;

    private final Object value;

    private boolean valueCached = false;

    private final ReportDataTable dataSource;

    private final int columnIndex;

    private int rowNumber;

    /**
     * Create a new object with the specified value.
     * @param dataSource the data source of the value.
     * @param value the value of the cell
     * @param columnIndex the column number of the selected value
     */
    public SortableCellValue( ReportDataTable dataSource, Object value, int columnIndex )
    {
        this.dataSource = dataSource;
        this.columnIndex = columnIndex;
        this.value = value;
    }

    /**
     * Caches the value.
     */
    public void loadValue()
        throws ReportException2
    {
        // Only hidden groups get a cached display value; for all other columns toString shows the
        // raw value.
        if( dataSource.isGroupHidden( columnIndex ) )
        {
            AreaPairRenderer group = dataSource.getGroupAt( columnIndex );
            // The row handed to selectRow is rowNumber + 1. Call setRowNumber first; with the
            // default of 0 this selects row 1.
            dataSource.selectRow( rowNumber + 1 );
            if( value instanceof SummaryValue )
            {
                SummaryValue summary = (SummaryValue)value;
                // An "other" summary takes its own label instead of the group value of the
                // selected row.
                if( summary.isOther() )
                {
                    cachedValue = summary.getLabel();
                }
                else
                {
                    cachedValue = dataSource.getGroupValue( true, group.getGroupNameFormula() );
                }
            }
            else
            {
                cachedValue = dataSource.getGroupValue( true, group.getGroupNameFormula() );
            }
            valueCached = true;
        }

    }

    /**
     * Caches the value.
     * @param valueCached indicate if cached value is used
     * @param cachedValue the value to cache
     */
    public void setCachedValue( boolean valueCached, Object cachedValue )
    {
        this.valueCached = valueCached;
        this.cachedValue = cachedValue;
    }

    /**
     * Get the value of this object.
     */
    @Override
    public Object getValue()
    {
        return value;
    }

    /**
     * Set the row number of this object.
     * @param rowNumber corresponds to the row number in the {@link ReportDataTable}
     */
    public void setRowNumber( int rowNumber )
    {
        this.rowNumber = rowNumber;
    }

    /**
     * Compare values for sorting to ValueComparator.
     * @param other the value to compare
     * @return sort order
     */
    @Override
    public int compareTo( Object other )
    {
        if( other instanceof SortableCellValue )
        {
            // Comparison uses the raw values, never the cached display text. Any object that is
            // not a SortableCellValue gets -1.
            return ValueComparator.compareValues( value, ( (SortableCellValue)other ).getValue(), 0 );
        }
        return -1;

    }

    /**
     * Returns a string representation of this object.
     */
    @Override
    public String toString()
    {
        Object value = null;
        if( valueCached )
        {
            value = cachedValue;
        }
        else
        {
            value = this.value;
        }
        // The result is cast to String, so toComparableValue must return a String for this column.
        String text = (String)ChartUtils.toComparableValue( value, columnIndex, dataSource );
        // The text is cut to its first 100 characters; a 250-character value shows as 100.
        if( text.length() > 100 )
        {
            text = text.substring( 0, 100 );
        }

        return text;
    }

    /**
     * Compare 2 {@link SortableCellValue} Objects using the sort order.
     * @param object the object to compare
     * @param order the sort order.
     * @return the result of {@link #compareTo(Object)} multiplied with the sign of the sort order
     */
    @Override
    public int compareWithOrder( Object object, int order )
    {
        // The sign of the order flips the natural comparison, so a negative order sorts
        // descending.
        return orderSign( order ) * compareTo( object );
    }

    /**
     * Two {@link SortableCellValue} objects are equal if their values are equal according to the ValueComparator.<br>
     * 
     * @param o Object to compare
     * @return whether the objects are equal
     */
    @Override
    public boolean equals( Object o )
    {
        if( o instanceof SortableCellValue )
        {
            return ValueComparator.equal( getValue(), ( (SortableCellValue)o ).getValue() );
        }
        return false;
    }

    /**
     * Get the hashCode of the value.
     */
    @Override
    public int hashCode()
    {
        // This hashes the raw value, the same value equals compares; a null value hashes to 0.
        return value == null ? 0 : value.hashCode();
    }

}

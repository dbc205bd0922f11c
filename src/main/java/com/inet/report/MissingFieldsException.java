/*
 * Collects the names of missing columns after construction and builds its message from the current
 * list each time it is asked, so columns added later still appear.
 */
package com.inet.report;

import java.util.ArrayList;
import java.util.List;

import com.inet.report.error.ErrorCode;

/**
 * Thrown when refreshing a table finds that columns the report still uses are gone from the database.
 */
public class MissingFieldsException extends ReportException2
{
    private static final long serialVersionUID = 1L;

    private final List<String> columns = new ArrayList<String>();

    /**
     * Creates the exception; the missing columns are added while the table is refreshed.
     */
    public MissingFieldsException()
    {
        // The message passed up is empty because getMessage is overridden and formats the text
        // itself.
        super( "", ErrorCode.refreshColumnReferenced.getCode() );
    }

    /**
     * Records a missing column that is still used.
     * @param columnName the column name
     */
    public void addColumn( String columnName )
    {
        columns.add( columnName );
    }

    /**
     * Returns the missing columns.
     * @return the column names
     */
    public List<String> getColumns()
    {
        // Returns the live list, so a caller that changes it also changes the message.
        return columns;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMessage()
    {
        return ReportExceptions.formatMessage( ErrorCode.refreshColumnReferenced, String.join( ", ", columns ) );
    }
}

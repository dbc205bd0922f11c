/*
 * Wraps the base table listing and overwrites the type of every row with "TABLE" before returning
 * the wrapper.
 */
package com.inet.report;

import com.inet.report.database.AbstractResultSet;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Reports the type of every table as "TABLE".
 */
public class TableTypesResultSet extends SqlDialect
{

    /**
     * {@inheritDoc}
     */
    @Override
    protected ResultSet getTables( Datasource source, String tableNamePattern ) throws SQLException, ReportException2
    {
        ResultSet rs = super.getTables( source, tableNamePattern );
        AbstractResultSet ref = new AbstractResultSet( rs );
        List<Object[]> rows = ref.getRows();
        for( int i = 0; i < rows.size(); i++ )
        {
            Object[] row = rows.get( i );
            // Slot 3 is TABLE_TYPE, the fourth column of a JDBC table listing, so every kind of
            // entry is reported as a table.
            row[3] = "TABLE";
        }
        return ref;
    }
}

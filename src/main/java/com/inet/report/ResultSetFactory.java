/*
 * Builds in-memory result sets shaped like the JDBC metadata results of getTables and getColumns,
 * so code that reads table and column lists by column position also works for data sources without
 * a database. Each method creates an AbstractResultSet with fixed column labels and adds one row
 * per given name.
 */
package com.inet.report;

import java.sql.ResultSet;

import com.inet.report.database.AbstractResultSet;

/**
 * Creates result sets in the form of the JDBC metadata for data sources without a database.
 */
class ResultSetFactory {

    /**
     * Lists tables as DatabaseMetaData.getTables does.
     * @param names the table names
     * @param catalog the catalog of the tables
     * @return the tables
     */
    static ResultSet createTableList( String[] names, String catalog ) {
        // TABLE_NAME is the third column as in DatabaseMetaData.getTables, so readers using index
        // 3 get the name; the schema and remarks are null and every row has type TABLE.
        AbstractResultSet rs = new AbstractResultSet( new String[] { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS" } );
        for( String name : names ) {
            rs.getRows().add( new Object[] { catalog, null, name, "TABLE", null } );
        }
        return rs;
    }

    /**
     * Lists columns as DatabaseMetaData.getColumns does.
     * @param names the column names
     * @param types the types from java.sql.Types
     * @return the columns
     */
    static ResultSet createColumnList( String[] names, int[] types ) {
        AbstractResultSet rs = new AbstractResultSet( new String[] { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE",
                        "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS" } );
        // types must be at least as long as names, otherwise this loop throws
        // ArrayIndexOutOfBoundsException. The name lands in column 4 and the type in column 5, the
        // positions SqlDialect.getColumns reads, and DECIMAL_DIGITS is always 0.
        for( int i = 0; i < names.length; i++ ) {
            rs.getRows().add( new Object[] { null, null, null, names[i], types[i], null, null, null, 0 } );
        }
        return rs;
    }
}

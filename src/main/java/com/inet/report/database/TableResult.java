/*
 * Holds the rows that a data factory reading without SQL returns from getTableData, always as a
 * ResultSet. It can wrap an existing result set, or build one over column names and rows in
 * memory, so prepareReport can hand the rows to the engine either way.
 */
package com.inet.report.database;

import java.sql.ResultSet;
import java.util.Arrays;

/**
 * The rows of one table as a data factory that reads without SQL delivers them.
 */
public class TableResult {

    private final ResultSet resultSet;

    /**
     * Creates the result of a table from a result set.
     *
     * @param resultSet the rows
     */
    public TableResult( ResultSet resultSet ) {
        this.resultSet = resultSet;
    }

    /**
     * Creates the result of a table from rows in memory.
     *
     * @param columnNames the names of the columns
     * @param rows the rows, one value for each column
     */
    public TableResult( String[] columnNames, Object[][] rows ) {
        AbstractResultSet rs = new AbstractResultSet( columnNames );
        // Each inner array becomes one row, in the given order; its values must follow the order
        // of columnNames. A null rows array fails here.
        rs.getRows().addAll( Arrays.asList( rows ) );
        this.resultSet = rs;
    }

    /**
     * Returns the rows.
     *
     * @return the result set
     */
    public ResultSet getResultSet() {
        return resultSet;
    }
}

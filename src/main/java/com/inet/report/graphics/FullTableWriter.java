package com.inet.report.graphics;

import com.inet.report.ReportException2;

/**
 * A writer of tabular output that also receives nested tables.
 */
public interface FullTableWriter extends TableWriter, TableBuilder {

    /**
     * Starts the layout of a page area in columns.
     *
     * @throws ReportException2 if writing fails
     */
    void startTable() throws ReportException2;

    /**
     * Sets which columns are shown.
     *
     * @param columns the indexes of the columns
     * @param visible whether they are shown
     * @throws ReportException2 if writing fails
     */
    void setColumnVisibility( int[] columns, boolean visible ) throws ReportException2;

    /**
     * Writes the rows that are still pending.
     *
     * @throws ReportException2 if writing fails
     */
    void finishRows() throws ReportException2;
}

package com.inet.report.graphics;

/**
 * A table writer with table methods and column visibility.
 *
 */
public interface FormatElements extends TableWriter, DialogContent {

    /**
     * Sets the visibility of the given columns.
     *
     * @param columns
     *            the columns
     * @param hide
     *            if true the columns are hidden otherwise visible
     */
    void setColumnVisibility(int[] columns, boolean hide);

    /**
     * Starts a table. The matching end is endTable(), inherited from DialogContent.
     */
    void startTable();

    /**
     * Finishes the rows.
     */
    void finishRows();

}

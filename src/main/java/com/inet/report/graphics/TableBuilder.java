package com.inet.report.graphics;

import com.inet.report.ReportException2;

import java.awt.Insets;

/**
 * Receives a table: its rows and columns, then its cells, row group by row group.
 */
public interface TableBuilder {

    /**
     * Starts a table.
     *
     * @param x the left edge
     * @param y the top edge
     * @param columnWidths the widths of the columns
     * @param rowHeights the heights of the rows
     * @param adornment the style of the table
     * @param url the hyperlink of the table, or null
     * @param toolTip the tool tip of the table, or null
     * @throws ReportException2 if writing fails
     */
    void writeTableRow( int x, int y, int[] columnWidths, int[] rowHeights, Adornment adornment, String url, String toolTip )
        throws ReportException2;

    /**
     * Writes a cell of the table.
     *
     * @param col the first column
     * @param row the first row
     * @param colSpan the number of columns
     * @param rowSpan the number of rows
     * @param borders the borders of the cell
     * @param adornment the style of the cell
     * @param insets the spacing inside the cell
     * @param rotation the text rotation
     * @param glyphOrientation the orientation of the glyphs
     * @param url the hyperlink of the cell, or null
     * @param toolTip the tool tip of the cell, or null
     * @throws ReportException2 if writing fails
     */
    void writeTableCell( int col, int row, int colSpan, int rowSpan, Adornment2 borders, Adornment adornment, Insets insets,
                         int rotation, int glyphOrientation, String url, String toolTip ) throws ReportException2;

    /**
     * Ends the content of the current cell.
     *
     * @throws ReportException2 if writing fails
     */
    void startColumnGroup() throws ReportException2;

    /**
     * Starts a group of rows.
     *
     * @throws ReportException2 if writing fails
     */
    void startRowGroup() throws ReportException2;

    /**
     * Ends a group of rows.
     *
     * @throws ReportException2 if writing fails
     */
    void endRowGroup() throws ReportException2;

    /**
     * Ends the table.
     *
     * @throws ReportException2 if writing fails
     */
    void endTable() throws ReportException2;
}

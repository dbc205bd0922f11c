package com.inet.report.graphics;

import com.inet.report.ReportException2;

import java.awt.Insets;

/**
 * Interface with table methods.
 *
 */
public interface DialogContent {

    /**
     * Writes a table cell.
     *
     * @param firstRow
     *            the first row
     * @param firstColumn
     *            the first column
     * @param lastRow
     *            the last row
     * @param lastColumn
     *            the last column
     * @param border
     *            the border definition
     * @param backGroundColor
     *            the style of the cell
     * @param padding
     *            the padding
     * @param height
     *            the height
     * @param align
     *            the alignment
     * @param wrap
     *            the wrap value
     * @param text
     *            the text
     * @throws ReportException2
     *             if any error occurs
     */
    void writeTableCell(int firstRow, int firstColumn, int lastRow, int lastColumn, Adornment2 border, Adornment backGroundColor, Insets padding, int height, int align, String wrap, String text) throws ReportException2;

    /**
     * Called at each column group beginning.
     */
    void startColumnGroup() throws ReportException2;

    /**
     * Called at each row group end.
     */
    void endRowGroup() throws ReportException2;

    /**
     * Ends the table.
     */
     void endTable() throws ReportException2;

    /**
     * Writes a table row.
     *
     * @param startRow
     *            the start row
     * @param startColumn
     *            the start column
     * @param columnWidths
     *            the column widths
     * @param rowHeights
     *            the row heights
     * @param border
     *            the border definition.
     * @param wrap
     *            the wrap value
     * @param text
     *            the text
     * @throws ReportException2
     *             if any error occurs
     */
    void writeTableRow(int startRow, int startColumn, int[] columnWidths, int[] rowHeights, Adornment border, String wrap, String text) throws ReportException2;

    /**
     * Called at each row group beginning; it is the counterpart of endRowGroup(). Implementations
     * that track nesting should expect the two calls in pairs around the rows of a group.
     */
    void startRowGroup() throws ReportException2;

}

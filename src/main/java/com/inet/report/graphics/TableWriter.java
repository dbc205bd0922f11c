package com.inet.report.graphics;

import com.inet.report.ReportException2;
import com.inet.report.signing.KeyStoreSigner;
import com.inet.report.font.Chunk2;
import com.inet.report.font.FontKey;

/**
 * A table export interface
 * 
 */
public interface TableWriter extends GraphicsProvider {

    /**
     * Sets the widths of the columns.
     * 
     * @param columnCount
     *            Number of columns in the table.
     * @param columnWidths
     *            Width of each column.
     * 
     * @throws ReportException2
     *             if any error occurs
     */
    void setColumnWidths(int columnCount, int[] columnWidths) throws ReportException2;

    /**
     * Begins a new group.
     * 
     * @throws ReportException2
     *             if any error occurs
     */
    void beginGroup() throws ReportException2;

    /**
     * Writes an empty cell.
     *
     * @param firstRow
     *            the first row of the cell
     * @param firstColumn
     *            the first column of the cell
     * @param lastRow
     *            the last row of the cell
     * @param lastColumn
     *            the last column of the cell
     * @param adornment
     *            the style for this cell
     * @throws ReportException2
     *             if any error occurs
     */
    void writeEmptyCell(int firstRow, int firstColumn, int lastRow, int lastColumn, Adornment adornment) throws ReportException2;

    /**
     * Writes a text cell.
     *
     * @param firstRow
     *            the first row of the cell
     * @param firstColumn
     *            the first column of the cell
     * @param lastRow
     *            the last row of the cell
     * @param lastColumn
     *            the last column of the cell
     * @param adornment
     *            the style for this cell
     * @param text
     *            the text to write.
     * @param hyperlink
     *            the hyperlink of the cell
     * @param forPDF
     *            the flag for PDF
     * @throws ReportException2
     *             if any error occurs
     */
    void writeText(
            int firstRow, int firstColumn, int lastRow, int lastColumn, Adornment adornment, String text, String hyperlink, boolean forPDF)
            throws ReportException2;

    /**
     * Writes a link cell.
     *
     * @param firstRow
     *            the first row of the cell
     * @param firstColumn
     *            the first column of the cell
     * @param lastRow
     *            the last row of the cell
     * @param lastColumn
     *            the last column of the cell
     * @param adornment
     *            the style for this cell
     * @param linkText
     *            the text of the link to write
     * @param linkTarget
     *            the target of the link
     * @param mayWrap
     *            if true the text may wrap
     * @param forCSVcopy
     *            the flag for a CSV copy
     * @throws ReportException2
     *             if any error occurs
     */
    void writeLink(
            int firstRow, int firstColumn, int lastRow, int lastColumn, Adornment adornment, String linkText, String linkTarget, boolean mayWrap,
            boolean forCSVcopy) throws ReportException2;

    /**
     * Writes the image for this cell.
     *
     * @param firstRow
     *            the first row of the cell
     * @param firstColumn
     *            the first column of the cell
     * @param lastRow
     *            the last row of the cell
     * @param lastColumn
     *            the last column of the cell
     * @param adornment
     *            the style for this cell
     * @param image
     *            the image to be displayed.
     * @throws ReportException2
     *             if any error occurs
     */
    void writeImageCell(int firstRow, int firstColumn, int lastRow, int lastColumn, Adornment adornment, KeyStoreSigner image)
            throws ReportException2;

    /**
     * Writes a list.
     *
     * @param firstRow
     *            the first row of the cell
     * @param firstColumn
     *            the first column of the cell
     * @param lastRow
     *            the last row of the cell
     * @param lastColumn
     *            the last column of the cell
     * @param adornment
     *            the style for this cell
     * @param columnCount
     *            the number of columns
     * @param columns
     *            the columns
     * @param fontKey
     *            the font
     * @param text
     *            the text for this cell
     * @throws ReportException2
     *             if any error occurs
     */
    void writeList(
            int firstRow, int firstColumn, int lastRow, int lastColumn, Adornment adornment, int columnCount, String[] columns, FontKey fontKey,
            String text) throws ReportException2;

    /**
     * Writes a number.
     *
     * @param chunk
     *            the text to write.
     * @param firstColumn
     *            the column
     * @param firstRow
     *            the row
     * @param lastColumn
     *            the last column
     * @throws ReportException2
     *             if any error occurs
     */
    void writeNumber(Chunk2 chunk, int firstColumn, int firstRow, int lastColumn) throws ReportException2;

    /**
     * Ends a cell group.
     *
     * @throws ReportException2
     *             if any error occurs
     */
    void endCellGroup() throws ReportException2;

    /**
     * Begins a new table row.
     *
     * @throws ReportException2
     *             if any error occurs
     */
    void beginRow() throws ReportException2;

    /**
     * Ends a table row.
     *
     * @throws ReportException2
     *             if any error occurs
     */
    void endRow() throws ReportException2;

    /**
     * Writes a cell.
     *
     * @param firstRow
     *            the first row of the cell
     * @param firstColumn
     *            the first column of the cell
     * @param lastRow
     *            the last row of the cell
     * @param lastColumn
     *            the last column of the cell
     * @param adornment
     *            the style for this cell
     * @param link
     *            the link of the cell
     * @throws ReportException2
     *             if any error occurs
     */
    void writeCell(int firstRow, int firstColumn, int lastRow, int lastColumn, Adornment adornment, String link) throws ReportException2;

    /**
     * Draws the frame around cells.
     *
     * @param firstRow
     *            the first row
     * @param firstColumn
     *            the first column
     * @param lastRow
     *            the last row
     * @param lastColumn
     *            the last column
     * @param framestyle
     *            the frame style
     * @param left
     *            the left flag
     * @throws ReportException2
     *             if any error occurs
     */
    void drawCell(int firstRow, int firstColumn, int lastRow, int lastColumn, int framestyle, boolean left) throws ReportException2;

    /**
     * Writes a merged cell.
     *
     * @param firstRow
     *            the first row of the cell
     * @param firstColumn
     *            the first column of the cell
     * @param lastRow
     *            the last row of the cell
     * @param lastColumn
     *            the last column of the cell
     * @param underline
     *            the underline flag
     * @param adornment
     *            the style for this cell
     * @param XOfText
     *            the x position of the text
     * @param width
     *            the width of the text
     * @param linkText
     *            the text to write.
     * @param linkTarget
     *            the target of the link
     * @param mayWrap
     *            if true the text may wrap
     * @throws ReportException2
     *             if any error occurs
     */
    void writeMergedCell(
            int firstRow, int firstColumn, int lastRow, int lastColumn, boolean underline, Adornment adornment, int XOfText, int width, String linkText,
            String linkTarget, boolean mayWrap) throws ReportException2;

    /**
     * Adds a bookmark.
     *
     * @param totalOldSize
     *            the number value of the bookmark
     * @param linkText
     *            the text of the bookmark
     * @param linkTarget
     *            the target of the bookmark
     * @throws ReportException2
     *             if any error occurs
     */
    void addBookmark(int totalOldSize, String linkText, String linkTarget) throws ReportException2;

    /**
     * Finishes a group.
     */
    void endGroup();

    /**
     * Flush a page.
     * 
     * @throws ReportException2
     *             if any error occurs
     * 
     */
    void flushPage() throws ReportException2;

}

package com.inet.report.rows;

import com.inet.report.ReportException2;
import com.inet.report.cache3.ElementList;

/**
 * Interface for accessing to the data table.
 *
 */
public interface RowSource
{

    /**
     * Check if is currently first row selected.
     *
     * @return TRUE if is currently first row selected, FALSE otherwise.
     */
    boolean isFirst();

    /**
     * Check if is currently last row selected.
     *
     * @return TRUE if is currently last row selected, FALSE otherwise.
     */
    boolean isLast();

    /**
     * Select next row.
     *
     * @return TRUE if next row is selected, FALSE otherwise.
     */
    boolean next();

    /**
     * Select previous row.
     *
     * @return TRUE if previous row is selected, FALSE otherwise.
     */
    boolean previous();

    /**
     * Reset row index.
     */
    void reset();

    /**
     * Select row with specified index.
     *
     * @param row The number of row for selection
     */
    void setCurrentRow( int row );

    /**
     * Get the index of selected row.
     *
     * @return The index of selected row
     */
    int getCurrentRow();

    /**
     * Get the index of field.
     *
     * @return The index of field
     */
    int getColumnCount();

    /**
     * Get the row count in this data table. The count of table columns don't be care by this counting.
     *
     * @return Return the count of table rows
     */
    int getRowCount();

    /**
     * Get the object with specified index.
     *
     * @param index The index of table cell (gotten row, column index)
     * @param asReference If the descriptor for data acquisition of reference is given
     * @return The object from required index
     */
    Object getValue( int index, boolean asReference );

    /**
     * Get the object with specified index.
     *
     * @param index The index of table cell (gotten row, column index)
     * @return The object from required index
     */
    Object getObject( int index );

    /**
     * Check if has next field in this row.
     *
     * @return TRUE if has, FALSE otherwise
     * @throws ReportException2 if an error occurred during check of next field
     */
    boolean sort() throws ReportException2;

    /**
     * Remove specified row from this table.
     *
     * @param indexes The indexes of rows to delete
     */
    void removeRows( int[] indexes );

    /**
     * Get the data flag of specified index.
     *
     * @param index The index of table cell (gotten row, column index)
     * @return The data flag of specified index
     */
    byte getFlag( int index );

    /**
     * Get the count of fields in this data table.
     *
     * @return The count of fields in this data table
     */
    int getFieldCount();

    /**
     * For logging debugging purposes.
     *
     * @throws ReportException2 if an error occurred during getting debugging information about data
     */
    void prepareData() throws ReportException2;

    /**
     * Get the list of fields for this data table.
     *
     * @return The list of fields for this data table
     */
    ElementList getFields();

}

package com.inet.report;

import com.inet.report.rows.RowSource;

/**
 * The DataSource extension
 */
public interface GroupedDataSource {

    /**
     * Get the value of the current group for the given field.
     *
     * @param calledByElementHandler True if the a field summary wants a group value
     * @param field The report field
     * @return value
     * @throws ReportException2
     *             when report fails getting value
     */
    public Object getGroupValue( boolean calledByElementHandler, ReportField field ) throws ReportException2;

    /**
     * Gets the record value of the field.
     *
     * @param field the report field
     * @return the value
     * @throws ReportException2 if the value could not be read.
     */
    public Object getRecordValue( ReportField field ) throws ReportException2;

    /**
     * Returns the column count of the database.
     *
     * @return the column count of the database.
     */
    public int getColumnCount();

    /**
     * Returns the sort info.
     *
     * @return Returns the rows.
     */
    public RowSource getSortInfo();

    /**
     * Returns the number of groups
     * 
     * @return the number of groups
     */
    public int getGroupCount();

    /**
     * Returns the group at given group number.
     *
     * @param orginalNumber the group number
     * @return the group
     */
    public AreaPairRenderer getGroupAt( int orginalNumber );

    /**
     * Gets a value that indicate if all data is loaded
     */
    public boolean isEndOfData();

    /**
     * Value indicate if data is sorted.
     *
     * @return true if data is sorted.
     */
    public boolean isSorted();

    /**
     * Returns the rowCount.
     *
     * @return the rowCount.
     */
    public int getRowCount();

    /**
     * Returns the page count.
     *
     * @return the page count.
     */
    public int getPageCount();
}

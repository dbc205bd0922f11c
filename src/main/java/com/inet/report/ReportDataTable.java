package com.inet.report;

import com.inet.lib.collections.IntList;
import com.inet.report.rows.RowSource;
import com.inet.report.rows.SummaryValue;

/**
 * The data table layer between the data and the report.
 */
public interface ReportDataTable {

  /**
   * Retrieve a data object from one cell.
   * @param index the index of the cell to read
   * @return the object
   */
  Object getObject( int index );

  /**
   * Read a value.
   * @param r the flag for the read
   * @param col the column index
   * @return the object
   * @throws ReportException2 if reading fails
   */
  Object getValueAt( boolean r, int col )
    throws ReportException2;

  /**
   * Get the value of a field.
   * @param r the flag for the read
   * @param field the field to retrieve
   * @return the stored value
   * @throws ReportException2 if reading fails
   */
  Object getGroupValue( boolean r, ReportField field )
    throws ReportException2;

  /**
   * Return the first row index of a group.
   * @param r the group index
   * @return the value
   */
  int getGroupStart( int r );

  /**
   * Get the number of groups.
   * @return the group count
   */
  int getGroupCount();

  /**
   * Retrieve the group for the given level.
   * @param r the group level index
   * @return a group descriptor
   */
  AreaPairRenderer getGroupAt( int r );

  /**
   * Return whether the group is sorted.
   * @param r the group index
   * @return whether the group is sorted
   */
  boolean isGroupSorted( int r );

  /**
   * Return a group descriptor.
   * @param index the group index
   * @return the group descriptor
   */
  GroupBySummary getGroupInfo( int index );

  /**
   * Return whether the given group is hidden.
   * @param r the group index
   * @return whether the group is hidden
   */
  boolean isGroupHidden( int r );

  /**
   * Return whether groups exist.
   * @return whether groups exist
   */
  boolean hasGroups();

  /**
   * Append a cell value.
   * @param r the row
   * @param col the column index
   * @param s the output to use
   * @throws ReportException2 if reading fails
   */
  void appendValue( Object r, int col, StringBuilder s )
    throws ReportException2;

  /**
   * Format a cell.
   * @param col the column index
   * @param s the output to use
   * @param link the flag for the format
   * @param value the object to format
   * @return the group node
   */
  GroupNode formatCell( int col, StringBuilder s, boolean link, Object value );

  /**
   * Evaluate the text of a cell.
   * @param o the object to format
   * @param col the column index
   * @param s the result buffer to use
   * @param value the second buffer to use
   * @return the result
   * @throws ReportException2 if evaluation fails
   */
  Object evaluateText( Object o, int col, StringBuilder s, StringBuilder value )
    throws ReportException2;

  /**
   * Fill a range of cells with a value.
   * @param fieldIndex the source column index
   * @param value the value
   * @param row the row index
   * @param column the column index
   * @param down the flag for the direction
   * @param right the number of columns
   */
  void fillCell( int fieldIndex, SummaryValue value,
                 int row, int column, boolean down, int right );

  /**
   * Limits the data to the specified range.
   * @param start the first index
   * @param length the length of the range
   * @param start2 the second start index
   * @param limit the limit
   */
  void setCellRange( int start, int length, int start2, int limit );

  /**
   * Return whether this table is read-only.
   * @return whether the data is read only
   */
  boolean isReadOnly();

  /**
   * Return the number of a column.
   * @param col the column index
   * @return the number object
   * @throws ReportException2 if reading fails
   */
  Object getNumber( int col )
    throws ReportException2;

  /**
   * Return an int value of a column.
   * @param col the column index
   * @return the int value
   * @throws ReportException2 if reading fails
   */
  int getInt( int col ) throws ReportException2;

  /**
   * Return the type of a column.
   * @param col the column index
   * @return the column type
   */
  int getColumnType( int col );

  /**
   * Return whether this table has totals.
   * @return whether there are totals
   */
  boolean hasTotals();

  /**
   * Select the requested row.
   * @param target the requested row index
   */
  void selectRow( int target );

  /**
   * Return whether a filter is applied to the data.
   * @return whether a filter is applied
   */
  boolean isFiltered();

  /**
   * Return the data set.
   * @return the data set
   */
  ReportEngine getDataSet();

  /**
   * Return the engine this data came from.
   * @return the report engine
   */
  ReportEngine2 getEngine();

  /**
   * Return the column count.
   * @return the column count
   */
  int getColumnCount();

  /**
   * Return the row count.
   * @return the row count
   */
  int getRowCount();

  /**
   * Set the sort information.
   * @param spec the sort information
   */
  void setSortSpec( RowSource spec );

  /**
   * Return the sort information.
   * @return the sort information
   */
  RowSource getSortInfo();

  /**
   * Return whether this table is grouped.
   * @return whether the table is grouped
   */
  boolean isGrouped();

  /**
   * Return whether the data is distinct.
   * @return whether the data is distinct
   */
  boolean getDistinct();

  /**
   * Return the list of locales.
   * @return the locales
   */
  IntList getLocale();

  /**
   * Return true if no data in this table
   * @return true if no data in this table
   */
  public boolean isEmptyData();

  /**
   * @return true if table is open
   */
  public boolean isOpen();

  /**
   * Return the actual row of the cursor
   * 
   * @return cursor row of the datatable 
   */
  public int getRowIndex();
}

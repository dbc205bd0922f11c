package com.inet.report.rows;

import com.inet.lib.collections.IntList;
import com.inet.report.ReportDataTable;
import com.inet.report.ReportException2;
import com.inet.report.ReportHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base class for RowSources
 *
 */
public abstract class AbstractRowSource implements RowSource, Serializable
{

  /**
   * The Renderer object.
   */
  protected ReportDataTable dataTable;

  /**
   * The column passed to the group start lookup while comparing.
   */
  protected int sortColumn = 0;

  /**
   * The active row.
   */
  protected int rowIndex;

  /**
   * The last row.
   */
  protected int lastRow;

  /**
   * Count of groups.
   */
  protected int groupCount;

  protected int sortLevel;

  /**
   * Flags per column.
   */
  protected byte[] rowFlags;

  protected boolean initialized;

  protected int sortMode;

  /**
   * Enable caches for the whole row
   */
  protected boolean useCache;

  /**
   * Set this to the cache value of {@link #dataTable} if {@link #useCache} is <code>true</code>
   */
  protected IntList cacheValues;

  protected boolean grouped;

  /**
   * Index list created with the row count when sorting starts.
   */
  protected IntList sortedIndex;

  /**
   * mergeSort algorithm, used to build the sort[].
   *
   * @param <T> the element type
   * @param buf the copy buffer
   * @param org the object array
   * @param low the low start point
   * @param high the high endpoint
   * @param off the offset from the array start
   * @throws ReportException2 if the comparison fails
   */
  protected <T> void mergeSort( ArrayList<T> buf, ArrayList<T> org, int low, int high, int off ) throws ReportException2
  {
    // Sorts org[low, high) stably, with buf as scratch. buf must hold the same elements as org,
    // shifted by off (buf index = org index + off). The recursive calls swap the two lists, so the
    // sorted halves end up in buf.
    int length = high - low;

    // Insertion sort on smallest arrays
    if( length < 7 )
    {
      for( int i = low; i < high; i++ )
      {
        for( int j = i; j > low && compare( org.get( j - 1 ), org.get( j ) ) > 0; j-- )
        {
          swap( org, j, j - 1 );
        }
      }
      return;
    }
    // Keep the target range in org coordinates before low and high are shifted into buf
    // coordinates.
    int destLow = low;
    int destHigh = high;
    high += off;
    low += off;
    // mid is a buf index. For low 0, high 10 and off 0 it is 5, so the halves are [0,5) and
    // [5,10).
    int mid = (low + high) >> 1;

    // Passing -off undoes the shift, so each half is sorted into buf using org as its scratch
    // copy.
    mergeSort( org, buf, low, mid, -off );
    mergeSort( org, buf, mid, high, -off );

    // If list is already sorted, just copy from src to dest.  This is an
    // optimization that results in faster sorts for nearly ordered lists.
    if( compare( buf.get( mid - 1 ), buf.get( mid ) ) <= 0 )
    {
      int p = low;
      for( int i = destLow; i < destHigh; i++ )
      {
        org.set( i, buf.get( p++ ) );
      }
      return;
    }

    // Merge sorted halves (now in buf) into org
    int p = low;
    int q = mid;
    for( int i = destLow; i < destHigh; i++ )
    {
      // On ties the left element is taken first, which keeps equal elements in their original
      // order.
      if( q >= high || p < mid && compare( buf.get( p ), buf.get( q ) ) <= 0 )
      {
        org.set( i, buf.get( p++ ) );
      }
      else
      {
        org.set( i, buf.get( q++ ) );
      }
    }
  }

  /**
   * Swap two positions in an Array list.
   * 
   * @param list the List in which the values should be swapped
   * @param index1 the first index
   * @param index2 the second index
   */
  private <T> void swap( ArrayList<T> list, int index1, int index2 )
  {
    T o = list.get( index1 );
    list.set( index1, list.get( index2 ) );
    list.set( index2, o );
  }

  /**
   * Compare two objects. Both objects have to be not null.
   *
   * @param o1 the first object
   * @param o2 the second object
   * @return the compare result -1 if o1 is smaller then o2, 1 if o1 is bigger then o2 and 0 both are equals
   * @throws ReportException2 if the comparison fails
   */
  protected int compare( Object o1, Object o2 ) throws ReportException2
  {
    // Each comparison uses the group start of sortColumn, which sort() resets to 0 before and
    // after sorting.
    return ValueComparator.compareValues( o1, o2, dataTable.getGroupStart( sortColumn ) );
  }

  @Override
  public boolean isFirst()
  {
    return rowIndex == 0;
  }

  @Override
  public boolean isLast()
  {
    return rowIndex == lastRow;
  }

  @Override
  public void reset()
  {
    // reset() positions on row 0, so isFirst() is true afterwards.
    setCurrentRow( 0 );
  }

  @Override
  public int getCurrentRow()
  {
    return rowIndex;
  }

  @Override
  public Object getValue( int col, boolean allowCheckpointAccess )
  {
    return getObject( col );
  }

  /**
   * Build the index that is used to sort the rows.
   *
   * @return the sort index
   * @throws ReportException2 if the comparison fails
   * @throws RowLimitException if sorting was aborted
   */
  protected abstract HashMap<Object, Object> buildSortIndex() throws ReportException2, RowLimitException;

  /**
   * Sort the rows with the given index.
   *
   * @param hash the sort index
   * @throws ReportException2 if the comparison fails
   * @throws RowLimitException if sorting was aborted
   */
  protected abstract void applySort( HashMap<Object, Object> hash ) throws ReportException2, RowLimitException;

  @Override
  public boolean sort() throws ReportException2, RowLimitException
  {
    // The checks run in this order: without a data table or without rows nothing is sorted and
    // false is returned. An open data table aborts before any sort state is changed.
    if( dataTable == null )
    {
      ReportHelper.warn( "Renderer may not have been initialized" );
      return false;
    }
    if( getRowCount() == 0 )
    {
      return false;
    }
    if( dataTable.isOpen() )
    {
      throw new RowLimitException();
    }
    // Group count and sort level are read fresh on every sort.
    groupCount = dataTable.getGroupCount();
    sortLevel = dataTable.getEngine().getReportOptions().getSortFieldCount();
    sortColumn = 0;
    sortedIndex = new IntList( getRowCount() );

    if( useCache )
    {
      // cacheValues is only replaced when useCache is set; otherwise it keeps its previous value.
      cacheValues = dataTable.getLocale();
    }
    applySort( buildSortIndex() );
    // Reached only if applySort returns normally. On an exception sortColumn keeps whatever value
    // it had.
    sortColumn = 0;
    return true;
  }

  @Override
  public byte getFlag( int col )
  {
    // Without flags every column reports 1. Otherwise col must lie inside rowFlags.
    if( rowFlags == null || rowFlags.length == 0 )
    {
      return 1;
    }
    return rowFlags[col];
  }

  /**
   * Get the flags count
   *
   * @return count of flags
   */
  @Override
  public int getFieldCount()
  {
    // rowFlags must be set before calling; unlike getFlag there is no null check here.
    return rowFlags.length;
  }

  /**
   * This method compares the group values of the two given rows starting by the first group level.
   * It returns the group number with the first difference plus 1 of both rows, or zero if all values were equal.
   *
   * @param currentRow The first row to compare.
   * @param rowNumber The second row to compare.
   * @return the group number of the rows if the data of the rows are differing or zero if all were equal.
   * @throws ReportException2 if reading the values fails
   */
  protected int compareGroupRows( int currentRow, int rowNumber ) throws ReportException2
  {
    // Side effect: the cursor is left on rowNumber, or on the last row positioned inside the loop.
    // Example: equal at level 0, different at level 1 returns 2.
    StringBuilder sb = null;
    Object recordGroupValue, compareGroupValue;
    int group = 0; // current group starting by zero
    for( int i = 0; i < groupCount; i++ )
    {
      group++;
      setCurrentRow( currentRow );
      recordGroupValue = dataTable.getValueAt( false, i );
      setCurrentRow( rowNumber );
      compareGroupValue = dataTable.getValueAt( false, i );
      // The filter text is only built when the data table has groups. The compared row's values
      // are joined with " AND ".
      if( dataTable.hasGroups() )
      {
        if( sb == null )
        {
          sb = new StringBuilder();
        }
        if( sb.length() != 0 )
        {
          sb.append( " AND " );
        }
        dataTable.appendValue( compareGroupValue, i, sb );
      }
      boolean valueChanged = !ValueComparator.equal( recordGroupValue, compareGroupValue );
      if( valueChanged )
      {
        if( dataTable.hasGroups() )
        {
          // At the first difference the group nodes of this group and of every deeper group load
          // their names. Deeper values come from rowNumber, because the cursor is still there.
          dataTable.formatCell( i, sb, false, null ).refreshGroupName( false );
          for( int j = i + 1; j < groupCount; j++ )
          {
            compareGroupValue = dataTable.getValueAt( false, j );
            if( sb == null )
            {
              sb = new StringBuilder();
            }
            if( sb.length() != 0 )
            {
              sb.append( " AND " );
            }
            dataTable.appendValue( compareGroupValue, j, sb );
            dataTable.formatCell( j, sb, false, null ).refreshGroupName( false );
          }
        }
        return group;
      }
    }
    return 0;
  }

  private transient ValueComparator helper;

  /**
   * Get or create a helper instance
   *
   * @return a helper instance
   */
  protected ValueComparator getHelper()
  {
    // Created lazily. The field is transient, so it is rebuilt after deserialization.
    if( helper == null )
    {
      helper = new ValueComparator();
    }
    return helper;
  }

}

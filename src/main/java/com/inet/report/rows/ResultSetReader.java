package com.inet.report.rows;

import com.inet.report.ReportDataTable;
import com.inet.report.ReportHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This class reads the contents of a ResultSet in batches on its own thread. It holds the SQL Statement and closes it at the end.
 * One batch is handed over at a time. This class uses wait and notify methods for synchronization.
 *
 */
public class ResultSetReader implements Runnable
{

  private final int fetchSize;

  /**
   * Single-slot hand-off between the reader thread and the consumer; null means no batch is
   * pending.
   */
  private Object[][] rows;

  private boolean stopped = false;

  private final Statement statement;

  private final ResultSet resultSet;

  private RowReader rowReader;

  /**
   * Create a new ResultSetReader
   * 
   * @param fetchSize the batch size for the {@link #rows} length.
   * @param dataTable the report data table passed to the row reader
   * @param statement the statement. This will be closed at the end.
   * @param resultSet the ResultSet which is used to read the data
   * @throws SQLException from ResultSet methods
   */
  ResultSetReader( int fetchSize, ReportDataTable dataTable, Statement statement, ResultSet resultSet ) throws SQLException
  {
    this.fetchSize = fetchSize;
    this.statement = statement;
    this.resultSet = resultSet;
    this.rowReader = new RowReader( resultSet, dataTable, null );
  }

  /**
   * @return amount of columns of the {@link ResultSet} 
   */
  final int getColumnCount()
  {
    return rowReader.getColumnCount();
  }

  @Override
  public void run()
  {
    try
    {
      // Producer loop, running until shutdown() sets stopped.
      while( !stopped )
      {
        fetchBatch();
      }
    }
    catch( InterruptedException e )
    {
      ReportHelper.printStackTrace( e );
    }
  }

  /**
   * Method should fetch {@link #fetchSize} rows from {@link #resultSet} into {@link #rows}
   * 
   * @throws InterruptedException if waiting thread was interrupted
   */
  private void fetchBatch() throws InterruptedException
  {
    Object[][] newRows = new Object[fetchSize][];
    int endRow = 0;
    boolean isEOF = false;
    boolean failed = false;
    try
    {
      for( int i = 0; i < fetchSize; i++ )
      {
        if( !resultSet.next() )
        {
          isEOF = true;
          break;
        }
        newRows[i] = rowReader.readRow( resultSet );
        endRow = i + 1;
      }
    }
     catch (SQLException e) {
      ReportHelper.printStackTrace( e );
      isEOF = true;
      failed = true;
      closeConnection();
    }
    if( isEOF )
    {
      // The last batch is trimmed. With fetchSize 100 and 37 rows left it holds 37 rows; at an
      // exact end it holds none.
      Object[][] cutRows = new Object[endRow][];
      for( int i = 0; i < cutRows.length; i++ )
      {
        cutRows[i] = newRows[i];
      }
      newRows = cutRows;
    }
    putBatch( newRows );
    if( failed )
    {
      stopped = true;
    }
  }

  /**
   * Stops reading and closes the statement and the result set.
   */
  void shutdown()
  {
    // stopped is set first, so waiting putBatch and takeBatch loops exit on their next 100 ms
    // timeout.
    stopped = true;
    closeConnection();
    if( ReportHelper.isDebug() )
      ReportHelper.debug( "ResultSetReader deactivated" );
  }

  private void closeConnection()
  {
    if( statement != null )
    {
      try
      {
        // Failures while closing are only logged.
        statement.close();
      }
      catch( Throwable t )
      {
        if( ReportHelper.isDebugEnabled() )
        {
          ReportHelper.logDebug( t );
        }
      }
    }
    try
    {
      resultSet.close();
    }
    catch( Throwable t )
    {
      if( ReportHelper.isDebugEnabled() )
      {
        ReportHelper.logDebug( t );
      }
    }
  }

  synchronized private void putBatch( Object[][] newRows ) throws InterruptedException
  {
    // Waits until the consumer has taken the previous batch. The timeout lets stopped be
    // rechecked.
    while( this.rows != null && !stopped )
    {
      wait( 100 );
    }
    this.rows = newRows;
    notify();
  }

  synchronized Object[][] takeBatch() throws InterruptedException
  {
    // Returns null when stopped while no batch is pending.
    while( this.rows == null && !stopped )
    {
      wait( 100 );
    }
    Object[][] rows = this.rows;
    this.rows = null;
    notify();
    return rows;
  }
}

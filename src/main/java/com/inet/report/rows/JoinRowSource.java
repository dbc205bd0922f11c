package com.inet.report.rows;

import com.inet.lib.collections.StringList;
import com.inet.report.Join;
import com.inet.report.ReportDataTable;
import com.inet.report.ReportException2;
import com.inet.report.ReportExceptions;
import com.inet.report.ReportHelper;
import com.inet.report.cache3.NamedList;
import com.inet.report.error.ErrorCode;
import com.inet.report.formula.FormulaComparator;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A RowSource implementation that holds the joined data of two row sources.
 * 
 *
 */
public class JoinRowSource implements RowSource, Serializable
{
  private static final long serialVersionUID = -6822747876033448635L;

  /**
   * The Renderer
   */
  private ReportDataTable dataTable;

  /**
   * The current source with the join data.
   */
  private ArrayRowSource currentRows;

  /**
   * The source that holds the left side of the main data used for joins.
   */
  private RowSource leftSource;

  /**
   * The source that holds the right side of the main data used for joins.
   */
  private RowSource rightSource;

  /**
   * The join definition.
   */
  private final Join joinCondition;

  /**
   * Names of the requested columns of the left source.
   */
  private final StringList leftColumnNames;

  /**
   * Names of the requested columns of the right source.
   */
  private final StringList rightColumnNames;

  /**
   * Combined field metadata of both sources.
   */
  private com.inet.report.cache3.ElementList rowMetadata;

  /**
   * Only in use during performJoin.
   */
  private int leftKeyIndexes[];

  /**
   * Only in use during performJoin.
   */
  private int rightKeyIndexes[];

  /**
   * Only in use during performJoin.
   */
  private ArrayList<Object[]> joinedRows;

  /**
   * Creates a JoinRowSource with the given sources and join conditions.
   * 
   * @param leftSource the source on the left side.
   * @param rightSource the source on the right side.
   * @param leftColumns the left source columns which were requested.
   * @param rightColumns the right source columns which were requested.
   * @param joinCondition the join condition.
   * @param dataTable the ReportDataTable using this row source.
   * @throws ReportException2 if the join fails
   */
  public JoinRowSource( RowSource leftSource,
                        RowSource rightSource,
                        NamedList leftColumns,
                        NamedList rightColumns,
                        Join joinCondition,
                        ReportDataTable dataTable ) throws ReportException2
  {
    // joinCondition may be null; that produces every combination of left and right rows.
    if( dataTable == null )
    {
      throw new IllegalArgumentException( "Renderer is null" );
    }

    if( leftSource == null )
    {
      throw new IllegalArgumentException( "First RowSource is null" );
    }

    if( rightSource == null )
    {
      throw new IllegalArgumentException( "Second RowSource is null" );
    }

    // rowMetadata stays null when neither source has fields. Left fields come before right fields,
    // matching the column order of the joined rows.
    if( leftSource.getFields() != null || rightSource.getFields() != null )
    {
      rowMetadata = new com.inet.report.cache3.ElementList();
    }

    if( leftSource.getFields() != null )
    {
      rowMetadata.addAll( leftSource.getFields() );
    }

    if( rightSource.getFields() != null )
    {
      rowMetadata.addAll( rightSource.getFields() );
    }

    this.dataTable = dataTable;
    this.leftSource = leftSource;
    this.rightSource = rightSource;
    this.joinCondition = joinCondition;

    // Only the names of the requested columns are kept; they are used to resolve join keys and the
    // widths of empty sides.
    StringList leftStr = new StringList( leftColumns.size() );
    for( int i = 0; i < leftColumns.size(); i++ )
    {
      leftStr.addElement( leftColumns.get( i ).getName() );
    }
    StringList rightStr = new StringList( rightColumns.size() );
    for( int i = 0; i < rightColumns.size(); i++ )
    {
      rightStr.addElement( rightColumns.get( i ).getName() );
    }

    this.leftColumnNames = leftStr;
    this.rightColumnNames = rightStr;

    performJoin();
    // emitJoinedRow points the sort spec at each temporary candidate source, so it is cleared once
    // joining is done.
    this.dataTable.setSortSpec( null );

    ReportHelper.logMemory( "JoinRowSource afterFetchingData" );
  }

  @Override
  public boolean isFirst()
  {
    return currentRows.isFirst();
  }

  @Override
  public boolean isLast()
  {
    return currentRows.isLast();
  }

  @Override
  public boolean next()
  {
    return currentRows.next();
  }

  @Override
  public boolean previous()
  {
    return currentRows.previous();
  }

  @Override
  public void reset()
  {
    currentRows.reset();
  }

  @Override
  public void setCurrentRow( int newRowNumber )
  {
    currentRows.setCurrentRow( newRowNumber );
  }

  @Override
  public int getCurrentRow()
  {
    return currentRows.getCurrentRow();
  }

  @Override
  public int getRowCount()
  {
    return currentRows.getRowCount();
  }

  @Override
  public int getColumnCount()
  {
    return currentRows.getColumnCount();
  }

  @Override
  public Object getValue( int col, boolean allowCheckpointAccess )
  {
    return getObject( col );
  }

  @Override
  public Object getObject( int tableColumn )
  {
    return currentRows.getObject( tableColumn );
  }

  @Override
  public boolean sort() throws ReportException2
  {
    if( dataTable == null )
    {
      ReportHelper.warn( "Renderer may not have been initialized" );
      return false;
    }
    return currentRows.sort();
  }

  @Override
  public void removeRows( int[] rowNumbers )
  {
    currentRows.removeRows( rowNumbers );
  }

  @Override
  public byte getFlag( int col )
  {
    return currentRows.getFlag( col );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getFieldCount()
  {
    return currentRows.getFieldCount();
  }

  @Override
  public void prepareData() throws ReportException2
  {
    currentRows.prepareData();
  }

  /**
   * @throws ReportException2 if the join fails
   */
  private void performJoin() throws ReportException2
  {
    // Move both sources to the first row
    leftSource.setCurrentRow( 0 );
    rightSource.setCurrentRow( 0 );

    // Set when a required side has no rows. finishJoin then stores an empty source with zero
    // columns.
    boolean vMensureIsEmpty = false;
    joinedRows = new ArrayList<Object[]>( leftSource.getRowCount() );
    try
    {
      // No join definition
      if( joinCondition == null )
      {
        if( leftSource.getRowCount() == 0 || rightSource.getRowCount() == 0 )
        {
          // One of the sets was empty
          vMensureIsEmpty = true;
        }
        else
        {
          // The right cursor advances fastest. When it wraps, it is reset to 0 and the left cursor
          // moves on, so 2 left rows and 3 right rows give 6 candidates.
          while( true )
          {
            emitJoinedRow( true, true, false );
            if( !rightSource.next() )
            {
              rightSource.setCurrentRow( 0 );
              if( !leftSource.next() )
              {
                break;
              }
            }
          }
        }
      }
      else
      {
        // Keys are looked up as "alias.column", ignoring case, among the requested column names.
        // matchesCondition walks both arrays with the left length, so there must be at least as
        // many target columns as source columns.
        leftKeyIndexes = new int[joinCondition.getSourceColumns().length];
        rightKeyIndexes = new int[joinCondition.getTargetColumns().length];

        for( int i = 0; i < leftKeyIndexes.length; i++ )
        {
          StringBuilder sb = new StringBuilder( joinCondition.getSourceAlias() );
          sb.append( '.' );
          sb.append( joinCondition.getSourceColumn( i ) );
          leftKeyIndexes[i] = leftColumnNames.indexOfIgnoreCase( sb.toString() );
        }
        for( int i = 0; i < rightKeyIndexes.length; i++ )
        {
          StringBuilder sb = new StringBuilder( joinCondition.getTargetAlias() );
          sb.append( '.' );
          sb.append( joinCondition.getTargetColumn( i ) );
          rightKeyIndexes[i] = rightColumnNames.indexOfIgnoreCase( sb.toString() );
        }

        // Check join type and emit the records based on this information
        if( joinCondition.getJoinType() == 21 )
        {
          // Only matching pairs of both sides are emitted
          if( leftSource.getRowCount() == 0 || rightSource.getRowCount() == 0 )
          {
            vMensureIsEmpty = true;
          }
          else
          {
            while( true )
            {
              if( matchesCondition() )
              {
                emitJoinedRow( true, true, false );
              }
              if( !rightSource.next() )
              {
                rightSource.setCurrentRow( 0 );
                if( !leftSource.next() )
                {
                  break;
                }
              }
            }
          }
        }
        else if( joinCondition.getJoinType() == 23 )
        {
          // All records from the left side are emitted
          if( leftSource.getRowCount() == 0 )
          {
            vMensureIsEmpty = true;
          }
          else
          {
            do
            {
              // Only set when emitJoinedRow kept the row. A match that the data table discarded
              // still leads to the null-padded row.
              boolean vBaJOIN_AlreadyWritten = false;
              do
              {
                if( matchesCondition() )
                {
                  if( emitJoinedRow( true, true, false ) )
                  {
                    vBaJOIN_AlreadyWritten = true;
                  }
                }
              }
              while( rightSource.next() );

              rightSource.setCurrentRow( 0 );
              if( vBaJOIN_AlreadyWritten )
              {
                vBaJOIN_AlreadyWritten = true;
              }
              else
              {
                emitJoinedRow( true, false, true );
              }
            }
            while( leftSource.next() );
          }
        }
        else if( joinCondition.getJoinType() == 22 )
        {
          // All records from the right side are emitted
          if( rightSource.getRowCount() == 0 )
          {
            vMensureIsEmpty = true;
          }
          else
          {
            do
            {
              boolean vBaJOIN_AlreadyWritten = false;
              do
              {
                if( matchesCondition() )
                {
                  if( emitJoinedRow( true, true, false ) )
                  {
                    vBaJOIN_AlreadyWritten = true;
                  }
                }
              }
              while( leftSource.next() );

              leftSource.setCurrentRow( 0 );
              if( vBaJOIN_AlreadyWritten )
              {
                vBaJOIN_AlreadyWritten = true;
              }
              else
              {
                emitJoinedRow( false, true, true );
              }
            }
            while( rightSource.next() );
          }
        }
        else if( joinCondition.getJoinType() == 24 )
        {
          // All records from both sides are emitted
          boolean vScaIJ[] = new boolean[rightSource.getRowCount()];
          for( int i = 0; i < vScaIJ.length; i++ )
          {
            vScaIJ[i] = true;
          }
          do
          {
            boolean vBaJOIN_AlreadyWritten = false;
            do
            {
              if( matchesCondition() )
              {
                if( emitJoinedRow( true, true, false ) )
                {
                  vBaJOIN_AlreadyWritten = true;
                  // Uses the right cursor position as index, so right rows must be numbered 0 to
                  // count-1.
                  vScaIJ[rightSource.getCurrentRow()] = false;
                }
              }
            }
            while( rightSource.next() );

            rightSource.setCurrentRow( 0 );
            if( vBaJOIN_AlreadyWritten )
            {
              // nop
            }
            else
            {
              // Prevents a null-padded row for a left side without rows.
              if( leftSource.getRowCount() != 0 )
              {
                emitJoinedRow( true, false, true );
              }
            }
          }
          while( leftSource.next() );

          for( int i = 0; i < vScaIJ.length; i++ )
          {
            if( vScaIJ[i] )
            {
              rightSource.setCurrentRow( i );
              emitJoinedRow( false, true, true );
            }
          }
        }
      }
    }
    catch( RowLimitException e )
    {
      // On a stop, the rows collected so far are kept and finishJoin still runs.
      ReportHelper.error( "Joining of data failed because the engine was stopped." );
    }
    // Reset cursor
    leftSource.setCurrentRow( 0 );
    rightSource.setCurrentRow( 0 );

    finishJoin( vMensureIsEmpty );
  }

  /**
   * Internal method that evaluates the join condition with the current data of the RowSource.
   * 
   * @return <code>true</code> if the current row matches the join condition, <code>false</code> otherwise.
   * @throws ReportException2 If the comparison fails
   */
  private boolean matchesCondition() throws ReportException2
  {
    // Evaluate all conditions (ANDed) and return directly if one fails
    for( int i = 0; i < leftKeyIndexes.length; i++ )
    {
      final Object leftValue = leftSource.getObject( leftKeyIndexes[i] );
      final Object rightValue = rightSource.getObject( rightKeyIndexes[i] );
      // A null key never matches, not even for "not equal".
      if( leftValue == null || rightValue == null )
      {
        return false; // Comply with SQL standard.
      }
      int comparison;
      try
      {
        comparison = FormulaComparator.compare( leftValue, rightValue );
      }
      catch( Exception e1 )
      {
        // possible wrong data type
        final Object[] paras = new Object[] { leftColumnNames.elementAt( leftKeyIndexes[i] ), rightColumnNames.elementAt( rightKeyIndexes[i] ) };
        throw ReportExceptions.wrapWith( e1, ErrorCode.InvalidDataType, paras );
      }

      // A link type without a case here imposes no restriction on the pair.
      switch( joinCondition.getLinkType( i ) )
      {
        case 4: // lower
        {
          if( comparison >= 0 )
          {
            return false;
          }
          break;
        }
        case 1: // equal
        {
          if( comparison != 0 )
          {
            return false;
          }
          break;
        }
        case 2: // greater
        {
          if( comparison <= 0 )
          {
            return false;
          }
          break;
        }
        case 5: // lower or equal
        {
          if( comparison > 0 )
          {
            return false;
          }
          break;
        }
        case 3: // greater or equal
        {
          if( comparison < 0 )
          {
            return false;
          }
          break;
        }
        case 6: // not equal
        {
          if( comparison == 0 )
          {
            return false;
          }
          break;
        }
      }
    }
    return true;
  }

  /**
   * Internal method that converts the current row from both RowSources into the row which should be stored in the {@link ArrayRowSource}.
   * 
   * @param emitLeft if <code>true</code> the method tries to emit the row from the left side.
   * @param emitRight if <code>true</code> the method tries to emit the row from the right side.
   * @param withNullValues If <code>true</code> the row is kept even if the data table reports totals.
   * @return <code>false</code> if the data table has discarded the row, <code>true</code> otherwise.
   * @throws RowLimitException if the engine was stopped.
   */
  private final boolean emitJoinedRow( boolean emitLeft, boolean emitRight, boolean withNullValues ) throws RowLimitException
  {
    // Checked for every candidate, so a stop aborts the join in the middle.
    if( dataTable.isOpen() )
    {
      throw new RowLimitException();
    }
    int leftCount = 0;
    // An empty side still contributes its requested column count, but its values are forced to
    // null.
    if( leftSource.getRowCount() != 0 )
    {
      leftCount = leftSource.getColumnCount();
    }
    else
    {
      if( leftColumnNames != null )
      {
        leftCount = leftColumnNames.size();
      }
      emitLeft = false;
    }

    int rightCount = 0;
    if( rightSource.getRowCount() != 0 )
    {
      rightCount = rightSource.getColumnCount();
    }
    else
    {
      if( rightColumnNames != null )
      {
        rightCount = rightColumnNames.size();
      }
      emitRight = false;
    }

    // A one-row table, so the candidate can be wrapped in an ArrayRowSource for evaluation.
    Object[][] newRowContent = new Object[1][leftCount + rightCount];
    for( int i = 0; i < leftCount; i++ )
    {
      if( emitLeft )
      {
        newRowContent[0][i] = leftSource.getObject( i );
      }
      else
      {
        newRowContent[0][i] = null;
      }
    }
    for( int i = 0; i < rightCount; i++ )
    {
      if( emitRight )
      {
        newRowContent[0][i + leftCount] = rightSource.getObject( i );
      }
      else
      {
        newRowContent[0][i + leftCount] = null;
      }
    }

    // Let the data table evaluate the candidate row
    currentRows = new ArrayRowSource( newRowContent, dataTable );
    dataTable.setSortSpec( currentRows );

    dataTable.selectRow( 1 );
    // With empty data the row is not stored, yet it counts as emitted, so outer joins add no
    // null-padded row for it.
    if( dataTable.isEmptyData() )
    {
      return true;
    }
    else if( !withNullValues && dataTable.hasTotals() )
    {
      // Rows with totals are dropped unless they are null-padded outer join rows.
      return false;
    }

    joinedRows.add( newRowContent[0] );
    return true;
  }

  /**
   * Internal method. It is called if the join generation is done and cleans up the used data.
   * 
   * @param vMensureIsEmpty if <code>true</code> a required source was empty and no rows were joined.
   */
  private void finishJoin( boolean vMensureIsEmpty )
  {
    leftKeyIndexes = null;
    rightKeyIndexes = null;

    Object[][] storeData;
    if( !vMensureIsEmpty )
    {
      storeData = joinedRows.toArray( new Object[0][0] );
      joinedRows = null;

      if( storeData == null || storeData.length == 0 )
      {
        ReportHelper.info( "Join data is empty!" );
      }
      else
      {
        // The column count is taken from the first stored row.
        ReportHelper.info( "Join data contain " + storeData.length + " rows and " + storeData[0].length + " columns" );
      }
      currentRows = new ArrayRowSource( storeData, dataTable );
    }
    else
    {
      ReportHelper.info( "Join data is empty!" );
      joinedRows = null;
      // Set to empty rows and empty columns
      currentRows = new ArrayRowSource( new Object[0][0], dataTable );
    }
    // Sources are released here, so a JoinRowSource joins only once.
    leftSource = null;
    rightSource = null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public com.inet.report.cache3.ElementList getFields()
  {
    return rowMetadata;
  }
}

/*
 * Loads every row of a database query into memory once and then answers all RowSource calls by
 * delegating to an ArrayRowSource built from those rows. The constructor must set fields,
 * dataTable and filtered before readResultSet runs, because reading uses all three. When the table
 * is filtered, each fetched row is checked on its own by temporarily placing it in the table as a
 * one-row source, and rows the filter rejects are never stored. A configurable row limit aborts
 * loading with RowLimitException, and the statement is closed whether loading succeeds or fails.
 */
package com.inet.report.rows;

import com.inet.report.ReportDataTable;
import com.inet.report.ReportException2;
import com.inet.report.ReportExceptions;
import com.inet.report.ReportHelper;
import com.inet.report.cache3.ElementList;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * Contains the data form the db.
 *
 */
public class TableRowSource implements RowSource, Serializable
{
    private static final long serialVersionUID = 2686857404230353022L;

    private ReportDataTable dataTable;

    private ArrayRowSource rowSource;

    private boolean filtered;

    private final ElementList fields;

    /**
     * Create a report model from database results.
     *
     * @param results the results
     * @param statement the statement of the results, is closed after reading
     * @param table the table which has the data.
     * @param dbFields list of the fields that will be returned by the query
     * @throws SQLException if the reading from result set causes errors
     */
    public TableRowSource( ResultSet results, Statement statement, ReportDataTable table,
            ElementList dbFields ) throws SQLException
    {
        fields = dbFields;
        dataTable = table;
        filtered = table.isFiltered();

        // readResultSet overwrites rowSource while filtering, so this assignment replaces the last
        // one-row source with the full data.
        rowSource = new ArrayRowSource( readResultSet( results, statement ), table );
        ReportHelper.logMemory( "TableRowSource afterFetchingData" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFirst()
    {
        return rowSource.isFirst();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isLast()
    {
        return rowSource.isLast();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean next()
    {
        return rowSource.next();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean previous()
    {
        return rowSource.previous();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
        rowSource.reset();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCurrentRow( int row )
    {
        rowSource.setCurrentRow( row );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCurrentRow()
    {
        return rowSource.getCurrentRow();
    }

    @Override
    public int getColumnCount()
    {
        return rowSource.getColumnCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRowCount()
    {
        return rowSource.getRowCount();
    }

    @Override
    public Object getValue( int index, boolean asReference )
    {
        // The asReference flag is ignored; both access paths return the same object.
        return getObject( index );
    }

    @Override
    public Object getObject( int index )
    {
        return rowSource.getObject( index );
    }

    @Override
    public boolean sort() throws ReportException2
    {
        // Returns false without sorting when no table is attached.
        if( dataTable == null )
        {
            ReportHelper.warn( "Renderer may not have been initialized" );
            return false;
        }
        return rowSource.sort();
    }

    @Override
    public void removeRows( int[] indexes )
    {
        rowSource.removeRows( indexes );
    }

    private Object[][] readResultSet( ResultSet resultSet, Statement statement ) throws SQLException
    {
        ArrayList<Object[]> data = new ArrayList<Object[]>();
        int discarded = 0;
        int fetched = 0;

        try
        {
            RowReader rowReader = new RowReader( resultSet, dataTable, fields );
            // A single one-row holder is reused for filtering; the row arrays themselves are new
            // per readRow call, so stored rows stay distinct.
            Object[][] arrayResults = new Object[1][];
            int i = dataTable.getRowIndex();
            if( i <= 0 )
            {
                // A non-positive row index means no limit.
                i = Integer.MAX_VALUE;
            }
            while( resultSet.next() )
            {
                arrayResults[0] = rowReader.readRow( resultSet );
                fetched++;
                // apply the filter to the single fetched row and skip it if it is not accepted
                if( filtered )
                {
                    // The row is tested by making it the table's whole data, selecting it and
                    // asking whether the table then sees empty data.
                    rowSource = new ArrayRowSource( arrayResults, dataTable );
                    dataTable.setSortSpec( rowSource );
                    dataTable.selectRow( 1 );
                    if( dataTable.isEmptyData() )
                    {
                        discarded++;
                        continue;
                    }
                }
                data.add( arrayResults[0] );
                // Thrown once accepted rows exceed the limit, e.g. with limit 100 on the 101st
                // stored row; discarded rows do not count.
                if( data.size() > i )
                {
                    throw new RowLimitException( "The row limit reached: " + i );
                }
            }
            try
            {
                // The result set is closed only on normal completion; a close failure is logged
                // and does not stop the data being returned.
                resultSet.close();
            }
            catch( SQLException e )
            {
                ReportHelper.printStackTrace( e );
            }
            ReportHelper.info( "Data fetched. Records:" + fetched + " Discarded:" + discarded );
            com.inet.report.statistics.Statistics.recordRecords( fetched, discarded );
            return data.toArray( new Object[0][0] );

        }
        catch( OutOfMemoryError ooME )
        {
            ReportHelper.error( ReportExceptions.outOfMemory( "ReadResultSetData. Fetched records: " + fetched
                + " discarded:" + discarded, ooME ) );
            // Logged with the counts reached so far and rethrown unchanged.
            throw ooME;
        }
        finally
        {
            try
            {
                // Runs on every exit, including RowLimitException and out-of-memory errors.
                if( statement != null )
                {
                    statement.close();
                }
            }
            catch( SQLException e )
            {
                ReportHelper.printStackTrace( e );
            }
        }
    }

    @Override
    public byte getFlag( int fieldPos )
    {
        return rowSource.getFlag( fieldPos );
    }

    @Override
    public int getFieldCount()
    {
        return rowSource.getFieldCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void prepareData() throws ReportException2
    {
        rowSource.prepareData();

    }

    @Override
    public ElementList getFields()
    {
        return fields;
    }

}

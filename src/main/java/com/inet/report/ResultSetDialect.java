package com.inet.report;

import com.inet.report.database.AbstractResultSet;
import com.inet.report.database.TableResult;
import com.inet.report.error.ErrorCode;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Provides an API for a {@link SqlDialect} working direct on a {@link ResultSet}s.
 */
public class ResultSetDialect extends SqlDialect
{

    /**
     * The result sets by table name.
     */
    private final HashMap<String,ResultSet> resultSets = new HashMap<>();

    /**
     * creates a default {@link SqlDialect}.
     */
    public ResultSetDialect()
    {
    }

    /**
     * Data comes from the registered result sets, not from generated SQL.
     */
    @Override
    public boolean usesSql()
    {
        return false;
    }

    @Override
    protected boolean isReadOnly( TableSource table, SqlDialect.Context context, boolean write ) throws SQLException, ReportException2
    {
        // Tables of this dialect can never be written.
        return true;
    }

    @Override
    public TableResult getData( TableSource table ) throws ReportException2
    {
        String tabName = table.getDatabaseIdentifier();
        ResultSet rs = resultSets.get( tabName );
        if( rs != null )
        {
            return new TableResult( rs );
        }
        // A table read before it was registered with addResultSet or addRows causes
        // DataNotSetForTable.
        throw ReportExceptions.create( ErrorCode.DataNotSetForTable, tabName );
    }

    /**
     * adds a new Table and his content.
     *
     * @param name the name of the table
     * @param results a {@link ResultSet} representing the content. <br>
     *   - use {@link AbstractResultSet} in case of prepared {@link Object}s array.
     */
    public void addResultSet( String name, ResultSet results )
    {
        // Registering the same name again replaces the earlier result set.
        resultSets.put( name, results );
    }

    /**
     * adds a new Table and his content.
     *
     * @param name the name of the table
     * @param columnNames the names of the result columns
     * @param rows the rows where each row is represented by an {@link Object} array. The array must have exactly the
     *   same size as the column Names.
     * @see #addResultSet(String, ResultSet)
     */
    public void addRows( String name, String[] columnNames, Object[][] rows )
    {
        AbstractResultSet abstractResultSet = new AbstractResultSet( columnNames );
        // Rows keep their given order. A null rows array throws NullPointerException in
        // Arrays.asList.
        abstractResultSet.getRows().addAll( Arrays.asList( rows ) );
        addResultSet( name, abstractResultSet );
    }

}

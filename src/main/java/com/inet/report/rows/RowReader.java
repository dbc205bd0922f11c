/*
 * Turns the current row of a JDBC result set into an Object array, one slot per column, converting
 * large objects, streams and driver-specific date types into plain values. The constructor runs
 * once per result set and fixes the column count, the SQL type of each column, the engine's trim
 * and timestamp settings, and optionally a 1-based list of the columns to fetch. readRow is then
 * called once per row after the caller has advanced the result set, and delegates each selected
 * column to the static readColumn, which others can also call directly.
 */
package com.inet.report.rows;

import com.inet.lib.collections.IntList;
import com.inet.lib.layout2.IoUtils;
import com.inet.report.DbField;
import com.inet.report.ReportDataTable;
import com.inet.report.ReportHelper;
import com.inet.report.cache3.ElementList;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * Reads out the data form the resultset.
 *
 */
public class RowReader
{

    /**
     * The result of java.sql.ResultSetMetaData#getColumnType(int); Faster access to this is a advantage for
     * performance.
     */
    private final int[] columnTypes;

    /**
     * The result of java.sql.ResultSetMetaData#getColumnCount(); Faster access to this is a advantage for
     * performance.
     */
    private final int columnCount;

    /**
     * Copied from the engine once, so every row read by this instance uses the same setting.
     */
    private final boolean trimStrings;

    private final boolean convertTimestamps;

    /**
     * index of the columns which must read.
     */
    private IntList selectedColumns;

    /**
     * Create a Reader.
     *
     * @param resultSet the result set.
     * @param table the datatable which table must readed.
     * @param nameToColumnIndex the names of the columns which must be read, or null to read all columns.
     * @throws SQLException if an DB-Error is occurs
     */
    public RowReader( ResultSet resultSet, ReportDataTable table, ElementList nameToColumnIndex )
                                                                                                                                                                                                                                                                                                                                                                                                                           throws SQLException
    {
        convertTimestamps = table.getEngine().isConvertTimestampToDate();
        trimStrings = table.getEngine().isTrimStrings();
        ResultSetMetaData meta = resultSet.getMetaData();
        columnCount = meta.getColumnCount();
        selectedColumns = null;
        com.inet.report.cache3.NamedList l = table.getEngine().getResultFields();
        // The result set's columns are matched to the last columnCount entries of the engine's
        // result field list; e.g. 5 fields and 3 columns give offset 2, so column 1 maps to field
        // index 2.
        int offset = ( l.size() - columnCount );
        if( nameToColumnIndex == null )
        {
            selectedColumns = null;
        }
        else
        {
            for( int i = 0; i < columnCount; i++ )
            {
                String name = l.get( offset + i ).getName();
                // A column is kept if its name was requested or if its field is not a DbField, so
                // non-database fields are always read.
                if( nameToColumnIndex.contains( name )
                    || !( l.get( offset + i ) instanceof DbField ) )
                {
                    if( selectedColumns == null )
                    {
                        selectedColumns = new IntList();
                    }
                    // Stored 1-based, the same numbering readRow and the JDBC getters use.
                    selectedColumns.addElement( i + 1 );
                    if( ReportHelper.isDebug() )
                    {
                        ReportHelper.debug( "[RowReader] read out column " + name );
                    }
                }
                else
                {
                    if( ReportHelper.isDebug() )
                    {
                        ReportHelper.debug( "[RowReader] ignore read out column " + name );
                    }
                }
            }
            // If fewer columns matched than names were requested, the selection is dropped and
            // every column is read; if none matched at all, selectedColumns also stays null with
            // the same effect.
            if( selectedColumns != null && nameToColumnIndex.size() > selectedColumns.size() )
            {
                ReportHelper.error( "[RowReader] There are not all required columns in the ResultSet." );
                selectedColumns = null;
            }
        }
        // Types are cached here so readRow does not query the metadata for each cell.
        columnTypes = new int[columnCount];
        for( int i = 1; i <= columnCount; i++ )
        {
            columnTypes[i - 1] = meta.getColumnType( i );
        }
    }

    /**
     * Read the row form the resultset.
     *
     * @param resultSet the set
     * @return the data
     * @throws SQLException if an SQL-Exception occurs
     */
    public Object[] readRow( ResultSet resultSet ) throws SQLException
    {
        // A new array is created for every row, so callers may keep the returned arrays.
        Object[] row = new Object[columnCount];
        for( int i = 1; i <= columnCount; i++ )
        {
            if( selectedColumns == null || selectedColumns.contains( i ) )
            {
                row[i - 1] = readColumn( columnTypes[i - 1], resultSet, i, trimStrings, convertTimestamps );
            }
            else
            {
                // Columns outside the selection are left null without touching the result set.
                row[i - 1] = null;
            }
        }
        return row;
    }

    /**
     * Get the value from the DB.
     *
     * @param type the type of the value which must read.
     * @param resultSet the result set.
     * @param column the column
     * @param trimStrings if true a String that contains only spaces is replaced with an empty String.
     * @param convertTimestamps if true timestamp values convert to java.sql.Date value
     * @return the value.
     * @throws SQLException if an db error occurs
     */
    public static Object readColumn( int type, ResultSet resultSet, int column, boolean trimStrings, boolean convertTimestamps )
                                                                                                                                 throws SQLException
    {
        Object ret;
        switch( type )
        {
            case Types.CLOB:
            case Types.NCLOB:
                Clob clob = resultSet.getClob( column );
                if( clob != null )
                {
                    // Clob positions are 1-based; the whole content is read, with the length cast
                    // to int.
                    ret = clob.getSubString( 1, (int)clob.length() );
                }
                else
                {
                    ret = null;
                }
                break;
            case Types.BLOB:
                try
                {
                    Blob blob = resultSet.getBlob( column );
                    if( blob != null )
                    {
                        ret = blob.getBytes( 1, (int)blob.length() );
                    }
                    else
                    {
                        ret = null;
                    }
                    // On success this break leaves the switch; the catch block falls through to
                    // the break below instead.
                    break;
                }
                catch( Throwable ex )
                {
                    // java.sql.Types.BLOB not supported -> fallback to old mechanics
                    ret = resultSet.getObject( column );
                    if( ret == null && type == Types.OTHER )
                    {
                        ret = resultSet.getBytes( column );
                    }
                    if( ret instanceof Blob )
                    {
                        Blob blob = (Blob)ret;
                        ret = blob.getBytes( 1, (int)blob.length() );
                    }
                }
                break;
            default:
                ret = resultSet.getObject( column );
                if( ret != null )
                {
                    // Drivers may return their own classes for temporal types, so any non-Date
                    // result is fetched again with the typed getter.
                    switch( type )
                    {
                        case Types.TIME:
                            if( !( ret instanceof java.util.Date ) )
                            {
                                ret = resultSet.getTime( column );
                            }
                            break;
                        case Types.DATE:
                            if( !( ret instanceof java.util.Date ) )
                            {
                                ret = resultSet.getDate( column );
                            }
                            break;
                        case Types.TIMESTAMP:
                        // These two type codes are treated like TIMESTAMP.
                        case -101:
                        case -102:
                            if( !( ret instanceof java.util.Date ) )
                            {
                                ret = resultSet.getTimestamp( column );
                            }
                            break;
                        case Types.NCHAR:
                        case Types.CHAR:
                            // remove trailing whitespace
                            if( ret instanceof String )
                            {
                                String s = (String)ret;
                                if( s.length() > 0 )
                                {
                                    int lastNonWhitespaceChar = -1;
                                    // Scans the whole string for the last non-whitespace index;
                                    // e.g. "ab  " gives 1 and yields "ab", and an all-whitespace
                                    // string gives -1 and yields "".
                                    for( int i = 0; i < s.length(); i++ )
                                    {
                                        if( !Character.isWhitespace( s.charAt( i ) ) )
                                        {
                                            lastNonWhitespaceChar = i;
                                        }
                                    }
                                    ret = s.substring( 0, lastNonWhitespaceChar + 1 );
                                }
                            }
                            break;
                    }
                }
                // Null in an OTHER column is retried as raw bytes.
                if( ret == null && type == Types.OTHER )
                {
                    ret = resultSet.getBytes( column );
                }
                if( ret instanceof Blob )
                {
                    Blob blob = (Blob)ret;
                    ret = blob.getBytes( 1, (int)blob.length() );
                }
                // Stream values are read fully into a byte array and closed; if reading fails, the
                // failure is only logged in debug mode and the stream object itself is returned.
                if( ret instanceof InputStream )
                {
                    try
                    {
                        InputStream is = (InputStream)ret;
                        ret = IoUtils.readBytes( is );
                        is.close();
                    }
                    catch( IOException ioex )
                    {
                        if( ReportHelper.isDebug() )
                        {
                            ReportHelper.debug( "Could not read InputStream. caused by:" );
                            ReportHelper.debug( ioex );
                        }
                    }
                }

                // For these types a null from getObject is retried with getString.
                if( ret == null )
                {
                    switch( type )
                    {
                        case Types.NVARCHAR:
                        case -10:
                        case Types.ROWID:
                            ret = resultSet.getString( column );
                            break;
                    }
                }
                break;
        }

        if( ret instanceof String )
        {
            // optional trim spaces
            if( trimStrings )
            {
                String text = ( (String)ret ).trim();
                if( text.length() == 0 )
                {
                    ret = text;
                }
            }
        }
        else
        {
            if( ret instanceof java.sql.Timestamp && convertTimestamps )
            {
                Timestamp timestamp = (Timestamp)ret;
                // Keeps only the calendar day and drops the time; the deprecated getters return
                // year minus 1900 and a 0-based month, which is exactly what this constructor
                // expects.
                ret = new java.sql.Date( timestamp.getYear(), timestamp.getMonth(), timestamp.getDate() );
            }
        }
        return ret;
    }

    /**
     * Count of Column.
     *
     * @return Count of Column.
     */
    int getColumnCount()
    {
        return columnCount;
    }

}

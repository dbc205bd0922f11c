/*
 * Exposes IIS log files as tables: queryTables lists the .log files in a directory, queryColumns
 * reads the header up to the first "#Fields:" line to get the column names, and prepareReport
 * opens the log file and hands a LogResultSet to the engine. That result set reads rows lazily,
 * one line per next call, and builds its metadata through a proxy backed by LogMetaDataHandler.
 * Every column is reported as VARCHAR. Header lines and data rows are both split by the one
 * parseFields method, which leaves its result in the shared fieldNames array, so callers copy or
 * consume that array before the next parse.
 */
package com.inet.report;

import com.inet.report.database.AbstractResultSet;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Dialect for IIS Log-Files.
 * <p>
 * Log-Files start with a header beginning with "#", e.g.:
 * <p>
 * #Software: Microsoft Internet Information Server 3.0<br>
 * #Version: 1.0<br>
 * #Date: 1998-06-15 00:14:19<br>
 * #Fields: time c-ip cs-method cs-uri-stem sc-status<br>
 * <p>
 * The fields that need to be read from the file.<br>
 * All other lines start with an entry for every field, e.g.:<br>
 * <p>
 * 00:14:23 &lt;c-ip&gt; GET /global/images/ssi.gif 200<br>
 * <p>
 */
public class LogFileSource extends SqlDialect
{
    private static final long serialVersionUID = 5991116270535681467L;

    @Override
    protected ResultSet queryTables(Datasource dsource, String path)
    {
        // The path is taken as a directory and each of its entries is a candidate table.
        File dir = new File(path);
        File[] files = dir.listFiles();
        final List list = new ArrayList();
        for (int i = 0; i < files.length; i++)
        {
            String file_name = files[i].getName();
            // The extension check is case-insensitive, so "EX9806.LOG" is listed as well as
            // "ex9806.log".
            if (file_name.toLowerCase().endsWith(".log"))
                list.add(file_name);
        }
        final String[] erg = new String[list.size()];
        list.toArray(erg);
        return ResultSetFactory.createTableList(erg, path);
    }

    @Override
    protected ResultSet queryColumns(Datasource dsource, String catalog, String schema, String log) throws ReportException2
    {
        try
        {
            // The catalog is the directory and the table name is the file name inside it.
            final File logFile = new File(new File(catalog), log);
            final FileInputStream logIn = new FileInputStream(logFile);
            final BufferedInputStream buffIn = new BufferedInputStream(logIn, 10000);
            final DataInputStream myInput = new DataInputStream(buffIn);
            try
            {
            while (true)
            {
                // Only header lines are scanned: an empty line is skipped, and the first line not
                // starting with '#' is a data row, which ends the search.
                String line = myInput.readLine();
                if (line == null)
                    break;
                // empty line to skip
                if (line.length() == 0)
                    continue;
                // a data row ends the header
                if (line.charAt(0) != '#')
                    break;
                if (line.startsWith("#Fields:"))
                {
                    // "#Fields:" has 8 characters, so index 9 also skips the space that follows
                    // it; "#Fields: time c-ip" leaves "time c-ip".
                    line = line.substring(9); // skip "#Fields:"
                    parseFields(line);
                    // The names are cloned because fieldNames is overwritten by the next
                    // parseFields call.
                    final String[] text = fieldNames.clone();
                    // All fields are strings
                    final int[] types = new int[text.length];
                    Arrays.fill(types, Types.VARCHAR);
                    return ResultSetFactory.createColumnList(text, types);
                }
            }
            // A header without a "#Fields:" line yields a table with no columns rather than an
            // error.
            return ResultSetFactory.createColumnList(new String[0], new int[0]);
            }
            finally
            {
                // The stream is closed in every case, including the early return from inside the
                // loop.
                myInput.close();
            }
        }
        catch (Throwable e)
        {
            // Any failure, including a missing file, is rethrown wrapped as a report exception.
            throw ReportExceptions.wrap(e);
        }
    }

    @Override
    public boolean usesSql()
    {
        return false;
    }

    public boolean isLogSource()
    {
        return true;
    }

    
    @Override
    public void prepareReport(final ReportEngine engine, String log) throws ReportException2
    {
        // Catalog and table name come from the named connection and its first table.
        Datasource source = (engine.getDataSources()).findConnectionByName(log);
        // The connection named by the log argument supplies the directory as its catalog, and its
        // first table supplies the file name.
        String catalog = source.getCatalog();
        String tableName = source.getTable(0).getDatabaseIdentifier();
        try
        {
            File dir = new File(catalog);
            File logFile = new File(dir, tableName);
            // When the file does not exist at that path, the directory is resolved against the
            // report's own location; a subreport uses its parent engine's report URL.
            if (!logFile.exists())
            {
                //For subreport the server path is added to the actual reportpath.
                ReportEngine parentEngine = engine.isSubreport() ? engine.getParentEngine() : engine;
                //add server path
                File tmp = new File(parentEngine.getReportUrl().getPath() + dir);
                //only the path without the file
                File rootPath = tmp.getParentFile();
                //rebuild actual path + file
                logFile = new File(rootPath, tableName);
            }
            final FileInputStream logIn = new FileInputStream(logFile);
            final BufferedInputStream buffIn = new BufferedInputStream(logIn, 65536);
            final DataInputStream imput = new DataInputStream(buffIn);
            // The stream stays open after this method returns; it is closed through
            // LogResultSet.close.
            engine.setDataFromResultSet(new LogResultSet(imput));
        }
        catch (Exception e)
        {
            throw ReportExceptions.wrap(e);
        }
    }

    //
    // ResultSet Handler
    //

    /**
     * Result set that reads the rows of an IIS log file.
     */
    class LogResultSet extends AbstractResultSet
    {
        final DataInputStream reader;

        /**
         * Set from the most recent "#Fields:" line seen, either while reading rows or through
         * ensureFieldsRead.
         */
        String[] columnNames;

        /**
         * Points to the shared fieldNames array, so its values stay valid only until the next line
         * is parsed.
         */
        String[] currentRow;

        LogResultSet(final DataInputStream reader)
        {
            this.reader = reader;
        }

        @Override
        public boolean next() throws SQLException
        {
            try
            {
                // Header lines that come between data rows are consumed here, and a later
                // "#Fields:" line replaces the column names for the rows after it.
                while (true)
                {
                    final String line = reader.readLine();
                    if (line == null)
                        return false;
                    //skip empty lines
                    else if (line.length() == 0)
                        continue;
                    if (line.charAt(0) != '#')
                    {
                        // a real data row comes now
                        parseFields(line);
                        currentRow = LogFileSource.this.fieldNames;
                        break;
                    }
                    else if (line.startsWith("#Fields:"))
                    {
                        String fieldLine = line.substring(9);
                        parseFields(fieldLine);
                        columnNames = LogFileSource.this.fieldNames.clone();
                    }
                }
                // Reached only through the break after a data row, so true always means currentRow
                // holds a freshly parsed row.
                return true;
            }
            catch (final Exception e)
            {
                if (ReportHelper.isDebug())
                    ReportHelper.debug(e);
                throw new SQLException(e.getMessage());
            }
        }

        @Override
        public ResultSetMetaData getMetaData() throws SQLException
        {
            try
            {
                ensureFieldsRead();
                // A dynamic proxy answers only the calls that LogMetaDataHandler implements.
                return (ResultSetMetaData) Proxy.newProxyInstance(ResultSetMetaData.class.getClassLoader(), new Class[]
                {
                    ResultSetMetaData.class
                }, new LogMetaDataHandler(columnNames));
            }
            catch (final Exception e)
            {
                if (ReportHelper.isDebug())
                    ReportHelper.debug(e);
                throw new SQLException(e.getMessage());
            }
        }

        @Override
        public Object getObject(int pos) throws SQLException
        {
            if (currentRow == null)
                throw new SQLException("No current row");
            // Positions are 1-based as in JDBC, so getObject(1) returns the first field of the
            // row.
            return currentRow[pos - 1];
        }

        @Override
        public void close() throws SQLException
        {
            try
            {
                reader.close();
            }
            catch (IOException e)
            {
                if (ReportHelper.isDebug())
                    ReportHelper.debug(e);
                throw new SQLException(e.getMessage());
            }
        }

        /**
         * Make sure, meta data such as the columns headers are read
         */
        private void ensureFieldsRead() throws IOException
        {
            // Reads lines until a "#Fields:" line appears; at end of file the column list becomes
            // empty, which also ends the loop.
            while (columnNames == null)
            {
                String line = reader.readLine();
                if (line == null)
                    columnNames = new String[0];
                else if (line.length() != 0 && line.charAt(0) == '#')
                {
                    if (line.startsWith("#Fields:"))
                    {
                        String fieldLine = line.substring(9);
                        parseFields(fieldLine);
                        columnNames = LogFileSource.this.fieldNames.clone();
                    }
                }
            }
        }
    }

    /**
     * Retrieve meta data for IIS rows
     */
    class LogMetaDataHandler implements InvocationHandler
    {
        private String[] columnNames;

        private int[] columnTypes;

        /**
         * Every column gets the type VARCHAR, which matches queryColumns.
         */
        public LogMetaDataHandler(final String[] columnNames)
        {
            this.columnNames = columnNames;
            columnTypes = new int[columnNames.length];
            Arrays.fill(columnTypes, Types.VARCHAR);
        }

        
        
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
            String name = method.getName();
            // Column indexes in args are 1-based; any other metadata method throws an
            // SQLException.
            if ("getColumnCount".equals(name))
                return new Integer(columnNames.length);
            else if ("getColumnName".equals(name))
                return columnNames[((Integer) args[0]).intValue() - 1];
            else if ("getColumnType".equals(name))
                return new Integer(columnTypes[((Integer) args[0]).intValue() - 1]);
            else
                throw new SQLException("unsupported method call:" + name);
        }
    }

    /**
     * Parse a space separated line from the log file.<br>
     * The fields are stored in fieldNames.
     */
    private void parseFields(String line)
    {
        // start marks the beginning of the current field, next is the search position for the next
        // space, and cnt counts the fields stored so far.
        int start = 0, next = 0;
        int cnt = 0;
        // Example "time c-ip GET": spaces at 4 and 9 give "time" and "c-ip", and the tail step
        // adds "GET", so cnt is 3. The test is "> 0", so a space at position 0 stops the loop and
        // the remainder step takes the whole line as one field.
        while ((next = line.indexOf(' ', next)) > 0)
        {
            // When the array is full its capacity is doubled, keeping the cnt fields already
            // stored.
            if (cnt >= fieldNames.length)
            {
                // increment field arrays
                String[] newfields = new String[cnt * 2];
                System.arraycopy(fieldNames, 0, newfields, 0, cnt);
                fieldNames = newfields;
            }
            // Two spaces in a row produce an empty-string field.
            fieldNames[cnt++]=line.substring(start,next);
            start = ++next;
        }
        // A line ending in a space leaves start equal to the length, so no empty last field is
        // added.
        if (start < line.length())
        {
            // Last element without \n\r
            if (cnt >= fieldNames.length)
            {
                // increment field arrays
                String[] newfields = new String[cnt + 1];
                System.arraycopy(fieldNames, 0, newfields, 0, cnt);
                fieldNames = newfields;
            }
            fieldNames[cnt++] = line.substring(start);
        }
        // The array is trimmed to exactly cnt entries, so its length is the field count that
        // callers rely on.
        if (cnt != fieldNames.length)
        {
            String[] newfields = new String[cnt];
            System.arraycopy(fieldNames, 0, newfields, 0, cnt);
            fieldNames = newfields;
        }
    }

    /**
     * Shared by the header scan in queryColumns and by every LogResultSet; it starts with room for
     * 20 fields.
     */
    private String[] fieldNames = new String[20];
}

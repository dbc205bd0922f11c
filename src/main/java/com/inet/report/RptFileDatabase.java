/*
 * Presents the report files found in the configured directories as database tables, each named
 * after its file without the ".rpt" suffix. To find columns, the report is run with record
 * selection "false" while a RowCollector records which fields get written; the report's prompts
 * that are not hidden are added after them as extra columns. To get data, the report is run in
 * full and each written row goes into a ListResultSet, whose next() waits until a row is present
 * or the collector has called finish. Before each run, prompt values from the calling datasource's
 * engine are copied in wherever a sprocParameterName matches a prompt name.
 */
package com.inet.report;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.config.datasource.DataSourceConfig;
import com.inet.report.database.AbstractResultSet;
import com.inet.report.database.BaseDatabase;
import com.inet.report.database.ColumnInfo;
import com.inet.report.database.TableName;
import com.inet.report.database.TableResult;
import com.inet.report.grouping.GroupField;
import com.inet.report.input.ParameterField;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * A database that reads the data of report files (*.rpt) via the standard database layer.
 */
public class RptFileDatabase extends BaseDatabase
{

    /**
     * Looks at every resolved directory. If the same report name is found in more than one, a
     * later directory replaces the earlier entry in the map.
     */
    @Override
    @Nonnull
    public Map<String, TableName> getTableNames(@Nonnull Datasource datasource, String nameDB ) throws ReportException2
    {
        Map<String, TableName> fileNames = new HashMap<>();
        ArrayList<String> directories = directories( datasource );
        for( int i = 0; i < directories.size(); i++ )
        {
            String s = directories.get(i);
            // File.list returns null when the path is not a directory or cannot be read; such
            // entries are skipped.
            String[] dirContent = new File( s ).list();
            if( dirContent != null )
            {
                for (String fileName : dirContent) {
                    if (fileName.endsWith(".rpt")) {
                        // Removes the four characters of ".rpt", so "sales.rpt" becomes table
                        // "sales". The check is case-sensitive, so "SALES.RPT" is not listed.
                        String tableName = fileName.substring(0, fileName.length() - 4);
                        fileNames.put(tableName, new TableName(nameDB, null, tableName, 20));
                    }
                }
            }
        }
        return fileNames;
    }

    @Override
    @Nonnull
    public List<ColumnInfo> getColumns( @Nonnull Datasource datasource, String nameDB, String schema, String tableName, int options ) throws ReportException2
    {
        // Builds the columns by running the report without records and reading the fields that the
        // collector saw, with the prompts appended after them.
        RowCollector csvExport = openReport( datasource, tableName );
        ReportEngine engine = csvExport.getDocument();

        Properties properties = new Properties();
        // With prompting turned on, promptIfNeeded reports the report's prompts by throwing
        // PromptRequestException; those prompts later become the trailing columns.
        properties.setProperty( "promptonrefresh",
                                "1" );
        ParameterField[] paras = null;
        try
        {
            ReportRefresher.promptIfNeeded( csvExport,
                                            properties,
                                            true );
        }
        catch( PromptRequestException e )
        {
            // expected in case of Prompts
            paras = e.getPrompts();
        }
        engine.setRecordSelection( "false" ); // no records needed for the metadata
        // Values copied here let prompts that the calling report already answers stop blocking
        // execute.
        copyPromptValues( datasource,
                          engine );
        try
        {
            // Executing and opening the first page is what triggers the collector's writeColumn
            // calls, which fill getColumns.
            engine.execute();
            engine.getPageData( 1 ); // open the first page
        }
        catch( PromptRequestException e )
        {
            // expected in case of Prompts
            if( paras == null )
            {
                // If execution still asks for prompts, only prompt columns are returned: size is
                // 0, so createResultFields reads nothing from the empty name and type arrays and
                // takes every entry from paras.
                paras = e.getPrompts();
            }
            int size = paras.length;
            return createResultFields( tableName, paras, 0, new String[size], new int[size] );
        }

        ArrayList<GroupField> columns = csvExport.getColumns();
        int size = columns.size();
        int paraSize = paras == null ? 0 : paras.length;
        // The arrays hold fields first and prompts after them, but only the field part is filled
        // here. With 3 fields and 2 prompts, allSize is 5, indexes 0 to 2 come from columns, and
        // parameters[0] and [1] supply the rest.
        int allSize = size + paraSize;
        String[] names = new String[allSize];
        int[] types = new int[allSize];

        for( int i = 0; i < size; i++ )
        {
            GroupField groupField = columns.get( i );
            names[i] = groupField.getFieldName();
            types[i] = groupField.getValueType();
        }

        return createResultFields( tableName, paras, size, names, types );
    }

    /**
     * names.length sets the total count: the first size entries come from names and types, and the
     * remaining count is taken in order from parameters, which must hold at least that many
     * entries. Hidden prompts are skipped, so the list can be shorter than names.length.
     */
    private List<ColumnInfo> createResultFields( String tableName, ParameterField[] parameters, int size, String[] names, int[] types )
    {
        int allSize = names.length;
        List<ColumnInfo> fields = new ArrayList<>( allSize );
        for( int i = 0; i < size; i++ )
        {
            fields.add( new ColumnInfo( names[i], types[i] ) );
        }
        int paraSize = allSize - size;
        for( int j = 0; j < paraSize; j++ )
        {
            ParameterField p = parameters[j];
            if( !p.isHidden() )
            {
                int type = p.getValueType();
                if( p.isInvalid() )
                {
                    // The flags are applied with XOR, so a bit that is already set would be
                    // cleared. Any flagged type no longer matches a case in sqlType: for example 6
                    // ^ 0x80 = 134, which maps to VARCHAR.
                    type = type ^ 0x80;
                }
                if( p.isMulti() )
                {
                    type = type ^ 0x100;
                }
                fields.add( new ColumnInfo( p.getName(), type, java.sql.DatabaseMetaData.columnNullable, sqlType( type ), 0 ) );
            }
        }
        return fields;
    }

    /**
     * Value types 6 and 7 map to NUMERIC, 8 to BOOLEAN, 9 to DATE, 10 to TIME, 14 to BINARY and 15
     * to TIMESTAMP; every other value, flagged types included, maps to VARCHAR.
     */
    private int sqlType( int valueType )
    {
        switch( valueType )
        {
            case 6 :
            case 7 :
                return java.sql.Types.NUMERIC;

            case 8 :
                return java.sql.Types.BOOLEAN;

            case 9 :
                return java.sql.Types.DATE;

            case 10 :
                return java.sql.Types.TIME;

            case 14 :
                return java.sql.Types.BINARY;

            case 15 :
                return java.sql.Types.TIMESTAMP;

            default :
                return java.sql.Types.VARCHAR;
        }
    }

    private void copyPromptValues( Datasource datasource,
                                   ReportEngine newEngine )
    {
        PromptField[] formulaDefinitions = newEngine.reportData.getFormulaDefinitions();
        PromptField[] oldFormulaDefinitions = datasource.getEngine().reportData.getFormulaDefinitions();
        // A null array on either side is treated as empty. The inner loop does not stop at the
        // first match, so when several old prompts match, the last one decides the value.
        for( int i = 0; formulaDefinitions != null && i < formulaDefinitions.length; i++ )
        {
            PromptField param = formulaDefinitions[i];
            for( int j = 0; oldFormulaDefinitions != null && j < oldFormulaDefinitions.length; j++ )
            {
                PromptField oldParam = oldFormulaDefinitions[j];
                // The match compares the old prompt's sprocParameterName with the new prompt's
                // name, ignoring case.
                if( oldParam.sprocParameterName != null && oldParam.sprocParameterName.equalsIgnoreCase( param.getName() ) )
                {
                    param.value = oldParam.value;
                    param.valueSet = true;
                }
            }
        }
    }

    @Override
    public TableResult getTableData(@Nonnull TableSource table) throws ReportException2
    {
        Datasource datasource = table.getSource();
        // The table's database identifier is used as the report name, matching the names that
        // getTableNames produced.
        RowCollector csvExport = openReport( datasource, table.getDatabaseIdentifier() );
        ReportEngine engine = csvExport.getDocument();
        copyPromptValues( datasource,
                          engine );

        engine.execute();
        engine.getPageData( 1 ); // open the first page

        // The result set holds the rows that writeRows added during execution. If no row was
        // written, getResultSet creates it here from the recorded column names.
        return new TableResult( csvExport.getResultSet() );
    }

    // -----------------------------------------------------------------------------------------
    private ArrayList<String> directories( Datasource datasource )
    {
        new ArrayList<String>();
        DataSourceConfig p = datasource.getConfiguration();
        // Without a configuration, the current directory "." is used as the path.
        String path = p == null ? "." : p.getProperty( "path" );
        return super.resolveDirectories( datasource, path );
    }

    /**
     * Loads the report with the given name from the configured directories.
     * 
     * @param datasource the data source providing the report location
     * @param name the name of the report
     * @return the row collector of the loaded report incl. the ReportEngine
     * @throws ReportException2 exception occurred during report generation
     */
    private RowCollector openReport( Datasource datasource, String name ) throws ReportException2
    {
        ArrayList<String> fileNames = directories( datasource );
        String rptNameAbs = null;
        // The first directory that contains the file wins.
        for( int i = 0; i < fileNames.size(); i++ )
        {
            File f = new File( fileNames.get( i ), name + ".rpt" );
            if( f.exists() )
            {
                rptNameAbs = f.getPath();
                break;
            }
        }
        if( rptNameAbs == null )
        {
            // If no directory has the file, the path is built in the first directory anyway, which
            // relies on the list having at least one entry.
            rptNameAbs = new File( fileNames.get( 0 ), name + ".rpt" ).getPath();
        }
        ReportEngine newEngine = new ReportEngine( "data" );
        RowCollector collector = new RowCollector( newEngine );
        // Making the collector the engine's report data sends the report output through the
        // RowCollector overrides instead of a normal export.
        newEngine.reportData = collector;
        newEngine.setReportPath( rptNameAbs );

        Properties p = new Properties();
        // Loads the report with UTF8 encoding.
        p.setProperty( "encoding",
                       "UTF8" );
        newEngine.loadProperties( p );
        return collector;
    }

    /**
     * Collects each row of the report into a result set.
     */
    private static class RowCollector extends CsvExport2
    {
        /*
         * The columns whose values are copied into a row.
         */
        private final ArrayList<GroupField> columns = new ArrayList<>();

        /**
         * Created on demand by getResultSet. It is shared with the reading thread and also serves
         * as the lock between the writer and the reader.
         */
        private ListResultSet result;

        public RowCollector( ReportEngine eng )
        {
            super( eng );
        }

        ArrayList<GroupField> getColumns()
        {
            return columns;
        }

        /**
         * The column names are fixed on the first call, so columns recorded after that are not
         * part of the result set.
         */
        ListResultSet getResultSet()
        {
            if( result == null )
            {
                String[] names = new String[columns.size()];
                for( int i = 0; i < names.length; i++ )
                {
                    names[i] = columns.get( i ).getFieldName();
                }
                result = new ListResultSet( names );
            }
            return result;
        }

        /**
         * Only the rows matter, so the rendered page output is dropped.
         */
        @Override
        protected void onPageBuffer( OutputBuffer buffer )
        {
            //discard the buffer
        }

        /**
         * Only calls flagged last add a field, so columns records one entry for each such call, in
         * the order they arrive.
         */
        @Override
        protected void writeColumn( GroupField field, boolean last, int pos1 )
        {
            if( last )
            {
                columns.add( field );
            }
        }

        @Override
        protected void writeRows( int level )
        {
            // After the superclass has handled the row, the current payload of each recorded
            // column is copied into a new array, one value per column in column order.
            super.writeRows( level );
            // Makes sure result exists before it is used as a lock below.
            getResultSet();
            Object[] sqlRow = new Object[columns.size()];
            for (int i = 0; i < sqlRow.length; i++) {
                sqlRow[i] = columns.get(i).getPayload();
            }
            // The row is added under the result's lock, and notifyAll wakes a reader waiting in
            // ListResultSet.next.
            synchronized (result) {
                result.addRow( sqlRow );
                result.notifyAll();
            }
        }

        @Override
        protected void finishData() throws ReportException2
        {
            // Marking the end under the same lock lets readers blocked in next stop waiting once
            // no row is left.
            super.finishData();
            synchronized( getResultSet() )
            {
                result.finish();
                result.notifyAll();
            }
        }
    }

    /**
     * AbstractResultSet of an unknown size. Every new Row will be put as an new Element into the List. Reading is
     * synchronized with add, so that this ResultSet can be passed to a Reader from another Thread while the
     *  RowCollector creates this list step by step.
     */
    private static class ListResultSet extends AbstractResultSet
    {

        /**
         * Changed only through finish, which RowCollector calls while holding this object's lock;
         * next reads it under the same lock.
         */
        private boolean finished;

        /**
         * creates a new ResultSet with the given column names.
         * 
         * @param columnNames the column names
         */
        ListResultSet( String[] columnNames )
        {
            super( columnNames );
        }

        /**
         * call this method after all rows are added to this list
         */
        void finish()
        {
            finished = true;
        }

        @Override
        public boolean next() throws SQLException
        {
            synchronized( this )
            {
                // Waits while the row list is empty and finish has not been called; every add and
                // finish is followed by notifyAll.
                while( getRows().size() == 0 && !finished )
                {
                    try
                    {
                        wait();
                    }
                    catch( InterruptedException e )
                    {
                        ReportHelper.printStackTrace( e );
                        // An interrupt ends reading: the stack trace is printed and false is
                        // returned, as if no rows were left.
                        return false;
                    }
                }
            }
            // The base class moves to the next row once the wait is over.
            return super.next();
        }
    }

}

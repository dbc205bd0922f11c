package com.inet.report.h.source;

import com.inet.report.DbField;
import com.inet.report.Datasource;
import com.inet.report.ReportElementUtils;
import com.inet.report.ReportExceptions;
import com.inet.report.ReportException2;
import com.inet.report.TableSource;
import com.inet.report.database.ColumnInfo;
import com.inet.report.database.DataFactory;
import com.inet.report.database.TableResult;
import com.inet.report.database.StatementHelper;
import com.inet.report.database.TableName;
import com.inet.report.error.ErrorCode;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base class for data sources that access differtent file based data sources. Normally you must
 * implement only the {@link #openParser(URLConnection)} method.
 *
 */
public abstract class FileDataSource extends DataFactory
{
    @Override
    @Nonnull
    public Map<String, TableName> getTableNames( @Nonnull Datasource db, String schemaName )
                    throws ReportException2
    {
        HashMap<String, TableName> result = new HashMap<>();
        // ElementCountingWalker stops after 1000 end tags of nodes with children, so tables and
        // columns come from that leading part of the file.
        SchemaNode root = parseFile( db, new ElementCountingWalker() );
        collectTables( root.getName(), root, result );
        return result;
    }

    /**
     * Iterate over the whole model and collect all leaves in the hierarchy.
     * 
     * @param catalog catalog to build a new TableName
     * @param node the current node
     * @param result the map to add the values
     */
    private void collectTables( String catalog, SchemaNode node, @Nonnull HashMap<String, TableName> result )
    {
        // Every node with at least one leaf child becomes a table, added once and keyed by
        // TableName.getName(). The root name serves as catalog.
        TableName tn = null;
        for (SchemaNode child : node.getChildren())
        {
            if( child.getChildCount() == 0 )
            {
                if( tn == null )
                {
                    tn = new TableName( null, catalog, node.getName(), 0 );
                    result.put( tn.getName(), tn );
                }
            }
            else
            {
                collectTables(catalog, child, result);
            }
        }
    }

    @Override
    @Nonnull
    public List<ColumnInfo> getColumns( @Nonnull Datasource db, String catalog, String schema,
                                    String table, int del ) throws ReportException2
    {
        SchemaNode root = parseFile( db, new ElementCountingWalker() );
        // A null schema skips this check; otherwise it must equal the root name, ignoring case.
        if( schema != null && !schema.equalsIgnoreCase( root.getName() ) )
        {
            // the name of the schema must match the root node of the model.
            throw ReportExceptions.create( ErrorCode.TableNotFound, schema + "." + table );
        }

        ArrayList<ColumnInfo> columns = findColumns(root, table );
        if( columns == null )
        {
            throw ReportExceptions.create( ErrorCode.TableNotFound, table );
        }
        return columns;
    }

    /**
     * Recursively search for a table with a the given name in the model and collect all leaf
     * values with the table as parent.
     * 
     * @param node the current node
     * @param table the name of the table to search
     * @return the columns or <code>null</code> if the table was not found.
     */
    @Nullable
    private ArrayList<ColumnInfo> findColumns( SchemaNode node, String table )
    {
        // Matched case-sensitively. The first match in depth-first order wins, so a later node
        // with the same name is never returned.
        if( table.equals( node.getName() ) )
        {
            // table found:
            ArrayList<ColumnInfo> columns = new ArrayList<>();
            // collect all leaf values as columns
            for( SchemaNode child : node.getChildren() )
            {
                // Only leaf children are columns; children with children of their own are
                // subtables.
                if( child.getChildCount() == 0 )
                {
                    int type = child.getType();
                    columns.add( new ColumnInfo( child.getName(), type ) );
                }
            }
            return columns;
        }

        // search recursive in children:
        for( SchemaNode child : node.getChildren() )
        {
            if( child.getChildCount() > 0 )
            {
                ArrayList<ColumnInfo> columns = findColumns( child, table );
                if( columns != null )
                {
                    return columns;
                }
            }
        }
        return null;
    }

    /**
     * Return the data of all columns of a table source.
     * 
     * @param source the table source
     */
    @Override
    public TableResult getTableData( @Nonnull TableSource source ) throws ReportException2
    {
        ArrayList<DbField> columns = new ArrayList<>();
        for( int i = 0; i < source.getColumnCount(); i++ )
        {
            columns.add( source.getColumn( i ) );
        }
        return getData( source, columns );
    }

    /**
     * Return the data of the given columns of a table source.
     * 
     * @param source the table source
     * @param columns the columns which should be in the result.
     */
    @Nonnull
    public TableResult getData( @Nonnull TableSource source, ArrayList<DbField> columns ) throws ReportException2
    {
        int len = columns.size();
        String[] dbColumns = new String[len];
        for( int i = 0; i < len; i++ )
        {
            dbColumns[i] = columns.get( i ).getShortName();
        }

        // Split the identifier into path parts using the driver's identifier quote.
        String[] query = StatementHelper.splitIdentifier(getCapabilities(), source.getDatabaseIdentifier());
        Datasource db = source.getSource();

        XmlTable parser = new XmlTable( query, dbColumns );
        // Parses until XmlTable's hasMore stops it or the document ends; the collected rows are
        // read back from the parser afterwards.
        parseFile( db, parser );
        try
        {
            return new TableResult( parser.getResultSet() );
        }
        catch( Exception ex )
        {
            throw ReportExceptions.wrap( ex );
        }
    }

    /**
     * Parse the first reachable data file of the data source.
     * 
     * @param db the db
     * @param parser the xml walker
     * @return the first node of the model
     * @throws ReportException2 if all available files fails.
     */
    private SchemaNode parseFile( @Nonnull Datasource db, @Nonnull XmlSchemaReader parser)
                    throws ReportException2
    {
        ArrayList<String> dataFiles = getDataFiles( db );
        parser.setLocale( ReportElementUtils.getReportModel( db ).getLocale() );
        Exception exception = null;

        // The first file that parses returns at once. If all fail, only the last exception is
        // rethrown.
        for( String dataFile : dataFiles )
        {
            try
            {
                URL url;
                try
                {
                    url = new URL( dataFile );
                }
                catch( MalformedURLException e )
                {
                    url = new URL( "file:" + dataFile );
                }
                XmlReader xmlReader = openParser( url.openConnection() );
                parser.setReader( xmlReader );
                return parser.parse();
            }
            catch( Exception e )
            {
                exception = e;
                // try next file
            }
        }

        if( exception != null )
        {
            throw ReportExceptions.wrap( exception );
        }
        // the list of data files was empty
        throw new IllegalStateException( "No data file found." );
    }

    /**
     * Subclasses turn the opened connection into an XmlReader. Any exception makes parseFile try
     * the next file.
     */
    @Nonnull
    abstract XmlReader openParser( URLConnection connection ) throws Exception;

    /**
     * Get all files as fully qualified URIs that should be read in the order as they should be read.
     * 
     * @param db the data source to collect the file name
     * @return the file URIs
     * @throws ReportException2 if no data file is configured
     */
    @Nonnull
    private ArrayList<String> getDataFiles( Datasource db ) throws ReportException2
    {
        com.inet.report.config.datasource.DataSourceConfig config = db.getConfiguration();
        if( config != null )

        {
            String file = config.getProperty( "file" );
            // A missing or empty "file" property fails with NoDataFile naming the configuration.
            // Without a configuration the data source name is used.
            if( file != null && !file.isEmpty() )
            {
                return getFileUrls( db, file );
            }

            throw ReportExceptions.create( ErrorCode.NoDataFile, config.getConfigurationName() );
        }
        throw ReportExceptions.create( ErrorCode.NoDataFile, db.getDataSourceName() );
    }

}

/*
 * Abstract base of a report data source. Subclasses must describe table columns and may override
 * hooks that list tables, turn file settings into URLs and deliver rows without SQL. The default
 * prepareReport ties these together: it looks up the named data source, asks getTableData for its
 * first table and, if rows come back, hands them to the engine. The capabilities hold SQL syntax
 * settings that applyOptions copies over from a configuration. StatementHelper.initDataSource sets
 * the prepared flag after prepareReport returns.
 */
package com.inet.report.database;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.inet.report.DatabaseConfiguration;
import com.inet.report.Datasource;
import com.inet.report.ReportEngine;
import com.inet.report.ReportException2;
import com.inet.report.TableSource;

/**
 * Base of all data sources of a report. A data factory describes the tables of a data source and fills the report
 * with their rows.
 */
public abstract class DataFactory implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts from default settings, so getCapabilities has a value even before applyOptions runs;
     * unlike the prepared flag, it is serialized with the factory.
     */
    private DatabaseConfiguration capabilities = DatabaseConfiguration.createDefault();

    /**
     * Transient, so a deserialized factory reports false until it is prepared again.
     */
    private transient boolean prepared;

    /**
     * Returns the SQL capabilities and syntax settings of this data source.
     *
     * @return the capabilities, never null
     */
    public DatabaseConfiguration getCapabilities() {
        return capabilities;
    }

    /**
     * Applies the options of a data source configuration. Settings that this data factory locked keep their value.
     *
     * @param options the options of the configuration, may be null
     */
    public void applyOptions( DatabaseConfiguration options ) {
        // Null options leave every current setting as it is.
        if( options == null ) {
            return;
        }
        capabilities.setUseSQL92syntax( options.isUseSQL92syntax(), options.isSql92Extra(), false );
        capabilities.setUseParenthesiseForJoin( options.isUseParenthesiseForJoin(), false );
        capabilities.setUseEscapeEverything( options.isUseEscapeEverything(), false );
        capabilities.setUseWhereClause( options.isUseWhereClause(), false );
        capabilities.setUseOrderBy( options.isUseOrderBy(), false );
        capabilities.setUseQuoteLowerCase( options.isUseQuoteLowerCase(), false );
        capabilities.setAliasToken( options.getAliasToken(), false );
        // A null quote string in the options keeps the current quote string instead of clearing
        // it.
        if( options.getIdentifierQuoteString() != null ) {
            capabilities.setIdentifierQuoteString( options.getIdentifierQuoteString(), false );
        }
    }

    /**
     * Returns the columns of a table, view or procedure.
     *
     * @param source the data source
     * @param catalog the catalog or null
     * @param schema the schema or null
     * @param table the name of the table
     * @param type the table type of the TableSource
     * @return the columns
     * @throws ReportException2 if the columns can not be read
     */
    public abstract List<ColumnInfo> getColumns( Datasource source, String catalog, String schema, String table, int type ) throws ReportException2;

    /**
     * Prepares the report before its data is read. Data factories that deliver their rows without SQL put them into
     * the report here.
     *
     * @param engine the report
     * @param dataSourceName the name of the data source
     * @throws ReportException2 if the data can not be prepared
     */
    public void prepareReport( ReportEngine engine, String dataSourceName ) throws ReportException2 {
        Datasource source = engine.getDataSources().findConnectionByName( dataSourceName );
        // Only the first table of the data source is asked for rows; a data source without tables
        // is given no rows here.
        TableResult data = source.getTableCount() > 0 ? getTableData( source.getTable( 0 ) ) : null;
        // A null result, which the default getTableData always gives, means the rows are read with
        // SQL, so the engine is left unchanged.
        if( data != null ) {
            engine.setDataFromResultSet( data.getResultSet() );
        }
    }

    /**
     * Lists the tables this data factory offers.
     *
     * @param source the data source
     * @param catalog the catalog or null
     * @return the tables by name
     * @throws ReportException2 if the tables can not be listed
     */
    public Map<String, TableName> getTableNames( Datasource source, String catalog ) throws ReportException2 {
        // The default returns a new, empty and modifiable map on each call, so a factory that does
        // not override this offers no tables.
        return new HashMap<String, TableName>();
    }

    /**
     * Returns the data files of a data source as URLs, in the order they are to be read.
     *
     * @param source the data source
     * @param file the file property of its configuration: a URL or a file path
     * @return the URLs
     */
    protected ArrayList<String> getFileUrls( Datasource source, String file ) {
        ArrayList<String> urls = new ArrayList<String>();
        // A value containing ":/" is taken as a URL unchanged; anything else is a path, resolved
        // against the working directory and turned into a file URI, e.g. "data/a.csv" becomes an
        // absolute "file:" URI. The file argument must not be null, and the default list always
        // has exactly one entry.
        urls.add( file.contains( ":/" ) ? file : new File( file ).getAbsoluteFile().toURI().toString() );
        return urls;
    }

    /**
     * Returns the rows of a table for data factories that read without SQL.
     *
     * @param table the table
     * @return the rows, or null if the rows are read with SQL
     * @throws ReportException2 if the rows can not be read
     */
    public TableResult getTableData( TableSource table ) throws ReportException2 {
        // Null is the signal that this factory reads with SQL; prepareReport then sets no data.
        return null;
    }

    /**
     * Returns whether {@link #prepareReport(ReportEngine, String)} has run for this data factory.
     *
     * @return true if prepared
     */
    public boolean isPrepared() {
        return prepared;
    }

    /**
     * Marks this data factory as prepared.
     *
     * @param prepared the new state
     */
    void setPrepared( boolean prepared ) {
        // Package-private, so only code in this package can set it, such as
        // StatementHelper.initDataSource after prepareReport succeeds.
        this.prepared = prepared;
    }

    /**
     * Returns whether the rows of this data factory can be cached.
     *
     * @return true if cacheable
     */
    public boolean isCacheable() {
        // Defaults to true; subclasses override it to opt out.
        return true;
    }

    /**
     * Returns whether this data factory keeps its data beyond the life of one report.
     *
     * @return true if persistent
     */
    public boolean isPersistent() {
        return true;
    }
}

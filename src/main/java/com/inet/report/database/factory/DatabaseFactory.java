/*
 * Picks and instantiates the SqlDialect used for a data source. getInstance lazily creates one
 * shared factory, which may be a subclass named in a system property. getDatabase first tries a
 * dialect class named in the data source configuration and otherwise calls createDatabase with the
 * data source's connection. createDatabase reads the product name from the connection metadata,
 * maps it by lowercase prefix to a dialect class name and instantiates that class by reflection.
 * Every failure on that path is logged and ends in a plain SqlDialect, so createDatabase always
 * returns a dialect.
 */
package com.inet.report.database.factory;

import com.inet.classloader.ClassLoaderManager;
import com.inet.report.DefaultDatabaseBase;
import com.inet.report.Datasource;
import com.inet.report.ReportException2;
import com.inet.report.ReportHelper;
import com.inet.report.SqlDialect;
import com.inet.report.config.datasource.DataSourceConfig;

import java.sql.Connection;
import java.sql.DatabaseMetaData;

/**
 * Detect the {@link SqlDialect} and create the instance.<br>
 * <br>
 * The class can be overwritten with the System parameter 'extension.databaseFactory'.
 */
public class DatabaseFactory
{

    /**
     * Null until the first getInstance call; afterwards every call returns this same object.
     */
    private static DatabaseFactory instance = null;

    /**
     * Get the distinct static instance.
     *
     * @return The static database factory.
     */
    public static DatabaseFactory getInstance()
    {
        // Because creation is lazy, the system property is read only when the factory is first
        // requested. Later changes to the property have no effect.
        if( instance == null )
        {
            instance = createFactory();
        }
        return instance;
    }

    /**
     * Create the new instance of the{@link DatabaseFactory}
     *
     * @return the new instance.
     */
    private static DatabaseFactory createFactory()
    {
        String factoryClassName = System.getProperty( "extension.databaseFactory" );
        // Without the property the base factory is used and nothing is logged.
        if( factoryClassName == null )
        {
            return new DatabaseFactory();
        }
        DatabaseFactory factory;
        try
        {
            // The named class must be a DatabaseFactory subclass with a no-argument constructor. A
            // missing class, a failed construction or a failed cast all land in the catch below.
            factory = (DatabaseFactory)ClassLoaderManager.classForName( factoryClassName ).newInstance();
        }
        catch( Exception e )
        {
            if( ReportHelper.isDebug() )
            {
                ReportHelper.debug( "Could not load databaseFactory : " + factoryClassName );
                ReportHelper.debug( e );
            }
            // Falls back to the base factory, so getInstance never returns null.
            factory = new DatabaseFactory();
        }
        if( ReportHelper.isDebug() )
        {
            // Logs the class actually chosen, which shows whether the fallback was taken.
            ReportHelper.debug( "Using databaseFactory: " + factory.getClass().getName() );
        }
        return factory;
    }

    /**
     * Get a new instance of SqlDialect. First it is tried to get the instance by class-name defined in the
     * datasource configuration. If no dialect is set the connection from the data source is used to get the dialect
     *
     * @param database The data source.
     * @return New instance of SqlDialect.
     * @throws ReportException2 If no database connection could be established.
     */
    public SqlDialect getDatabase( Datasource database ) throws ReportException2
    {
        DataSourceConfig dsc = database.getConfiguration();
        if( dsc != null )
        {
            String dsfClassName = dsc.getDatabaseClassName();
            // A blank or whitespace-only class name counts as unset. For example, "  " trims to
            // length 0 and goes straight to detection from the connection.
            if( dsfClassName != null && dsfClassName.trim().length() != 0 )
            {
                try
                {
                    return (SqlDialect)ClassLoaderManager.classForName( dsfClassName ).newInstance();
                }
                catch( Exception e )
                {
                    // A configured class that cannot be loaded or is not a SqlDialect is logged
                    // only in debug mode, and detection from the connection is used instead.
                    if( ReportHelper.isDebug() )
                    {
                        ReportHelper.debug( "Could not load database class: " + dsfClassName );
                        ReportHelper.debug( e );
                    }
                }
            }
        }
        // Reached when there is no configuration, no configured class name, or the configured
        // class failed.
        return createDatabase( database.getConnection() );
    }

    /**
     * Get a new instance of SqlDialect from DatabaseMetaData.
     *
     * @param connection a valid database connection.
     * @return New instance of SqlDialect.
     */
    public SqlDialect createDatabase( Connection connection )
    {
        // Stays null unless a matching class or the file-per-table case produces a dialect. The
        // null check at the end then supplies the default.
        SqlDialect datasource = null;
        String productName = "unknown database";
        try
        {
            DatabaseMetaData databaseMetaData;
            try
            {
                // Any Throwable, including one from a null connection, leaves the placeholder
                // product name in place, and that name matches no prefix below.
                databaseMetaData = connection.getMetaData();
                productName = databaseMetaData.getDatabaseProductName();
            }
            catch( Throwable e )
            {
                if( ReportHelper.isDebug() )
                {
                    ReportHelper
                        .debug( "DatabaseMetaData did not return info about database product name, caused by: " +
                            e.toString() );
                }
            }

            // Lowercasing makes every comparison below case-insensitive, so a name reported in
            // mixed case maps to the same dialect as its lowercase form. A null product name from
            // the driver throws here, lands in the outer catch and yields the default dialect.
            productName = productName.toLowerCase();
            String className = null;

            // This check needs two substrings and must stay ahead of the plain prefix check for
            // the same word. Otherwise that prefix would catch these names first and this branch
            // would never be reached.
            if( productName.contains( "oracle" ) && productName.contains( "xml" ) )
            {
                className = "com.inet.report.DatabaseSunopsis";
            }
            else if( productName.startsWith( "oracle" ) )
            {
                className = "com.inet.report.OuterJoinDialect";
            }
            else if( productName.startsWith( "informix" ) )
            {
                className = "com.inet.report.InformixDialect";
            }
            else if( productName.startsWith( "mysql" ) )
            {
                className = "com.inet.report.MySqlDialect";
            }
            else if( productName.startsWith( "access" ) )
            {
                className = "com.inet.report.DatabaseAccess";
            }
            else if( productName.startsWith( "versant" ) )
            {
                className = "com.inet.report.DatabaseVersant";
            }
            else if( productName.startsWith( "microsoft sql server" ) )
            {
                className = "com.inet.report.SqlServerDialect";
            }
            else if( productName.startsWith( "adaptive server" ) || productName.startsWith( "sql server" ) ||
                productName.startsWith( "sybase" ) )
            {
                className = "com.inet.report.DatabaseSybase";
            }
            else if( productName.startsWith( "sap db" ) )
            {
                className = "com.inet.report.DatabaseSAPDB";
            }
            else if( productName.startsWith( "db2" ) || productName.startsWith( "qdb2" ) )
            {
                className = "com.inet.report.Db2SqlDialect";
            }
            else if( productName.startsWith( "postgresql" ) )
            {
                className = "com.inet.report.PipeConcatDialect";
            }
            else if( productName.indexOf( "derby" ) != -1 )
            {
                // This entry matches its word anywhere in the name, not only at the start.
                className = "com.inet.report.DatabaseCloudscape";
            }
            else if( productName.startsWith( "sunopsis" ) )
            {
                className = "com.inet.report.DatabaseSunopsis";
            }
            else if( productName.startsWith( "interbase" ) )
            {
                className = "com.inet.report.DatabaseInterbase";
            }
            else if( productName.startsWith( "excel" ) )
            {
                className = "com.inet.report.DatabaseExcel";
            }
            else if( productName.startsWith( "smallsql" ) )
            {
                className = "com.inet.report.DatabaseSmallSQL";
            }
            else if( productName.startsWith( "hsql" ) )
            {
                className = "com.inet.report.DatabaseHSQL";
            }
            else if( productName.startsWith( "openedge" ) )
            {
                className = "com.inet.report.DatabaseOpenEdge";
            }
            if( className != null )
            {
                // Because the class is loaded by name, a dialect class that cannot be found or
                // instantiated throws into the outer catch. That leaves datasource null, so the
                // default dialect is used.
                datasource = (SqlDialect)ClassLoaderManager.classForName( className ).newInstance();
            }
            else
            {
                boolean useLocalFilePerTable = false;
                try
                {
                    // Metadata is fetched again here; a failure is printed and treated as false.
                    useLocalFilePerTable = connection.getMetaData().usesLocalFilePerTable();
                }
                catch( Exception ex )
                {
                    ReportHelper.printStackTrace( ex );
                }
                // An unrecognized product that keeps one local file per table gets
                // DefaultDatabaseBase. Any other unrecognized product gets the default dialect
                // below.
                if( useLocalFilePerTable )
                {
                    datasource = new DefaultDatabaseBase();
                    ReportHelper.info( "UseLocalFilePerTable: " + useLocalFilePerTable );
                }
            }
        }
        catch( Exception e )
        {
            // print and fall back to the default dialect below
            ReportHelper.printStackTrace( e );
        }
        // Final fallback, so the method always returns a non-null dialect. The logged product name
        // is the lowercased one, or the placeholder when metadata failed.
        if( datasource == null )
        {
            datasource = new SqlDialect();
            ReportHelper.info( "No database class defined for database product:" + productName );
        }

        return datasource;
    }

}

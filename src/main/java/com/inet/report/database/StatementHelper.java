/*
 * Static helpers for the database layer. They classify data factories by whether they implement
 * SqlDialect and use SQL, and run a query with optional bound parameters. They also run a
 * factory's prepareReport and mark it prepared, and split a qualified identifier into catalog,
 * schema and name using the data source's quote string.
 */
package com.inet.report.database;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import com.inet.report.DatabaseConfiguration;
import com.inet.report.ReportEngine;
import com.inet.report.ReportException2;
import com.inet.report.ReportHelper;
import com.inet.report.SqlDialect;

/**
 * Helpers to run statements and to tell the kinds of data factories apart.
 */
public final class StatementHelper {

    /**
     * Private, since the class has only static members and is never instantiated.
     */
    private StatementHelper() {
    }

    /**
     * Returns whether the data factory reads its data with SQL over JDBC.
     *
     * @param factory the data factory, may be null
     * @return true for a SQL data factory
     */
    public static boolean isJdbc( DataFactory factory ) {
        // instanceof is false for null, so a null factory is neither JDBC nor SQL here.
        return factory instanceof SqlDialect && ((SqlDialect)factory).usesSql();
    }

    /**
     * Returns whether the formulas of the report can be translated to the SQL of the data factory.
     *
     * @param factory the data factory, may be null
     * @return true for a SQL data factory
     */
    public static boolean isSqlDataFactory( DataFactory factory ) {
        // Unlike isJdbc, this does not ask usesSql, so a SqlDialect factory that reads without SQL
        // still counts.
        return factory instanceof SqlDialect;
    }

    /**
     * Returns whether the data factory needs a database connection. A data source without a factory yet needs one to
     * find its factory.
     *
     * @param factory the data factory, may be null
     * @return true if a connection is needed
     */
    public static boolean requiresConnection( DataFactory factory ) {
        // Combines both rules: null gives true, otherwise only a SqlDialect factory whose usesSql
        // is true gives true.
        return factory == null || isJdbc( factory );
    }

    /**
     * Runs a query. With parameters the statement is prepared on the connection of the given statement and the
     * values are bound in their order.
     *
     * @param statement the statement
     * @param sql the query
     * @param parameters the values of the placeholders or null
     * @return the result of the query
     * @throws SQLException if the query fails
     */
    public static ResultSet executeQuery( Statement statement, String sql, Object[] parameters ) throws SQLException {
        if( ReportHelper.isDebug() ) {
            ReportHelper.debug( "[SQL] " + sql );
        }
        if( parameters == null ) {
            // Without parameters, the caller's statement runs the SQL directly and stays owned by
            // the caller.
            return statement.executeQuery( sql );
        }
        PreparedStatement prepared = statement.getConnection().prepareStatement( sql );
        try {
            for( int i = 0; i < parameters.length; i++ ) {
                // JDBC placeholders are 1-based, so parameters[0] binds to the first "?".
                prepared.setObject( i + 1, parameters[i] );
            }
            // Lets the prepared statement close itself once the returned result set is closed,
            // because the caller never sees the statement.
            prepared.closeOnCompletion();
            return prepared.executeQuery();
        } catch( SQLException | RuntimeException e ) {
            // If binding or execution fails, no result set exists to close the statement later, so
            // it is closed here before the exception is rethrown.
            prepared.close();
            throw e;
        }
    }

    /**
     * Prepares the data factory of a data source for the report, once.
     *
     * @param factory the data factory
     * @param engine the report
     * @param dataSourceName the name of the data source
     * @throws ReportException2 if the data can not be prepared
     */
    public static void initDataSource( DataFactory factory, ReportEngine engine, String dataSourceName ) throws ReportException2 {
        if( factory == null ) {
            return;
        }
        // setPrepared runs only after prepareReport returns normally; if it throws, the flag keeps
        // its previous value.
        factory.prepareReport( engine, dataSourceName );
        factory.setPrepared( true );
    }

    /**
     * Reads the data of a data source into a subreport.
     *
     * @param factory the data factory
     * @param engine the subreport
     * @param dataSourceName the name of the data source
     * @throws ReportException2 if the data can not be read
     */
    public static void runQuery( DataFactory factory, ReportEngine engine, String dataSourceName ) throws ReportException2 {
        // The subreport is given its data the same way as a main report, through the factory's
        // prepareReport.
        initDataSource( factory, engine, dataSourceName );
    }

    /**
     * Splits a qualified name into catalog, schema and name. Quoted parts may contain dots.
     *
     * @param syntax the syntax of the data source, gives the quote string
     * @param identifier the qualified name
     * @return an array of three: catalog, schema and name; missing parts are null
     */
    public static String[] splitIdentifier( DatabaseConfiguration syntax, String identifier ) {
        String quote = syntax == null ? null : syntax.getIdentifierQuoteString();
        // A quote string of only whitespace counts as none, so no character switches quoting on or
        // off.
        if( quote != null && quote.trim().length() == 0 ) {
            quote = null;
        }
        ArrayList<String> parts = new ArrayList<String>();
        StringBuilder part = new StringBuilder();
        boolean quoted = false;
        for( int i = 0; identifier != null && i < identifier.length(); i++ ) {
            // Each occurrence of the quote string toggles quoted mode and is dropped from the
            // part; i skips the remaining characters of a quote longer than one character.
            if( quote != null && identifier.startsWith( quote, i ) ) {
                quoted = !quoted;
                i += quote.length() - 1;
            } else if( identifier.charAt( i ) == '.' && !quoted ) {
                parts.add( part.toString() );
                part.setLength( 0 );
            } else {
                part.append( identifier.charAt( i ) );
            }
        }
        // The last part is added after the loop. An empty or null identifier still gives one empty
        // part, so the result is {null, null, ""}.
        parts.add( part.toString() );
        String[] result = new String[3];
        // Parts are filled from the right: the last is the name, the one before it the schema,
        // then the catalog, e.g. "a.b" gives {null, "a", "b"}.
        for( int i = parts.size() - 1, j = 2; i >= 0 && j >= 0; i--, j-- ) {
            result[j] = parts.get( i );
        }
        if( parts.size() > 3 ) {
            // more parts than catalog and schema: the leading ones belong to the catalog
            StringBuilder catalog = new StringBuilder( parts.get( 0 ) );
            // Rebuilds the catalog from every part but the last two, e.g. "w.x.y.z" gives {"w.x",
            // "y", "z"}. Quote strings were dropped while splitting, so the rejoined catalog
            // carries none.
            for( int i = 1; i < parts.size() - 2; i++ ) {
                catalog.append( '.' ).append( parts.get( i ) );
            }
            result[0] = catalog.toString();
        }
        return result;
    }
}

/*
 * Obtains a JDBC connection for a report datasource from the JNDI tree and wires it into the
 * report engine. lookupConnection tries three lookup paths in turn. connectEngine prefers a
 * connection already set on the datasource, falls back to that lookup, records the database
 * product name and version on the engine and installs a database factory. When nothing is found,
 * it hands the datasource to the engine cache instead. executeWithDatasource runs connectEngine
 * for each cached datasource without a valid connection, then refreshes the cache. One
 * InitialContext is created lazily and shared through a static field by all calls.
 */
package com.inet.report;

import com.inet.report.database.factory.DatabaseFactory;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Looks up the connection of a datasource via JNDI, e.g. in java:comp/env.
 */
public class JndiConnectionHelper implements Serializable {
    private static final long serialVersionUID = -7806212006231474853L;

    /**
     * Set on the first lookup and reused by every later call; nothing guards its creation against
     * concurrent callers.
     */
    static transient InitialContext jndiContext = null;

    /**
     * Returns null rather than throwing when no path yields a connection, since failures are only
     * logged. For a datasource named "orders", the names tried are java:comp/env/jdbc/orders, then
     * jdbc/orders inside the java:comp/env context, then java:jdbc/orders.
     */
    public static Connection lookupConnection(Datasource datasource) throws Exception {

        Connection conn = null;
        String lookupName = null;
        DataSource ds = null;

        String datasourcename = datasource.getDataSourceName();

        try {
            lookupName = "java:comp/env/jdbc/" + datasourcename;

            if (jndiContext == null) {
                jndiContext = new InitialContext();
            }

            // A bound object that is not a DataSource causes a ClassCastException, which the
            // generic handler below catches and prints.
            Object tmpLookup = jndiContext.lookup(lookupName);
            ds = (DataSource) tmpLookup;
            if (ReportHelper.isInfoEnabled()) {
                ReportHelper.info("lookup of ds okay : " + ds);
            }

            conn = ds.getConnection();

        } catch (NameNotFoundException e) {
            if (ReportHelper.isWarning()) {
                ReportHelper.warn("datasource not found: >" + lookupName + "<");
            }
        } catch (NamingException e) {
            if (ReportHelper.isWarning()) {
                ReportHelper.warn("JNDI problems: " + e.getMessage());
            }
        } catch (Exception e) {
            ReportHelper.printStackTrace(e);
        }

        // The fallbacks test ds, not conn. When the first lookup found a DataSource but
        // getConnection failed, ds is set, neither alternative is tried, and null is returned.
        if (ds == null) {
            try {
                // If creating the InitialContext failed above, jndiContext is still null here; the
                // lookup then fails inside this try, which only logs.
                Context envCtx = (Context) jndiContext.lookup("java:comp/env");
                ds = (DataSource) envCtx.lookup("jdbc/" + datasourcename); // standard path
                ReportHelper.info("lookup of ds okay : " + ds);
                conn = ds.getConnection();
            } catch (Exception e) {
                ReportHelper.info("Could not find jdbc driver in environment:java:comp/env->jdbc/" + datasourcename
                    + " " + e.getMessage());
            }
        }
        if (ds == null) {
            try { // alternative path
                // The result of this path is held in its own local variable, so it reaches the
                // caller only through conn.
                DataSource ds1 = (DataSource) jndiContext.lookup("java:jdbc/" + datasourcename);
                ReportHelper.info("lookup of ds okay : " + ds1);
                conn = ds1.getConnection();
            } catch (Exception e) {
                ReportHelper.info("Could not find jdbc driver in environment:java:jdbc/" + datasourcename + " "
                    + e.getMessage());
            }
        }
        return conn;
    }

    static void connectEngine(Datasource datasource, ReportEngine2 _engine) throws ReportException2 {
        Connection conn = null;

        // A connection already attached to the datasource takes priority over any JNDI lookup.
        if (datasource.isConnectionValid()) {
            conn = datasource.getConnection();
            ReportHelper.info("Using setConnection in Servlet: " + conn);
        }

        if (conn == null) {
            try {
                // An empty datasource name means there is nothing to look up, so the method
                // returns without touching the engine or the cache. A null name makes length()
                // throw, which is caught below and treated as a failed lookup.
                if (datasource.getDataSourceName().length() == 0) {
                    return;
                }
                conn = lookupConnection(datasource);
            } catch (Exception e) {
                ReportHelper.info("Warning: " + e.getMessage());
                conn = null;
            }
        }
        SqlDialect db = null;
        if (conn == null) {
            ReportHelper.info("Warning: No application server connection obtained, "
                + "continue anyway with normal Example Print Engine database pool: ");
            if (conn == null) {
                // Without a server connection, the engine cache is asked to connect the datasource
                // itself, and none of the metadata or factory setup below runs.
                _engine.getCache().ensureConnected(datasource);
            }
            return;
        }
        try {
            DatabaseMetaData dd = conn.getMetaData();
            try {
                // Version and product name are both stored lowercased, with null mapped to "". A
                // failing metadata call stores the exception text instead, so the log line below
                // always has a value.
                _engine.displayName = dd.getDatabaseProductVersion();
                if (_engine.displayName == null)
                    _engine.displayName = "";
                _engine.displayName = _engine.displayName.toLowerCase();
            } catch (SQLException e) {
                _engine.displayName = e.toString();
            }

            try {
                _engine.description = dd.getDatabaseProductName();
                if (_engine.description == null)
                    _engine.description = "";
                _engine.description = _engine.description.toLowerCase();
            } catch (SQLException e) {
                _engine.description = e.toString();
            }
            ReportHelper.info("Database Info: " + _engine.description + ", Version: " + _engine.displayName);

            // The order matters: the connection is set before the factory is chosen from the
            // datasource, and that factory is read back through getAwFactory and initialized with
            // the same datasource.
            datasource.setConnection(conn);
            DatabaseFactory cf = DatabaseFactory.getInstance();
            datasource.setDataFactory(cf.getDatabase(datasource));
            db = datasource.getAwFactory();
            db.initialize(datasource);
        } catch (SQLException e) {
            ReportHelper.info("Warning: No application server connection obtained, "
                + "continue anyway with normal Example Print Engine database pool: " + e.getMessage());
        }

        // db stays null when getMetaData or the factory steps throw SQLException before
        // getAwFactory returns, so the datasource falls back to a plain SqlDialect.
        if (db == null) { // use default factory, which is SqlDialect
            ReportHelper.info("Warning: Using default database class for datasource name "
                + datasource.getDataSourceName());
            datasource.setDataFactory(new SqlDialect());
        }
        // The creation message is logged only while the cache's active state is 0 or less.
        if (_engine.getCache().getActiveState() > 0) {
            return;
        }
        ReportHelper.info("creating connection:" + conn + " for engine: " + _engine.id);
    }

    static void executeWithDatasource(ReportEngine2 engine, String dsName) throws ReportException2 {
        ReportHelper.info("Start execute with datasource");
        ReportHelper.info("datasource: " + dsName);
        DatabaseTables cache = engine.getCache();
        // Only datasources whose connection is not valid are connected; dsName is used for logging
        // only.
        for (int con = 0; con < cache.getConnectionCount(); con++) {
            Datasource ci = cache.getConnection(con);
            if (!ci.isConnectionValid()) {
                connectEngine(ci, engine);
            }
        }
        // The data source refresh is skipped while the cache reports an active state above 0.
        if (cache.getActiveState() > 0) {
            return;
        }
        cache.refreshDataSource();
    }

}

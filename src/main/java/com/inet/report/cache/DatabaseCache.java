/*
 * Keeps report cache entries and their pages in three JDBC tables, with entries also held in
 * memory through getEntry and putEntry. initDatabase runs once per instance: it opens the shared
 * connection through getConnection, creates missing tables using type names the driver reports,
 * empties the tables when the stored engine version differs, purges expired and orphaned rows, and
 * starts a timeout thread and two DbCacheWriter threads. loadEntry and loadAllEntries turn CCCACHE
 * rows plus CCDATA page counts into CacheRecord or CacheEntry objects, while removeEntry,
 * deleteFromStore and the timeout thread delete rows through deleteRow. The shared connection and
 * its prepared statements are replaced together whenever getConnection reconnects, and
 * closeConnectionAndThrow discards them on failure.
 */
package com.inet.report.cache;

import com.inet.classloader.ClassLoaderManager;
import com.inet.lib.collections.ObjectList;
import com.inet.lib.layout2.TextUtils;
import com.inet.logging.LogId;
import com.inet.report.ReportEngine;
import com.inet.report.ReportException2;
import com.inet.report.ReportExceptions;
import com.inet.report.ReportEngine3;
import com.inet.report.ReportHelper;
import com.inet.report.ReportPropertyConfigurer;
import com.inet.report.error.ErrorCode;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

/**
 * stores all pages in a JDBC database, using the tables CCCACHE, CCDATA and CCPROPS
 * <p/>
 * Two DbCacheWriter threads are started to write the pages to the database.
 */
class DatabaseCache extends AbstractPageCache {
    /**
     * Integer flag values for the ISLOCKED column; setLocked writes them, and loadAllEntries,
     * loadEntry and removeEntry treat only the value 1 as locked.
     */
    static final int TRUE = 1;
    static final int FALSE = 0;
    /**
     * Every statement sets this inside its own try block, so a driver that rejects a timeout still
     * runs the statement without one.
     */
    static final int QUERY_TIMEOUT = 5000; // passed to setQueryTimeout, in seconds

    /**
     * Shared connection handed out by getConnection; it is replaced rather than repaired when
     * closed or out of auto commit mode, and closeConnectionAndThrow sets it to null.
     */
    private Connection connection;
    private static final String CACHE_TABLE = "CCCACHE";
    private static final String DATA_TABLE = "CCDATA";
    private static final String PROPS_TABLE = "CCPROPS";

    /**
     * Names stored in the NAME column of CCPROPS; VERSION_KEY is compared with the running
     * engine's major.minor text on every initialization.
     */
    private static final String VERSION_KEY = "CC_VERSION";
    private static final String CACHE_SIZE_KEY = "CACHE_SIZE";
    private static final String CACHE_LIVETIME_KEY = "CACHE_LIVETIME";
    private static final String NEXT_ID_KEY = "NEXT_ID";

    /**
     * Only written into CCPROPS as CACHE_SIZE when the properties table is first created; nothing
     * else in this class reads it.
     */
    private int cacheSize = 100000000;
    private PreparedStatement updateTimeStatement; // prepared statement for updating an entry's access time

    /**
     * Finds rows by HASHCODE and VGEN only, so loadEntry still has to compare each row with the
     * full key because different keys can share a hash code.
     */
    private PreparedStatement selectEntryStatement; // prepared statement for loading an entry
    /**
     * These two count an entry's CCDATA rows with positive and with negative PAGE numbers; both
     * are shared by all callers and prepared anew on each reconnect.
     */
    private PreparedStatement pageCountStatement;
    private PreparedStatement negativePageCountStatement;

    /**
     * Static, so one lock is shared by every DatabaseCache instance; removeEntry holds it while it
     * drops an entry and deletes its rows.
     */
    static final Object deleteLock = new Object(); // lock for delete entry methods
    /**
     * Static and only read in this class; removeEntry rechecks it every second while it is above
     * zero.
     */
    static int pendingDeletes = 0; // delete waits while this is greater than 0

    /**
     * Starts true and is set false by isValid when initialization throws; nothing in this class
     * sets it back, so one failure keeps isValid false afterwards.
     */
    private boolean valid = true;

    /**
     * Set only at the very end of initDatabase, after the tables exist and the threads are
     * running, and read once without the lock as a fast path.
     */
    private boolean initialized;

    /**
     * Created by initDatabase on the shared connection and used there to probe, create and empty
     * the tables.
     */
    private Statement schemaStatement;

    /**
     * initializes the cache and opens a new connection to the cache database
     */
    Connection connect() throws ReportException2 {
        // initDatabase returns at once after its first success, so repeated calls only open
        // another connection; the returned connection is not the shared one and belongs to the
        // caller.
        initDatabase();
        return openConnection();
    }

    /**
     * Opens a new, unshared connection from CacheSettings on every call.
     */
    Connection openConnection() throws ReportException2 {
        try {
            // When a connection URL setting is present, its value is loaded as a class name and
            // instantiated as a Driver, and the driver name setting is passed as the URL to
            // connect; otherwise DriverManager resolves the driver name setting as the URL.
            if (CacheSettings.getConnectionUrl() != null) {
                Driver driver = (Driver) ClassLoaderManager.classForName(CacheSettings.getConnectionUrl()).newInstance();
                // Properties extends Hashtable, so a null user name or password makes put throw;
                // that failure is wrapped below like any connect error.
                Properties props = new Properties();
                props.put("user", CacheSettings.getUserName());
                props.put("password", CacheSettings.getPassword());
                return driver.connect(CacheSettings.getDriverName(), props);
            }
            return DriverManager.getConnection(CacheSettings.getDriverName(), CacheSettings.getUserName(), CacheSettings.getPassword());
        } catch (Throwable t) {
            // Every failure becomes a CacheDBErr exception carrying the driver name setting.
            throw ReportExceptions.wrapWith(t, ErrorCode.CacheDBErr, new Object[] {CacheSettings.getDriverName()});
        }
    }

    /**
     * returns the shared JDBC connection to the cache database, opening a new one and preparing the shared statements
     * if there is none or it is closed or not in auto commit mode
     *
     * @return the database connection
     * @throws ReportException2 if connecting to the database fails
     */
    Connection getConnection() throws ReportException2 {
        // Unsynchronized fast path: the field is read once into a local so the checks and the
        // return see the same object, and any exception from isClosed or getAutoCommit counts as a
        // dead connection.
        Connection con = this.connection;
        if (con != null) {
            try {
                if (!con.isClosed() && con.getAutoCommit()) {
                    return con;
                }
            } catch (Throwable t) {
                // open a new connection
            }
        }
        // Rechecks under the instance lock so only one thread replaces a dead connection; threads
        // waiting here then return the new one.
        synchronized (this) {
            if (this.connection != null) {
                try {
                    if (!this.connection.isClosed() && this.connection.getAutoCommit()) {
                        return this.connection;
                    }
                } catch (Throwable t) {
                    // open a new connection
                }
            }

            try {
                // The four statements below are prepared on the new connection, so after this
                // block they all belong to the connection in the field.
                con = this.connection = openConnection();

                // touch2 fills the last access time as parameter 1 and the entry's row ID as
                // parameter 2.
                updateTimeStatement = this.connection.prepareStatement("update " + CACHE_TABLE + " set ZEIT = ? where ID = ?");
                try {
                    updateTimeStatement.setQueryTimeout(QUERY_TIMEOUT);
                } catch (SQLException e1) {
                    // not all drivers support a query timeout
                }
                // The column order is fixed: REPORT, FORMAT and PARAMETER are read at 1 to 3, ID
                // at 4, ZEIT at 5, ISFINISH at 6, SCHEDULE at 7, DATASIZE at 8, VGEN at 9 and
                // ISLOCKED at 10.
                selectEntryStatement = this.connection.prepareStatement("SELECT REPORT, FORMAT,PARAMETER,ID, ZEIT, ISFINISH, SCHEDULE, DATASIZE, VGEN, ISLOCKED FROM " + CACHE_TABLE + " WHERE HASHCODE=? AND  VGEN=? ");
                try {
                    selectEntryStatement.setQueryTimeout(QUERY_TIMEOUT);
                } catch (SQLException e1) {
                    // not all drivers support a query timeout
                }
                // loadAllEntries stores this count of positive PAGE rows as totalPages and
                // loadEntry as pageCount.
                pageCountStatement = this.connection.prepareStatement("SELECT count(*) FROM " + DATA_TABLE + " WHERE ID=? AND PAGE > 0");
                try {
                    pageCountStatement.setQueryTimeout(QUERY_TIMEOUT);
                } catch (SQLException e1) {
                    // not all drivers support a query timeout
                }
                // The count of negative PAGE rows becomes fontCount in loadAllEntries and
                // negativePageCount in loadEntry.
                negativePageCountStatement = this.connection.prepareStatement("SELECT count(*) FROM " + DATA_TABLE + " WHERE ID=? AND PAGE < 0");
                try {
                    negativePageCountStatement.setQueryTimeout(QUERY_TIMEOUT);
                } catch (SQLException e1) {
                    // not all drivers support a query timeout
                }
            } catch (Throwable e) {
                // Discards the partly set up connection and throws, so con is returned only after
                // all four statements were prepared.
                closeConnectionAndThrow(e);
            }
            return con;
        }
    }


    /**
     * Discards the shared connection so the next getConnection opens a new one, then always
     * throws; callers can rely on it never returning normally.
     */
    private void closeConnectionAndThrow(Throwable e) throws ReportException2 {
        if (connection != null) {
            // Fields are cleared in finally blocks so they become null even when close throws.
            if (updateTimeStatement != null) {
                try {
                    updateTimeStatement.close();
                } catch (Throwable t) {
                    // ignore
                } finally {
                    updateTimeStatement = null;
                }
            }
            try {
                connection.close();
            } catch (Throwable t) {
                // ignore
            } finally {
                connection = null;
            }

        }
        throw ReportExceptions.wrap(e);

    }

    /**
     * Daemon loop started by initDatabase when the timeout is positive: each round removes expired
     * in-memory entries and then deletes database rows whose access time is older than the
     * timeout. An exception in a round is printed and the loop goes on; only an interrupt during
     * the sleep ends it.
     */
    class CacheTimeoutThread extends Thread {

        CacheTimeoutThread() {
            super("DBCacheTimeoutThread");
            setPriority(Thread.NORM_PRIORITY);
        }

        @Override
        public void run() {
            LogId.setID("DBTime");
            while (!isInterrupted()) {
                try {
                    try {
                        // Sleeps a tenth of the timeout between rounds, e.g. a 600000 ms timeout
                        // gives a round every 60000 ms.
                        long wait = CacheSettings.getTimeoutMillis() / 10;
                        Thread.sleep(wait);
                    } catch (InterruptedException ex) {
                        break;
                    }
                    // Fetched before the in-memory pass, so a connection failure ends the round
                    // before any entry is removed.
                    Connection con = getConnection();
                    // Entries found expired are removed with ignoreLock false, so removeEntry
                    // keeps waiting while such an entry is locked and this round waits with it.
                    for (Iterator it = DatabaseCache.this.keyIterator(); it.hasNext(); ) {
                        ReportCacheKey key = (ReportCacheKey) it.next();
                        CacheEntry entry = getEntry(key);
                        if (entry != null && entry.isExpired(CacheSettings.getTimeoutMillis())) {
                            if (ReportHelper.isDebug())
                                ReportHelper.debug("EngineCacheTimeout expired for " + key);
                            removeEntry(entry, false);
                        }
                    }
                    Statement selectStatement = con.createStatement();
                    try {
                        selectStatement.setQueryTimeout(QUERY_TIMEOUT);
                    } catch (SQLException e) {
                        // not all drivers support a query timeout
                    }
                    // This pass also reaches rows that have no in-memory entry.
                    ResultSet r = selectStatement.executeQuery("Select ID, ZEIT from " + CACHE_TABLE);
                    while (r.next()) {
                        Timestamp zeit = r.getTimestamp(2);
                        // A null or non-positive time is never expired here; with a 600000 ms
                        // timeout, a row last accessed 700000 ms ago is deleted and one accessed
                        // 500000 ms ago is kept.
                        if (zeit != null && zeit.getTime() > 0 &&
                                zeit.getTime() + CacheSettings.getTimeoutMillis() < System.currentTimeMillis())
                            deleteRow(con, r.getInt(1));
                    }
                    r.close();
                    selectStatement.close();
                } catch (Exception e) {
                    ReportHelper.printStackTrace(e);
                }
            }
        }
    }

    /**
     * initialize the database cache: create missing tables, remove expired and orphaned entries and start the worker threads
     */
    void initDatabase() throws ReportException2 {
        if (initialized) {
            // for performance reason we check without synchronization if class is initialized.
            return;
        }
        synchronized (this) {
            if (initialized) {
                return;
            }
            try {
                // Stored as VERSION_KEY; for example major 3 and minor 2 give the text "3.2".
                String curVer = ReportEngine.getMajorVersion() + "." + ReportEngine.getMinorVersion();
                String reportType = null, blobType = null, intType = null, timestampType = null;
                String tinyIntType;
                Connection con = getConnection();
                if (ReportHelper.isDebug()) {
                    ReportHelper.debug("[DBCache] DATABSE_PRODUCT:  " + con.getMetaData().getDatabaseProductName());
                }
                if (ReportHelper.isDebug()) {
                    ReportHelper.debug("[DBCache] DATABSE_VERSION:  " + con.getMetaData().getDatabaseProductVersion());
                }
                schemaStatement = con.createStatement();
                try {
                    schemaStatement.setQueryTimeout(QUERY_TIMEOUT);
                } catch (SQLException e) {
                    // not all drivers support a query timeout
                }
                // Builds a map from generic type categories to this database's own type names,
                // used by the CREATE TABLE statements below; getTypeInfo column 1 is TYPE_NAME,
                // column 2 DATA_TYPE and column 12 AUTO_INCREMENT.
                ResultSet typeInfo = con.getMetaData().getTypeInfo();
                HashMap types = new HashMap();
                while (typeInfo.next()) {
                    String typeName = typeInfo.getString(1);
                    short jdbcType = typeInfo.getShort(2);
                    // Auto increment types are skipped so no created column gets automatic values.
                    if (typeInfo.getBoolean(12) || typeName == null)
                        continue;
                    // For TINYINT, SMALLINT, LONGVARBINARY and TIMESTAMP the last reported name
                    // wins.
                    switch (jdbcType) {
                        case java.sql.Types.TINYINT:
                            types.put("TINYINT", typeName);
                            break;
                        case java.sql.Types.SMALLINT:
                            types.put("SMALLINT", typeName);
                            break;
                        case java.sql.Types.INTEGER:
                            // Once a type named INT in any case has been recorded it is kept;
                            // otherwise each later INTEGER type overwrites the earlier one.
                            // VARBINARY below follows the same rule.
                            if (!"INT".equalsIgnoreCase((String) types.get("INT")))
                                types.put("INT", typeName);
                            break;
                        case java.sql.Types.VARBINARY:
                            if (!"VARBINARY".equalsIgnoreCase((String) types.get("VARBINARY")))
                                types.put("VARBINARY", typeName);
                            break;
                        case java.sql.Types.LONGVARBINARY:
                            types.put("LONGVARBINARY", typeName);
                            break;
                        case java.sql.Types.TIMESTAMP:
                            types.put("TIMESTAMP", typeName);
                            break;
                        case 11: // date time type code reported by some drivers
                            if (typeName.toUpperCase().equals("DATETIME"))
                                types.put("TIMESTAMP", typeName);
                            break;
                        default: // ignore all other types
                            break;
                    }
                }
                typeInfo.close();
                // TINYINT falls back to the SMALLINT name and then to the INT name, so the flag
                // columns always get some integer type.
                if (types.get("INT") == null)
                    types.put("INT", "INT"); // whatever happens, we HAVE TO have an int type
                if (types.get("TINYINT") == null) {
                    String smalliName = (String) types.get("SMALLINT");
                    if (smalliName == null) {
                        smalliName = (String) types.get("INT");
                    }
                    types.put("TINYINT", smalliName);
                }
                // No case above records VARCHAR, so this always stores the plain name VARCHAR for
                // the properties table.
                if (types.get("VARCHAR") == null)
                    types.put("VARCHAR", "VARCHAR"); // whatever happens, we HAVE TO have a varchar type
                if (types.get("LONGVARBINARY") == null)
                    types.put("LONGVARBINARY", "LONGVARBINARY"); // whatever happens, we HAVE TO have a varbinary type
                if (types.get("TIMESTAMP") == null)
                    types.put("TIMESTAMP", "TIMESTAMP"); // whatever happens, we HAVE TO have a timestamp type

                // The oracle and sapDb flags come from the text of the VARBINARY type name and
                // mySql from the product name; each replaces reportType, and mySql also replaces
                // blobType.
                boolean oracle = ((String) types.get("VARBINARY")).indexOf("BIT DATA") != -1;
                boolean mySql = con.getMetaData().getDatabaseProductName().toLowerCase().startsWith("mysql");
                boolean sapDb = ((String) types.get("VARBINARY")).indexOf("VARCHAR() BYTE") != -1;
                if (oracle) {
                    reportType = "VARCHAR (510) FOR BIT DATA";
                } else {
                    // For example a reported name VARBINARY gives VARBINARY(510) for the REPORT
                    // and FORMAT columns.
                    reportType = ((String) types.get("VARBINARY")) + "(510)";
                }
                blobType = (String) types.get("LONGVARBINARY");
                intType = (String) types.get("INT");
                tinyIntType = (String) types.get("TINYINT");
                timestampType = (String) types.get("TIMESTAMP");

                // Applied after the generic choice so it overrides it; the sapDb check comes later
                // still, so it wins for reportType when both match.
                if (mySql) {
                    reportType = "TINYBLOB";
                    blobType = "MEDIUMBLOB";
                }

                if (sapDb) {
                    reportType = "VARCHAR(510) BYTE";
                }

                // A select with an always false condition only tests that the table exists; any
                // SQLException is taken as a missing table, and a failed CREATE is printed, not
                // thrown.
                try {
                    schemaStatement.execute("select * from " + CACHE_TABLE + " where 1=0");
                } catch (SQLException e) {
                    // create the cache table
                    try {
                        // HASHCODE and VGEN are the lookup columns of loadEntry, REPORT, FORMAT
                        // and PARAMETER are read back through PageWriter.decodeUtf16, and ID links
                        // a row to its CCDATA rows.
                        String statementString =
                                "CREATE TABLE " + CACHE_TABLE + " (" +
                                        "HASHCODE " + intType + " NOT NULL, " +
                                        "REPORT " + reportType + " NOT NULL , " +
                                        "ISFINISH " + tinyIntType + " NOT NULL , " +
                                        "DATASIZE " + intType + " NOT NULL , " +
                                        "VGEN " + intType + " NOT NULL , " +
                                        "FORMAT " + reportType + ", " +
                                        "SCHEDULE " + tinyIntType + " NOT NULL , " +
                                        "PARAMETER " + blobType + " NOT NULL , " +
                                        "ZEIT " + timestampType + " , " +
                                        "ID " + intType + " NOT NULL primary key, " +
                                        "ISLOCKED " + tinyIntType + " NOT NULL)";
                        if (ReportHelper.isDebug()) {
                            ReportHelper.debug(statementString);
                        }
                        schemaStatement.execute(statementString);
                    } catch (SQLException f) {
                        ReportHelper.printStackTrace(f);
                    }
                }

                try {
                    schemaStatement.execute("select * from " + DATA_TABLE + " where 1=0");
                } catch (SQLException e) {

                    // generate data table
                    try {
                        // Each page is a separate row with the entry's ID and a PAGE number, so ID
                        // is not unique here; the counts split rows by the sign of PAGE.
                        String statementString =
                                "CREATE TABLE " + DATA_TABLE + " (" +
                                        "ID " + intType + " NOT NULL, " +
                                        "PAGE " + intType + " NOT NULL , " +
                                        "DATA " + blobType + " )";
                        if (ReportHelper.isDebug()) {
                            ReportHelper.debug(statementString);
                        }
                        schemaStatement.execute(statementString);
                    } catch (SQLException f) {
                        ReportHelper.printStackTrace(f);
                    }

                }
                try {
                    schemaStatement.execute("select * from " + PROPS_TABLE + " where 1=0");
                } catch (SQLException e) {

                    // generate properties table
                    try {
                        // The properties are seeded only when this table is newly created, in the
                        // same try, so a failing seed step is printed and the remaining seeds are
                        // skipped.
                        String statementString =
                                "CREATE TABLE " + PROPS_TABLE + " (" +
                                        "NAME " + ((String) types.get("VARCHAR")) + "(50) NOT NULL , " +
                                        "PROPVALUE " + ((String) types.get("VARCHAR")) + "(255) NOT NULL )";
                        if (ReportHelper.isDebug()) {
                            ReportHelper.debug(statementString);
                        }
                        schemaStatement.execute(statementString);
                        updateProperty(con, VERSION_KEY, curVer);
                        setIntProperty(con, CACHE_SIZE_KEY, cacheSize);
                        setIntProperty(con, CACHE_LIVETIME_KEY, CacheSettings.getTimeoutMillis());
                        // NEXT_ID starts at 0; this class never reads it back.
                        setIntProperty(con, NEXT_ID_KEY, 0);
                    } catch (SQLException f) {
                        ReportHelper.printStackTrace(f);
                    }
                }

                // A missing version row gives null, which never equals curVer, so a database
                // without a version is also emptied and gets the version written.
                if (!curVer.equalsIgnoreCase(getProperty(con, VERSION_KEY))) {
                    schemaStatement.execute("delete from " + CACHE_TABLE);
                    schemaStatement.execute("delete from " + DATA_TABLE);
                    updateProperty(con, VERSION_KEY, curVer);
                }

                // Rewritten on every start so the stored live time follows the current timeout; a
                // failure here discards the connection and ends initialization.
                setLiveTime(con, CacheSettings.getTimeoutMillis());

                // A timeout of zero or less skips both this startup purge and the timeout thread.
                if (CacheSettings.getTimeoutMillis() > 0) {
                    PreparedStatement st;
                    // With caching disabled, the purge also drops rows with DATASIZE 0 and rows
                    // whose ISFINISH is neither 2 nor 5.
                    if (CacheSettings.isEnabled()) {
                        st = con.prepareStatement(
                                "select ID from " + CACHE_TABLE + " where ZEIT < ?");
                    } else {
                        st = con.prepareStatement(
                                "select ID from " + CACHE_TABLE + " where (ZEIT < ?) OR " +
                                        "DATASIZE = 0 OR ISFINISH NOT IN (2,5)");
                    }
                    try {
                        // The cutoff is now minus the timeout; with a 600000 ms timeout, every row
                        // last accessed more than 600000 ms before start is deleted.
                        st.setTimestamp(1, new Timestamp(System.currentTimeMillis() - CacheSettings.getTimeoutMillis()));
                        ResultSet delR = st.executeQuery();
                        try {
                            while (delR.next()) {
                                deleteRow(con, delR.getInt(1));
                            }
                        } finally {
                            delR.close();
                        }
                    } finally {
                        st.close();
                    }
                }

                // With caching disabled, every lock flag is cleared at start.
                Statement selectStatement = con.createStatement();
                if (!CacheSettings.isEnabled()) {
                    selectStatement.execute("update " + CACHE_TABLE + " set ISLOCKED = 0");
                }
                // try the outer join syntaxes one after another until one is supported by the database
                boolean failure = false;
                // Each later syntax is tried only after the previous one threw an SQLException; a
                // form can delete some rows with its first query before its second query fails.
                try {
                    removeOrphansOuterJoin(con);
                } catch (SQLException e) {
                    failure = true;
                }
                if (failure) {
                    failure = false;
                    try {
                        removeOrphansOracleJoin(con);
                    } catch (SQLException e) {
                        failure = true;
                    }
                }
                if (failure) {
                    failure = false;
                    try {
                        removeOrphansLeftJoin(con);
                    } catch (SQLException e) {
                        failure = true;
                    }
                }
                // The NOT IN form is the last one tried; its failure is caught and initialization
                // continues.
                if (failure) {
                    boolean serious = false;
                    try {
                        removeDanglingRows(con);
                    } catch (SQLException e) {
                        serious = true;
                    }
                }

                // The timeout thread is created only when none exists yet.
                if (CacheSettings.getTimeoutMillis() > 0) {
                    if (writerThread == null) {
                        writerThread = new CacheTimeoutThread();
                        writerThread.setDaemon(true);
                        writerThread.start();
                    }
                }
                // Two DbCacheWriter instances are started; the store field ends up referring to
                // the second.
                store = new DbCacheWriter(this);
                store.start();
                store = new DbCacheWriter(this);
                store.start();
                // Set last, so a failure anywhere above leaves the flag false and the next call
                // repeats the whole setup.
                initialized = true;
            } catch (Exception ex) {
                // Any exception is reported as CacheNotInit with a text description of the cause.
                throw ReportExceptions.wrapWith(ex, ErrorCode.CacheNotInit, new Object[] {TextUtils.describeException(ex)});
            }
        }
    }

    /**
     * insert the specified property into the property table
     *
     * @param con   the connection to operate on
     * @param name  the key of the property
     * @param value the value of the property
     * @throws SQLException if an SQL error occured
     */
    private void insertProperty(Connection con, String name, String value) throws SQLException {
        PreparedStatement preparedStatement;
        preparedStatement = con.prepareStatement("INSERT INTO " + PROPS_TABLE +
                "(NAME,PROPVALUE) VALUES (?,?)");
        try {
            preparedStatement.setQueryTimeout(QUERY_TIMEOUT);
        } catch (SQLException e) {
            // not all drivers support a query timeout
        }
        // Only updateProperty calls this, after its update changed no row or failed; the statement
        // is closed even when the insert fails.
        try {
            preparedStatement.setString(1, name);
            preparedStatement.setString(2, value);
            preparedStatement.executeUpdate();
        } finally {
            preparedStatement.close();
        }
    }

    /**
     * update the specified property in the property table, inserting it if the update fails
     *
     * @param con   the connection to operate on
     * @param name  the key of the property
     * @param value the value of the property
     * @throws SQLException if an SQL error occured
     */
    private void updateProperty(Connection con, String name, String value) throws SQLException {
        PreparedStatement preparedStatement = con.prepareStatement("UPDATE " + PROPS_TABLE +
                " SET PROPVALUE=? WHERE NAME=?");
        try {
            preparedStatement.setQueryTimeout(QUERY_TIMEOUT);
        } catch (SQLException e) {
            // not all drivers support a query timeout
        }
        // Counts as done only when exactly one row changed; zero rows or an SQL error lead to an
        // insert, e.g. the first write of NEXT_ID updates nothing and then inserts it.
        boolean performed;
        try {
            preparedStatement.setString(1, value);
            preparedStatement.setString(2, name);
            performed = preparedStatement.executeUpdate() == 1;
        } catch (SQLException ex) {
            performed = false;
        } finally {
            preparedStatement.close();
        }
        if (!performed) {
            insertProperty(con, name, value);
        }
    }

    /**
     * get the specified property from the property table
     *
     * @param con  the connection to operate on
     * @param name the key of the property
     * @return the property assoiated with the key, or null if it does not exist
     * @throws SQLException if an SQL error occured
     */
    private String getProperty(Connection con, String name) throws SQLException {
        PreparedStatement statement = con.prepareStatement("SELECT PROPVALUE FROM " + PROPS_TABLE +
                " WHERE NAME=?");
        try {
            statement.setQueryTimeout(QUERY_TIMEOUT);
        } catch (SQLException e) {
            // not all drivers support a query timeout
        }
        try {
            statement.setString(1, name);
            ResultSet res = statement.executeQuery();
            try {
                // Only the first matching row is read; with no row the method falls through to
                // return null.
                if (res.next()) {
                    return res.getString(1);
                }
            } finally {
                res.close();
            }
        } finally {
            statement.close();
        }
        return null;
    }

    /**
     * get the specified integer property from the property table
     *
     * @param con  the connection to operate on
     * @param name the key of the property
     * @return the property assoiated with the key, or -1 if the property does not exist
     * @throws SQLException if an SQL error occured
     */
    int getIntProperty(Connection con, String name) throws SQLException {
        String v = getProperty(con, name);
        if (v != null) {
            // Trimmed so surrounding blanks still parse; a non-numeric value makes
            // Integer.parseInt throw NumberFormatException.
            v = v.trim();
        }
        return v == null ? -1 : Integer.parseInt(v);
    }

    /**
     * set the specified property in the property table
     *
     * @param con   the connection to operate on
     * @param name  the key of the property
     * @param value the value of the property
     * @throws SQLException if an SQL error occured
     */
    void setIntProperty(Connection con, String name, int value) throws SQLException {
        // The int is stored as its decimal text, e.g. 600000 becomes "600000".
        updateProperty(con, name, String.valueOf(value));
    }

    @Override
    void touch2(ReportCacheKey key) {
        // A null entry, a closed statement or any SQL failure is swallowed, so touching never
        // fails the caller.
        try {
            CacheEntry entry = getEntry(key);
            // The threshold passed to isExpired is a twentieth of the timeout, e.g. 30000 ms for a
            // 600000 ms timeout, compared with the full timeout used by the timeout thread.
            if (entry.isExpired(CacheSettings.getTimeoutMillis() / 20)) {
                Timestamp ts = new Timestamp(entry.touch());
                // The prepared statement is shared by all threads, so setting its parameters and
                // running it happen under its own lock to keep callers' parameters from mixing.
                synchronized (updateTimeStatement) {
                    updateTimeStatement.setTimestamp(1, ts);
                    updateTimeStatement.setInt(2, entry.pageIndex);
                    updateTimeStatement.execute();
                }
            }
        } catch (Throwable th) {
            // ignore
        }
    }

    @Override
    public ReportCacheKey open(Properties properties, ReportPropertyConfigurer config, CacheReportFactory data, Object filterfield) throws ReportException2 {
        ReportCacheKey key = open2(properties, config, data, filterfield);
        // semaphore object shared by equal keys
        Object semaphore = ReportCacheKey.acquireSemaphore(key);

        try {
            synchronized (semaphore) {
                // The existence check and the engine start run inside one lock, so callers with
                // equal keys do them one at a time instead of both starting an engine.
                if (exists2(key)) {
                    if (ReportHelper.isDebug())
                        ReportHelper.debug("[DBCache] GetKey: Found Key in store");
                    return key;
                }
                if (ReportHelper.isDebug())
                    ReportHelper.debug("[DBCache] GetKey: Start Engine");
                startEngine(key, properties, config, data, filterfield);
                if (ReportHelper.isDebug())
                    ReportHelper.debug("[DBCache] GetKey: Engine started");
            }
        } finally {
            // Released in finally so the semaphore is returned even when startEngine throws.
            ReportCacheKey.releaseSemaphore(key);
        }
        return key;
    }

    /**
     * Any failure discards the shared connection and throws, which ends initDatabase with its
     * CacheNotInit error.
     */
    private void setLiveTime(Connection con, int livetime) throws ReportException2 {
        try {
            setIntProperty(con, CACHE_LIVETIME_KEY, livetime);
        } catch (Throwable t) {
            closeConnectionAndThrow(t);
        }
    }

    /**
     * returns whether an entry for the key exists in the cache
     *
     * @param key the cache key
     * @return true if the report is available in the cache, or false if not.
     */
    @Override
    public boolean exists2(ReportCacheKey key) {
        // Consults getEntry only; this method runs no database query of its own.
        CacheEntry entry = getEntry(key);
        return entry != null;
    }

    /**
     * delete all unlocked entries for a specific report
     */
    @Override
    void deleteFromStore(String report) {
        try {
            Connection con = getConnection();
            // Locked rows are left in place; REPORT holds UTF-16 bytes, so the name is encoded the
            // same way and matched as bytes.
            PreparedStatement preparedStatement = con.prepareStatement("SELECT ID FROM " + CACHE_TABLE + " WHERE ISLOCKED = 0 and REPORT = ?");
            try {
                preparedStatement.setQueryTimeout(QUERY_TIMEOUT);
            } catch (SQLException e) {
                // not all drivers support a query timeout
            }
            preparedStatement.setBytes(1, PageWriter.encodeUtf16(report));
            ResultSet res = preparedStatement.executeQuery();
            // Each matching ID is removed from both tables by deleteRow; this method does not drop
            // in-memory entries.
            while (res.next()) {
                deleteRow(con, res.getInt(1));
            }
            res.close();
        } catch (Exception ex) {
            // Failures are printed, not thrown, so callers cannot tell whether rows were deleted.
            ReportHelper.printStackTrace(ex);
        }
    }

    /*
     * loads all entries stored in the database and registers them in the cache
     */
    CacheEntry[] loadAllEntries() throws ReportException2 {
        ObjectList resultList = new ObjectList();
        ResultSet res = null;
        Connection con = null;
        PreparedStatement preparedStatement = null;
        try {
            con = getConnection();
            // Same column order as selectEntryStatement, so the column numbers below match those
            // in loadEntry.
            String statementString = "SELECT REPORT, FORMAT,PARAMETER,ID, ZEIT, ISFINISH, SCHEDULE, DATASIZE, VGEN, ISLOCKED FROM " + CACHE_TABLE;
            preparedStatement = con.prepareStatement(statementString);
            try {
                preparedStatement.setQueryTimeout(QUERY_TIMEOUT);
            } catch (SQLException e) {
                // not all drivers support a query timeout
            }
            res = preparedStatement.executeQuery();
            while (res.next()) {
                String report = PageWriter.decodeUtf16(res.getBytes(1));
                byte[] formatData = res.getBytes(2);
                String format = PageWriter.decodeUtf16(formatData);
                String parameter = PageWriter.decodeUtf16(res.getBytes(3));
                if (formatData == DbCacheWriter.defaultFormat) {
                    format = "";
                }
                // VGEN becomes the version part of the key.
                long version = res.getLong(9);
                int id = res.getInt(4);
                Timestamp lastAccess = res.getTimestamp(5);
                int state = res.getInt(6);
                int schedule = res.getInt(7);
                int datasize = res.getInt(8);
                boolean locked = res.getInt(10) == TRUE;


                // The shared count statements run once per row while the outer result set is still
                // open.
                pageCountStatement.setInt(1, id);
                ResultSet pageCount = pageCountStatement.executeQuery();
                int totalPages = 0;
                if (pageCount.next()) {
                    totalPages = pageCount.getInt(1);
                }
                pageCount.close();
                negativePageCountStatement.setInt(1, id);
                ResultSet negativePageCount = negativePageCountStatement.executeQuery();
                int decrementalPages = 0;
                if (negativePageCount.next()) {
                    decrementalPages = negativePageCount.getInt(1);
                }
                negativePageCount.close();
                ReportCacheKey key = new ReportCacheKey(report, parameter, format, version);
                CacheEntry entry = new CacheEntry(key);
                entry.pageIndex = id;
                // e.g. with the cache created at time 5000, a row last accessed at 4000 loads
                // unlocked, while one accessed at 6000 keeps its lock flag.
                entry.locked = locked && getCreatedTime() < lastAccess.getTime();// if cache is fresh from last reboot, ignore lockflag
                entry.setState(state);
                entry.totalPages = totalPages;
                entry.fontCount = decrementalPages;
                // Database entries are marked ready with DATASIZE as loadedPages before being
                // registered through putEntry.
                entry.ready = true;
                entry.loadedPages = datasize;
                entry.setLastAccessTime(lastAccess.getTime());
                putEntry(key, entry);
                resultList.addElement(entry);
            }
        } catch (Throwable t) {
            closeConnectionAndThrow(t);
            return null;
        } finally {
            try {
                // res is still null when the query never ran; the exception this raises is caught
                // and ignored.
                res.close();
            } catch (Throwable th) {
                // ignore
            }
            try {
                if (preparedStatement != null) {
                    preparedStatement.close();
                }
            } catch (Throwable th) {
                // ignore
            }
        }
        CacheEntry[] result = new CacheEntry[resultList.size()];
        resultList.toArray(result);
        return result;
    }

    /**
     * Holder for one CCCACHE row plus its positive and negative CCDATA page counts, filled by
     * loadEntry; time is the last access in milliseconds.
     */
    class CacheRecord {
        boolean locked;
        int id;
        int dataSize;
        int pageCount;
        int negativePageCount;
        int state;
        long version;
        long time;
        String report;
        String format;
        String parameter;
    }

    CacheRecord loadEntry(ReportCacheKey key) throws ReportException2 {
        ResultSet res = null;
        try {
            String report2, format2, parameter2;
            long version;
            // VGEN is an int column, so the generation is cast to int; both parameters are set
            // before the query runs, so their order does not matter.
            selectEntryStatement.setInt(2, (int) key.getGeneration());
            selectEntryStatement.setInt(1, key.hashCode());
            res = selectEntryStatement.executeQuery();
            // several rows may share the hash code, find the row that matches the key
            do {
                // Running out of rows without a match returns null, meaning the key is not stored.
                if (!res.next()) {
                    return null;
                }
                report2 = PageWriter.decodeUtf16(res.getBytes(1));
                byte[] formatData = res.getBytes(2);
                format2 = PageWriter.decodeUtf16(formatData);
                parameter2 = PageWriter.decodeUtf16(res.getBytes(3));
                if (formatData == DbCacheWriter.defaultFormat) {
                    format2 = "";
                }
                int schedule = res.getInt(7);
                version = res.getLong(9);
            } while (!key.matches(report2, format2, parameter2, version));

            CacheRecord record = new CacheRecord();
            record.report = report2;
            record.format = format2;
            record.parameter = parameter2;
            record.id = res.getInt(4);
            Timestamp lastAccess = res.getTimestamp(5);
            // A null ZEIT throws here, and the catch below turns that into a discarded connection
            // and an exception.
            record.time = lastAccess.getTime();
            record.state = res.getInt(6);
            record.dataSize = res.getInt(8);
            record.version = version;
            record.locked = res.getInt(10) == TRUE;


            pageCountStatement.setInt(1, record.id);
            res = pageCountStatement.executeQuery();
            if (res.next()) {
                record.pageCount = res.getInt(1);
            }
            negativePageCountStatement.setInt(1, record.id);
            res = negativePageCountStatement.executeQuery();
            if (res.next()) {
                record.negativePageCount = res.getInt(1);
            }
            return record;
        } catch (Throwable t) {
            // Any failure, including one on the shared statements, discards the connection and
            // throws, so the return after this block is not reached.
            closeConnectionAndThrow(t);
        } finally {
            try {
                if (res != null) {
                    res.close();
                }
            } catch (Throwable th) {
                // ignore
            }
        }
        return null;
    }

    @Override
    public ReportCacheKey[] getKeys() throws ReportException2 {
        // Starts with every in-memory key, then adds database keys not already present, comparing
        // each one with every collected key, so the cost grows with the product of both counts.
        ObjectList entries = new ObjectList();
        for (Iterator it = keyIterator(); it.hasNext(); ) {
            ReportCacheKey key = (ReportCacheKey) it.next();
            entries.addElement(key);
        }
        CacheEntry[] fromDatabase = loadAllEntries();
        for (int i = 0; i < fromDatabase.length; i++) {
            CacheEntry e = fromDatabase[i];
            ReportCacheKey key = e.getKey();
            // loop until size is reached and ignore duplicates in database
            boolean found = false;
            for (int j = 0; j < entries.size(); j++) {
                CacheEntry e2 = getEntry((ReportCacheKey) entries.elementAt(j));
                if (entries.elementAt(j).equals(fromDatabase[i].getKey())) {
                    found = true;
                    // On a duplicate, the database entry is put when its last access is the same
                    // or later, e.g. database 1500 against memory 1000 keeps the database entry.
                    if (e.getLastAccessTime() >= e2.getLastAccessTime()) {
                        putEntry(key, e);
                    }
                    break;
                }
            }
            if (!found) {
                entries.addElement(key);
            }
        }
        ReportCacheKey[] result = new ReportCacheKey[entries.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (ReportCacheKey) entries.elementAt(i);
        }
        return result;
    }

    @Override
    void removeEntry(CacheEntry entry, boolean ignoreLock) throws ReportException2 {
        try {
            Connection con = getConnection();
            // Loops until the entry can be removed: a locked entry is rechecked every 300 ms
            // unless ignoreLock is set, and an interrupt during that wait returns without removing
            // anything.
            do {
                if (ignoreLock || !entry.locked) {
                    // A running job is retitled and the removal waits one second before deleting.
                    if (!ignoreLock) {
                        ReportEngine3 job = entry.getJob();
                        if (job != null) {
                            job.setTitle("DBCache.deleteReport");
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                // do nothing
                            }
                        }
                    }
                    ReportCacheKey key = entry.getKey();
                    // With ignoreLock only the database rows are deleted; the in-memory entry,
                    // deleteLock and pending writes are left alone.
                    if (ignoreLock) {
                        deleteRow(con, entry.pageIndex);
                        return;
                    }
                    // Holding deleteLock makes removals run one at a time, each waiting out
                    // pendingDeletes and rechecking every second.
                    synchronized (deleteLock) {
                        while (pendingDeletes > 0) {
                            deleteLock.wait(1000);
                        }
                        // The entry is dropped from memory before the database lock flag is read,
                        // so a row still locked in the database stays stored while its in-memory
                        // entry is gone.
                        dropEntry(key);
                        Statement s = con.createStatement();
                        try {
                            s.setQueryTimeout(QUERY_TIMEOUT);
                        } catch (SQLException e) {
                            // not all drivers support a query timeout
                        }
                        ResultSet r = s.executeQuery("SELECT ISLOCKED FROM " + CACHE_TABLE + " WHERE ID= " + entry.pageIndex);
                        if (r.next() && r.getInt(1) == TRUE) {
                            r.close();
                            // the row is still locked in the database, keep it
                            return;
                        }
                        s.close();
                        deleteRow(con, entry.pageIndex);
                        // Cancels buffered writes for the key and the current slot of any writer
                        // that holds this same entry object.
                        PageWriter.writeBuffer.cancelPending(key);
                        for (int i = 0; i < PageWriter.writers.size(); i++) {
                            PageWriteBuffer.BufferedPage pb = PageWriter.writers.get(i).getCurrentSlot();
                            if (pb != null && pb.getEntry() == entry) {
                                pb.cancel();
                            }
                        }
                        return;
                    }
                }
                // the entry is locked: wait and try again
                try {
                    if (ReportHelper.isDebug())
                        ReportHelper.debug("[DBCache] wait for unlock in delete");
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    // do nothing
                    return;
                }
            } while (true);
        } catch (Throwable t) {
            closeConnectionAndThrow(t);
        }
    }

    /**
     * delete entry from database, we do not know the report, but we have ID from cache
     */
    private void deleteRow(Connection con, int id) {
        PreparedStatement st = null;
        try {
            // The CCCACHE row is deleted first, then every CCDATA row with that ID; if the first
            // delete throws, the second is skipped and the error is printed.
            st = con.prepareStatement("delete from " + CACHE_TABLE + " where ID = ?");
            try {
                st.setQueryTimeout(QUERY_TIMEOUT);
            } catch (SQLException ignore) {
                // maybe driver not supports timeout settings
            }
            PreparedStatement st2 = con.prepareStatement("delete from " + DATA_TABLE + " where ID = ?");
            try {
                st2.setQueryTimeout(QUERY_TIMEOUT);
            } catch (SQLException ignore) {
                // maybe driver not supports timeout settings
            }
            try {
                st.setQueryTimeout(QUERY_TIMEOUT);
            } catch (SQLException ignore) {
                // maybe driver not supports timeout settings
            }
            try {
                if (ReportHelper.isDebug())
                    ReportHelper.debug("[DBCache] remove entry with ID " + id + " from cache");
                try {
                    st.setInt(1, id);
                    st.execute();
                    st2.setInt(1, id);
                    st2.execute();
                } catch (SQLException sqlEx) {
                    // SQL errors are printed, never thrown, so the purge loops that call this go
                    // on with the next ID.
                    ReportHelper.printStackTrace(sqlEx);
                }

            } finally {
                // The nested finally closes st even when closing st2 throws.
                try {
                    st2.close();
                } finally {
                    st.close();
                }
            }
        } catch (SQLException ex1) {
            ReportHelper.printStackTrace(ex1);
        }
    }

    /**
     * Runs a query whose first column is an ID and deletes each listed ID through deleteRow;
     * errors of the query itself propagate, which the fallback chain in initDatabase relies on to
     * try the next syntax.
     */
    private void deleteByQuery(Connection con, String query) throws SQLException {
        ResultSet res = null;
        Statement st = null;
        try {
            st = con.createStatement();
            try {
                st.setQueryTimeout(QUERY_TIMEOUT);
            } catch (SQLException ignore) {
                // maybe driver not supports timeout settings
            }
            res = st.executeQuery(query);
            while (res.next()) {
                deleteRow(con, res.getInt(1));
            }
        } finally {
            if (res != null) {
                res.close();
            }
            if (st != null) {
                st.close();
            }
        }
    }

    @Override
    void setLocked(CacheEntry entry, boolean locked) throws ReportException2 {
        // Flag and ID are ints, so they are written straight into the SQL text; locking entry 42
        // runs an update setting ISLOCKED =1 where ID = 42.
        int locked2 = locked ? TRUE : FALSE;
        try {
            Statement stm = getConnection().createStatement();
            try {
                stm.setQueryTimeout(QUERY_TIMEOUT);
            } catch (SQLException ignore) {
                // maybe driver not supports timeout settings
            }
            try {
                stm.executeUpdate("update " + CACHE_TABLE + " set ISLOCKED =" + locked2 + " where ID = " + entry.pageIndex);
            } finally {
                stm.close();
            }
        } catch (Throwable th) {
            // Any failure discards the shared connection and throws.
            closeConnectionAndThrow(th);
        }
    }

    /**
     * remove entries from DATA_TABLE that have no correspinding entry in CACHE_TABLE and vice versa
     */
    private void removeDanglingRows(Connection con) throws SQLException {
        try {
            Statement statement = con.createStatement();
            try {
                statement.setQueryTimeout(QUERY_TIMEOUT);
            } catch (SQLException ignore) {
                // maybe driver not supports timeout settings
            }
            // Used only after every outer join form failed; rows are deleted directly here rather
            // than through deleteRow.
            statement.executeUpdate("DELETE FROM " + DATA_TABLE + " WHERE ID NOT IN ( SELECT ID FROM " + CACHE_TABLE + ")");
            // Runs after the first delete, so any CCCACHE row without a single CCDATA row is
            // removed.
            statement.executeUpdate("DELETE FROM " + CACHE_TABLE + " WHERE ID NOT IN (SELECT ID FROM " + DATA_TABLE + ")");
        } finally {
            schemaStatement.close();
        }
    }

    /**
     * remove entries from DATA_TABLE and CACHE_TABLE using the ODBC escape clause for JDBC outer joins
     */
    private void removeOrphansOuterJoin(Connection con) throws SQLException {
        // The first query lists CCDATA IDs with no CCCACHE row and the second CCCACHE IDs with no
        // CCDATA row; the {oj ...} escape is the JDBC form that drivers translate into their own
        // outer join.
        deleteByQuery(con, "SELECT " + DATA_TABLE + ".ID  FROM {oj " + DATA_TABLE + " left  outer join " + CACHE_TABLE +
                " on " + DATA_TABLE + ".ID=" + CACHE_TABLE + ".ID} WHERE " + CACHE_TABLE + ".ID is null");
        deleteByQuery(con, "SELECT " + CACHE_TABLE + ".ID  FROM {oj " + DATA_TABLE + " right outer join " + CACHE_TABLE +
                " on " + DATA_TABLE + ".ID=" + CACHE_TABLE + ".ID} WHERE " + DATA_TABLE + ".ID is null");
    }

    /**
     * remove entries from DATA_TABLE and CACHE_TABLE using the standard SQL outer join syntax
     */
    private void removeOrphansLeftJoin(Connection con) throws SQLException {
        // Same two lookups as removeOrphansOuterJoin, written with the LEFT and RIGHT OUTER JOIN
        // keywords directly; initDatabase tries this third.
        deleteByQuery(con, "SELECT " + DATA_TABLE + ".ID   FROM " + DATA_TABLE + " left  outer join " + CACHE_TABLE +
                " on " + DATA_TABLE + ".ID=" + CACHE_TABLE + ".ID WHERE " + CACHE_TABLE + ".ID is null");
        deleteByQuery(con, "SELECT " + CACHE_TABLE + ".ID  FROM " + DATA_TABLE + " right outer join " + CACHE_TABLE +
                " on " + DATA_TABLE + ".ID=" + CACHE_TABLE + ".ID WHERE " + DATA_TABLE + ".ID  is null");
    }

    /**
     * remove entries from DATA_TABLE and CACHE_TABLE using the Oracle syntax for outer joins
     */
    private void removeOrphansOracleJoin(Connection con) throws SQLException {
        // The (+) marker sits on the side that may be missing; same two lookups, tried second by
        // initDatabase.
        deleteByQuery(con, "SELECT " + DATA_TABLE + ".ID  FROM " + DATA_TABLE + ", " + CACHE_TABLE +
                " WHERE " + DATA_TABLE + ".ID=" + CACHE_TABLE + ".ID(+) AND " + CACHE_TABLE + ".ID is null");
        deleteByQuery(con, "SELECT " + CACHE_TABLE + ".ID FROM " + DATA_TABLE + ", " + CACHE_TABLE +
                " WHERE " + DATA_TABLE + ".ID(+)=" + CACHE_TABLE + ".ID AND " + DATA_TABLE + ".ID is null");
    }

    @Override
    protected void finalize() { // that should close the database connection, if not done before
        // Runs only if the garbage collector finalizes this object; close errors are ignored.
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                // can do nothing
            }
        }
    }

    @Override
    boolean isValid() {
        try {
            // Each call tries initialization, which returns at once after an earlier success; a
            // failure is printed and makes this and every later call return false.
            initDatabase();
        } catch (Exception e) {
            valid = false;
            ReportHelper.printStackTrace(e);
        }
        return valid;
    }

    @Override
    public void touch(ReportCacheKey key) {
        touch2(key);
    }

    /**
     * sets the statement used to update the access time of an entry
     *
     * @param preparedStatement the update statement
     */
    void setUpdateStatement(PreparedStatement preparedStatement) {
        // touch2 synchronizes on whichever statement is set here, and the next reconnect in
        // getConnection replaces it with one prepared on the new connection.
        this.updateTimeStatement = preparedStatement;
    }

}

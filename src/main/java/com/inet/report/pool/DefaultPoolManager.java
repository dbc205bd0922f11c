package com.inet.report.pool;

import com.inet.classloader.ClassLoaderManager;
import com.inet.report.ReportException2;
import com.inet.report.ReportExceptions;
import com.inet.report.ReportHelper;
import com.inet.report.error.ErrorCode;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Default connection pool manager that caches JDBC connections per driver, URL and properties.
 */
public class DefaultPoolManager implements ConnectionPoolManager {

    /**
     * This list is static, so it collects the cleaner threads started by every DefaultPoolManager,
     * and shutdown on any instance interrupts all of them.
     */
    private static Vector<Thread> cleanerThreads = new Vector<Thread>();
    // Maps a PoolKey to an arraylist of PoolEntry instances.
    private HashMap<PoolKey, ArrayList<PoolEntry>> pools = new HashMap<PoolKey, ArrayList<PoolEntry>>();
    private Hashtable<String, Driver> drivers = new Hashtable<String, Driver>();

    /**
     * The value is in milliseconds; 0 ends the cleaner loop.
     */
    private long idleTimeout = 10 * 60 * 1000; // default = 10 minutes
    private int maxConnections = 0; // default = no limit
    private long loginTimeout = 10 * 1000L; // default = 10 seconds

    /**
     * getConnection waits on this monitor, and every release or close of an entry notifies it.
     */
    private final Object releaseLock = new Object(); // monitor used for avoiding busy waiting for connections
    private PoolCleaner cleaner = new PoolCleaner();

    /**
     * {@inheritDoc}
     */
    @Override
    public Connection getConnection( String driver, String url, Properties properties ) throws SQLException, ReportException2 {
        Driver jdbcDriver = null;
        // Retrieves a driver recommended for the given URL otherwise
        try {
            // Without a driver name, the driver is found from the URL and its class name is used.
            // The pool key is then the same as when that class name is given explicitly.
            if( driver == null ) {
                jdbcDriver = DriverManager.getDriver( url );
                driver = jdbcDriver.getClass().getName();
            } else {
                // Driver instances are cached per class name under the manager lock, so each name
                // is instantiated at most once per manager.
                synchronized( this ) {
                    // We have to create a driver instance - a hashtable keeps the driver instances alive.
                    jdbcDriver = drivers.get( driver );
                    if( jdbcDriver == null ) {
                        try {
                            jdbcDriver = (Driver)ClassLoaderManager.classForName( driver ).newInstance();
                        } catch( ClassNotFoundException ex ) {
                            // Only this one class name has a fallback; any other missing class is
                            // rethrown and wrapped below.
                            if( driver.equals( "sun.jdbc.odbc.JdbcOdbcDriver" ) ) {
                                if (ReportHelper.isDebug()) {
                                    ReportHelper.debug(ex);
                                }
                                jdbcDriver = (Driver)ClassLoaderManager.classForName( "com.inet.odbc.OdbcDriver" ).newInstance();
                            } else {
                                throw ex;
                            }
                        }
                        drivers.put( driver, jdbcDriver );
                    }
                }
            }
        } catch( Exception e ) {
            // Every failure in finding the driver is reported as PM_CannotLoadDriver, including
            // the SQLException that DriverManager raises when no driver accepts the URL.
            Object[] args = { driver };
            throw ReportExceptions.wrapWith( e, ErrorCode.PM_CannotLoadDriver, args );
        }

        PoolKey poolKey = new PoolKey( driver, url, properties );
        ArrayList<PoolEntry> entries;
        // A list is created on first use of a key and is never removed from the map, even when it
        // becomes empty.
        synchronized( this ) {
            entries = pools.get( poolKey );
            if( entries == null ) {
                entries = new ArrayList<PoolEntry>();
                pools.put( poolKey, entries );
            }
        }
        Connection cached = takeIdleConnection( entries );
        if( cached != null ) {
            // we found a cached connection
            return cached;
        }

        PoolEntry poolEntry = new PoolEntry();
        if( maxConnections != 0 ) {
            // the pool is limited, check its size
            int size;
            synchronized( entries ) {
                size = entries.size();
            }
            if( maxConnections <= size ) {
                // stop now and wait for a connection
                long startTime = System.currentTimeMillis();
                long timeUsed = 0;
                synchronized( releaseLock ) {
                    // the loop tries to wait for a connection until loginTimeout is reached
                    while( ( timeUsed < loginTimeout || loginTimeout == 0 ) && maxConnections != 0 && maxConnections <= entries.size() ) {
                        try {
                            // Waits only for the time that is left. Example: with a loginTimeout
                            // of 10000 ms and 4000 ms used, it waits 6000 ms. A loginTimeout of 0
                            // waits until notified, and each release or close of an entry wakes
                            // one waiter.
                            releaseLock.wait( loginTimeout == 0 ? 0 : ( loginTimeout - timeUsed ) );
                        } catch( InterruptedException e ) {
                            // interruptions are ignored while waiting for a connection
                        }
                        // finds last released connection
                        cached = takeIdleConnection( entries );
                        if( cached != null ) {
                            // we found a cached connection
                            return cached;
                        }
                        timeUsed = System.currentTimeMillis() - startTime;
                    }
                }
            }
            // test if we had no entry found
            if( maxConnections != 0 && maxConnections <= entries.size() ) {
                // The timeout is reported in whole seconds, e.g. 10000 ms gives "10 s.".
                Object[] args = { loginTimeout / 1000 + " s.", new Integer( maxConnections ) };
                throw ReportExceptions.create( ErrorCode.PM_LoginTimeout, args );
            }
        }
        // open a new connection
        try {
            // The entry is added before connecting and starts as in use, so a connection that is
            // still being opened already counts against maxConnections.
            entries.add( poolEntry );
            return poolEntry.open( poolKey, jdbcDriver );
        } catch( SQLException ex ) {
            // The failed entry stays in the list with its error. takeIdleConnection rethrows that
            // error for 30 s and afterwards drops the entry, because its connection is null.
            poolEntry.markFailed( ex );
            throw ex;
        }
    }

    /**
     * Count the pool entries that are in use.
     * 
     * @return the number
     */
    int countInUse() {
        int count = 0;
        for( ArrayList<PoolEntry> entry : getPools().values() ) {
            for( int i = 0; i < entry.size(); i++ ) {
                PoolEntry e = entry.get( i );
                if( e.inUse ) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Returns the Connection of an idle PoolEntry.
     * 
     * @param entries is the list of pool entries to test.
     * @return the Connection. If there was no idle entry a null is returned.
     * @throws SQLException if the last attempt to open the connection of an idle entry failed less than 30 seconds ago
     */
    private Connection takeIdleConnection( ArrayList<PoolEntry> entries ) throws SQLException {
        Connection cached = null;
        int idx = 0;
        while( idx < entries.size() ) {
            // finds a connection which isn't in use
            PoolEntry entry = entries.get( idx );
            if( !entry.inUse ) {
                // atomic get and set
                synchronized( this ) {
                    if( !entry.inUse ) {
                        // An entry whose last open failed is handed out again only 30 s after that
                        // failure; before then its SQLException is rethrown to this caller.
                        // Example: failure at 100000 ms, so retries are allowed from 130000 ms.
                        if( entry.lastError == null || entry.lastUsed + 30000 <= System.currentTimeMillis() ) {
                            entry.inUse = true;
                            entry.lastUsed = System.currentTimeMillis();
                        } else {
                            throw entry.lastError;
                        }
                    } else {
                        // go to next entry
                        idx++;
                        continue;
                    }
                }
                // An entry without a connection comes from a failed open and can never serve a
                // caller.
                if( entry.connection == null ) {
                    // can not use this connection
                    entries.remove( entry );
                    // the index moves on after a removal as well
                    idx++;
                } else {
                    // get the cached connection
                    cached = entry.connection;
                    boolean closed;
                    try {
                        // isValid gets a 5 second limit. Throwable is caught so that drivers
                        // without a working isValid, such as pre-JDBC 4 drivers that raise
                        // AbstractMethodError, fall back to isClosed. If that also fails, the
                        // connection counts as closed.
                        closed = !cached.isValid( 5 );
                    } catch( Throwable ignore ) {
                        try {
                            closed = cached.isClosed();
                        } catch( Throwable ignore2 ) {
                            closed = true;
                        }
                    }
                    if( closed ) {
                        try {
                            entry.close();
                        } catch( Throwable ignore ) {
                            // ignore
                        }
                        cached = null;
                        entries.remove( entry );
                        // the index moves on after a removal as well
                        idx++;
                    } else {
                        return new PooledConnection( cached, entry );
                    }
                }
            } else {
                // go to next entry
                idx++;
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void setIdleTimeout( int timeout ) {
        if( timeout < 0 ) {
            throw new IllegalArgumentException( "[Pool Manager] Negative timeout value" );
        }
        // idleTimeout is computed with 1000L so the product stays a long. Example: 3000000 s gives
        // 3000000000 ms, which is beyond int range.
        long oldTimeout = idleTimeout;
        // timeout value is given in seconds, but stored in milliseconds
        idleTimeout = timeout * 1000L;
        // test if the cleaner must be restarted
        if( oldTimeout == 0 && timeout != 0 ) {
            // A cleaner leaves its loop once idleTimeout is 0, so a new one has to be started when
            // the timeout becomes positive again.
            cleaner = new PoolCleaner();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getIdleTimeout() {
        return (int)( idleTimeout / 1000 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setMaxConnections( int maxConnections ) {
        if( maxConnections < 0 ) {
            throw new IllegalArgumentException( "[Pool Manager] Negative maximum connection count value" );
        }
        this.maxConnections = maxConnections;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxConnections() {
        return maxConnections;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLoginTimeout( int timeout ) {
        if( timeout < 0 ) {
            throw new IllegalArgumentException( "[Pool Manager] Negative login timeout value" );
        }
        // timeout value is given in seconds, but stored in milliseconds
        loginTimeout = timeout * 1000L;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLoginTimeout() {
        return (int)( loginTimeout / 1000 );
    }

    /**
     * Returns a copy of the pool management map.
     * 
     * @return the copy map of the internal pool.
     */
    public synchronized HashMap<PoolKey, ArrayList<PoolEntry>> getPools() {
        // Only the map is copied; the entry lists are the same instances the pool uses.
        return new HashMap<PoolKey, ArrayList<PoolEntry>>( pools );
    }

    /**
     * This class models a single Connection and closes the pool connection when needed. This entry is used from a PooledConnection object.
     */
    public class PoolEntry {

        private java.sql.Connection connection;
        /**
         * A new entry starts in use because it is created for the caller that opens it.
         */
        private boolean inUse = true;
        private long lastUsed = System.currentTimeMillis();
        private SQLException lastError;

        /**
         * Creates a PoolEntry for a new connection. 
         * 
         * @param poolKey describes the connection
         * @param driver is the driver instance
         * @return the PooledConnection instance
         * @throws SQLException
         * @throws ReportException2
         */
        com.inet.report.pool.PooledConnection open( PoolKey poolKey, Driver driver ) throws SQLException, ReportException2 {
            // The properties are cloned so the driver cannot change the properties held by the
            // pool key.
            connection = driver.connect( poolKey.url, (Properties)poolKey.properties.clone() );
            // A driver returns null when it does not accept the URL. The entry is released with no
            // connection, so the next takeIdleConnection removes it.
            if( connection == null ) {
                inUse = false;
                throw ReportExceptions.create( ErrorCode.PM_InvalidDrvUrl, poolKey.url, driver.toString() );
            }
            return new PooledConnection( connection, this );
        }

        /**
         * Closes an idle Connection object. The Connection is closed
         * and cannot be used again.
         */
        void close() {
            try { // ignore exception because the connection will never be used again
                connection.close();
            } catch( Throwable e ) {
                // ignore
            }
            connection = null;
            inUse = false;
            // Wakes one thread waiting in getConnection so it can check the pool size again.
            synchronized( releaseLock ) {
                // notifies that a connection is available
                releaseLock.notify();
            }
        }

        /**
         * Marks this Connection object as "close" in order to use
         * it for other clients. The Connection is not closed.
         */
        public void connectionClosed() {
            inUse = false;
            lastUsed = System.currentTimeMillis();
            // Wakes one thread waiting in getConnection so it can take this entry.
            synchronized( releaseLock ) {
                // notifies that a connection is available
                releaseLock.notify();
            }
        }

        /**
         * Returns whether this entry is in use.
         * @return true if PooledConnection is in use
         */
        public boolean isInUse() {
            return inUse;
        }

        /**
         * Marks that opening the connection has failed.
         */
        void markFailed( SQLException error ) {
            lastError = error;
            inUse = false;
            // lastUsed doubles as the failure time; takeIdleConnection measures the 30 s retry
            // delay from it.
            lastUsed = System.currentTimeMillis(); // workaround to avoid rapid retries
        }
    }

    /**
     * Defines a Hashkey for a PoolEntry instance.
     */
    public class PoolKey {

        private String driver;
        private String url;
        private Properties properties;

        PoolKey( String driver, String url, Properties properties ) throws ReportException2 {
            if( driver == null ) {
                throw ReportExceptions.create( ErrorCode.PM_PropertyError, "\"driver\"" );
            }
            if( url == null ) {
                throw ReportExceptions.create( ErrorCode.PM_PropertyError, "\"url\"" );
            }
            this.driver = driver;
            this.url = url;
            this.properties = properties;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals( Object object ) {
            if( ( (PoolKey)object ).driver.equals( driver ) && ( (PoolKey)object ).url.equals( url ) && ( (PoolKey)object ).properties.equals( properties ) ) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int hashCode() {
            // Properties are left out of the hash. Keys that differ only in properties share a
            // hash code, which still agrees with equals.
            return driver.hashCode() ^ url.hashCode();
        }

        /**
         * Returns the driver of this pool key.
         * 
         * @return The driver.
         */
        public String getDriver() {
            return driver;
        }

        /**
         * Returns the url
         * @return url
         */
        public String getUrl() {
            return url;
        }

        /**
         * Returns the properties.
         * @return properties
         */
        public Properties getProperties() {
            return properties;
        }
    }

    @Override
    public synchronized void shutdown() {
        for( Thread thread : cleanerThreads ) {
            if( thread != null ) {
                thread.interrupt();
            }
        }
    }

    private class PoolCleaner implements Runnable {

        /**
         * The thread starts as soon as a cleaner is created, and that happens already at field
         * initialisation of each manager.
         */
        private PoolCleaner() {
            Thread t = new Thread( this, "PoolManager" );
            try {
                t.setPriority( Thread.MIN_PRIORITY );
            } catch( Exception ex ) {
                // not important
            }
            try {
                t.setDaemon( true );
            } catch( Exception ex ) {
                // not important
            }
            t.start();
            cleanerThreads.add( t );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void run() {
            // The loop ends when idleTimeout is set to 0 or when the thread is interrupted.
            while( idleTimeout > 0 ) {
                for( ArrayList<PoolEntry> entries : getPools().values() ) {
                    for( int idx = 0; idx < entries.size(); idx++ ) {
                        PoolEntry ce = entries.get( idx );
                        // This unlocked check means the lock is taken only for entries that
                        // already look expired.
                        if( !ce.inUse && idleTimeout > 0 && ce.lastUsed + idleTimeout < System.currentTimeMillis() ) {
                            boolean serverClose = false;
                            synchronized( DefaultPoolManager.this ) {
                                // if ce is still free at this moment here, remove it to avoid race
                                // conditions with getConnection()
                                if( !ce.inUse && idleTimeout > 0 && ce.lastUsed + idleTimeout < System.currentTimeMillis() ) {
                                    serverClose = entries.remove( ce );
                                }
                            }
                            if( serverClose ) {
                                // close() must be outside the synch block (connection.close() is blocking)
                                ce.close();
                            }
                        }
                    }
                }
                try {
                    // The pool is swept ten times per timeout, e.g. every 60 s for the 10 minute
                    // default, so an idle connection is closed at most about a tenth of the
                    // timeout late.
                    Thread.sleep( idleTimeout / 10 ); // test ten times between timeout
                } catch( InterruptedException e ) {
                    break;
                }
            }
            // With a positive timeout this point is reached only after an interruption. Every
            // entry of this manager is then closed, including entries still in use.
            if( idleTimeout > 0 ) {
                for( ArrayList<PoolEntry> entries : getPools().values() ) {
                    for( int idx = 0; idx < entries.size(); idx++ ) {
                        entries.get( idx ).close();
                    }
                }
            }
        }
    }
}

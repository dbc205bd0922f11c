package com.inet.report.pool;

import com.inet.report.ReportException2;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * This is the interface for a connection pool manager.
 */
public interface ConnectionPoolManager
{
    /** 
     * Returns a Connection from current pool. 
     * 
     * @param driver the driver, which opens the connection
     * @param url the JDBC URL
     * @param properties all properties, which are needed to open the connection
     * @return a Connection to the jdbcDriver with the URL
     */
    public Connection getConnection( String driver, String url, Properties properties ) throws SQLException, ReportException2;

    /**
     * Sets how many seconds a Connection may be idle until it gets closed. 
     * By default, this timeout is set to 10 minutes. An idle timeout of 0 
     * means, that a connection may never be idle, so it must be closed 
     * immediately after release. 
     * 
     * @param timeout the timeout in seconds
     * @throws java.lang.IllegalArgumentException when the timeout is negative
     */
    public void setIdleTimeout( int timeout );

    /**
     * Returns the idle timeout of idle Connection in seconds. 
     * By default, this timeout is set to 10 minutes. 
     * An idle timeout of 0 means, that a connection 
     * may be never idle, it must be closed immediately. 
     * 
     * @return idle timeout of connections.
     */
    public int getIdleTimeout();

    /**
     * Sets the maximum connection count a DriverManager should try to create.
     * Default value is not restricted (value 0).
     * 
     * @param maxConnections maxConnections
     */
    public void setMaxConnections( int maxConnections );

    /**
     * Returns the maximum connection count a DriverManager should try to open. 
     * Default value is not restricted (value 0).
     * 
     * @return max connections count
     */
    public int getMaxConnections();

    /**
     * Sets the maximum time in seconds that this PoolManager will wait for
     * a Connection from the pool.
     * By default, a Login is set to 10 seconds. A timeout of 0
     * will wait unlimited.
     * 
     * @param timeout in seconds. 
     * @throws java.lang.IllegalArgumentException when the timeout is negative
     */
    public void setLoginTimeout( int timeout );

    /**
     * Gets the maximum time in seconds that this PoolManager will wait for
     * a Connection from the pool.
     * By default, a Login is set to 10 seconds. A timeout of 0
     * will wait unlimited.
     * 
     * @return timeout in seconds. 
     */
    public int getLoginTimeout();

    /**
     * Shutdown this connection manager. This method is called to release
     * any resources held by the connection manager and should always
     * be called, when a connection manager is replaced.
     */
    public void shutdown();
}

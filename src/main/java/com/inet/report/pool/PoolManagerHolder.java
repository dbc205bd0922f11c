package com.inet.report.pool;

/**
 * This is the connection holder for a instance of a {@link ConnectionPoolManager}.
 */
public class PoolManagerHolder {

    private static ConnectionPoolManager instance = new DefaultPoolManager();

    /**
     * Get the current pool manager.
     * 
     * @return the current pool Manager
     */
    public static synchronized ConnectionPoolManager getInstance() {
        return instance;
    }

    /**
     * Set the pool manager.
     * @param pool the pool Manager
     */
    public static synchronized void setInstance(ConnectionPoolManager pool ) {
        // The replaced manager is shut down unless the same instance is set again, and null
        // installs a fresh DefaultPoolManager.
        if (pool!=instance) {
            instance.shutdown();
        }
        if( pool != null ) {
            instance = pool;
        } else {
            instance = new DefaultPoolManager();
        }
    }
}

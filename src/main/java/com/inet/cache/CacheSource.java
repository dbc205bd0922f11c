package com.inet.cache;

import java.sql.Connection;
import java.sql.SQLException;

import javax.annotation.Nonnull;

/**
 * Interface to contain information for the database cache.
 */
public interface CacheSource {

    /**
     * String that is connected to this cache instance like the url or a name.
     * 
     * @return The key String. Must not be null.
     */
    @Nonnull
    public String getKey();

    /**
     * The sql connection for this database cache. This connection is used to write and read the data from the database.
     * 
     * @return The connection
     * @throws SQLException may be thrown on getting the connection
     */
    @Nonnull
    public Connection getConnection() throws SQLException;

}

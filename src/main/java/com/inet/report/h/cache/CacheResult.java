package com.inet.report.h.cache;

import com.inet.report.SqlDialect;

/**
 * A class to store the results of cached methods. If there is no cached result,
 * {@link #isCached()} will return <code>false</code>.
 */
public class CacheResult
{
    private SqlDialect.TableMetaData result;
    
    /**
     * A hit may carry a null result, so callers must test isCached() rather than checking
     * getResult() for null.
     */
    private boolean cached = false;

    /**
     * Create a new CacheResult.
     * 
     * @param cached <code>true</code> if there is a cached result.
     * @param result the cached result
     */
    public CacheResult( boolean cached, SqlDialect.TableMetaData result )
    {
        this.cached = cached;
        this.result = result;
    }

    /**
     * Check if there is a cached result.
     * 
     * @return <code>true</code> if there is a cached result
     */
    public boolean isCached()
    {
        return cached;
    }

    /**
     * Get the cached result.
     * 
     * @return the cached result.
     */
    public SqlDialect.TableMetaData getResult()
    {
        return result;
    }
}

package com.inet.report.cache;

import com.inet.report.ReportException2;
import com.inet.report.error.ErrorCode;
import com.inet.report.error.Messages;

/**
 * An exception thrown if a cache key could not be found.
 */
public class CacheKeyNotFoundException extends ReportException2 {

    /**
     * Create an exception for a key that does not exist.
     */
    public CacheKeyNotFoundException( ReportCacheKey key )
    {
        // Message and code both come from ErrorCode.KeyNotFound, with the key as message argument.
        super( Messages.getMsg( ErrorCode.KeyNotFound.name(), key ), ErrorCode.KeyNotFound.getCode() );
    }
}

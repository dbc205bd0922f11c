package com.inet.report.cache;

import com.inet.logging.LogId;
import com.inet.report.ReportHelper;

import java.util.Iterator;

class DiskCacheTimeoutThread extends Thread {
    private final HDCache cache;

    /**
     * Create a daemon thread that checks the entries of the given cache for timeouts. It wakes up every tenth of the
     * configured timeout.
     */
    DiskCacheTimeoutThread( HDCache cache )
    {
        super( "HDCacheTimeoutThread" );
        this.cache = cache;
        setPriority( Thread.NORM_PRIORITY );
        setDaemon( true );
    }

    /**
     * sleep and loop for timed out entries.
     */
    @Override
    public void run()
    {
        LogId.setID( "HDTime" );

        while( !isInterrupted() )
        {
            try
            {
                // wait 1/10 of the timeout value
                try
                {
                    // Sleeps a tenth of the timeout, so an entry is removed roughly at most 10%
                    // after it expires. With a timeout of 600000 ms, the check runs every 60000
                    // ms.
                    Thread.sleep( CacheSettings.getTimeoutMillis() / 10 );
                }
                catch( InterruptedException e )
                {
                    // Interrupting the sleep ends the thread. The exception clears the interrupt
                    // flag, so the loop condition alone would not stop it.
                    break;
                }
                //check all cache entries
                Iterator iter = cache.keyIterator();
                while( iter.hasNext() )
                {
                    ReportCacheKey key = (ReportCacheKey)iter.next();
                    CacheEntry entry = cache.getEntry( key );

                    //remove expired entries
                    if( entry != null && entry.isExpired( CacheSettings.getTimeoutMillis() ) )
                    {
                        if( ReportHelper.isDebug() )
                        {
                            ReportHelper.debug( "EngineCacheTimeout expired for " + key );
                        }
                        cache.removeEntry( entry, false );
                        cache.dropEntry( key );
                    }
                }
                cache.cleanExpired( false );
            }
            catch( Exception e )
            {
                // Any other failure is only logged, so the thread keeps running.
                ReportHelper.printStackTrace( e );
            }
        }
    }
}

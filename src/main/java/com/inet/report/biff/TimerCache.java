package com.inet.report.biff;

/**
 * A cache that can store elements for a specific time.
 */
public class TimerCache
{

    /**
     * Marks an entry that never expires; refreshExpiry returns false for it without reading the
     * clock.
     */
    final static public long NO_TIMEOUT = -1;

    /**
     * Hashtable methods lock on the table itself. ExpiryTask holds that same monitor while
     * sweeping, so put, get and remove wait until a sweep finishes.
     */
    private java.util.Hashtable<Object,CacheEntry> entries = new java.util.Hashtable<Object,CacheEntry>();

    /**
     * Created by the first accepted put and dropped by stop. A later put starts a new one.
     */
    private java.util.Timer timer = null;

    private long defaultTimeout;

    // the interval in which I will check on expires and the minimum period an object can be set to.
    private long checkInterval = (long)30 * (long)1000;

    /**
     * Listeners run on the caller's thread for puts and on the timer thread for expiry.
     */
    private java.util.ArrayList<CacheListener> listeners = new java.util.ArrayList<CacheListener>();

    public TimerCache()
    {
        setDefaultTimeout( NO_TIMEOUT );
    }

    public TimerCache( long defaultTimeout )
    {
        setDefaultTimeout( defaultTimeout );
    }

    /**
     * This is a daemon timer, so a cache that is never stopped does not keep the JVM alive. The
     * first sweep runs after one interval and then every interval, so with the 30000 ms default an
     * entry can outlive its timeout by up to about 30 s.
     */
    private void startTimer()
    {
        timer = new java.util.Timer( true );
        timer.schedule( new ExpiryTask(), checkInterval, checkInterval );
    }

    /**
     * Store a value in the cache using the default timeout.
     * 
     * @param key Must not be null.
     * @param value Must not be null.
     * @throws IllegalArgumentException when the cache does not accept calling parameters.
     */
    public void put( Object key, Object value )
    {
        putWithTimeout( key, value, defaultTimeout );
    }

    /**
     * Store a value in the cache using the timeout specified in the call.
     * 
     * @param key Must not be null.
     * @param value Must not be null.
     * @param timeout The desired timeout in milliseconds or {@link TimerCache#NO_TIMEOUT} for no timeout.
     * @throws IllegalArgumentException when the cache does not accept calling parameter
     */
    public void putWithTimeout( Object key, Object value, long timeout )
    {
        if( key == null )
        {
            throw new IllegalArgumentException( "TimerCache.put(key, value) does not accept NULL for a key" );
        }
        if( value == null )
        {
            throw new IllegalArgumentException( "TimerCache.put(key, value) does not accept NULL for a value" );
        }
        // Timeouts shorter than the sweep interval are refused, because entries are only removed
        // when a sweep runs. With the default interval, 10000 is rejected and 30000 is accepted.
        if( timeout != NO_TIMEOUT && timeout < checkInterval )
        {
            throw new IllegalArgumentException(
                "The value for timeout has to be at least one second (=" + checkInterval + ")" );
        }
        // The timer starts only after validation, so rejected calls never create a timer thread.
        if( timer == null )
        {
            startTimer();
        }
        CacheEntry nwe = new CacheEntry( value, timeout );
        // Putting an existing key replaces its entry, restarts its expiry and still reports onPut.
        entries.put( key, nwe );
        notifyPut( key );
    }

    /**
     * Get a value from the cache
     * @param key the key to get the value with.
     * @return the value stored with the key or null when no value stored for the key.
     */
    public Object get( Object key )
    {
        // A null key throws NullPointerException from the Hashtable instead of returning null.
        CacheEntry entry = entries.get( key );
        if( entry == null )
        {
            return null;
        }
        // A hit pushes the expiry forward by the entry's timeout. An entry that is past expiry but
        // not yet swept is still returned, and its expiry is left alone so the next sweep removes
        // it.
        entry.refreshExpiry( true );
        return entry.value;
    }

    /**
     * Remove a value from the cache with the specified key.
     * @param key the key of the cache entry to remove.
     * @return the value of the cache entry removed.
     */
    public Object remove( Object key )
    {
        // Explicit removal calls no listener.
        CacheEntry entry = entries.remove( key );
        return entry == null ? null : entry.value;
    }

    /**
     * Remove all cache entries
     */
    public void clear()
    {
        // Clearing calls no listener.
        entries.clear();
    }

    /**
     * Stop the cache timer and clear all entries
     */
    public void stop()
    {
        // The cache stays usable after stop, because the next put starts a fresh timer.
        if( timer != null )
        {
            timer.cancel();
            timer = null;
        }
        clear();
    }

    public long getDefaultTimeout()
    {
        return defaultTimeout;
    }

    /**
     * The value is checked against the interval in force at call time, so the constructors check
     * it against the 30000 ms default.
     */
    public void setDefaultTimeout( long defaultTimeout )
    {
        if( defaultTimeout == NO_TIMEOUT )
        {
            this.defaultTimeout = NO_TIMEOUT;
        }
        else if( defaultTimeout < this.checkInterval )
        {
            throw new IllegalArgumentException(
                "The value for timeout has to be at least one second (=" + this.checkInterval + ")" );
        }
        this.defaultTimeout = defaultTimeout;
    }

    public void addListener( CacheListener listener )
    {
        if( listener == null )
        {
            return;
        }
        listeners.add( listener );
    }

    public void removeListener( CacheListener listener )
    {
        if( listener == null )
        {
            return;
        }
        listeners.remove( listener );
    }

    /**
     * The size is re-read on every pass, so a listener added during notification is also called.
     */
    private void notifyPut( Object key )
    {
        for( int i = 0; i < listeners.size(); i++ )
        {
            CacheListener cacheListener = listeners.get( i );
            cacheListener.onPut( key );
        }
    }

    /**
     * Runs on the timer thread while the sweep holds the table lock.
     */
    private void notifyExpired( Object key )
    {
        for( int i = 0; i < listeners.size(); i++ )
        {
            CacheListener cacheListener = listeners.get( i );
            cacheListener.onExpired( key );
        }
    }

    /**
     * Set the interval in which the timer checks.
     * @param checkInterval the interval in milliseconds.
     */
    void setPeriod( long checkInterval )
    {
        // Only timers started afterwards and later timeout checks see the new value. A running
        // timer keeps its period, and the stored default timeout is not rechecked.
        this.checkInterval = checkInterval;
    }

    /**
     * A cache entry stored in the cache.
     *
     */
    static class CacheEntry
    {

        private final Object value;

        /**
         * -1 means no expiry has been computed yet; the constructor sets it at once for timed
         * entries.
         */
        private long expiresAt = -1;

        private long timeout;

        CacheEntry( Object value, long timeout )
        {
            this.value = value;
            this.timeout = timeout;
            refreshExpiry( true );
        }

        /**
         * Refresh this cache entry
         * @param refresh true if the refresh should be doen
         * @return true if it is expired
         */
        boolean refreshExpiry( boolean refresh )
        {
            // NO_TIMEOUT -> never expires
            if( timeout == NO_TIMEOUT )
            {
                return false;
            }
            long currentTime = System.currentTimeMillis();
            // The comparison is strict, so an entry is still live in the very millisecond it
            // expires at.
            boolean isExpired = expiresAt != -1 && expiresAt < currentTime;
            // An expired entry is never extended, so a late get cannot revive it before the sweep
            // removes it.
            if( refresh && !isExpired )
            {
                this.expiresAt = currentTime + timeout;
            }
            return isExpired;
        }
    }

    /**
     * The task that is called by the timer to remove timed out entries from the cache.
     *
     */
    class ExpiryTask extends java.util.TimerTask
    {
        @Override
        public void run()
        {
            synchronized( entries )
            {
                // Keys are copied first so that removing entries inside the loop cannot disturb an
                // iteration.
                Object[] list = entries.keySet().toArray();
                for( int i = 0; i < list.length; i++ )
                {
                    final CacheEntry entry = entries.get( list[i] );
                    // Passing false means the check itself never extends the expiry.
                    if( entry.refreshExpiry( false ) )
                    {
                        entries.remove( list[i] );
                        notifyExpired( list[i] );
                    }
                }
            }
        }
    }
}

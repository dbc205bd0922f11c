package com.inet.pdfc.server.persistence.impl.file;

import com.inet.config.ConfigValue;
import com.inet.thread.SessionLocal;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A concurrent map implementation that automatically removes elements from the map after a given timeout. Therefore all actions via this map update the timeout for the object.
 *
 * @param <K> keytype
 * @param <V> valuetype
 */
public class TimeoutConcurrentMap<K, V> extends ConcurrentHashMap<K, V>
{

    private ConfigValue<Integer> timeoutConfig = null;

    private long fallbackTimeout;

    /**
     * Constructor for usage with a {@link ConfigValue}.
     *
     * @param timeoutConfig a config for the timeout
     */
    public TimeoutConcurrentMap( ConfigValue<Integer> timeoutConfig )
    {
        this.timeoutConfig = timeoutConfig;
    }

    private long getTimeoutMillis()
    {
        // The config value is in minutes, e.g. 30 gives 30 * 60 * 1000 = 1,800,000 ms. The product
        // is computed in int, so values must stay below 35791 minutes.
        return timeoutConfig == null ? fallbackTimeout : timeoutConfig.get() * 60 * 1000;
    }

    /**
     * Last access time per key. Only keys tracked here are ever checked for timeout, and the
     * watcher runs while this is non-empty.
     */
    private ConcurrentHashMap<Object, Long> accessTimes = new ConcurrentHashMap<>();

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear()
    {
        super.clear();

        accessTimes.clear();

        updateWatcher();
    }

    private void recordAccess( Object key )
    {

        if( key == null )
        {
            return;
        }

        accessTimes.put( key, System.currentTimeMillis() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean containsKey( Object key )
    {
        if( key == null )
        {
            return false;
        }

        if( super.containsKey( key ) )
        {

            recordAccess( key );

            return true;

        }

        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public V get( Object key )
    {
        if( key == null )
        {
            return null;
        }

        // Only keys already tracked are refreshed, so a miss does not add a time entry for a key
        // with no value.
        if( accessTimes.containsKey( key ) ) // no need  to update accessitme if there is no value
        {
            recordAccess( key );
        }

        return super.get( key );
    }

    /**
     * Fetches a value but does not update the access time.
     *
     * @param key which value
     * @return the value or null. Does NOT update the time.
     */
    public V getRaw( Object key )
    {
        // Lets callers look at a value without extending its lifetime.
        return super.get( key );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public V put( K key, V value )
    {
        // A null key is ignored and null is returned, instead of the exception ConcurrentHashMap
        // would throw.
        if( key == null )
        {
            return null;
        }

        // The time must be recorded before updateWatcher, which starts the watcher only when
        // accessTimes is non-empty.
        recordAccess( key );

        updateWatcher();

        return super.put( key, value );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void putAll( Map<? extends K, ? extends V> m )
    {

        m.keySet().stream().forEach( k -> recordAccess( k ) );

        updateWatcher();

        super.putAll( m );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public V remove( Object key )
    {
        if( key == null )
        {
            return null;
        }

        accessTimes.remove( key );

        updateWatcher();

        return super.remove( key );
    }

    /**
     * Test if an element with the given key and value should be removed from this Map if it timed out.
     *
     * @param key the key
     * @param value the value
     * @return the filter result
     */
    protected boolean shouldEvict( K key, V value )
    {
        // Returning false keeps an expired entry. It stays in accessTimes and is tested again on
        // every later pass.
        return true;
    }

    private TimeoutWatcher watcher;

    /**
     * Synchronized so concurrent puts and removes cannot start two watchers. Evictions by the
     * watcher do not call this, so after it removes the last entry the thread keeps running until
     * the next remove or clear.
     */
    private synchronized void updateWatcher()
    {
        if( accessTimes.size() > 0 )

        {

            if( watcher == null )
            {
                watcher = new TimeoutWatcher();
                Thread thread = new Thread( watcher );
                thread.setDaemon( true );
                thread.setName( "Timeout watcher" );
                thread.start();
            }

        }
        else if( watcher != null ) // no elements -> stop
        {
            watcher.stop();
            watcher = null;

        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void finalize() throws Throwable
    {
        if( watcher != null )
        {
            watcher.stop();
        }
    }

    private class TimeoutWatcher implements Runnable
    {

        private boolean running = true;

        private Object lock = new Object();

        @Override
        public void run()
        {
            synchronized( lock )
            {
                while( running )
                {

                    try
                    {
                        // The check interval is clamped to 100..15000 ms. With a 30 minute timeout
                        // it checks every 15 s, so an entry can outlive its timeout by up to that
                        // much.
                        lock.wait( Math.max( 100, Math.min( 15000, getTimeoutMillis() ) ) );
                    }
                    catch( InterruptedException e )
                    {
                        break; // stop
                    }

                    // stop() clears the flag and notifies, so after waking the loop exits without
                    // scanning.
                    if( !running )
                    {
                        break;
                    }

                    if( accessTimes.size() > 0 )
                    {

                        SessionLocal.allRemoveThreadFromSession();

                        long now = System.currentTimeMillis();
                        // Entries last accessed before this moment have timed out.
                        long timeoutAt = now - getTimeoutMillis();

                        Iterator<Entry<Object, Long>> iterator = accessTimes.entrySet().iterator();
                        while( iterator.hasNext() )
                        {
                            Entry<Object, Long> entry = iterator.next();

                            if( entry.getValue() < timeoutAt ) // yes timeout
                            {

                                // remove if shouldEvict
                                if( shouldEvict( (K)entry.getKey(), TimeoutConcurrentMap.super.get( entry.getKey() ) ) )
                                {
                                    TimeoutConcurrentMap.super.remove( entry.getKey() );
                                    iterator.remove();
                                }

                            }

                        }

                    }

                }

            }

        }

        /**
         * Stops the watcher.
         */
        public void stop()
        {
            running = false;
            // The scan runs while holding the lock, so this waits for a running scan to finish
            // before waking the watcher.
            synchronized( lock )
            {
                lock.notifyAll();
            }
        }

    }

}

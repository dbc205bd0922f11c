package com.inet.report.cache;

import com.inet.lib.collections.ObjectList;
import com.inet.logging.LogId;
import com.inet.report.ReportEngine3;
import com.inet.report.ReportException2;
import com.inet.report.ReportHelper;
import com.inet.report.ReportPropertyConfigurer;

import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 * The MemoryCache is a cache that runs the reports in memory and uses no disk cache.
 * If the cache entry times out, the job will be removed from the entry.
 *
 */
class MemoryCache extends AbstractPageCache {

    /**
     * Also serves as writerThread of this cache. It keeps contents reachable through its hard
     * reference ring.
     */
    private final MemoryCacheTimeoutThread timeoutThread;

    /**
     * Create a memory cache and start its timeout thread.
     *
     */
    MemoryCache()
    {
        super();

        if( ReportHelper.isInfo() )
        {
            ReportHelper.info( "[MemoryCache]init" );
        }
        // The writerThread created by the super constructor is waited for and then replaced by the
        // timeout thread.
        ReportHelper.waitForThread( writerThread );
        timeoutThread = new MemoryCacheTimeoutThread();
        writerThread = timeoutThread; // the timeout thread takes the place of the writer thread
        // Daemon, so it does not keep the JVM alive.
        writerThread.setDaemon( true );
        writerThread.start();
    }

    @Override
    void touch2( ReportCacheKey key )
    {
        CacheEntry entry = getEntry( key );
        if( entry != null )
        {
            entry.touch();
        }
    }

    @Override
    public byte[] getData( ReportCacheKey key, int page, int generation )
        throws PageOutOfRangeException, CacheKeyNotFoundException, ReportException2
    {
        //get the entry to access its content
        CacheEntry entry;
        // getContent is called under ReportCache.lock before the page is read. Its result is not
        // kept.
        synchronized( ReportCache.lock )
        {
            entry = getEntry( key );
            if( entry != null )
            {
                entry.getContent();
            }
        }
        byte[] data = super.getData( key, page, generation );

        entry = null;
        return data;
    }

    @Override
    public ReportCacheKey open( Properties properties, ReportPropertyConfigurer conf, CacheReportFactory factory,
            Object callbackHandler )
        throws ReportException2
    {
        ReportCacheKey key = null;
        try
        {
            key = open2( properties, conf, factory, callbackHandler );

            //run engine, if it is not running and there is no report in the cache
            CacheEntry entry = null;
            // One semaphore object per key. Its monitor makes the exists check and the engine
            // start atomic for that key, so concurrent opens start at most one engine. It is
            // released in finally, so a failure does not leave it held.
            Object lockObject = ReportCacheKey.acquireSemaphore( key );
            try
            {
                // --- Entry not in the cache.
                // ------------------------------------------------
                synchronized( lockObject )
                {
                    // entry not in Cache, start the job!!
                    if( !exists2( key ) )
                    {
                        // Delete the cache before starting.
                        if( getEntry( key ) != null )
                        {
                            // An entry without content is dropped first, so startEngine creates a
                            // fresh one.
                            dropEntry( key );
                        }
                        entry = startEngine( key, properties, conf, factory, callbackHandler );
                    }
                }
            }
            finally
            {
                ReportCacheKey.releaseSemaphore( key );
            }
            if( entry == null )
            {
                entry = getEntry( key );
            }
            if( entry != null )
            {
                // The hard reference keeps the content reachable for two to three ring rotations.
                // With 3 slots and 5 s between rotations, that is 10 to 15 seconds after the open.
                timeoutThread.addHardRef( entry.getContent() );
            }
            else
            {
                if( ReportHelper.isDebug() )
                {
                    ReportHelper.debug( "CacheEntry is null in getKey()" );
                }
            }
        }
        catch( ReportException2 e )
        {
            // On failure, the entry for the key is dropped before the exception is passed on.
            dropEntry( key );
            throw e;
        }
        return key;
    }

    @Override
    public void store( ReportCacheKey key )
    {
        CacheEntry entry;
        synchronized( ReportCache.lock )
        {
            entry = getEntry( key );
        }
        if( entry != null )
        {
            // A locked entry blocks removeEntry until evict unlocks it.
            entry.locked = true;
        }
        touch2( key );
    }

    @Override
    public void evict( ReportCacheKey key )
    {
        CacheEntry entry;
        synchronized( ReportCache.lock )
        {
            entry = getEntry( key );
        }
        if( entry != null )
        {
            entry.locked = false;
        }
        touch2( key );
    }

    /**
     * No-op here: the locked flag changes only through store and evict.
     */
    @Override
    void setLocked( CacheEntry entry, boolean locked )
    {
        // locked can not be restored
    }

    @Override
    public boolean exists2( ReportCacheKey key )
    {
        //return true if the entry has a content
        CacheEntry entry;
        synchronized( ReportCache.lock )
        {
            entry = getEntry( key );
        }
        if( entry != null )
        {
            // Each check also refreshes the hard reference.
            timeoutThread.addHardRef( entry.getContent() );
            return entry.getContent() != null;
        }
        return false;
    }

    @Override
    public ReportCacheKey[] getKeys()
    {
        //read keys
        ObjectList keys = new ObjectList();
        // Copies the keys into an array snapshot.
        Iterator iter = keyIterator();
        while( iter.hasNext() )
        {
            keys.addElement( iter.next() );
        }

        //create result array
        ReportCacheKey[] ret = new ReportCacheKey[keys.size()];
        for( int i = 0; i < ret.length; i++ )
        {
            ret[i] = (ReportCacheKey)keys.elementAt( i );
        }
        return ret;
    }

    /**
     * remove the state from the cache if the corresponding engine has to be killed.
     * Also remove the key.
     */
    @Override
    public void removeEntry( CacheEntry e, boolean waitForEngine )
    {
        if( e != null )
        {
            // first wait for a entry to become unlocked
            while( e.locked )
            {
                // Polls in 20 ms steps while the entry is locked, ignoring interrupts. A key
                // locked by store and never evicted therefore blocks the caller, including the
                // timeout thread.
                try
                {
                    Thread.sleep( 20 );
                }
                catch( InterruptedException ex )
                {
                }
            }

            // detach the engine from the entry
            ReportEngine3 engine = e.getJob();
            if( engine != null )
            {
                engine.setTitle( "MemoryCache.deleteReport" );
                // The engine is detached first, and one second passes before the key is dropped.
                e.setJob( (ReportEngine3)null );

                try
                {
                    Thread.sleep( 1000 );
                }
                catch( InterruptedException ex )
                {
                    // ignore
                }
            }
            dropEntry( e.getKey() );
            e.setState( 4 );
        }
    }

    /**
     * Nothing is stored on disk, so there is nothing to delete.
     *
     * @param pName
     * @throws ReportException2
     */
    @Override
    void deleteFromStore( String pName ) throws ReportException2
    {
    }

    @Override
    boolean isValid()
    {
        return true;
    }

    class MemoryCacheTimeoutThread extends Thread {
        /**
         * Three slots, rotated every 5 s by run.
         */
        HardReferenceRing hardRefRing = new HardReferenceRing( 3 );

        MemoryCacheTimeoutThread()
        {
            super( "MemoryCacheTimeoutThread" );
            setPriority( Thread.NORM_PRIORITY );
        }

        void addHardRef( CacheContent hardRef )
        {
            hardRefRing.add3( hardRef );
        }

        /**
         * sleep and loop for timed out entries.
         */
        @Override
        public void run()
        {
            LogId.setID( "MeTime" );

            while( true )
            {
                try
                {
                    // wait for wakeup. All data will be checked.
                    sleep( 5000 );
                }
                catch( InterruptedException e )
                {
                    break;
                }

                // Rotating first clears the oldest slot, which releases references added about 10
                // to 15 seconds ago.
                hardRefRing.rotate();

                Iterator iter = keyIterator();
                while( iter.hasNext() )
                {
                    ReportCacheKey key = (ReportCacheKey)iter.next();
                    CacheEntry entry = getEntry( key );

                    //remove expired entries
                    if( CacheSettings.getTimeoutMillis() > 0 && entry != null
                            && entry.isExpired( CacheSettings.getTimeoutMillis() ) )
                    {
                        if( ReportHelper.isDebug() )
                        {
                            ReportHelper.debug( "EngineCacheTimeout expired for " + key );
                        }
                        // A timeout of 0 or less disables expiry. removeEntry waits until the
                        // entry is unlocked, so a locked entry holds up this loop.
                        removeEntry( entry, false );
                    }
                }
            }
        }

        /**
         * Holds hard references in a ring of slots; each rotation clears the next slot.
         */
        class HardReferenceRing {
            private final Vector[] slots;

            private int slotIndex;

            /**
             * @param size
             *            the number of slots, at least 1
             */
            public HardReferenceRing( int size )
            {
                super();
                // Sizes below 1 are raised to 1, so there is always a current slot.
                if( size < 1 )
                {
                    size = 1;
                }
                slots = new Vector[size];
                for( int i = 0; i < slots.length; i++ )
                {
                    slots[i] = new Vector<>();
                }
            }

            /** Move to the next slot and clear it. */
            synchronized void rotate()
            {
                // Wraps around: with 3 slots, index 2 moves to 0.
                int index = slotIndex == slots.length - 1 ? 0 : slotIndex + 1;
                Vector slot = slots[index];
                if( ReportHelper.isDebug() && slot.size() > 0 )
                {
                    ReportHelper.debug( "Clean hard references: " + slot.size() );
                }
                slot.clear();
                slotIndex = index;
            }

            /** Add a hard reference to the current slot. */
            synchronized void add3( CacheContent hardRef )
            {
                // Synchronized with rotate, so an add cannot interleave with clearing a slot.
                slots[slotIndex].add( hardRef );
            }
        }
    }

}

/*
 * Serves page bytes, page counts and font counts for a cached report, blocking the caller until
 * rendering has produced what is asked for or a timeout runs out. Each read first checks that the
 * key exists and then asks waitForPage. If that does not settle it, the caller waits on a CacheKey
 * monitor in 5-second steps until the page or the report is available, and the page bytes are then
 * looked up through getStoredPage, the in-memory content or the store. Most successful reads call
 * touch2 to mark the entry as recently used. Locking, recency, removal and store deletion are left
 * to subclasses through the abstract methods.
 */
package com.inet.report.cache;

import com.inet.lib.core.OS;
import com.inet.report.ReportException2;
import com.inet.report.ReportExceptions;
import com.inet.report.ReportHelper;
import com.inet.report.error.ErrorCode;

import java.util.Iterator;

/**
 * Abstract implementation of a report cache, maintaining entries and its state.
 */
abstract class AbstractPageCache extends ReportCache {

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getData( ReportCacheKey requestedKey, int pageNumber, int timeoutInMilliSeconds )
            throws PageOutOfRangeException, CacheKeyNotFoundException, ReportException2 {

        // Existence is checked before the timeout argument, so an unknown key raises
        // CacheKeyNotFoundException even when the timeout is negative.
        if( !exists2( requestedKey ) ) {
            throw new CacheKeyNotFoundException( requestedKey );
        }
        if( timeoutInMilliSeconds < 0 ) {
            throw new IllegalArgumentException( "Illegal timeout value: " + timeoutInMilliSeconds );
        }

        byte[] data = null;

        // The key pairs the report key with the page number and serves as the monitor that the
        // loop below waits on.
        CacheKey key = new CacheKey( requestedKey, pageNumber );

        // When waitForPage returns true the page is expected to be rendered, so a null from
        // getStoredPage means the page number lies beyond the report and is reported as out of
        // range.
        if( waitForPage( key ) ) {
            data = getStoredPage( requestedKey, pageNumber );
            if( data == null ) {
                throw new PageOutOfRangeException( pageNumber, getTotalPages( requestedKey ) );
            }
        } else {
            // check again for data;
            data = getStoredPage( requestedKey, pageNumber );
            if( data == null ) {
                // A timeout of 0 means no limit. For example, a timeout of 3000 at time T gives a
                // deadline of T+3000, which is checked before each wait.
                final long endTime = timeoutInMilliSeconds == 0
                        ? Long.MAX_VALUE
                        : System.currentTimeMillis() + timeoutInMilliSeconds;
                // Each pass waits at most 5 seconds, so the deadline is checked at least that
                // often. An interrupt is swallowed and only starts another pass; it does not end
                // the wait.
                while( !key.isAvailable() ) {
                    if( endTime < System.currentTimeMillis() ) {
                        throw ReportExceptions.create( ErrorCode.Timeout, requestedKey );
                    }
                    try {
                        synchronized( key ) {
                            if( ReportHelper.isDebug() ) {
                                ReportHelper.debug( "[Cache]getPageAndWait waiting further 5s until rendering is finished, page:"
                                                            + pageNumber
                                                            + " - "
                                                            + requestedKey );
                            }
                            // Object.wait requires holding the key's monitor, which is why it sits
                            // inside the synchronized block.
                            key.wait( 5000L );
                        }
                    } catch( InterruptedException ignore ) {
                    }
                }
                CacheEntry entry = getEntry( requestedKey );
                CacheContent parent = entry.getContent();
                if( parent != null ) {
                    // When succeeded is set, the content holds an error message rather than pages.
                    // A single-page content is returned as that message; otherwise fixed
                    // placeholder text is returned.
                    if( entry.succeeded ) {
                        // return cached error message
                        if( parent.getPageCount() == 1 ) {
                            return parent.getData( 1 );
                        }
                        String errorText = "Error. Errormessage is not available.";
                        // getBytes uses the platform default charset. This early return, like the
                        // one above it, skips touch2.
                        return errorText.getBytes();
                    } else {
                        try {
                            // An IndexOutOfBoundsException here means the page is not held in
                            // memory. The store is then tried, and only if it also has nothing is
                            // the page reported as out of range against the in-memory page count.
                            data = parent.getData( pageNumber );
                        } catch( IndexOutOfBoundsException exc ) {
                            if( store != null ) {
                                data = store.readPage( requestedKey, pageNumber );
                            }
                            if( data == null ) {
                                throw new PageOutOfRangeException( pageNumber, parent.getPageCount() );
                            }
                        }
                    }
                }
                // EMPTY_DATA is compared by reference. Both a placeholder array and a missing page
                // get one store read before the final null check fails.
                if( ( data == null || data == AbstractPageCache.EMPTY_DATA ) && store != null ) {
                    data = store.readPage( requestedKey, pageNumber );
                }
            }
        }
        // Reached on every path that did not return or throw earlier, so a successful read
        // refreshes the entry's recency.
        touch2( requestedKey );
        if( data == null ) {
            throw new PageOutOfRangeException( pageNumber, getTotalPages( requestedKey ) );
        }
        return data;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPageCount( ReportCacheKey requestedKey, int timeoutInMilliSeconds )
            throws CacheKeyNotFoundException, ReportException2 {
        if( !exists2( requestedKey ) ) {
            throw new CacheKeyNotFoundException( requestedKey );
        }

        if( timeoutInMilliSeconds < 0 ) {
            throw new IllegalArgumentException( "Illegal timeout value: " + timeoutInMilliSeconds );
        }

        // A report that is already done answers at once, without building a key or waiting.
        if( isDone( requestedKey ) ) {
            touch2( requestedKey );
            return getTotalPages( requestedKey );
        }

        final long endTime = timeoutInMilliSeconds == 0
                ? Long.MAX_VALUE
                : System.currentTimeMillis() + timeoutInMilliSeconds;
        // Page 0 stands in for the whole report. The result of waitForPage is ignored, and isDone
        // alone decides when the loop ends.
        CacheKey key = new CacheKey( requestedKey, 0 );
        waitForPage( key );

        while( !isDone( requestedKey ) ) {
            if( endTime < System.currentTimeMillis() ) {
                throw ReportExceptions.create( ErrorCode.Timeout, requestedKey );
            }
            try {
                synchronized( key ) {
                    if( ReportHelper.isDebug() ) {
                        ReportHelper.debug( "[Cache]getPageCountAndWait waiting further 5s until rendering is finished. - "
                                                    + requestedKey );
                    }
                    key.wait( 5000L );
                }
            } catch( InterruptedException ignore ) {
            }
        }

        touch2( requestedKey );
        return getTotalPages( requestedKey );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getFontCount( ReportCacheKey requestedKey, int timeoutInMilliSeconds )
            throws CacheKeyNotFoundException, ReportException2 {
        if( !exists2( requestedKey ) ) {
            throw new CacheKeyNotFoundException( requestedKey );
        }

        if( timeoutInMilliSeconds < 0 ) {
            throw new IllegalArgumentException( "Illegal timeout value: " + timeoutInMilliSeconds );
        }

        // Unlike getData and getPageCount, the whole wait loop, touch2 and the final count run
        // while holding the key's monitor. wait releases the monitor during each pause.
        CacheKey key = new CacheKey( requestedKey, 0 );
        synchronized( key ) {
            if( !waitForPage( key ) ) {
                final long endTime = timeoutInMilliSeconds == 0
                        ? Long.MAX_VALUE
                        : System.currentTimeMillis() + timeoutInMilliSeconds;
                while( !isDone( requestedKey ) ) {
                    if( endTime < System.currentTimeMillis() ) {
                        throw ReportExceptions.create( ErrorCode.Timeout, requestedKey );
                    }
                    try {
                        if( ReportHelper.isDebug() ) {
                            ReportHelper.debug( "[Cache]getTotalPageSizeAndWait waiting until rendering is finished. - "
                                                        + requestedKey );
                        }
                        key.wait( 5000L );
                    } catch( InterruptedException ignore ) {
                    }
                }
            }
            touch2( requestedKey );
            // This returns getLoadedPages, not getTotalPages.
            return getLoadedPages( requestedKey );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCached( ReportCacheKey key ) throws CacheKeyNotFoundException, ReportException2 {
        CacheEntry cacheEntry = getEntry( key );
        if( cacheEntry == null ) {
            return false;
        }
        // Only state 5 counts as cached; a missing entry gives false.
        int state = cacheEntry.getState();
        return state == 5;
    }

    /**
     * Gets the page data from memory or from the store.
     *
     * @param key the report key
     * @param pageNumber the page number
     * @return the page data or null if the page is not yet rendered
     * @throws PageOutOfRangeException if the report is finished and the page does not exist
     * @throws CacheKeyNotFoundException Cache exceptions
     * @throws ReportException2 Cache exceptions
     */
    final byte[] getStoredPage( ReportCacheKey key, int pageNumber )
            throws PageOutOfRangeException, CacheKeyNotFoundException, ReportException2 {
        // wait until entry is visible
        byte[] data = null;
        CacheEntry cacheEntry = getEntry( key );
        // While the entry is in state 3, this polls every 100 ms with no timeout. Interrupts are
        // logged and polling goes on.
        while( cacheEntry.getState() == 3 ) {
            try {
                Thread.sleep( 100 );
            } catch( InterruptedException e ) {
                ReportHelper.printStackTrace( e );
            }
        }
        CacheContent parent = cacheEntry.getContent();
        if( parent != null ) {
            // Same error-message rule as in getData, except that the single page is read with
            // getPageData rather than getData.
            if( cacheEntry.succeeded ) {
                // return cached error message
                if( ReportHelper.isDebug() ) {
                    ReportHelper.debug( "[Cache] getPage: return errorMsg" );
                }
                if( parent.getPageCount() == 1 ) {
                    return parent.getPageData( 1 );
                }
                String errorText = "Error. Errormessage is not available.";
                return errorText.getBytes();
            }
            // hasData guards getData. A null or EMPTY_DATA result falls through to the checks
            // below instead of being returned.
            if( parent.hasData( pageNumber ) ) {
                data = parent.getData( pageNumber );
                if( data != AbstractPageCache.EMPTY_DATA && data != null ) {
                    return data;
                }
            }
        }
        // A page the entry does not yet have returns null while rendering continues, and getData
        // then keeps waiting. Once the entry is finished, the same case is out of range against
        // totalPages.
        if( !cacheEntry.hasPage( pageNumber ) ) {
            if( cacheEntry.isFinished() ) {
                if( ReportHelper.isDebug() ) {
                    ReportHelper.debug( "[Cache] Exception in getPage() page:" + pageNumber + ",  rendered pages:"
                                                + cacheEntry.totalPages );
                }
                throw new PageOutOfRangeException( pageNumber, cacheEntry.totalPages );
            }
            if( ReportHelper.isDebug() ) {
                ReportHelper.debug( "[Cache]Page not yet rendered. page: " + pageNumber + ",  rendPages: "
                                            + cacheEntry.totalPages );
            }
            return null;
        }

        // A page read from the store is put back into the in-memory content so the next request is
        // served from memory. If the entry has no content yet, content is created via createEntry
        // and attached to it first.
        if( store != null ) {
            data = store.readPage( key, pageNumber );
            if( data != null ) {
                if( parent == null ) {
                    parent = store.createEntry( key ).getContent();
                    getEntry( key ).setContent( parent );
                }
                parent.putData( data, pageNumber );
                return data;
            }
        }

        // Reaching this point means the entry claims the page but neither memory nor the store
        // returned it. The debug output dumps the entry, the number of writers and the write
        // buffer.
        if( ReportHelper.isDebug() ) {
            ReportHelper.debug( "[Cache] Exception in getPage(). data == null. no page found in store or in memory."
                                        + " report is finished. "
                                        + pageNumber
                                        + " "
                                        + parent
                                        + " "
                                        + store );
            ReportHelper.debug( key );
            if( store != null ) {
                ReportHelper.debug( "[Cache] "
                                            + store.readPage( key, pageNumber )
                                            + " "
                                            + ( parent == null ? "false" : parent.hasData( pageNumber ) + "-"
                                                    + parent.getPageCount() ) );
                ReportHelper.debug( "[Cache] " + getEntry( key ) );
                ReportHelper.debug( "[Cache] Writers:" + PageWriter.writers.size() );
                PageWriter.writeBuffer.dump();
            }
        }
        throw new PageOutOfRangeException( pageNumber, cacheEntry.totalPages );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void delete( String reportName ) throws ReportException2 {
        if( OS.isWindows() ) {
            // On Windows the name is lower-cased before it is compared with equals against each
            // entry's report name.
            reportName = reportName.toLowerCase();
        }
        if( ReportHelper.isDebug() ) {
            ReportHelper.debug( "[Cache] start delete report: " + reportName );
        }

        // remove all report entries
        Iterator<CacheEntry> iter = entryIterator();
        while( iter.hasNext() ) {
            CacheEntry entry = iter.next();
            if( entry.getKey().getReportName().equals( reportName ) ) {
                // force is false, so removal of locked entries is left to the subclass's rules.
                // The store is cleared after all in-memory entries are handled.
                removeEntry( entry, false );
            }
        }
        deleteFromStore( reportName );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeEntry( final ReportCacheKey key ) throws ReportException2 {
        CacheEntry entry = getEntry( key );
        // An unknown key is ignored silently rather than raising CacheKeyNotFoundException.
        if( entry != null ) {
            removeEntry( entry, false );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void store( ReportCacheKey key ) throws ReportException2, CacheKeyNotFoundException {
        if( !exists2( key ) ) {
            throw new CacheKeyNotFoundException( key );
        }
        CacheEntry entry = getEntry( key );
        // The flag is set on the entry itself before setLocked lets the subclass apply the lock.
        // touch2 then refreshes the entry's recency.
        entry.locked = true;
        setLocked( entry, true );
        touch2( key );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void evict( ReportCacheKey key ) throws CacheKeyNotFoundException, ReportException2 {
        if( !exists2( key ) ) {
            throw new CacheKeyNotFoundException( key );
        }
        CacheEntry entry = getEntry( key );
        if( entry != null ) {
            // Evicting only clears the lock, through the flag and setLocked(false). Actual removal
            // depends on the subclass.
            entry.locked = false;
        }
        setLocked( entry, false );
        touch2( key );
    }

    /**
     * Either lock or unlock a cache entry.
     *
     * @param cacheEntry the entry to lock
     * @param locked true if the entry needs to get locked, false if it should get unlocked.
     * @throws ReportException2 Cache exceptions
     */
    abstract void setLocked( CacheEntry cacheEntry, boolean locked ) throws ReportException2;

    /**
     * Set the given key to the last recently used position.
     *
     * @param key the key that has been accessed
     */
    abstract void touch2( ReportCacheKey key );

    /**
     * Remove the given cache entry.
     *
     * @param entry the list entry for that the content should be removed.
     * @param force true if the entry should be removed in any case even if being locked
     * @throws ReportException2 Cache exceptions
     */
    abstract void removeEntry( CacheEntry entry, boolean force ) throws ReportException2;

    /**
     * Delete all entries for the given report from any store.
     *
     * @param reportName the report name which entries should be removed.
     * @throws ReportException2 Cache exceptions
     */
    abstract void deleteFromStore( String reportName ) throws ReportException2;

}

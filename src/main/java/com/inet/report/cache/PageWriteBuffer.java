package com.inet.report.cache;

import com.inet.report.ReportHelper;

import java.util.Arrays;

/**
 * A ring buffer for pages to be written into store.
 * <p>
 * Every pending page of a {@link CacheEntry} which data are not yet written to the record store
 * is hold by an entry of this class until a writer takes it.
 */
class PageWriteBuffer {
    /**
     * Fixed at ten slots. Producers block in add while all slots are full.
     */
    private static final int SIZE = 10;

    private BufferedPage[] slots = new BufferedPage[SIZE];

    /**
     * writeIndex is the next slot to fill and readIndex the next slot to take. Both wrap at SIZE,
     * and a null slot is free.
     */
    private int writeIndex;

    private int readIndex;

    /**
     * Add an entry into buffer if free or enter wait state until buffer has free slots.
     *
     * @param cacheEntry the current entry
     * @param cacheData the data
     * @param pageNumber the page number
     * @param state current state
     * @throws NullPointerException NPE
     */
    void add( CacheEntry cacheEntry, byte[] cacheData, int pageNumber, int state ) throws NullPointerException {
        // The page is built outside the try, so a null page or entry throws NullPointerException
        // to the caller instead of being logged.
        BufferedPage pageData = new BufferedPage( cacheEntry, cacheData, pageNumber, state );
        try {
            // The entry is marked not ready before this call blocks waiting for a free slot.
            cacheEntry.ready = false;
            synchronized( this ) {
                // An interrupt is logged and the wait resumes, so add never gives up on a full
                // buffer.
                while( slots[writeIndex] != null ) {
                    try {
                        wait();
                    } catch( InterruptedException ie ) {
                        ReportHelper.error( ie );
                    }
                }

                slots[writeIndex] = pageData;
                writeIndex++;
                if( writeIndex >= slots.length ) {
                    writeIndex = 0;
                }
                // Wakes a writer blocked in take.
                notifyAll();
            }
        } catch( Throwable e ) {
            // Any other failure is logged, and the page is dropped.
            ReportHelper.printStackTrace( e );
        }
    }

    /**
     * Remove the first buffered page and free up the slot in buffer.
     *
     * @return The first slot.
     */
    BufferedPage take() {
        synchronized( this ) {
            // Returns null once the thread is interrupted, either through the flag or through
            // InterruptedException.
            while( !Thread.currentThread().isInterrupted() ) {
                BufferedPage pd = slots[readIndex];
                if( pd != null ) {
                    slots[readIndex] = null;
                    readIndex++;
                    if( readIndex >= SIZE ) {
                        readIndex = 0;
                    }
                    // Wakes producers blocked in add. A cancelled page still frees its slot and is
                    // skipped.
                    notifyAll();
                    if( pd.getState() == PageWriter.STATE_CANCELLED ) {
                        continue;
                    }
                    return pd;
                }
                try {
                    wait();
                } catch( InterruptedException ie ) {
                    break;
                }
            }
        }
        return null;
    }

    /**
     * Return the page if the write is pending and the pages are still cached in buffer and not yet
     * been written to store. Else null.
     *
     * @param key requested key
     * @param page the page
     * @return the data or null
     */
    byte[] findBufferedPage( ReportCacheKey key, int page ) {
        synchronized( this ) {
            // Scans backwards from writeIndex, newest first. With writeIndex 3, the order is 3, 2,
            // 1, 0, 9 ... 4, so the newest pending copy of a page wins.
            int pos = writeIndex;
            for( int i = 0; i < SIZE; i++ ) {
                if( pos < 0 ) {
                    pos = SIZE - 1;
                }
                BufferedPage pageData = slots[pos--];
                if( pageData != null
                        && pageData.getIndex() == page
                        && pageData.getState() == PageWriter.STATE_PENDING
                        && pageData.getEntry().getKey().equals( key ) ) {
                    byte[] data = pageData.getData();
                    if( ReportHelper.isDebug() ) {
                        ReportHelper.debug( "[Writer]get page from buffer :" + page + "  data size: " + data.length );
                    }
                    return data;
                }
            }
        }
        return null;
    }

    /**
     * @param key the report key
     * @return the entry of the first pending slot for the given report.
     */
    CacheEntry findPendingEntry( ReportCacheKey key ) {
        synchronized( this ) {
            // Scans in slot order, not ring order, so "first" means the lowest slot position.
            for( int i = 0; i < SIZE; i++ ) {
                BufferedPage pageData = slots[i];
                if( pageData != null
                        && pageData.getState() == PageWriter.STATE_PENDING
                        && pageData.getEntry().getKey().equals( key ) ) {
                    return pageData.entry;
                }
            }
        }
        return null;
    }

    /**
     * Cancel all buffered pages of the given report.
     *
     * @param key the report key to delete
     */
    void cancelPending( ReportCacheKey key ) {
        synchronized( this ) {
            for( int i = 0; i < SIZE; i++ ) {
                BufferedPage pageData = slots[i];
                if( pageData != null
                        && pageData.getEntry().getKey().equals( key ) ) {
                    // Cancelled pages keep their slot until take removes and skips them.
                    pageData.cancel();
                }
            }
        }
    }

    /**
     * Clear the buffer.
     */
    void clear() {
        synchronized( this ) {
            // Drops pages without cancelling them and wakes both waiting producers and waiting
            // writers.
            Arrays.fill( slots, null );
            readIndex = 0;
            writeIndex = 0;
            notifyAll();
        }
    }

    /**
     * Dump the buffer into trace.
     */
    void dump() {
        synchronized( this ) {
            if( ReportHelper.isDebug() ) {
                ReportHelper.debug( "Writer Buffer: " + writeIndex );
                for( int i = 0; i < SIZE; i++ ) {
                    BufferedPage pageData = slots[i];
                    if( pageData == null ) {
                        ReportHelper.debug( "\tnull" );
                    } else {
                        ReportHelper.debug( "\tPage: "
                                                    + pageData.getIndex()
                                                    + " State: "
                                                    + pageData.getState()
                                                    + "  "
                                                    + pageData.getEntry().getKey() );
                    }

                }
            }
        }
    }

    /**
     * Class that wraps the data for a buffered pending page.
     */
    static class BufferedPage {

        private final CacheEntry entry;

        private final byte[] data;

        private final int index;

        private int state;

        /**
         * Constructor.
         *
         * @param cacheEntry the current cache entry
         * @param pageData the page data
         * @param page the page
         * @param startState current state
         */
        BufferedPage( CacheEntry cacheEntry, byte[] pageData, int page, int startState ) {
            // Nulls are rejected here, so every slot in the buffer holds data and an entry.
            if( pageData == null ) {
                throw new NullPointerException( "[Writer]cache data is null" );
            }
            if( cacheEntry == null ) {
                throw new NullPointerException( "[Writer]cacheEntry is null" );
            }
            this.entry = cacheEntry;
            this.data = pageData;
            this.index = page;
            this.state = startState;
        }

        /**
         * @return the page data.
         */
        public byte[] getData() {
            return data;
        }

        /**
         * @return the cache entry.
         */
        public CacheEntry getEntry() {
            return entry;
        }

        /**
         * @return the index.
         */
        public int getIndex() {
            return index;
        }

        /**
         * @return the state current state
         */
        public int getState() {
            return state;
        }

        /**
         * Cancel this page. After this it will be skipped by writer.
         */
        public void cancel() {
            this.state = PageWriter.STATE_CANCELLED;
        }

    }
}

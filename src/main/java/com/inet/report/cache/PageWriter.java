package com.inet.report.cache;

import com.inet.report.ReportException2;
import com.inet.report.ReportHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A class, implementing a thread that writes pages into the cache store. To be used as base class
 * by cache implementations in order to write data on a different thread.
 */
public abstract class PageWriter implements Runnable {

    /**
     * A single buffer is shared by all writers, and every enqueue goes into it.
     */
    static final PageWriteBuffer writeBuffer = new PageWriteBuffer();

    /**
     * Pending is 0, done is -1, cancelled is -2. Only pending pages are served from the buffer.
     */
    static final int STATE_PENDING = 0;

    /**
     * Marks a write (past or present) as successfully done.
     */
    static final int STATE_DONE = -1;

    /**
     * Marks a write (past or present) as cancelled.
     */
    static final int STATE_CANCELLED = -2;

    private Thread thread;

    /** This list of all writers is used to destroy all writer. */
    final static List<PageWriter> writers = Collections.synchronizedList( new ArrayList<PageWriter>() );

    /**
     * Constructor.
     */
    PageWriter() {
        // Every writer registers itself on construction and stays listed until stopAllWriters
        // removes it.
        writers.add( this );
    }

    /**
     * @return the thread name.
     */
    abstract String getThreadName();

    /**
     * Starts the writer thread.
     */
    public synchronized void start() {
        // The thread is created only once. A second start call hands the same Thread to
        // Thread.start, which throws IllegalThreadStateException.
        if( thread == null ) {
            thread = new Thread( this, getThreadName() );
            thread.setPriority( Thread.NORM_PRIORITY );
            // A daemon writer does not keep the JVM alive.
            thread.setDaemon( true );
        }
        thread.start();
    }

    /**
     * Stops all writer thread.
     */
    static void stopAllWriters() {
        // Up to 1000 rounds, each interrupting every writer and then joining each for 10 ms. A
        // writer that never stops costs about 10 s in total.
        for( int i = 0; i < 1000; i++ ) {
            for( int t = 0; t < writers.size(); t++ ) {
                PageWriter writer = writers.get( t );
                Thread th = writer.thread;
                if( th != null ) {
                    th.interrupt();
                }
            }
            for( int t = 0; t < writers.size(); t++ ) {
                try {
                    PageWriter writer = writers.get( t );
                    Thread th = writer.thread;
                    if( th != null ) {
                        th.interrupt();
                        th.join( 10 );
                        if( !th.isAlive() ) {
                            // Removing by index shifts the list, so the next writer is skipped
                            // this round and handled in a later one.
                            writers.remove( writer );
                        }
                    } else {
                        writers.remove( writer );
                    }
                } catch( InterruptedException ex ) {
                    ReportHelper.error( ex );
                    // An interrupt of the calling thread stops at once, and the list is not
                    // cleared.
                    return;
                }
            }
        }
        if( writers.size() > 0 && ReportHelper.isError() ) {
            ReportHelper.error( "[Cache] Not all writers can be destroy. " + writers.size() );
        }
        // Writers still alive are dropped from the list as well.
        writers.clear();
    }

    /**
     * Adds a page to the write buffer.
     *
     * @param cacheEntry the target report entry to write into.
     * @param pageData the page data to be written
     * @param pageNumber the page number
     * @param state the current state is either {@code STATE_PENDING} for all pages that has not
     *            been (written) before or {@code STATE_CANCELLED} or {@code STATE_DONE}.
     * @throws NullPointerException if the page data or the entry is null
     */
    void enqueue( CacheEntry cacheEntry, byte[] pageData, int pageNumber, int state ) throws NullPointerException {
        writeBuffer.add( cacheEntry, pageData, pageNumber, state );
    }

    /**
     * Read page directly from record.
     *
     * @param key the report key
     * @param pageNumber the page number
     * @return the page data or null if no data has been found.
     */
    abstract byte[] readPage( ReportCacheKey key, int pageNumber );

    /**
     * Creates a cache entry for this key.
     *
     * @param key the report key
     * @return a new cache entry.
     * @throws ReportException2 Cache exceptions
     */
    abstract CacheEntry createEntry( ReportCacheKey key ) throws ReportException2;

    /**
     * Search for a cache entry of this report in the write buffer and in the pages currently
     * being written by the writers.
     *
     * @param key report key
     * @return the entry or null
     */
    CacheEntry findEntry( ReportCacheKey key ) {
        // active in write buffer
        CacheEntry cacheEntry = writeBuffer.findPendingEntry( key );
        if( cacheEntry != null ) {
            // Each successful lookup replaces the entry's content with a fresh CacheContent.
            cacheEntry.setContent( new CacheContent( cacheEntry, false ) );
            if( ReportHelper.isDebug() ) {
                ReportHelper.debug( "[Writer]CacheEntry from WriterBuffer: rp:" + cacheEntry.totalPages );
            }
            return cacheEntry;
        } else {
            // active in record
            for( int i = 0; i < writers.size(); i++ ) {
                PageWriter writer = writers.get( i );
                PageWriteBuffer.BufferedPage currentPage = writer.getCurrentSlot();
                // A slot currently being written counts only if it has not been cancelled.
                if( currentPage != null
                        && currentPage.getState() != STATE_CANCELLED
                        && currentPage.getEntry().getKey().equals( key ) ) {
                    CacheEntry entry = currentPage.getEntry();
                    entry.setContent( new CacheContent( entry, false ) );
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * @return the slot that is currently be written into the Record.
     */
    abstract PageWriteBuffer.BufferedPage getCurrentSlot();

    /**
     * Encode a string to byte array.
     *
     * @param text a string to encode
     * @return a byte array
     */
    static byte[] encodeUtf16( String text ) {
        // Two bytes per char, low byte first, with no byte-order mark. For example, "A" (0x41)
        // becomes 0x41, 0x00.
        byte[] result = new byte[2 * text.length()];
        for( int i = 0; i < text.length(); i++ ) {
            char ch = text.charAt( i );

            result[2 * i] = (byte) ch;
            result[2 * i + 1] = (byte) ( ch >> 8 );
        }
        return result;
    }

    /**
     * Decode a byte array into a string.
     *
     * @param text a byte array
     * @return a string
     */
    static String decodeUtf16( byte[] text ) {
        if( text == null ) {
            return "";
        }
        // An odd trailing byte is ignored. A null array decodes to an empty string.
        char chars[] = new char[text.length / 2];
        for( int i = 0; i < chars.length; i++ ) {
            chars[i] = (char) ( ( text[2 * i] & 0xFF ) + ( ( text[2 * i + 1] & 0xFF ) << 8 ) );
        }
        return new String( chars );
    }
}

package com.inet.report.cache;

import com.inet.logging.LogId;
import com.inet.lib.layout2.IoUtils;
import com.inet.report.ReportEngine3;
import com.inet.report.ReportHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

/**
 * Writer thread that drains the shared write buffer. Pages go to the key's cache directory as
 * cache<id>_<page>.dat, where id is the entry's index record id. Page 0 holds the final data table
 * and completes the entry.
 */
class DiskCacheWriter extends PageWriter implements Runnable {

    private final HDCache cache;

    /**
     * The data that the writer should write.
     */
    private byte[] data;

    /**
     * the index of the page the writer should write to disk.
     */
    private int pageIndex;

    /**
     * the state of the current request
     */
    private int state;

    /**
     * the entry of the page stored in data
     */
    private volatile CacheEntry entry;

    private PageWriteBuffer.BufferedPage request;

    private static int writerCount = 0;

    /**
     * Construct a DiskCacheWriter with a given Cache. <br>
     * The writer takes the requests from the static write buffer and stores them on disk.
     *
     * @param cache
     */
    public DiskCacheWriter( HDCache cache )
    {
        super();
        this.cache = cache;
        data = null;
        // -2 marks a request with nothing to write.
        state = -2;
    }

    @Override
    String getThreadName()
    {
        return "HD Writer";
    }

    /**
     * Take page buffers from the static write buffer and write them to disk.
     */
    @Override
    public void run()
    {

        LogId.begin( "HDWr", ++writerCount );
        ReportCacheKey key = null;
        for( ;; )
        {
            try
            {
                // Reset for every request, so readPage and the wait loop of other writers never
                // see the previous request.
                state = -2;
                entry = null;
                request = null;
                // Get a request.
                synchronized( writeBuffer )
                {
                    request = writeBuffer.take();
                }
                // A null request ends this writer thread.
                if( request == null )
                { // no more requests
                    return; // end
                }
                data = request.getData();
                state = request.getState();
                entry = request.getEntry();
                this.pageIndex = request.getIndex();
                key = entry.getKey();

                // -- Check the state
                // -----------------------------------------------------
                // handle exception state
                if( state == -1 )
                {
                    if( ReportHelper.isDebug() )
                    {
                        ReportHelper.debug( "[HDWriter] error message start" );
                    }
                    // State -1 carries the error information in data. A missing or empty payload
                    // is treated as a failure of this request and handled by the outer catch.
                    if( data == null )
                    {
                        throw new NullPointerException( "Exceptionhandling in HDWriter got no Exception-information\n" );
                    }
                    if( data.length == 0 )
                    {
                        throw new Exception( "Exceptionhandling in HDWriter got no Exception-information\n" );
                    }
                }

                try
                {
                    // <synchronized critical section> ---
                    synchronized( HDCache.storeLock )
                    {
                        // Raised for the whole write and lowered in the finally block. That block
                        // also calls notifyAll, so threads waiting on HDCache.storeLock see the
                        // count drop.
                        HDCache.pendingDeletes++;
                    }
                    // For state -2 nothing is written, only the counter moves.
                    if( state != -2 )
                    {
                        // -- Create the index file entry if it is not written yet
                        if( pageIndex == -1 || pageIndex == 1 || entry.pageIndex < 0 )
                        {
                            // Under the index lock, the lookup and the append cannot interleave
                            // with another writer for the same index file. So writers handling
                            // pages of one key add only one record. The key stays locked in the
                            // cache while the record is appended.
                            synchronized( CacheFiles.indexLock( key ) )
                            {
                                HDCache.IndexRecord record = cache.findIndexRecord( key );
                                if( record == null )
                                {
                                    cache.lockEntry( key );
                                    CacheFiles.appendIndexEntry( entry );
                                    cache.unlockEntry( key );
                                }
                            }
                        }

                        // -- Store Page in File.
                        // ---------------------------------------------------------
                        if( pageIndex != 0 )
                        { // pageIndex == 0: real end.
                            // Create the file/directory for the Page
                            File pageFile = new File( CacheFiles.getCacheDirectory( key ) + "/cache" + entry.pageIndex + '_'
                                    + pageIndex + ".dat" );
                            // For record id 3 and page 5 this is cache3_5.dat. The directory may
                            // not exist yet.
                            pageFile.getParentFile().mkdirs();
                            FileOutputStream pageWriter = new FileOutputStream( pageFile );
                            // write the whole buffer at once
                            pageWriter.write( data );
                            pageWriter.flush();
                            pageWriter.close();
                            pageFile = null;
                            pageWriter = null;
                            // After each page, the index record receives the current page and font
                            // counts.
                            if( ReportHelper.isDebug() )
                            {
                                ReportHelper.debug( "[HDWriter]: " + entry.pageIndex + '_' + pageIndex + " rp:"
                                        + entry.totalPages + " rf:" + entry.fontCount );
                            }
                            // -- Update the state in the index file.
                            // --------------------------------------------
                            updateIndexFile( entry, entry.getState(), entry.totalPages, entry.fontCount );
                        }

                        // A page 0 request without data writes no file and does not mark the entry
                        // ready.
                        if( pageIndex == 0 && data != null )
                        {
                            // -- Create the file for the Data Table (last entry).
                            // -----------------------------------------------
                            File pageFile = new File( CacheFiles.getCacheDirectory( key ) + "/cache" + entry.pageIndex + '_'
                                    + pageIndex + ".dat" );
                            pageFile.getParentFile().mkdirs();
                            FileOutputStream pageWriter = new FileOutputStream( pageFile );
                            if( data == null )
                            {
                                pageWriter.write( new byte[0] );
                            }
                            else
                            {
                                pageWriter.write( data );
                            }
                            pageWriter.flush();
                            pageWriter.close();
                            pageFile = null;
                            pageWriter = null;

                            // wait until the other writers have finished their pages of the same key
                            for( int i = 0; i < writers.size(); i++ )
                            {
                                DiskCacheWriter writer = (DiskCacheWriter)writers.get( i );
                                CacheEntry e = writer.entry;
                                int idx = writer.pageIndex;
                                // Waits in 10 ms steps until no other writer is busy with a
                                // non-zero page of the same key. This way ready is never set while
                                // pages of the key are still being written.
                                while( writer != this && e != null && e.getKey().equals( key ) && idx != 0 )
                                {
                                    try
                                    {
                                        Thread.sleep( 10 );
                                    }
                                    catch( InterruptedException ex )
                                    {
                                        // An interrupt ends this writer thread after the key is
                                        // unlocked. The finally block still lowers the counter.
                                        cache.unlockEntry( key );
                                        return;
                                    }
                                    e = writer.entry;
                                    idx = writer.pageIndex;
                                }
                            }

                            // -- Update the state in the index file.
                            // -----------------------------------------------
                            updateIndexFile( entry, entry.getState(), 0, 0 );

                            // Ready is set only after the index record is updated. Counts of 0 in
                            // that update keep the stored values.
                            entry.ready = true;
                            if( ReportHelper.isDebug() )
                            {
                                ReportHelper.debug( "[HDWriter] Finish written to store  id:" + entry.pageIndex );
                            }
                        }
                    }
                }
                finally
                {
                    // <synchronized critical section> ---
                    synchronized( HDCache.storeLock )
                    {
                        HDCache.pendingDeletes--;
                        HDCache.storeLock.notifyAll();
                    }
                }
            }
            catch( Throwable e )
            {
                try
                {
                    // Any failure unlocks the key and still marks the entry ready. Each step is
                    // guarded on its own, because entry may be null here.
                    cache.unlockEntry( key );
                    ReportHelper.printStackTrace( e );
                }
                catch( Throwable e2 )
                {
                    // ignore
                }
                try
                {
                    entry.ready = true;
                }
                catch( Throwable e2 )
                {
                    // ignore
                }
            }
        }
    }

    /**
     * Update the state in the index file.
     *
     * @param entry
     *            the entry to update, must not be null.
     * @param state
     *            the new state
     * @param pageCount
     *            the new pageCount, 0 keeps the old value
     * @param pageLength
     *            the new pageLength, 0 keeps the old value
     */
    private synchronized void updateIndexFile( CacheEntry entry, int state, int pageCount, int pageLength )
    {
        // The method is synchronized on this writer only. CacheFiles.indexLock is what keeps other
        // writers out of the same file.
        ReportCacheKey key = entry.getKey();
        File indexFile = CacheFiles.getIndexFile( key );
        try
        {
            cache.lockEntry( key );
            synchronized( CacheFiles.indexLock( key ) )
            {
                RandomAccessFile raf = new RandomAccessFile( indexFile, "rw" );
                // Records are scanned by id, and the matching one is overwritten in place after
                // its id. Reads step over the fields that are kept: locked, report time, and page
                // count or page length when passed as 0. No match leaves the file unchanged.
                while( raf.getFilePointer() < raf.length() )
                {
                    int headerLength = raf.readInt();
                    int id = raf.readInt();
                    if( id != entry.pageIndex )
                    {
                        raf.skipBytes( headerLength - 8 );
                        continue;
                    }

                    raf.writeLong( System.currentTimeMillis() );
                    raf.readBoolean();
                    raf.writeInt( state );

                    //set page count if there is a value
                    if( pageCount == 0 )
                    {
                        raf.readInt();
                    }
                    else
                    {
                        raf.writeInt( pageCount );
                    }

                    //set page length  if there is a value
                    if( pageLength == 0 )
                    {
                        raf.readInt();
                    }
                    else
                    {
                        raf.writeInt( pageLength );
                    }

                    //set priority
                    raf.writeInt( entry.loadedPages );
                    raf.readLong();
                    // Resets the reserved int.
                    raf.writeInt( 0 );

                    break;
                }
                raf.close();
                raf = null;
            }
        }
        catch( Exception e )
        {
            // Errors are logged, not thrown, and the writer goes on with its next request.
            if( ReportHelper.isDebug() )
            {
                ReportHelper.debug( "Error in HDWriter.updateIndexFile()" );
            }
            ReportHelper.printStackTrace( e );
        }
        finally
        {
            cache.unlockEntry( key );
        }
    }

    /**
     * Reads a page. It is searched in the write buffer, in the requests of the writers and then on disk.
     *
     * @param key
     *            the key of the entry to search for.
     * @param page
     *            the index of the page to search for.
     * @return the byte[]-array containing the page store data or null if not found.
     */
    @Override
    final byte[] readPage( ReportCacheKey key, int page )
    {
        if( ReportHelper.isDebug() )
        {
            ReportHelper.debug( "[HDWriter] enter getPage: " + page );
        }
        // Look, if the page is already stored in static slots array
        synchronized( writeBuffer )
        {
            // Search order matters: a page can sit in the buffer or in a writer's current request
            // before its file exists, so disk is checked last. Writers take requests under the
            // same writeBuffer lock, so no page moves from buffer to writer between the two
            // searches.
            byte[] pageData = writeBuffer.findBufferedPage( key, page );
            if( pageData != null )
            {
                return pageData;
            }
            // if not found in slots look for it in currentWriters
            for( int i = 0; i < writers.size(); i++ )
            {
                PageWriteBuffer.BufferedPage pageWriter = writers.get( i ).getCurrentSlot();
                if( pageWriter != null && pageWriter.getIndex() == page )
                {
                    ReportCacheKey k2 = pageWriter.getEntry().getKey();
                    if( k2.equals( key ) )
                    {
                        return pageWriter.getData();
                    }
                }
            }
        }
        // Since we do not have the info in our internal cache, get it from disc
        byte[] pageData = null;
        CacheEntry entry = cache.getEntry( key );
        // Returns null for an unknown entry or one with id 0, which appendIndexEntry never
        // assigns.
        if( entry == null || entry.pageIndex == 0 )
        {
            if( ReportHelper.isDebug() )
            {
                ReportHelper.debug( "[HDWriter] entry: " + entry );
            }
            return null;
        }
        File pageFile = new File( CacheFiles.getCacheDirectory( key ) + "/cache" + entry.pageIndex + '_' + page + ".dat" );
        if( !pageFile.exists() )
        {
            if( ReportHelper.isDebug() )
            {
                ReportHelper.debug( "[HDWriter] cache file does not exists: " + pageFile );
            }
            return null;
        }
        // Read the content of the page into memory
        try
        {
            // A read error is logged and null is returned.
            FileInputStream fin = new FileInputStream( pageFile );
            pageData = IoUtils.readBytes( fin );
            fin.close();
            fin = null;
            if( ReportHelper.isDebug() )
            {
                ReportHelper.debug( "[HDWriter] load page from store. page: " + page + "  data size: " + pageData.length );
            }
        }
        catch( Exception e )
        {
            ReportHelper.printStackTrace( e );
        }
        pageFile = null;
        return pageData;
    }

    @Override
    CacheEntry createEntry( ReportCacheKey key )
    {
        if( ReportHelper.isDebug() )
        {
            ReportHelper.debug( "[HDWriter]lookup for CacheEntry in store" );
        }
        // An entry already held in memory takes precedence over the index record.
        CacheEntry result = findEntry( key );
        if( result != null )
        {
            return result;
        }

        // Since we do not have the info in our internal cache, get it from disc
        HDCache.IndexRecord record = null;
        record = cache.findIndexRecord( key );
        if( record != null )
        {
            result = new CacheEntry( key );
            result.pageIndex = record.id;
            result.setState( record.state );
            result.ready = true;
            // A lock stored on disk counts only if the record's usage time is later than this
            // cache's creation time. Locks from records written before that time are therefore
            // dropped.
            result.locked = record.locked && !( cache.getCreatedTime() >= record.time );
            // The field mapping mirrors updateIndexFile: priority holds the loaded pages, and page
            // length holds the font count.
            result.loadedPages = record.priority;
            result.totalPages = record.pageCount;
            result.fontCount = record.pageLength;
            // Entries rebuilt from disk have no job and are ready at once.
            result.setJob( (ReportEngine3)null );
            result.setLastAccessTime( record.time );
            result.setContent( new CacheContent( result, false ) );
            if( ReportHelper.isDebug() )
            {
                ReportHelper.debug( "[HDWriter]CacheEntry from store: rp:" + result.totalPages + "  State:"
                        + result.getState() );
            }
            return result;
        }
        if( ReportHelper.isDebug() )
        {
            ReportHelper.debug( "[HDWriter]no cache entry found in store" );
        }
        return null;
    }

    @Override
    PageWriteBuffer.BufferedPage getCurrentSlot()
    {
        // Null while idle, because run clears it before taking the next request.
        return request;
    }

}

package com.inet.report.cache;

import com.inet.report.GroupTree;
import com.inet.report.ReportHelper;
import com.inet.report.cache3.PageStore;

/**
 * Stores all rendered pages in the memory cache of {@link ReportCache} and optionally in a backing cache.
 */
public class ReportCacheBuffer implements PageStore
{
    /**
     * Index layout: 0 is the group tree, 1..totalPages are pages, and font i is stored at -1-i
     * (font 0 at -1, font 2 at -3).
     */
    private final ReportCacheKey key;

    private CacheContent memoryCache;

    private final boolean useBackingCache;

    private final PageWriter backingCache;

    private final CacheEntry entry;

    /**
     * 0 while rendering, 1 stopped, 2 finished, 3 error. Any non-zero state turns further writes
     * into no-ops, as checked in checkRenderState().
     */
    private int renderState;

    /**
     * true if the font pages are written completely and the limit of max pages can be checked
     */
    private boolean pageLimitEnabled;

    /**
     * Create a new instance of report buffer.
     * 
     * @param key the non null key used in memory cache (required) and backing cache (optional)
     */
    public ReportCacheBuffer( ReportCacheKey key )
    {
        this( key, new CacheEntry( key ), ReportCache.store );
    }

    /**
     * 
     * @param key the non null key used in memory cache (required) and backing cache (optional)
     * @param entry the report cache entry
     * @param backingCache the cache used as 2nd level, if null only the memory cache is used
     */
    ReportCacheBuffer( ReportCacheKey key, CacheEntry entry, PageWriter backingCache )
    {
        this.key = key;
        this.entry = entry;
        // backingCache must be assigned before createPageStore(), which reads it.
        this.backingCache = backingCache;
        memoryCache = createPageStore();
        useBackingCache = backingCache != null;
    }

    /**
     * Get the unique key of this cache.
     * 
     * @return the key
     */
    public ReportCacheKey getKey()
    {
        return key;
    }

    private void storePage( byte[] data, int index )
    {
        ensureStore();
        memoryCache.setData( data, index );
        if( useBackingCache )
        {
            // Enqueued with state 0, i.e. as normal page data.
            backingCache.enqueue( entry, data, index, 0 );
        }
        // With a backing cache, the memory store reference is dropped after every write, so this
        // buffer holds no content. Without one, the arrival of the group tree is reported to
        // ReportCache.
        if( index == 0 || useBackingCache )
        {
            // index == 0 means the group tree has arrived
            if( !useBackingCache )
            {
                ReportCache.getInstance().exists2( key );
            }
            else
            {
                memoryCache = null;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPageData2( byte[] page, int pagenumber )
    {
        if( checkRenderState( "setPageData()" ) )
        {
            return;
        }
        if( ReportHelper.isDebug() )
        {
            ReportHelper.debug( "[CBAL] setPageData() " + pagenumber );
        }
        if( pagenumber <= 0 || pagenumber > entry.totalPages )
        {
            throw new ArrayIndexOutOfBoundsException( pagenumber );
        }
        if( page == null )
        {
            throw new NullPointerException( "page is null in setPageData" );
        }
        entry.touch();
        // The old size is read before the page is replaced, so loadedPages changes by the
        // difference. Example: 1000 bytes replaced by 1200 adds 200.
        int oldsize = getPageData( pagenumber ).length;
        entry.loadedPages += page.length - oldsize;
        if( useBackingCache )
        {
            CacheEntry lentry2 = ReportCache.getInstance().getEntry( entry.getKey() );
            // If ReportCache holds a different entry for this key, that entry's loadedPages gets
            // this entry's total added.
            if( lentry2 != entry )
            { // Wenn die Entries sich nicht gleichen Und der dbwriter hat die
              // Page ge"andert -> wird jetzt das UnitHead updatet
                lentry2.loadedPages += entry.loadedPages;
            }
        }

        storePage( page, pagenumber );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPage2( byte[] report )
    {
        if( checkRenderState( "setGroupTree()" ) )
        {
            return;
        }
        if( ReportHelper.isDebug() )
        {
            ReportHelper.debug( "[CBAL] setGroupTree()" );
        }
        entry.touch();
        storePage( report, 0 );
        // Storing the group tree finishes rendering; later writes are ignored.
        renderState = 2;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFontTree( byte[] errorData )
    {
        if( checkRenderState( "setErrorData()" ) )
        {
            return;
        }
        if( errorData == null )
        {
            if( ReportHelper.isError() )
            {
                ReportHelper.error( "[CBAL] setErrorData(): error data is null" );
            }
            // A missing error payload is stored as an empty array.
            errorData = new byte[0];
        }
        synchronized( ReportCache.lock )
        {
            if( ReportHelper.isDebug() )
            {
                ReportHelper.debug( "[CBAL] setErrorData start" );
            }

            entry.succeeded = true;
            entry.setState( 2 );
            entry.locked = false;
            entry.loadedPages = 0;
            entry.totalPages = 0;
            entry.fontCount = 0;
            ensureStore();
            memoryCache.clear();
            // Must run before renderState becomes 3, otherwise checkRenderState() would skip it.
            // After the counters are reset, the error data becomes page 1.
            setGroupTree2( errorData );

            storePage( GroupTree.createErrorTree(), 0 );

            if( ReportHelper.isDebug() )
            {
                ReportHelper.debug( "[CBAL] setErrorData end" );
            }
        }
        if( useBackingCache )
        {
            // State -1 makes DbCacheWriter treat this item as error data.
            backingCache.enqueue( entry, errorData, 1, -1 );
        }
        renderState = 3;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setGroupTree2( byte[] page )
    {
        if( checkRenderState( "addPage()" ) )
        {
            return;
        }

        entry.touch();
        if( ReportHelper.isDebug() )
        {
            ReportHelper.debug( "[CBAL] addPage() " + ( entry.totalPages + 1 ) );
        }
        if( page == null )
        {
            throw new NullPointerException( "page is null in addPage" );
        }
        // Once fonts are finished, state 1 is switched to 3 on the next page.
        if( pageLimitEnabled && entry.getState() == 1 )
        {
            entry.setState( 3 );
        }
        ensureStore();
        // The index is derived and totalPages advanced under one lock, so concurrent appends get
        // distinct page numbers. Example: totalPages 4 gives page 5.
        synchronized( memoryCache )
        {
            int nextIndex = entry.totalPages + 1;
            if( useBackingCache )
            {
                backingCache.enqueue( entry, page, nextIndex, 0 );
            }
            memoryCache.setGroupTree2( page );
            entry.totalPages = nextIndex;
            entry.loadedPages += page.length;
        }
        releaseStore();
    }

    /**
     * Lade Daten von der rightigen Seite. Wird in gePageData und getGroupTree benutzt.
     * 
     * @param page the page index
     * @return data of page
     */
    private byte[] getData( int page ) throws NullPointerException
    {
        byte[] data;

        if( memoryCache == null )
        {
            memoryCache = entry.getContent();
        }
        if( memoryCache == null )
        {
            if( ReportHelper.isDebug() )
            {
                ReportHelper.debug( "[CBAL]Page not in memory" );
            }
            data = ReportCache.EMPTY_DATA;
        }
        else
        {
            data = memoryCache.getData( page );
        }
        // EMPTY_DATA is a sentinel compared by identity. Without a backing cache a missing page
        // throws. With one, the page is read from there and may be null.
        if( data == ReportCache.EMPTY_DATA )
        {
            if( backingCache != null )
            {
                return backingCache.readPage( key, page );
            }
            throw new NullPointerException( "[CBAL]Page " + page + " not in MemoryCache" );
        }
        return data;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getPageData( int pagenum )
    {
        // Valid page numbers are 1..totalPages; 0 is the group tree.
        if( pagenum <= 0 || pagenum > entry.totalPages )
        {
            throw new ArrayIndexOutOfBoundsException( pagenum );
        }
        return getData( pagenum );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getGroupTree()
    {
        return getData( 0 );
    }

    /**
     * Register the entry and create its memory page store
     */
    private CacheContent createPageStore()
    {
        ReportCache.getInstance().putEntry( entry.getKey(), entry );
        CacheContent memoryResult = new CacheContent( entry, backingCache == null );

        entry.setContent( memoryResult );
        return memoryResult;
    }

    /**
     * start using a page cache
     */
    private void ensureStore()
    {
        if( memoryCache == null )
        {
            // The entry's existing content is reused before a new store is created;
            // createPageStore() would register the entry again.
            memoryCache = entry.getContent();
            if( memoryCache == null )
            {
                memoryCache = createPageStore();
            }
        }

    }

    /**
     * stop using an inactive page cache
     */
    private void releaseStore()
    {
        if( useBackingCache )
        {
            memoryCache = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop()
    {
        renderState = 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear()
    {
        if( memoryCache != null )
        {
            memoryCache.clear();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPageCount()
    {
        return entry.totalPages;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addFont( byte[] font )
    {
        if( checkRenderState( "addFontData()" ) )
        {
            return;
        }

        entry.touch();
        if( ReportHelper.isDebug() )
        {
            ReportHelper.debug( "[CBAL] addFontData() " + entry.fontCount );
        }
        if( font == null )
        {
            throw new NullPointerException( "font is null in addFontData" );
        }
        if( pageLimitEnabled && entry.getState() == 1 )
        {
            entry.setState( 3 );
        }
        ensureStore();
        synchronized( memoryCache )
        {
            int pagenum = entry.fontCount + 1;
            if( useBackingCache )
            {
                // Fonts go to negative indices: with fontCount 0 the first font is enqueued at -1,
                // which DbCacheWriter also uses to assign the ID.
                backingCache.enqueue( entry, font, -pagenum, 0 );
            }

            memoryCache.addFont( font );
            entry.fontCount = pagenum;
            entry.loadedPages += font.length;
        }
        releaseStore();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFontData2( byte[] font, int index )
    {
        if( checkRenderState( "setFontData()" ) )
        {
            return;
        }

        if( ReportHelper.isDebug() )
        {
            ReportHelper.debug( "[CBAL] setFontData() " + index );
        }
        // Valid indices are 0..fontCount-1, stored at -1-index.
        if( index < 0 || index >= entry.fontCount )
        {
            throw new ArrayIndexOutOfBoundsException( "setFontData: " + index + " >= " + entry.fontCount );
        }
        if( font == null )
        {
            throw new NullPointerException( "font is null in setFontData" );
        }
        entry.touch();
        final int oldsize = getFontData( index ).length;
        entry.loadedPages += font.length - oldsize;
        if( useBackingCache )
        {
            CacheEntry lentry2 = ReportCache.getInstance().getEntry( entry.getKey() );
            if( lentry2 != entry )
            { // Wenn die Entries sich nicht gleichen Und der dbwriter hat die
              // Page geändert -> wird jetzt das UnitHead updatet
                lentry2.loadedPages += entry.loadedPages;
            }
        }
        storePage( font, -1 - index );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getFontData( int index )
    {
        if( index < 0 )
        {
            throw new ArrayIndexOutOfBoundsException( index );
        }
        return getData( -1 - index );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getFontCount()
    {
        return entry.fontCount;
    }

    /**
     * Check if this is a valid state in which a report is generated
     * 
     * @param action message about action
     * @return true if invalid state has to be skipped
     */
    private boolean checkRenderState( String action ) throws IllegalStateException
    {
        String error;
        switch( renderState )
        {
            case 1 :
                error = ": Rendering stopped";
                break;
            case 2 :
                error = ": Rendering finished";
                break;
            case 3 :
                error = ": Rendering error";
                break;
            default :
                return false;
        }
        if( ReportHelper.isDebug() )
        {
            ReportHelper.debug( "[CBAL]" + action + error );
        }
        return true;
    }

    /**
     * Get the associated internal cache entry
     * 
     * @return the internal entry
     */
    CacheEntry getEntry()
    {
        return entry;
    }

    /**
     * End the generation of the pages
     * 
     * @see #setGroupTree2(byte [])
     */
    @Override
    public void finishPages()
    {
        ensureStore();
        memoryCache.finishPages();
        releaseStore();
    }

    /**
     * Test if the data degration should be stoped before all pages are completed
     * 
     * @return true if the page limit reached
     */
    @Override
    public boolean isPageLimitExceeded()
    {
        ensureStore();
        boolean limitExceeded = memoryCache.isPageLimitExceeded();
        releaseStore();
        return limitExceeded;
    }

    /**
     * Mark the font data as complete so that the page limit can be checked.
     */
    @Override
    public void finishFonts()
    {
        // From now on, state 1 is switched to 3 when the next page or font is added.
        pageLimitEnabled = true;
    }
}

package com.inet.report.cache;

/**
 * Object that contains a reference to a cache key and the page number.
 *
 *
 */
final class CacheKey {

    private final ReportCacheKey reportKey;

    private final int page;

    private boolean released;

    /**
     * Next key in a chain; release passes on to it.
     */
    CacheKey next;

    /**
     * Creates a cache key with an report specification parameters and a page index.
     */
    CacheKey( ReportCacheKey key, int page )
    {
        this.reportKey = key;
        this.page = page;
    }

    /**
     * Marks this object as released, wakes up waiting threads and releases the next object.
     */
    void release()
    {
        // The flag is set before notifyAll, so a woken thread sees it. The chain is released
        // recursively, one stack frame per linked key.
        released = true;
        synchronized( this )
        {
            notifyAll();
        }
        if( next != null )
        {
            next.release();
        }
    }

    /**
     * Test if the key for a given id and page is equal to this object.
     *
     * @param pId
     *            the id
     * @param pIndex
     *            the page index
     * @return true, if both objects represent the same cache-page
     */
    boolean matches( ReportCacheKey pId, int pIndex )
    {
        return page == pIndex && reportKey.equals( pId );
    }

    /**
     * equals if id and pageIndex have the same values.
     *
     * @return true, if both objects represent the same cache-page
     */
    @Override
    public boolean equals( Object obj )
    {
        if( obj instanceof CacheKey )
        {
            return matches( ( (CacheKey)obj ).reportKey, ( (CacheKey)obj ).page );
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Only the report key is hashed, so all pages of a report share one hash. Equal objects
        // still have equal hashes.
        return keyHash( reportKey );
    }

    /**
     * Returns an hash representation for the given key.
     *
     * @param key
     *            the key
     * @return the hash value
     */
    static int keyHash( ReportCacheKey key )
    {
        return key.hashCode();
    }

    /**
     * checks whether this object was released.
     */
    boolean isAvailable()
    {
        // True once release has run.
        return released;
    }

    int getPage()
    {
        return page;
    }

    ReportCacheKey getKey()
    {
        return reportKey;
    }
}

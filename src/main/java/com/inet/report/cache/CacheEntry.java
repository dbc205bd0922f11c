package com.inet.report.cache;

import com.inet.report.ReportEngine3;

import java.lang.ref.SoftReference;

/**
 * Shared internal data for caching. A cache entry is the container for e.g. pages.
 */
class CacheEntry {

	/**
	 * lifecycle, the item is available (from cache or new)
	 */
	static final int STATE_INITIAL = 1;
	
	/**
	 * lifecycle, the generation of a virtual item is complete - complete is not the same as success!
	 */
	static final int STATE_COMPLETE = 2;
	
	/**
	 * lifecycle, when "engine is currently writing data"
	 */
	static final int STATE_WRITING = 3; 
	
	/**
	 * lifecycle, set by abort() from engine.
	 */
	static final int DELETED = 4;
	
	/**
	 * lifecycle, new state: the current page exceeds the permitted count of pages.
	 */
	static final int STATE_PAGE_LIMIT_EXCEEDED = 5;

    /**
     * Report result flag, see ReportCache.isComplete and ReportCache.getFailureCause.
     */
    boolean succeeded;

	int pageIndex = -1;

	/**
	 * Engine with which this result entry was retrieved if it is a virtual item.
	 */
    private ReportEngine3 job;
	
	/**
	 * one of the STATE_* constants.
	 */
	private int state = STATE_INITIAL;
	
    private ReportCacheKey key;
    
	/**
	 * Starts at construction time. isExpired ignores entries whose lastAccessTime is 0 or less.
	 */
	private long lastAccessTime = System.currentTimeMillis();
   
    /**
     * Item locking field, true if the engine is locked.
     */
    boolean locked;

	/**
	 * Soft content reference, removed by the garbage collector when memory gets rare
	 */
	private SoftReference<CacheContent> contentRef;

    /**
    *  loaded page count.
    */
    int loadedPages;
    
    /**
     * The count of pages.
     */
    int totalPages;
    
    /**
     * Ready flag.
     */
    boolean ready;

	/**
	 * The count of fonts.
	 */
	int fontCount;

    /**
     * Constructs a new CacheEntry.
     * @param key the cache key id
     */
    CacheEntry(ReportCacheKey key) {
	    this.key = key;
    }


	ReportEngine3 getJob() {
		return job;
	}

	ReportCacheKey getKey() {
		return key;
	}

	CacheContent getContent() {
		// Null when no content was set or when the garbage collector cleared it. Callers must
		// handle both cases.
		return contentRef == null ? null : contentRef.get();
	}
	
	boolean isExpired( long timeout ) {
	    // A timeout of 0 or less disables expiry. With a timeout of 60000, an entry last touched
	    // at t expires after t + 60000 ms.
	    return timeout > 0 && lastAccessTime > 0 && System.currentTimeMillis() > lastAccessTime + timeout;
	}

	void setJob(ReportEngine3 job) {
		this.job = job;
	}

	void setContent(CacheContent content) {
		this.contentRef = new SoftReference<CacheContent>(content);
	}
	
	/**
	 * Updates lastAccessTime.
	 * @return the used time for testing
	 */
	long touch() {
	    return this.lastAccessTime = System.currentTimeMillis();
	}

	void setLastAccessTime(long date) {
		lastAccessTime = date;
	}

	long getLastAccessTime() {
		return lastAccessTime;
	}

    /**
	 * Sets the state; a finished entry releases its job.
	 */
	void setState( int state ){
	    this.state = state;
		// Entering any finished state drops the job reference.
		if( isFinished() ){
		    job = null;
		}
	}
	
	int getState(){
	    return this.state;
	}
	
	/**
	 * Tests whether the item is complete, exceeded the page limit or was deleted.
	 * @return true if finished
	 */
	boolean isFinished(){
	    // DELETED counts as finished, so no one keeps waiting on an aborted entry.
	    return this.state == STATE_COMPLETE || this.state == STATE_PAGE_LIMIT_EXCEEDED || this.state == DELETED;
	}

	/**
	 * Has at least the given page been written?
	 * @param order the order number, 0 for the group tree, negative for fonts
	 * @return true if the page is in the buffer.
	 */
	public boolean hasPage(int order) {
	    // Pages run 1..totalPages. The group tree counts only in STATE_COMPLETE, not after the
	    // page limit. Fonts run -1..-fontCount, so with fontCount 2, -2 is present and -3 is not.
	    if (order > 0) {
	        return order <= totalPages;
	    } else if (order == 0) {
	        return state == STATE_COMPLETE;
	    } else {
	        return -order <= fontCount;
	    }
	}
}

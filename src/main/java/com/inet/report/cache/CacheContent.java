/*
 * Holds the generated data of one cache entry in two lists: pageData keeps the group tree at index
 * 0 and report pages from index 1, and fontData keeps font blobs. Every read and write uses one
 * order number, which getData, setData, hasData and putData decode: positive for a page, 0 for the
 * group tree, and -(i+1) for font i. Each write calls notifyWriter with that order, so a CacheKey
 * waiting in ReportCache.writeQueue for that slot is released. addPage2 also moves the CacheEntry
 * to a finished state.
 */
package com.inet.report.cache;

import com.inet.report.cache3.AbstractPageLimit;
import com.inet.report.cache3.WeakChunkList;

import java.util.ArrayList;
import java.util.List;

/**
 * Buffer for result data of a group tree, pages and font objects.
 */
@SuppressWarnings( "MagicNumber" )
class CacheContent extends AbstractPageLimit {

	private final List<byte[]> pageData;

	private final List<byte[]> fontData; 

	private final CacheEntry entry; 

	/**
	 * Creates the buffer from the sizes of the entry.
	 *@param entry the new entry
	 * @param intense whether plain array lists are used instead of weak chunk lists.
	 */
	CacheContent( CacheEntry entry, boolean intense ) {
		this.entry = entry;
		// In intense mode both lists are pre-filled with EMPTY_DATA: totalPages+1 page slots (one
		// extra for the group tree) and fontCount font slots, so set() by index works from the
		// start.
		if (intense) {
			pageData = new ArrayList<byte[]>();
			fontData = new ArrayList<byte[]>();
			for( int i = 0; i <= entry.totalPages; i++ ) {
				pageData.add( ReportCache.EMPTY_DATA );
			}
			for( int i = 0; i < entry.fontCount; i++ ) {
				fontData.add( ReportCache.EMPTY_DATA );
			}
		} else {
			pageData = new WeakChunkList<byte[]>( entry.totalPages + 1, ReportCache.EMPTY_DATA );
			fontData = new WeakChunkList<byte[]>( entry.fontCount, ReportCache.EMPTY_DATA );
		}
		// With zero pages only the group-tree slot exists; it is left null, as after clear(),
		// until addPage2 fills it.
		if( pageData.size() == 1 ) {
			pageData.set(0, null );
		}
	}

	@Override
	public void setPageData2( byte[] page, int order ) {
		pageData.set( order, page );
		notifyWriter( order );
	}

	@Override
	public synchronized void setGroupTree2( byte[] page ) {
		pageData.add( page );
		notifyWriter( pageData.size() - 1 );
	}

	@Override
	public byte[] getPageData( int order ) {
		int currentPage = pageData.size();
		// Order 0 is rejected here even though it is the group-tree slot; e.g. a size of 4 accepts
		// orders 1 to 3 only.
		if( order >= currentPage || order <= 0 ) {
			throw new ArrayIndexOutOfBoundsException( "PageData: " + order + " >= " + currentPage);
		}
		return pageData.get( order );
	}

	@Override
	public void addPage2( byte[] page ) {
		if( page != null ) {
			pageData.set(0, page );
		} else {
			throw new NullPointerException( "cache data is null" );
		}
		// Storing the group tree is the step that ends generation, so the entry state is chosen
		// here from the page-limit check.
		entry.setState( isPageLimitExceeded() ? CacheEntry.STATE_PAGE_LIMIT_EXCEEDED : CacheEntry.STATE_COMPLETE );
		notifyWriter( 0 );
	}

	@Override
	public byte[] getGroupTree() {
		return pageData.get( 0 );
	}

	@Override
	public void setFontData2( byte[] page, int order ) {
		fontData.set( order, page );
		// Font index i is reported as order -(i+1), e.g. index 0 as -1, matching the decoding in
		// getData.
		notifyWriter( -order - 1 );
	} 

	@Override
	public void addFont( byte[] page ) {
		fontData.add( page );
		// After the append the new index is size-1, so its order -(size-1)-1 is simply -size.
		notifyWriter( -fontData.size() );
	}

	@Override
	public byte[] getFontData( int order ) {
		int fontCount = fontData.size();
		if( order >= fontCount || order < 0 ) {
			throw new ArrayIndexOutOfBoundsException( "FontData: " + order + " >= " + fontCount);
		}
		return fontData.get( order );
	}

	@Override
	public int getFontCount() {
		return fontData.size();
	}

	@Override
	public void setFontTree( byte[] page ) {
		clear();
		pageData.add( page );
		notifyWriter( 0 );
	}

	/**
	 * Notify the writer that a entry for the given order in this content is available.
	 * @param order the order or page number
	 */
	private void notifyWriter( int order ) {
		// While the entry is in STATE_WRITING no waiting key is removed or released.
		if( this.entry != null && this.entry.getState() != CacheEntry.STATE_WRITING ) {
	    	CacheKey key = ReportCache.writeQueue.remove( this.entry.getKey(), order );
	    	if( key != null ) {
	    		// notify writer in case of waiting
	    		key.release();
	    	}
		}
	}

	public byte[] getData( int order ) {
		if( order > 0 ) {
			return getPageData( order );
		} else if( order == 0 ) {
		    return getGroupTree();
		}
	    return getFontData( -order - 1 );
	}

	public void setData( byte[] page, int order ) {
		if( order > 0 ) {
			setPageData2( page, order );
		} else if( order == 0 ) {
			addPage2( page );
		} else {
			setFontData2( page, -order - 1 );
		}
	}

	public boolean hasData( int order ) {
		if( order > 0 ) {
			return getPageCount() >= order;
		} else if( order == 0 ) {
			return getPageCount() >= 1;
		}
		return getFontCount() >= -order;
	}

	public synchronized void putData( byte[] page, int order ) {
		if( order > 0 ) {
			// Missing pages are appended as EMPTY_DATA first, each one notifying the writer; e.g.
			// order 5 with 2 pages appends three slots, then overwrites slot 5.
			while( getPageCount() < order ) {
				setGroupTree2( ReportCache.EMPTY_DATA );
			}
			setPageData2( page, order );
		} else if( order == 0 ) {
			addPage2( page );
		} else {
			// Order -3 needs at least 3 fonts before font index 2 can be set.
			while( getFontCount() < -order ) {
				addFont( ReportCache.EMPTY_DATA );
			}
			setFontData2( page, -order - 1 );
		}
	}

	@Override
	public int getPageCount() {
		// Subtracts the group-tree slot at index 0.
		return pageData.size() - 1;
	}

	@Override
	public void clear() {
		pageData.clear();
		fontData.clear();
		pageData.add( null );
	}
}

package com.inet.pdfc.generator.filter;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.util.Pair;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

/**
 * Pre-Implemented logic for a filter which wants to analyze the page sizes.
 */
@InternalApi
public abstract class SortFilterBase implements ISortFilter
{

    private String uniqueName;

    private IProfile profile;

    /**
     * left and right pages sizes
     */
    private Pair<List<Dimension>> pageSizes;


    public SortFilterBase( String extensionName )
    {
        super();
        this.uniqueName = extensionName;
        // One list of page sizes per side. Pair.get(first) picks the list for the side.
        this.pageSizes = new Pair<>( new ArrayList<>(), new ArrayList<>() );
    }

    @Override
    public String getExtensionName()
    {
        return this.uniqueName;
    }

    @Override
    public int getLookAheadWindowSize()
    {
        // Zero means the filter needs no look-ahead beyond the current page.
        return 0;
    }

    @Override
    public void setTotalPages( int size, boolean first )
    {

    }

    @Override
    public HighlightData getHighlightProvider()
    {
        return null;
    }

    @Override
    public void setCurrentSyncOffset( int size )
    {

    }

    @Override
    public void analyze( int pageNr, Dimension size, List<DrawableElement> elements, boolean first )
    {
        List<Dimension> pageSizesForSide = pageSizes.get( first );
        // Pads skipped pages with empty dimensions so that index pageNr holds this page. This
        // assumes each page is analyzed once and in ascending order; a repeated or earlier pageNr
        // is appended at the end instead.
        while( pageSizesForSide.size() < pageNr )
        {
            pageSizesForSide.add( new Dimension() );
        }
        pageSizesForSide.add( size );
    }

    /**
     * 
     * @return may be null if not-yet-analyzed or invalid pagenumber
     */
    protected Dimension getPageSize( int pageNo, boolean first )
    {
        List<Dimension> pageSizesForSide = pageSizes.get( first );
        // Padded pages return a zero Dimension, not null.
        return ( pageNo >= 0 && pageNo < pageSizesForSide.size() ) ? pageSizesForSide.get( pageNo ) : null;
    }

    /**
     * 
     * @return the number of pages that are 'already' analyzed. While comparison this is the number of pages that are
     * already available due to precompute, so left might be higher than right pages.
     */
    protected int getAnalyzedPagesCount( boolean first )
    {
        // The count includes padded pages.
        return pageSizes.get( first ).size();
    }

    @Override
    public ISortFilter setProfile( IProfile profile )
    {
        this.profile = profile;
        return this;
    }

    protected IProfile getProfile()
    {
        return profile;
    }

    @Override
    public void reInit( IProfile profile )
    {
        // Only the profile is replaced. Page sizes already collected are kept.
        this.profile = profile;
    }


}

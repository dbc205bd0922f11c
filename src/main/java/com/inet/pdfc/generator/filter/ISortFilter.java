package com.inet.pdfc.generator.filter;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.analysis.FeatureKey;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.model.DrawableElement;
import com.inet.plugin.NamedExtension;

import java.awt.Dimension;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Filter interface for the comparison process.<br>
 * All filter are executed after starting comparison.
 */
@InternalApi
public interface ISortFilter extends NamedExtension, Serializable
{

    /**
     * The Profile will be set after the Filter has been added to the FilterList<br>
     * Only one ISortFilter for each Compare process is available. The filter will be analyzed and sort/filter for the
     * left and right side.
     *
     * @param profile the profile of the comparison
     * @return self (fluent API)
     */
    public ISortFilter setProfile( IProfile profile );

    /**
     * Set the total number of pages of a side before the pages are analyzed.
     * 
     * @param size total number of pages for the side
     * @param first true for first/left side
     */
    public void setTotalPages( int size, boolean first );

    /**
     * Analyze a page. If there is a first run for the page it is called before doFilterOrSort for the same page number.
     * 
     * @param pageNr page number,
     * @param pageSize the Dimension of the page
     * @param elements the elements of the page
     * @param first true for first/left side
     */
    public void analyze( int pageNr, Dimension pageSize, List<DrawableElement> elements, boolean first );

    /**
     * Sort or filter a page.
     * 
     * @param pageNr the page number
     * @param elements to filter, should be the full list (either DrawableElement types or structural elements)
     * @param first true for first/left side
     * @param diffGroups list of difference groups in the compare, may be null.
     * @return the modified list, is never null
     */
    public List<DrawableElement> sortOrFilterPage( int pageNr, List<DrawableElement> elements, boolean first, @Nullable List<CompareDiffGroup> diffGroups );

    /**
     * 
     * @return filter highlights. This depends on the filter behavior
     */
    public HighlightData getHighlightProvider();

    /**
     * A filter should return a value greater zero if it needs to analyze more than one page in
     * the sortOrFilterPage method.
     * 
     * @return the needed window size for filtering
     */
    public int getLookAheadWindowSize();

    /**
     * if there is more then 1 filter and these are not finished at the same time the highlight filter needs to know the
     * offset.
     * 
     * @param size the offset
     */
    public void setCurrentSyncOffset( int size );

    /**
     * Re Init any Internal value with the new profile<br>
     * 
     * @param profile the new profile
     */
    public void reInit( IProfile profile );

    /**
     * @return a list of features this filter will rely upon to be present during comparison. Default behavior is a
     * empty list
     */
    public default List<FeatureKey> getAcceptedPreAnalyzeFeatures()
    {
        //Default no feature is needed by this filter.
        return new ArrayList<>();
    }

    /**
     * Analyze a page to find profile values to recommend for the document. Called before the comparison, page by
     * page, with the elements that the previous filter returned.
     *
     * @param pageIndex the page index
     * @param pageSize the size of the page
     * @param elements the elements of the page
     * @param first true for first/left side
     * @return the elements for the next filter
     */
    public default List<DrawableElement> analyzeProfileRecommendation( int pageIndex, Dimension pageSize, List<DrawableElement> elements, boolean first )
    {
        return elements;
    }

    /**
     * @return true if this filter takes part in the profile recommendation while the documents are prefetched
     */
    public default boolean isRunInProfileRecommendationPrefetch()
    {
        return false;
    }

    /**
     * @param first true for first/left side
     * @return true if the recommendation for the side needs no more pages
     */
    public default boolean isProfileRecommendationFinished( boolean first )
    {
        return true;
    }

    /**
     * Ends the recommendation for a side, e.g. after its last page.
     *
     * @param first true for first/left side
     */
    public default void finishProfileRecommendation( boolean first )
    {
        // nothing to finish
    }

    /**
     * @param first true for first/left side
     * @return the recommended profile values, empty if nothing is recommended, null while not finished
     */
    @Nullable
    public default Map<PDFCProperty<?>, String> getRecommendedProfileValues( boolean first )
    {
        return Collections.emptyMap();
    }
}

/*
 * Collects the profile values that plugin sort filters recommend for a document, page by page.
 * Each page first goes through a ConvertFilter in recommendations mode, and its output then passes
 * through the filters that opt in to the recommendation prefetch. The constructor picks and orders
 * those filters. analyze returns the merged recommendations once every filter has some. finish
 * ends a document's analysis and always yields a map. The first flag keeps the two documents apart
 * inside every filter.
 */
package com.inet.pdfc.generator.analysis;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.filter.ConvertFilter;
import com.inet.pdfc.generator.filter.FilterFactory;
import com.inet.pdfc.generator.filter.ISortFilter;
import com.inet.pdfc.generator.filter.ISortFilterFactory;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.plugin.PluginManager;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Finds the profile values to recommend for a document before it is compared: the pages go through the filters
 * that take part in the recommendation, e.g. a header and footer filter that recommends itself if the pages repeat
 * their headers.
 */
@InternalApi
public class ProfileRecommendationAnalyzer {

    /**
     * Holds the order given by FilterFactory.getSortedFilters; each page's elements pass through
     * the filters in this order.
     */
    private final List<ISortFilter> filters;

    private final ConvertFilter convertFilter;

    /**
     * Creates the filters that take part in the recommendation, configured with the profile.
     *
     * @param profile the profile of the comparison
     */
    public ProfileRecommendationAnalyzer( @Nonnull IProfile profile ) {
        List<ISortFilter> list = new ArrayList<>();
        // A factory that returns null or a filter that does not opt in adds nothing. Only an
        // IllegalStateException is caught and logged; any other exception escapes the constructor.
        for( ISortFilterFactory factory : PluginManager.get( ISortFilterFactory.class ) ) {
            try {
                ISortFilter filter = factory.createInstance( profile );
                if( filter != null && filter.isRunInProfileRecommendationPrefetch() ) {
                    list.add( filter );
                }
            } catch( IllegalStateException e ) {
                // like in a comparison, an invalid filter is left out
                PDFCCore.LOGGER_CORE.warn( e.getMessage() );
            }
        }
        filters = FilterFactory.getSortedFilters( list, profile, true );
        // Runs before every filter, so the filters see the elements as the convert filter returns
        // them.
        convertFilter = new ConvertFilter( profile, null );
        convertFilter.setRecommendationsMode();
    }

    /**
     * @return true if any filter takes part in the recommendation
     */
    public boolean hasFilters() {
        // When this is false, analyze and finish return an empty map straight away, because there
        // is no filter to wait for.
        return !filters.isEmpty();
    }

    /**
     * Analyzes the next page of a document.
     *
     * @param page the page
     * @param first true for the first document
     * @return the recommended values once all filters are finished with the document, else null
     */
    @Nullable
    public Map<PDFCProperty<?>, String> analyze( @Nonnull Page page, boolean first ) {
        int pageIndex = page.getPageIndex();
        Dimension pageSize = page.getBounds().getBounds().getSize();
        List<DrawableElement> elements = page.getElementList().getListOfVisibleElements();
        // The convert filter is given the page to analyze before it sorts or filters the same
        // element list.
        convertFilter.analyze( pageIndex, pageSize, elements, first );
        elements = convertFilter.sortOrFilterPage( pageIndex, elements, first, null );
        for( ISortFilter filter : filters ) {
            // A finished filter is skipped, and the next filter gets the elements unchanged; every
            // active filter works on the previous filter's output.
            if( !filter.isProfileRecommendationFinished( first ) ) {
                elements = filter.analyzeProfileRecommendation( pageIndex, pageSize, elements, first );
            }
        }
        return getRecommendedValues( first );
    }

    /**
     * Ends the analysis of a document, e.g. after its last page.
     *
     * @param first true for the first document
     * @return the recommended values
     */
    @Nonnull
    public Map<PDFCProperty<?>, String> finish( boolean first ) {
        for( ISortFilter filter : filters ) {
            // Every filter is told that the document ended, including filters that finished
            // earlier, so that each can settle its values.
            filter.finishProfileRecommendation( first );
        }
        Map<PDFCProperty<?>, String> values = getRecommendedValues( first );
        // If some filter still has no values after finishing, the result is an empty map instead
        // of null.
        return values != null ? values : new HashMap<>();
    }

    /**
     * @return the values of all filters, null if a filter is not finished
     */
    private Map<PDFCProperty<?>, String> getRecommendedValues( boolean first ) {
        Map<PDFCProperty<?>, String> result = new HashMap<>();
        for( ISortFilter filter : filters ) {
            // One filter without values makes the whole result null. Otherwise the maps are merged
            // as for two documents: if one filter recommends X=1 and another X=2, X is dropped,
            // while list values are joined.
            Map<PDFCProperty<?>, String> values = filter.getRecommendedProfileValues( first );
            if( values == null ) {
                return null;
            }
            // the values of the filters add up, e.g. the filters that each recommend themselves
            result = ProfileRecommendationMerger.mergeDocumentRecommendations( result, values );
        }
        return result;
    }
}

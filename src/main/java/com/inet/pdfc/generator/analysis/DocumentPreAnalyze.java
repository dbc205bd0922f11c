package com.inet.pdfc.generator.analysis;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.generator.filter.ISortFilter;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Allow to analyze the pages before adding to the document structure
 */
@InternalApi
public interface DocumentPreAnalyze {

    /**
     * Set the PDFCompare profile to configure the pdf compare for this document
     *
     * @param profile PDFC profile
     * @return the ISortFilter of this pre-analyzer
     */
    ISortFilter setProfile( IProfile profile );

    /**
     * Called to set current page, this can be used to calculate data from page.<br>
     * The method will be called, if a page should parse
     * 
     * @param rawPage current page to pre-analyze
     * @param oldPage true, if the pre-analyze is performed on the old document<br>
     *            false, otherwise
     * @param lastPage true, if the page to analyze is the last page of this document<br>
     *            false, if there is at least one more page
     */
    void analyze( Page rawPage, boolean oldPage, boolean lastPage );

    /**
     * @return true if all pages are analyzed<br>
     *         false if not all pages are analyzed
     */
    boolean isFinished();

    /**
     * Get the provided features of this pre-analyzer
     * 
     * @return a list of the keys of the provided features
     */
    default List<FeatureKey> getProvidedPreAnalyzeFeatures() {
        // A new mutable list is returned on each call, so a caller may add to it without affecting
        // other pre-analyzers. By default no features are provided.
        return new ArrayList<>();
    }

    /**
     * Get a list of all features for {@link DocumentFactory}, the pre-analyzer required to work well
     * 
     * @return the list of features for the pre-analyzer
     */
    Set<DocumentFactory.FEATURE> getRequiredFeatures();

    /**
     * @return true if this pre-analyzer also runs while the documents are prefetched (e.g. for previews)
     */
    default boolean isRunInPrefetch() {
        return false;
    }
}

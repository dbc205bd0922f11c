package com.inet.pdfc.generator.analysis;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.IProfile;

/**
 * Extension that creates analyzers which read the documents before they are compared, e.g. to detect their language.
 */
@InternalApi
@FunctionalInterface
public interface DocumentPreAnalyzeFactory
{
    /**
     * Create an analyzer.
     * @param profile the profile of the comparison
     * @return the analyzer
     */
    public DocumentPreAnalyze createAnalyzer( IProfile profile );
}

package com.inet.pdfc.plugin;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.generator.message.HighlightData;

/**
 * Extension of a filter that shows the effect of a profile as highlights on an existing result, e.g. in a profile
 * preview, without running the comparison again.
 */
@InternalApi
public interface ProfileHighlighter {

    /**
     * Creates the highlights of the filter for the given profile.
     *
     * @param profile the profile to show
     * @param modelData the data of the result to highlight
     * @return the highlights; they are added to the result
     */
    public HighlightData getPageHighlight( IProfile profile, Object modelData );

    /**
     * @return the key of the filter in the profile's filter list
     */
    public String getFilterKey();
}

package com.inet.pdfc.model;

import com.inet.annotations.InternalApi;

import java.util.List;

/**
 * An element that covers further areas beside its bounds, e.g. a word broken across lines.
 */
@InternalApi
public interface HasAdditionalBounds {

    /**
     * Set the additional areas.
     * @param additionalBounds the areas, none to remove them
     */
    public void setAdditionalBounds( AdditionalBoundsInfo... additionalBounds );

    /**
     * The additional areas.
     * @return the areas or <code>null</code>
     */
    public List<AdditionalBoundsInfo> getAdditionalBounds();

    /**
     * Whether this element has additional areas.
     * @return true if there is at least one
     */
    public boolean hasAdditionalBounds();

    /**
     * Adds one element for each additional area to the list.
     * @param listToAddTo the list to add to
     */
    public void createReplacementElements( List<PagedElement> listToAddTo );
}

/*
 * Carries the filter for a delete request: size and date ranges, a published flag and a search
 * query. Only deserialization fills the fields, through the private constructor, and there are no
 * setters, so the request is read-only afterwards.
 */
package com.inet.pdfc.plugins.maintenance.server.comparisons;

import com.inet.annotations.JsonData;
import com.inet.pdfc.plugins.maintenance.server.comparisons.ComparisonsUtils.Range;

/**
 * Request object to delete comparisons.
 */
@JsonData
public class ComparisonsDeleteRequest
{
    private Range sizeRange;

    private Range dateRange;

    private boolean published;

    private String searchQuery;


    private ComparisonsDeleteRequest()
    {
        // Do nothing, serialization only
    }

    public Range getSizeRange()
    {
        return sizeRange;
    }

    public Range getDateRange()
    {
        return dateRange;
    }

    public boolean isPublished()
    {
        return published;
    }

    public String getSearchQuery()
    {
        return searchQuery;
    }
}

package com.inet.pdfc.plugins.maintenance.server.comparisons;

import com.inet.annotations.JsonData;

/**
 * Response object for a delete request.
 */
@JsonData
public class ComparisonsDeleteResponse
{
    /**
     * Number of comparisons deleted, as passed to the public constructor.
     */
    private long deleted;

    private ComparisonsDeleteResponse()
    {
        // Do nothing, serialization only
    }

    /**
     * new delete response object
     *
     * @param deleted
     */
    public ComparisonsDeleteResponse(long deleted)
    {
        this.deleted = deleted;
    }

    /**
     * @return the deleted
     */
    public long getDeleted()
    {
        return deleted;
    }
}

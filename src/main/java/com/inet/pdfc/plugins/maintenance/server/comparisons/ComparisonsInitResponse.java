package com.inet.pdfc.plugins.maintenance.server.comparisons;

import com.inet.annotations.JsonData;
import com.inet.pdfc.plugins.maintenance.server.comparisons.ComparisonsUtils.Ranges;

/**
 * Response object for the init step.
 */
@JsonData
public class ComparisonsInitResponse
{
    /**
     * Set only through the public constructor. The private constructor leaves it null and is kept
     * for serialization.
     */
    private Ranges ranges;

    private ComparisonsInitResponse()
    {
        // Do nothing, serialization only

    }

    /**
     * @param ranges
     */
    public ComparisonsInitResponse( Ranges ranges )
    {
        this.ranges = ranges;
    }

}

package com.inet.pdfc.plugins.maintenance.server.comparisons;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * Response object for the preview step.
 */
@JsonData
public class ComparisonsPreviewResponse
{

    /**
     * Holds the comparisons of this response. count and size are given separately and are not
     * computed from this list here.
     */
    private List<Comparison> comparisons;

    /**
     * Carries the preview counter and reset flag back to the client, matching the fields of
     * ComparisonsPreviewRequest.
     */
    private int previewCounter;

    private boolean reset;

    private int count;

    private long size;

    private ComparisonsPreviewResponse()
    {
        // Do nothing, serialization only
    }

    /**
     * @param comparisons
     * @param previewCounter
     * @param reset
     * @param count
     * @param size
     */
    public ComparisonsPreviewResponse(List<Comparison> comparisons, int previewCounter, boolean reset, int count, long size)
    {
        this.comparisons = comparisons;
        this.previewCounter = previewCounter;
        this.reset = reset;
        this.count = count;
        this.size = size;
    }

}

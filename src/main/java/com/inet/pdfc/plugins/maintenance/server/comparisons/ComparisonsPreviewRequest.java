package com.inet.pdfc.plugins.maintenance.server.comparisons;

import com.inet.annotations.JsonData;
import com.inet.pdfc.plugins.maintenance.server.comparisons.ComparisonsUtils.Range;

/**
 * Preview request object.
 */
@JsonData
public class ComparisonsPreviewRequest
{

    private Range sizeRange;

    private Range dateRange;

    private boolean published;

    /**
     * reset and previewCounter have fields of the same names in ComparisonsPreviewResponse.
     */
    private boolean reset;

    /**
     * offset and blockSize select the part of the result to return. Both are 0 if the client does
     * not send them.
     */
    private int offset;

    private int blockSize;

    private int previewCounter;

    /**
     * Fields are filled only by deserialization. Ranges and searchQuery stay null if the client
     * omits them.
     */
    private String searchQuery;

    private ComparisonsPreviewRequest()
    {
        // Do nothing, serialization only
    }

    /**
     * @return the {@link #sizeRange}
     */
    public Range getSizeRange()
    {
        return sizeRange;
    }

    /**
     * @return the {@link #dateRange}
     */
    public Range getDateRange()
    {
        return dateRange;
    }

    /**
     * @return the {@link #published}
     */
    public boolean isPublished()
    {
        return published;
    }

    /**
     * @return the {@link #reset}
     */
    public boolean isReset()
    {
        return reset;
    }

    /**
     * @return the {@link #offset}
     */
    public int getOffset()
    {
        return offset;
    }

    /**
     * @return the {@link #blockSize}
     */
    public int getBlockSize()
    {
        return blockSize;
    }

    /**
     * @return the {@link #previewCounter}
     */
    public int getPreviewCounter()
    {
        return previewCounter;
    }

    /**
     * @return the {@link #searchQuery}
     */
    public String getSearchQuery()
    {
        return searchQuery;
    }

}

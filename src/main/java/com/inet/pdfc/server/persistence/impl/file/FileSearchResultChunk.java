package com.inet.pdfc.server.persistence.impl.file;

import com.inet.pdfc.plugin.persistence.ComparePersistence;

/**
 * File based SearchResultChunk implementation. Every SearchResultChunk knows the pageIndex, begin and length of this
 * chunk.
 */
class FileSearchResultChunk implements ComparePersistence.SearchResultChunk
{
    private int pageIndex;

    private boolean first;

    /**
     * The index of the first text info of this chunk within its page.
     */
    private int textInfoStartIndex;

    private int chunkLength;

    /**
     * Used only when the chunk ends partway through its last text info.
     */
    private int endIndexInLastTextInfo;

    /**
     * Create a new chunk.
     *
     * @param pageIndex index of page
     * @param first true, if chunk is part of first page
     * @param startIndex index of the textInfoChunk within this page
     * @param chunkLength length of this textInfoChunks
     * @param endIndexInLastTextInfo the end index for partial chunks
     */
    public FileSearchResultChunk( int pageIndex, boolean first, int startIndex, int chunkLength, int endIndexInLastTextInfo )
    {
        // Values are stored as given, with no range checks. Negative or out-of-page indices are
        // passed on unchanged.
        this.pageIndex = pageIndex;
        this.first = first;
        this.textInfoStartIndex = startIndex;
        this.chunkLength = chunkLength;
        this.endIndexInLastTextInfo = endIndexInLastTextInfo;
    }

    /**
     * The pageIndex.
     *
     * @return pageIndex
     */
    public int getPageIndex()
    {
        return pageIndex;
    }

    /**
     * Is this chunk part of first page?
     *
     * @return true, if chunk is part of first page.
     */
    public boolean isFirst()
    {
        return first;
    }

    /**
     * Get the begin.
     *
     * @return the begin
     */
    public int getTextInfoStartIndex()
    {
        return textInfoStartIndex;
    }

    /**
     * Get the length.
     *
     * @return the length
     */
    public int getChunkLength()
    {
        return chunkLength;
    }

    /**
     * Returns the end TextInfo index for partial textInfo objects.
     *
     * @return the end index
     */
    public int getEndIndexInLastTextInfo()
    {
        return endIndexInLastTextInfo;
    }

}

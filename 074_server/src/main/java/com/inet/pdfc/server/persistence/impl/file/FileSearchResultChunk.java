package com.inet.pdfc.server.persistence.impl.file;

import com.inet.pdfc.plugin.persistence.ComparePersistence;

/**
 * A chunk of a search result.
 */
class FileSearchResultChunk implements ComparePersistence.SearchResultChunk
{
    /**
     * All values are kept as given, with no range checks, and never change after construction.
     */
    private int pageIndex;

    private boolean first;

    private int textInfoStartIndex;

    private int chunkLength;

    private int endIndexInLastTextInfo;

    /**
     * @param pageIndex The page index this chunk belongs to.
     * @param first If true then this is the first chunk of the search result.
     * @param textInfoStartIndex is the index of the text info for the first character of the chunk.
     * @param chunkLength is the number of characters this chunk includes.
     * @param endIndexInLastTextInfo is the character end index in the last text info.
     */
    public FileSearchResultChunk( int pageIndex, boolean first, int textInfoStartIndex, int chunkLength,
                           int endIndexInLastTextInfo )
    {
        // The indexes must match the text infos of the page given by pageIndex; this class does
        // not check them.
        this.pageIndex = pageIndex;
        this.first = first;
        this.textInfoStartIndex = textInfoStartIndex;
        this.chunkLength = chunkLength;
        this.endIndexInLastTextInfo = endIndexInLastTextInfo;
    }

    @Override
    public int getPageIndex()
    {
        return pageIndex;
    }

    @Override
    public boolean isFirst()
    {
        return first;
    }

    @Override
    public int getTextInfoStartIndex()
    {
        return textInfoStartIndex;
    }

    @Override
    public int getChunkLength()
    {
        return chunkLength;
    }

    @Override
    public int getEndIndexInLastTextInfo()
    {
        return endIndexInLastTextInfo;
    }

}

package com.inet.pdfc.gui.persistence;

import com.inet.pdfc.plugin.persistence.ComparePersistence;

/**
 * {@link ComparePersistence.SearchResultChunk} implementation
 */
class SearchResultChunkImpl implements ComparePersistence.SearchResultChunk {

    /**
     * All five fields are set only by the constructor and never changed afterwards; the
     * constructor stores them as given, without checking ranges or that start index, length and
     * end index agree with each other.
     */
    private int pageIndex;

    private boolean first;

    private int textInfoStartIndex;

    private int chunkLength;

    private int endIndexInLastTextInfo;

    /**
     * create a new instance.
     * 
     * @param pageIndex see {@link #getPageIndex()}
     * @param first see {@link #isFirst()}
     * @param textInfoStartIndex see {@link #getTextInfoStartIndex()}
     * @param chunkLength see {@link #getChunkLength()}
     * @param endIndexInLastTextInfo will be returned by {@link #getEndIndexInLastTextInfo()}
     */
    public SearchResultChunkImpl( int pageIndex, boolean first, int textInfoStartIndex, int chunkLength,
                                  int endIndexInLastTextInfo ) {
        this.pageIndex = pageIndex;
        this.first = first;
        this.textInfoStartIndex = textInfoStartIndex;
        this.chunkLength = chunkLength;
        this.endIndexInLastTextInfo = endIndexInLastTextInfo;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public int getPageIndex() {
        return pageIndex;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public boolean isFirst() {
        return first;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public int getTextInfoStartIndex() {
        return textInfoStartIndex;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public int getChunkLength() {
        return chunkLength;
    }

    /**
     * @return the end index in the last text info of this chunk
     */
    public int getEndIndexInLastTextInfo() {
        // Returns the value passed as endIndexInLastTextInfo to the constructor, unchanged.
        return endIndexInLastTextInfo;
    }
}

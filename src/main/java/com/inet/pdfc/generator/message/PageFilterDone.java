/*
 * A chunk that marks one page of one document as finished by the filters, carrying the page index
 * and which document the page belongs to.
 */
package com.inet.pdfc.generator.message;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;

/**
 * Tells that the filters have finished a page, so its highlights are complete.
 */
@JsonData
@InternalApi
public class PageFilterDone implements Chunk
{

  private int pageIndex;

  private boolean first;

  /**
   * Create a new chunk.
   * @param pageIndex the index of the filtered page
   * @param first true for a page of the first document
   */
  public PageFilterDone( int pageIndex, boolean first )
  {
    this.pageIndex = pageIndex;
    this.first = first;
  }

  /**
   * Leaves both fields at their defaults until the JSON reader fills them.
   */
  @SuppressWarnings("unused")
  private PageFilterDone()
  {
    // for json
  }

  /**
   * @return the index of the filtered page
   */
  public int getPageIndex()
  {
    return pageIndex;
  }

  /**
   * @return true for a page of the first document
   */
  public boolean isFirst()
  {
    return first;
  }

  @Override
  public ChunkType getType()
  {
    // The fixed chunk type is what lets a receiver tell this chunk apart from the other chunk
    // kinds.
    return ChunkType.pageFiltered;
  }
}

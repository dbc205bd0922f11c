/*
 * Holds one page's size and its parsed text infos for either the first or the second document.
 * Which constructor is used decides the chunk type. The size constructor makes a pageParsed chunk,
 * and the text-info constructor leaves the size at 0, which makes a textInfoUpdate chunk.
 */
package com.inet.pdfc.generator.message;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.pdfc.textselection.TextInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of {@link PageData}, see its documentation for more details.
 */
@JsonData
@InternalApi
public class PageDataImpl implements PageData
{

  private int pageIndex;

  private boolean first;

  private float height = 0f;

  private float width = 0f;

  private List<TextInfo> textInfos = new ArrayList<>();

  public PageDataImpl( int pageIndex, boolean first, float width, float height )
  {
    this.pageIndex = pageIndex;
    this.first = first;
    this.width = width;
    this.height = height;
  }

  /**
   * Width and height stay 0 here, so getType reports textInfoUpdate unless setPage is called
   * later.
   */
  public PageDataImpl( int pageIndex, boolean first, List<TextInfo> infos )
  {
    this.pageIndex = pageIndex;
    this.first = first;

    if( infos != null )
    {
      // The entries are added into this object's own list, so later changes to the caller's list
      // do not affect it. A null list leaves it empty.
      textInfos.addAll( infos );
    }
  }

  @SuppressWarnings("unused")
  private PageDataImpl()
  {
    // for json
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isFirst()
  {
    return first;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getPageIndex()
  {
    return pageIndex;
  }

  /**
   * Setting a positive width or height turns this chunk into pageParsed.
   */
  public void setPage( float width, float height )
  {
    this.width = width;
    this.height = height;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<TextInfo> getTextInfos()
  {
    return textInfos;
  }

  @Override
  public float getWidth()
  {
    return width;
  }

  @Override
  public float getHeight()
  {
    return height;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ChunkType getType()
  {
    // Width 612 with height 0 gives pageParsed. Both 0, or both negative, gives textInfoUpdate.
    if( width > 0 || height > 0 )
    {
      return ChunkType.pageParsed;
    }
    else
    {
      return ChunkType.textInfoUpdate;
    }
  }

}

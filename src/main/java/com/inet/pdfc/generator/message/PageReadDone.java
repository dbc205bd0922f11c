package com.inet.pdfc.generator.message;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;

/**
 * A message that contains the information which pages are fully read and
 * compared.
 */
@JsonData
@InternalApi
public class PageReadDone implements Chunk
{

  /**
   * Each side holds an inclusive start..end page range.
   */
  private int startL = -1;

  private int startR = -1;

  private int endL = -1;

  private int endR = -1;

  public PageReadDone( int pageNr, boolean first )
  {
    if( first )
    {
      startL = pageNr;
      endL = pageNr;
    }
    else
    {
      startR = pageNr;
      endR = pageNr;
    }
  }

  @SuppressWarnings("unused")
  private PageReadDone()
  {
    // for json
  }

  /**
   * Merges another range into this one per side, e.g. left 3..3 plus left 5..5 gives left 3..5
   * while the right side stays -1.
   */
  public void add( PageReadDone toAdd )
  {
    // a value of -1 means no page was set for this side yet
    if( toAdd.startL >= 0 )
    {
      startL = startL < 0 ? toAdd.startL : Math.min( startL, toAdd.startL );
    }
    ;
    if( toAdd.startR >= 0 )
    {
      startR = startR < 0 ? toAdd.startR : Math.min( startR, toAdd.startR );
    }
    ;
    if( toAdd.endL >= 0 )
    {
      // Max needs no unset check, since any valid page exceeds -1.
      endL = Math.max( endL, toAdd.endL );
    }
    ;
    if( toAdd.endR >= 0 )
    {
      endR = Math.max( endR, toAdd.endR );
    }
    ;
  }

  public int getStart( boolean first )
  {
    return first ? startL : startR;
  }

  public int getEnd( boolean first )
  {
    return first ? endL : endR;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ChunkType getType()
  {
    return ChunkType.pageAnalyzed;
  }
}

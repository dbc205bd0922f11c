package com.inet.pdfc.generator.message;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.textselection.TextInfo;

import java.util.List;

/**
 * {@link Chunk} of text information about a page.
 */
@InternalApi
public interface PageData extends Chunk
{

  /**
   * Get the page index to which the TextInfos belong
   * 
   * @return the page index
   */
  int getPageIndex();

  /**
   * Is this a page in the first document.
   * 
   * @return true if this is the page for the first doc, false otherwise
   */
  boolean isFirst();

  /**
   * Page width; PageDataImpl reports 0 until a size is set, which makes the chunk a
   * textInfoUpdate.
   */
  float getWidth();

  /**
   * Page height, same rule as the width.
   */
  float getHeight();

  /**
   * Get the TextInfos that where parsed
   * 
   * @return a not {@code null} list on TextInfos
   */
  List<TextInfo> getTextInfos();
}

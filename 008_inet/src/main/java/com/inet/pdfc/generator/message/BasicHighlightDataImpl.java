package com.inet.pdfc.generator.message;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Highlights of a filter, kept per document and page.
 */
@JsonData
@InternalApi
public class BasicHighlightDataImpl implements HighlightData
{
  private String filterKey;

  private HashMap<Integer, List<Highlight>> first = new HashMap<>();

  private HashMap<Integer, List<Highlight>> second = new HashMap<>();

  /**
   * Create the highlights of a filter.
   * @param filterKey the key of the filter
   */
  public BasicHighlightDataImpl( String filterKey )
  {
    this.filterKey = filterKey;
  }

  /**
   * @return the highlights of the first document by page index
   */
  public Map<Integer, List<Highlight>> getFirst()
  {
    return first;
  }

  /**
   * @return the highlights of the second document by page index
   */
  public Map<Integer, List<Highlight>> getSecond()
  {
    return second;
  }

  @Override
  public List<Highlight> getPageHighlights( int pagenumber, boolean primaryFile )
  {
    return ( primaryFile ? first : second ).get( pagenumber );
  }

  @Override
  public String getFilterKey()
  {
    return filterKey;
  }
}

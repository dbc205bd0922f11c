/*
 * Stores the highlights of one filter in two maps, one per document, from page index to a list of
 * highlights, and hands them out through HighlightData. getFirst and getSecond return the live
 * maps so they can be filled. createCopy clones the object and replaces both maps with new maps
 * that hold new lists, so later changes to this instance do not show in the copy.
 */
package com.inet.pdfc.generator.message;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Highlights of a filter, kept per document and page.
 */
@JsonData
@InternalApi
public class BasicHighlightDataImpl implements HighlightData, Cloneable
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

  @SuppressWarnings("unused")
  private BasicHighlightDataImpl()
  {
    // for json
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
    // Returns null for a page that has no entry.
    return ( primaryFile ? first : second ).get( pagenumber );
  }

  /**
   * @return a copy of the same class whose lists of highlights do not change with this one, e.g. to send it
   */
  public BasicHighlightDataImpl createCopy()
  {
    try
    {
      // super.clone copies the fields shallowly, so both maps are replaced right after it while
      // filterKey is kept as is.
      BasicHighlightDataImpl copy = (BasicHighlightDataImpl)super.clone();
      copy.first = copyPages( first );
      copy.second = copyPages( second );
      return copy;
    }
    catch( CloneNotSupportedException e )
    {
      // Cannot happen while the class implements Cloneable; wrapping it keeps the method free of a
      // checked exception.
      throw new IllegalStateException( e );
    }
  }

  private static HashMap<Integer, List<Highlight>> copyPages( Map<Integer, List<Highlight>> pages )
  {
    HashMap<Integer, List<Highlight>> copy = new HashMap<>();
    // Only the lists are copied, not the highlights in them; a null list stays null.
    pages.forEach( ( page, highlights ) -> copy.put( page, highlights != null ? new ArrayList<>( highlights ) : null ) );
    return copy;
  }

  @Override
  public String getFilterKey()
  {
    return filterKey;
  }
}

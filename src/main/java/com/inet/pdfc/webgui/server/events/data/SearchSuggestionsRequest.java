/*
 * Carries the parameters of a search in the comparison list: phrase, whether public comparisons
 * are included, sort key and view size. They match the arguments of
 * ComparisonSocketHub.executeSearch, and unfilled fields read as null, false or 0.
 */
package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;

/**
 * A search of the client in its list of comparisons.
 */
@JsonData
public class SearchSuggestionsRequest
{
  private String phrase;

  private boolean showPublic;

  private String sorting;

  private int viewSize;

  /**
   * @return the phrase to search for
   */
  public String getPhrase()
  {
    return phrase;
  }

  /**
   * @return true if comparisons published to the user are included
   */
  public boolean isShowPublic()
  {
    return showPublic;
  }

  /**
   * @return the sort order of the result
   */
  public String getSorting()
  {
    return sorting;
  }

  /**
   * @return the maximum count of comparisons to send
   */
  public int getViewSize()
  {
    return viewSize;
  }
}

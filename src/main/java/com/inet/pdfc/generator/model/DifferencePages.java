/*
 * An immutable, serializable range of 1-based page numbers on which a difference lies.
 */
package com.inet.pdfc.generator.model;

import com.inet.annotations.PublicApi;

import java.io.Serializable;

/**
 * The range of pages on which a difference lies, 1-based.
 */
@PublicApi
public class DifferencePages implements Serializable
{
  private final int startPage;

  private final int endPage;

  /**
   * Create a range.
   * @param startPage the first page, 1-based
   * @param endPage the last page, 1-based
   */
  public DifferencePages( int startPage, int endPage )
  {
    this.startPage = startPage;
    this.endPage = endPage;
  }

  /**
   * @return the first page, 1-based
   */
  public int getStartPage()
  {
    return startPage;
  }

  /**
   * @return the last page, 1-based
   */
  public int getEndPage()
  {
    return endPage;
  }

  @Override
  public String toString()
  {
    // A single page prints as its number and a range as start and end joined by a dash. Example: 3
    // to 3 gives "3", and 3 to 5 gives "3-5".
    return startPage == endPage ? Integer.toString( startPage ) : startPage + "-" + endPage;
  }
}

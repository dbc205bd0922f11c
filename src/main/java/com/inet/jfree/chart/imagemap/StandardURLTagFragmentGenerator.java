package com.inet.jfree.chart.imagemap;

import org.jfree.chart.imagemap.URLTagFragmentGenerator;

/**
 * Generates URL tag fragments by surrounding the specified tag with double
 * quotes.
 *
 */
public class StandardURLTagFragmentGenerator implements URLTagFragmentGenerator
{

  /**
   * Creates an {@code href}.
   *
   * @param urlText URL
   * @return A URL fragment.
   */
  public String generateURLFragment( String urlText )
  {
    // Inserts the text as given; e.g. "a.html" yields  href="a.html", with the leading space
    // separating it from preceding attributes.
    return " href=\"" + urlText + "\"";
  }

}

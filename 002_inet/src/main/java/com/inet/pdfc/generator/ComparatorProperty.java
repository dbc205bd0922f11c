package com.inet.pdfc.generator;

import com.inet.annotations.InternalApi;

@InternalApi
public enum ComparatorProperty
{
  /**
   * Create a resource with the image of the rendered document.
   */
  createImages(Boolean.TRUE.toString()),

  /**
   * Create a resource with selection data.
   */
  createTextSelectionData(Boolean.TRUE.toString()),

  /**
   * Create a resource with highlighting rectangles.
   */
  createHighlightData(Boolean.TRUE.toString());

  /**
   * String form of the default, as Boolean.toString produces it.
   */
  private String defaultValue;

  /**
   * Rejects a null default, so getDefault never returns null; all current defaults are the string
   * "true".
   */
  private ComparatorProperty( String defaultValue )
  {
    if( defaultValue == null )
    {
      throw new IllegalArgumentException( "The default of a ComparatorProperty must not be null" );
    }
    this.defaultValue = defaultValue;
  }

  /**
   * Get the default value of this property
   * 
   * @return the default value. Not {@code null}
   */
  public String getDefault()
  {
    return defaultValue;
  }
}

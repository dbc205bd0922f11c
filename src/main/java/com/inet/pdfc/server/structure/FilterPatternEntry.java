package com.inet.pdfc.server.structure;

import com.inet.annotations.JsonData;

/**
 * The filter pattern entry used as transport object.
 */
@JsonData
public class FilterPatternEntry
{

  private String pattern;

  private String type;

  private boolean active;

  /**
   * Only JSON deserialization uses this. It fills the fields directly, since there are no setters.
   */
  @SuppressWarnings("unused")
  private FilterPatternEntry()
  {
    // for JSON deserialization
  }

  /**
   * @param pattern The Pattern as string
   * @param type the type of pattern
   * @param active true if the pattern is actually used
   */
  public FilterPatternEntry( String pattern, String type, boolean active )
  {
    // Values are stored unchecked; a null pattern or type stays null.
    this.pattern = pattern;
    this.type = type;
    this.active = active;
  }

  public String getPattern()
  {
    return pattern;
  }

  public String getType()
  {
    return type;
  }

  public boolean isActive()
  {
    return active;
  }

}

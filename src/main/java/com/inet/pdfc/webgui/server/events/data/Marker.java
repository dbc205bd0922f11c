/*
 * Pairs a group type with the from and to scroll positions of the group in each of the two
 * columns; the nested ScrollPositions holds the range of one column.
 */
package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;
import com.inet.pdfc.generator.model.DiffGroup.GroupType;

/**
 * A navigation mark of a difference group with its scroll positions in both columns.
 */
@JsonData
public class Marker
{
  private GroupType type;

  private ScrollPositions second;

  private ScrollPositions first;

  /**
   * @param type the type of the group
   * @param second the scroll positions in the second column
   * @param first the scroll positions in the first column
   */
  public Marker( GroupType type, ScrollPositions second, ScrollPositions first )
  {
    this.type = type;
    this.second = second;
    this.first = first;
  }

  /**
   * The start and the end of a group in a column.
   */
  @JsonData
  public static class ScrollPositions
  {
    private int from;

    private int to;

    /**
     * @param from the start position
     * @param to the end position
     */
    public ScrollPositions( int from, int to )
    {
      this.from = from;
      this.to = to;
    }
  }
}

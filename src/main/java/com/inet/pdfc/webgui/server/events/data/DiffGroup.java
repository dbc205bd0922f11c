/*
 * Carries one difference group to the client: its type, the rectangles it covers on the pages of
 * each document, a text, its single differences and the markers used to jump to it. All values are
 * set once by the constructor and have no getters.
 */
package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;
import com.inet.pdfc.generator.model.DiffGroup.GroupType;

import java.util.ArrayList;

/**
 * A marked difference group as the client shows it: its rectangles on both documents, its
 * differences and its navigation marks.
 */
@JsonData
public class DiffGroup
{
  private GroupType type;

  private ArrayList<PageDiffRectangle> firstRects;

  private ArrayList<PageDiffRectangle> secondRects;

  private String description;

  private ArrayList<Diff> diffs;

  private ArrayList<Marker> markers;

  /**
   * @param type the type of the group
   * @param firstRects the rectangles on the first document
   * @param secondRects the rectangles on the second document
   * @param description the description
   * @param diffs the differences of the group
   * @param markers the navigation marks
   */
  public DiffGroup( GroupType type, ArrayList<PageDiffRectangle> firstRects, ArrayList<PageDiffRectangle> secondRects, String description,
                    ArrayList<Diff> diffs, ArrayList<Marker> markers )
  {
    // The lists are stored by reference and not copied, so later changes the caller makes to them
    // also show up in this object.
    this.type = type;
    this.firstRects = firstRects;
    this.secondRects = secondRects;
    this.description = description;
    this.diffs = diffs;
    this.markers = markers;
  }
}

package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;
import com.inet.pdfc.generator.model.Modification;

import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * The representation of a difference.
 */
@JsonData
public class Diff
{
  private Modification.ModificationType diffType;

  private String message;

  private ArrayList<PageDiffRectangle> firstRects = new ArrayList<>();

  private ArrayList<PageDiffRectangle> secondRects = new ArrayList<>();

  /**
   * Defaults to true, so a diff read from JSON without this field stays visible.
   */
  private boolean visible = true;

  private int gIdx;

  private int mIdx;

  /**
   * Constructor for JSON
   */
  private Diff()
  {
    // for json
  }

  /**
   * @param diffType the type of the difference
   * @param message the descriptive message
   * @param isVisible whether the diff is displayed in the UI
   * @param groupIndex the group index of the group that has this diff in its modifications
   * @param modIndex the index of this diff in the modifications of that group
   */
  public Diff( Modification.ModificationType diffType, String message, boolean isVisible, int groupIndex, int modIndex )
  {
    this.diffType = diffType;
    this.message = message;
    this.visible = isVisible;
    this.gIdx = groupIndex;
    // gIdx and mIdx locate this diff as modification mIdx of group gIdx.
    this.mIdx = modIndex;
  }

  /**
   * Add the rectangle on the right page.
   * 
   * @param first {@code true} for the first document, {@code false} for the second
   * @param bounds the bounds to add
   * @param pageIndex the page of the bounds
   */
  public void addBounds( boolean first, Rectangle bounds, int pageIndex )
  {
    ArrayList<PageDiffRectangle> list = first ? this.firstRects : this.secondRects;
    // Stored as edges, not as a size. Bounds x=10, y=20, width=30, height=40 give left 10, top 20,
    // right 40, bottom 60.
    list.add( new PageDiffRectangle( pageIndex, bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height ) );
  }

  /**
   * @return the firstRects, see {@link #addBounds(boolean, Rectangle, int)}
   */
  public ArrayList<PageDiffRectangle> getFirstRects()
  {
    return firstRects;
  }

  /**
   * @return the secondRects, see {@link #addBounds(boolean, Rectangle, int)}
   */
  public ArrayList<PageDiffRectangle> getSecondRects()
  {
    return secondRects;
  }
}

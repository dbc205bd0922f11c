package com.inet.pdfc.plugin.docxparser.document.elements.subelements.drawing;

import java.awt.geom.Point2D;

import com.inet.pdfc.plugin.docxparser.document.elements.style.Border;

/**
 * Holds a line's border style and its two end points. The points are stored as given, so later
 * changes to them are seen here.
 */
public class LineGeometry {
  private Border lineStyle;

  private Point2D start;

  private Point2D end;

  /**
   * Holds the style and the end points of a line.
   * 
   * @param lineStyle the style of this line
   * @param from, the starting point of this line
   * @param to, the ending point of this line
   */
  public LineGeometry(Border lineStyle, Point2D from, Point2D to) {
    this.lineStyle = lineStyle;
    this.start = from;
    this.end = to;
  }

  /**
   * @return lineStyle the style of this line
   */
  public Border getLineStyle() {
    return lineStyle;
  }

  /**
   * @return the starting-point of this line
   */
  public Point2D getStart() {
    return start;
  }


  /**
   * @return end the ending-point of this line
   */
  public Point2D getEnd() {
    return end;
  }
}

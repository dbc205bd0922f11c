package com.inet.report.chart.axis;

import com.inet.report.ChartUtils;
import com.inet.report.JFreeChartElement;
import com.inet.report.PropertyFormula;
import com.inet.report.ReportHelper;
import com.inet.report.chart.ChartXmlUtil;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * <p>
 * Base class of the axis markers.
 */
public abstract class Marker2 implements Serializable {

  /**
   * Default color, line style and width. buildXml compares against all three and leaves out the
   * Outline element when none differs.
   */
  public static final int DEFAULT_COLOR = 255;

  public static final int DEFAULT_LINE_STYLE = 1;

  public static final int DEFAULT_LINE_WIDTH = 20;

  public static final float DEFAULT_ALPHA = 1f;

  public static final double DEFAULT_OFFSET = 0d;

  private int color = DEFAULT_COLOR;

  private int lineStyle = DEFAULT_LINE_STYLE;

  private int lineWidth = DEFAULT_LINE_WIDTH;

  /**
   * Default constructor.
   */
  protected Marker2() {
    // Only inherit through this class
  }

  /**
   * Returns the marker color.
   * 
   * @return color as packed RGB color
   */
  public int getColor() {
    return color;
  }

  /**
   * Set the appearance color for the marker.
   * 
   * @param color as packed RGB color
   */
  public void setColor(int color) {
    // -1 is refused as "no color". readXml skips a stored -1 instead of calling this.
    if (color == -1) {
      throw ChartUtils.noColorException("markerColor");
    }
    this.color = color;
  }

  /**
   * Returns marker line style.
   * 
   * @return Marker style.
   */
  public int getLineStyle() {
    return lineStyle;
  }

  /**
   * Sets the line style for markers.
   * 
   * @param lineStyle style value.
   */
  public void setLineStyle(int lineStyle) {
    ChartUtils.validateLineStyle(lineStyle);
    this.lineStyle = lineStyle;
  }

  /**
   * Returns markers line width.
   * 
   * @return Markers line width.
   */
  public int getLineWidth() {
    return lineWidth;
  }

  /**
   * Sets the marker line width.
   * 
   * @param lineWidth line width value, greater than zero.
   */
  public void setLineWidth(int lineWidth) {
    // Zero and negative widths are refused here. readXml maps them to DEFAULT_LINE_WIDTH instead
    // of calling this.
    if (lineWidth < 1) {
      throw new IllegalArgumentException("The parameter 'lineWidth' should be greater zero.");
    }
    this.lineWidth = lineWidth;
  }

  /**
   * Create a XML structure for marker properties.
   * 
   * @param out writer for insert node text
   * @param indents indent for node text
   */
  void writeXml(PrintWriter out, int indents) {
    // Writes the marker as one element whose body is the optional Outline from buildXml.
    String indent = ReportHelper.getIndent(indents);
    int indent2 = indents + 1;

    // buildXml runs before the type check, so its output is discarded for marker types without a
    // tag name.
    StringBuilder sb = buildXml(indent2);

    // Begin
    String markerName = null;
    // Only ValueMarker2 and RangeMarker have a tag name. Any other subclass writes nothing at all,
    // not even an empty element.
    if (this instanceof ValueMarker2) {
      markerName = "LineMarker";
    } else if (this instanceof RangeMarker) {
      markerName = "IntervalMarker";
    } else {
      // Unknown marker type
      return;
    }
    ChartXmlUtil.writeTag(out, indent, markerName, null, false);
    if (sb.length() > 0) {
      out.print(sb.toString());
    }

    // End
    ChartXmlUtil.writeTag(out, indent, markerName, null, true);
  }

  /**
   * Subclasses extend this builder with their own elements. The result may be empty.
   */
  protected StringBuilder buildXml(int indent2) {
    StringBuilder sb = new StringBuilder();
    // All three values are written together as soon as any one differs. A marker with only
    // defaults writes no Outline, and reading it back keeps the field defaults.
    if ((getColor() != DEFAULT_COLOR) || (getLineStyle() != DEFAULT_LINE_STYLE)
        || (getLineWidth() != DEFAULT_LINE_WIDTH)) {
      ChartXmlUtil.appendOutline(sb, null, indent2, getColor(), getLineStyle(), getLineWidth());
    }
    return sb;
  }

  /**
   * Parses the XML data for marker properties.
   * 
   * @param parent element for parse.
   * @param grf the chart element
   */
  public void readXml(Element parent, JFreeChartElement grf) {
    // Reads only Outline children. An empty or missing attribute leaves the current value
    // unchanged.
    NodeList children = parent.getChildNodes();
    int len = children.getLength();
    for (int i = 0; i < len; i++) {
      if (children.item(i) instanceof Element) {
        Element child = (Element)children.item(i);
        if (child.getNodeName().equals("Outline")) {
          String color = child.getAttribute("color");
          if (color.length() > 0) {
            // Non-numeric text throws NumberFormatException out of readXml.
            int val = Integer.parseInt(color);
            if (val != -1) {
              setColor(val);
            }
          }
          String style = child.getAttribute("style");
          if (style.length() > 0) {
            int val = Integer.parseInt(style);
            // Only styles 0, 1, 3 and 4 are taken from the file. Any other number falls back to
            // DEFAULT_LINE_STYLE, so setLineStyle is never called with it.
            if (val == 0 || val == 3 || val == 4 || val == 1) {
              setLineStyle(val);
            } else {
              setLineStyle(DEFAULT_LINE_STYLE);
            }
          }
          String width = child.getAttribute("width");
          if (width.length() > 0) {
            int val = Integer.parseInt(width);
            if (val < 1) {
              setLineWidth(DEFAULT_LINE_WIDTH);
            } else {
              setLineWidth(val);
            }
          }
        }
      }
    }
  }

  /**
   * Collects all formulas used inside the markers.
   * 
   * @param markers the markers
   * @return a list of all used formulas
   */
  public static List<PropertyFormula> collectMarkerData(MarkerList... markers) {
    // A null varargs array yields an empty list, and null lists inside it are skipped. A
    // ValueMarker2 adds its from formula, a RangeMarker adds from then to, and null formulas and
    // other marker types add nothing.
    List<PropertyFormula> list = new ArrayList<PropertyFormula>();
    if (markers == null) {
      return list;
    }
    for (MarkerList array : markers) {
      if (array != null) {
        for (int i = 0; i < array.size(); i++) {
          Marker2 marker = array.get(i);
          if (marker instanceof ValueMarker2) {
            ValueMarker2 m = (ValueMarker2)marker;
            if (m.getFromFormula() != null) {
              list.add(m.getFromFormula());
            }
          } else if (marker instanceof RangeMarker) {
            RangeMarker m = (RangeMarker)marker;
            if (m.getFromFormula() != null) {
              list.add(m.getFromFormula());
            }
            if (m.getToFormula() != null) {
              list.add(m.getToFormula());
            }
          }
        }
      }
    }
    return list;
  }
}

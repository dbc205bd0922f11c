package com.inet.report.chart.axis;

import com.inet.lib.layout2.ColorUtils;
import com.inet.report.ChartUtils;
import com.inet.report.JFreeChartElement;
import com.inet.report.PropertyFormula;
import com.inet.report.ReportHelper;
import com.inet.report.XmlReportReader;
import com.inet.report.chart.ChartTitle;
import com.inet.report.chart.ChartXmlUtil;
import com.inet.report.format.ReportFormat;

import java.awt.Color;
import java.awt.Font;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>
 * Base chart axis class. Implements common attributes and methods for all class types.
 */
public class Axis2 implements Serializable {

  public static final int NONE = 0;

  /** Default axis tick label font. */
  public static final Font DEFAULT_TICK_LABEL_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 12);

  /**
   * Gridline and axis line defaults. buildXml omits GridlineColor and AxisLineColor while the
   * values equal these.
   */
  public static final int DEFAULT_GRIDLINE_COLOR = ColorUtils.toPackedColor(Color.lightGray);

  public static final int DEFAULT_AXIS_LINE_COLOR = ColorUtils.toPackedColor(new Color(221, 221, 221));

  /** Default axis title */
  public static final ChartTitle DEFAULT_TITLE = new ChartTitle(new Font(Font.SANS_SERIF, Font.BOLD, 14), 0);

  public static final String CATEGORY_AXIS = "CategoryAxis";

  public static final String SERIES_AXIS = "SeriesAxis";

  public static final String DATA_AXIS = "DataAxis";

  private static final String GRIDLINES_VISIBLE_TAG = "GridlinesVisible";

  private static final String GRIDLINE_COLOR_TAG = "GridlineColor";

  private static final String AXIS_LINE_COLOR_TAG = "AxisLineColor";

  private static final String INVERSE_ORDER_TAG = "InverseOrder";

  private ChartTitle title;

  private Font tickLabelFont;

  private int tickLabelColor;

  private ReportFormat format;

  private boolean gridlinesVisible;

  private int gridlineColor;

  private int axisLineColor;

  private boolean inverseOrder;

  /**
   * Every axis starts at ON_MIN. setPosition refuses null, so this field is never null.
   */
  private AxisPosition position = AxisPosition.ON_MIN;

  /**
   * Construct the new axis class.
   */
  public Axis2() {
    title = DEFAULT_TITLE.copy();
    // Tick label color 0 is the default that buildXml checks before writing a Label element.
    tickLabelColor = 0;
    tickLabelFont = DEFAULT_TICK_LABEL_FONT;
    gridlinesVisible = true;
    gridlineColor = DEFAULT_GRIDLINE_COLOR;
    axisLineColor = DEFAULT_AXIS_LINE_COLOR;
    inverseOrder = false;
  }

  /**
   * Returns a value indicating if gridlines are visible or not.
   * 
   * @return <code>true</code> if gridlines should be displayed; <code>false</code> otherwise.
   */
  public boolean isGridlinesVisible() {
    return gridlinesVisible;
  }

  /**
   * Set whether the gridlines should be displayed or not. The line color can be set by using
   * {@link #setGridlineColor(int)}.
   * 
   * @param m <code>true</code> if gridlines should be displayed; <code>false</code> if not.
   */
  public void setGridlinesVisible(boolean m) {
    gridlinesVisible = m;
  }

  public int getGridlineColor() {
    return gridlineColor;
  }

  /**
   * Set the color of the grid lines.
   * 
   * @param gridlineColor color in packed RGB format.
   */
  public void setGridlineColor(int gridlineColor) {
    // -1 is refused as "no color". readXml passes stored values straight to this setter, so a -1
    // in the file throws.
    if (gridlineColor == -1) {
      throw ChartUtils.noColorException("gridlineColor");
    }
    this.gridlineColor = gridlineColor;
  }

  /**
   * Returns the color of the axis in packed RGB format.
   * 
   * @return the line color in RGB format.
   */
  public int getAxisLineColor() {
    return axisLineColor;
  }

  /**
   * Returns a value indicating if the display order of the axis is inverse.
   * 
   * @return <code>true</code> if the order is inverse; <code>false</code> otherwise.
   */
  public boolean isInverseOrder() {
    return inverseOrder;
  }

  /**
   * Sets whether the display order of the axis is inverse.
   * 
   * @param reversed <code>true</code> if the order is inverse; <code>false</code> otherwise.
   */
  public void setInverseOrder(boolean reversed) {
    inverseOrder = reversed;
  }

  /**
   * Set the color for the axis in packed RGB format.
   * 
   * @param axisLineColor color for this axis in packed RGB format.
   */
  public void setAxisLineColor(int axisLineColor) {
    if (axisLineColor == -1) {
      throw ChartUtils.noColorException("axisLineColor");
    }
    this.axisLineColor = axisLineColor;
  }

  /**
   * Returns the chart title for the axis.
   * 
   * @return the title for the axis.
   */
  public ChartTitle getTitle() {
    return title;
  }

  /**
   * Set the title for the axis in {@link ChartTitle} format.
   * 
   * @param title title for the axis.
   */
  public void setTitle(ChartTitle title) {
    if(title == null) {
      throw ChartUtils.nullParameterException("title");
    }
    this.title = title;
  }

  /**
   * Returns the font for the tick labels.
   * 
   * @return the font for the tick labels.
   */
  public Font getTickLabelFont() {
    return tickLabelFont;
  }

  /**
   * Set the font for the tick labels.
   * 
   * @param tickLabelFont font for the tick labels.
   */
  public void setTickLabelFont(Font tickLabelFont) {
    if(tickLabelFont == null) {
      throw ChartUtils.nullParameterException("tickLabelFont");
    }
    this.tickLabelFont = tickLabelFont;
  }

  /**
   * Returns the color for axis labels.
   * 
   * @return the color for axis labels.
   */
  public int getTickLabelColor() {
    return tickLabelColor;
  }

  /**
   * Set the color for axis labels in packed RGB format.
   * 
   * @param tickLabelColor color for axis labels in packed RGB format.
   */
  public void setTickLabelColor(int tickLabelColor) {
    if (tickLabelColor == -1) {
      throw ChartUtils.noColorException("tickLabelColor");
    }
    this.tickLabelColor = tickLabelColor;
  }

  /**
   * Returns the axis number format in ReportFormat format.
   * 
   * @return the format for the axis number format in ReportFormat format.
   */
  public ReportFormat getFormat() {
    return format;
  }

  /**
   * Set the axis number format using an instance of {@link ReportFormat}.
   * 
   * @see ReportFormat
   * 
   * @param format number format for axis labels.
   */
  public void setFormat(ReportFormat format) {
    this.format = format;
  }

  /**
   * Return the axis positions.
   * 
   * @return the axis position.
   */
  public AxisPosition getPosition() {
    return position;
  }

  /**
   * Set the axis position
   * 
   * @param position the axis position, not <code>null</code>.
   */
  public void setPosition(AxisPosition position) {
    if(position == null) {
      throw ChartUtils.nullParameterException("axis position");
    }
    this.position = position;
  }

  /**
   * Copies the appearance through the setters, so the same null and -1 checks apply. The title and
   * font objects are handed over as is, so both axes then hold the same ChartTitle instance.
   */
  public void copyTo(Axis2 copy) {
    copy.setAxisLineColor(getAxisLineColor());
    copy.setGridlineColor(getGridlineColor());
    copy.setGridlinesVisible(isGridlinesVisible());
    copy.setInverseOrder(isInverseOrder());
    copy.setPosition(getPosition());
    copy.setTickLabelColor(getTickLabelColor());
    copy.setTickLabelFont(getTickLabelFont());
    copy.setTitle(getTitle());
  }

  /**
   * The opening tag always carries the position attribute. The buildXml body comes first, then
   * writeChildXml adds child elements such as markers before the closing tag.
   */
  public void writeXml(PrintWriter out, int indents, String axisName) {
    String indent = ReportHelper.getIndent(indents);
    int indent2 = indents + 1;

    StringBuilder sb = buildXml(indent2);

    ChartXmlUtil.writeTag(out, indent, axisName, getPosition().toXmlAttribute(), false);
    if (sb.length() > 0) {
      out.print(sb.toString());
    }
    writeChildXml(out, indent2);
    ChartXmlUtil.writeTag(out, indent, axisName, null, true);
  }

  /**
   * Only non-default values are written, except GridlinesVisible, which is always present.
   */
  protected StringBuilder buildXml(int indent2) {
    StringBuilder sb = new StringBuilder();
    ChartXmlUtil.appendValueElement(sb, indent2, GRIDLINES_VISIBLE_TAG, String.valueOf(isGridlinesVisible()));
    if (getGridlineColor() != DEFAULT_GRIDLINE_COLOR) {
      ChartXmlUtil.appendValueElement(sb, indent2, GRIDLINE_COLOR_TAG,
          String.valueOf(getGridlineColor()));
    }
    if (getAxisLineColor() != DEFAULT_AXIS_LINE_COLOR) {
      ChartXmlUtil.appendValueElement(sb, indent2, AXIS_LINE_COLOR_TAG,
          String.valueOf(getAxisLineColor()));
    }

    // The title is written only when its appearance differs from DEFAULT_TITLE. Otherwise reading
    // keeps the title set by the constructor.
    if (!title.isSameAppearance(DEFAULT_TITLE)) {
      title.writeXml(sb, "AxisTitle", indent2);
    }

    if (getFormat() != null) {
      getFormat().writeXml(sb, indent2);
    }

    // One Label element covers both the tick label font and color. It is written when either
    // differs from its default.
    if (!getTickLabelFont().equals(DEFAULT_TICK_LABEL_FONT) || (getTickLabelColor() != 0)) {
      ChartXmlUtil.appendLabel(sb, indent2, getTickLabelFont(), getTickLabelColor());
    }

    // InverseOrder is written only when true. Reading a file without it leaves the field false.
    if (isInverseOrder()) {
      ChartXmlUtil.appendValueElement(sb, indent2, INVERSE_ORDER_TAG,
          String.valueOf(isInverseOrder()));
    }
    return sb;
  }

  protected void writeChildXml(PrintWriter out, int indents) {
    // Nothing here
  }

  /**
   * Reads common axis settings from the element's attributes and children. Anything absent keeps
   * its current value, and non-numeric color text throws NumberFormatException.
   */
  public void readXml(Element parent, JFreeChartElement grf) {
    // the axis position, e.g. position="AxisPosition.NONE" 
    AxisPosition pos = AxisPosition.fromXml(parent);
    if (pos != null) {
      setPosition(pos);
    }
    NodeList children = parent.getChildNodes();
    int len = children.getLength();
    for (int i = 0; i < len; i++) {
      if (children.item(i) instanceof Element) {
        Element child = (Element)children.item(i);
        if (child.getNodeName().equals(GRIDLINES_VISIBLE_TAG)) {
          String val = child.getAttribute("value");
          if (val.length() > 0) {
            setGridlinesVisible(Boolean.valueOf(val).booleanValue());
          }
        } else if (child.getNodeName().equals(GRIDLINE_COLOR_TAG)) {
          if (child.getAttribute("value").length() > 0) {
            setGridlineColor(Integer.parseInt(child.getAttribute("value")));
          }
        } else if (child.getNodeName().equals(AXIS_LINE_COLOR_TAG)) {
          if (child.getAttribute("value").length() > 0) {
            setAxisLineColor(Integer.parseInt(child.getAttribute("value")));
          }
        } else if (child.getNodeName().equals("AxisTitle")) {
          title.readXml(child, grf);
        } else if (child.getNodeName().equals("Format")) {
          // The format is replaced even when createNumberFormat returns null. A Format element
          // that yields no format therefore clears an earlier one.
          format = XmlReportReader.createNumberFormat(child);
          if (format != null) {
            format.readXml(child);
          }
        } else if (child.getNodeName().equals("Label")) {
          NodeList fontChildren = child.getChildNodes();
          // A Label with child nodes is read from the first child's children. A Label without
          // children is read from its font and color attributes.
          if (fontChildren.getLength() > 0) {
            setTickLabelColor(XmlReportReader.readFontColor(fontChildren.item(0).getChildNodes()));
            setTickLabelFont(XmlReportReader.readFont(fontChildren.item(0).getChildNodes()));
          } else {
            NamedNodeMap attrList = child.getAttributes();
            for (int n = 0; n < attrList.getLength(); n++) {
              Node attr = attrList.item(n);
              if (attr.getNodeName().equals("font")) {
                Font param = ChartXmlUtil.parseFont(attr.getNodeValue());
                // A font attribute that parseFont cannot turn into a Font is ignored. A color
                // attribute goes straight to parseInt and setTickLabelColor.
                if (param != null) {
                  setTickLabelFont(param);
                }
              } else if (attr.getNodeName().equals("color")) {
                int color = Integer.parseInt(attr.getNodeValue());
                setTickLabelColor(color);
              }
            }
          }
        }
        // A separate if, not part of the else-if chain. This works only because no earlier branch
        // uses the same tag name.
        if (child.getNodeName().equals(INVERSE_ORDER_TAG)) {
          String val = child.getAttribute("value");
          if (val.length() > 0) {
            setInverseOrder(Boolean.valueOf(val).booleanValue());
          }
        }
      }
    }
  }

  /**
   * Gathers the title's getChartTitle value plus, for axes that implement MarkerList, the formulas
   * of their markers in list order.
   */
  public List<Object> getChildObjects() {
    List<Object> children = new ArrayList<Object>(3);
    if (title != null && title.getChartTitle() != null) {
      children.add(title.getChartTitle());
    }
    if (this instanceof MarkerList) {
      List<PropertyFormula> markers = Marker2.collectMarkerData((MarkerList)this);
      children.addAll(markers);
    }
    return children;
  }
}

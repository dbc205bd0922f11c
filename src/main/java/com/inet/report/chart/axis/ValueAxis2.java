package com.inet.report.chart.axis;

import com.inet.report.JFreeChartElement;
import com.inet.report.ReportHelper;
import com.inet.report.ChartUtils;
import com.inet.report.chart.ChartXmlUtil;

import java.io.PrintWriter;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * <p>
 * Value axis with optional automatic or logarithmic scale and markers.
 */
public class ValueAxis2 extends NumberAxis2 implements AxisItem, MarkerList {

  /**
   * Tag names are shared within the package. They must match between buildXml and readXml, or the
   * settings will not survive a round trip.
   */
  static final String AUTOMATIC_SCALE_TAG = "AutomaticScale";

  static final String LABEL_VERTICAL_TAG = "LabelVertical";

  private static final String LOGARITHMIC_SCALE_TAG = "LogarithmicScale";

  static final String MARKERS_TAG = "Markers";

  private boolean logarithmicScale = false;

  /**
   * Automatic scaling is off by default here, opposite to DateAxis2, so AutomaticScale is written
   * only when true.
   */
  private boolean automaticScale = false;

  private boolean labelVertical = false;

  /**
   * Holds only Marker2 instances, because add refuses null and get casts every entry. get and
   * remove throw IndexOutOfBoundsException outside 0..size()-1.
   */
  private ArrayList markers = new ArrayList();

  private boolean markersDirty = false;

  /**
   * Returns a value indicating whether the axis scale should be logarithmic or not (default).
   * <code>true</code> if the axis scale should be logarithmic, otherwise <code>false</code>.
   * 
   * @return a value indicating whether the axis scale should be logarithmic or not.
   */
  public boolean isLogarithmicScale() {
    return logarithmicScale;
  }

  /**
   * If <code>true</code> one can create a axis with logarithmic scale. Default value is
   * <code>false</code>.
   * 
   * @param value if <code>true</code>, set logarithmic scaling.
   */
  public void setLogarithmicScale(boolean value) {
    this.logarithmicScale = value;
  }

  /**
   * Returns a value indicating whether the axis should be adjusted automatically according to the
   * data range or not (default). <code>true</code> the axis must be automatically scaled;
   * <code>false</code> is set otherwise.
   * 
   * @return a value indicating whether the axis should be scaled automatically or not.
   */
  public boolean isAutomaticScale() {
    return automaticScale;
  }

  /**
   * If set to <code>true</code> the axis will automatically be adjusted according to the data range.
   * 
   * @param automaticScale <code>true</code> to scale the axis automatically according to the data.
   */
  public void setAutomaticScale(boolean automaticScale) {
    this.automaticScale = automaticScale;
  }

  /**
   * Returns the orientation of the axis labels. <code>true</code> if labels should be shown
   * vertical; otherwise <code>false</code>.
   * 
   * @return the orientation of the axis labels.
   */
  public boolean isLabelVertical() {
    return labelVertical;
  }

  /**
   * <p>
   * If set to <code>true</code> the axis creates vertical labeling. The default value is
   * <code>false</code>, i.e. the axis labeling is horizontal.
   * 
   * @param vertical if <code>true</code> labels should be shown vertical; otherwise
   *          <code>false</code>.
   */
  public void setLabelVertical(boolean vertical) {
    this.labelVertical = vertical;
  }

  /**
   * Appends the specified marker to the end of this list.
   * 
   * @param marker marker to be appended to this list.
   */
  @Override
  public void add(Marker2 marker) {
    if (marker == null) {
      throw ChartUtils.nullParameterException("marker");
    }
    markers.add(marker);
  }

  /**
   * Returns the marker at the specified position in this list.
   * 
   * @param index index of element to return.
   * @return marker at the specified position in this list.
   */
  @Override
  public Marker2 get(int index) {
    Marker2 marker = null;
    marker = (Marker2)markers.get(index);
    return marker;
  }

  /**
   * Removes the marker at the specified position in this list.
   * 
   * @param index the index of the marker to be removed.
   */
  @Override
  public void remove(int index) {
    markers.remove(index);
  }

  /**
   * Returns the number of elements in this list.
   * 
   * @return the number of elements in this list.
   */
  @Override
  public int size() {
    return markers.size();
  }

  boolean isMarkersDirty() {
    return markersDirty;
  }

  void setMarkersDirty(boolean markersDirty) {
    this.markersDirty = markersDirty;
  }

  @Override
  protected StringBuilder buildXml(int indent2) {
    // Each flag is written only when true, matching its false default. Reading a file without the
    // element keeps false.
    StringBuilder sb = super.buildXml(indent2);
    if (isAutomaticScale()) {
      ChartXmlUtil.appendValueElement(sb, indent2, AUTOMATIC_SCALE_TAG, String.valueOf(isAutomaticScale()));
    }
    if (labelVertical) {
      ChartXmlUtil.appendValueElement(sb, indent2, LABEL_VERTICAL_TAG, String.valueOf(isLabelVertical()));
    }
    if (isLogarithmicScale()) {
      ChartXmlUtil.appendValueElement(sb, indent2, LOGARITHMIC_SCALE_TAG, String.valueOf(isLogarithmicScale()));
    }
    return sb;
  }

  @Override
  protected void writeChildXml(PrintWriter out, int indents) {
    // Markers are written as a child element after the body from buildXml. No Markers element is
    // written when the list is empty.
    super.writeChildXml(out, indents);
    String indent = ReportHelper.getIndent(indents);
    int indent2 = indents + 1;
    if (size() > 0) {
      // The builder is empty. The int argument sets only its initial capacity.
      ChartXmlUtil.writeTag(out, indent, MARKERS_TAG, new StringBuilder("count".length() + 4), false);
      for (int i = 0; i < size(); i++) {
        get(i).writeXml(out, indent2);
      }
      ChartXmlUtil.writeTag(out, indent, MARKERS_TAG, null, true);
    }
  }

  @Override
  public void readXml(Element parent, JFreeChartElement grf) {
    // super.readXml handles the common and number axis tags. This loop walks the same children
    // again for the flags and markers.
    super.readXml(parent, grf);
    NodeList children = parent.getChildNodes();
    int len = children.getLength();
    for (int i = 0; i < len; i++) {
      if (children.item(i) instanceof Element) {
        Element child = (Element)children.item(i);
        if (child.getNodeName().equals(AUTOMATIC_SCALE_TAG)) {
          String val = child.getAttribute("value");
          if (val.length() > 0) {
            // Boolean.valueOf is true only for "true" in any case. Any other text sets the flag to
            // false.
            setAutomaticScale(Boolean.valueOf(val).booleanValue());
          }
        } else if (child.getNodeName().equals(LABEL_VERTICAL_TAG)) {
          String val = child.getAttribute("value");
          if (val.length() > 0) {
            setLabelVertical(Boolean.valueOf(val).booleanValue());
          }
        } else if (child.getNodeName().equals(LOGARITHMIC_SCALE_TAG)) {
          String val = child.getAttribute("value");
          if (val.length() > 0) {
            setLogarithmicScale(Boolean.valueOf(val).booleanValue());
          }
        } else if (child.getNodeName().equals(MARKERS_TAG)) {
          // Replaces the whole list, so markers added before reading are dropped.
          markers = ChartXmlUtil.parseMarkers(child, grf);
        }
      }
    }
  }
}

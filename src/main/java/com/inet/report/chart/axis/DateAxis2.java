package com.inet.report.chart.axis;

import com.inet.report.ChartUtils;
import com.inet.report.JFreeChartElement;
import com.inet.report.ReportHelper;
import com.inet.report.chart.ChartXmlUtil;

import java.io.PrintWriter;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * <p>
 * The chart date axis class. Specifies the appearance of the axis. Provides axis value range,
 * labeling, data markers and step width.
 */
public class DateAxis2 extends Axis2 implements AxisItem, MarkerList {

  /**
   * Supported step widths. 6 and 8 are not among them, and setStepWidth refuses any value outside
   * this set.
   */
  public static final int DATE_STEP_0 = 0;

  public static final int DATE_STEP_1 = 1;

  public static final int DATE_STEP_2 = 2;

  public static final int DATE_STEP_3 = 3;

  public static final int DATE_STEP_4 = 4;

  public static final int DATE_STEP_5 = 5;

  public static final int DATE_STEP_7 = 7;
  
  public static final int DATE_STEP_9 = 9;

  /**
   * Serves as the initial number of date steps and as the step width that buildXml leaves out.
   */
  private static final Integer DEFAULT_DATE_STEPS = 1;

  /**
   * setRange refuses null, so getRange is never null and buildXml can write it unconditionally.
   */
  private DateRange range = new DateRange();

  /**
   * Null means no step width is set. buildXml then omits StepWidth.
   */
  private Integer stepWidth;

  private Integer numberOfDateSteps = DEFAULT_DATE_STEPS;

  /**
   * Unlike ValueAxis2, automatic scaling is on by default here, so buildXml writes AutomaticScale
   * only when it is false.
   */
  private boolean automaticScale = true;

  private boolean labelVertical = false;

  /**
   * Holds only Marker2 instances, because add refuses null and get casts every entry. get and
   * remove throw IndexOutOfBoundsException outside 0..size()-1.
   */
  private ArrayList markers = new ArrayList();

  private boolean markersDirty = false;

  /**
   * Returns a value indicating whether the axis should be adjusted automatically according to the
   * data range or not. <code>true</code> the axis must be automatically scaled;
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
   * If set to true the axis creates vertical labeling. The default value is false - the axis
   * labeling is horizontal.
   * 
   * @param vertical if <code>true</code> labels should be shown vertical;
   *          otherwise <code>false</code>.
   */
  public void setLabelVertical(boolean vertical) {
    this.labelVertical = vertical;
  }

  /**
   * Return the range of the axis.
   * 
   * @return <code>DateRange</code> the range of the axis.
   */
  public DateRange getRange() {
    return range;
  }

  /**
   * Set the range of the axis.
   * 
   * @param range the range of the axis. Can not be <code>null</code>.
   */
  public void setRange(DateRange range) {
    if(range == null) {
      throw ChartUtils.nullParameterException("range");
    }
    this.range = range;
  }

  /**
   * Get the width of a single step.
   * 
   * @return the width of a single step.
   */
  public Integer getStepWidth() {
    return stepWidth;
  }

  /**
   * Set the width of a single step.
   * 
   * @param stepWidth width of a single step.
   */
  public void setStepWidth(Integer stepWidth) {
    // Null clears the step width. Any other value must be one of the DATE_STEP constants.
    if (stepWidth != null) {
      int step = stepWidth.intValue();
      if (step != DATE_STEP_0 && step != DATE_STEP_1
          && step != DATE_STEP_2 && step != DATE_STEP_3
          && step != DATE_STEP_4 && step != DATE_STEP_5
          && step != DATE_STEP_7 && step != DATE_STEP_9) {
        throw new IllegalArgumentException("Not supported date step: " + step);
      }
    }
    this.stepWidth = stepWidth;
  }

  /**
   * Get the number of date steps.
   * 
   * @return the number of date steps or <code>null</code>.
   */
  public Integer getNumberOfDateSteps() {
    return numberOfDateSteps;
  }

  /**
   * Set the number of date steps.
   * 
   * @param dateStep the number of date steps or <code>null</code>.
   */
  public void setNumberOfDateSteps(Integer dateStep) {
    // Null is allowed, but zero and negative counts throw. Example: 0 or -3 are refused, 1 is
    // accepted.
    if (dateStep != null) {
      if (dateStep.intValue() <= 0) {
        throw new IllegalArgumentException("Parameter 'numberOfDateSteps' less or equal zero.");
      }
    }
    numberOfDateSteps = dateStep;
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
   * @param pos the index of the marker to be removed.
   */
  @Override
  public void remove(int pos) {
    markers.remove(pos);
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
    // Appends the date-specific elements after the common axis elements.
    StringBuilder sb = super.buildXml(indent2);
    // The range element is always written, because getRange is never null.
    getRange().writeXml(sb, indent2);
    if (!isAutomaticScale()) {
      ChartXmlUtil.appendValueElement(sb, indent2, "AutomaticScale", String.valueOf(isAutomaticScale()));
    }
    if (labelVertical) {
      ChartXmlUtil.appendValueElement(sb, indent2, "LabelVertical", String.valueOf(isLabelVertical()));
    }
    // Written whenever non-null, including the default of 1.
    if (getNumberOfDateSteps() != null) {
      ChartXmlUtil.appendValueElement(sb, indent2, "NumberOfDivisions", getNumberOfDateSteps().toString());
    }
    // A step width of null or 1 writes no StepWidth element. With no element, reading leaves
    // stepWidth at null.
    if (getStepWidth() != null && !getStepWidth().equals(DEFAULT_DATE_STEPS)) {
      ChartXmlUtil.appendValueElement(sb, indent2, "StepWidth", getStepWidth().toString());
    }
    return sb;
  }

  @Override
  protected void writeChildXml(PrintWriter out, int indents) {
    super.writeChildXml(out, indents);
    String indent = ReportHelper.getIndent(indents);
    int indent2 = indents + 1;

    if (size() > 0) {
      // The builder is empty. The int argument sets only its initial capacity.
      ChartXmlUtil.writeTag(out, indent, "Markers", new StringBuilder("count".length() + 4), false);
      for (int i = 0; i < size(); i++) {
        get(i).writeXml(out, indent2);
      }
      ChartXmlUtil.writeTag(out, indent, "Markers", null, true);
    }
  }

  @Override
  public void readXml(Element parent, JFreeChartElement grf) {
    // super.readXml consumes the common tags. This second pass over the same children picks out
    // the date-specific ones.
    super.readXml(parent, grf);
    NodeList children = parent.getChildNodes();
    int len = children.getLength();
    for (int i = 0; i < len; i++) {
      if (children.item(i) instanceof Element) {
        Element child = (Element)children.item(i);
        if (child.getNodeName().equals("RangeDate")) {
          getRange().readXml(child);
        } else if (child.getNodeName().equals("AutomaticScale")) {
          String val = child.getAttribute("value");
          if (val.length() > 0) {
            setAutomaticScale(Boolean.valueOf(val).booleanValue());
          }
        } else if (child.getNodeName().equals("LabelVertical")) {
          String val = child.getAttribute("value");
          if (val.length() > 0) {
            setLabelVertical(Boolean.valueOf(val).booleanValue());
          }
        } else if (child.getNodeName().equals("NumberOfDivisions")) {
          String val = child.getAttribute("value");
          if (val.length() > 0) {
            // Non-numeric text throws NumberFormatException. Counts of zero or below are skipped
            // instead of reaching the setter, which would throw.
            Integer num = new Integer(val);
            if (num != null && num.intValue() > 0) {
              setNumberOfDateSteps(num);
            }
          }
        } else if (child.getNodeName().equals("StepWidth")) {
          String val = child.getAttribute("value");
          if (val.length() > 0) {
            Integer num = new Integer(val);
            if (num != null) {
              int dateStep = num.intValue();
              // Only 1, 2, 3, 4, 5, 7 and 9 are taken from the file. A stored 0, though valid for
              // setStepWidth, and unknown values leave the step width unchanged.
              if (dateStep == DATE_STEP_1 || dateStep == DATE_STEP_2
                  || dateStep == DATE_STEP_3 || dateStep == DATE_STEP_4
                  || dateStep == DATE_STEP_5 || dateStep == DATE_STEP_7
                  || dateStep == DATE_STEP_9) {
                setStepWidth(num);
              }
            }
          }
        } else if (child.getNodeName().equals("Markers")) {
          // Replaces the whole list, dropping any markers added before reading.
          markers = ChartXmlUtil.parseMarkers(child, grf);
        }
      }
    }
  }
}

package com.inet.report.chart.axis;

import java.io.ObjectStreamException;
import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * <p>
 * Constants for specifying the axis position on the plot area.
 */
public class AxisPosition implements Serializable {

  /**
   * Indicates that the axis is not shown.
   */
  public static final AxisPosition NONE = new AxisPosition("AxisPosition.NONE");

  /**
   * Signals that the axis should be located on the minimum value of another related axis.
   */
  public static final AxisPosition ON_MIN = new AxisPosition("AxisPosition.ON_MIN");

  /**
   * Signals that the axis should be located on the maximum value of another related axis.
   */
  public static final AxisPosition ON_MAX = new AxisPosition("AxisPosition.ON_MAX");
  
  /**
   * Lookup table for fromXml. A position missing from this array cannot be read back from XML.
   */
  private static final AxisPosition[] ALL_POSITIONS = { NONE, ON_MIN, ON_MAX };

  private static final String POSITION_ATTRIBUTE = "position";
  
  private String name;
  
  /**
   * Instances exist only as the three constants. Equality and hashCode use the name alone.
   */
  private AxisPosition(String name) {
    this.name = name;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    return name;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof AxisPosition)) {
      return false;
    }
    AxisPosition pos = (AxisPosition) obj;
    // Comparing names rather than identity keeps a deserialized copy equal to its constant.
    if (!name.equals(pos.toString())) {
      return false;
    }
    return true;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {
    return name.hashCode();
  }
  
  /**
   * Builds the attribute text with a trailing space, e.g. for NONE: position="AxisPosition.NONE"
   * followed by a space.
   */
  StringBuilder toXmlAttribute() {
    //e.g. position="AxisPosition.NONE" 
    StringBuilder str = new StringBuilder(POSITION_ATTRIBUTE.length() + toString().length() + 2);
    str.append(POSITION_ATTRIBUTE);
    str.append('=');
    str.append('"');
    str.append(toString());
    str.append('"');
    str.append(' ');
    return str;
  }
  
  /**
   * Returns null when the attribute is absent, empty or matches no known name. Callers then keep
   * their current position.
   */
  static AxisPosition fromXml(Element axisElement) {
    AxisPosition result = null;
    //e.g. position="AxisPosition.NONE" 
    String value = axisElement.getAttribute(POSITION_ATTRIBUTE);
    if (value.length() > 0) {
      for (int i = 0; i < ALL_POSITIONS.length; i++) {
        if (ALL_POSITIONS[i].toString().equals(value)) {
          result = ALL_POSITIONS[i];
          break;
        }
      }
    }  
    return result;
  }
  
  /**
   * Replaces a deserialized instance with the matching constant so identity comparisons keep
   * working. A name matching none of the three resolves to null.
   */
  private Object readResolve() throws ObjectStreamException {
    // map the deserialized instance to the shared constant
    AxisPosition result = null;
    if (this.equals(NONE)) {
      result = NONE;
    } else if (this.equals(ON_MAX)) {
      result = ON_MAX;
    } else if (this.equals(ON_MIN)) {
      result = ON_MIN;
    }
    return result;
  }
}

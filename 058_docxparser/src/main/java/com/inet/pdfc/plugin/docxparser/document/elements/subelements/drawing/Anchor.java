/*
 * Resolves where a drawing sits along one axis. The two constructors take either raw attribute
 * strings, which are parsed into the enums, or ready enum values. calculatePosition then combines
 * the stored reference type, alignment and offset with page, margin and column sizes from
 * RenderConfig, the drawing's width and the current flow position. Percentage anchors are routed
 * through calculateRelativeValue instead, which scales a page or margin dimension by the offset.
 */
package com.inet.pdfc.plugin.docxparser.document.elements.subelements.drawing;

import com.inet.pdfc.plugin.docxparser.DocXParserPlugin;
import com.inet.pdfc.plugin.docxparser.document.utilities.DateFormatter;
import com.inet.pdfc.plugin.docxparser.view.RenderConfig;

/**
 * Anchor of a drawing: the reference position type, the alignment and the offset for one direction.
 */
public class Anchor {

  public enum AnchorPositionType {
    page,
    margin,
    insideMargin,
    outsideMargin,
    text,
    paragraph,
    line,
    topMargin,
    bottomMargin,
    column,
    character,
    leftMargin,
    rightMargin
  }

  public enum AnchorAlign {
    top,
    left,
    right,
    center,
    inside,
    outside,
    inline,
    bottom
  }

  /**
   * Null when the string constructor got a name that parsePositionType could not map.
   */
  private AnchorPositionType positionType;

  /**
   * Null for "absolute" or an unrecognised name; the horizontal page, margin and column cases
   * treat null as left.
   */
  private AnchorAlign align;

  private double offset;

  /**
   * When true, calculatePosition returns calculateRelativeValue and ignores the element width and
   * the flow position.
   */
  private boolean isPercentage;

  /**
   * Selects the axis: true uses heights and top or bottom margins, false uses widths and left or
   * right margins.
   */
  private boolean vertical;

  public Anchor(String positionType, String align, 
                double offset, boolean isPercentage, boolean vertical) {
    // Parse failures are logged, not thrown, so the stored fields may end up null.
    this(parsePositionType(positionType), parseAlign(align), offset, isPercentage, vertical);
  }

  public Anchor(AnchorPositionType positionType, AnchorAlign align, 
                double offset, boolean isPercentage, boolean vertical) {
    this.vertical = vertical;
    this.positionType = positionType;
    this.align = align;
    this.offset = offset;
    this.isPercentage = isPercentage;
  }

  public AnchorAlign getAlign() {
    return align;
  }

  /**
   * Get the type of the reference position
   * 
   * @return the reference position type
   */
  public AnchorPositionType getPositionType() {
    return positionType;
  }

  public double getOffset() {
    return offset;
  }

  /**
   * Calculating the relative value
   * 
   */
  public double calculateRelativeValue(RenderConfig renderConfig) {
    // Types not handled below keep this 0, so the method returns 0 for them.
    double relative = 0;
    switch (getPositionType()) {
      case page:
        relative = vertical ? renderConfig.getPageHeight() : renderConfig.getPageWidth();
        break;
      case margin:
        double marginTop = vertical ? renderConfig.getMarginTop() : renderConfig.getMarginLeft();
        // Returns directly and skips the division at the end. Example: margin 1440 and offset 5000
        // give 1440 + 720 = 2160.
        return marginTop + ((marginTop * offset) / 10000);
      case topMargin:
        relative = renderConfig.getPageHeight() - renderConfig.getMarginTop() - renderConfig.getMarginBottom();
        break;
      case leftMargin:
        relative = renderConfig.getPageWidth() - renderConfig.getMarginLeft() - renderConfig.getMarginRight();
        break;
      case bottomMargin:
        relative = renderConfig.getMarginBottom();
        break;
      default:
        DocXParserPlugin.LOGGER.error("Anchor calculateRelativeValue " + getPositionType() + " not implemented!");
        break;

    }
    if (DateFormatter.DEBUG) {
      DocXParserPlugin.LOGGER.debug("relative => " + ((relative * offset) / 1000000) + " \tisVertical => " + vertical
              + "\tpercent => " + (offset / 100));
    }
    // Scales the reference length by offset / 1,000,000. Example: page width 12240 and offset
    // 50000 give 612.
    return (relative * offset) / 1000000;
  }

  private static AnchorPositionType parsePositionType(String name) {
    try {
      // The attribute value "char" does not match the constant name, so it is mapped by hand.
      if ("char".equals(name)) {
        return AnchorPositionType.character;
      }
      // valueOf throws for any name that is not an exact constant name, and for null; the catch
      // below turns that into a logged error and a null result.
      return AnchorPositionType.valueOf(name);
    } catch (Exception e) {
      IllegalArgumentException ex = new IllegalArgumentException("Unknown reference type '" + name + "'");
      ex.initCause(e);
      DocXParserPlugin.LOGGER.error(ex);
    }
    return null;
  }

  private static AnchorAlign parseAlign(String name) {
    try {
      if ("absolute".equals(name)) {
        // "absolute" means an offset with no alignment, stored as null.
        return null;
      }
      return AnchorAlign.valueOf(name);
    } catch (Exception e) {
      IllegalArgumentException ex = new IllegalArgumentException("Unknown align type '" + name + "'");
      ex.initCause(e);
      DocXParserPlugin.LOGGER.error(ex);
    }
    return null;
  }

  public double calculatePosition(RenderConfig renderConfig, double dwidth, double flowPosition) {
    if (isPercentage) {
      return calculateRelativeValue(renderConfig);
    }
    double result = 0;
    // The vertical cases never look at the alignment, only at the reference type and the offset.
    if (vertical) {
      switch (getPositionType()) {
        case page:
          result = getOffset();
          break;
        case margin:
          result = renderConfig.getMarginTop() + getOffset();
          break;
        case topMargin:
          result = getOffset();
          break;
        case bottomMargin:
          result = renderConfig.getPageHeight() - renderConfig.getMarginBottom() + getOffset();
          break;
        case outsideMargin:
          result = renderConfig.getPageHeight() - renderConfig.getMarginBottom() + getOffset();
          break;
        case insideMargin:
          result = getOffset();
          break;
        case line:
          // Line, paragraph and text anchors are measured from the current flow position passed in
          // by the caller.
          result = flowPosition + getOffset();
          break;
        case paragraph:
          result = flowPosition + getOffset();
          break;
        case text:
          result = flowPosition + getOffset();
          break;
        default:
          result = getOffset();
          DocXParserPlugin.LOGGER.error("Drawing calculate vertical position " + getPositionType() + " not implemented!");
          break;
      }
    } else {
      switch (getPositionType()) {
        case page:
          result = getOffset();
          switch (getAlign() == null ? AnchorAlign.left : getAlign()) {
            case center:
              // Centers the element on the page. Example: page width 12240, width 2240 and offset
              // 0 give 5000.
              result = ((renderConfig.getPageWidth() - dwidth) / 2) + getOffset();
              break;
            case right:
              result = (renderConfig.getPageWidth() - dwidth) + getOffset();
              break;
            default:
              break;
          }
          break;
        case margin:
          result = renderConfig.getMarginLeft() + getOffset();
          switch (getAlign() == null ? AnchorAlign.left : getAlign()) {
            case center:
              // Centers between the left and right margins. Example: left margin 1440, page width
              // 12240, right margin 1440 and width 1360 give 1440 + 4000 = 5440.
              result = renderConfig.getMarginLeft() + ((renderConfig.getPageWidth() - renderConfig.getMarginRight()  - renderConfig.getMarginLeft() - dwidth) / 2);
              break;
            case right:
              result = (renderConfig.getPageWidth() - renderConfig.getMarginRight() - dwidth) + getOffset();
              break;
            default:
              break;
          }
          break;
        case outsideMargin:
          result = renderConfig.getPageWidth() - renderConfig.getMarginRight() + getOffset();
          break;
        case insideMargin:
          result = getOffset();
          break;
        case leftMargin:
          result = getOffset();
          break;
        case rightMargin:
          result = renderConfig.getPageWidth() - renderConfig.getMarginRight() + getOffset();
          break;
        case character:
          result = flowPosition + getOffset();
          break;
        case column:
          // use the last column that starts before the flow position
          double columnStartPos = renderConfig.getColumnStart(0);
          double columnWidth = renderConfig.getColumnWidth(0);
          // Walks every column and keeps the last one whose start is at or before flowPosition; if
          // none qualifies, column 0 stays. Example: starts 1440 and 6480 with flowPosition 7000
          // select 6480.
          for (int i = 0; i < renderConfig.getColumnCount(); i++) {
            if (renderConfig.getColumnStart(i) <= flowPosition) {
              columnStartPos = renderConfig.getColumnStart(i);
              columnWidth = renderConfig.getColumnWidth(i);
            }
          }
          result = columnStartPos + getOffset();
          switch (getAlign() == null ? AnchorAlign.left : getAlign()) {
            case center:
              // Centers within the chosen column's width, on top of its start and the offset.
              result += (columnWidth / 2) - (dwidth / 2);
              break;
            case right:
              result += (columnWidth - dwidth);
              break;
            default:
              break;
          }
          break;
        default:
          // Unhandled horizontal types, such as text or paragraph, fall back to left margin plus
          // offset and log an error.
          result = renderConfig.getMarginLeft() + getOffset();
          DocXParserPlugin.LOGGER.error("Drawing calculate horizontal position " + getPositionType() + " not implemented!");
          break;
      }
    }
    return result;
  }

  @Override
  public String toString() {
    return "Anchor{"
            + "anchorPosition=" + positionType
            + ", anchorAlign=" + align
            + ", anchorOffset=" + offset
            + ", isPercentageValue=" + isPercentage
            + ", isVertical=" + vertical
            + '}';
  }

}

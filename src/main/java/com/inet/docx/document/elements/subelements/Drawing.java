package com.inet.docx.document.elements.subelements;

import com.inet.docx.document.elements.style.RenderFont;
import com.inet.docx.document.elements.subelements.drawing.Anchor;
import com.inet.docx.document.elements.subelements.drawing.DimensionDefinition;
import com.inet.docx.document.elements.subelements.drawing.TextWrapping;
import com.inet.docx.document.utilities.Util;
import com.inet.docx.view.RenderContext;
import com.inet.docx.view.drawing.BorderLineExternalWidths;
import com.inet.docx.view.drawing.DrawingElement;

import java.awt.Insets;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Class for Drawing
 * 
 * @see com.inet.docx.document.elements.subelements.ParagraphElement
 * @see com.inet.docx.document.elements.subelements.Positionable
 *
 */
public class Drawing extends Positionable implements ParagraphElement, DrawingElement {

  /**
   * Never reassigned, so every Drawing reports DRAWING.
   */
  private ParagraphElementType type = ParagraphElementType.DRAWING;

  private TextWrapping textWrapping = TextWrapping.NONE;
  private TextWrapping.Side textWrappingSide = TextWrapping.Side.BOTHSIDE;
  private DrawingElement content = null;

  /** True if the drawing is background. */
  private boolean isBackground = false;
  /**
   * Starts with zero insets on all sides, so there is no gap between the drawing and wrapped text
   * until one is set.
   */
  private Insets textWrappingInsets = new Insets(0, 0, 0, 0);
  private Shape wrappingPolygon = null;

  /** This is the VML's style height */
  private DimensionDefinition heightValue;
  /** This is the VML's style width */
  private DimensionDefinition widthValue;

  /** This is the vertical reference position */
  private Anchor anchorVertical;

  /** This is the horizontal reference position */
  private Anchor anchorHorizontal;

  private RenderFont renderFont;

  /**
   * Value which reflects the z order of the drawing.
   */
  private long zOrder = 0;

  /** References that are relative to the paragraph */
  private static Anchor.Reference[] paragraphSpecific = new Anchor.Reference[] {Anchor.Reference.paragraph,
      Anchor.Reference.character, Anchor.Reference.line, Anchor.Reference.text};

  /**
   * A new Drawing.
   * 
   * @param width the width definition of the drawing as an object of DimensionDefinition.
   * @param height the heigth definition of the drawing as an object of DimensionDefinition.
   * @param renderFont the render font.
   * @param anchorVertical vertical anchor.
   * @param anchorHorizontal horizontal anchor.
   */
  public Drawing(DimensionDefinition width, DimensionDefinition height, RenderFont renderFont, Anchor anchorVertical,
                 Anchor anchorHorizontal) {
    this.renderFont = renderFont;
    this.widthValue = width;
    this.heightValue = height;
    this.anchorHorizontal = anchorHorizontal;
    this.anchorVertical = anchorVertical;
    if (Util.isDebugMode) {
      Util.LOGGER.debug("Drawing = " + width + " x " + height);
    }
  }

  /**
   * A new Drawing with predefined settings.
   * 
   * @param height the height of the drawing.
   * @param width the width of the drawing.
   */
  public Drawing(double width, double height) {
    // No font and no anchors, so this drawing is inline: isAnchored returns false.
    this(new DimensionDefinition(width), new DimensionDefinition(height), null, null, null);
  }

  /**
   * @see com.inet.docx.document.elements.subelements.ParagraphElement#getRenderFont()
   */
  @Override
  public RenderFont getRenderFont() {
    return renderFont;
  }

  @Override
  public boolean isBackground() {
    return isBackground;
  }

  @Override
  public TextWrapping getTextWrapping() {
    return textWrapping;
  }

  @Override
  public TextWrapping.Side getTextWrappingSide() {
    return textWrappingSide;
  }

  /**
   * The content of the drawing.
   * 
   * @return The content.
   */
  public DrawingElement getContent() {
    return content;
  }

  /**
   * The heightValue of the drawing.
   * 
   * @return The Heightvalue.
   */
  public DimensionDefinition getHeightValue() {
    return heightValue;
  }

  /**
   * The widthValue of the drawing.
   * 
   * @return The Widthvalue.
   */
  public DimensionDefinition getWidthValue() {
    return widthValue;
  }

  /**
   * The vertical anchor of the drawing.
   * 
   * @return The vertical anchor.
   */
  public Anchor getAnchorVertical() {
    return anchorVertical;
  }

  /**
   * The horizontal anchor of the drawing.
   * 
   * @return The horizontal anchor.
   */
  public Anchor getAnchorHorizontal() {
    return anchorHorizontal;
  }


  /**
   * Get an wrapping polygon for the image. The polygon is negative image. The remaining area is available for the
   * content.
   * 
   * @return a polygon or null.
   */
  @Nullable
  public Shape getWrappingPolygon() {
    return wrappingPolygon;
  }

  @Override
  public void setBackground(boolean background) {
    this.isBackground = background;
  }

  @Override
  public List<DrawingElement> getElements() {
    // Always a one-element list holding the current content, which is null before setContent.
    ArrayList<DrawingElement> list = new ArrayList<>();
    list.add(content);

    return list;
  }

  @Override
  public AffineTransform getTransformation() {
    return new AffineTransform();
  }

  @Override
  public void setTextWrapping(TextWrapping textWrapping) {
    this.textWrapping = textWrapping;
  }

  @Override
  public void setTextWrappingSide(TextWrapping.Side side) {
    textWrappingSide = side;
  }

  /**
   * Setter for the content.
   * 
   * @param elements The elements to set.
   */
  public void setContent(@Nonnull DrawingElement elements) {
    // Content can be set once only. A second call throws even when the same element is passed.
    if (content != null) {
      throw new IllegalStateException("Drawing content can not override!");
    }
    this.content = elements;
  }

  /**
   * Set a polygon for the text wrapping around the drawing. The polygon is the area with inverted images colours.
   * 
   * @param wrappingPolygon the polygon.
   */
  public void setWrappingPolygon(Shape wrappingPolygon) {
    this.wrappingPolygon = wrappingPolygon;
  }

  /**
   * 
   * @see com.inet.docx.document.elements.subelements.ParagraphElement#isAnchored()
   */
  @Override
  public boolean isAnchored() {
    // Both anchors are required. A drawing with only one anchor is treated as inline.
    return anchorHorizontal != null && anchorVertical != null;
  }

  /**
   * Returns true if the anchor could be calculated in scope of the paragraph. This is only possible if the anchor was
   * set with a non-negative vertical offset.
   * 
   * @return true if the vertical anchor refers to the paragraph
   */
  public boolean isAnchorParagraphSpecific() {
    // Needs a non-negative vertical offset and a paragraph, character, line or text reference. The
    // horizontal anchor is not considered.
    if (isAnchored()) {
      for (Anchor.Reference reference : paragraphSpecific) {
        if (anchorVertical.getOffsetValue() >= 0 && anchorVertical.getReferencePosition() == reference) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * @see com.inet.docx.document.elements.subelements.ParagraphElement#getElementType()
   */
  @Override
  public ParagraphElementType getElementType() {
    return type;
  }

  /**
   * Return the height of the the Drawing
   */
  @Override
  public double getHeight() {
    // Order of sources: content bounds first, then the declared height, and 0 with an error log if
    // neither exists.
    if (content == null) {
      if (heightValue == null) {
        Util.LOGGER.error("Can not read the height for the drawing object. No content");
        return 0;
      } else {
        return heightValue.getValue();
      }
    }

    if (content.getBoundsShape() == null) {
      Util.LOGGER.error("Can not read the height for the drawing object. No content shape.");
      return 0;
    }

    // getBounds() yields the enclosing integer rectangle. For example, a shape from y 0.5 to 10.9
    // gives height 11.
    return content.getBoundsShape().getBounds().getHeight();
  }

  /**
   * @see com.inet.docx.document.elements.subelements.ParagraphElement#getBoundsShape()
   */
  @Override
  public Shape getBoundsShape() {
    if (content == null) {
      // Content shapes are in local coordinates, so they are shifted by the page position. Without
      // content, a rectangle of the drawing's size is built at that position.
      return new Rectangle2D.Double(getPageX(), getPageY(), getWidth(), getHeight());
    }
    Shape contentShape = content.getBoundsShape();
    return new AffineTransform(1, 0, 0, 1, getPageX(), getPageY()).createTransformedShape(contentShape);
  }

  /**
   * Calculates the bounds shape by computing absolute anchors. DOCX anchors are relative to the margins or page. The
   * anchoring of page numbers is different (even or uneven).
   * 
   * @param context the render context; its page number within the current section decides between odd and even
   *          pages.
   * @return final bounds.
   */
  public Shape getCalcBoundsShape(RenderContext context) {
    BorderLineExternalWidths e = getBorderLineExternalWidths();

    // Odd or even is taken from the page number within the section, not the document. For example,
    // section page 3 is odd.
    boolean oddPage = ((context.getInSectionPageNumber() % 2) != 0);
    // Requires widthValue and heightValue to be set. Both are resolved against the page layout
    // before the anchors use them.
    double width = widthValue.calculateValue(context.getPageLayout(), oddPage);
    double height = heightValue.calculateValue(context.getPageLayout(), oddPage);

    // A missing anchor keeps the current page position. Otherwise the anchor computes the position
    // from the layout, the drawing size and the border widths.
    double pageX =
        anchorHorizontal == null ? getPageX() : anchorHorizontal.getPositionValue(context.getPageLayout(), width,
            getPageX(), oddPage, e);
    double pageY =
        anchorVertical == null ? getPageY() : anchorVertical.getPositionValue(context.getPageLayout(), height,
            getPageY(), oddPage, e);

    Shape shape;
    if (content == null) {
      shape = new Rectangle2D.Double(0, 0, width, height);
    } else {
      // A wrapping polygon replaces the content bounds. It is first mapped through the content
      // transformation, so both shapes share one coordinate space.
      shape =
          wrappingPolygon == null ? content.getBoundsShape() : content.getTransformation().createTransformedShape(
              wrappingPolygon);
    }
    // The shape is built at the origin and only translated here, so its size does not depend on
    // the page position.
    AffineTransform af = AffineTransform.getTranslateInstance(pageX, pageY);
    return af.createTransformedShape(shape);
  }

  @Override
  public Point2D getPosition() {
    return new Point2D.Double(getPageX(), getPageY());
  }

  /**
   * @param textWrappingInsets the textWrappingInsets to set
   */
  public void setTextWrappingInsets(Insets textWrappingInsets) {
    this.textWrappingInsets = textWrappingInsets;
  }

  public Insets getWrappingInsets() {
    return textWrappingInsets;
  }

  /**
   * Gives the height. For drawings the height is the same like the baseline.
   */
  @Override
  public double getBaseline() {
    // A drawing sits on the baseline with no descent, so its baseline equals its full height.
    return getHeight();
  }

  /**
   * Sets the Height of the Drawing.
   */
  @Override
  public void setHeight(double height) {
    // Replaces any earlier definition with a fixed value. getHeight still prefers the content
    // bounds once content exists.
    heightValue = new DimensionDefinition(height);
  }

  /**
   * Sets the Width of the Drawing.
   */
  @Override
  public void setWidth(double width) {
    widthValue = new DimensionDefinition(width);
  }

  /**
   * Returns the Width of the Drawing.
   */
  @Override
  public double getWidth() {
    if (content == null) {
      // Same fallback order as getHeight: content bounds, then the declared width, then 0.
      if (widthValue == null) {
        Util.LOGGER.error("Can not read the width for the drawing object.  No content");
        return 0;
      } else {
        return widthValue.getValue();
      }
    }
    if (content.getBoundsShape() == null) {
      Util.LOGGER.error("Can not read the width for the drawing object.  No content shape.");
      return 0;
    }

    return content.getBoundsShape().getBounds().getWidth();
  }

  /**
   * @return the zOrder
   */
  public long getzOrder() {
    return zOrder;
  }

  /**
   * @param zOrder the zOrder to set
   */
  public void setzOrder(long zOrder) {
    this.zOrder = zOrder;
  }

  @Override
  public void setPageY(double pageY) {
    // Each position change is logged in debug mode, including moves.
    super.setPageY(pageY);
    updatePositionData();
  }

  @Override
  public void setPageX(double pageX) {
    super.setPageX(pageX);
    updatePositionData();
  }

  private void updatePositionData() {
    if (Util.isDebugMode) {
      // Truncates to two decimals for logging only. For example, 12.3456 becomes 1234 / 100.0 =
      // 12.34.
      Util.LOGGER.debug(this + " position was updated => " + (int)(getPageX() * 100) / 100.0 + " x "
          + (int)(getPageY() * 100) / 100.0);
    }
  }

  @Override
  public void move(double xOffset, double yOffset) {
    super.move(xOffset, yOffset);
    updatePositionData();
  }


  @Override
  public BorderLineExternalWidths getBorderLineExternalWidths() {
    // Without content there are no border lines, so all external widths are 0.
    if (content == null) {
      return new BorderLineExternalWidths(0);
    }
    return content.getBorderLineExternalWidths();
  }

  @Override
  public String toString() {
    return "Drawing{" + "type=" + type + ", pageX=" + getPageX() + ", pageY=" + getPageY() + ", heightValue="
        + heightValue + ", widthValue=" + widthValue + ", anchorVertical=" + anchorVertical + ", anchorHorizontal="
        + anchorHorizontal + ", textWrapping=" + textWrapping + ", textWrappingSide=" + textWrappingSide + ", content="
        + content + '}';
  }
}

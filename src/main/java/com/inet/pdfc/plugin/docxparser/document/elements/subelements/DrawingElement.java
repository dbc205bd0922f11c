/*
 * Represents a placed drawing: a declared size, optional vertical and horizontal anchors,
 * text-wrapping type and side, margins, an optional wrap outline and one content Drawing that does
 * the real painting. It counts as floating only when both anchors are present, and its coordinates
 * come from PositionedElement. paint resolves the final position by asking each anchor to
 * calculate it from the render config, the declared extent and the current coordinate, falling
 * back to getX or getY when an anchor is missing. draw picks a z-index from the wrapping type and
 * visibility before calling paint, and position changes are logged when debug output is on.
 */
package com.inet.pdfc.plugin.docxparser.document.elements.subelements;

import com.inet.pdfc.plugin.docxparser.DocXParserPlugin;

import java.awt.Insets;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.annotation.Nonnull;

import com.inet.pdfc.plugin.docxparser.document.elements.style.TextFormat;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.drawing.Anchor;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.drawing.Anchor.AnchorPositionType;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.drawing.PositionOffset;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.drawing.WrapType;
import com.inet.pdfc.plugin.docxparser.document.utilities.DateFormatter;
import com.inet.pdfc.plugin.docxparser.view.DebugOverlay;
import com.inet.pdfc.plugin.docxparser.view.LayoutContext;
import com.inet.pdfc.plugin.docxparser.view.RenderCanvas;
import com.inet.pdfc.plugin.docxparser.view.RenderConfig;
import com.inet.pdfc.plugin.docxparser.view.drawing.Drawing;

/**
 * Is a container for appropriate content
 */
public class DrawingElement extends PositionedElement implements ContentElement, Drawing {

  private ElementType type = ElementType.DRAWING;
  private WrapType textWrapping = WrapType.NONE;
  private WrapType.WrapSide textWrappingSide = WrapType.WrapSide.BOTHSIDE;
  /**
   * Can be assigned once through setContent; while null, size and page shape come from widthValue
   * and heightValue.
   */
  private Drawing content = null;

  private boolean visible = true;
  private Insets margins = new Insets( 0, 0, 0, 0 );
  /**
   * Optional outline in the content's own coordinates; getPageShape and the wrap overlay pass it
   * through the content's transform.
   */
  private Shape wrapShape = null;

  /**
   * Declared extent; also passed to the anchors as the object size when computing a position.
   */
  private PositionOffset heightValue;
  private PositionOffset widthValue;

  private Anchor anchorVertical;
  private Anchor anchorHorizontal;

  private TextFormat style;
  /**
   * Stays -1 until setZIndex is called; draw uses it for wrapped drawings and for invisible
   * unwrapped ones.
   */
  private long zIndex = -1;

  /**
   * Vertical anchor position types that isTextRelative treats as tied to the surrounding text.
   */
  private static AnchorPositionType[] textRelativeTypes = new AnchorPositionType[]{
      AnchorPositionType.paragraph,
      AnchorPositionType.character,
      AnchorPositionType.text
  };

  /**
   * Constructor
   */
  public DrawingElement( PositionOffset width, PositionOffset height, TextFormat style,
                         Anchor anchorVertical,
                         Anchor anchorHorizontal ) {
    this.style = style;
    this.widthValue = width;
    this.heightValue = height;
    this.anchorHorizontal = anchorHorizontal;
    this.anchorVertical = anchorVertical;

    if( DateFormatter.debugEnabled ) {
      DocXParserPlugin.LOGGER.debug( "Drawing = " + width + " x " + height );
    }
  }

  /**
   * Creates a drawing of the given size without style and anchors.
   */
  public DrawingElement( double width, double height ) {
    // Builds a drawing with fixed width and height and no anchors, so it is not floating and is
    // placed only by its own x and y.
    this( new PositionOffset( width ), new PositionOffset( height ), null, null, null );
  }

  @Override
  public TextFormat getStyle() {
    return style;
  }

  @Override
  public boolean isVisible() {
    return visible;
  }

  @Override
  public WrapType getTextWrapping() {
    return textWrapping;
  }

  @Override
  public WrapType.WrapSide getTextWrappingSide() {
    return textWrappingSide;
  }

  public void setVisible( boolean visible ) {
    this.visible = visible;
  }

  /**
   * Always a new identity transform, so the element adds no scaling or rotation of its own.
   */
  @Override
  public AffineTransform getTransform() {
    return new AffineTransform();
  }

  public void setTextWrapping( WrapType textWrapping ) {
    this.textWrapping = textWrapping;
  }

  public void setTextWrappingSide( WrapType.WrapSide textWrappingSide ) {
    this.textWrappingSide = textWrappingSide;
  }

  /**
   * Sets  drawing content
   *
   * @param content drawing content
   * @throws IllegalStateException if a content is already assigned
   */
  public void setContent( @Nonnull Drawing content ) {
    // A second call throws, so content cannot be swapped once set.
    if( this.content != null ) {
      throw new IllegalStateException( "Drawing content can not override!" );
    }
    this.content = content;
  }

  /**
   * Sets shape for cutting out the drawing
   *
   * @param shape vector shape
   */
  public void setWrapShape( Shape shape ) {
    this.wrapShape = shape;
  }

  @Override
  public boolean isFloating() {
    return anchorHorizontal != null && anchorVertical != null;
  }

  /**
   * Check for decoration with anchored position on the current text line.
   */
  public boolean isTextRelative() {
    // True only when both anchors exist, the vertical offset is greater than zero and the vertical
    // position type is paragraph, character or text.
    if( isFloating() ) {
      for( AnchorPositionType type : textRelativeTypes ) {
        if( anchorVertical.getOffset() > 0 && anchorVertical.getPositionType() == type ) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public ElementType getType() {
    return type;
  }

  @Override
  public double getHeight() {
    // Measures the content's bounds when content is present, otherwise reports the declared height
    // value.
    return content == null ? heightValue.getValue() : content.getShape().getBounds().getHeight();
  }

  @Override
  public Shape getShape() {
    // Expects content to be set, since it reads the content's shape directly, then moves it by the
    // element's x and y.
    Shape shape = content.getShape();
    return new AffineTransform( 1, 0, 0, 1, getX(), getY() ).createTransformedShape( shape ); //local relative shape
  }

  /**
   * Gets the shape for current element, relative to page.
   * <p>
   * Takes into account position of current element return translated shape
   *
   * @param context layout context
   * @return transformed shape
   */
  public Shape getPageShape( final LayoutContext context ) {
    // Without a horizontal anchor x is simply getX(); with one, the anchor computes it from the
    // render config, the declared width and getX().
    final double x = anchorHorizontal == null ? getX() : anchorHorizontal.calculatePosition( context.getRenderConfig(), widthValue.getValue(), getX() );
    final double y = anchorVertical == null ? getY() : anchorVertical.calculatePosition( context.getRenderConfig(), heightValue.getValue(), getY() );

    Shape shape;
    // Without content the page shape is a rectangle of the declared size, placed at the resolved
    // position.
    if( content == null ) {
      shape = new Rectangle2D.Double( 0, 0, widthValue.getValue(), heightValue.getValue() );
    } else {
      shape = wrapShape == null ? content.getShape() : content.getTransform().createTransformedShape( wrapShape );
    }
    //absolute shape
    return AffineTransform.getTranslateInstance( x, y ).createTransformedShape( shape );
  }

  @Override
  @SuppressWarnings( "ImplicitNumericWidening" )
  public void paint( final RenderCanvas canvas, final AffineTransform matrix, final LayoutContext context, long zIndex ) {

    RenderConfig rc = context.getRenderConfig();
    // Resolves the position the same way as getPageShape, so painting and wrapping use matching
    // coordinates.
    final double x = anchorHorizontal == null ? getX() : anchorHorizontal.calculatePosition( rc, widthValue.getValue(), getX() );
    final double y = anchorVertical == null ? getY() : anchorVertical.calculatePosition( rc, heightValue.getValue(), getY() );

    if( DebugOverlay.isEnabled( DebugOverlay.DebugOverlayType.DOCXSTRUCTURE ) ) {
      // local relative shape
      Shape shape = getShape();
      // The overlay shape is scaled by 0.05, the same factor as the division by 20 applied to the
      // content position below.
      DebugOverlay debugOverlay = new DebugOverlay( AffineTransform.getScaleInstance( 0.05, 0.05 ).createTransformedShape( shape ), DebugOverlay.DebugOverlayType.DOCXSTRUCTURE );
      debugOverlay.setTitle( "Type = DRAWING" );
      debugOverlay.addLine( "\tAnchorV = " + ( anchorVertical != null ? anchorVertical.toString().replace( ",", "\t" ) : "NONE" ) );
      debugOverlay.addLine( "\tAnchorH = " + ( anchorHorizontal != null ? anchorHorizontal.toString().replace( ",", "\t" ) : "NONE" ) );
      canvas.addOverlay( debugOverlay, Long.MAX_VALUE );
    }

    if( DebugOverlay.isEnabled( DebugOverlay.DebugOverlayType.WRAPPINGSHAPE ) ) {
      if( wrapShape != null ) {
        Shape shape = content.getTransform().createTransformedShape( wrapShape );
        Shape wrappingArea = AffineTransform.getTranslateInstance( x, y ).createTransformedShape( shape );

        DebugOverlay debugOverlay = new DebugOverlay( AffineTransform.getScaleInstance( 0.05, 0.05 ).createTransformedShape( wrappingArea ), DebugOverlay.DebugOverlayType.WRAPPINGSHAPE );
        debugOverlay.setTitle( "AnchorV = " + anchorVertical );
        debugOverlay.addLine( "\tAnchorH = " + anchorHorizontal );
        canvas.addOverlay( debugOverlay, Long.MAX_VALUE );
      }
    }

    if( content != null ) {
      // Copying the matrix leaves the caller's transform unchanged for later elements.
      AffineTransform intermediate = new AffineTransform( matrix );
      // The resolved position is divided by 20 before translating, so an x of 1440 moves the
      // content by 72.
      intermediate.concatenate( new AffineTransform( 1, 0, 0, 1, x / 20f, y / 20f ) );

      content.paint( canvas, intermediate, context, zIndex );
    }
  }

  @Override
  public Point2D getPosition() {
    return new Point2D.Double( getX(), getY() );
  }

  /**
   * Sets margins for drawing element
   */
  public void setMargins( Insets margins ) {
    this.margins = margins;
  }

  public Insets getMargins() {
    return margins;
  }

  @Override
  public double getAscent() {
    return getHeight();
  }

  @Override
  public void draw( final RenderCanvas canvas, final AffineTransform matrix, final LayoutContext context, final long zIndex ) {
    // Wrapped drawings use the stored zIndex; NONE uses 0 when visible and the stored zIndex when
    // hidden; NONEONTOP uses Long.MAX_VALUE to paint above everything else.
    switch( getTextWrapping() ) {
      case POLYGON:
      case SQUARE:
      case THROUGH:
      case TIGHT:
      case TOPANDBOTTOM:
        //whole anchoring process is done in paint() method
        paint( canvas, matrix, context, this.zIndex );
        break;
      case NONE: //ignore text wrapping if None
        if( visible ) {
          paint( canvas, matrix, context, 0 );
        } else {
          paint( canvas, matrix, context, this.zIndex );
        }
        break;
      case NONEONTOP:
        paint( canvas, matrix, context, Long.MAX_VALUE );
        break;
    }
  }

  @Override
  public double getWidth() {
    // Measures the content's bounds when content is present, otherwise reports the declared width
    // value.
    return content == null ? widthValue.getValue() : content.getShape().getBounds().getWidth();
  }

  public void setZIndex( long zIndex ) {
    this.zIndex = zIndex;
  }

  /**
   * Each coordinate change, whether through setX, setY or move, goes through logPositionUpdate
   * after the superclass has updated the position.
   */
  @Override
  public void setY( double y ) {
    super.setY( y );
    logPositionUpdate();
  }

  @Override
  public void setX( double x ) {
    super.setX( x );
    logPositionUpdate();
  }

  private void logPositionUpdate() {
    if( DateFormatter.debugEnabled ) {
      // Coordinates are cut to two decimals by the int cast, for example 12.3456 is logged as
      // 12.34.
      DocXParserPlugin.LOGGER.debug( "" + this + " position was updated => " + ( (int) ( getX() * 100 ) ) / 100.0d + " x " + ( ( (int) ( getY() * 100 ) ) / 100.0d ) );
    }
  }

  @Override
  public void move( double dx, double dy ) {
    super.move( dx, dy );
    logPositionUpdate();
  }

  @Override
  public String toString() {
    return "Drawing{" +
           "type=" + type +
           ", pageX=" + getX() +
           ", pageY=" + getY() +
           ", heightValue=" + heightValue +
           ", widthValue=" + widthValue +
           ", anchorVertical=" + anchorVertical +
           ", anchorHorizontal=" + anchorHorizontal +
           ", textWrapping=" + textWrapping +
           ", textWrappingSide=" + textWrappingSide +
           ", content=" + content +
           '}';
  }

}

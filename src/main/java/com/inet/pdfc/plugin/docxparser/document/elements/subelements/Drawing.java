/*
 * Holds a drawing that sits in the text flow or floats on the page, and places and renders it. Its
 * size comes from the bounds of the content's shape once content is set, and from the width and
 * height offsets before that. Position comes from the two anchors, resolved against the render
 * context's page properties, with the stored x and y used on any axis that has no anchor. paint
 * picks a layer from the wrap type and calls render. render may emit debug outlines and then hands
 * the content a transform moved to the resolved position.
 */
package com.inet.pdfc.plugin.docxparser.document.elements.subelements;

import com.inet.pdfc.plugin.docxparser.DocXParserPlugin;

import java.awt.Insets;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.annotation.Nonnull;

import com.inet.pdfc.plugin.docxparser.document.elements.style.RunStyle;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.drawing.Anchor;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.drawing.WrapType;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.drawing.PositionOffset;
import com.inet.pdfc.plugin.docxparser.document.utilities.DocxConversionUtils;
import com.inet.pdfc.plugin.docxparser.view.DebugShapeElement;
import com.inet.pdfc.plugin.docxparser.view.DrawableLayers;
import com.inet.pdfc.plugin.docxparser.view.PageProperties;
import com.inet.pdfc.plugin.docxparser.view.RenderContext;
import com.inet.pdfc.plugin.docxparser.view.drawing.Drawable;

/**
 * This class contains all the information bundled from a drawing.
 */
public class Drawing extends PositionedElement implements ContentElement, Drawable
{

  /**
   * Fixed to DRAWING and returned by getType; no setter changes it.
   */
  private ContentElement.ElementType type = ContentElement.ElementType.DRAWING;

  //values of the drawing
  private WrapType textWrapping = WrapType.NONE;
  private WrapType.WrapSide textWrappingSide = WrapType.WrapSide.BOTHSIDE;
  //the content of the drawing
  private Drawable content = null;
  private boolean visible = true;
  private Insets insets = new Insets( 0, 0, 0, 0 );
  private Shape wrapShape = null;
  private PositionOffset heightValue;
  private PositionOffset widthValue;
  private Anchor anchorVertical;
  private Anchor anchorHorizontal;
  private RunStyle style;
  /**
   * Layer that paint passes to render for the wrapped types and for a hidden NONE drawing; stays
   * -1 until setZOrder is called.
   */
  private long zOrder = -1;

  /**
   * Vertical anchor positions that isAnchoredToText treats as tied to the text flow.
   */
  private static Anchor.AnchorPosition[] textAnchorTypes = new Anchor.AnchorPosition[]{Anchor.AnchorPosition.paragraph, Anchor.AnchorPosition.character,
      Anchor.AnchorPosition.text};

  /**
   * Any anchor may be null. The drawing counts as floating only when both anchors are set. The
   * debug log is written only while DocxConversionUtils.enabledFlag is on.
   */
  public Drawing( PositionOffset widthValue, PositionOffset heightValue, RunStyle style, Anchor anchorVertical, Anchor anchorHorizontal )
  {
    this.style = style;
    this.widthValue = widthValue;
    this.heightValue = heightValue;
    this.anchorHorizontal = anchorHorizontal;
    this.anchorVertical = anchorVertical;
    if( DocxConversionUtils.enabledFlag )
    {
      DocXParserPlugin.LOGGER.debug( "Drawing = " + widthValue + " x " + heightValue );
    }
  }

  /**
   * Has no style and no anchors, so isFloating is false and rendering uses getX and getY
   * unchanged.
   */
  public Drawing( double width, double height )
  {
    this( new PositionOffset( width ), new PositionOffset( height ), null, null, null );
  }

  @Override
  public RunStyle getStyle()
  {
    return style;
  }

  @Override
  public boolean isHidden()
  {
    return !visible;
  }

  @Override
  public WrapType getShapeProperties()
  {
    return textWrapping;
  }

  @Override
  public WrapType.WrapSide getOutline()
  {
    return textWrappingSide;
  }

  public void setVisible( boolean visible )
  {
    this.visible = visible;
  }

  @Override
  public AffineTransform getTransform()
  {
    // Returns a new identity transform on each call, so a caller can change the result without
    // affecting this drawing.
    return new AffineTransform();
  }

  public void setTextWrapping( WrapType textWrapping )
  {
    this.textWrapping = textWrapping;
  }

  public void setTextWrappingSide( WrapType.WrapSide textWrappingSide )
  {
    this.textWrappingSide = textWrappingSide;
  }

  /**
   * Content can be set only once; a second call throws IllegalStateException even if it passes the
   * same object.
   */
  public void setContent( @Nonnull Drawable content )
  {
    if( this.content != null )
    {
      throw new IllegalStateException( "Drawing content can not override!" );
    }
    this.content = content;
  }

  public void setWrapShape( Shape wrapShape )
  {
    this.wrapShape = wrapShape;
  }

  @Override
  public boolean isFloating()
  {
    // A drawing with a single anchor is not floating, yet render and getTranslatedShape still use
    // that anchor for its own axis.
    return anchorHorizontal != null && anchorVertical != null;
  }

  /**
   * Returns true only when the drawing is floating, the vertical offset is strictly above 0, and
   * the vertical position is paragraph, character or text. A paragraph anchor with offset 0.0
   * gives false. The horizontal anchor is never checked.
   */
  public boolean isAnchoredToText()
  {
    if( isFloating() )
    {
      for( Anchor.AnchorPosition position : textAnchorTypes )
      {
        if( anchorVertical.getOffset() > 0.0 && anchorVertical.getPosition() == position )
        {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public ContentElement.ElementType getType()
  {
    return this.type;
  }

  /**
   * Shape.getBounds gives an integer rectangle that encloses the shape, so a content height of
   * 10.3 is reported as at least 11. Without content, the height offset is used, and 0 is returned
   * with an error log when that offset is missing.
   */
  @Override
  public double getHeight()
  {
    if( this.content == null )
    {
      if( this.heightValue == null )
      {
        DocXParserPlugin.LOGGER.error( "Can not read the height for the drawing object. No content" );
        return 0;
      }
      return this.heightValue.getValue();
    }
    else if( content.getShape() == null )
    {
      DocXParserPlugin.LOGGER.error( "Can not read the height for the drawing object. No content shape." );
      return 0;
    }
    return content.getShape().getBounds().getHeight();
  }

  @Override
  public Shape getShape()
  {
    // Both branches use the stored x and y, not the anchor-resolved position that render and
    // getTranslatedShape compute.
    if( content == null )
    {
      return new Rectangle2D.Double( getX(), getY(), getWidth(), getHeight() );
    }
    else
    {
      Shape shape = this.content.getShape();
      AffineTransform transform = new AffineTransform( 1, 0, 0, 1, getX(), getY() );
      return transform.createTransformedShape( shape );
    }
  }

  /**
   * Uses the same anchor-resolved position as render but does not divide it by 20. Without
   * content, a rectangle at the origin is built from the size offsets. With a wrap shape, the wrap
   * shape is put through the content's transform. Otherwise the content's own shape is used. The
   * chosen shape is then translated to the position.
   */
  public Shape getTranslatedShape( RenderContext renderContext )
  {
    // The anchor gets the page properties, the extent along its own axis and the current
    // coordinate, and it returns the coordinate to use.
    double x = this.anchorHorizontal == null ? getX() : anchorHorizontal.calculatePosition( renderContext.getPageProperties(), widthValue.getValue(), getX() );
    double y = this.anchorVertical == null ? getY() : anchorVertical.calculatePosition( renderContext.getPageProperties(), heightValue.getValue(), getY() );

    Shape shape;
    if( content == null )
    {
      shape = new Rectangle2D.Double( 0, 0, widthValue.getValue(), heightValue.getValue() );
    }
    else
    {
      shape = wrapShape == null ? content.getShape() : content.getTransform().createTransformedShape( wrapShape );
    }
    AffineTransform translation = AffineTransform.getTranslateInstance( x, y );
    return translation.createTransformedShape( shape );
  }

  @Override
  public void render( DrawableLayers page, AffineTransform transform, RenderContext renderContext, long zOrder )
  {
    PageProperties pageProperties = renderContext.getPageProperties();
    final double x = this.anchorHorizontal == null ? getX() : anchorHorizontal.calculatePosition( pageProperties, widthValue.getValue(), getX() );
    final double y = this.anchorVertical == null ? getY() : anchorVertical.calculatePosition( pageProperties, heightValue.getValue(), getY() );
    // The 0.05 scale is the same 1/20 factor that the content translation below uses. The
    // Long.MAX_VALUE layer puts the outline above all other elements.
    if( DebugShapeElement.isEnabled( DebugShapeElement.DebugShapeType.DOCXSTRUCTURE ) )
    {
      Shape shape = getShape();
      DebugShapeElement debugShape = new DebugShapeElement( AffineTransform.getScaleInstance( 0.05, 0.05 ).createTransformedShape( shape ), DebugShapeElement.DebugShapeType.DOCXSTRUCTURE,
          renderContext.nextElementId() );
      debugShape.setText( "Type = DRAWING" );
      debugShape.appendText( "\tAnchorV = " + (anchorVertical != null ? anchorVertical.toString().replace( ",", "\t" ) : "NONE") );
      debugShape.appendText( "\tAnchorH = " + (anchorHorizontal != null ? anchorHorizontal.toString().replace( ",", "\t" ) : "NONE") );
      page.addElement( debugShape, Long.MAX_VALUE );
    }
    // Unlike the structure outline, this outline uses the anchor-resolved position and the
    // content's transform.
    if( DebugShapeElement.isEnabled( DebugShapeElement.DebugShapeType.WRAPPINGSHAPE ) && wrapShape != null )
    {
      Shape shape = content.getTransform().createTransformedShape( wrapShape );
      shape = AffineTransform.getTranslateInstance( x, y ).createTransformedShape( shape );
      DebugShapeElement debugShape = new DebugShapeElement( AffineTransform.getScaleInstance( 0.05, 0.05 ).createTransformedShape( shape ), DebugShapeElement.DebugShapeType.WRAPPINGSHAPE,
          renderContext.nextElementId() );
      debugShape.setText( "AnchorV = " + anchorVertical );
      debugShape.appendText( "\tAnchorH = " + anchorHorizontal );
      page.addElement( debugShape, Long.MAX_VALUE );
    }
    if( this.content != null )
    {
      // The caller's transform is copied so that it is left unchanged. The position is divided by
      // 20 before the translation is appended, so x = 1440 moves the content by 72 in the caller's
      // space.
      AffineTransform transformP = new AffineTransform( transform );
      transformP.concatenate( new AffineTransform( 1, 0, 0, 1, (x / 20), (y / 20) ) );
      this.content.render( page, transformP, renderContext, zOrder );
    }
  }

  @Override
  public Point2D getPosition()
  {
    return new Point2D.Double( getX(), getY() );
  }

  public void setInsets( Insets insets )
  {
    this.insets = insets;
  }

  public Insets getInsets()
  {
    return this.insets;
  }

  /**
   * A drawing that sits inline makes its line as tall as the drawing.
   */
  @Override
  public double getLineHeight()
  {
    return getHeight();
  }

  @Override
  public void paint( DrawableLayers page, AffineTransform transform, RenderContext renderContext, long zOrder )
  {
    // The zOrder argument is ignored and the layer comes from the wrap type. Wrapped types use the
    // stored zOrder. Visible NONE uses layer 0 and hidden NONE uses the stored zOrder. NONEONTOP
    // uses Long.MAX_VALUE, so it draws above everything else.
    switch( getShapeProperties() )
    {
      case POLYGON:
      case SQUARE:
      case THROUGH:
      case TIGHT:
      case TOPANDBOTTOM:
        render( page, transform, renderContext, this.zOrder );
        break;
      case NONE:
        if( visible )
        {
          render( page, transform, renderContext, 0 );
        }
        else
        {
          render( page, transform, renderContext, this.zOrder );
        }
        break;
      case NONEONTOP:
        render( page, transform, renderContext, Long.MAX_VALUE );
        break;
    }
  }

  /**
   * Get the width of the element
   */
  @Override
  public double getWidth()
  {
    // Follows the same order of fallbacks as getHeight, so its results round in the same way and
    // it logs the same errors.
    if( this.content == null )
    {
      if( this.widthValue != null )
      {
        return this.widthValue.getValue();
      }
      DocXParserPlugin.LOGGER.error( "Can not read the width for the drawing object.  No content" );
      return 0;
    }
    else
    {
      if( content.getShape() != null )
      {
        Shape shape = content.getShape();
        return shape.getBounds().getWidth();
      }
    }
    DocXParserPlugin.LOGGER.error( "Can not read the width for the drawing object.  No content shape." );
    return 0;
  }

  public void setZOrder( long zOrder )
  {
    this.zOrder = zOrder;
  }

  /**
   * The x, y and move setters each log the new position after the base class has applied it.
   */
  @Override
  public void setY( double pageY )
  {
    super.setY( pageY );
    logPositionUpdate();
  }

  @Override
  public void setX( double pageX )
  {
    super.setX( pageX );
    logPositionUpdate();
  }

  private void logPositionUpdate()
  {
    if( DocxConversionUtils.enabledFlag )
    {
      // Each coordinate is cut to two decimals toward zero, so 12.349 is logged as 12.34.
      DocXParserPlugin.LOGGER.debug( "" + this + " position was updated => " + ((int) (getX() * 100) / 100.0) + " x " + ((int) (getY() * 100) / 100.0) );
    }
  }

  @Override
  public void move( double dx, double dy )
  {
    super.move( dx, dy );
    logPositionUpdate();
  }

  @Override
  public String toString()
  {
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

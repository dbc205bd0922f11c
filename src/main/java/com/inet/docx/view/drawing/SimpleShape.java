package com.inet.docx.view.drawing;

import com.inet.docx.document.elements.style.LineProperties;
import com.inet.docx.document.elements.style.LineStyle;
import com.inet.docx.document.elements.style.ShapeBodyProperties;
import com.inet.docx.document.utilities.Util;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * <code>SimpleShape</code> is implementation of a simple shape, a single shape.
 */
public class SimpleShape extends AbstractDrawingElement {

  /** The default width of a line without explicit size. */
  public static final double     DEFAULT_LINE_WIDTH     = 20;

  /**
   * The N Corners shape type contain some values this enum contains this values
   */
  protected enum NCornerType {
    /** The pentagon shape type */
    pentagon( 5 ),
    /** The hexagon shape type */
    hexagon( 6 ),
    /** The heptagon shape type */
    heptagon( 7 ),
    /** The octagon shape type */
    octagon( 8 ),
    /** The decagon shape type */
    decagon( 10 ),
    /** The dodecagon shape type */
    dodecagon( 12 );

    private int numOfCorner;

    NCornerType( int numOfCorner ) {
      this.numOfCorner = numOfCorner;
    }

    /**
     * @return the number of corner.
     */
    public int getNumOfCorner() {
      return numOfCorner;
    }
  }

  protected enum ShapeType {
    line,
    rect,
    multiline,
    star,
    ellipse,
    roundRect,
    rightArrow,
    flowChartAlternateProcess,
    diamond,
    bracketPair,
    straightConnector1,
    nCorner, // pentagon, hexagone etc
    bentConnector3,
    flowChartDecision,
    ellipseRibbon,
    triangle,
    rtTriangle,
    foldedCorner,
    horizontalScroll,
    snip1Rect,
    snip2DiagRect,
    snip2SameRect,
    snipRoundRect,
    round1Rect,
    round2DiagRect,
    round2SameRect,
    cloud,
    arc,
    quadArrow,
    leftArrow,
    cube;
  }

  private boolean noFill = false;
  private Paint backGround;
  private GradientData gradient;
  private PictureFillData pictureFillData;

  private ShapeBodyProperties contentProperties;
  /**
   * createShape reads this only for a single, non-multi line, and returns it unchanged whatever
   * size and position it is passed.
   */
  private Shape shape;
  private boolean autoFit = false;
  private ArrayList<Path2D.Double> lines;
  private ShapeType type = ShapeType.rect;
  /** The number of corners of this star or n-corner shape, 0 if never set */
  private int typeDescription = 0;

  /** The alignment set with setPictAlign */
  private String hrAlign;
  private HashMap<String, String> geometricParameters;
  /**
   * Width used for shapes with zero width (but a visible height), e.g. the arrow size of a vertical connector
   */
  private double alternativeWidth = 0;
  /**
   * Height used for shapes with zero height (but a visible width), e.g. the arrow size of a horizontal connector
   */
  private double alternativeHeight = 0;
  private boolean isVML = false;
  private BasicStrokeData basicStrokeData = new BasicStrokeData();

  /**
   * Create SimpleShape.
   *
   * @param shapeType  type of shape.
   * @param bounds     bounds of drawing element.
   * @param rotation   rotation angle in degree.
   * @param scaleX     horizontal scale
   * @param scaleY     vertical scale
   * @param reflection the reflection of the drawing
   */
  public SimpleShape( String shapeType, Rectangle2D bounds, double rotation, double scaleX, double scaleY, DrawingReflection reflection ) {
    super( bounds, rotation, scaleX, scaleY, reflection );
    setType( shapeType );
    // Plain lines start with no line style. The LineProperties constructor then sets SINGLE when
    // no style is given.
    if( ShapeType.line.name().equalsIgnoreCase( getType().name() ) ) {
      basicStrokeData.setLineStyle( LineStyle.NONE );
    }
    // Uses super.toString(), because this class's toString builds the shape.
    Util.LOGGER.debug( "SimpleShape Type " + getType() + "\t" + super.toString() );
  }

  /**
   * Create SimpleShape.
   *
   * @param shapeType type of shape.
   * @param bounds    bounds of drawing element.
   */
  public SimpleShape( String shapeType, Rectangle2D bounds ) {

    // No rotation, unit scale and no reflection.
    this( shapeType, bounds, 0.0, 1, 1, DrawingReflection.NONE );
  }

  /**
   * Create a line
   *
   * @param lineProp the LineProperties
   * @param p1       the first point
   * @param p2       the second point
   */
  public SimpleShape( LineProperties lineProp, Point2D p1, Point2D p2 ) {
    // min and abs give the same bounds whichever order the two points come in. The bounds stay in
    // twips, while the stored Line2D below is in points.
    this( ShapeType.line.name(), new Rectangle2D.Double( Math.min( p1.getX(), p2.getX() ), Math.min( p1.getY(), p2.getY() ), Math.abs( p1.getX() - p2.getX() ),
            Math.abs( p1.getY() - p2.getY() ) ) );
    basicStrokeData.setBorderLineWidth( lineProp.getWidth() );
    shape = new Line2D.Double( Util.convertTwipsToPoint( p1.getX() ), Util.convertTwipsToPoint( p1.getY() ), Util.convertTwipsToPoint( p2.getX() ), Util
            .convertTwipsToPoint( p2.getY() ) );
    basicStrokeData.setLineStyle( lineProp.getStyle() != null ? lineProp.getStyle() : LineStyle.SINGLE );
    basicStrokeData.setBorderColor( lineProp.getColor() );
  }

  /**
   * Create a Rectangle
   *
   * @param bounds    the bounds
   * @param fillColor with this color the shape will be filled
   */
  public SimpleShape( Rectangle2D bounds, Color fillColor ) {
    this( ShapeType.rect.name(), bounds );
    shape = bounds;
    backGround = fillColor;
  }

  /**
   * Add a line path and make this a multiline shape
   *
   * @param multiL the line path
   */
  public void addMultiLine( Path2D.Double multiL ) {
    setType( ShapeType.multiline );
    if( lines == null ) {
      lines = new ArrayList<>();
    }

    lines.add( multiL );
  }

  /**
   * Get the shape
   *
   * @return the shape in point
   */
  public Shape getShape() {
    // Converts twips to points before building. getBoundsShape builds in the unconverted units.
    return createShape( Util.convertTwipsToPoint( getWidth() ), Util.convertTwipsToPoint( getHeight() ), Util.convertTwipsToPoint( getPosition().getX() ), Util
            .convertTwipsToPoint( getPosition().getY() ) );
  }

  /**
   * The shape type of this simple-shape
   *
   * @return the Type
   */
  public ShapeType getType() {
    return type;
  }

  /**
   * Describe {@link #getContentProperties}.
   *
   * @return the contentProperties
   */
  public ShapeBodyProperties getContentProperties() {
    return contentProperties;
  }

  /**
   * Describe {@link #setContentProperties}.
   *
   * @param contentProperties the contentProperties to set
   */
  public void setContentProperties( ShapeBodyProperties contentProperties ) {
    this.contentProperties = contentProperties;
  }

  /**
   * Setter for noFill
   *
   * @param noFill set to true if there is no fill
   */
  public void setNoFill( boolean noFill ) {
    this.noFill = noFill;
  }

  /**
   * Describe {@link #needsBackground}.
   *
   * @return true or false
   */
  protected boolean needsBackground() {
    // A picture fill is not taken into account here.
    return gradient == null && backGround == null && !noFill;
  }

  /**
   * Describe {@link #setGradient}.
   *
   * @param gradient the gradient to set
   */
  protected void setGradient( GradientData gradient ) {
    this.gradient = gradient;
  }

  /**
   * Describe {@link #setPictureFillData}.
   *
   * @param pictureFillData the pictureFillData to set
   */
  protected void setPictureFillData( PictureFillData pictureFillData ) {
    this.pictureFillData = pictureFillData;
  }

  /**
   * Describe {@link #getPictureFillData}.
   *
   * @return the pictureFillData
   */
  public PictureFillData getPictureFillData() {
    return pictureFillData;
  }

  /**
   * Describe {@link #getBackgroundColor}.
   *
   * @return the backGround
   */
  public Paint getBackgroundColor() {
    return backGround;
  }

  /**
   * Describe {@link #setBgColor}.
   *
   * @param bgColor the backGround to set
   */
  public void setBgColor( Paint bgColor ) {
    this.backGround = bgColor;
  }

  /**
   * The shape-type
   *
   * @return the shapeType
   */
  protected ShapeType getShapeType() {
    return type;
  }

  /**
   * Set the shapeType
   *
   * @param shapeType the shapeType to set
   */
  protected void setType( ShapeType shapeType ) {
    this.type = shapeType;
  }

  /**
   * Set the shapeType.
   *
   * @param shapeType the shapeType to set
   */
  protected void setType( String shapeType ) {
    try {

      // The idea behind the /star/ handelt is that all Star type contains the same shape type and the difference is
      // the number of corner, so call the normal setType( ... ) but with an extra parameter.

      String typeNormalize = shapeType.toLowerCase();
      // Any name starting with "star" becomes a star, with its trailing number as the corner
      // count. Without a valid number the type stays star and the previous description is kept.
      if( typeNormalize.startsWith( ShapeType.star.name().toLowerCase() ) ) {
        setType( ShapeType.star );
        int number = Util.getEndNumber( typeNormalize );
        if( number == -1 ) {
          Util.LOGGER.warn( "The number of corner for the star is not valid. The type description is " + shapeType );
          return;
        }
        typeDescription = Util.getEndNumber( typeNormalize );
        return;
      }
      // Polygon names match case-insensitively and become nCorner with their corner count, e.g.
      // hexagon gives 6.
      for( NCornerType value : NCornerType.values() ) {
        if( value.name().equalsIgnoreCase( shapeType ) ) {
          setType( ShapeType.nCorner );
          typeDescription = value.getNumOfCorner();
          return;
        }
      }
      // valueOf is case-sensitive. An unknown or null name is logged and leaves the type
      // unchanged, rect by default.
      setType( ShapeType.valueOf( shapeType ) );
    } catch( Exception e ) {
      IllegalArgumentException ex = new IllegalArgumentException( "Unknown shape type '" + shapeType + "'" );
      ex.initCause( e );
      Util.LOGGER.error( ex );
    }
  }

  /**
   * @param geometricParameters the geometricParameters to set
   */
  protected void setGeometricParameters( HashMap<String, String> geometricParameters ) {
    this.geometricParameters = geometricParameters;
    // Connector points are computed only when the type is already straightConnector1 at the time
    // the parameters arrive.
    if( getShapeType() == ShapeType.straightConnector1 ) {
      handelStraightConnectorSettings();
    }
  }

  /** The straight connector use different modus to render it. */
  private void handelStraightConnectorSettings() {
    String headType = geometricParameters.get( "head_type" );
    String tailType = geometricParameters.get( "tail_type" );
    // Sizes are factor times 20. "sm" gives 100, "lg" 280, any other given size 180, and a missing
    // size or a "none" end gives 20.
    double headWidth = getValueFactor( "head_w", headType ) * DEFAULT_LINE_WIDTH;
    double headLength = getValueFactor( "head_len", headType ) * DEFAULT_LINE_WIDTH;
    double tailWidth = getValueFactor( "tail_w", tailType ) * DEFAULT_LINE_WIDTH;
    double tailLength = getValueFactor( "tail_len", tailType ) * DEFAULT_LINE_WIDTH;
    double lineLength = Math.sqrt( ( getWidth() * getWidth() + getHeight() * getHeight() ) );
    // The angle uses the stored height, not the alternative one, so a flat line gets 0. With
    // non-negative sizes it stays within 0 to pi/2, because the line always runs from top left to
    // bottom right.
    double angle = Math.asin( super.getHeight() / lineLength );
    // * the line always start and begin in the left top position
    Point2D.Double startP;
    Point2D.Double endP;
    if( super.getHeight() == 0 ) {
      // * The linestart and end has always the same y-coordinate (because this a flat line)
      // * But the draw-frame has a y-coordinate with a height, so the start and end points has the same y-coordinate like the middle
      // * therefore the shape is vertical centered
      alternativeHeight = Math.max( headWidth, tailWidth );
      startP = new Point2D.Double( 0, getHeight() / 2 );
      endP = new Point2D.Double( getWidth(), getHeight() / 2 );
    } else if( super.getWidth() == 0 ) {
      // * The line start and end has always the same x-coordinate (because this a lying line)
      // * But the draw-frame has a x-coordinate with a width, so the start and end points has the same x-coordinate like the middle
      // * therefore the shape is horizontal centered
      alternativeWidth = Math.max( headWidth, tailWidth );
      startP = new Point2D.Double( getWidth() / 2, 0 );
      endP = new Point2D.Double( getWidth() / 2, getHeight() );
    } else {
      startP = new Point2D.Double( 0, 0 );
      endP = new Point2D.Double( getWidth(), getHeight() );
    }
    // Points are stored as fractions of the box, e.g. endP (w, h) becomes x = 1.0, y = 1.0. Width
    // and height must already be final when this runs, or the fractions go stale.
    writePoint( geometricParameters, startP, getWidth(), getHeight(), "startP" );
    writePoint( geometricParameters, endP, getWidth(), getHeight(), "endP" );
    if( tailType != null && !"none".equals( tailType ) ) {
      // Tail barbs sit behind the end point: the offset (-length, ±width/2) is rotated by the line
      // angle and added to endP. Head barbs use +length from startP.
      writePoint( geometricParameters, rotatePoint( new Point2D.Double( -tailLength, tailWidth / 2 ), endP, angle ), getWidth(), getHeight(), "tailAP" );
      writePoint( geometricParameters, rotatePoint( new Point2D.Double( -tailLength, -tailWidth / 2 ), endP, angle ), getWidth(), getHeight(), "tailBP" );
    }
    if( headType != null && !"none".equals( headType ) ) {
      writePoint( geometricParameters, rotatePoint( new Point2D.Double( headLength, headWidth / 2 ), startP, angle ), getWidth(), getHeight(), "headAP" );
      writePoint( geometricParameters, rotatePoint( new Point2D.Double( headLength, -headWidth / 2 ), startP, angle ), getWidth(), getHeight(), "headBP" );
    }
    // The arrow heads are filled with the line colour.
    setBgColor( basicStrokeData.getBorderColor() );
  }

  private static void writePoint( HashMap<String, String> geometricParameters, Point2D.Double p, double width, double height, String name ) {
    geometricParameters.put( name + "x", String.valueOf( p.getX() / width ) );
    geometricParameters.put( name + "y", String.valueOf( p.getY() / height ) );
  }

  private static Point2D.Double rotatePoint( Point2D.Double point, Point2D.Double relativePoint, double angleInRadians ) {
    Point2D.Double result = new Point2D.Double();
    AffineTransform rotation = new AffineTransform();
    rotation.rotate( angleInRadians, 0, 0 );
    rotation.transform( point, result );
    return new Point2D.Double( result.getX() + relativePoint.getX(), result.getY() + relativePoint.getY() );
  }

  private int getValueFactor( String param, String headType ) {
    if( "none".equals( headType ) || param == null ) {
      return 1;
    }
    if( geometricParameters.get( param ) != null ) {
      switch( geometricParameters.get( param ) ) {
        case "sm":
          return 5;
        case "lg":
          return 14;
        default:
          return 9;
      }
    }
    return 1;
  }

  /**
   * @return the geometricParameters
   */
  protected HashMap<String, String> getGeometricParameters() {
    return geometricParameters;
  }

  /**
   * Describe {@link #isAutoFit}.
   *
   * @return the autoFit
   */
  public boolean isAutoFit() {
    return autoFit;
  }

  /**
   * Describe {@link #setAutoFit}.
   *
   * @param autoFit the autoFit to set
   */
  protected void setAutoFit( boolean autoFit ) {
    this.autoFit = autoFit;
  }

  @SuppressWarnings( "fallthrough" )
  private Shape createShape( double width, double height, double x, double y ) {
    double w = width;
    double h = height;
    Util.LOGGER.debug( "\tType => " + getType() + "\tx:y wxh " + x + ":" + y + "\t" + w + "x" + h );
    if( gradient != null ) {
      // A gradient is rebuilt for the current box on every call and replaces backGround, so
      // getBackgroundColor returns the last gradient paint built.
      backGround = gradient.createGradient( new Rectangle2D.Double( x, y, w, h ) );
    }
    Shape shape;
    switch( getShapeType() ) {
      case round1Rect: {
        // Corners take 35% of the shorter side, e.g. 100 x 40 gives 14.
        double arc = Math.min( w, h ) * 0.35;
        shape = new CustomRectangle2D.Double( x, y, w, h, //
                new double[] { 0, arc, 0, 0 }, // radius
                new double[] { 0, arc, 0, 0 }, // radius
                new RectangleCornerStyle[] { RectangleCornerStyle.NORMAL, RectangleCornerStyle.ROUND, RectangleCornerStyle.NORMAL, RectangleCornerStyle.NORMAL } );
      }
      break;
      case snip1Rect: {
        double arc = Math.min( w, h ) * 0.35;
        shape = new CustomRectangle2D.Double( x, y, w, h, //
                new double[] { 0, arc, 0, 0 }, // radius
                new double[] { 0, arc, 0, 0 }, // radius
                new RectangleCornerStyle[] { RectangleCornerStyle.NORMAL, RectangleCornerStyle.BEVEL, RectangleCornerStyle.NORMAL, RectangleCornerStyle.NORMAL } );
      }
      break;
      case round2DiagRect: {
        double arc = Math.min( w, h ) * 0.35;
        shape = new CustomRectangle2D.Double( x, y, w, h, //
                new double[] { arc, 0, arc, 0 }, // radius
                new double[] { arc, 0, arc, 0 }, // radius
                new RectangleCornerStyle[] { RectangleCornerStyle.ROUND, RectangleCornerStyle.NORMAL, RectangleCornerStyle.ROUND, RectangleCornerStyle.NORMAL } );
      }
      break;
      case round2SameRect: {
        double arc = Math.min( w, h ) * 0.35;
        shape = new CustomRectangle2D.Double( x, y, w, h, //
                new double[] { arc, arc, 0, 0 }, // radius
                new double[] { arc, arc, 0, 0 }, // radius
                new RectangleCornerStyle[] { RectangleCornerStyle.ROUND, RectangleCornerStyle.ROUND, RectangleCornerStyle.NORMAL, RectangleCornerStyle.NORMAL } );
      }
      break;
      case snip2DiagRect: {
        double arc = Math.min( w, h ) * 0.35;
        shape = new CustomRectangle2D.Double( x, y, w, h, //
                new double[] { 0, arc, 0, arc }, // radius
                new double[] { 0, arc, 0, arc }, // radius
                new RectangleCornerStyle[] { RectangleCornerStyle.NORMAL, RectangleCornerStyle.BEVEL, RectangleCornerStyle.NORMAL, RectangleCornerStyle.BEVEL } );
      }
      break;
      case snip2SameRect: {
        double arc = Math.min( w, h ) * 0.35;
        shape = new CustomRectangle2D.Double( x, y, w, h, //
                new double[] { arc, arc, 0, 0 }, // radius
                new double[] { arc, arc, 0, 0 }, // radius
                new RectangleCornerStyle[] { RectangleCornerStyle.BEVEL, RectangleCornerStyle.BEVEL, RectangleCornerStyle.NORMAL, RectangleCornerStyle.NORMAL } );
      }
      break;
      case snipRoundRect: {
        double arc = Math.min( w, h ) * 0.35;
        shape = new CustomRectangle2D.Double( x, y, w, h, //
                new double[] { arc, arc, 0, 0 }, // radius
                new double[] { arc, arc, 0, 0 }, // radius
                new RectangleCornerStyle[] { RectangleCornerStyle.ROUND, RectangleCornerStyle.BEVEL, RectangleCornerStyle.NORMAL, RectangleCornerStyle.NORMAL } );
      }
      break;
      case roundRect:
        double arc = Math.min( w, h ) * 0.35;
        shape = new RoundRectangle2D.Double( x, y, w, h, arc, arc );
        break;
      case bentConnector3: {
        Path2D.Double generalPath = new Path2D.Double();
        double percent = 0.5;
        // adj is in 1/100000 of the width, with or without a "val " prefix. "val 50000" puts the
        // vertical segment at half the width, and a value that is not an integer throws here.
        if( geometricParameters != null && geometricParameters.get( "adj" ) != null ) {
          String val = geometricParameters.get( "adj" );
          if( val.startsWith( "val " ) ) {
            val = val.substring( 4 );
          }
          int value = Integer.parseInt( val );
          percent = value / 100000.0;
        }
        generalPath.moveTo( x, y );
        generalPath.lineTo( x + w * percent, y );
        generalPath.lineTo( x + w * percent, y + h );
        generalPath.lineTo( x + w, y + h );
        shape = generalPath;
      }
      break;
      case rect:
        shape = new Rectangle2D.Double( x, y, w, h );
        break;
      case triangle:
        shape = DrawingFactory.triangle( x, y, w, h, geometricParameters );
        break;
      case rtTriangle:
        shape = DrawingFactory.rightTriangle( x, y, w, h );
        break;
      case diamond:
        shape = DrawingFactory.getDiamond( x, y, w, h, 0 );
        break;
      case nCorner:
        shape = DrawingFactory.getShapeWithEdge( typeDescription, x, y, w, h, 0 );
        break;
      case rightArrow:
        shape = DrawingFactory.rightArrow( x, y, w, h, geometricParameters );
        break;
      case star:
        shape = DrawingFactory.createStar( typeDescription, x, y, w, h, geometricParameters );
        break;
      case straightConnector1: {
        shape = DrawingFactory.straightConnector( x, y, w, h, geometricParameters );
      }
      break;
      case multiline: {
        Path2D p = new Path2D.Double();
        // Stored paths are fractions of the box, scaled by w and h and moved to x, y.
        AffineTransform affineTransform = new AffineTransform( w, 0, 0, h, x, y );
        for( Path2D.Double line : lines ) {
          p.append( line.createTransformedShape( affineTransform ), false );
        }
        shape = p;
      }
      break;
      case line:
        // A multi-style line is drawn as a rectangle one border thick, inset half a border at each
        // end. A 100 pt line with a 2 pt border gives x + 1 and width 98.
        if( !isMultiShape() ) {
          shape = this.shape != null ? this.shape : new Line2D.Double( x, y, x + w, y + h );
          break;
        }
        double bLineWidth = Util.convertTwipsToPoint( basicStrokeData.getBorderLineWidth() );
        x = x + bLineWidth / 2;
        w = w - bLineWidth;
        shape = new Rectangle2D.Double( x, y, w, bLineWidth );
        break;
      case ellipse:
        shape = new Ellipse2D.Double( x, y, w, h );
        break;
      case flowChartAlternateProcess:
      case flowChartDecision:
      case ellipseRibbon:
      case foldedCorner:
      case horizontalScroll:
      case cloud:
      case arc:
      case bracketPair:
      case quadArrow:
      case leftArrow:
      case cube:
      // Types without their own geometry are drawn as their bounding rectangle and logged.
      default:
        shape = new Rectangle2D.Double( x, y, w, h );
        Util.LOGGER.error( "Not implemented shape type " + getShapeType() );
        break;
    }
    return shape;
  }

  @Override
  public double getWidth() {
    double w = super.getWidth();

    // A zero stored size falls back to the arrow size from a straight connector, which is 0 unless
    // set.
    return w != 0 ? w : alternativeWidth;
  }

  @Override
  public double getHeight() {
    double h = super.getHeight();
    return h != 0 ? h : alternativeHeight;
  }

  /**
   * @return true if the shape has to be draw centered.
   */
  public boolean isCenteredShapeType() {
    switch( getShapeType() ) {
      case flowChartAlternateProcess:
        return true;
      default:
        return false;
    }
  }

  /**
   * @return true if the shape should be rendered with multiple lines.
   */
  public boolean isMultiShape() {
    String multiLineStyle = basicStrokeData.getMultiLineStyle();
    // A null style or "sng" means a single line.
    if( getShapeType() == SimpleShape.ShapeType.line && multiLineStyle != null && !multiLineStyle.equals( "sng" ) ) {
      return true;
    }

    return false;
  }

  /**
   * Multi-Line shapes must be rendered with multiple lines so they consit of more than one shape. This function gives the single-shapes for this case. If multi
   * shapes (e g. with double lines) is not appropriate, this function returns null.
   *
   * @return single-shapes of an multi-shape or null for single-shapes
   */
  public SimpleShape[] getShapes() {
    SimpleShape[] result = null;
    if( getShapeType() == SimpleShape.ShapeType.line ) {
      double width = Util.convertTwipsToPoint( getBoundsShape().getBounds2D().getWidth() );
      // The border width is split into sub-lines and gaps. Position, length and spacing are
      // converted from twips, while the sub-line widths stay in twips like any border width.
      double lineheight = basicStrokeData.getBorderLineWidth();
      double xOffsetUnit = Util.convertTwipsToPoint( lineheight );
      double x = Util.convertTwipsToPoint( getTransformation().getTranslateX() );
      double y = Util.convertTwipsToPoint( getTransformation().getTranslateY() );
      String multiLineStyle = basicStrokeData.getMultiLineStyle();
      if( "dbl".equals( multiLineStyle ) ) // 2 lines with space
      {
        // Two lines each a third thick, the second two thirds down. Width 30 gives lines of 10 at
        // y and 20 twips below it.
        xOffsetUnit = xOffsetUnit / 3.0;
        lineheight = lineheight / 3.0;
        result = new SimpleShape[2];
        result[0] = createSubLine( lineheight, x, x + width, y );
        y += xOffsetUnit * 2;
        result[1] = createSubLine( lineheight, x, x + width, y );
      } else if( "tri".equals( multiLineStyle ) ) // 3 lines with space
      {
        // Sixths: 1, 2 and 1 thick, with each line 2.5 sixths below the previous one. Width 60
        // gives 10, 20 and 10 at y and 25 and 50 twips below it.
        xOffsetUnit = xOffsetUnit / 6.0;
        lineheight = lineheight / 6.0;
        result = new SimpleShape[3];
        result[0] = createSubLine( lineheight, x, x + width, y );
        y += xOffsetUnit * 2.5;
        result[1] = createSubLine( lineheight * 2, x, x + width, y );
        y += xOffsetUnit * 2.5;
        result[2] = createSubLine( lineheight, x, x + width, y );
      } else if( "thickThin".equals( multiLineStyle ) ) // 2 lines with space
      {
        // Quarters: thick 2 at y, thin 1 at y + 2.5. Width 40 gives 20 at y and 10 at 25 twips below it.
        xOffsetUnit = xOffsetUnit / 4.0;
        lineheight = lineheight / 4.0;
        result = new SimpleShape[2];
        result[0] = createSubLine( lineheight * 2, x, x + width, y );
        y += xOffsetUnit * 2.5;
        result[1] = createSubLine( lineheight, x, x + width, y );
      } else if( "thinThick".equals( multiLineStyle ) ) // 2 lines with space
      {
        xOffsetUnit = xOffsetUnit / 4.0;
        lineheight = lineheight / 4.0;
        result = new SimpleShape[2];
        result[0] = createSubLine( lineheight, x, x + width, y );
        y += xOffsetUnit * 2.5;
        result[1] = createSubLine( lineheight * 2, x, x + width, y );
      } else {
        // Any other style, including "sng", returns null. So does a shape that is not a line.
        Util.LOGGER.error( "Not implemented line type " + multiLineStyle );
      }
    }
    return result;
  }

  public SimpleShape createSubLine( double lineWidth, double x, double x1, double y ) {
    // The height of 1 is a fixed bounds height. The drawn geometry is the Line2D stored below, in
    // the coordinates passed in.
    SimpleShape simSape = new SimpleShape( ShapeType.line.name(), new Rectangle2D.Double( x, y, Math.abs( x - x1 ), 1.0 ) );
    simSape.getBasicStrokeData().setBorderColor( basicStrokeData.getBorderColor() );
    simSape.backGround = this.getBackgroundColor();
    // Overrides the NONE style that the line constructor set.
    simSape.getBasicStrokeData().setLineStyle( basicStrokeData.getLineStyle() );
    simSape.getBasicStrokeData().setBorderLineWidth( lineWidth );
    simSape.shape = new Line2D.Double( x, y, x1, y );
    return simSape;
  }

  /**
   * @param VML true if this shape comes from VML
   */
  public void setVML( boolean VML ) {
    this.isVML = VML;

  }

  @Override
  public void setHeight( double height ) {
    // VML shapes ignore size changes
    if( !isVML ) {
      super.setHeight( height );
    }
  }

  @Override
  public void setWidth( double width ) {
    // VML shapes ignore size changes
    if( !isVML ) {
      super.setWidth( width );
    }
  }

  /**
   * @param align the alignment
   */
  public void setPictAlign( String align ) {
    this.hrAlign = align;

  }

  @Override
  public List<DrawingElement> getElements() {
    // A simple shape has no child elements, and each call returns a new empty list.
    return new ArrayList<DrawingElement>();
  }

  @Override
  public Shape getBoundsShape() {
    Shape shape = createShape( getWidth(), getHeight(), getPosition().getX(), getPosition().getY() );
    return getTransformation().createTransformedShape( shape );
  }

  @Override
  public BorderLineExternalWidths getBorderLineExternalWidths() {
    // Half the border width counts as outside the outline, e.g. 40 gives 20.
    return new BorderLineExternalWidths( basicStrokeData.getBorderLineWidth() / 2 );
  }

  /**
   * @return the basicStrokeData
   */
  public BasicStrokeData getBasicStrokeData() {
    return basicStrokeData;
  }

  @Override
  public String toString() {
    // Builds the shape twice, which also rebuilds any gradient paint.
    return "SimpleShape{" + "lineStyle=" + getShapeType() + "\tsize = (" + getBoundsShape().getBounds2D().getWidth() + " x " + getBoundsShape().getBounds2D()
            .getHeight() + ") }";
  }
}

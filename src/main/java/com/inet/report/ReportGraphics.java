package com.inet.report;

import com.inet.report.image.RenderEngine;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;

/**
 * Graphics implementation that forwards the drawing operations as paths to a render engine.
 */
class ReportGraphics extends BaseGraphics implements Cloneable {

    /**
     * Fill shape by pen
     */
    public static final int STROKE = 0;

    /**
     * Fill shape by brush
     */
    public static final int FILL = 1;

    /**
     * Fill shape by pen and brush
     */
    public static final int BOTH = 2;

    /**
     * Fill gradient rect horizontal
     */
    static final int GRADIENT_FILL_RECT_H = 0;

    /**
     * Fill gradient rect vertical
     */
    static final int GRADIENT_FILL_RECT_V = 1;

    /**
     * Fill gradient rect in both directions
     */
    static final int GRADIENT_FILL_RECT_BOTH = 2;

    /**
     * Multiplier used to convert units to twips
     */
    private static final int UNITS_PER_PIXEL = 15;
    /**
     * Tolerance for treating gradient coordinates and slopes as equal.
     */
    private static final double EPSILON = 0.0001;

    /**
     * The render engine that receives the drawing operations
     */
    RenderEngine engine;

    /**
     * Graphics context object
     */
    private RtfRenderer context;

    /**
     * X offset for drawing
     */
    float offsetX;

    /**
     * Y offset for drawing
     */
    float offsetY;

    /**
     * The current clip shape in device coordinates.
     */
    private Shape clipShape2;

    /**
     * Stores if the dispose method was already called.
     * <p/>
     * Cloned graphics can only be disposed once.
     */
    private boolean disposed = false;

    /**
     * Creates a graphics for the given context and registers it there.
     *
     * @param context the graphics context
     */
    ReportGraphics( RtfRenderer context ) {
        // The picture position from the context is divided by 15 to get the drawing offset
        // subtracted from every point. A picture at 1500 gives an offset of 100.
        this.context = context;
        engine = context.getEncoder();
        engine.setDirectMode( false );
        offsetX = context.getPictureX() / UNITS_PER_PIXEL;
        offsetY = context.getPictureY() / UNITS_PER_PIXEL;
        // In debug image mode, or when image flag 3 is set, the offsets stay zero, so coordinates
        // pass through unshifted.
        if( context.isDebugImages() || context.isImageFlag3() ) {
            offsetX = 0;
            offsetY = 0;
        }
        // Every instance, and every copy from create(), is registered with the context. dispose()
        // unregisters it.
        context.registerGraphics( this );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSetTransform( AffineTransform tx ) {
        // do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onTransform( AffineTransform tx ) {
        // do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void draw( Shape shape ) {
        // The current transform is applied to the shape here instead of in the engine, which is
        // why the transform callbacks do nothing.
        shape = transformShape( shape );
        applyPaintState( STROKE );
        emitPath( shape );
        flush();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fill( Shape shape ) {
        // A fully transparent Color paint makes the fill a no-op.
        if( isTransparentPaint() ) {
            return;
        }
        // The shape's winding rule is read before any transform is applied and passed on to the
        // engine for the path fill.
        boolean nonZero = shape.getPathIterator( null ).getWindingRule() == PathIterator.WIND_NON_ZERO;
        if( nonZero ) {
            engine.setNonZeroWinding( true );
        }
        // A result of 2 from the paint state is handled as a gradient fill. 0, 1, 3 and 5 fill a
        // path, and any other value draws nothing.
        switch( applyPaintState( FILL ) ) {
            case 0:
            case 1:
            case 3:
            case 5:
                shape = transformShape( shape );
                emitPath( shape );
                fillPath();
                if( nonZero ) {
                    engine.setNonZeroWinding( false );
                }
                break;
            case 2:
                if( context.isDebugImages() && context.isImageFlag2() ) {
                    unsupported( "Gradient paint in this version" );
                }
                fillGradient( shape );
                break;
            default:
                break;
        }
    }

    /**
     * Sets the clip and passes it to the render engine.
     *
     * @param shape the Clip.
     */
    @Override
    public void setClip( Shape shape ) {
        super.setClip( shape );
        if( !context.isDebugImages() && !context.isImageFlag3() ) {
            clipShape2 = applyClip( shape, true, false );
        } else {
            clipShape2 = applyClip( shape, true, false );
        }
    }

    /**
     * This method intersects the shape with the existing clipping area and applies it.
     *
     * @param shape New Area
     */
    @Override
    public void clip( Shape shape ) {
        super.clip( shape );
        clipShape2 = applyClip( shape, false, false );
    }

    /**
     * return Document maximum clipping area
     *
     * @return defaults shape.
     */
    private Shape defaultClip() {
        Shape defaultClipShape = getBaseClip();
        if( defaultClipShape == null ) {
            // The page size is divided by 15 to get the clip in drawing units. A width of 12240
            // gives 816.
            defaultClipShape = new Rectangle2D.Float( 0, 0, context.getPageInfo().getWidth() / 15,
                    context.getPageInfo().getHeight() / 15 );
        }
        return defaultClipShape;
    }

    /**
     * returns transform shape
     *
     * @param shape the shape
     * @return the shape with the current transform applied
     */
    private Shape transformShape( Shape shape ) {
        AffineTransform tx = getTransform();
        if( !tx.isIdentity() ) {
            shape = tx.createTransformedShape( shape );
        }
        return shape;
    }

    /**
     * Applies alpha composite, paint and stroke
     * if any of parameters are changed
     *
     * @param type fill type
     * @return operation result
     */
    private int applyPaintState( int type ) {
        // Only state marked dirty is sent to the engine, and the flag is cleared once it is sent.
        // The result stays 0 when nothing was dirty, except that a fill with a gradient paint gives 2.
        int result = 0;
        // Alpha
        AlphaComposite comp = null;
        Composite c = getComposite();
        if( c instanceof AlphaComposite ) {
            comp = (AlphaComposite)c;
        }

        boolean paintDirty = isPaintDirty();
        boolean strokeDirty = isStrokeDirty();
        // Paint
        if( paintDirty || strokeDirty ) {
            Paint paint = getPaint();
            if( type == BOTH || type == STROKE ) {
                if( paintDirty ) {
                    result = engine.setPaint( paint, comp );
                    clearPaintDirty();
                }
                if( strokeDirty ) {
                    // Stroke
                    Stroke stroke = getStroke();
                    // Only a BasicStroke is sent to the engine. Any other stroke stays marked
                    // dirty.
                    if( stroke instanceof BasicStroke ) {
                        engine.setStroke( stroke, comp );
                        result = 5;
                        clearStrokeDirty();
                    }
                }
            }
            if( type == BOTH || type == FILL ) {
                if( paintDirty ) {
                    result = engine.setPaint( paint, comp );
                    clearPaintDirty();
                }
            }
        }
        if( result == 0 && type == FILL && getPaint() instanceof GradientPaint ) {
            result = 2;
        }
        return result;
    }

    /**
     * Call the render engine method to apply the font
     *
     * @param font Font object
     */
    private void applyFont( Font font ) {
        engine.setFont( font );
    }

    /**
     * Emits the path of the shape to the render engine. Quadratic segments
     * are converted to cubic curves. All points are moved by the drawing offset.
     *
     * @param shape The shape to emit
     */
    private void emitPath( Shape shape ) {
        PathIterator pi = shape.getPathIterator( null );
        float coords[] = new float[6];
        float lastX = -1, lastY = -1; // the last point
        float movX = -1, movY = -1; // the last moveTo point
        beginPath();
        while( !pi.isDone() ) {
            switch( pi.currentSegment( coords ) ) {
                case PathIterator.SEG_MOVETO:
                    moveTo( coords[0] - offsetX, coords[1] - offsetY );
                    lastX = movX = coords[0];
                    lastY = movY = coords[1];
                    break;
                case PathIterator.SEG_LINETO:
                    lineTo( coords[0] - offsetX, coords[1] - offsetY );
                    lastX = coords[0];
                    lastY = coords[1];
                    break;
                case PathIterator.SEG_QUADTO: {
                    // Converts the quadratic segment to an equivalent cubic: each control point
                    // lies two thirds of the way from an end point toward the quadratic control
                    // point. For start (0,0), control (3,3) and end (6,0) this gives (2,2) and
                    // (4,2). lastX and lastY are kept in unshifted coordinates; the offset is
                    // subtracted only on output.
                    float cpx1 = ( lastX + ( 2.0f * coords[0] ) ) / 3.0f;
                    float cpy1 = ( lastY + ( 2.0f * coords[1] ) ) / 3.0f;
                    float cpx2 = ( coords[2] + ( 2.0f * coords[0] ) ) / 3.0f;
                    float cpy2 = ( coords[3] + ( 2.0f * coords[1] ) ) / 3.0f;
                    cubicTo( cpx1 - offsetX, cpy1 - offsetY, cpx2 - offsetX, cpy2 - offsetY, coords[2] - offsetX, coords[3] - offsetY );
                    lastX = coords[2];
                    lastY = coords[3];
                    break;
                }
                case PathIterator.SEG_CUBICTO:
                    cubicTo( coords[0] - offsetX, coords[1] - offsetY, coords[2] - offsetX, coords[3] - offsetY, coords[4] - offsetX, coords[5] - offsetY );
                    lastX = coords[4];
                    lastY = coords[5];
                    break;
                case PathIterator.SEG_CLOSE:
                    // Closing is sent as an explicit line back to the last moveTo point, and only
                    // when the pen is not already there. No close operation reaches the engine.
                    if( lastX != movX || lastY != movY ) {
                        lineTo( movX - offsetX, movY - offsetY );
                    }
                    break;
                default:
                    break;
            }
            pi.next();
        }
        endPath();
    }

    /**
     * Call render engine method beginPath()
     */
    private void beginPath() {
        engine.beginPath();
    }

    /**
     * Call render engine method moveTo()
     *
     * @param x1 device x
     * @param y1 device y
     */
    private void moveTo( float x1, float y1 ) {
        engine.moveTo( x1, y1 );
    }

    /**
     * Call render engine method lineTo(x1,y1)
     *
     * @param x1 device x1
     * @param y1 device y1
     */
    private void lineTo( float x1, float y1 ) {
        engine.lineTo( x1, y1 );
    }

    /**
     * Call render engine method curveTo
     *
     * @param x1 device x1
     * @param y1 device y1
     * @param x2 device x2
     * @param y2 device y2
     * @param x3 device x3
     * @param y3 device y3
     */
    private void cubicTo( float x1, float y1, float x2, float y2, float x3, float y3 ) {
        engine.curveTo( x1, y1, x2, y2, x3, y3 );
    }

    /**
     * Call render engine method endPath
     */
    private void endPath() {
        engine.endPath();
    }

    /**
     * Strokes the current path of the render engine
     */
    private void flush() {
        engine.strokePath();
    }

    /**
     * Call render engine method fillPath()
     */
    private void fillPath() {
        // Checked here too, so a fully transparent Color never reaches the engine fill.
        if( isTransparentPaint() ) {
            return;
        }
        engine.fillPath();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawGlyphVector( GlyphVector g, float x, float y ) {
        // Glyph outlines are filled as paths, so transparency and the winding rule apply the same
        // way as for shapes.
        fill( g.getOutline( x, y ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawString( String str, float x, float y ) {
        FontMetrics fontMetrics = getFontMetrics();

        int strA = fontMetrics != null ? fontMetrics.getAscent() : 0;
        // strD is one twentieth of the ascent, in integer math. An ascent of 20 gives 1, and an
        // ascent under 20 gives 0.
        int strD = strA / 20;
        AffineTransform tx = getTransform();
        boolean hasTransform = !tx.isIdentity();
        if( hasTransform ) {
            double[] matrix = new double[6];
            tx.getMatrix( matrix );
            // The ascent-based shift is run through the current matrix. Together with the drawing
            // offset it is prepended, so it acts in device space after the user transform.
            float tx2 = (float)( matrix[0] * strA + matrix[1] * strD );
            float ty2 = (float)( matrix[2] * strA + matrix[3] * strD );
            tx.preConcatenate( AffineTransform.getTranslateInstance( -offsetX - ty2, -offsetY - tx2 ) );
            tx.getMatrix( matrix );
            engine.setTransform( matrix );
        }
        applyPaintState( BOTH );
        if( isFontDirty() ) {
            applyFont( getFont() );
        }

        int flags = 0;

        int drawX, drawY;
        if( hasTransform ) {
            // With a transform the position is truncated before it is scaled to twips, so 10.7
            // becomes 150.
            drawX = (int)x * 15;
            drawY = (int)y * 15;
        } else {
            // Without a transform the position is moved from the baseline up by the ascent and
            // left by strD, then scaled to twips. For y 100, offsetY 20 and ascent 12 this gives
            // (100-20-12)*15 = 1020.
            drawX = (int)( x - offsetX - strD ) * 15;
            drawY = (int)( y - offsetY - strA ) * 15;
        }
        engine.drawString( flags, str, drawX, drawY );

        // The engine transform is restored only when one was set above.
        if( !tx.isIdentity() ) {
            engine.restoreTransform();
        }
    }

    /**
     * Draw a string
     *
     * @param str String value
     * @param x   X ccordinate
     * @param y   Y coordinate
     */
    @Override
    public void drawString( String str, int x, int y ) {
        drawString( str, (float)x, (float)y );
    }

    /**
     * Draw string
     *
     * @param iterator AttributedCharacterIterator
     * @param x        X coordinate
     * @param y        Y coordinate
     */
    @Override
    public void drawString( AttributedCharacterIterator iterator, float x, float y ) {
        // Collect an AttributedCharacterIterator into runs of equal attributes
        StringBuilder text = new StringBuilder( iterator.getEndIndex() );
        // Start position in twips, rounded. The drawing offset is not subtracted here.
        int drawX = Math.round( x * UNITS_PER_PIXEL );
        int drawY = Math.round( y * UNITS_PER_PIXEL );
        int width = 0;
        FontAttributes currentRun = null;

        for( char c = iterator.first(); c != AttributedCharacterIterator.DONE; c = iterator.next() ) {
            // A new attribute run begins. The text collected so far is drawn first, and each run
            // starts after the width returned for the run before it.
            if( iterator.getIndex() == iterator.getRunStart() ) { // new range encountered
                if( text.length() > 0 ) {
                    // Draw text accumulated for the current range
                    drawX += width;
                    width = drawText( text.toString(), drawX, drawY, currentRun );
                    text.setLength( 0 );
                }
                currentRun = new FontAttributes( iterator );
            }
            text.append( c );
        }
        // Draw the final text
        drawText( text.toString(), drawX + width, drawY, currentRun );
    }

    /**
     * draw String with provided run attributes
     *
     * @param string String value
     * @param width  x position
     * @param height y position
     * @param att    FontAttributes object
     * @return the width of the drawn text, always 0
     */
    private int drawText( String string, int width, int height, FontAttributes att ) {

        return 0;
    }

    /**
     * Draw string
     *
     * @param iterator AttributedCharacterIterator
     * @param x        X coordinate
     * @param y        Y coordinate
     */
    @Override
    public void drawString( AttributedCharacterIterator iterator, int x, int y ) {
        drawString( iterator, (float)x, (float)y );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawRenderedImage( RenderedImage img, AffineTransform xform ) {
        // do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawRenderableImage( RenderableImage img, AffineTransform xform ) {
        // do nothing
    }

    /**
     * Draws the image, filtered by the operation if one is given
     *
     * @param image   New BufferedImage object
     * @param op      BufferedImageOp
     * @param xOffset X ccordinate
     * @param yOffset Y ccordinate
     */
    @Override
    public void drawImage( BufferedImage image, BufferedImageOp op, int xOffset, int yOffset ) {
        if( op != null ) {
            // The image is filtered into a compatible destination image before it is drawn.
            drawImage( op.filter( image, op.createCompatibleDestImage( image, image.getColorModel() ) ), xOffset, yOffset, null );
        } else {
            drawImage( image, xOffset, yOffset, null );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean drawImage( Image img, AffineTransform xform, ImageObserver obs ) {
        int imgX = 0, imgY = 0;
        boolean isTxIdentity = false;
        AffineTransform current = getTransform();
        AffineTransform corig = null;

        // The given transform is concatenated onto the current one and installed only for this
        // draw. The image is then drawn at the origin and the previous transform is restored.
        isTxIdentity = current.isIdentity() && xform.isIdentity();
        if( isTxIdentity == false ) {
            current.concatenate( xform );
            if( current.isIdentity() ) {
                isTxIdentity = true;
            } else {
                corig = getTransform();
                setTransform( current );
            }
        }

        // This always returns false.
        drawImage( img, imgX, imgY, null, obs );

        if( isTxIdentity == false ) {
            setTransform( corig );
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose() {
        // Repeated calls do nothing. After the first call the engine reference is null, so further
        // drawing throws a NullPointerException.
        if( disposed ) {
            return;
        }
        disposed = true;
        // Remove the reference to the render engine
        engine = null;
        context.unregisterGraphics( this );
    }

    /**
     * Draw a line
     *
     * @param x1 X - ccordinate
     * @param y1 Y - ccordinate
     * @param x2 X - ccordinate
     * @param y2 Y - ccordinate
     */
    @Override
    public void drawLine( int x1, int y1, int x2, int y2 ) {
        applyPaintState( STROKE );
        draw( new Line2D.Float( x1, y1, x2, y2 ) );
    }

    /**
     * Draw an oval
     *
     * @param x      X coordinate
     * @param y      Y coordinate
     * @param width  the width
     * @param height the height
     */
    @Override
    public void drawOval( int x, int y, int width, int height ) {
        applyPaintState( STROKE );
        draw( new Ellipse2D.Float( x, y, width, height ) );
    }

    /**
     * Fill an oval
     *
     * @param x      X coordinate
     * @param y      Y coordinate
     * @param width  the width
     * @param height the height
     */
    @Override
    public void fillOval( int x, int y, int width, int height ) {
        applyPaintState( FILL );
        fill( new Ellipse2D.Float( x, y, width, height ) );
    }

    /**
     * Draw Rectangle Object
     *
     * @param x      X coordinate
     * @param y      Y coordinate
     * @param width  the width
     * @param height the height
     */
    @Override
    public void drawRect( int x, int y, int width, int height ) {
        draw( new Rectangle.Float( x, y, width, height ) );
    }

    /**
     * Fill Rectangle Object
     *
     * @param x      X coordinate
     * @param y      Y coordinate
     * @param width  the width
     * @param height the height
     */
    @Override
    public void fillRect( int x, int y, int width, int height ) {
        fill( new Rectangle.Float( x, y, width, height ) );
    }

    /**
     * Not Impemented
     *
     * @param startX
     * @param startY
     * @param endX
     * @param endY
     * @param dx
     * @param dy
     */
    @Override
    public void copyArea( int startX, int startY, int endX, int endY, int dx, int dy ) {
        // do nothing
    }

    /**
     * Draw Arc Object
     *
     * @param x          X coordinate
     * @param y          Y coordinate
     * @param width      the width
     * @param height     the height
     * @param startAngle in degrees
     * @param arcAngle   in degrees
     */
    @Override
    public void drawArc( int x, int y, int width, int height, int startAngle, int arcAngle ) {
        draw( new Arc2D.Float( x, y, width, height, startAngle, arcAngle, Arc2D.OPEN ) );
    }

    /**
     * Draw Rounded Rectangle Path
     *
     * @param x         X coordinate
     * @param y         Y coordinate
     * @param width     the width
     * @param height    the height
     * @param arcWidth  width of the corner arc
     * @param arcHeight height of the corner arc
     */
    public void drawRoundRectPath( float x, float y, float width, float height, float arcWidth, float arcHeight ) {
        draw( new RoundRectangle2D.Float( x, y, width, height, arcWidth, arcHeight ) );
    }

    /**
     * Draw Rounded Rectangle
     *
     * @param x         X coordinate
     * @param y         Y coordinate
     * @param width     the width
     * @param height    the height
     * @param arcWidth  width of the corner arc
     * @param arcHeight height of the corner arc
     */
    @Override
    public void drawRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight ) {
        drawRoundRectPath( x, y, width, height, arcWidth, arcHeight );

    }

    /**
     * Fill Arc Object
     *
     * @param x          X coordinate
     * @param y          Y coordinate
     * @param width      the width
     * @param height     the height
     * @param startAngle in degrees
     * @param arcAngle   in degrees
     */
    @Override
    public void fillArc( int x, int y, int width, int height, int startAngle, int arcAngle ) {
        fill( new Arc2D.Float( x, y, width, height, startAngle, arcAngle, Arc2D.PIE ) );
    }

    public void fillRoundRectPath( float x, float y, float width, float height, float arcWidth, float arcHeight ) {
        fill( new RoundRectangle2D.Float( x, y, width, height, arcWidth, arcHeight ) );
    }

    /**
     * Fill Rounded Rectangle Object
     *
     * @param x         X coordinate
     * @param y         Y coordinate
     * @param width     the width
     * @param height    the height
     * @param arcWidth  width of the corner arc
     * @param arcHeight height of the corner arc
     */
    @Override
    public void fillRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight ) {
        fillRoundRectPath( x, y, width, height, arcWidth, arcHeight );
    }

    /**
     * Draw Polygon object
     *
     * @param xPoints X coordinate array
     * @param yPoints Y coordinate array
     * @param nPoints integer value
     */
    @Override
    public void drawPolygon( int[] xPoints, int[] yPoints, int nPoints ) {
        drawPolygon( new Polygon( xPoints, yPoints, nPoints ) );
    }

    /**
     * Draw polygon
     *
     * @param polygon
     */
    @Override
    public void drawPolygon( Polygon polygon ) {
        draw( polygon );
    }

    /**
     * Draw Poly Line Object
     *
     * @param xPoints X coordinate array
     * @param yPoints Y coordinate array
     * @param nPoints integer value
     */
    @Override
    public void drawPolyline( int[] xPoints, int[] yPoints, int nPoints ) {
        // Fewer than two points draw nothing.
        if( nPoints < 2 ) {
            return;
        }
        GeneralPath p = new GeneralPath();
        p.moveTo( xPoints[0], yPoints[0] );
        for( int i = 1; i < nPoints; i++ ) {
            p.lineTo( xPoints[i], yPoints[i] );
        }
        p.clone();
        draw( p );
    }

    /**
     * Fill Polygon Object
     *
     * @param xPoints X coordinate array
     * @param yPoints Y coordinate array
     * @param nPoints integer value
     */
    @Override
    public void fillPolygon( int[] xPoints, int[] yPoints, int nPoints ) {
        fill( new Polygon( xPoints, yPoints, nPoints ) );
    }

    /**
     * Fill polygon
     *
     * @param polygon
     */
    @Override
    public void fillPolygon( Polygon polygon ) {
        fill( polygon );
    }

    /**
     * Creates a new Graphics object that is a copy of this Graphics
     * object.
     *
     * @return Duplicate of this graphics object
     */
    @Override
    public Graphics create() {
        try {
            return copyGraphics();
        } catch( Exception ex ) {
            // Any failure while copying is rethrown unchecked, with only its text kept.
            throw new RuntimeException( ex.toString() );
        }
    }

    /**
     * Draw an image
     *
     * @param image    Image object
     * @param dstX1    x coordinate
     * @param dstY1    y coordinate
     * @param dstX2    x coordinate
     * @param dstY2    y coordinate
     * @param srcX1    x coordinate
     * @param srcY1    y coordinate
     * @param srcX2    x coordinate
     * @param srcY2    y coordinate
     * @param observer ImageObserver object
     * @return always false
     */
    @Override
    public boolean drawImage( Image image, int dstX1, int dstY1, int dstX2, int dstY2, int srcX1, int srcY1, int srcX2, int srcY2, ImageObserver observer ) {
        return drawImage( image, dstX1, dstY1, dstX2, dstY2, srcX1, srcY1, srcX2, srcY2, null, observer );
    }

    /**
     * Draws an image
     *
     * @param image    Image object
     * @param x        X coordinate
     * @param y        Y ccordinate
     * @param width    Value
     * @param height   Value
     * @param observer ImageObserver
     * @return always false
     */
    @Override
    public boolean drawImage( Image image, int x, int y, int width, int height, ImageObserver observer ) {
        return drawImage( image, x, y, width, height, null, observer );
    }

    /**
     * This method performs a scale on the image
     *
     * @param image    Image object
     * @param dstX1    x coordinate
     * @param dstY1    y coordinate
     * @param dstX2    x coordinate
     * @param dstY2    y coordinate
     * @param srcX1    x coordinate
     * @param srcY1    y coordinate
     * @param srcX2    x coordinate
     * @param srcY2    y coordinate
     * @param bgcolor  background color or null
     * @param observer ImageObserver object
     * @return always false
     */
    @Override
    public boolean drawImage( Image image, int dstX1, int dstY1, int dstX2, int dstY2, int srcX1, int srcY1, int srcX2, int srcY2, Color bgcolor, ImageObserver observer ) {
        // With a transform, the drawing offset is prepended into the engine transform and the
        // coordinates are left untouched. Without one, the offset is subtracted from the
        // destination corners directly.
        AffineTransform tx = getTransform();
        boolean hasTransform = tx != null && !tx.isIdentity();
        if( hasTransform ) {
            double[] matrix = new double[6];
            tx.getMatrix( matrix );
            tx.preConcatenate( AffineTransform.getTranslateInstance( -offsetX, -offsetY ) );
            tx.getMatrix( matrix );
            engine.setTransform( matrix );
        } else {
            // Compound assignment truncates the float result to int. For dstX1 10 and offsetX 2.5
            // the result is 7.
            dstX1 -= offsetX;
            dstY1 -= offsetY;
            dstX2 -= offsetX;
            dstY2 -= offsetY;
        }
        // A background color fills the destination rectangle before the image is drawn. The
        // previous color is put back afterwards.
        if( bgcolor != null ) {
            Color background = getColor();
            setColor( bgcolor );
            float bgX = hasTransform ? 0 : offsetX;
            float bgY = hasTransform ? 0 : offsetY;
            fill( new Rectangle2D.Float( dstX1 + bgX, dstY1 + bgY, dstX2 - dstX1, dstY2 - dstY1 ) );
            setColor( background );
        }
        engine.drawImage( image, dstX1, dstY1, dstX2, dstY2, srcX1, srcY1, srcX2, srcY2, bgcolor, observer, false, false );
        if( hasTransform ) {
            engine.restoreTransform();
        }
        return false;
    }

    /**
     * This method performs a scale on the image
     *
     * @param image    Image object
     * @param x        x coordinate
     * @param y        y coordinate
     * @param width    the width
     * @param height   the height
     * @param bgcolor  background color or null
     * @param observer ImageObserver object
     * @return always false
     */
    @Override
    public boolean drawImage( Image image, int x, int y, int width, int height, Color bgcolor, ImageObserver observer ) {
        return drawImage( image, x, y, x + width, y + height, 0, 0, -1, -1, bgcolor, observer );
    }

    /**
     * This method is used to draw an image with x and y offset
     *
     * @param image    Image object
     * @param x        x coordinate
     * @param y        Y coordinate
     * @param bgcolor  background color or null
     * @param observer ImageObserver Interface
     * @return always false
     */
    @Override
    public boolean drawImage( Image image, int x, int y, Color bgcolor, ImageObserver observer ) {
        // AWT reports -1 for a width or height that is not yet known, and that value is passed on
        // unchanged.
        return drawImage( image, x, y, image.getWidth( observer ), image.getHeight( observer ), bgcolor, observer );
    }

    /**
     * Fills the shape with the current gradient paint.
     *
     * @param shape the shape to fill
     * @return true if the gradient was drawn
     */
    boolean fillGradient( Shape shape ) {
        // Only a GradientPaint is handled. Anything else is logged and nothing is drawn.
        Paint paint = getPaint();
        if( !( paint instanceof GradientPaint ) ) {
            ReportHelper.error( "Gradient paint expected instead of " + paint.getClass() );
            return false;
        }
        GradientPaint gp = (GradientPaint)paint;
        if( gp.isCyclic() ) {
            unsupported( "Cyclic gradient paint in this version" );
        }
        Point2D point1 = gp.getPoint1();
        Point2D point2 = gp.getPoint2();
        boolean xPointsDifferent = false;
        boolean yPointsDifferent = false;
        if( Math.abs( point1.getX() - point2.getX() ) < EPSILON ) {
            xPointsDifferent = true;
        }
        if( Math.abs( point1.getY() - point2.getY() ) < EPSILON ) {
            yPointsDifferent = true;
        }
        // Points that match within EPSILON on both axes give no direction and are rejected.
        if( xPointsDifferent && yPointsDifferent ) {
            ReportHelper.error( "gradient paint: different points must be defined" );
            return false;
        }

        double angle = 0;
        if( !xPointsDifferent && !yPointsDifferent ) {
            // Slope of the gradient axis as dy/dx. A slope within EPSILON of zero is snapped to a
            // horizontal axis by moving point2 to point1's y. A slope whose inverse is within
            // EPSILON is snapped to a vertical axis. For example, (0,0) to (100,0.005) has slope
            // 0.00005 and becomes (0,0) to (100,0).
            angle = ( point2.getY() - point1.getY() ) / ( point2.getX() - point1.getX() );
            if( Math.abs( angle ) <= EPSILON ) {
                yPointsDifferent = true;
                point2 = new Point2D.Double( point2.getX(), point1.getY() );
            } else if( Math.abs( 1 / angle ) <= EPSILON ) {
                xPointsDifferent = true;
                point2 = new Point2D.Double( point1.getX(), point2.getY() );
            }
        }

        Color color1 = gp.getColor1();
        Color color2 = gp.getColor2();

        // Both colors must be present and must differ. Otherwise the error is logged and false is
        // returned.
        if( color1 != null && color2 != null ) {
            if( color1.equals( color2 ) ) {
                ReportHelper.error( "gradient paint: different colors must be defined" );
                return false;
            }
            shape = transformShape( shape );
            getTransform().transform( point1, point1 );
            getTransform().transform( point2, point2 );
            if( yPointsDifferent || xPointsDifferent ) {
                fillGradientRect( shape, point1, point2, color1, color2, gp.isCyclic() );
            } else {
                Rectangle2D bounds = shape.getBounds2D();
                double rectAngle = ( bounds.getMaxY() - bounds.getMinY() ) / ( bounds.getMaxX() - bounds.getMinX() );

                Point2D p1 = point1;
                Point2D p2 = point2;
                if( angle > EPSILON ) {
                    p1 = new Point2D.Double( bounds.getMinX(), bounds.getMinY() );
                    if( angle >= rectAngle ) {
                        double y = bounds.getMinY() + angle * ( bounds.getMaxX() - bounds.getMinX() );
                        p2 = new Point2D.Double( bounds.getMaxX(), y );
                    } else {
                        if( angle > EPSILON ) {
                            double x = ( bounds.getMaxY() - bounds.getMinY() ) / angle + bounds.getMinX();
                            p2 = new Point2D.Double( x, bounds.getMaxY() );
                        }
                    }
                } else {
                    p2 = new Point2D.Double( bounds.getMaxX(), bounds.getMinY() );
                    if( -angle >= rectAngle ) {
                        double y = bounds.getMinY() - angle * ( bounds.getMaxX() - bounds.getMinX() );
                        p1 = new Point2D.Double( bounds.getMinX(), y );
                    } else {
                        double x = ( bounds.getMaxY() - bounds.getMinY() ) / angle + bounds.getMaxX();
                        p1 = new Point2D.Double( x, bounds.getMaxY() );
                    }
                }

                point1 = p1;
                point2 = p2;

                // For a diagonal gradient the engine is rotated by the axis angle, and the shape
                // and points are rotated back by the inverse. The fill is then issued axis
                // aligned, and the original transform is sent to the engine again afterwards.
                double d = Math.atan( angle );
                double x0 = ( point2.getX() - point1.getX() ) / 2.0;
                double y0 = ( point2.getY() - point1.getY() ) / 2.0;
                AffineTransform degTransform = getTransform();

                // rotate the engine so that the gradient can be drawn axis aligned
                degTransform.translate( x0, y0 );
                degTransform.rotate( d );
                double[] matrix = new double[6];
                degTransform.getMatrix( matrix );
                engine.setTransform( matrix );
                degTransform.rotate( -d );

                AffineTransform inverseTransform = AffineTransform.getRotateInstance( -d );
                inverseTransform.translate( -x0, -y0 );
                point1 = inverseTransform.transform( point1, null );
                point2 = inverseTransform.transform( point2, null );
                Shape transformedShape = inverseTransform.createTransformedShape( shape );
                Shape oldClip = clipShape2;
                setClipShape( transformedShape, true );
                fillGradientRect( transformedShape, point1, point2, color1, color2, gp.isCyclic() );
                getTransform().getMatrix( matrix );
                engine.setTransform( matrix );
                setClipShape( oldClip, true );
            }
            return true;
        } else {
            ReportHelper.error( "gradient paint: color not defined" );
            return false;
        }
    }

    private void fillGradientRect( Shape shape, Point2D p1, Point2D p2, Color color1, Color color2, boolean cyclic ) {
        boolean xPointsDifferent = Math.abs( p1.getX() - p2.getX() ) < EPSILON;
        boolean yPointsDifferent = Math.abs( p1.getY() - p2.getY() ) < EPSILON;

        // A horizontal gradient is used when the y values match within EPSILON, a vertical one
        // otherwise.
        int type = ( yPointsDifferent ) ? GRADIENT_FILL_RECT_H : GRADIENT_FILL_RECT_V;
        // Swaps points and colors so that the first color always sits at the smaller x
        // (horizontal) or smaller y (vertical).
        if( yPointsDifferent && p1.getX() > p2.getX() || xPointsDifferent && p1.getY() > p2.getY() ) {
            Point2D tmpPoint = p1;
            Color tmpColor = color1;
            p1 = p2;
            color1 = color2;
            p2 = tmpPoint;
            color2 = tmpColor;
        }
        double x1 = p1.getX();
        double y1 = p1.getY();
        double x2 = p2.getX();
        double y2 = p2.getY();

        Rectangle rectShape = shape.getBounds();
        // The extent across the gradient axis is taken from the shape's integer bounds, so the
        // band covers the whole shape.
        if( yPointsDifferent ) {
            y1 = rectShape.getMinY();
            y2 = y1 + rectShape.getHeight();
        } else {
            x1 = rectShape.getMinX();
            x2 = x1 + rectShape.getWidth();
        }

        int count = ( type == GRADIENT_FILL_RECT_V || type == GRADIENT_FILL_RECT_H ) ? 1 : 2;
        int[] x = new int[2 * count];
        int[] y = new int[2 * count];
        Color[] colors = new Color[2 * count];
        int[] vertices = new int[3 * count];
        for( int i = 0; i < 2 * count; i++ ) {
            vertices[i] = i;
        }

        setGradientVertices( x, y, colors, 0, x1, y1, color1, x2, y2, color2 );

        Shape oldClipShape2 = null;
        // Only in debug image mode is the shape clipped explicitly. Afterwards the earlier clip is
        // restored, or the page clip if none was set.
        boolean changeClip = context.isDebugImages();
        if( changeClip ) {
            oldClipShape2 = clipShape2;
            if( oldClipShape2 == null ) {
                oldClipShape2 = defaultClip();
            }
            clip( shape );
        }

        engine.gradientFill( rectShape, 2 * count, count, type, x, y, colors, vertices );

        if( changeClip ) {
            setClip( oldClipShape2 );
        }
    }

    /**
     * Stores the start and end vertex of a gradient with their colors.
     *
     * @param x           x points of the vertices
     * @param y           y points of the vertices
     * @param colors      colors of the vertices
     * @param id          index of the vertex pair
     * @param firstPointX x value
     * @param firstPointY y value
     * @param firstColor  Color object
     * @param lastPointX  x value
     * @param lastPointY  y value
     * @param lastColor   Color object
     */
    private void setGradientVertices( int[] x, int[] y, Color[] colors, int id, double firstPointX, double firstPointY, Color firstColor, double lastPointX, double lastPointY, Color lastColor ) {
        // Each pair occupies slots 2*id and 2*id+1, with coordinates rounded to int, so 10.5
        // becomes 11.
        x[2 * id] = (int)Math.round( firstPointX );
        y[2 * id] = (int)Math.round( firstPointY );
        colors[2 * id] = firstColor;
        x[2 * id + 1] = (int)Math.round( lastPointX );
        y[2 * id + 1] = (int)Math.round( lastPointY );
        colors[2 * id + 1] = lastColor;
    }

    /**
     * Create and return a clone of this graphics
     *
     * @return clone object
     */
    private ReportGraphics copyGraphics() {
        ReportGraphics clonedGraphics = null;
        try {
            clonedGraphics = (ReportGraphics)clone();
        } catch( CloneNotSupportedException e ) {
            // should never happen
            clonedGraphics = new ReportGraphics( context );
        }
        // The clone shares its fields with this object. It gets its own engine reference from the
        // context and its own registration, because dispose() clears both for each instance
        // separately.
        clonedGraphics.engine = context.getEncoder();
        context.registerGraphics( clonedGraphics );
        return clonedGraphics;
    }

    /**
     * Returns the current clipping area.
     *
     * @return A Shape object representing the current clipping area.
     */
    @Override
    public Shape getClip() {
        // In debug image mode, or when image flag 3 is set, the stored device-space clip is
        // returned as is.
        if( context.isDebugImages() || context.isImageFlag3() ) {
            return clipShape2;
        }

        // Otherwise the clip is mapped back into user space through the inverse transform. If the
        // transform cannot be inverted, the error is logged and null is returned.
        Shape clipShape = null;
        if( clipShape2 != null ) {
            AffineTransform current = getTransform();
            if( !current.isIdentity() ) {
                try {
                    clipShape = current.createInverse().createTransformedShape( clipShape2 );
                } catch( Throwable t ) {
                    ReportHelper.error( t );
                }
            } else {
                clipShape = clipShape2;
            }
        }
        return clipShape;
    }

    /**
     * Return true if the paint is a color with 0 alpha component
     *
     * @return true if nothing would be painted
     */
    private boolean isTransparentPaint() {
        Paint paint = getPaint();
        // Only a Color with alpha 0 counts. Translucent colors and every other Paint are drawn.
        if( paint instanceof Color && ( (Color)paint ).getAlpha() == 0 ) {
            return true;
        }
        return false;
    }

    /**
     * Replaces the clip. useLineWidth marks the shape as already being in device coordinates.
     */
    public void setClipShape( Shape clip, boolean useLineWidth ) {
        clipShape2 = applyClip( clip, true, useLineWidth );
    }

    /**
     * Passes the clip to the render engine
     *
     * @param clip         the clip shape
     * @param setClip2     true to replace the clip, false to intersect it with the current clip
     * @param useLineWidth true if the clip is already transformed
     * @return the resulting clip in device coordinates
     */
    private Shape applyClip( Shape clip, boolean setClip2, boolean useLineWidth ) {
        Shape clipShape = null;

        // Replace mode: the clip is moved into device space unless useLineWidth marks it as
        // already there, or the page-sized default is used when it is null.
        if( setClip2 ) {
            if( clip == null ) {
                clip = defaultClip();
            } else if( !useLineWidth ) {
                clip = getTransform().createTransformedShape( clip );
            }

            emitPath( clip );
            engine.clipPath( setClip2 );
            clipShape = clip;
        } else {
            // Intersect mode works from the user-space clip returned by getClip.
            Shape graphicsClip = getClip(); // user clip
            if( !context.isDebugImages() && !context.isImageFlag3() ) {
                Shape mergedClip = null;

                // Here the intersection is made in user space and moved to device space only
                // afterwards.
                if( graphicsClip == null ) {
                    mergedClip = clip;
                } else {
                    mergedClip = intersectShapes( graphicsClip, clip );
                }

                // we need shape because path is transformed in emitPath method
                clipShape = getTransform().createTransformedShape( mergedClip );
            } else {
                Shape extraMaxClip;
                if( clip != null ) {
                    // When useLineWidth is true the clip is taken as already being in device
                    // coordinates and is not transformed again.
                    if( useLineWidth ) {
                        extraMaxClip = clip;
                    } else {
                        extraMaxClip = getTransform().createTransformedShape( clip );
                    }
                } else {
                    extraMaxClip = defaultClip();
                }

                if( graphicsClip == null ) {
                    clipShape = extraMaxClip;
                } else {
                    clipShape = intersectShapes( graphicsClip, extraMaxClip );
                }
            }

            // just set clip if shape defined
            if( clipShape != null ) {
                //register shape without applying current transform (already applied above)
                emitPath( clipShape );

                engine.clipPath( true );
            }
        }
        // The clip is marked as applied whichever branch ran.
        clearShapeDirty();
        return clipShape;
    }

    /**
     * @param shape1
     * @param shape2
     * @return the intersection of both shapes
     */
    static Area intersectShapes( Shape shape1, Shape shape2 ) {
        // Returns a new Area. An empty intersection is still non-null and so becomes a clip that
        // excludes everything.
        Area area1 = new Area( shape1 );
        Area area2 = new Area( shape2 );
        area1.intersect( area2 );
        return area1;
    }

    /**
     * Return true if graphics is implementation of this class
     *
     * @return always true
     */
    @Override
    public boolean isNative() {
        return true;
    }
}

// Stand-in for the platform's class com.inet.graphics.buffered.BufferedGraphics2D (the maker's platform is not served by any registry).
package com.inet.graphics.buffered;

import static com.inet.graphics.buffered.BufferedGraphicsCommand.MethodNames.*;

import com.inet.shared.utils.LayerGraphics2D;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A graphics that records the calls made on it, so that they can be drawn to other graphics later, written to a
 * stream and read back. Transforms and clips are recorded relative to the start of the recording, so the recording
 * can be drawn to a graphics with any transform and clip.
 */
public class BufferedGraphics2D extends Graphics2D {

    private static final BufferedImage SCRATCH = new BufferedImage( 1, 1, BufferedImage.TYPE_INT_ARGB );

    private final BufferedGraphicsProvider provider;

    private final int graphicsID;

    private FontMetricsProvider fontMetrics;

    private AffineTransform transform = new AffineTransform();

    /** The clip relative to the start of the recording, or null. */
    private Shape clip;

    private Color color = Color.BLACK;

    private Paint paint = Color.BLACK;

    private Font font = new Font( Font.DIALOG, Font.PLAIN, 12 );

    private Stroke stroke = new BasicStroke();

    private Composite composite = AlphaComposite.SrcOver;

    private Color background = Color.WHITE;

    private RenderingHints hints = new RenderingHints( null );

    /**
     * Create a recording.
     */
    public BufferedGraphics2D() {
        this( new BufferedGraphicsProvider() );
    }

    /**
     * Create a recording into the provider.
     * @param provider the provider that holds the commands
     */
    public BufferedGraphics2D( BufferedGraphicsProvider provider ) {
        this.provider = provider;
        this.graphicsID = 0;
    }

    /**
     * Create a recording for a device.
     * @param fontMetrics provides the font metrics of the device
     */
    public BufferedGraphics2D( FontMetricsProvider fontMetrics ) {
        this();
        this.fontMetrics = fontMetrics;
    }

    /**
     * A graphics object created from the parent, with a copy of its state.
     */
    private BufferedGraphics2D( BufferedGraphics2D parent, int graphicsID ) {
        this.provider = parent.provider;
        this.graphicsID = graphicsID;
        this.fontMetrics = parent.fontMetrics;
        this.transform = new AffineTransform( parent.transform );
        this.clip = parent.clip;
        this.color = parent.color;
        this.paint = parent.paint;
        this.font = parent.font;
        this.stroke = parent.stroke;
        this.composite = parent.composite;
        this.background = parent.background;
        this.hints = (RenderingHints)parent.hints.clone();
    }

    /**
     * @return the provider that holds the commands
     */
    public BufferedGraphicsProvider getGraphicsProvider() {
        return provider;
    }

    private void record( BufferedGraphicsCommand.MethodNames name, Object... params ) {
        provider.add( graphicsID, name, params );
    }

    /**
     * Draw the recording to the graphics.
     * @param graphics the target
     */
    public void drawTo( Graphics2D graphics ) {
        drawTo( graphics, null );
    }

    /**
     * Draw the recording to the graphics.
     * @param graphics the target
     * @param filter decides which commands are drawn, or null for all
     */
    public void drawTo( Graphics2D graphics, GraphicsFilter filter ) {
        LayerGraphics2D root;
        if( graphics instanceof LayerGraphics2D ) {
            root = (LayerGraphics2D)graphics;
        } else {
            root = new LayerGraphics2D();
            root.setGraphics( graphics );
        }
        AffineTransform base = root.getTransform();
        Shape baseClip = root.getClip() == null ? null : base.createTransformedShape( root.getClip() );
        Map<Integer, LayerGraphics2D> targets = new HashMap<>();
        Map<GraphicsObjectID, AffineTransform> transforms = new HashMap<>();
        Map<Integer, Shape> clips = new HashMap<>();
        targets.put( graphicsID, root );
        transforms.put( new GraphicsObjectID( graphicsID ), base );
        clips.put( graphicsID, baseClip );
        try {
            for( BufferedGraphicsCommand command : new ArrayList<>( provider.getList() ) ) {
                LayerGraphics2D target = targets.get( command.getGraphicsID() );
                if( target == null ) {
                    continue;
                }
                switch( command.getName() ) {
                    case CREATE:
                        int child = ((GraphicsObjectID)command.getParameters()[0]).getID();
                        targets.put( child, (LayerGraphics2D)target.create() );
                        transforms.put( new GraphicsObjectID( child ), base );
                        clips.put( child, baseClip );
                        break;
                    case DISPOSE:
                        if( target != root ) {
                            targets.remove( command.getGraphicsID() ).dispose();
                        }
                        break;
                    default:
                        if( filter == null || filter.canDraw( command, () -> relativeTransform( target, base ), target::getClip, target::getPaint, target::getStroke ) ) {
                            command.run( target, transforms, clips );
                        }
                }
            }
        } finally {
            for( LayerGraphics2D target : targets.values() ) {
                if( target != root ) {
                    target.dispose();
                }
            }
        }
    }

    private static AffineTransform relativeTransform( Graphics2D target, AffineTransform base ) {
        try {
            AffineTransform transform = base.createInverse();
            transform.concatenate( target.getTransform() );
            return transform;
        } catch( NoninvertibleTransformException e ) {
            return target.getTransform();
        }
    }

    /**
     * Write the recording.
     * @param out the target
     * @throws IOException if writing fails or a parameter can not be written
     */
    public void writeTo( DataOutput out ) throws IOException {
        ArrayList<BufferedGraphicsCommand> commands = new ArrayList<>( provider.getList() );
        out.writeInt( commands.size() );
        for( BufferedGraphicsCommand command : commands ) {
            command.write( out );
        }
    }

    /**
     * Read a recording written by {@link #writeTo(DataOutput)} and add its commands to this recording.
     * @param in the source
     * @throws IOException if reading fails
     */
    public void readFrom( DataInput in ) throws IOException {
        provider.read( in );
    }

    /**
     * Write the recording.
     * @param out the target
     * @throws IOException if writing fails
     * @see #writeTo(DataOutput)
     */
    public void writeExternal( ObjectOutput out ) throws IOException {
        writeTo( out );
    }

    /**
     * Read a recording.
     * @param in the source
     * @throws IOException if reading fails
     * @see #readFrom(DataInput)
     */
    public void readExternal( ObjectInput in ) throws IOException {
        readFrom( in );
    }

    private static Shape copy( Shape shape ) {
        if( shape instanceof Rectangle2D ) {
            return (Shape)((Rectangle2D)shape).clone();
        }
        if( shape instanceof Path2D ) {
            return (Shape)((Path2D)shape).clone();
        }
        return shape == null ? null : new GeneralPath( shape );
    }

    private Graphics2D scratch() {
        Graphics2D g = SCRATCH.createGraphics();
        g.setRenderingHints( hints );
        g.setTransform( transform );
        return g;
    }

    // ---- state ----

    @Override
    public Graphics create() {
        int id = provider.nextGraphicsID();
        record( CREATE, new GraphicsObjectID( id ) );
        return new BufferedGraphics2D( this, id );
    }

    @Override
    public void dispose() {
        record( DISPOSE );
    }

    @Override
    public Color getColor() {
        return color;
    }

    @Override
    public void setColor( Color c ) {
        if( c != null ) {
            color = c;
            paint = c;
            record( SET_COLOR, c );
        }
    }

    @Override
    public void setPaint( Paint paint ) {
        if( paint != null ) {
            this.paint = paint;
            if( paint instanceof Color ) {
                color = (Color)paint;
            }
            record( SET_PAINT, paint );
        }
    }

    @Override
    public Paint getPaint() {
        return paint;
    }

    @Override
    public Font getFont() {
        return font;
    }

    @Override
    public void setFont( Font font ) {
        if( font != null ) {
            this.font = font;
            record( SET_FONT, font );
        }
    }

    @Override
    public FontMetrics getFontMetrics( Font f ) {
        if( fontMetrics != null ) {
            return fontMetrics.getFontMetrics( f );
        }
        Graphics2D g = scratch();
        try {
            return g.getFontMetrics( f );
        } finally {
            g.dispose();
        }
    }

    @Override
    public FontRenderContext getFontRenderContext() {
        Graphics2D g = scratch();
        try {
            return g.getFontRenderContext();
        } finally {
            g.dispose();
        }
    }

    @Override
    public GraphicsConfiguration getDeviceConfiguration() {
        Graphics2D g = SCRATCH.createGraphics();
        try {
            return g.getDeviceConfiguration();
        } finally {
            g.dispose();
        }
    }

    @Override
    public void setStroke( Stroke s ) {
        stroke = s;
        record( SET_STROKE, s );
    }

    @Override
    public Stroke getStroke() {
        return stroke;
    }

    @Override
    public void setComposite( Composite comp ) {
        composite = comp;
        record( SET_COMPOSITE, comp );
    }

    @Override
    public Composite getComposite() {
        return composite;
    }

    @Override
    public void setBackground( Color color ) {
        background = color;
        record( SET_BACKGROUND, color );
    }

    @Override
    public Color getBackground() {
        return background;
    }

    @Override
    public void setPaintMode() {
        record( SET_PAINT_MODE );
    }

    @Override
    public void setXORMode( Color c1 ) {
        record( SET_XOR_MODE, c1 );
    }

    @Override
    public void setRenderingHint( RenderingHints.Key hintKey, Object hintValue ) {
        hints.put( hintKey, hintValue );
        record( SET_RENDERING_HINT, hintKey, hintValue );
    }

    @Override
    public Object getRenderingHint( RenderingHints.Key hintKey ) {
        return hints.get( hintKey );
    }

    @Override
    public void setRenderingHints( Map<?, ?> map ) {
        hints.clear();
        hints.putAll( map );
        record( SET_RENDERING_HINTS, new HashMap<>( map ) );
    }

    @Override
    public void addRenderingHints( Map<?, ?> map ) {
        hints.putAll( map );
        record( ADD_RENDERING_HINTS, new HashMap<>( map ) );
    }

    @Override
    public RenderingHints getRenderingHints() {
        return (RenderingHints)hints.clone();
    }

    // ---- transform ----

    @Override
    public void translate( int x, int y ) {
        transform.translate( x, y );
        record( TRANSLATE_WITH_INT, x, y );
    }

    @Override
    public void translate( double tx, double ty ) {
        transform.translate( tx, ty );
        record( TRANSLATE_WITH_DOUBLE, tx, ty );
    }

    @Override
    public void rotate( double theta ) {
        transform.rotate( theta );
        record( ROTATE, theta );
    }

    @Override
    public void rotate( double theta, double x, double y ) {
        transform.rotate( theta, x, y );
        record( ROTATE_WITH_COORDS, theta, x, y );
    }

    @Override
    public void scale( double sx, double sy ) {
        transform.scale( sx, sy );
        record( SCALE, sx, sy );
    }

    @Override
    public void shear( double shx, double shy ) {
        transform.shear( shx, shy );
        record( SHEAR, shx, shy );
    }

    @Override
    public void transform( AffineTransform tx ) {
        transform.concatenate( tx );
        record( TRANSFORM, new AffineTransform( tx ) );
    }

    @Override
    public void setTransform( AffineTransform tx ) {
        transform = new AffineTransform( tx );
        record( SET_TRANSFORM, new AffineTransform( tx ) );
    }

    @Override
    public AffineTransform getTransform() {
        return new AffineTransform( transform );
    }

    // ---- clip ----

    @Override
    public Shape getClip() {
        if( clip == null ) {
            return null;
        }
        try {
            return transform.createInverse().createTransformedShape( clip );
        } catch( NoninvertibleTransformException e ) {
            return null;
        }
    }

    @Override
    public Rectangle getClipBounds() {
        Shape userClip = getClip();
        return userClip == null ? null : userClip.getBounds();
    }

    private void intersectClip( Shape s ) {
        if( s == null ) {
            clip = null;
            return;
        }
        Shape shape = transform.createTransformedShape( s );
        if( clip == null ) {
            clip = shape;
        } else {
            Area area = new Area( clip );
            area.intersect( new Area( shape ) );
            clip = area;
        }
    }

    @Override
    public void clip( Shape s ) {
        intersectClip( s );
        record( CLIP, copy( s ) );
    }

    @Override
    public void clipRect( int x, int y, int width, int height ) {
        intersectClip( new Rectangle( x, y, width, height ) );
        record( CLIP_RECT, x, y, width, height );
    }

    @Override
    public void setClip( int x, int y, int width, int height ) {
        clip = transform.createTransformedShape( new Rectangle( x, y, width, height ) );
        record( SET_CLIP, x, y, width, height );
    }

    @Override
    public void setClip( Shape clip ) {
        this.clip = clip == null ? null : transform.createTransformedShape( clip );
        record( SET_CLIP_WITH_SHAPE, copy( clip ) );
    }

    @Override
    public boolean hit( Rectangle rect, Shape s, boolean onStroke ) {
        Shape shape = onStroke ? stroke.createStrokedShape( s ) : s;
        return transform.createTransformedShape( shape ).intersects( rect );
    }

    // ---- drawing ----

    @Override
    public void draw( Shape s ) {
        record( DRAW, copy( s ) );
    }

    @Override
    public void fill( Shape s ) {
        record( FILL, copy( s ) );
    }

    @Override
    public void drawGlyphVector( GlyphVector g, float x, float y ) {
        record( DRAW_GLYPH_VECTOR, g, x, y );
    }

    @Override
    public void drawString( String str, int x, int y ) {
        record( DRAW_STRING_WITH_INT, str, x, y );
    }

    @Override
    public void drawString( String str, float x, float y ) {
        record( DRAW_STRING_WITH_FLOAT, str, x, y );
    }

    @Override
    public void drawString( AttributedCharacterIterator iterator, int x, int y ) {
        record( DRAW_STRING_WITH_ACI_AND_INT, new AttributedString( iterator ).getIterator(), x, y );
    }

    @Override
    public void drawString( AttributedCharacterIterator iterator, float x, float y ) {
        record( DRAW_STRING_WITH_ACI_AND_FLOAT, new AttributedString( iterator ).getIterator(), x, y );
    }

    @Override
    public boolean drawImage( Image img, AffineTransform xform, ImageObserver obs ) {
        record( DRAW_IMAGE_WITH_XFORM, img, xform == null ? new AffineTransform() : new AffineTransform( xform ) );
        return true;
    }

    @Override
    public void drawImage( BufferedImage img, BufferedImageOp op, int x, int y ) {
        record( DRAW_IMAGE_WITH_BUFF_IMG, op == null ? img : op.filter( img, null ), x, y );
    }

    @Override
    public void drawRenderedImage( RenderedImage img, AffineTransform xform ) {
        AffineTransform transform = xform == null ? new AffineTransform() : new AffineTransform( xform );
        BufferedImage image;
        if( img instanceof BufferedImage ) {
            image = (BufferedImage)img;
        } else {
            ColorModel cm = img.getColorModel();
            image = new BufferedImage( cm, img.copyData( null ).createWritableTranslatedChild( 0, 0 ), cm.isAlphaPremultiplied(), null );
            transform.translate( img.getMinX(), img.getMinY() );
        }
        record( DRAW_IMAGE_WITH_XFORM, image, transform );
    }

    @Override
    public void drawRenderableImage( RenderableImage img, AffineTransform xform ) {
        drawRenderedImage( img.createDefaultRendering(), xform );
    }

    @Override
    public boolean drawImage( Image img, int x, int y, ImageObserver observer ) {
        record( DRAW_IMAGE_WITH_OBS, img, x, y );
        return true;
    }

    @Override
    public boolean drawImage( Image img, int x, int y, Color bgcolor, ImageObserver observer ) {
        record( DRAW_IMAGE_WITH_BG, img, x, y, bgcolor );
        return true;
    }

    @Override
    public boolean drawImage( Image img, int x, int y, int width, int height, ImageObserver observer ) {
        record( DRAW_IMAGE_WITH_SIZE, img, x, y, width, height );
        return true;
    }

    @Override
    public boolean drawImage( Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer ) {
        record( DRAW_IMAGE_WITH_SIZE_AND_BG, img, x, y, width, height, bgcolor );
        return true;
    }

    @Override
    public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer ) {
        record( DRAW_IMAGE_WITH_CORNER, img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2 );
        return true;
    }

    @Override
    public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer ) {
        record( DRAW_IMAGE_WITH_CORNER_AND_BG, img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor );
        return true;
    }

    @Override
    public void copyArea( int x, int y, int width, int height, int dx, int dy ) {
        record( COPY_AREA, x, y, width, height, dx, dy );
    }

    @Override
    public void clearRect( int x, int y, int width, int height ) {
        record( CLEAR_RECT, x, y, width, height );
    }

    @Override
    public void drawLine( int x1, int y1, int x2, int y2 ) {
        record( DRAW_LINE, x1, y1, x2, y2 );
    }

    @Override
    public void fillRect( int x, int y, int width, int height ) {
        record( FILL_RECT, x, y, width, height );
    }

    @Override
    public void drawRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight ) {
        record( DRAW_ROUND_RECT, x, y, width, height, arcWidth, arcHeight );
    }

    @Override
    public void fillRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight ) {
        record( FILL_ROUND_RECT, x, y, width, height, arcWidth, arcHeight );
    }

    @Override
    public void drawOval( int x, int y, int width, int height ) {
        record( DRAW_OVAL, x, y, width, height );
    }

    @Override
    public void fillOval( int x, int y, int width, int height ) {
        record( FILL_OVAL, x, y, width, height );
    }

    @Override
    public void drawArc( int x, int y, int width, int height, int startAngle, int arcAngle ) {
        record( DRAW_ARC, x, y, width, height, startAngle, arcAngle );
    }

    @Override
    public void fillArc( int x, int y, int width, int height, int startAngle, int arcAngle ) {
        record( FILL_ARC, x, y, width, height, startAngle, arcAngle );
    }

    @Override
    public void drawPolyline( int[] xPoints, int[] yPoints, int nPoints ) {
        record( DRAW_POLYLINE, Arrays.copyOf( xPoints, nPoints ), Arrays.copyOf( yPoints, nPoints ), nPoints );
    }

    @Override
    public void drawPolygon( int[] xPoints, int[] yPoints, int nPoints ) {
        record( DRAW_POLYGON, Arrays.copyOf( xPoints, nPoints ), Arrays.copyOf( yPoints, nPoints ), nPoints );
    }

    @Override
    public void fillPolygon( int[] xPoints, int[] yPoints, int nPoints ) {
        record( FILL_POLYGON, Arrays.copyOf( xPoints, nPoints ), Arrays.copyOf( yPoints, nPoints ), nPoints );
    }
}

// Stand-in for the platform's class com.inet.graphics.buffered.BufferedGraphicsCommand (the maker's platform is not served by any registry).
package com.inet.graphics.buffered;

import com.inet.cache.image.SerializableImage;
import com.inet.shared.utils.BlendComposite;
import com.inet.shared.utils.LayerGraphics2D;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.AttributedCharacterIterator;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * One recorded call of a {@link BufferedGraphics2D}: the method, the graphics object it was called on and its
 * parameters. It can be written to a stream and run on a graphics again.
 */
public class BufferedGraphicsCommand {

    /**
     * The recorded methods. A command is written with the ordinal of its method.
     */
    public enum MethodNames {
        SET_COLOR, SET_PAINT, SET_FONT, SET_STROKE, SET_COMPOSITE, SET_BACKGROUND, SET_RENDERING_HINT, SET_RENDERING_HINTS,
        ADD_RENDERING_HINTS, SET_PAINT_MODE, SET_XOR_MODE,
        TRANSLATE_WITH_INT, TRANSLATE_WITH_DOUBLE, ROTATE, ROTATE_WITH_COORDS, SCALE, SHEAR, TRANSFORM, SET_TRANSFORM,
        CLIP, CLIP_RECT, SET_CLIP, SET_CLIP_WITH_SHAPE,
        DRAW, FILL, DRAW_GLYPH_VECTOR, DRAW_STRING_WITH_INT, DRAW_STRING_WITH_FLOAT, DRAW_STRING_WITH_ACI_AND_INT,
        DRAW_STRING_WITH_ACI_AND_FLOAT,
        DRAW_IMAGE_WITH_XFORM, DRAW_IMAGE_WITH_BUFF_IMG, DRAW_IMAGE_WITH_OBS, DRAW_IMAGE_WITH_BG, DRAW_IMAGE_WITH_SIZE,
        DRAW_IMAGE_WITH_SIZE_AND_BG, DRAW_IMAGE_WITH_CORNER, DRAW_IMAGE_WITH_CORNER_AND_BG,
        CLEAR_RECT, COPY_AREA, DRAW_LINE, FILL_RECT, DRAW_ROUND_RECT, FILL_ROUND_RECT, DRAW_OVAL, FILL_OVAL, DRAW_ARC, FILL_ARC,
        DRAW_POLYLINE, DRAW_POLYGON, FILL_POLYGON,
        /** A graphics object was created; the parameter is the {@link GraphicsObjectID} of the new one. */
        CREATE,
        /** The graphics object was disposed. */
        DISPOSE,
        /** Font queries; a {@link BufferedGraphics2D} answers them itself and records nothing. */
        GET_FONT, GET_FONT_METRICS,
        /** A layer blended with a composite; a {@link BufferedGraphics2D} records none. */
        ADDLAYER
    }

    static final int NULL = 0, INT = 1, FLOAT = 2, DOUBLE = 3, BOOLEAN = 4, STRING = 5, INT_ARRAY = 6, COLOR = 7, TRANSFORM = 8,
                    SHAPE = 9, STROKE = 10, FONT = 11, IMAGE = 12, COMPOSITE = 13, GRADIENT = 14, LINEAR_GRADIENT = 15,
                    RADIAL_GRADIENT = 16, TEXTURE = 17, OBJECT_ID = 18, CONSTANT = 19, HINTS = 20, SERIALIZED = 21;

    private static final FontRenderContext FRC = new FontRenderContext( null, true, true );

    private final int graphicsID;

    private MethodNames name;

    private final Object[] params;

    /**
     * Create a command.
     * @param graphicsID the number of the graphics object the method was called on
     * @param name the method
     * @param params the parameters
     */
    protected BufferedGraphicsCommand( int graphicsID, MethodNames name, Object[] params ) {
        this.graphicsID = graphicsID;
        this.name = name;
        this.params = params == null ? new Object[0] : params;
    }

    /**
     * @return the method
     */
    public MethodNames getName() {
        return name;
    }

    /**
     * Change the method of this recorded command.
     * @param name the method
     */
    public void setType( MethodNames name ) {
        this.name = name;
    }

    /**
     * Change a parameter of this recorded command.
     * @param index the index of the parameter
     * @param value the new value
     */
    public void setParameter( int index, Object value ) {
        params[index] = value;
    }

    /**
     * @return the parameters
     */
    public Object[] getParameters() {
        return params;
    }

    /**
     * @return the number of the graphics object the method was called on
     */
    public int getGraphicsID() {
        return graphicsID;
    }

    /**
     * Run the method on the graphics.
     * @param graphics the graphics of the graphics object of this command
     * @param transformMap the transform the recording starts with, for each graphics object
     * @param clipShapeMap the clip in device space the recording starts with, for each graphics object; no entry if
     *            there is none
     */
    public void run( LayerGraphics2D graphics, Map<GraphicsObjectID, AffineTransform> transformMap, Map<Integer, Shape> clipShapeMap ) {
        Object[] p = getParameters();
        switch( name ) {
            case SET_COLOR:
                graphics.setColor( (Color)p[0] );
                break;
            case SET_PAINT:
                graphics.setPaint( (Paint)p[0] );
                break;
            case SET_FONT:
                graphics.setFont( (Font)p[0] );
                break;
            case SET_STROKE:
                graphics.setStroke( (Stroke)p[0] );
                break;
            case SET_COMPOSITE:
                graphics.setComposite( (Composite)p[0] );
                break;
            case SET_BACKGROUND:
                graphics.setBackground( (Color)p[0] );
                break;
            case SET_RENDERING_HINT:
                if( p[0] != null ) {
                    graphics.setRenderingHint( (RenderingHints.Key)p[0], p[1] );
                }
                break;
            case SET_RENDERING_HINTS:
                graphics.setRenderingHints( (Map<?, ?>)p[0] );
                break;
            case ADD_RENDERING_HINTS:
                graphics.addRenderingHints( (Map<?, ?>)p[0] );
                break;
            case SET_PAINT_MODE:
                graphics.setPaintMode();
                break;
            case SET_XOR_MODE:
                graphics.setXORMode( (Color)p[0] );
                break;
            case TRANSLATE_WITH_INT:
                graphics.translate( (Integer)p[0], (Integer)p[1] );
                break;
            case TRANSLATE_WITH_DOUBLE:
                graphics.translate( (Double)p[0], (Double)p[1] );
                break;
            case ROTATE:
                graphics.rotate( (Double)p[0] );
                break;
            case ROTATE_WITH_COORDS:
                graphics.rotate( (Double)p[0], (Double)p[1], (Double)p[2] );
                break;
            case SCALE:
                graphics.scale( (Double)p[0], (Double)p[1] );
                break;
            case SHEAR:
                graphics.shear( (Double)p[0], (Double)p[1] );
                break;
            case TRANSFORM:
                graphics.transform( (AffineTransform)p[0] );
                break;
            case SET_TRANSFORM:
                // the recorded transform is relative to the start of the recording
                AffineTransform transform = new AffineTransform( transformMap.get( new GraphicsObjectID( graphicsID ) ) );
                transform.concatenate( (AffineTransform)p[0] );
                graphics.setTransform( transform );
                break;
            case CLIP:
                graphics.clip( (Shape)p[0] );
                break;
            case CLIP_RECT:
                graphics.clipRect( (Integer)p[0], (Integer)p[1], (Integer)p[2], (Integer)p[3] );
                break;
            case SET_CLIP:
                setClip( graphics, new Rectangle( (Integer)p[0], (Integer)p[1], (Integer)p[2], (Integer)p[3] ), clipShapeMap.get( graphicsID ) );
                break;
            case SET_CLIP_WITH_SHAPE:
                setClip( graphics, (Shape)p[0], clipShapeMap.get( graphicsID ) );
                break;
            case DRAW:
                graphics.draw( (Shape)p[0] );
                break;
            case FILL:
                graphics.fill( (Shape)p[0] );
                break;
            case DRAW_GLYPH_VECTOR:
                if( p[0] instanceof GlyphVector ) {
                    graphics.drawGlyphVector( (GlyphVector)p[0], (Float)p[1], (Float)p[2] );
                } else {
                    fillAt( graphics, (Shape)p[0], (Float)p[1], (Float)p[2] );
                }
                break;
            case DRAW_STRING_WITH_INT:
                graphics.drawString( (String)p[0], (Integer)p[1], (Integer)p[2] );
                break;
            case DRAW_STRING_WITH_FLOAT:
                graphics.drawString( (String)p[0], (Float)p[1], (Float)p[2] );
                break;
            case DRAW_STRING_WITH_ACI_AND_INT:
            case DRAW_STRING_WITH_ACI_AND_FLOAT:
                float x = ((Number)p[1]).floatValue();
                float y = ((Number)p[2]).floatValue();
                if( p[0] instanceof AttributedCharacterIterator ) {
                    graphics.drawString( (AttributedCharacterIterator)p[0], x, y );
                } else {
                    fillAt( graphics, (Shape)p[0], x, y );
                }
                break;
            case DRAW_IMAGE_WITH_XFORM:
                graphics.drawImage( (Image)p[0], (AffineTransform)p[1], null );
                break;
            case DRAW_IMAGE_WITH_BUFF_IMG:
            case DRAW_IMAGE_WITH_OBS:
                graphics.drawImage( (Image)p[0], (Integer)p[1], (Integer)p[2], null );
                break;
            case DRAW_IMAGE_WITH_BG:
                graphics.drawImage( (Image)p[0], (Integer)p[1], (Integer)p[2], (Color)p[3], null );
                break;
            case DRAW_IMAGE_WITH_SIZE:
                graphics.drawImage( (Image)p[0], (Integer)p[1], (Integer)p[2], (Integer)p[3], (Integer)p[4], null );
                break;
            case DRAW_IMAGE_WITH_SIZE_AND_BG:
                graphics.drawImage( (Image)p[0], (Integer)p[1], (Integer)p[2], (Integer)p[3], (Integer)p[4], (Color)p[5], null );
                break;
            case DRAW_IMAGE_WITH_CORNER:
                graphics.drawImage( (Image)p[0], (Integer)p[1], (Integer)p[2], (Integer)p[3], (Integer)p[4], (Integer)p[5], (Integer)p[6],
                                    (Integer)p[7], (Integer)p[8], null );
                break;
            case DRAW_IMAGE_WITH_CORNER_AND_BG:
                graphics.drawImage( (Image)p[0], (Integer)p[1], (Integer)p[2], (Integer)p[3], (Integer)p[4], (Integer)p[5], (Integer)p[6],
                                    (Integer)p[7], (Integer)p[8], (Color)p[9], null );
                break;
            case CLEAR_RECT:
                graphics.clearRect( (Integer)p[0], (Integer)p[1], (Integer)p[2], (Integer)p[3] );
                break;
            case COPY_AREA:
                graphics.copyArea( (Integer)p[0], (Integer)p[1], (Integer)p[2], (Integer)p[3], (Integer)p[4], (Integer)p[5] );
                break;
            case DRAW_LINE:
                graphics.drawLine( (Integer)p[0], (Integer)p[1], (Integer)p[2], (Integer)p[3] );
                break;
            case FILL_RECT:
                graphics.fillRect( (Integer)p[0], (Integer)p[1], (Integer)p[2], (Integer)p[3] );
                break;
            case DRAW_ROUND_RECT:
                graphics.drawRoundRect( (Integer)p[0], (Integer)p[1], (Integer)p[2], (Integer)p[3], (Integer)p[4], (Integer)p[5] );
                break;
            case FILL_ROUND_RECT:
                graphics.fillRoundRect( (Integer)p[0], (Integer)p[1], (Integer)p[2], (Integer)p[3], (Integer)p[4], (Integer)p[5] );
                break;
            case DRAW_OVAL:
                graphics.drawOval( (Integer)p[0], (Integer)p[1], (Integer)p[2], (Integer)p[3] );
                break;
            case FILL_OVAL:
                graphics.fillOval( (Integer)p[0], (Integer)p[1], (Integer)p[2], (Integer)p[3] );
                break;
            case DRAW_ARC:
                graphics.drawArc( (Integer)p[0], (Integer)p[1], (Integer)p[2], (Integer)p[3], (Integer)p[4], (Integer)p[5] );
                break;
            case FILL_ARC:
                graphics.fillArc( (Integer)p[0], (Integer)p[1], (Integer)p[2], (Integer)p[3], (Integer)p[4], (Integer)p[5] );
                break;
            case DRAW_POLYLINE:
                graphics.drawPolyline( (int[])p[0], (int[])p[1], (Integer)p[2] );
                break;
            case DRAW_POLYGON:
                graphics.drawPolygon( (int[])p[0], (int[])p[1], (Integer)p[2] );
                break;
            case FILL_POLYGON:
                graphics.fillPolygon( (int[])p[0], (int[])p[1], (Integer)p[2] );
                break;
            default:
                // CREATE and DISPOSE are run by BufferedGraphics2D.drawTo; the others are never recorded
                break;
        }
    }

    /**
     * Set the clip within the clip the recording started with.
     */
    private static void setClip( Graphics2D graphics, Shape clip, Shape baseClip ) {
        if( baseClip == null ) {
            graphics.setClip( clip );
            return;
        }
        AffineTransform transform = graphics.getTransform();
        graphics.setTransform( new AffineTransform() );
        graphics.setClip( baseClip );
        graphics.setTransform( transform );
        if( clip != null ) {
            graphics.clip( clip );
        }
    }

    /**
     * Fill the outline of a text that was written to a stream.
     */
    private static void fillAt( Graphics2D graphics, Shape outline, float x, float y ) {
        graphics.fill( AffineTransform.getTranslateInstance( x, y ).createTransformedShape( outline ) );
    }

    /**
     * Write this command.
     * @param out the target
     * @throws IOException if writing fails or a parameter can not be written
     */
    void write( DataOutput out ) throws IOException {
        out.writeInt( name.ordinal() );
        out.writeInt( graphicsID );
        out.writeInt( params.length );
        for( Object param : params ) {
            writeParam( out, param );
        }
    }

    /**
     * Write one parameter with its type. {@link BufferedGraphicsProvider} reads it.
     */
    private void writeParam( DataOutput out, Object p ) throws IOException {
        if( p == null ) {
            out.writeByte( NULL );
        } else if( p instanceof Integer ) {
            out.writeByte( INT );
            out.writeInt( (Integer)p );
        } else if( p instanceof Float ) {
            out.writeByte( FLOAT );
            out.writeFloat( (Float)p );
        } else if( p instanceof Double ) {
            out.writeByte( DOUBLE );
            out.writeDouble( (Double)p );
        } else if( p instanceof Boolean ) {
            out.writeByte( BOOLEAN );
            out.writeBoolean( (Boolean)p );
        } else if( p instanceof String ) {
            out.writeByte( STRING );
            out.writeUTF( (String)p );
        } else if( p instanceof int[] ) {
            out.writeByte( INT_ARRAY );
            int[] values = (int[])p;
            out.writeInt( values.length );
            for( int value : values ) {
                out.writeInt( value );
            }
        } else if( p instanceof Color ) {
            out.writeByte( COLOR );
            out.writeInt( ((Color)p).getRGB() );
        } else if( p instanceof AffineTransform ) {
            out.writeByte( TRANSFORM );
            writeTransform( out, (AffineTransform)p );
        } else if( p instanceof GlyphVector ) {
            out.writeByte( SHAPE );
            writeShape( out, ((GlyphVector)p).getOutline() );
        } else if( p instanceof AttributedCharacterIterator ) {
            out.writeByte( SHAPE );
            writeShape( out, new TextLayout( (AttributedCharacterIterator)p, FRC ).getOutline( null ) );
        } else if( p instanceof Shape ) {
            out.writeByte( SHAPE );
            writeShape( out, (Shape)p );
        } else if( p instanceof BasicStroke ) {
            BasicStroke stroke = (BasicStroke)p;
            out.writeByte( STROKE );
            out.writeFloat( stroke.getLineWidth() );
            out.writeInt( stroke.getEndCap() );
            out.writeInt( stroke.getLineJoin() );
            out.writeFloat( stroke.getMiterLimit() );
            float[] dash = stroke.getDashArray();
            out.writeInt( dash == null ? -1 : dash.length );
            for( int i = 0; dash != null && i < dash.length; i++ ) {
                out.writeFloat( dash[i] );
            }
            out.writeFloat( stroke.getDashPhase() );
        } else if( p instanceof Font ) {
            out.writeByte( FONT );
            writeFont( out, (Font)p );
        } else if( p instanceof Image ) {
            out.writeByte( IMAGE );
            writeImage( out, (Image)p );
        } else if( p instanceof AlphaComposite || p instanceof BlendComposite ) {
            out.writeByte( COMPOSITE );
            writeComposite( out, (Composite)p );
        } else if( p instanceof GradientPaint ) {
            GradientPaint paint = (GradientPaint)p;
            out.writeByte( GRADIENT );
            writePoint( out, paint.getPoint1() );
            out.writeInt( paint.getColor1().getRGB() );
            writePoint( out, paint.getPoint2() );
            out.writeInt( paint.getColor2().getRGB() );
            out.writeBoolean( paint.isCyclic() );
        } else if( p instanceof LinearGradientPaint ) {
            LinearGradientPaint paint = (LinearGradientPaint)p;
            out.writeByte( LINEAR_GRADIENT );
            writePoint( out, paint.getStartPoint() );
            writePoint( out, paint.getEndPoint() );
            writeGradient( out, paint );
        } else if( p instanceof RadialGradientPaint ) {
            RadialGradientPaint paint = (RadialGradientPaint)p;
            out.writeByte( RADIAL_GRADIENT );
            writePoint( out, paint.getCenterPoint() );
            out.writeFloat( paint.getRadius() );
            writePoint( out, paint.getFocusPoint() );
            writeGradient( out, paint );
        } else if( p instanceof TexturePaint ) {
            TexturePaint paint = (TexturePaint)p;
            out.writeByte( TEXTURE );
            writeImage( out, paint.getImage() );
            Rectangle2D anchor = paint.getAnchorRect();
            out.writeDouble( anchor.getX() );
            out.writeDouble( anchor.getY() );
            out.writeDouble( anchor.getWidth() );
            out.writeDouble( anchor.getHeight() );
        } else if( p instanceof GraphicsObjectID ) {
            out.writeByte( OBJECT_ID );
            out.writeInt( ((GraphicsObjectID)p).getID() );
        } else if( p instanceof Map ) {
            Map<?, ?> hints = (Map<?, ?>)p;
            out.writeByte( HINTS );
            out.writeInt( hints.size() );
            for( Map.Entry<?, ?> entry : hints.entrySet() ) {
                writeParam( out, entry.getKey() );
                writeParam( out, entry.getValue() );
            }
        } else if( writeConstant( out, p ) ) {
            // a rendering hint key or value
        } else if( p instanceof Serializable ) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try( ObjectOutputStream stream = new ObjectOutputStream( bytes ) ) {
                stream.writeObject( p );
            }
            out.writeByte( SERIALIZED );
            out.writeInt( bytes.size() );
            out.write( bytes.toByteArray() );
        } else {
            throw new NotSerializableException( p.getClass().getName() );
        }
    }

    /**
     * Write an object that is a public constant of {@link RenderingHints}, of its own class or of the class around
     * that, as class and field name.
     */
    private static boolean writeConstant( DataOutput out, Object p ) throws IOException {
        Class<?> own = p.getClass();
        for( Class<?> type : new Class<?>[] { RenderingHints.class, own, own.getEnclosingClass() } ) {
            if( type == null ) {
                continue;
            }
            for( Field field : type.getFields() ) {
                try {
                    if( Modifier.isStatic( field.getModifiers() ) && field.get( null ) == p ) {
                        out.writeByte( CONSTANT );
                        out.writeUTF( type.getName() );
                        out.writeUTF( field.getName() );
                        return true;
                    }
                } catch( IllegalAccessException e ) {
                    // not a readable constant
                }
            }
        }
        return false;
    }

    private static void writePoint( DataOutput out, Point2D point ) throws IOException {
        out.writeDouble( point.getX() );
        out.writeDouble( point.getY() );
    }

    private static void writeTransform( DataOutput out, AffineTransform transform ) throws IOException {
        double[] matrix = new double[6];
        transform.getMatrix( matrix );
        for( double value : matrix ) {
            out.writeDouble( value );
        }
    }

    private static void writeGradient( DataOutput out, MultipleGradientPaint paint ) throws IOException {
        float[] fractions = paint.getFractions();
        Color[] colors = paint.getColors();
        out.writeInt( fractions.length );
        for( int i = 0; i < fractions.length; i++ ) {
            out.writeFloat( fractions[i] );
            out.writeInt( colors[i].getRGB() );
        }
        out.writeInt( paint.getCycleMethod().ordinal() );
        out.writeInt( paint.getColorSpace().ordinal() );
        writeTransform( out, paint.getTransform() );
    }

    private static void writeShape( DataOutput out, Shape shape ) throws IOException {
        PathIterator it = shape.getPathIterator( null );
        out.writeByte( it.getWindingRule() );
        double[] coords = new double[6];
        for( ; !it.isDone(); it.next() ) {
            int type = it.currentSegment( coords );
            out.writeByte( type );
            int count = type == PathIterator.SEG_CLOSE ? 0 : type == PathIterator.SEG_QUADTO ? 4 : type == PathIterator.SEG_CUBICTO ? 6 : 2;
            for( int i = 0; i < count; i++ ) {
                out.writeDouble( coords[i] );
            }
        }
        out.writeByte( -1 );
    }

    /**
     * Write a font as name, style, size and transform.
     * @param output the target
     * @param font the font
     * @throws IOException if writing fails
     */
    protected void writeFont( DataOutput output, Font font ) throws IOException {
        output.writeUTF( font.getName() );
        output.writeInt( font.getStyle() );
        output.writeFloat( font.getSize2D() );
        writeTransform( output, font.getTransform() );
    }

    /**
     * Write an image as PNG data with its length in front.
     * @param output the target
     * @param image the image
     * @throws IOException if writing fails
     */
    protected void writeImage( DataOutput output, Image image ) throws IOException {
        BufferedImage img = image instanceof SerializableImage ? ((SerializableImage)image).getBufferedImage() : null;
        if( img == null && image instanceof BufferedImage ) {
            img = (BufferedImage)image;
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        if( img == null || !ImageIO.write( img, "png", png ) ) {
            BufferedImage argb = new BufferedImage( Math.max( 1, image.getWidth( null ) ), Math.max( 1, image.getHeight( null ) ), BufferedImage.TYPE_INT_ARGB );
            Graphics2D g = argb.createGraphics();
            g.drawImage( img != null ? img : image, 0, 0, null );
            g.dispose();
            png.reset();
            ImageIO.write( argb, "png", png );
        }
        output.writeInt( png.size() );
        output.write( png.toByteArray() );
    }

    /**
     * Write a composite as rule byte (0 alpha composite, 1 blend composite), rule, alpha and for a blend composite the
     * mode and the optional mask. Other composites are written as source over.
     * @param output the target
     * @param composite the composite
     * @throws IOException if writing fails
     */
    protected void writeComposite( DataOutput output, Composite composite ) throws IOException {
        if( composite instanceof BlendComposite ) {
            BlendComposite blend = (BlendComposite)composite;
            output.writeByte( 1 );
            output.writeInt( 0 );
            output.writeFloat( blend.getAlpha() );
            output.writeByte( blend.getMode().getId() );
            BufferedImage mask = blend.getMask();
            output.writeBoolean( mask != null );
            if( mask != null ) {
                writeImage( output, mask );
            }
        } else {
            AlphaComposite alpha = composite instanceof AlphaComposite ? (AlphaComposite)composite : AlphaComposite.SrcOver;
            output.writeByte( 0 );
            output.writeInt( alpha.getRule() );
            output.writeFloat( alpha.getAlpha() );
        }
    }

    @Override
    public String toString() {
        return name + "@" + graphicsID;
    }
}

// Stand-in for the platform's class com.inet.graphics.buffered.BufferedGraphicsProvider (the maker's platform is not served by any registry).
package com.inet.graphics.buffered;

import com.inet.shared.utils.BlendComposite;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Image;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Holds the commands recorded by a {@link BufferedGraphics2D} and the graphics objects created from it, and reads
 * written commands back.
 */
public class BufferedGraphicsProvider {

    private final List<BufferedGraphicsCommand> list = new ArrayList<>();

    private int nextGraphicsID = 1;

    /**
     * @return the recorded commands in their order
     */
    public List<BufferedGraphicsCommand> getList() {
        return list;
    }

    /**
     * Record a command.
     * @param graphicsID the number of the graphics object the method was called on
     * @param name the method
     * @param params the parameters
     */
    public void add( int graphicsID, BufferedGraphicsCommand.MethodNames name, Object... params ) {
        add( new BufferedGraphicsCommand( graphicsID, name, params ) );
    }

    /**
     * Record a command.
     * @param command the command
     */
    protected void add( BufferedGraphicsCommand command ) {
        list.add( command );
    }

    /**
     * @return a new number for a graphics object created from the recording
     */
    int nextGraphicsID() {
        return nextGraphicsID++;
    }

    /**
     * Read commands written by {@link BufferedGraphics2D#writeTo(java.io.DataOutput)} and record them.
     * @param in the source
     * @throws IOException if reading fails
     */
    void read( DataInput in ) throws IOException {
        BufferedGraphicsCommand.MethodNames[] names = BufferedGraphicsCommand.MethodNames.values();
        int count = in.readInt();
        for( int i = 0; i < count; i++ ) {
            BufferedGraphicsCommand.MethodNames name = names[in.readInt()];
            int graphicsID = in.readInt();
            nextGraphicsID = Math.max( nextGraphicsID, graphicsID + 1 );
            Object[] params = new Object[in.readInt()];
            for( int p = 0; p < params.length; p++ ) {
                params[p] = readParam( in );
            }
            if( name == BufferedGraphicsCommand.MethodNames.CREATE ) {
                nextGraphicsID = Math.max( nextGraphicsID, ((GraphicsObjectID)params[0]).getID() + 1 );
            }
            add( graphicsID, name, params );
        }
    }

    private Object readParam( DataInput in ) throws IOException {
        int type = in.readByte();
        switch( type ) {
            case BufferedGraphicsCommand.NULL:
                return null;
            case BufferedGraphicsCommand.INT:
                return in.readInt();
            case BufferedGraphicsCommand.FLOAT:
                return in.readFloat();
            case BufferedGraphicsCommand.DOUBLE:
                return in.readDouble();
            case BufferedGraphicsCommand.BOOLEAN:
                return in.readBoolean();
            case BufferedGraphicsCommand.STRING:
                return in.readUTF();
            case BufferedGraphicsCommand.INT_ARRAY:
                int[] values = new int[in.readInt()];
                for( int i = 0; i < values.length; i++ ) {
                    values[i] = in.readInt();
                }
                return values;
            case BufferedGraphicsCommand.COLOR:
                return new Color( in.readInt(), true );
            case BufferedGraphicsCommand.TRANSFORM:
                return readTransform( in );
            case BufferedGraphicsCommand.SHAPE:
                Path2D.Double path = new Path2D.Double( in.readByte() );
                for( int segment = in.readByte(); segment >= 0; segment = in.readByte() ) {
                    switch( segment ) {
                        case PathIterator.SEG_MOVETO:
                            path.moveTo( in.readDouble(), in.readDouble() );
                            break;
                        case PathIterator.SEG_LINETO:
                            path.lineTo( in.readDouble(), in.readDouble() );
                            break;
                        case PathIterator.SEG_QUADTO:
                            path.quadTo( in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble() );
                            break;
                        case PathIterator.SEG_CUBICTO:
                            path.curveTo( in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble() );
                            break;
                        default:
                            path.closePath();
                    }
                }
                return path;
            case BufferedGraphicsCommand.STROKE:
                float width = in.readFloat();
                int cap = in.readInt();
                int join = in.readInt();
                float miter = in.readFloat();
                int dashLength = in.readInt();
                float[] dash = dashLength < 0 ? null : new float[dashLength];
                for( int i = 0; i < dashLength; i++ ) {
                    dash[i] = in.readFloat();
                }
                return new BasicStroke( width, cap, join, miter, dash, in.readFloat() );
            case BufferedGraphicsCommand.FONT:
                return readFont( in );
            case BufferedGraphicsCommand.IMAGE:
                return readImage( in );
            case BufferedGraphicsCommand.COMPOSITE:
                return readComposite( in );
            case BufferedGraphicsCommand.GRADIENT:
                return new GradientPaint( readPoint( in ), new Color( in.readInt(), true ), readPoint( in ), new Color( in.readInt(), true ), in.readBoolean() );
            case BufferedGraphicsCommand.LINEAR_GRADIENT: {
                Point2D start = readPoint( in );
                Point2D end = readPoint( in );
                float[] fractions = new float[in.readInt()];
                Color[] colors = readGradientColors( in, fractions );
                return new LinearGradientPaint( start, end, fractions, colors, MultipleGradientPaint.CycleMethod.values()[in.readInt()],
                                                MultipleGradientPaint.ColorSpaceType.values()[in.readInt()], readTransform( in ) );
            }
            case BufferedGraphicsCommand.RADIAL_GRADIENT: {
                Point2D center = readPoint( in );
                float radius = in.readFloat();
                Point2D focus = readPoint( in );
                float[] fractions = new float[in.readInt()];
                Color[] colors = readGradientColors( in, fractions );
                return new RadialGradientPaint( center, radius, focus, fractions, colors, MultipleGradientPaint.CycleMethod.values()[in.readInt()],
                                                MultipleGradientPaint.ColorSpaceType.values()[in.readInt()], readTransform( in ) );
            }
            case BufferedGraphicsCommand.TEXTURE:
                Image image = readImage( in );
                Rectangle2D anchor = new Rectangle2D.Double( in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble() );
                return new TexturePaint( toBufferedImage( image ), anchor );
            case BufferedGraphicsCommand.OBJECT_ID:
                return new GraphicsObjectID( in.readInt() );
            case BufferedGraphicsCommand.CONSTANT:
                String className = in.readUTF();
                String fieldName = in.readUTF();
                try {
                    return Class.forName( className ).getField( fieldName ).get( null );
                } catch( ReflectiveOperationException e ) {
                    throw new IOException( "Unknown constant " + className + "." + fieldName, e );
                }
            case BufferedGraphicsCommand.HINTS:
                int size = in.readInt();
                Map<Object, Object> map = new HashMap<>();
                for( int i = 0; i < size; i++ ) {
                    map.put( readParam( in ), readParam( in ) );
                }
                map.remove( null );
                RenderingHints hints = new RenderingHints( null );
                for( Map.Entry<Object, Object> entry : map.entrySet() ) {
                    if( entry.getKey() instanceof RenderingHints.Key && ((RenderingHints.Key)entry.getKey()).isCompatibleValue( entry.getValue() ) ) {
                        hints.put( entry.getKey(), entry.getValue() );
                    }
                }
                return hints;
            case BufferedGraphicsCommand.SERIALIZED:
                byte[] bytes = new byte[in.readInt()];
                in.readFully( bytes );
                try( ObjectInputStream stream = new ObjectInputStream( new ByteArrayInputStream( bytes ) ) ) {
                    return stream.readObject();
                } catch( ClassNotFoundException e ) {
                    throw new IOException( e );
                }
            default:
                throw new IOException( "Unknown parameter type " + type );
        }
    }

    private static Color[] readGradientColors( DataInput in, float[] fractions ) throws IOException {
        Color[] colors = new Color[fractions.length];
        for( int i = 0; i < fractions.length; i++ ) {
            fractions[i] = in.readFloat();
            colors[i] = new Color( in.readInt(), true );
        }
        return colors;
    }

    private static Point2D readPoint( DataInput in ) throws IOException {
        return new Point2D.Double( in.readDouble(), in.readDouble() );
    }

    private static AffineTransform readTransform( DataInput in ) throws IOException {
        double[] matrix = new double[6];
        for( int i = 0; i < 6; i++ ) {
            matrix[i] = in.readDouble();
        }
        return new AffineTransform( matrix );
    }

    private static BufferedImage toBufferedImage( Image image ) {
        if( image instanceof BufferedImage ) {
            return (BufferedImage)image;
        }
        BufferedImage img = new BufferedImage( Math.max( 1, image.getWidth( null ) ), Math.max( 1, image.getHeight( null ) ), BufferedImage.TYPE_INT_ARGB );
        img.getGraphics().drawImage( image, 0, 0, null );
        return img;
    }

    /**
     * Read an image written by {@link BufferedGraphicsCommand#writeImage(java.io.DataOutput, Image)}.
     * @param stream the source
     * @return the image
     * @throws IOException if reading fails
     */
    protected Image readImage( DataInput stream ) throws IOException {
        byte[] bytes = new byte[stream.readInt()];
        stream.readFully( bytes );
        BufferedImage image = ImageIO.read( new ByteArrayInputStream( bytes ) );
        if( image == null ) {
            throw new IOException( "image data can not be read" );
        }
        return image;
    }

    /**
     * Read a composite written by {@link BufferedGraphicsCommand#writeComposite(java.io.DataOutput, Composite)}.
     * @param stream the source
     * @return the composite
     * @throws IOException if reading fails
     */
    protected Composite readComposite( DataInput stream ) throws IOException {
        byte rule = stream.readByte();
        int numRule = stream.readInt();
        float alpha = stream.readFloat();
        if( rule == 0 ) {
            return AlphaComposite.getInstance( numRule, alpha );
        }
        BlendComposite.BlendingMode mode = BlendComposite.BlendingMode.getBlendingMode( stream.readByte() );
        BufferedImage mask = stream.readBoolean() ? toBufferedImage( readImage( stream ) ) : null;
        return new BlendComposite( mode, alpha, mask );
    }

    /**
     * Read a font written by {@link BufferedGraphicsCommand#writeFont(java.io.DataOutput, Font)}.
     * @param stream the source
     * @return the font
     * @throws IOException if reading fails
     */
    protected Font readFont( DataInput stream ) throws IOException {
        Font font = new Font( stream.readUTF(), stream.readInt(), 1 ).deriveFont( stream.readFloat() );
        AffineTransform transform = readTransform( stream );
        return transform.isIdentity() ? font : font.deriveFont( transform );
    }
}

/*
 * Records one call on a Graphics2D as a method constant plus its argument list, and either replays
 * that call on a live Graphics2D or encodes it into a DataOutput. execute unpacks the arguments by
 * position and casts each one to the parameter type of the matching Graphics2D method. write emits
 * the constant's ordinal followed by a payload specific to that method, built by the private
 * helpers, which take the arguments in order from one shared iterator. Transforms and clips are
 * saved and restored by integer key through the two maps the caller passes to execute, so a
 * GET_TRANSFORM or GET_CLIP command must be replayed before the SET_TRANSFORM or
 * SET_CLIP_WITH_SHAPE that names its key. toString renders a command as readable text.
 */
package com.inet.report.graphics;

import com.inet.report.image.PngConverter;
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.text.AttributedCharacterIterator;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This Command represents a direct GraphicsMethod Call from an java.awt.Graphics2D instance.
 * It can write method arguments to an DataOutput
 * for later replaying these arguments as a Graphics2D Method call.
 * 
 */
public class GraphicsCommand
{
    /*
     * Alle methoden des tatsächlichen Graphics2D Interfaces 
     * 
     * java.awt.Graphics2D 
     * 
     */
    public enum GraphicsMethod
    {
        /**
         * Each constant's ordinal is the first int that write puts into the stream, so adding,
         * removing or reordering constants changes the code of every constant after that point and
         * makes streams written earlier decode as different methods.
         */
        ADD_RENDERING_HINTS,
        CLIP,
        DRAW,
        DRAW_GLYPH_VECTOR,
        DRAW_IMAGE_WITH_XFORM,
        DRAW_IMAGE_WITH_BUFF_IMG,
        DRAW_RENDERABLE_IMAGE,
        DRAW_RENDERED_IMAGE,
        DRAW_STRING_WITH_INT,
        DRAW_STRING_WITH_FLOAT,
        DRAW_STRING_WITH_ACI_AND_INT,
        DRAW_STRING_WITH_ACI_AND_FLOAT,
        FILL,
        GET_BACKGROUND,
        GET_COMPOSITE,
        GET_DEVICE_CONFIGURATION,
        GET_FONT_RENDER_CONTEXT,
        GET_PAINT,
        GET_RENDERING_HINT,
        GET_RENDERING_HINTS,
        GET_STROKE,
        GET_TRANSFORM,
        HIT,
        ROTATE,
        ROTATE_WITH_COORDS,
        SCALE,
        SET_BACKGROUND,
        SET_COMPOSITE,
        SETPAINT,
        SET_RENDERING_HINT,
        SET_RENDERING_HINTS,
        SET_STROKE,
        SET_TRANSFORM,
        SHEAR,
        TRANSFORM,
        TRANSLATE_WITH_INT,
        TRANSLATE_WITH_DOUBLE,
        /*
         * Alle Methoden des java.awt.Graphics Interfaces. 
         * Seit java.awt.Graphics2D java.awt.Graphics erweitert sind nur die gleichen methoden mit 
         * unterschiedlicher Signatur gelistet 
         */
        CLEAR_RECT,
        CLIP_RECT,
        COPY_AREA,
        CREATE,
        DISPOSE,
        DRAW_ARC,
        DRAW_IMAGE_WITH_OBS,
        DRAW_IMAGE_WITH_BG,
        DRAW_IMAGE_WITH_SIZE,
        DRAW_IMAGE_WITH_SIZE_AND_BG,
        DRAW_IMAGE_WITH_CORNER,
        DRAW_IMAGE_WITH_CORNER_AND_BG,
        DRAW_LINE,
        DRAW_OVAL,
        DRAW_POLYGON,
        DRAW_POLYLINE,
        DRAW_ROUND_RECT,
        FILL_ARC,
        FILL_OVAL,
        FILL_POLYGON,
        FILL_RECT,
        FILL_ROUND_RECT,
        GET_CLIP,
        GET_CLIP_BOUNDS,
        GET_COLOR,
        GET_FONT,
        GET_FONT_METRICS,
        SET_CLIP,
        SET_CLIP_WITH_SHAPE,
        SET_COLOR,
        SET_FONT,
        SET_PAINT_MODE,
        SET_XOR_MODE,
        /**
         * SET_GRADIENT_PAINT, SET_RADIAL_GRADIENT_PAINT, SET_LINEAR_GRADIENT_PAINT and
         * SET_PAINT_CUSTOM replay through the same setPaint call as SETPAINT and differ only in
         * how write encodes the paint; GRAPHICS_SWITCH and END_FLAG have no case in either execute
         * or write.
         */
        SET_GRADIENT_PAINT,GRAPHICS_SWITCH,END_FLAG, SET_RADIAL_GRADIENT_PAINT, SET_LINEAR_GRADIENT_PAINT, SET_PAINT_CUSTOM;
    };

    /**
     * Is the method to execute
     */
    private GraphicsMethod method = null;

    /**
     * Is the list of arguments for the method
     */
    private List<Object> arguments = null;

    /**
     * Number chosen by the caller; in this class it only comes back out through getId and at the
     * front of toString.
     */
    private int id;

    /**
     * Creates a Command Object. 
     * @param method must not be NULL
     * @param arguments The concrete parameter Value. Most methods need arguments, but some methods does not.  
     * 
     */
    public GraphicsCommand( int id, GraphicsMethod method, List<Object> arguments ) {
        // method is required because execute, write and toString all switch on it or print it,
        // while arguments may be null for calls that take none.
        if( method == null ) {
            throw new IllegalArgumentException( "Keine Methode mit diesem Namen vorhanden:" + method );
        } else {
            this.method = method;
            // The list is kept as passed, not copied, so later changes the caller makes to it show
            // up in execute, write and toString.
            this.arguments = arguments;
        }
        this.id = id;
    }

    /**
     * Replays the recorded call on graphics, and does nothing when graphics is null. Across one
     * replay the same transformMap and clipMap must be passed to every command, because
     * GET_TRANSFORM and GET_CLIP store into them and SET_TRANSFORM and SET_CLIP_WITH_SHAPE read
     * back from them.
     */
    public void execute( java.awt.Graphics2D graphics, Map<Integer, AffineTransform> transformMap, Map<Integer, Shape> clipMap ) {
        if( graphics != null ) {
            // The array gives positional access to the arguments; when arguments is null, params
            // stays null and any case that reads params[0] throws a NullPointerException, which
            // neither catch below turns into IllegalStateException.
            Object[] params = (arguments == null ? null : arguments.toArray());
            try {
                switch( method ) {
                    case ADD_RENDERING_HINTS:
                        graphics.addRenderingHints( (Map<?, ?>)params[0] );
                        break;
                    case CLIP:
                        graphics.clip( (Shape)params[0] );
                        break;
                    case DRAW:
                        graphics.draw( (Shape)params[0] );
                        break;
                    case DRAW_GLYPH_VECTOR:
                        // The two coordinate slots must hold Float objects; a Double or Integer
                        // there fails the cast and leaves through the ClassCastException handler,
                        // and a null slot fails on unboxing instead.
                        graphics.drawGlyphVector( (GlyphVector)params[0], (Float)params[1], (Float)params[2] );
                        break;
                    case DRAW_IMAGE_WITH_XFORM: {
                        // A null observer in the third slot passes the cast, since casting null
                        // never fails.
                        graphics.drawImage( (Image)params[0], (AffineTransform)params[1], (ImageObserver)params[2] );
                        break;
                    }
                    case DRAW_IMAGE_WITH_BUFF_IMG:
                        // Slot 1 holds the filter applied before drawing and slots 2 and 3 the
                        // integer position.
                        graphics.drawImage( (BufferedImage)params[0], (BufferedImageOp)params[1], (Integer)params[2], (Integer)params[3] );
                        break;
                    case DRAW_RENDERABLE_IMAGE:
                        graphics.drawRenderableImage( (RenderableImage)params[0], (AffineTransform)params[1] );
                        break;
                    case DRAW_RENDERED_IMAGE:
                        graphics.drawRenderedImage( (RenderedImage)params[0], (AffineTransform)params[1] );
                        break;
                    case DRAW_STRING_WITH_INT:
                        graphics.drawString( (String)params[0], (Integer)params[1], (Integer)params[2] );
                        break;
                    case DRAW_STRING_WITH_FLOAT:
                        graphics.drawString( (String)params[0], (Float)params[1], (Float)params[2] );
                        break;
                    case DRAW_STRING_WITH_ACI_AND_INT:
                        graphics.drawString( (AttributedCharacterIterator)params[0], (Integer)params[1], (Integer)params[2] );
                        break;
                    case DRAW_STRING_WITH_ACI_AND_FLOAT:
                        graphics.drawString( (AttributedCharacterIterator)params[0], (Float)params[1], (Float)params[2] );
                        break;
                    case FILL:
                        graphics.fill( (Shape)params[0] );
                        break;
                    // The getter cases call the Graphics2D method and discard its result, so
                    // replaying them changes no drawing state.
                    case GET_BACKGROUND: {
                        graphics.getBackground();
                        break;
                    }
                    case GET_COMPOSITE: {
                        graphics.getComposite();
                        break;
                    }
                    case GET_DEVICE_CONFIGURATION: {
                        graphics.getDeviceConfiguration();
                        break;
                    }
                    case GET_FONT_RENDER_CONTEXT: {
                        graphics.getFontRenderContext();
                        break;
                    }
                    case GET_PAINT: {
                        graphics.getPaint();
                        break;
                    }
                    case GET_RENDERING_HINT: {
                        graphics.getRenderingHint( (RenderingHints.Key)params[0] );
                        break;
                    }
                    case GET_RENDERING_HINTS: {
                        graphics.getRenderingHints();
                        break;
                    }
                    case GET_STROKE: {
                        graphics.getStroke();
                        break;
                    }
                    case GET_TRANSFORM: {
                        // Saves the current transform under the key in params[0]; a SET_TRANSFORM
                        // replayed later with the same key restores it, and a second save under
                        // the same key replaces the first.
                        transformMap.put( (Integer)params[0], graphics.getTransform() );
                        break;
                    }
                    case HIT: {
                        // The hit test result is discarded like the getters above.
                        graphics.hit( (Rectangle)params[0], (Shape)params[1], (Boolean)params[2] );
                        break;
                    }
                    case ROTATE:
                        graphics.rotate( (Double)params[0] );
                        break;
                    case ROTATE_WITH_COORDS:
                        graphics.rotate( (Double)params[0], (Double)params[1], (Double)params[2] );
                        break;
                    case SCALE:
                        graphics.scale( (Double)params[0], (Double)params[1] );
                        break;
                    case SET_BACKGROUND:
                        graphics.setBackground( (Color)params[0] );
                        break;
                    case SET_COMPOSITE:
                        graphics.setComposite( (Composite)params[0] );
                        break;
                    case SET_GRADIENT_PAINT:
                    case SET_RADIAL_GRADIENT_PAINT:
                    case SET_LINEAR_GRADIENT_PAINT:
                    case SETPAINT:
                    case SET_PAINT_CUSTOM:
                        // All five paint constants land here, so at replay time the argument only
                        // has to be a Paint, for example a Color recorded under SETPAINT or a
                        // gradient recorded under one of the gradient constants.
                        graphics.setPaint( (Paint)params[0] );
                        break;
                    case SET_RENDERING_HINT:
                        // The value is passed on without a cast, since setRenderingHint takes any
                        // Object for the given key.
                        graphics.setRenderingHint( (RenderingHints.Key)params[0], params[1] );
                        break;
                    case SET_RENDERING_HINTS:
                        graphics.setRenderingHints( (Map<?, ?>)params[0] );
                        break;
                    case SET_STROKE:
                        graphics.setStroke( (Stroke)params[0] );
                        break;
                    case SET_TRANSFORM:
                        // params[0] is used directly as the map key, so it must be an Integer
                        // equal to the one a GET_TRANSFORM stored; get returns null when no such
                        // entry exists.
                        graphics.setTransform( transformMap.get( params[0] ) );
                        break;
                    case SHEAR:
                        graphics.shear( (Double)params[0], (Double)params[1] );
                        break;
                    case TRANSFORM:
                        graphics.transform( (AffineTransform)params[0] );
                        break;
                    case TRANSLATE_WITH_INT:
                        // The integer and double overloads are separate constants, so the boxed
                        // types in the list must match the constant: two Integers here, two
                        // Doubles below.
                        graphics.translate( (Integer)params[0], (Integer)params[1] );
                        break;
                    case TRANSLATE_WITH_DOUBLE:
                        graphics.translate( (Double)params[0], (Double)params[1] );
                        break;

                    /*
                     *  An dieser Stelle fangen die Methoden an, die nur im java.awt.Graphics interface hinzugekommen sind
                     */

                    case CLEAR_RECT: {
                        graphics.clearRect( (Integer)params[0], (Integer)params[1], (Integer)params[2], (Integer)params[3] );
                        break;
                    }
                    case CLIP_RECT: {
                        graphics.clipRect( (Integer)params[0], (Integer)params[1], (Integer)params[2], (Integer)params[3] );
                        break;
                    }
                    case COPY_AREA: {
                        // The six ints are the source rectangle x, y, width, height followed by
                        // the dx and dy offset to copy to.
                        graphics.copyArea( (Integer)params[0], (Integer)params[1], (Integer)params[2], (Integer)params[3], (Integer)params[4], (Integer)params[5] );
                        break;
                    }
                    case DISPOSE: {
                        graphics.dispose();
                        break;
                    }
                    case DRAW_ARC: {
                        // The last two ints are the start angle and the arc extent, in degrees as
                        // java.awt.Graphics defines them.
                        graphics.drawArc( (Integer)params[0], (Integer)params[1], (Integer)params[2], (Integer)params[3], (Integer)params[4], (Integer)params[5] );
                        break;
                    }
                    case DRAW_IMAGE_WITH_OBS: {
                        graphics.drawImage( (Image)params[0], (Integer)params[1], (Integer)params[2], (ImageObserver)params[3] );
                        break;
                    }
                    case DRAW_IMAGE_WITH_BG: {
                        graphics.drawImage( (Image)params[0], (Integer)params[1], (Integer)params[2], (Color)params[3], (ImageObserver)params[4] );
                        break;
                    }
                    case DRAW_IMAGE_WITH_SIZE: {
                        graphics.drawImage( (Image)params[0], (Integer)params[1], (Integer)params[2], (Integer)params[3], (Integer)params[4], (ImageObserver)params[5] );
                        break;
                    }
                    case DRAW_IMAGE_WITH_SIZE_AND_BG: {
                        graphics.drawImage( (Image)params[0], (Integer)params[1], (Integer)params[2], (Integer)params[3], (Integer)params[4], (Color)params[5], (ImageObserver)params[6] );
                        break;
                    }
                    case DRAW_IMAGE_WITH_CORNER: {
                        // Slots 1 to 4 are the destination corners and slots 5 to 8 the source
                        // corners of the image region, in the order java.awt.Graphics takes them.
                        graphics.drawImage( (Image)params[0], (Integer)params[1], (Integer)params[2], (Integer)params[3], (Integer)params[4], (Integer)params[5], (Integer)params[6],
                            (Integer)params[7], (Integer)params[8], (ImageObserver)params[9] );
                        break;
                    }
                    case DRAW_IMAGE_WITH_CORNER_AND_BG: {
                        graphics.drawImage( (Image)params[0], (Integer)params[1], (Integer)params[2], (Integer)params[3], (Integer)params[4], (Integer)params[5], (Integer)params[6],
                            (Integer)params[7], (Integer)params[8], (Color)params[9], (ImageObserver)params[10] );
                        break;
                    }
                    case DRAW_LINE: {
                        graphics.drawLine( (Integer)params[0], (Integer)params[1], (Integer)params[2], (Integer)params[3] );
                        break;
                    }
                    case DRAW_OVAL: {
                        graphics.drawOval( (Integer)params[0], (Integer)params[1], (Integer)params[2], (Integer)params[3] );
                        break;
                    }
                    case DRAW_POLYGON: {
                        // The coordinate slots must be primitive int arrays; Integer[] fails the
                        // cast. The third slot is the number of points to use from them.
                        graphics.drawPolygon( (int[])params[0], (int[])params[1], (Integer)params[2] );
                        break;
                    }
                    case DRAW_POLYLINE: {
                        graphics.drawPolyline( (int[])params[0], (int[])params[1], (Integer)params[2] );
                        break;
                    }
                    case DRAW_ROUND_RECT: {
                        graphics.drawRoundRect( (Integer)params[0], (Integer)params[1], (Integer)params[2], (Integer)params[3], (Integer)params[4], (Integer)params[5] );
                        break;
                    }
                    case FILL_ARC: {
                        graphics.fillArc( (Integer)params[0], (Integer)params[1], (Integer)params[2], (Integer)params[3], (Integer)params[4], (Integer)params[5] );
                        break;
                    }
                    case FILL_OVAL: {
                        graphics.fillOval( (Integer)params[0], (Integer)params[1], (Integer)params[2], (Integer)params[3] );
                        break;
                    }
                    case FILL_POLYGON: {
                        graphics.fillPolygon( (int[])params[0], (int[])params[1], (Integer)params[2] );
                        break;
                    }
                    case FILL_RECT: {
                        graphics.fillRect( (Integer)params[0], (Integer)params[1], (Integer)params[2], (Integer)params[3] );
                        break;
                    }
                    case FILL_ROUND_RECT: {
                        graphics.fillRoundRect( (Integer)params[0], (Integer)params[1], (Integer)params[2], (Integer)params[3], (Integer)params[4], (Integer)params[5] );
                        break;
                    }
                    case GET_CLIP: {
                        // Stores the current clip under the key in params[0] for a later
                        // SET_CLIP_WITH_SHAPE that refers to it by reference.
                        clipMap.put( (Integer)params[0], graphics.getClip() );
                        break;
                    }
                    case GET_CLIP_BOUNDS:
                        graphics.getClipBounds();
                        break;
                    case GET_COLOR: {
                        graphics.getColor();
                        break;
                    }
                    case GET_FONT: {
                        graphics.getFont();
                        break;
                    }
                    case GET_FONT_METRICS: {
                        graphics.getFontMetrics( (Font)params[0] );
                        break;
                    }
                    case SET_CLIP_WITH_SHAPE: {
                        // params[0] is a flag choosing between a saved clip and an inline shape; a
                        // null flag fails on unboxing.
                        if( (Boolean)params[0] ) {
                            // With the flag set, params[1] is a key stored by an earlier GET_CLIP;
                            // an unknown key yields null from clipMap.get.
                            graphics.setClip( clipMap.get( params[1] ) );
                        } else {
                            graphics.setClip( (Shape)params[1] );
                        }
                        break;
                    }
                    case SET_CLIP:
                        graphics.setClip( (Integer)params[0], (Integer)params[1], (Integer)params[2], (Integer)params[3] );
                        break;
                    case SET_COLOR:
                        graphics.setColor( (Color)params[0] );
                        break;
                    case SET_FONT:
                        graphics.setFont( (Font)params[0] );
                        break;
                    case SET_PAINT_MODE:
                        graphics.setPaintMode();
                        break;
                    case SET_XOR_MODE:
                        graphics.setXORMode( (Color)params[0] );
                        break;

                    default:
                        // Constants without a case above, such as CREATE, reach this branch.
                        throw new IllegalStateException( "Kein Methodenname gefunden:" + method.toString() );
                }
            } catch( ArrayIndexOutOfBoundsException iex ) {
                // Too few arguments for the chosen method surface here as an IllegalStateException
                // carrying the original exception as its cause.
                throw new IllegalStateException( "Nicht gen\u00fcgend Parameter \u00fcbergeben", iex );
            } catch( ClassCastException iex ) {
                throw new IllegalStateException( "Fasche Parameter-Typen \u00fcbergeben", iex );
            }
        } // if
    } // execute

    /**
     * Writes the ordinal of method and then its payload; nothing is written when dos is null. No
     * length precedes the payload, so a reader has to know the layout for each ordinal to find
     * where the next command starts.
     */
    public void write( DataOutput dos ) throws IOException {
        if( dos != null ) {
            dos.writeInt( method.ordinal() );
            switch( method ) {
                case ADD_RENDERING_HINTS:
                    // ADD_RENDERING_HINTS shares the hint map layout with SET_RENDERING_HINTS.
                    writeRenderingHints( dos, (Map<?, ?>)arguments.get( 0 ) );
                    break;
                case CLIP:
                case FILL:
                case DRAW:
                    // The single shape argument is encoded segment by segment, or as -1 when it is
                    // null.
                    writeShape( dos, arguments.iterator() );
                    break;
                case DRAW_IMAGE_WITH_XFORM:
                case DRAW_RENDERABLE_IMAGE:
                case DRAW_RENDERED_IMAGE: {
                    Iterator<Object> paramIt = arguments.iterator();
                    // Image and transform are read from the same iterator in argument order; for
                    // DRAW_IMAGE_WITH_XFORM the observer in third position is left unread.
                    writeImage( dos, paramIt );
                    writeTransform( dos, paramIt );
                    break;
                }
                case HIT: {
                    Iterator<Object> paramIt = arguments.iterator();
                    {
                        // The rectangle goes out as four ints in the order x, y, width, height.
                        Rectangle rect = (Rectangle)paramIt.next();
                        dos.writeInt( rect.x );
                        dos.writeInt( rect.y );
                        dos.writeInt( rect.width );
                        dos.writeInt( rect.height );
                    }
                    writeShape( dos, paramIt );
                    // The shape is written between the rectangle and the flag, matching the
                    // argument order of hit.
                    dos.writeBoolean( (Boolean)paramIt.next() );
                    break;
                }
                case DRAW_IMAGE_WITH_BUFF_IMG: {
                    Iterator<Object> paramIt = arguments.iterator();
                    writeImage( dos, paramIt );
                    // The filter argument is taken from the iterator and not written, so the
                    // payload holds only the image and the x and y ints.
                    paramIt.next();

                    writeInts( 2, dos, paramIt );

                    break;
                }
                case ROTATE:
                    // A single double, the rotation angle in radians as Graphics2D.rotate takes
                    // it.
                    dos.writeDouble( (Double)arguments.get( 0 ) );
                    break;
                case ROTATE_WITH_COORDS:
                    dos.writeDouble( (Double)arguments.get( 0 ) );
                    dos.writeDouble( (Double)arguments.get( 1 ) );
                    dos.writeDouble( (Double)arguments.get( 2 ) );
                    break;
                case SCALE:
                case SHEAR:
                case TRANSLATE_WITH_DOUBLE:
                    dos.writeDouble( (Double)arguments.get( 0 ) );
                    dos.writeDouble( (Double)arguments.get( 1 ) );
                    break;
                case SET_RENDERING_HINT: {
                    // The single key and value are written in the same layout as a hint map of one
                    // entry.
                    writeRenderingHint( dos );
                    break;
                }
                case SET_RENDERING_HINTS:
                    writeRenderingHints( dos, (Map<?, ?>)arguments.get( 0 ) );
                    break;
                case SET_TRANSFORM: {
                    // Only the integer key is written, not a matrix, so the reader has to resolve
                    // the transform from the key.
                    writeInt( dos, arguments.iterator() );
                    break;
                }
                case SETPAINT: {
                    // SETPAINT expects a Color; getRGB packs alpha, red, green and blue into one
                    // int, so opaque red becomes 0xFFFF0000, and any other Paint type fails the
                    // cast.
                    dos.writeInt( ((Color)arguments.get( 0 )).getRGB() );
                    break;
                }
                case SET_PAINT_CUSTOM: {
                    // Arbitrary paints are written as a length-prefixed Java serialization blob.
                    writeObject( dos, arguments.get( 0 ) );
                    break;
                }
                case TRANSFORM:
                    writeTransform( dos, arguments.iterator() );
                    break;
                case TRANSLATE_WITH_INT:

                    // Two ints, the x and y of the translation.
                    writeInts( 2, dos, arguments.iterator() );
                    break;
                /*
                 *  An dieser Stelle fangen die Methoden an, die nur im java.awt.Graphics interface hinzugekommen sind
                 */
                case CLEAR_RECT:
                case CLIP_RECT:
                    // Four ints, x, y, width and height of the rectangle.
                    writeInts( 4, dos, arguments.iterator() );
                    break;
                case SET_CLIP: {
                    writeInts( 4, dos, arguments.iterator() );
                    break;
                }
                case SET_CLIP_WITH_SHAPE: {
                    Iterator<Object> paramIt = arguments.iterator();
                    Boolean inRef = (Boolean)paramIt.next();
                    // The flag is written first so that a reader knows whether an int key or a
                    // shape follows.
                    dos.writeBoolean( inRef );
                    if( inRef ) {
                        // ref id
                        dos.writeInt( (Integer)paramIt.next() );
                    } else {
                        writeShape( dos, paramIt );
                    }
                    break;
                }
                case COPY_AREA:
                case DRAW_ARC:
                case DRAW_ROUND_RECT:
                case FILL_ARC:
                case FILL_ROUND_RECT:
                    // Six ints; for the arcs the last two are start and extent angles, for round
                    // rectangles the arc width and height, and for COPY_AREA dx and dy.
                    writeInts( 6, dos, arguments.iterator() );
                    break;
                case DRAW_IMAGE_WITH_OBS: {
                    Iterator<Object> paramIt = arguments.iterator();
                    // Image, then the x and y ints; the observer argument is not written.
                    writeImage( dos, paramIt );
                    writeInts( 2, dos, paramIt );

                    break;
                }
                case DRAW_IMAGE_WITH_BG: {
                    Iterator<Object> paramIt = arguments.iterator();
                    writeImage( dos, paramIt );
                    writeInts( 2, dos, paramIt );
                    // The background color follows the ints, matching the argument order of
                    // drawImage.
                    writeColor( dos, paramIt );

                    break;
                }
                case DRAW_IMAGE_WITH_SIZE: {
                    Iterator<Object> paramIt = arguments.iterator();
                    writeImage( dos, paramIt );
                    writeInts( 4, dos, paramIt );
                    break;
                }
                case DRAW_IMAGE_WITH_SIZE_AND_BG: {
                    Iterator<Object> paramIt = arguments.iterator();
                    writeImage( dos, paramIt );
                    writeInts( 4, dos, paramIt );
                    writeColor( dos, paramIt );
                    break;
                }
                case DRAW_IMAGE_WITH_CORNER: {
                    Iterator<Object> paramIt = arguments.iterator();
                    writeImage( dos, paramIt );
                    // Eight ints, the four destination corner values followed by the four source
                    // corner values.
                    writeInts( 8, dos, paramIt );
                    break;
                }
                case DRAW_IMAGE_WITH_CORNER_AND_BG: {
                    Iterator<Object> paramIt = arguments.iterator();
                    writeImage( dos, paramIt );
                    writeInts( 8, dos, paramIt );
                    writeColor( dos, paramIt );
                    break;
                }
                case FILL_OVAL:
                case DRAW_OVAL:
                case DRAW_LINE:
                case FILL_RECT: {
                    Iterator<Object> paramIt = arguments.iterator();
                    // Four ints; for DRAW_LINE they are x1, y1, x2, y2 and for the others x, y,
                    // width, height.
                    writeInts( 4, dos, paramIt );
                    break;
                }
                case GET_CLIP: {
                    Iterator<Object> paramIt = arguments.iterator();
                    // Only the key the clip is stored under is written.
                    dos.writeInt( (Integer)paramIt.next() );
                    break;
                }
                case DRAW_POLYGON:
                case DRAW_POLYLINE:
                case FILL_POLYGON: {
                    Iterator<Object> paramIt = arguments.iterator();
                    // Each coordinate array is written as its length followed by its values, so xs
                    // {0, 10, 5}, ys {0, 0, 8} and count 3 become 3, 0, 10, 5, 3, 0, 0, 8, 3.
                    for( int i = 0; i < 2; i++ ) {
                        int[] ints = (int[])paramIt.next();
                        dos.writeInt( ints.length );
                        for( int j : ints ) {
                            dos.writeInt( j );
                        }
                    }
                    // The point count is written separately because it may be smaller than the
                    // array lengths.
                    dos.writeInt( (Integer)paramIt.next() );
                    break;
                }
                case SET_COLOR:
                case SET_XOR_MODE:
                case SET_BACKGROUND: {
                    // One ARGB int for the color.
                    writeColor( dos, arguments.iterator() );
                    break;
                }
                case SET_COMPOSITE: {
                    Object comp = arguments.get( 0 );
                    // Only an AlphaComposite can be written; its rule and alpha are enough to
                    // recreate it through AlphaComposite.getInstance.
                    AlphaComposite instance = (AlphaComposite)comp;
                    dos.writeInt( instance.getRule() );
                    dos.writeFloat( instance.getAlpha() );
                    break;
                }
                case SET_GRADIENT_PAINT: {
                    Object paint = arguments.get( 0 );
                    GradientPaint gpaint = (GradientPaint)paint;
                    // Points are narrowed from double to float, then each point is followed by its
                    // color as an ARGB int, and the cyclic flag comes last: five floats... in all
                    // four floats, two ints and one boolean.
                    Point2D point = gpaint.getPoint1();
                    dos.writeFloat( (float)point.getX() );
                    dos.writeFloat( (float)point.getY() );
                    dos.writeInt( gpaint.getColor1().getRGB() );
                    point = gpaint.getPoint2();
                    dos.writeFloat( (float)point.getX() );
                    dos.writeFloat( (float)point.getY() );
                    dos.writeInt( gpaint.getColor2().getRGB() );
                    dos.writeBoolean( gpaint.isCyclic() );
                    break;
                } // case
                case SET_RADIAL_GRADIENT_PAINT: {
                    Object factory = arguments.get( 0 );
                    RadialGradientPaint gpaint = (RadialGradientPaint)factory;
                    // The layout is center x and y, radius, focus x and y, then the fraction and
                    // color arrays.
                    Point2D point = gpaint.getCenterPoint();
                    dos.writeFloat( (float)point.getX() ); // x
                    dos.writeFloat( (float)point.getY() ); // y
                    dos.writeFloat( gpaint.getRadius() );
                    point = gpaint.getFocusPoint();
                    dos.writeFloat( (float)point.getX() ); // x
                    dos.writeFloat( (float)point.getY() ); // y
                    // Fractions and colors are each length-prefixed; RadialGradientPaint requires
                    // both arrays to have the same length, so the two counts match.
                    writeFloats( dos, gpaint.getFractions() );
                    writeColors( dos, gpaint.getColors() );
                    // The cycle method goes out as the ordinal of the library enum, so it depends
                    // on that enum's declaration order.
                    dos.writeInt( gpaint.getCycleMethod().ordinal() );
                    break;
                } // case

                case SET_LINEAR_GRADIENT_PAINT: {
                    Object factory = arguments.get( 0 );
                    LinearGradientPaint gpaint = (LinearGradientPaint)factory;
                    Point2D point = gpaint.getStartPoint();
                    dos.writeFloat( (float)point.getX() ); // x
                    dos.writeFloat( (float)point.getY() ); // y
                    point = gpaint.getEndPoint();
                    dos.writeFloat( (float)point.getX() ); // x
                    dos.writeFloat( (float)point.getY() ); // y
                    writeFloats( dos, gpaint.getFractions() );
                    writeColors( dos, gpaint.getColors() );
                    dos.writeInt( gpaint.getCycleMethod().ordinal() );
                    // The color space is written as an ordinal in the same way, and the gradient
                    // transform follows as six doubles.
                    dos.writeInt( gpaint.getColorSpace().ordinal() );
                    writeAffineTransform( dos, gpaint.getTransform() );
                    break;
                } // case
                case SET_PAINT_MODE: {
                    // SET_PAINT_MODE, CREATE, DISPOSE and GET_TRANSFORM carry no payload; only
                    // their ordinal is written.
                    break;
                }
                case CREATE: {
                    break;
                } // case
                case DISPOSE: {
                    break;
                } // case
                case GET_TRANSFORM: {
                    break;
                } // case
                case SET_STROKE: {
                    Object comp = arguments.get( 0 );
                    // Only a BasicStroke can be written; width, cap, join and miter limit come
                    // first.
                    BasicStroke instance = (BasicStroke)comp;
                    dos.writeFloat( instance.getLineWidth() );
                    dos.writeInt( instance.getEndCap() );
                    dos.writeInt( instance.getLineJoin() );
                    dos.writeFloat( instance.getMiterLimit() );
                    float[] ia = instance.getDashArray();
                    // A null dash array is written as count -1 so that a reader can tell it apart
                    // from an empty array; dashes {4, 2} become 2, 4.0, 2.0.
                    int n = ia == null ? -1 : ia.length;
                    dos.writeInt( n );
                    for( int i = 0; i < n; i++ ) {
                        dos.writeFloat( ia[i] );
                    }
                    // The dash phase is written even when there is no dash array, so the layout
                    // stays the same length for that case.
                    dos.writeFloat( instance.getDashPhase() );

                    break;
                }
                case SET_FONT: {
                    Iterator<Object> paramIt = arguments.iterator();
                    // The font is written as name, style and integer size.
                    writeFont( dos, paramIt );
                    break;
                }
                case DRAW_STRING_WITH_INT: {
                    Iterator<Object> paramIt = arguments.iterator();
                    // writeUTF stores a two-byte length before the modified UTF-8 bytes, so a
                    // string longer than 65535 encoded bytes throws UTFDataFormatException; the
                    // two ints follow.
                    dos.writeUTF( (String)paramIt.next() );
                    writeInts( 2, dos, paramIt );
                    break;
                }
                case DRAW_STRING_WITH_FLOAT: {
                    dos.writeUTF( (String)arguments.get( 0 ) );
                    // Text, then the x and y floats; the list must hold Float objects for both.
                    dos.writeFloat( (Float)arguments.get( 1 ) );
                    dos.writeFloat( (Float)arguments.get( 2 ) );
                    break;
                }
                default:
                    // Constants with no case here, for example DRAW_GLYPH_VECTOR or the
                    // AttributedCharacterIterator string variants, throw instead of writing a
                    // payload.
                    throw new IllegalStateException( "Kein Methodenname gefunden:" + method.toString() );
            }
        }
    } // write()

    /**
     * Serializes object with Java serialization into memory and writes the byte count followed by
     * the bytes, so a reader can skip or load the blob as one unit.
     */
    private void writeObject( DataOutput dos, Object object ) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream( baos );
            oos.writeObject( object );
            // Closing the object stream flushes its buffered bytes into baos; reading baos.size()
            // before that could miss part of the data.
            oos.close();
            dos.writeInt( baos.size() );
            dos.write( baos.toByteArray() );
        } catch( IOException e ) {
            // A failure such as a non-serializable object is rethrown unchecked and names the
            // class of the object.
            throw new IllegalArgumentException( "Kann nicht serialisieren:" + object.getClass().getName(), e );
        }

    }
    private void writeFloats(DataOutput dataOutput, float[] floats) throws IOException {
        // Length first, then each value as a float; a null array throws NullPointerException.
        dataOutput.writeInt(floats.length);
        for (int i = 0; i < floats.length; i++) {
            dataOutput.writeFloat(floats[i]);
        }
    }

    private void writeColors(DataOutput dataOutput, Color[] colors) throws IOException {
        dataOutput.writeInt(colors.length);
        for (int i = 0; i < colors.length; i++) {
            // Each color is written as one ARGB int from getRGB.
            dataOutput.writeInt(colors[i].getRGB());
        }
    }

    private void writeRenderingHint( DataOutput dos ) throws IOException {
        // The key and value are taken out of arguments with two remove(0) calls, the second one
        // removing what was index 1, and then wrapped in a one-entry map.
        RenderingHints.Key key = (RenderingHints.Key)arguments.remove( 0 );
        Object value = arguments.remove( 0 );
        Map<RenderingHints.Key, Object> map = new HashMap<RenderingHints.Key, Object>();
        map.put( key, value );

        writeRenderingHints( dos, map );
    }

    /**
     * Writes the number of entries and then two ints per entry, a key code from 0 to 9 and a value
     * code, with -1 for any key or value this method does not know. For example a map holding
     * antialiasing on and rendering quality writes 2, then 0, 0 and 1, 1, in the map's iteration
     * order.
     */
    private void writeRenderingHints( DataOutput dos, Map<?, ?> map ) throws IOException {
        Set<?> keySet = map.keySet();
        // The count always matches the number of pairs written, because every branch below writes
        // exactly two ints, including the -1, -1 fallbacks.
        dos.writeInt( keySet.size() );
        for( Object k : keySet ) {
            Object value = map.get( k );
            if( k instanceof RenderingHints.Key ) {
                if( RenderingHints.KEY_ANTIALIASING.equals( k ) ) {
                    dos.writeInt( 0 ); // Key Type 
                    if( RenderingHints.VALUE_ANTIALIAS_ON.equals( value ) ) {
                        dos.writeInt( 0 ); // Value type
                    } else if( RenderingHints.VALUE_ANTIALIAS_OFF.equals( value ) ) {
                        dos.writeInt( 1 );
                    } else if( RenderingHints.VALUE_ANTIALIAS_DEFAULT.equals( value ) ) {
                        dos.writeInt( 2 );
                    } else {
                        dos.writeInt( -1 ); // Value type
                    }
                } else if( RenderingHints.KEY_RENDERING.equals( k ) ) {
                    dos.writeInt( 1 ); // Key Type 
                    if( RenderingHints.VALUE_RENDER_SPEED.equals( value ) ) {
                        dos.writeInt( 0 ); // Value type 
                    } else if( RenderingHints.VALUE_RENDER_QUALITY.equals( value ) ) {
                        dos.writeInt( 1 );
                    } else if( RenderingHints.VALUE_RENDER_DEFAULT.equals( value ) ) {
                        dos.writeInt( 2 );
                    } else {
                        dos.writeInt( -1 ); // Value type
                    }
                } else if( RenderingHints.KEY_DITHERING.equals( k ) ) {
                    dos.writeInt( 2 ); // Key Type
                    if( RenderingHints.VALUE_DITHER_DISABLE.equals( value ) ) {
                        dos.writeInt( 0 ); // Value type 
                    } else if( RenderingHints.VALUE_DITHER_ENABLE.equals( value ) ) {
                        dos.writeInt( 1 );
                    } else if( RenderingHints.VALUE_DITHER_DEFAULT.equals( value ) ) {
                        dos.writeInt( 2 );
                    } else {
                        dos.writeInt( -1 ); // Value type
                    }
                } else if( RenderingHints.KEY_TEXT_ANTIALIASING.equals( k ) ) {
                    dos.writeInt( 3 ); // Key Type
                    if( RenderingHints.VALUE_TEXT_ANTIALIAS_ON.equals( value ) ) {
                        dos.writeInt( 0 ); // Value type 
                    } else if( RenderingHints.VALUE_TEXT_ANTIALIAS_OFF.equals( value ) ) {
                        dos.writeInt( 1 );
                    } else if( RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT.equals( value ) ) {
                        dos.writeInt( 2 );
                    }else if( RenderingHints.VALUE_TEXT_ANTIALIAS_GASP.equals( value ) ) {
                        dos.writeInt( 3 );
                    } else if( RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB.equals( value ) ) {
                        dos.writeInt( 4 );
                    } else if( RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HBGR.equals( value ) ) {
                        dos.writeInt( 5 );
                    } else if( RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_VRGB.equals( value ) ) {
                        dos.writeInt( 6 );
                    } else if( RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_VBGR.equals( value ) ) {
                         dos.writeInt( 7 );
                    } else {
                        dos.writeInt( -1 ); // Value type
                    }
                } else if( RenderingHints.KEY_TEXT_LCD_CONTRAST.equals( k ) ) {
                    dos.writeInt( 4 ); // Key Type
                    if( value instanceof Integer) {
                        // The LCD contrast is written as the integer value itself rather than as a
                        // code.
                        dos.writeInt( ((Integer)value).intValue() ); // Value type 
                    } else {
                        dos.writeInt( -1 ); // Value type
                    }
                } else if( RenderingHints.KEY_FRACTIONALMETRICS.equals( k ) ) {
                    dos.writeInt( 5 ); // Key Type
                    if( RenderingHints.VALUE_FRACTIONALMETRICS_OFF.equals( value ) ) {
                        dos.writeInt( 0 ); // Value type 
                    } else if( RenderingHints.VALUE_FRACTIONALMETRICS_ON.equals( value ) ) {
                        dos.writeInt( 1 ); // Value type
                    } else if( RenderingHints.VALUE_FRACTIONALMETRICS_DEFAULT.equals( value ) ) {
                        dos.writeInt( 2 ); // Default
                    } else {
                        dos.writeInt( -1 ); // Value type
                    }
                } else if( RenderingHints.KEY_INTERPOLATION.equals( k ) ) {
                    dos.writeInt( 6 ); // Key Type 
                    if( RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR.equals( value ) ) {
                        dos.writeInt( 0 ); // Value type 
                    } else if( RenderingHints.VALUE_INTERPOLATION_BILINEAR.equals( value ) ) {
                        dos.writeInt( 1 ); // Value type
                    } else if( RenderingHints.VALUE_INTERPOLATION_BICUBIC.equals( value ) ) {
                        dos.writeInt( 2 ); // Value type
                    } else {
                        dos.writeInt( -1 ); // Value type
                    }
                } else if( RenderingHints.KEY_ALPHA_INTERPOLATION.equals( k ) ) {
                    dos.writeInt( 7 ); // Key Type
                    if( RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED.equals( value ) ) {
                        dos.writeInt( 0 ); // Value type 
                    } else if( RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY.equals( value ) ) {
                        dos.writeInt( 1 ); // Value type
                    } else if( RenderingHints.VALUE_ALPHA_INTERPOLATION_DEFAULT.equals( value ) ) {
                        dos.writeInt( 2 );
                    } else {
                        dos.writeInt( -1 );
                    }
                } else if( RenderingHints.KEY_COLOR_RENDERING.equals( k ) ) {
                    dos.writeInt( 8 ); // Key Type
                    if( RenderingHints.VALUE_COLOR_RENDER_SPEED.equals( value ) ) {
                        dos.writeInt( 0 ); // Value type 
                    } else if( RenderingHints.VALUE_COLOR_RENDER_QUALITY.equals( value ) ) {
                        dos.writeInt( 1 ); // Value type
                    } else if( RenderingHints.VALUE_COLOR_RENDER_DEFAULT.equals( value ) ) {
                        dos.writeInt( 2 );
                    } else {
                        dos.writeInt( -1 ); // Value type
                    }
                } else if( RenderingHints.KEY_STROKE_CONTROL.equals( k ) ) {
                    dos.writeInt( 9 ); // Key Type
                    if( RenderingHints.VALUE_STROKE_DEFAULT.equals( value ) ) {
                        dos.writeInt( 0 ); // Value type 
                    } else if( RenderingHints.VALUE_STROKE_NORMALIZE.equals( value ) ) {
                        dos.writeInt( 1 ); // Value type
                    } else if( RenderingHints.VALUE_STROKE_PURE.equals( value ) ) {
                        dos.writeInt( 2 ); // Value type
                    } else  {
                        dos.writeInt( -1 ); // Value type
                    }
                } else {
                    // A RenderingHints.Key outside the ten handled ones is written as -1, -1 and
                    // its value is lost.
                    dos.writeInt( -1 ); // Key
                    dos.writeInt( -1 ); // Value
                }
            } else {
                // Keys that are not RenderingHints.Key instances are written the same way as
                // unknown keys.
                dos.writeInt( -1 ); // Key
                dos.writeInt( -1 ); // Value
            }
        }
    }

    /**
     * Writes the next count arguments as ints; fewer remaining arguments throw
     * NoSuchElementException and a non-Integer argument throws ClassCastException.
     */
    private void writeInts( int count, DataOutput dataOutput, Iterator<Object> paramIt ) throws IOException {
        for( int i = 0; i < count; i++ ) {
            dataOutput.writeInt( (Integer)paramIt.next() );
        }
    }

    /**
     * Like the helpers below, it takes exactly one argument from the shared iterator, so the order
     * of helper calls in write must follow the argument order.
     */
    private final void writeColor( DataOutput dos, Iterator<Object> paramIt ) throws IOException {
        dos.writeInt( ((Color)paramIt.next()).getRGB() );
    }

    private final void writeTransform( DataOutput dos, Iterator<Object> paramIt ) throws IOException {
        // The next argument must be an AffineTransform.
        writeAffineTransform( dos, (AffineTransform)paramIt.next() );
    }

    private final void writeInt( DataOutput dos, Iterator<Object> paramIt ) throws IOException {
        dos.writeInt( (Integer)paramIt.next() );
    }

    /**
     * The six doubles are written in the order m00, m10, m01, m11, m02, m12, the same order
     * AffineTransform.getMatrix uses; a translation by (5, 7) writes 1, 0, 0, 1, 5, 7.
     */
    private void writeAffineTransform( DataOutput dos, AffineTransform t ) throws IOException {
        dos.writeDouble( t.getScaleX() );
        dos.writeDouble( t.getShearY() );
        dos.writeDouble( t.getShearX() );
        dos.writeDouble( t.getScaleY() );
        dos.writeDouble( t.getTranslateX() );
        dos.writeDouble( t.getTranslateY() );
    }

    /**
     * Writes name, style and size of the next argument; only the integer point size from getSize
     * is kept, not getSize2D.
     */
    protected void writeFont( DataOutput output, Iterator<Object> paramIt ) throws IOException {
        Font font = (Font)paramIt.next();
        output.writeUTF( font.getName() );
        output.writeInt( font.getStyle() );
        output.writeInt( font.getSize() );
    }

    /**
     * Writes a shape as its winding rule, then each path segment as its type code and that
     * segment's coordinates, then -1. A triangle of move, line, line, close writes the rule, 0
     * with two floats, 1 with two floats, 1 with two floats, 4, and -1.
     */
    private final void writeShape( DataOutput output, Iterator<Object> paramIt ) throws IOException {
        Shape sape = (Shape)paramIt.next();
        // -1 can mark an absent shape because a winding rule is 0 or 1.
        if( sape == null ) {
            // No Shape
            output.writeInt( -1 );
            return;
        }
        // A null transform asks for coordinates in the shape's own space; curves are kept as
        // curves rather than flattened.
        PathIterator pi = sape.getPathIterator( null );
        output.writeInt( pi.getWindingRule() );
        // One buffer of six floats serves every segment, because a cubic segment, the largest, has
        // three points.
        float[] coords = new float[ 6 ];
        while( !pi.isDone() ) {

            int type = pi.currentSegment( coords );
            // Segment types are 0 to 4 (move, line, quad, cubic, close), so the -1 written after
            // the loop cannot be mistaken for a segment.
            output.writeInt( type );
            switch( type ) {
                case PathIterator.SEG_CLOSE: {
                    break;
                }
                case PathIterator.SEG_MOVETO:
                case PathIterator.SEG_LINETO:
                    output.writeFloat( coords[0] );
                    output.writeFloat( coords[1] );
                    break;
                case PathIterator.SEG_QUADTO: {
                    output.writeFloat( coords[0] );
                    output.writeFloat( coords[1] );
                    output.writeFloat( coords[2] );
                    output.writeFloat( coords[3] );

                    break;
                }
                case PathIterator.SEG_CUBICTO: {
                    output.writeFloat( coords[0] );
                    output.writeFloat( coords[1] );
                    output.writeFloat( coords[2] );
                    output.writeFloat( coords[3] );
                    output.writeFloat( coords[4] );
                    output.writeFloat( coords[5] );
                    break;
                }
                default: {
                    // PathIterator defines only the five types handled above.
                    throw new RuntimeException( "Unknown Shape Segment type:" + type );
                }

            }
            // Advancing here is what ends the loop once isDone becomes true.
            pi.next();
        }

        // The EOP Marker
        output.writeInt( -1 );
    }

    /**
     * Writes the next argument as PNG data preceded by its byte count.
     */
    protected void writeImage( DataOutput output, Iterator<Object> paramIt ) throws IOException {
        Object image = paramIt.next();
        // A renderable image is written as its default rendering, and a rendered image that is no
        // Image is encoded as it is.
        if( image instanceof RenderableImage ) {
            image = ((RenderableImage)image).createDefaultRendering();
        }
        // A BufferedImage is both an Image and a RenderedImage and takes the Image branch because
        // it is tested first; an argument that is neither fails the cast.
        byte[] pngBytes = image instanceof Image ? PngConverter.toPngBytes( (Image)image ) : PngConverter.encodePng( (RenderedImage)image );
        // The length prefix lets a reader read exactly the PNG bytes and continue with the next
        // field.
        output.writeInt( pngBytes.length );
        output.write( pngBytes );
    }

    public int getId() {
        return id;
    }

    public GraphicsMethod getMethod() {
        return method;
    }

    @Override
    public String toString() {
        // Builds "[id]METHOD( arg arg )"; id 3 with FILL_RECT and arguments 1, 2, 3, 4 gives
        // "[3]FILL_RECT( 1 2 3 4 )".
        StringBuilder sb = new StringBuilder();
        sb.append( "[" );
        sb.append( id );
        sb.append( "]" );
        sb.append( method.name() );
        sb.append( "( " );
        if( arguments == null ) {
            // A null list is marked explicitly so that it reads differently from an empty list,
            // which prints "( )".
            sb.append( "***NULL PARAMS***" );
        } else {
            for( Object obj : arguments ) {
                if( obj instanceof String ) {
                    // Strings are quoted so that empty or space-padded text stays visible.
                    sb.append( "\"" + obj.toString() + "\"" );
                } else if( obj instanceof GeneralPath ) {
                    // A GeneralPath is printed segment by segment; the coordinate buffer is
                    // reused, so entries beyond a segment's own coordinates show values left over
                    // from earlier segments.
                    PathIterator pi = ((GeneralPath)obj).getPathIterator( null );
                    int wrap = pi.getWindingRule();
                    sb.append( "windingRule=" + wrap );
                    sb.append( "(" );
                    float[] coords = new float[ 6 ];
                    while( !pi.isDone() ) {
                        int type = pi.currentSegment( coords );
                        sb.append( "type=" + type + "  " );
                        sb.append( Arrays.toString( coords ) );
                        sb.append( "," );
                        pi.next();
                    }
                    sb.append( ")" );

                } else if( (obj instanceof Number) || (obj instanceof Double) || (obj instanceof Paint) || (obj instanceof Shape) || (obj instanceof AffineTransform) ) {
                    // Numbers, paints, other shapes and transforms print through their own
                    // toString without a class prefix.
                    sb.append( obj.toString() );
                } else
                    sb.append( obj == null ? "null" : (obj.getClass().getSimpleName() + ":" + obj.toString()) );

                // Each argument is followed by a space, which together with the opening "( " gives
                // the spacing shown in the example above.
                sb.append( " " );
            }
        }
        sb.append( ")" );
        return sb.toString();
    }
}

/*
 * Turns Java2D-style drawing calls into metafile records. It keeps a table of GDI-like objects
 * (fonts, pens, brushes) and leaves writing the actual records to subclass hooks. Setters such as
 * setPaint, setStroke and setFont only update the shared GraphicsState. Draw calls then acquire a
 * matching object from the table, select it, call the native hook, and release the object that was
 * selected before. Handles are indexes into the object list, whose slot 0 is a null placeholder,
 * so init must run before any other call. Deleted objects keep their slot and are reused by later
 * acquisitions of the same type.
 */
package com.inet.report.image;

import com.inet.lib.collections.ObjectList;
import com.inet.report.ReportHelper;
import com.inet.report.biff.ImageUtils;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.ImageObserver;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;

/**
 * Device independent encoder of graphics functions for metafile formats.
 * <P>
 * The gdi objects (fonts, pens, brushes) are managed here, the native draw commands are implemented by the subclasses.
 */
public abstract class MetafileEncoder {

    private static final int SELECT_FIRST = 1;
    /**
     * Handle values below 1 never name a table entry: 0 is the placeholder slot, and -1 marks that
     * no object of a type is selected; isValid rejects both.
     */
    private static final int NO_HANDLE = 0;
    private static final int INVALID_HANDLE = -1;

    /**
     * Object types stored in GdiObject.type; a deleted object stores the negated value, so these
     * must stay positive and distinct.
     */
    static final int TYPE_FONT = 1;
    static final int TYPE_PEN = 2;
    static final int TYPE_BRUSH = 3;

    /**
     * Pen style bits that setStrokeStyle ORs into state.strokeStyle: the geometric flag, one
     * end-cap value and one join value.
     */
    private static final int PS_GEOMETRIC = 0x10000;
    static final int PS_SOLID = 0;
    private static final int PS_NULL = 5;
    static final int PS_USERSTYLE = 7;

    /**
     * Round cap and round join are 0, so choosing them adds no bits to the style.
     */
    private static final int PS_ENDCAP_ROUND = 0x0;
    private static final int PS_ENDCAP_SQUARE = 0x100;
    private static final int PS_ENDCAP_FLAT = 0x200;

    private static final int PS_JOIN_ROUND = 0x0;
    private static final int PS_JOIN_BEVEL = 0x1000;
    private static final int PS_JOIN_MITER = 0x2000;

    public static final int BRUSH_SOLID = 0;
    public static final int BRUSH_HATCHED = 1;
    public static final int BRUSH_PATTERN = 2;
    public static final int BRUSH_DIB = 3;
    public static final int BRUSH_NULL = 5;

    static final int BS_SOLID = 0;
    static final int BS_HATCHED = 1;

    /*
     * 0x00CC0020 as int
     */
    static final int SRCCOPY = 13369376;

    /**
     * Passed as the usage argument of drawNativeImage: RGB when the pixels carry their own
     * colours, PAL when a palette from buildPalette comes with them.
     */
    static final int DIB_RGB_COLORS = 0;

    static final int DIB_PAL_COLORS = 1;

    /**
     * Used when drawText finds no font set, and as the initial font of every GraphicsState and
     * after reset.
     */
    private final static Font DEFAULT_FONT = new Font("Arial", Font.PLAIN, 12);

    private int brushHandle = INVALID_HANDLE; // last selected brush
    private int penHandle = INVALID_HANDLE; // last selected pen
    private int fontHandle = INVALID_HANDLE; // last selected font

    private ObjectList objects; // list of gdi object
    /**
     * The count includes the placeholder at slot 0, so releaseHandle starts deleting once nine
     * real objects exist.
     */
    private final static int MIN_OBJECT_COUNT = 10; // object count from which released objects are deleted
    GraphicsState state = new GraphicsState(); // Set with the setFont, setStroke and setPaint calls.

    private boolean strokeScaled; // If true, the stroke width is divided by 15
    /**
     * Index 0 holds the acquired pen and index 1 the pen that selectHandle reported as selected
     * before it; strokePath hands both to releaseHandle.
     */
    private int[] pathHandles = new int[2]; // pen selection for strokePath

    /**
     * Must be called before reset or any drawing, since every handle lookup reads objects; calling
     * it again discards the whole table.
     */
    void init() {
        objects = new ObjectList();
        objects.addElement( null ); // an empty object at index 0, valid handles start at 1
    }

    public void setFont( final Font fnt ) {
        state.font = fnt;
    }

    public Color getColor() {
        return state.color;
    }

    /**
     * Selects a font and a pen for the text, writes it through drawNativeText, then releases both
     * in reverse order. A null font is replaced by DEFAULT_FONT, and state.font keeps that
     * replacement. The raster op holds the caller's value only while the native call runs and is
     * set back to 0 afterwards.
     */
    public void drawText( final int rasterop, final String str, final int x, final int y ) {

        int handle = 0, lastHandle = 0, doHandle = 0, do2Handle = 0;

        if( state.font == null ) {
            ReportHelper.error("MF Encoder: font not defined; default will be used" );
            state.font = DEFAULT_FONT;
        }

        state.rasterOp = rasterop;

        //
        // select a font and pen
        //
        boolean update = isBrushOutdated(); // color was changed!

        // The colour check above ran against the font selected before this call; the cached colour
        // is recorded only after the new font is selected. A font is acquired only when
        // isSelectable allows it, otherwise the current selection stays.
        boolean hasDoHandle = isSelectable( TYPE_FONT );
        if( hasDoHandle ) {
            doHandle = acquireHandle( TYPE_FONT );
            lastHandle = selectHandle( doHandle );
        }
        if( update ) {
            syncBrushColor();
        }
        boolean hasDo2Handle = isSelectable( TYPE_PEN );
        if( hasDo2Handle ) {
            do2Handle = acquireHandle( TYPE_PEN );
            handle = selectHandle( do2Handle );
        }
        //
        // draw the text
        //
        drawNativeText( x, y, 0, 0, 2, 1F, 1F, x, y, str );
        state.rasterOp = 0;
        state.pathReady = true;

        //
        // release the pen and the font
        //
        if( hasDo2Handle ) {
            // Release happens in reverse order of selection, pen first, then font; each
            // releaseHandle call may delete the object that was selected before.
            releaseHandle( do2Handle, handle );
        }
        if( hasDoHandle ) {
            releaseHandle( doHandle, lastHandle );
        }
    }

    /**
     * Grabs the image pixels and hands them to drawNativeImage at a scaled destination. When sw
     * and sh are non-negative they act as the opposite source corner, not a size: sx=10 and sw=4
     * give width 6 starting at x 4. Negative source coordinates log an error and return false
     * without drawing; every other path returns true.
     */
    public boolean drawImage( final Image img, int dx, int dy, final int dw, final int dh, int sx, int sy, int sw,
            int sh, final Color bgColor, final ImageObserver imageObserver, boolean image8Bit, final boolean isMask ) {

        if( sx < 0 || sy < 0 ) {
            ReportHelper.error("error coordinates in image parameters " +sx +"," +sy );
            return false;
        }
        int srcHeight, srcWidth;
        if( sw >= 0 && sh >= 0 ) {
            srcHeight = Math.abs( sh - sy );
            srcWidth = Math.abs( sw - sx );
            sx = Math.min( sx, sw );
            sy = Math.min( sy, sh );
        } else {
            // A negative sw or sh uses the image's own width and height as the source size.
            srcWidth = img.getWidth( imageObserver );
            srcHeight = img.getHeight( imageObserver );
        }

        int mapSize = 0;
        byte[] palette = null;
        int usePalette = DIB_RGB_COLORS;

        // create pixels
        int numberPixels = srcWidth * srcHeight;
        Object data[] = new Object[2];

        // grab the pixels
        ColorModel colorModel = grabImagePixels( data, numberPixels, img, sx, sy, srcWidth, srcHeight );

        // grabImagePixels fills data[0] with default RGB ints and data[1] with the boxed
        // transparency flag, which is unboxed here.
        int bitsPerPixel = colorModel.getPixelSize();
        boolean hasTransparency = ( (Boolean)data[1] ).booleanValue();

        // Indexed models get a blue-green-red palette and switch usage to palette colours; mapSize
        // tells the hook how many palette entries are filled.
        if( colorModel instanceof IndexColorModel ) {
            IndexColorModel indexColorModel = (IndexColorModel)colorModel;
            mapSize = indexColorModel.getMapSize();
            palette = buildPalette( indexColorModel, bitsPerPixel, mapSize );
            usePalette = DIB_PAL_COLORS;
        }

        // The destination origin is multiplied by 15, while width and height are the differences
        // dw-dx and dh-dy, so dw and dh are far edges: dx=10 and dw=110 give x 150 and width 100.
        drawNativeImage( data[0], bitsPerPixel, srcWidth, srcHeight, SRCCOPY, usePalette, palette, mapSize, dx * 15,
                dy * 15, dw - dx, dh - dy, 0, 0, 0, 0, image8Bit, isMask, colorModel, hasTransparency, null );
        return true;
    }

    /**
     * Check whether the argument contains a valid handle.
     *
     */
    private boolean isValid( int h ) {
        return h != INVALID_HANDLE && h != NO_HANDLE;
    }

    /**
     * Returns the handle of a gdi object of the given type. A deleted object is reused or a new one is created,
     * unless an object of this type in use is found first.
     */
    private int acquireHandle( int type ) {
        // search for a deleted gdi object of this type to reuse
        GdiObject dstNode = null;
        // Starts past the end so that firstDeleted < objects.size() means a deleted slot was
        // found; since the loop runs upward, the first deleted match is the lowest such index.
        int firstDeleted = objects.size();
        int retval;
        for( retval = 1; retval < objects.size(); retval++ ) {
            GdiObject node = (GdiObject)objects.elementAt( retval );
            int node_type = node.getType();
            // An in-use object of the same type ends the search, and its handle is returned as it
            // is, without apply.
            if( type == node_type ) {
                if( node.isDeleted() ) {
                    if( retval < firstDeleted ) {
                        firstDeleted = retval;
                        dstNode = node;
                    }
                } else if( node.isInUse() ) { // found
                    break;
                }
            }
        }
        // Reached only when no in-use match exists. A deleted slot gets setParams and is revived;
        // otherwise a new object is appended, and its index equals retval. Either way apply runs
        // once on the chosen object.
        if( retval == objects.size() ) {
            if( firstDeleted < retval ) {
                dstNode.setParams();
                dstNode.setDeleted( false );
                retval = firstDeleted;
            } else {
                dstNode = newGdiObject( type, retval );
                objects.addElement( dstNode );
            }
            dstNode.apply();
        }

        return retval;
    }

    /**
     * Creates and applies a new gdi object of the given type.
     */
    private int createDefaultObject( int type ) {
        // reset the color and the stroke
        state.color = Color.white;
        state.stroke = null;

        int retval = objects.size();
        GdiObject newObj = newGdiObject( type, retval );
        objects.addElement( newObj );
        newObj.apply();
        return retval;
    }

    /**
     * Handles outside the list return INVALID_HANDLE; otherwise the result is whatever
     * selectObject returns for the stored object.
     */
    private int selectHandle( final int handle ) {
        if( handle < objects.size() && handle >= 0 ) {
            GdiObject gdiObject = (GdiObject)objects.elementAt( handle );
            return selectObject( gdiObject );
        }
        return INVALID_HANDLE;
    }

    /**
     *
     * If the object is deleted or already selected, nothing is selected.
     */
    private int selectObject( GdiObject gdiObject ) {
        // Returns the handle that was selected for this type before, which callers later pass to
        // releaseHandle. The given object becomes the selected one after onSelect is notified.
        int type = gdiObject.type;
        int handle = gdiObject.handle;

        if( gdiObject.isDeleted() ) {
            return INVALID_HANDLE;
        }
        if( isSelected( handle, type ) ) { // object already selected, nothing has to be done
            return INVALID_HANDLE;
        }

        int handle_do = INVALID_HANDLE;
        onSelect( handle );
        switch( type ) {
            case( TYPE_FONT ):
                handle_do = fontHandle;
                // For fonts the colour is written natively only when it differs from lastColor, so
                // repeated text in one colour emits it once.
                if( !state.color.equals( state.lastColor ) ) { // color is saved independently to the gdiObject
                    setNativeColor( state.color ); // apply the color to the font
                    state.lastColor = state.color;
                }
                fontHandle = handle;
                break;
            case( TYPE_PEN ):
                handle_do = penHandle;
                penHandle = handle;
                break;
            case( TYPE_BRUSH ):
                handle_do = brushHandle;
                brushHandle = handle;
                break;
            default:
                ReportHelper.warn("select: unknown type of gdi object" );
                break;
        }
        return handle_do;
    }

    /**
     *
     * Whether the specified handle is the selected one of the specified type of gdi objects
     */
    private boolean isSelected( final int handle, final int type ) {
        // Unknown types log a warning and count as not selected.
        boolean selected = false;
        switch( type ) {
            case( TYPE_FONT ):
                selected = ( handle == fontHandle );
                break;
            case( TYPE_PEN ):
                selected = ( handle == penHandle );
                break;
            case( TYPE_BRUSH ):
                selected = ( handle == brushHandle );
                break;
            default:
                ReportHelper.warn("selected: unknown type of gdi object" );
                break;
        }
        return selected;
    }

    /**
     * Slot 0 and out-of-range handles only log a warning and return false. lastObjectMode is
     * passed on and only decides whether deleting a selected object logs a warning.
     */
    private boolean deleteObject( final int handle, boolean lastObjectMode ) {
        if( handle > 0 && handle < objects.size() ) {
            GdiObject gdiObject = (GdiObject)objects.elementAt( handle );
            return deleteGdiObject( gdiObject, lastObjectMode );
        }
        ReportHelper.warn("WMEncoder: handle is out of range=" +handle );
        return false;
    }

    /**
     * Returns true only when the object gets marked deleted. An object that is already deleted
     * returns false without onDelete. A selected object is notified through onDelete and
     * deselected, so its type's handle becomes INVALID_HANDLE, but it is not marked deleted and
     * false is returned. Unknown types are marked deleted.
     */
    private boolean deleteGdiObject( GdiObject gdiObject, boolean lastSelection ) {
        int type = gdiObject.type;
        int handle = gdiObject.handle;
        if( gdiObject.isDeleted() ) {
            return false;
        }
        onDelete( handle );
        switch( type ) {
            case( TYPE_FONT ):
                if( fontHandle == handle ) {
                    fontHandle = INVALID_HANDLE;
                    if( lastSelection ) {
                        ReportHelper.warn("selected font is deleted" );
                    }
                    return false;
                }
                break;
            case( TYPE_PEN ):
                if( penHandle == handle ) {
                    penHandle = INVALID_HANDLE;
                    if( lastSelection ) {
                        ReportHelper.warn("selected pen is deleted" );
                    }
                    return false;
                }
                break;
            case( TYPE_BRUSH ):
                if( brushHandle == handle ) {
                    brushHandle = INVALID_HANDLE;
                    if( lastSelection ) {
                        ReportHelper.warn("selected brush is deleted" );
                    }
                    return false;
                }
                break;
            default:
                break;
        }
        gdiObject.setDeleted( true );
        return true;
    }

    /**
     * True when nothing valid is selected for the type or the selected object reports it is not in
     * use, false while it is in use. Unknown types return true.
     */
    private boolean isSelectable( int type ) {
        boolean bOK = true;
        int h = INVALID_HANDLE;
        switch( type ) {
            case( TYPE_FONT ):
                h = fontHandle;
                break;
            case( TYPE_PEN ):
                h = penHandle;
                break;
            case( TYPE_BRUSH ):
                h = brushHandle;
                break;
            default:
                return bOK;
        }
        if( isValid( h ) ) {
            GdiObject gdiObject = (GdiObject)objects.elementAt( h );
            if( gdiObject.isInUse() ) {
                // the gdi object can't be reused while it is painted with, therefore a new gdi object must be created
                bOK = false;
            }
        }
        return bOK;
    }

    /**
     * Looks at the object selected as font, and only when it is a GdiEncoder.BmpImage. If its
     * cachedColor is null or differs from state.color, the colour is written natively and true is
     * returned. cachedColor itself is updated later by syncBrushColor.
     */
    private boolean isBrushOutdated() {
        if( isValid( fontHandle ) ) {
            GdiObject node = (GdiObject)objects.elementAt( fontHandle );
            if( node instanceof GdiEncoder.BmpImage ) {
                GdiEncoder.BmpImage bmpBrush = (GdiEncoder.BmpImage)node;
                if( bmpBrush.cachedColor == null || !bmpBrush.cachedColor.equals( state.color ) ) {
                    setNativeColor( state.color );
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Stores state.color in the cachedColor of the object selected as font, if that object is a
     * GdiEncoder.BmpImage, so the next isBrushOutdated call sees the colour as current.
     */
    private void syncBrushColor() {
        if( isValid( fontHandle ) ) {
            GdiObject node = (GdiObject)objects.elementAt( fontHandle );
            if( node instanceof GdiEncoder.BmpImage ) {
                GdiEncoder.BmpImage bmphan = (GdiEncoder.BmpImage)node;
                bmphan.cachedColor = state.color;
            }
        }
    }

    /**
     *
     * The remembered object will be deleted, if the objects counter reaches a given limit.
     *
     */
    private void releaseHandle( final int doHandle, final int currentHandle ) {
        // currentHandle is the handle selectHandle reported as previously selected. With nine real
        // objects the list size is 10 and that object is deleted; with eight it stays live.
        if( isValid( currentHandle ) && objects.size() >= MIN_OBJECT_COUNT ) {
            deleteObject( currentHandle, true ); // delete the last created object
        }
    }

    /**
     * Fills data[0] with a pixel array and returns its colour model, or null when grabbing is
     * interrupted or aborted. Non-buffered images are copied through PixelGrabber into a new int
     * array with scansize sw. BufferedImages give their own backing array for the whole raster, so
     * sx, sy, sw and sh do not apply, and writes to data[0] reach the image.
     */
    ColorModel grabPixels( final Object data[], final int numberPixels, final Image img, final int sx, final int sy,
            final int sw, final int sh ) {
        ColorModel colorModel = null;
        if( !( img instanceof BufferedImage ) ) {
            int pixels[];
            pixels = new int[numberPixels];
            data[0] = pixels;
            PixelGrabber pixelGrabber = new PixelGrabber( img, sx, sy, sw, sh, pixels, 0, sw );
            try {
                pixelGrabber.grabPixels();
            } catch( InterruptedException e ) {
                ReportHelper.error("metafile: pixel greabbing interrupted" );
                return null;
            }

            if( ( pixelGrabber.getStatus() & ImageObserver.ABORT ) != 0 ) {
                ReportHelper.error("metafile: image fetch aborted or errored" );
                return null;
            }
            colorModel = pixelGrabber.getColorModel();

        } else {
            BufferedImage bi = (BufferedImage)img;
            colorModel = bi.getColorModel();
            DataBuffer dataBuffer = bi.getRaster().getDataBuffer();
            // Indexed rasters are first expanded to a direct-colour image by convertToIntDiscrete
            // with alpha forced, so data[0] then comes from that new image.
            if( colorModel instanceof IndexColorModel ) {
                IndexColorModel indexColorModel = (IndexColorModel)colorModel;
                BufferedImage intImage = indexColorModel.convertToIntDiscrete( bi.getRaster(), true );
                colorModel = intImage.getColorModel();
                dataBuffer = intImage.getRaster().getDataBuffer();
            }
            int type = dataBuffer.getDataType();
            switch( type ) {
                case DataBuffer.TYPE_BYTE:
                    data[0] = ( (DataBufferByte)dataBuffer ).getData();
                    break;
                case DataBuffer.TYPE_USHORT:
                    data[0] = ( (DataBufferUShort)dataBuffer ).getData();
                    break;
                case DataBuffer.TYPE_INT:
                    data[0] = ( (DataBufferInt)dataBuffer ).getData();
                    break;
                // Other buffer types leave data[0] as the caller set it, but the colour model is
                // still returned.
                default:
                    ReportHelper.warn("data type not implemented " +type );
            }
        }
        return colorModel;
    }

    /**
     * Grabs all pixels of the image into data[0] and stores in data[1] whether the image has transparent pixels.
     */
    ColorModel grabImagePixels( final Object data[], final int numberPixels, final Image img, int x, int y, int w,
            int h ) {
        boolean hasTransparency = false;
        int ix = 0;
        int iy = 0;
        // The grab always covers the whole image from 0,0, with forceRGB set so the pixels arrive
        // as default RGB ints.
        int iw = img.getWidth( ImageUtils.trackerHost );
        int ih = img.getHeight( ImageUtils.trackerHost );

        PixelGrabber pixelGrabber = new PixelGrabber( img, ix, iy, iw, ih, true );
        try {
            pixelGrabber.grabPixels();
        } catch( InterruptedException e4 ) {
            // Interruption and abort are only logged; the method goes on with whatever the grabber
            // holds.
            ReportHelper.error("interrupted waiting for pixels!" );
        }
        if( ( pixelGrabber.getStatus() & ImageObserver.ABORT ) != 0 ) {
            ReportHelper.error("image fetch aborted or errored" );
        }
        // A negative size means the image did not know its dimensions yet; after the grab, the
        // grabber supplies them.
        if( iw < 0 || ih < 0 ) {
            iw = pixelGrabber.getWidth();
            ih = pixelGrabber.getHeight();
        }

        int[] pixels = (int[])pixelGrabber.getPixels();
        if( pixels.length != iw * ih ) {
            ReportHelper.error("invalid image size " +pixels.length );
        }

        ColorModel colorModel = pixelGrabber.getColorModel();

        // A translucent model is scanned until the first pixel with alpha below 255; a bitmask
        // model tests only the first pixel; an opaque model, or one without alpha, leaves the flag
        // false.
        if( colorModel.hasAlpha() ) {
            int transType = colorModel.getTransparency();
            if( transType == Transparency.TRANSLUCENT ) {
                for( int i = 0; i < pixels.length; i++ ) {
                    int aVal = colorModel.getAlpha( pixels[i] );
                    if( aVal < 255 ) {
                        hasTransparency = true;
                        break;
                    }
                }
            } else if( transType == Transparency.BITMASK ) {
                int aVal = colorModel.getAlpha( pixels[0] );
                if( aVal < 255 ) {
                    hasTransparency = true;
                }
            }
        }
        data[0] = pixels;
        data[1] = Boolean.valueOf( hasTransparency );
        return colorModel;
    }

    /**
     * Builds a table of 4 bytes per entry in blue, green, red, 0xFF order. Its size follows the
     * bit depth, not mapSize: 1 bit gives 2 entries, 4 bits 16, 8 bits 256, and any other depth an
     * empty array. Entries past mapSize stay zero; for example, 4 bits with 12 colours give 64
     * bytes whose last 16 are zero.
     */
    private byte[] buildPalette( final IndexColorModel colorModel, final int bitsPerPixel, final int mapSize ) {

        byte reds[] = new byte[mapSize];
        byte greens[] = new byte[mapSize];
        byte blues[] = new byte[mapSize];
        byte palette[] = null;
        int numberColors = 0;

        if( bitsPerPixel == 1 ) {
            numberColors = 2;
        } else if( bitsPerPixel == 4 ) {
            numberColors = 16;
        } else if( bitsPerPixel == 8 ) {
            numberColors = 256;
        }
        palette = new byte[numberColors * 4];
        colorModel.getReds( reds );
        colorModel.getGreens( greens );
        colorModel.getBlues( blues );
        for( int i = 0; i < mapSize; i++ ) {
            palette[4 * i] = blues[i];
            palette[4 * i + 1] = greens[i];
            palette[4 * i + 2] = reds[i];
            palette[4 * i + 3] = (byte)-1;
        }
        return palette;
    }

    /**
     * Creates a default pen, brush and font, selects them, then walks the list from the end down
     * to slot 1, deleting every entry. The three defaults come first in that walk. Being selected,
     * they are deselected rather than marked deleted, and no warning is logged because their flag
     * is false. Older objects become deleted slots for reuse. Afterwards no object of any type is
     * selected, state.color is white because createDefaultObject reset it, and state.paint stays
     * cyan.
     */
    protected void reset() {
        // reset the current values
        state.color = Color.cyan;
        state.paint = Color.cyan;
        state.font = DEFAULT_FONT;

        // create default objects
        int hDefaultPen = createDefaultObject( TYPE_PEN );
        int hDefaultBrush = createDefaultObject( TYPE_BRUSH );
        int hDefaultFont = createDefaultObject( TYPE_FONT );
        // select default objects
        selectHandle( hDefaultPen );
        selectHandle( hDefaultBrush );
        selectHandle( hDefaultFont );

        // delete the existing gdi objects
        int lastObjects = 3;
        for( int iItem = objects.size() - 1; iItem > 0; iItem-- ) { // iteration beginning from end
            deleteObject( iItem, lastObjects <= 0 );
            lastObjects--;
        }
    }

    /**
     * Number of real objects, without the placeholder at slot 0.
     */
    protected int getObjectCount() {
        return objects.size() - 1;
    }

    /**
     * Records the paint and returns a kind code: 0 for an opaque colour, 1 for a colour with
     * alpha, 2 for a GradientPaint, 3 for a TexturePaint, and -1 for anything else, including
     * null. Only colours update state.color.
     */
    public int setPaint( Paint paintArg, AlphaComposite comp ) {
        int paintType = 0;
        Paint paint = paintArg;
        if( paint instanceof Color ) {
            Color col = (Color)paint;

            // A composite alpha other than 1 scales the colour's own alpha. For example, 0.5 with
            // alpha 255 gives 127.5, rounded to 128, which makes the result code 1.
            if( comp != null ) {
                float alpha = comp.getAlpha();
                if( alpha != 1f ) {
                    int col_alpha = col.getAlpha();
                    alpha *= col_alpha;
                    col_alpha = Math.round( alpha );
                    int r = col.getRed() & 0xff;
                    int g = col.getGreen() & 0xff;
                    int b = col.getBlue() & 0xff;
                    col = new Color( r, g, b, col_alpha );
                    paint = col;
                }
            }

            if( col.getAlpha() != 255 ) {
                paintType = 1;
            } else {
                paintType = 0;
            }
            state.color = col;
        } else if( paint instanceof GradientPaint ) {
            paintType = 2;
        } else if( paint instanceof TexturePaint ) {
            paintType = 3;
        } else {
            paintType = -1;
        }
        state.paint = paint;

        return paintType;
    }

    /**
     * Stores the stroke; only a BasicStroke updates lineWidth and strokeStyle, while other strokes
     * or null leave the previous values.
     */
    public void setStroke( final Stroke stro, final AlphaComposite composite ) {
        state.stroke = stro;
        if( stro instanceof BasicStroke ) {
            BasicStroke bstro = (BasicStroke)stro;
            // With scaling on, the width is divided by 15 and rounded: 30 gives 2, 20 gives 1, 7
            // gives 0.
            if( isStrokeScaled() ) {
                state.lineWidth = Math.round( bstro.getLineWidth() / 15f );
            } else {
                state.lineWidth = Math.round( bstro.getLineWidth() );
            }
            setStrokeStyle( bstro );
        }
    }

    public void setStrokeEnabled( final boolean strokeEnabled ) {
        state.strokeEnabled = strokeEnabled;
    }

    /**
     * Builds the pen style bits from cap and join. CAP_BUTT with JOIN_MITER gives
     * 0x10000|0x200|0x2000 = 0x12200, while round cap and round join add nothing and leave
     * 0x10000.
     */
    private void setStrokeStyle( final BasicStroke stro ) {
        if( stro == null ) {
            return;
        }
        int style = PS_GEOMETRIC;
        int penStyle = PS_SOLID;
        int countStylePentries = 0;
        /*
         * line end cap (line end style)
         */
        float dash[] = stro.getDashArray();
        int endCap = stro.getEndCap();
        int lineJoin = stro.getLineJoin();

        if( dash != null ) {
            countStylePentries = dash.length;
        }
        // Unknown cap or join values take the round case, because default shares its label.
        switch( endCap ) {
            default:
            case BasicStroke.CAP_ROUND:
                style |= PS_ENDCAP_ROUND;
                break;
            case BasicStroke.CAP_BUTT:
                style |= PS_ENDCAP_FLAT;
                break;
            case BasicStroke.CAP_SQUARE:
                style |= PS_ENDCAP_SQUARE;
                break;
        }
        switch( lineJoin ) {
            default:
            case BasicStroke.JOIN_ROUND:
                style |= PS_JOIN_ROUND;
                break;
            case BasicStroke.JOIN_BEVEL:
                style |= PS_JOIN_BEVEL;
                break;
            case BasicStroke.JOIN_MITER:
                style |= PS_JOIN_MITER;
                break;
        }

        if( countStylePentries != 0 ) {
            style = style | PS_GEOMETRIC | penStyle;
        }
        state.strokeStyle = style;
    }

    /**
     * The public path calls forward to package hooks that do nothing in this class; subclasses
     * that write paths override them.
     */
    public void beginPath() {
        doBeginPath();
    }

    public void endPath() {
        doEndPath();
    }

    public void moveTo( final float x, final float y ) {
        doMoveTo( x, y );
    }

    public void lineTo( final float x, final float y ) {
        doLineTo( x, y );
    }

    public void curveTo( final float x1, final float y1, final float x2, final float y2, final float x3,
            final float y3 ) {
        doCurveTo( x1, y1, x2, y2, x3, y3 );
    }

    /**
     * Selects a pen only when isSelectable allows it and keeps the acquired and previous handles
     * in the pathHandles field; the returned flag tells strokePath whether to release.
     */
    private boolean selectPenForPath() {
        int handle = NO_HANDLE;
        boolean update = isSelectable( TYPE_PEN );
        if( update ) {
            handle = acquireHandle( TYPE_PEN );
            pathHandles[0] = handle;
            pathHandles[1] = selectHandle( pathHandles[0] );
        }
        return update;
    }

    /**
     * Works like selectPenForPath for brushes, but writes into the caller's array, so fillPath
     * keeps its handles local.
     */
    private boolean selectBrushForPath( int[] pathHandleArg ) {
        int handle = NO_HANDLE;
        boolean update = isSelectable( TYPE_BRUSH );
        if( update ) {
            handle = acquireHandle( TYPE_BRUSH );
            pathHandleArg[0] = handle;
            pathHandleArg[1] = selectHandle( pathHandleArg[0] );
        }
        return update;
    }

    public void strokePath() {
        boolean currentObjectSelected = selectPenForPath();
        doStrokePath();
        if (currentObjectSelected) {
            releaseHandle( pathHandles[0], pathHandles[1] );
        }
    }

    public void fillPath() {
        int[] pathHandlesArg = new int[2];
        boolean pathBrushSelected = selectBrushForPath( pathHandlesArg );
        doFillPath();
        if( pathBrushSelected ) {
            releaseHandle( pathHandlesArg[0], pathHandlesArg[1] );
        }
    }

    public void setFillMode( final boolean isEvenOdd ) {
        applyFillMode( isEvenOdd );
    }

    public void applyTransform( final double m[] ) {
        doTransform( m );
    }

    //
    // --- utility methods
    //

    /**
     * Returns whether two paints are the same, not only by pointer or reference. For example
     * this Color.red.equals( new Color(0xFF0000) ) is true.
     *
     */
    boolean paintEquals( final Paint lastPaint, final Paint paint, final Color lastColor, final Color color ) {
        if( lastPaint == null ) {
            if( paint == null ) {
                if( lastColor != null ) {
                    if( color == null ) {
                        ReportHelper.warn("new color is not defined" );
                        return false;
                    }
                    return lastColor.equals( color );
                } else if( color == null ) {
                    ReportHelper.warn("color is not set" );
                    return true;
                }
            }
            return false;
        }
        if( lastPaint instanceof Color ) {
            if( paint instanceof Color ) {
                return ( (Color)lastPaint ).equals( paint );
            }
        } else if( lastPaint instanceof GradientPaint ) {
            if( paint instanceof GradientPaint ) {
                GradientPaint gp1 = (GradientPaint)lastPaint;
                GradientPaint gp2 = (GradientPaint)paint;
                if( gp1.getPoint1().equals( gp2.getPoint1() ) && gp1.getPoint2().equals( gp2.getPoint2() )
                        && gp1.getColor1().equals( gp2.getColor1() ) && gp1.getColor2().equals( gp2.getColor2() ) ) {
                    return true;
                }
            }
        } else if( lastPaint instanceof TexturePaint ) {
            if( paint instanceof TexturePaint ) {
                TexturePaint gp1 = (TexturePaint)lastPaint;
                TexturePaint gp2 = (TexturePaint)paint;
                if( gp1.getAnchorRect().equals( gp2.getAnchorRect() ) && gp1.getImage().equals( gp2.getImage() ) ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns whether two strokes are the same, not only by pointer or reference.
     *
     */
    boolean strokeEquals( final Stroke lastStroke, final Stroke stroke, final int lastLineWidth, final int lineWidth,
            final int lastPenMode, final int penMode, final int lastStrokeStyle, final int strokeStyle ) {
        if( lastStroke == null ) {
            if( stroke == null ) {
                return ( lastLineWidth == lineWidth && lastStrokeStyle == strokeStyle && lastPenMode == penMode);
            }
            ReportHelper.warn("stroke was not set" );
            return false;
        }
        if( stroke == null ) {
            ReportHelper.warn("new stroke is not defined" );
            return false;
        }
        if( lastStroke instanceof BasicStroke ) {
            if( stroke instanceof BasicStroke ) {
                BasicStroke bs1 = (BasicStroke)lastStroke;
                BasicStroke bs2 = (BasicStroke)stroke;
                if( bs1.getLineWidth() != bs2.getLineWidth() ) {
                    return false;
                }
                if( bs1.getDashPhase() != bs2.getDashPhase() ) {
                    return false;
                }
                float dashArray2[] = null, dashArray1[] = bs1.getDashArray();
                if( dashArray1 != null && dashArray1.length != 0 ) {
                    dashArray2 = bs2.getDashArray();
                    if( dashArray2 == null || dashArray1.length == 0 ) {
                        return false;
                    }
                    if( dashArray1.length != dashArray2.length ) {
                        return false;
                    }
                    for( int i = 0; i < dashArray1.length; i++ ) {
                        if( dashArray1[i] != dashArray2[i] ) {
                            return false;
                        }
                    }
                } else {
                    dashArray2 = bs2.getDashArray();
                    if( dashArray2 != null && dashArray2.length > 0 ) {
                        return false;
                    }
                }
                if( bs1.getEndCap() != bs2.getEndCap() ) {
                    return false;
                }
                if( bs1.getLineJoin() != bs2.getLineJoin() ) {
                    return false;
                }
                if( bs1.getMiterLimit() != bs2.getMiterLimit() ) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    //
    // --- abstract methods
    //

    /**
     * Creates a new gdi object of the specified type.
     *
     */
    abstract GdiObject newGdiObject( int type, int handle );

    /**
     * Notification if a gdi object is selected.
     *
     */
    abstract void onSelect( final int handle );

    /**
     * Notification if a gdi object is deleted.
     *
     */
    abstract void onDelete( final int handle );

    /**
     * Applies the given color natively.
     *
     */
    abstract void setNativeColor( final Color col2 );

    /**
     * Draws text with specific font, color and stroke.
     */
    abstract void drawNativeText( int x, int y, int width, int height,
            int dx, float scaleX, float scaleY, int destinationX, int destinationY, String str );

    /**
     * Draw an image without specific paint and stroke.
     */
    abstract void drawNativeImage( final Object wmImage, final int bitCount, final int width, final int height,
            final int rasterop, final int usage, byte[] palette, int mapSize, final int dstX, final int dstY, int dstW,
            int dstH, final int dstX2, final int dstY2, final int dstW2, final int dstH2, final boolean isMask,
            boolean useTextureGroup, ColorModel colorModel, boolean hasAlpha,
            final Color maskColor );

    /**
     * returns the result data
     *
     */
    abstract public byte[] encode();

    //
    // --- helper classes
    //

    /**
     * Current drawing attributes.
     */
    class GraphicsState {

        // variables from java.awt.Graphics
        Font font = DEFAULT_FONT; // The current font
        boolean strokeEnabled = true; // Indicates whether or not stroking is enabled.
        int rasterOp = 0; // current operator
        boolean pathReady = true; // indicates whether the path is valid to be filled
        Color color = Color.black; // the current color
        Color lastColor = Color.black; // the color of the last painted object
        // variables from java.awt.Graphics2D
        Paint paint;
        Stroke stroke;
        /**
         * Pen width in whole units, set by setStroke after the optional division by 15.
         */
        int lineWidth = 1;
        int penMode = PS_SOLID;
        /**
         * Pen style bits from setStrokeStyle; 0 until a BasicStroke is set.
         */
        int strokeStyle = 0;
        int textAlign = 0; // horizontal and vertical text alignment
        int bkMode;
    }

    /**
     * A gdi object (e.g. pen, brush, font) contains only the properties which may
     * differ to another object of the same type.
     *
     *
     */
    abstract class GdiObject {
        /**
         * Read by selectObject and deleteGdiObject as this object's slot in the encoder's list.
         */
        int handle;
        int type; // negative values mark a deleted object

        int getType() {
            return ( type < 0 ? -type : type );
        }

        /**
         * Deleted objects keep their type as its negative, so a deleted pen stores -2 and getType
         * still reports 2. Flipping the sign is idempotent: deleting twice, or reviving a live
         * object, leaves the value unchanged.
         */
        void setDeleted( boolean bDeleted ) {
            if( bDeleted ) {
                type = -Math.abs( type );
            } else {
                type = Math.abs( type );
            }
        }

        boolean isDeleted() {
            return ( type < 0 );
        }

        /**
         * Checked by acquireHandle, which returns an in-use match directly, and by isSelectable.
         */
        abstract boolean isInUse();

        /**
         * Called by acquireHandle on a deleted slot just before it is revived, followed by apply.
         */
        abstract void setParams();

        /**
         * Called once for each object that acquireHandle or createDefaultObject creates or
         * revives.
         */
        abstract void apply();

    }

    //
    // --- empty implementation of draw methods
    //
    void doBeginPath() {
    };

    void doEndPath() {
    };

    void doMoveTo( float x, float y ) {
    };

    void doLineTo( float x, float y ) {
    };

    void doCurveTo( float x1, float y1, float x2, float y2, float x3, float y3 ) {
    };

    void doStrokePath() {
    };

    void doFillPath() {
    };

    void applyFillMode( boolean isEvenOdd ) {
    };

    void doTransform( double m[] ) {
    };

    /**
     * Scaling affects only later setStroke calls; a lineWidth already stored is not recomputed.
     */
    protected void setStrokeScaled( boolean strokeScaled ) {
        this.strokeScaled = strokeScaled;
    }

    protected boolean isStrokeScaled() {
        return strokeScaled;
    }
}

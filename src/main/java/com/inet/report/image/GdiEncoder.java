/*
 * Turns the drawing calls of MetafileEncoder into Enhanced Metafile records collected in memory.
 * Each call opens a record through record(), which first writes out the previously filled record.
 * encode writes the last record and wraps all records with a header and an end-of-file record. The
 * constructor maps twips to device pixels. Pen, Brush and BmpImage write their create records when
 * applied, deleting an earlier object of the same handle first.
 */
package com.inet.report.image;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.image.ColorModel;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes the graphics of a {@link MetafileEncoder} as an Enhanced Metafile (EMF). The logical unit is the twip; the
 * reference device has 96 pixels per inch, so 15 twips make one device pixel.
 */
public class GdiEncoder extends MetafileEncoder {

    /**
     * Record type numbers of the Enhanced Metafile format, written as the first value of each
     * record by record().
     */
    static final int EMR_HEADER = 1, EMR_POLYBEZIERTO = 5, EMR_SETWINDOWEXTEX = 9, EMR_SETVIEWPORTEXTEX = 11,
                    EMR_EOF = 14, EMR_SETMAPMODE = 17, EMR_SETBKMODE = 18, EMR_SETPOLYFILLMODE = 19,
                    EMR_SETTEXTALIGN = 22, EMR_SETTEXTCOLOR = 24, EMR_MOVETOEX = 27, EMR_SETWORLDTRANSFORM = 35,
                    EMR_MODIFYWORLDTRANSFORM = 36, EMR_SELECTOBJECT = 37, EMR_CREATEBRUSHINDIRECT = 39,
                    EMR_DELETEOBJECT = 40, EMR_LINETO = 54, EMR_BEGINPATH = 59, EMR_ENDPATH = 60, EMR_FILLPATH = 62,
                    EMR_STROKEPATH = 64, EMR_SELECTCLIPPATH = 67, EMR_STRETCHDIBITS = 81,
                    EMR_EXTCREATEFONTINDIRECTW = 82, EMR_EXTTEXTOUTW = 84, EMR_EXTCREATEPEN = 95,
                    EMR_ALPHABLEND = 114, EMR_GRADIENTFILL = 118;

    /**
     * The size of the picture in twips.
     */
    final int width, height;

    /**
     * True if the fonts are sized by their cell height instead of their character height, which makes them smaller.
     */
    private final boolean smallFont;

    /**
     * Holds only the finished records; encode adds the header in front and the end-of-file record
     * behind.
     */
    private final ByteArrayOutputStream records = new ByteArrayOutputStream();

    /**
     * Counts the records in the records stream; the header adds two more for itself and the
     * end-of-file record.
     */
    private int recordCount;

    /**
     * The highest handle created so far; the header stores one more than it as the handle count.
     */
    private int maxHandle;

    /**
     * Creates an encoder for a picture of the given size.
     * @param width the width in twips
     * @param height the height in twips
     * @param smallFont true to size fonts by their cell height
     */
    public GdiEncoder( int width, int height, boolean smallFont ) {
        // Sizes below 1 are raised to 1, so the extents and bounds are never zero or negative.
        this.width = Math.max( 1, width );
        this.height = Math.max( 1, height );
        this.smallFont = smallFont;
        init();
        record( EMR_SETMAPMODE, 4 ).putInt( 8 ); // MM_ANISOTROPIC
        // The window extent in twips and the viewport extent in pixels together scale every
        // logical coordinate by the twips-per-pixel ratio.
        record( EMR_SETWINDOWEXTEX, 8 ).putInt( this.width ).putInt( this.height );
        record( EMR_SETVIEWPORTEXTEX, 8 ).putInt( toPixel( this.width ) ).putInt( toPixel( this.height ) );
        record( EMR_SETBKMODE, 4 ).putInt( 1 ); // TRANSPARENT
        record( EMR_SETTEXTALIGN, 4 ).putInt( 0 ); // TA_TOP | TA_LEFT
        reset();
    }

    /**
     * Rounds twips up to whole pixels, with a minimum of 1. Example: 1440 gives (1440 + 14) / 15 =
     * 96, 1441 gives 97, and 0 gives 1.
     */
    private static int toPixel( int twips ) {
        return Math.max( 1, ( twips + 14 ) / 15 );
    }

    /**
     * Starts a record; it is written out with the next record or by {@link #encode()}.
     * @param type the record type
     * @param size the size of the parameters in bytes
     * @return the buffer to put the parameters into
     */
    ByteBuffer record( int type, int size ) {
        flushRecord();
        // A record is 8 header bytes plus the parameter size rounded up to a multiple of 4, so a
        // size of 6 gives a capacity of 16. Bytes the caller does not put stay zero.
        pending = ByteBuffer.allocate( 8 + ( ( size + 3 ) & ~3 ) ).order( ByteOrder.LITTLE_ENDIAN );
        pending.putInt( type ).putInt( pending.capacity() );
        return pending;
    }

    /**
     * The record being filled, or null. It must be complete before the next record() call, because
     * flushRecord copies its whole array.
     */
    private ByteBuffer pending;

    private void flushRecord() {
        if( pending != null ) {
            records.write( pending.array(), 0, pending.capacity() );
            recordCount++;
            pending = null;
        }
    }

    /**
     * Puts the bounds of the whole picture in device pixels.
     */
    ByteBuffer putBounds( ByteBuffer buf ) {
        // The right and bottom bounds are inclusive, hence one less than the pixel size.
        return buf.putInt( 0 ).putInt( 0 ).putInt( toPixel( width ) - 1 ).putInt( toPixel( height ) - 1 );
    }

    static ByteBuffer putColor( ByteBuffer buf, Color color ) {
        // Packs the color with red in the lowest byte; little-endian output then writes red,
        // green, blue and a zero byte.
        return buf.putInt( color.getRed() | color.getGreen() << 8 | color.getBlue() << 16 );
    }

    @Override
    public byte[] encode() {
        flushRecord();
        ByteBuffer eof = ByteBuffer.allocate( 20 ).order( ByteOrder.LITTLE_ENDIAN );
        // The end-of-file record: type, size 20, no palette entries, palette offset 16, and the
        // size repeated at the end.
        eof.putInt( EMR_EOF ).putInt( 20 ).putInt( 0 ).putInt( 16 ).putInt( 20 );
        ByteBuffer header = ByteBuffer.allocate( 88 ).order( ByteOrder.LITTLE_ENDIAN );
        header.putInt( EMR_HEADER ).putInt( 88 );
        putBounds( header );
        // Converts twips to hundredths of a millimeter. One twip is 127/72 of them, so 1440 twips
        // give 2540.
        header.putInt( 0 ).putInt( 0 ).putInt( width * 127 / 72 ).putInt( height * 127 / 72 ); // 0.01 mm
        // The total size counts the header, all records and the end-of-file record.
        header.putInt( 0x464D4520 ).putInt( 0x10000 ).putInt( 88 + records.size() + 20 ).putInt( recordCount + 2 );
        header.putShort( (short)( maxHandle + 1 ) ).putShort( (short)0 ).putInt( 0 ).putInt( 0 ).putInt( 0 );
        header.putInt( 1920 ).putInt( 1080 ).putInt( 508 ).putInt( 286 ); // 96 dpi reference device
        ByteArrayOutputStream out = new ByteArrayOutputStream( 108 + records.size() );
        out.write( header.array(), 0, 88 );
        out.write( records.toByteArray(), 0, records.size() );
        out.write( eof.array(), 0, 20 );
        return out.toByteArray();
    }

    @Override
    GdiObject newGdiObject( int type, int handle ) {
        maxHandle = Math.max( maxHandle, handle );
        // Fonts are represented by BmpImage, and every type other than font or pen becomes a
        // Brush.
        GdiObject object = type == TYPE_FONT ? new BmpImage() : type == TYPE_PEN ? new Pen() : new Brush();
        object.type = type;
        object.handle = handle;
        object.setParams();
        return object;
    }

    @Override
    void onSelect( int handle ) {
        record( EMR_SELECTOBJECT, 4 ).putInt( handle );
    }

    @Override
    void onDelete( int handle ) {
        // the object is deleted in the metafile when its handle is created again
    }

    /**
     * Deletes the metafile object of a handle before the handle is created again.
     */
    private void recreate( Created object ) {
        if( object.created ) {
            // A handle that was already written gets a delete record first, so the metafile never
            // defines the same handle twice without deleting it in between.
            record( EMR_DELETEOBJECT, 4 ).putInt( object.handle );
        }
        object.created = true;
    }

    @Override
    void setNativeColor( Color color ) {
        // A null color is written as black.
        putColor( record( EMR_SETTEXTCOLOR, 4 ), color == null ? Color.black : color );
    }

    @Override
    void drawNativeText( int x, int y, int width, int height, int dx, float scaleX, float scaleY, int destinationX,
                         int destinationY, String str ) {
        int chars = str.length();
        // Two bytes per character, padded to a multiple of 4; "Hi" gives 4.
        int strSize = ( chars * 2 + 3 ) & ~3;
        // The parameters are 68 fixed bytes, the padded string and 4 bytes of width per character.
        // For "Hi" that is 68 + 4 + 8 = 80, so the string starts at offset 76 and the widths at
        // offset 80 from the record start.
        ByteBuffer buf = record( EMR_EXTTEXTOUTW, 68 + strSize + chars * 4 );
        putBounds( buf ).putInt( 1 ).putFloat( scaleX ).putFloat( scaleY ); // GM_COMPATIBLE
        // Offsets count from the record start: 8 header bytes, then 28 bytes for bounds, graphics
        // mode and scales, then 40 bytes for this text structure, giving 76.
        buf.putInt( x ).putInt( y ).putInt( chars ).putInt( 76 ).putInt( 0 ); // reference, count, offString, options
        buf.putInt( 0 ).putInt( 0 ).putInt( -1 ).putInt( -1 ).putInt( 76 + strSize ); // rectangle, offDx
        for( int i = 0; i < chars; i++ ) {
            buf.putChar( str.charAt( i ) );
        }
        // Skips the padding after an odd-length string so that the widths start at their stated
        // offset.
        buf.position( 8 + 68 + strSize );
        Font font = state.font;
        java.awt.FontMetrics metrics = java.awt.Toolkit.getDefaultToolkit().getFontMetrics( font );
        for( int i = 0; i < chars; i++ ) {
            // AWT widths are in pixels and are multiplied by 15 to get twips.
            buf.putInt( metrics.charWidth( str.charAt( i ) ) * 15 );
        }
    }

    @Override
    void drawNativeImage( Object wmImage, int bitCount, int width, int height, int rasterop, int usage,
                          byte[] palette, int mapSize, int dstX, int dstY, int dstW, int dstH, int dstX2, int dstY2,
                          int dstW2, int dstH2, boolean isMask, boolean useTextureGroup, ColorModel colorModel,
                          boolean hasAlpha, Color maskColor ) {
        // Only int pixel arrays with a positive size are written; anything else leaves no record.
        if( !( wmImage instanceof int[] ) || width <= 0 || height <= 0 ) {
            return;
        }
        int[] pixels = (int[])wmImage;
        int bitsSize = width * height * 4;
        ByteBuffer buf;
        // The bitmap header follows the fixed parameters: at 8 + 100 bytes for alpha blending and
        // at 8 + 72 bytes for a stretched copy. The pixel bits follow 40 bytes after it.
        int bmiOffset = hasAlpha ? 108 : 80;
        if( hasAlpha ) {
            buf = putBounds( record( EMR_ALPHABLEND, 100 + 40 + bitsSize ) );
            buf.putInt( dstX ).putInt( dstY ).putInt( dstW * 15 ).putInt( dstH * 15 );
            buf.put( (byte)0 ).put( (byte)0 ).put( (byte)255 ).put( (byte)1 ); // AC_SRC_OVER, AC_SRC_ALPHA
            buf.putInt( 0 ).putInt( 0 ).putFloat( 1 ).putFloat( 0 ).putFloat( 0 ).putFloat( 1 ).putFloat( 0 ).putFloat( 0 );
            buf.putInt( 0 ).putInt( 0 ).putInt( bmiOffset ).putInt( 40 ).putInt( bmiOffset + 40 ).putInt( bitsSize );
            buf.putInt( width ).putInt( height );
        } else {
            buf = putBounds( record( EMR_STRETCHDIBITS, 72 + 40 + bitsSize ) );
            buf.putInt( dstX ).putInt( dstY ).putInt( 0 ).putInt( 0 ).putInt( width ).putInt( height );
            buf.putInt( bmiOffset ).putInt( 40 ).putInt( bmiOffset + 40 ).putInt( bitsSize );
            buf.putInt( DIB_RGB_COLORS ).putInt( SRCCOPY ).putInt( dstW * 15 ).putInt( dstH * 15 );
        }
        // BITMAPINFOHEADER of a top-down 32 bit image
        buf.putInt( 40 ).putInt( width ).putInt( -height ).putShort( (short)1 ).putShort( (short)32 );
        buf.putInt( 0 ).putInt( bitsSize ).putInt( 0 ).putInt( 0 ).putInt( 0 ).putInt( 0 );
        // Stops at the shorter of the image size and the array length, so a short array leaves the
        // remaining pixels zero.
        for( int i = 0; i < width * height && i < pixels.length; i++ ) {
            int argb = pixels[i];
            int alpha = argb >>> 24;
            if( hasAlpha ) { // premultiplied for the alpha blending
                // Channels are written as blue, green, red, alpha, each scaled by alpha. For
                // example, red 200 at alpha 128 becomes 200 * 128 / 255 = 100.
                buf.put( (byte)( ( argb & 0xFF ) * alpha / 255 ) ).put( (byte)( ( argb >> 8 & 0xFF ) * alpha / 255 ) );
                buf.put( (byte)( ( argb >> 16 & 0xFF ) * alpha / 255 ) ).put( (byte)alpha );
            } else {
                // Little-endian output of the masked value writes blue, green, red and a zero
                // byte; for example, 0x112233 is written as 33 22 11 00.
                buf.putInt( argb & 0xFFFFFF );
            }
        }
    }

    /**
     * @param value a coordinate of a path
     * @return the coordinate in logical units
     */
    int toLogical( float value ) {
        return Math.round( value );
    }

    @Override
    void doBeginPath() {
        record( EMR_BEGINPATH, 0 );
    }

    @Override
    void doEndPath() {
        record( EMR_ENDPATH, 0 );
    }

    @Override
    void doMoveTo( float x, float y ) {
        record( EMR_MOVETOEX, 8 ).putInt( toLogical( x ) ).putInt( toLogical( y ) );
    }

    @Override
    void doLineTo( float x, float y ) {
        record( EMR_LINETO, 8 ).putInt( toLogical( x ) ).putInt( toLogical( y ) );
    }

    @Override
    void doCurveTo( float x1, float y1, float x2, float y2, float x3, float y3 ) {
        // The 44 bytes are 16 bytes of bounds, a point count of 3, and three points of two ints
        // each.
        putBounds( record( EMR_POLYBEZIERTO, 44 ) ).putInt( 3 ).putInt( toLogical( x1 ) ).putInt( toLogical( y1 ) )
                        .putInt( toLogical( x2 ) ).putInt( toLogical( y2 ) ).putInt( toLogical( x3 ) )
                        .putInt( toLogical( y3 ) );
    }

    @Override
    void doStrokePath() {
        putBounds( record( EMR_STROKEPATH, 16 ) );
    }

    @Override
    void doFillPath() {
        putBounds( record( EMR_FILLPATH, 16 ) );
    }

    @Override
    void applyFillMode( boolean isEvenOdd ) {
        record( EMR_SETPOLYFILLMODE, 4 ).putInt( isEvenOdd ? 1 : 2 ); // ALTERNATE, WINDING
    }

    @Override
    void doTransform( double[] m ) {
        // The four matrix factors are written unchanged; only the translation parts m[4] and m[5]
        // are multiplied by 15, the twips per device pixel.
        record( EMR_SETWORLDTRANSFORM, 24 ).putFloat( (float)m[0] ).putFloat( (float)m[1] ).putFloat( (float)m[2] )
                        .putFloat( (float)m[3] ).putFloat( (float)m[4] * 15 ).putFloat( (float)m[5] * 15 );
    }

    /**
     * A gdi object with the flag whether it was written to the metafile.
     */
    abstract class Created extends GdiObject {
        /**
         * False until apply first writes the object; recreate reads this flag and then sets it.
         */
        boolean created;
    }

    /**
     * A pen of the current color and stroke.
     */
    class Pen extends Created {
        Color color;

        int lineWidth;

        int style;

        java.awt.Stroke stroke;

        @Override
        boolean isInUse() {
            // True while the color and stroke captured by setParams still match the current state.
            return state.color.equals( color ) && strokeEquals( stroke, state.stroke, lineWidth, state.lineWidth, 0, 0,
                                                                 style, state.strokeStyle );
        }

        @Override
        void setParams() {
            color = state.color;
            lineWidth = state.lineWidth;
            style = state.strokeStyle;
            stroke = state.stroke;
        }

        @Override
        void apply() {
            recreate( this );
            // Dash lengths only come from a BasicStroke; any other stroke is written without
            // dashes.
            float[] dash = stroke instanceof BasicStroke ? ( (BasicStroke)stroke ).getDashArray() : null;
            int entries = dash == null ? 0 : dash.length;
            ByteBuffer buf = record( EMR_EXTCREATEPEN, 44 + 4 * entries );
            buf.putInt( handle ).putInt( 0 ).putInt( 0 ).putInt( 0 ).putInt( 0 );
            // The geometric bit of the style decides the width: a geometric pen gets the line
            // width in twips, with a minimum of 1.
            int geometric = style & 0x10000; // a cosmetic pen is always one pixel wide
            buf.putInt( entries > 0 ? style | PS_USERSTYLE : style ).putInt( geometric == 0 ? 1 : Math.max( 1, lineWidth * 15 ) );
            // Brush style, color, a zero hatch and the dash count complete the 44 fixed bytes. One
            // int per dash entry follows, in twips.
            putColor( buf.putInt( BS_SOLID ), color ).putInt( 0 ).putInt( entries );
            for( int i = 0; i < entries; i++ ) {
                buf.putInt( Math.round( dash[i] * 15 ) );
            }
        }
    }

    /**
     * A solid brush of the current paint color.
     */
    class Brush extends Created {
        Color color;

        private Color current() {
            // Paints that are not a Color fall back to the current drawing color.
            return state.paint instanceof Color ? (Color)state.paint : state.color;
        }

        @Override
        boolean isInUse() {
            return current().equals( color );
        }

        @Override
        void setParams() {
            color = current();
        }

        @Override
        void apply() {
            recreate( this );
            // Handle, brush style, color and a zero hatch fill the 16 bytes.
            putColor( record( EMR_CREATEBRUSHINDIRECT, 16 ).putInt( handle ).putInt( BS_SOLID ), color ).putInt( 0 );
        }
    }

    /**
     * A font of the current font; the text color is kept with it.
     */
    class BmpImage extends Created {
        Font font;

        /**
         * The text color last set while this font was selected.
         */
        Color cachedColor;

        @Override
        boolean isInUse() {
            return state.font.equals( font );
        }

        @Override
        void setParams() {
            font = state.font;
            cachedColor = null;
        }

        @Override
        void apply() {
            recreate( this );
            // The font size times 15 gives twips, with a minimum of 1.
            int size = Math.max( 1, font.getSize() * 15 );
            ByteBuffer buf = record( EMR_EXTCREATEFONTINDIRECTW, 96 ).putInt( handle );
            // A negative height requests the character height and a positive one the cell height,
            // selected by smallFont. Weight 700 is bold and 400 is normal.
            buf.putInt( smallFont ? size : -size ).putInt( 0 ).putInt( 0 ).putInt( 0 ).putInt( font.isBold() ? 700 : 400 );
            buf.put( (byte)( font.isItalic() ? 1 : 0 ) ).put( (byte)0 ).put( (byte)0 ).put( (byte)1 ); // DEFAULT_CHARSET
            buf.putInt( 0 );
            String face = font.getFamily();
            for( int i = 0; i < 32; i++ ) {
                // At most 31 characters are copied into the 32-character field, so at least one
                // zero ends the name; for example, "Arial" is followed by 27 zeros.
                buf.putChar( i < Math.min( 31, face.length() ) ? face.charAt( i ) : 0 );
            }
        }
    }
}

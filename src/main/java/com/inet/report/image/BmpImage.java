/*
 * Decodes a BMP file or bare device-independent bitmap held in the inherited buffer into an AWT
 * Image. decodeImage moves the idx cursor through the header, optional bit masks and palette, and
 * then the pixel rows, using the little-endian readers below. checkDataLength vets sizes before
 * any pixel array is allocated. Decoding also stores the header's resolutions, which
 * getResolutionScaleX and getResolutionScaleY turn into factors. Both data-setting paths decode at
 * once, so the resolutions are current right after construction and malformed data raises an
 * exception there.
 */
package com.inet.report.image;

import com.inet.report.ReportHelper;

import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;

/**
 * A BMP image.
 */
public class BmpImage extends EncodedImage
{

    private static final long serialVersionUID = -8230871491045063636L;

    /**
     * Resolution taken from the header; 3780 is both the default and the reference value, so an
     * image without a usable resolution has scale 1.
     */
    float                     resolutionX      = 3780f;

    float                     resolutionY      = 3780f;

    /**
     * Read cursor into buffer, shared by all read helpers; each one advances it by the bytes it
     * consumed.
     */
    int                       idx;


    /**
     * Public no-arg constructor for serialization
     */
    public BmpImage()
    {
        // nothing
    }

    /**
     * Instantiate an EncodedImage from raw data.
     *
     * @param data The raw data
     * @param off The offset
     * @param len The length
     */
    public BmpImage( byte[] data, int off, int len )
    {
        super( data, off, len );
        // The decoded image is discarded; the call runs for its effect on resolutionX and
        // resolutionY and lets malformed data throw here.
        decodeImage( 0, 0 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setData( byte[] data, int off, int len )
    {
        super.setData( data, off, len );
        decodeImage( 0, 0 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getResolutionScaleX()
    {
        // For example a header resolution of 7560 gives 3780 / 7560 = 0.5.
        return 3780f / resolutionX;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getResolutionScaleY()
    {
        return 3780f / resolutionY;
    }

    @Override
    Image decodeImage( int maxw, int maxh )
    {
        // maxw and maxh are not used; the full image is always decoded.
        idx = offset;

        // Skips the first ten header bytes to read the pixel data offset.
        idx += 10;
        int offsetData = readInt();
        // the offset of the pixel array is applied after the header, masks and palette are read;
        // a DIB from a metafile has no file header, so its pixels follow the palette
        int dataStart = -1;
        // The offset is used only when the buffer starts with the BM signature. Otherwise
        // dataStart stays -1 and seekData leaves idx where header and palette reading ended.
        if( offsetData != -1 && buffer[offset] == 'B' && buffer[offset + 1] == 'M' )
        {
            dataStart = offsetData + offset;
        }

        int size = readInt();
        // size is the info header length; fewer than 40 bytes cannot hold the fields read below.
        if( size < 40 )
        {
            throw new RuntimeException( "bmi size < 40 : " + size );
        }
        int width = readInt();
        int height = readInt();
        idx += 2;
        int bitCount = readShort();
        // Width rounded up to a multiple of four, for example 5 becomes 8; only the 8-bit case
        // uses it.
        int scanLineLength = (width / 4) * 4;
        if( (width % 4) > 0 )
        {
            scanLineLength += 4;
        }

        IndexColorModel cm = null;
        int compression = readInt();

        idx += 4;

        resolutionX = readInt();
        resolutionY = readInt();
        // Zero or negative resolutions fall back to 3780, so the scale never divides by zero.
        if( resolutionX < 0.1 )
        {
            resolutionX = 3780f;
        }
        if( resolutionY < 0.1 )
        {
            resolutionY = 3780f;
        }

        int colorCount = readInt();
        idx += 4;

        // Skips header bytes beyond the basic 40; for a 56-byte header idx moves 16 further.
        idx += size - 40;

        MemoryImageSource source = null;
        switch( bitCount )
        {
            case 32 :
            {
                int x, y;
                checkDataLength( width, height, 32 );
                seekData( dataStart );
                int[] pixels = new int[width * height];
                // Rows are stored bottom-up, so the first row read fills the last image line. Each
                // 4-byte pixel gives three colour bytes, its fourth byte is skipped, and the pixel
                // comes out opaque.
                for( y = height - 1; y >= 0; y-- )
                {
                    for( x = 0; x < width; x++ )
                    {
                        pixels[y * width + x] = readRGB24();
                        idx++;
                    }
                }
                source = new MemoryImageSource( width, height, pixels, 0, width, null );
                break;
            }

            case 24 :
            {
                // Rows of 3-byte pixels are padded to four bytes, and width % 4 equals that
                // padding: width 5 has 15 bytes and 1 pad byte, width 2 has 6 and 2.
                int pad = width % 4;
                int x, y;
                checkDataLength( width, height, 24 );
                seekData( dataStart );
                int[] pixels = new int[width * height];
                for( y = height - 1; y >= 0; y-- )
                {
                    for( x = 0; x < width; x++ )
                    {
                        pixels[y * width + x] = readRGB24();
                    }
                    idx += pad;
                }

                source = new MemoryImageSource( width, height, pixels, 0, width, null );
                break;
            }

            case 16 :
            {
                // Two-byte pixels need 2 pad bytes only for odd widths; width 3 has 6 bytes padded
                // to 8.
                int pad = (width % 2) * 2;
                int x, y;
                checkDataLength( width, height, 16 );
                int rm, gm, bm, am = 0;
                switch( compression )
                {
                    // Without compression, fixed 5-5-5 masks apply.
                    case 0 : //BI_RGB:
                        rm = 0x7C00;
                        gm = 0x03E0;
                        bm = 0x001F;
                        break;

                    case 3 : //BI_BITFIELDS:
                        // Larger headers hold the masks inside the header at byte 54 from offset,
                        // so idx jumps there. It reads three masks, plus an alpha mask when the
                        // header has at least 56 bytes, then jumps past the header. With a 40-byte
                        // header the masks follow it directly.
                        if( size > 40 )
                        {
                            idx = offset + 54;
                        }
                        rm = readInt();
                        gm = readInt();
                        bm = readInt();
                        if( size >= 56 )
                        {
                            am = readInt();
                        }
                        if( size > 40 )
                        {
                            idx = 14 + size + offset;
                        }
                        break;

                    // Any other compression gives a null image instead of an exception.
                    default :

                        ReportHelper.warn( "can not read bmp compression: " + compression );
                        return null;

                }

                // The masks pick each channel out of the packed 16-bit values, so pixels are
                // stored unpacked and the colour model separates them.
                DirectColorModel cop = new DirectColorModel( 16, rm, gm, bm, am );
                seekData( dataStart );

                int[] pixels = new int[width * height];
                for( y = height - 1; y >= 0; y-- )
                {
                    for( x = 0; x < width; x++ )
                    {
                        pixels[y * width + x] = readShort();
                    }
                    idx += pad;
                }
                source = new MemoryImageSource( width, height, cop, pixels, 0, width );

                break;
            }

            case 8 :
            {
                // The palette is read before seekData, so idx must be at the colour table right
                // after the header.
                cm = createPalette( bitCount, colorCount );

                // pad is the row width rounded up to four minus the width; width 5 gives 3.
                int pad = scanLineLength - width;
                checkDataLength( width, height, 8 );
                seekData( dataStart );
                byte[] pixels = new byte[width * height];
                int x, y;
                for( y = height - 1; y >= 0; y-- )
                {
                    for( x = 0; x < width; x++ )
                    {
                        pixels[y * width + x] = buffer[idx++];
                    }
                    idx += pad;
                }
                source = new MemoryImageSource( width, height, cm, pixels, 0, width );
                break;
            }

            case 4 :
            {
                cm = createPalette( bitCount, colorCount );
                // Each byte holds two pixels, high nibble first, and idx advances only after the
                // odd one. Pad brings the row to a multiple of four bytes. For width 9 the loop
                // consumes four bytes and pad is (16 - 9 + 1) / 2 = 4, giving 8, the first
                // multiple of four that fits five bytes of data.
                int pad = ((((width + 7) / 8) * 8) - width + 1) / 2;
                checkDataLength( width, height, 4 );
                seekData( dataStart );

                byte[] pixels = new byte[width * height];
                int x, y;
                for( y = height - 1; y >= 0; y-- )
                {
                    for( x = 0; x < width; x++ )
                    {
                        int value = buffer[idx];
                        if( (x & 1) == 0 )
                        {
                            value >>= 4;
                        }
                        else
                        {
                            idx++;
                        }
                        pixels[y * width + x] = (byte)(value & 0x0F);
                    }

                    idx += pad;
                }

                source = new MemoryImageSource( width, height, cm, pixels, 0, width );
                break;
            }
            case 1 :
            {
                cm = createPalette( bitCount, colorCount );

                byte[] pixels = new byte[width * height];
                int x, y;
                int input, offCol;
                // Bytes per row: width plus 31, shifted to bytes, then cleared of the low two
                // bits; width 10 gives 41 >> 3 = 5, masked to 4.
                int linePad = (((width + 31) >> 3) & (~3));
                checkDataLength( width, height, 1 );
                seekData( dataStart );

                // off marks the start of the current row, so each row begins exactly linePad bytes
                // after the previous one, whatever the inner loop read.
                int off = idx;
                for( y = height - 1; y >= 0; y-- )
                {
                    for( x = 0; x < width; x += 8 )
                    {
                        input = buffer[idx];
                        // A row's last byte may be only partly used: i stops at width - x, and
                        // bits are taken from the most significant one.
                        for( int i = 0; i < 8 && i < width - x; i++ )
                        {
                            offCol = (input >> (7 - i)) & 0x1;
                            pixels[y * width + x + i] = (byte)(offCol);
                        }
                        idx++;
                    }
                    off += linePad;
                    idx = off;
                }

                source = new MemoryImageSource( width, height, cm, pixels, 0, width );
                break;
            }

            default :
                ReportHelper.info( "Invalid BMP Bpp=" + bitCount );
                return null;
        }
        // AWT produces the image asynchronously, so MediaTracker waits for it. An interrupt
        // returns the possibly incomplete image, and a load error is logged and gives null.
        Image img = Toolkit.getDefaultToolkit().createImage( source );
        MediaTracker mt = new MediaTracker( DecoderFactory.getRenderComponent() );
        mt.addImage( img, 0 );
        try
        {
            mt.waitForAll();
        }
        catch( InterruptedException e )
        {
            return img;
        }
        if( mt.isErrorAny() )
        {
            ReportHelper.info( "err: " + mt.statusID( 0, false ) );
            img = null;
        }
        return img;
    }

    private int readInt()
    {
        // Little-endian, lowest byte first. The top byte is not masked, so its sign carries into
        // the result: bytes FF FF FF FF give -1.
        int toRet = ((buffer[idx] & 0xFF) + ((buffer[idx + 1] & 0xFF) << 8) + ((buffer[idx + 2] & 0xFF) << 16) + ((buffer[idx + 3]) << 24));
        idx += 4;
        return toRet;
    }

    private int readShort()
    {
        // Little-endian; the high byte is sign-extended, so values of 0x8000 and above come back
        // negative.
        int toRet = ((buffer[idx] & 0xFF) + ((buffer[idx + 1]) << 8));
        idx += 2;
        return toRet;
    }

    private int readRGB24()
    {
        // Reads blue, green and red in that order and returns an opaque ARGB value; bytes 10 20 30
        // give 0xFF302010.
        int toRet = 0xFF000000 | (buffer[idx] & 0xFF) | ((buffer[idx + 1] & 0xFF) << 8) | ((buffer[idx + 2] & 0xFF) << 16);
        idx += 3;
        return toRet;
    }

    private void checkDataLength( int width, int height, int bitCount )
    {
        // Bytes per row before padding, rounded up: width 10 at 24 bits needs (240 + 7) / 8 = 30,
        // so height 5 needs 150. The total is compared against the whole buffer length. Negative
        // sizes and pixel counts beyond int range are rejected before allocation.
        long lineBytes = ((long)width * bitCount + 7) / 8;
        if( width < 0 || height < 0 || (long)width * height > Integer.MAX_VALUE || lineBytes * height > buffer.length )
        {
            throw new RuntimeException( "invalid image data length" );
        }
    }

    private IndexColorModel createPalette( int bpp, int colorCount )
    {
        // A count of 0 means the full palette for the bit depth, for example 256 entries at 8
        // bits.
        if( colorCount == 0 )
        {
            colorCount = 1 << bpp;
        }
        if( colorCount < 0 || (long)colorCount * 4 > buffer.length )
        {
            throw new RuntimeException( "invalid image data length" );
        }
        byte[] cmap = new byte[colorCount * 4];
        // Entries are stored as blue, green, red, unused; they are reordered to red, green, blue
        // and given full alpha, since -1 is 0xFF.
        for( int i = 0; i < colorCount; i++ )
        {
            cmap[4 * i + 2] = buffer[idx++];
            cmap[4 * i + 1] = buffer[idx++];
            cmap[4 * i + 0] = buffer[idx++];
            cmap[4 * i + 3] = -1;
            idx++;
        }
        return new IndexColorModel( bpp, colorCount, cmap, 0, true );
    }

    private void seekData( int dataStart )
    {
        // -1 means no usable data offset, and idx then stays where earlier reading stopped.
        if( dataStart != -1 )
        {
            idx = dataStart;
        }
    }

    private void skipPixels( int bpp, int pixels )
    {
        idx += pixels * 4;
    }
}

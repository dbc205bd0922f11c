/*
 * Decodes a tagged binary font record into a FontSpec. read stores the bytes and runs the
 * inherited parse, which hands each tag to readTag. Tags 52 and 53 fill the numeric id and fit
 * fields, and tag 54 carries TrueType font bytes, optionally zlib-compressed, that become a
 * java.awt.Font. The result field is shared between read and readTag, so one reader instance
 * handles one record at a time.
 */
package com.inet.viewer;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import com.inet.viewer.messages.Messages;
import java.io.ByteArrayOutputStream;

public class FontRecordReader extends BinaryResponse
{

    private FontSpec result;

    /* (non-Javadoc)
    * @see com.inet.viewer.BinaryResponse#readTag(int)
    */
    @Override
    protected boolean readTag( int tag )
    {
        switch( tag )
        {
            case 52:
                result.id = readInt();
                break;

            case 53:
                result.fit = readInt();
                break;

            case 54:
                boolean compressed = false;
                // A compressed flag precedes the bytes only from format version 2.1 on; older data
                // is always read as uncompressed.
                if( getVersion() >= 2.1 )
                {
                    compressed = readBoolean();
                }
                byte[] data = readByteArray();

                ByteArrayInputStream in = new ByteArrayInputStream( data );
                // Compressed data is fully inflated into memory before the font is created.
                if( compressed )
                {
                    in = new ByteArrayInputStream( inflate( in ) );
                }
                try
                {
                    result.font = Font.createFont( Font.TRUETYPE_FONT, in );
                }
                catch( FontFormatException e )
                {
                    // Both failure kinds become a ReportException naming the font id, which is
                    // whatever tag 52 set before this tag.
                    throw new ReportException( Messages.getMsg( "error.font.could_not_create_font" ) + " " + result.id, e );
                }
                catch( IOException e )
                {
                    throw new ReportException( Messages.getMsg( "error.font.could_not_create_font" ) + " " + result.id, e );
                }
                break;
        }
        // Every tag, handled or not, is also passed to the base reader, whose result is returned.
        return super.readTag( tag );
    }

    public FontSpec read( byte[] data )
    {
        result = new FontSpec();
        this.data = data;
        parse();
        // Without a usable font tag, the record falls back to plain SansSerif at size 150.
        if( result.font == null )
        {
            // fall back to a default font
            result.font = new Font( "SansSerif", Font.PLAIN, 150 );
        }
        return result;
    }

    private static byte[] inflate( ByteArrayInputStream zipped )
    {
        Inflater inf = new Inflater();
        // Reads in 80-byte chunks until the end of the stream.
        byte[] buffer = new byte[80];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            InflaterInputStream in = new InflaterInputStream( zipped, inf );
            int bytesRead = 0;
            while( ( bytesRead = in.read( buffer ) ) != -1 )
            {
                out.write( buffer, 0, bytesRead );
            }
            in.close();
        }
        catch( Throwable t )
        {
            // Any failure is logged, and the bytes inflated so far are returned, which may be
            // empty or partial.
            Log2.printStackTrace( t );
        }
        try
        {
            return out.toByteArray();
        }
        finally
        {
            try
            {
                out.close();
            }
            catch( IOException e )
            {
                // ignored
            }
        }
    }
}

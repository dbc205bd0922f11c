/*
 * Resolves a font from a name, style bits and size. When FontAliases maps the name's key to a
 * file, the TrueType font is loaded from that file; otherwise a system font of that name is built.
 * Both paths share one cache, and the cache work runs under a lock on it, so each key is loaded
 * once.
 */
package com.inet.report.config.font.loader;

import com.inet.report.ReportHelper;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FontLoader
{

    private static final Map<String, Font> fontCache = new ConcurrentHashMap<>(128);

    // marks font files that could not be loaded
    private static final Font nullFont = new Font( "NULL", Font.PLAIN, 0 );

    public static Font getFont( String name, int styleFlag, int sizeFlag )
    {
        String fontKey = FontNames.getFontKey( name, styleFlag );
        // Only the two low bits, for plain, bold and italic, are kept.
        int style = styleFlag & 0x3;
        Font font = null;
        String fontAlias = FontAliases.getAlias( fontKey );
        synchronized( fontCache )
        {
            if( fontAlias != null )
            {
                // The key includes the size and the file path, so a different size or a changed
                // alias gets its own entry.
                String key = fontKey + '~' + sizeFlag + '~' + fontAlias;
                font = fontCache.get( key );
                // Loads only when there is no entry; a nullFont entry from an earlier failure
                // skips the file.
                if( font != nullFont && font == null )
                {
                    InputStream is = null;
                    try
                    {
                        is = new FileInputStream( fontAlias );
                        font = Font.createFont( Font.TRUETYPE_FONT, is );
                        if( font != null )
                        {
                            // createFont yields a 1-point plain font, so the size and then the
                            // style are derived from it.
                            font = font.deriveFont( (float)sizeFlag );
                            font = font.deriveFont( style );
                            fontCache.put( key, font );
                        }
                    }
                    catch( FontFormatException | IOException e )
                    {
                        ReportHelper.warn( e );
                        // Caching the marker stops later calls from retrying a broken file.
                        fontCache.put( key, nullFont );
                    }
                    finally
                    {
                        if( is != null )
                        {
                            try
                            {
                                is.close();
                            }
                            catch( Exception e )
                            {
                            }
                        }
                    }
                }
                // A failed file leaves font null, so the system font below is used instead.
                if( font == nullFont )
                {
                    font = null;
                }
            }

            // fall back to a system font, cached by name, style and size
            if( font == null )
            {
                // The key is the name plus the style and the size, each as one char; e.g. Arial,
                // style 1, size 12 gives Arial followed by chars 1 and 12.
                StringBuffer sb = new StringBuffer( name );
                sb.append( (char)style );
                sb.append( (char)sizeFlag );
                String key = sb.toString();
                font = fontCache.get( key );
                if( font == null )
                {
                    font = new Font( name, style, sizeFlag );
                    fontCache.put( key, font );
                }
            }
        }
        return font;
    }

}

package com.inet.report.config.font;

import com.inet.report.config.font.loader.FontNames;
import com.inet.report.config.font2.ConfiguredFont;
import com.inet.report.config.font2.FontFactory;
import com.inet.report.config.font2.FontRegistry;
import com.inet.report.config.font2.FontPool;
import com.inet.report.config.font2.TrueTypeSubsetWriter;

import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

/**
 * Cache for all fonts.
 * <p>
 * 
 */
public class FontCache
{
    private Map<String, TrueTypeSubsetWriter> entries = new HashMap<String, TrueTypeSubsetWriter>();

    /**
     * Return the font from the cache.
     * 
     * @param family id for the font.
     * @param fontAttribute Font attribute values.
     * @param collector the collector for the characters to export.
     * @return the font or <code>null</code> if no font was found
     */
    public TrueTypeSubsetWriter getFont( String family, int fontAttribute, FontNameProvider collector )
    {
        // Only the bold and italic bits are kept, so other style bits share one cache entry.
        fontAttribute = fontAttribute & ( Font.BOLD | Font.ITALIC );
        String key = FontNames.getFontKey( family, fontAttribute );
        TrueTypeSubsetWriter ttfSubset = entries.get( key );
        // The locator with fallback is tried first, then the pool. When neither finds a font,
        // nothing is cached and null is returned, so the lookup repeats on every call.
        if( ttfSubset == null )
        {
            // collect the font data
            FontFactory fontFactory = FontRegistry.findFontWithFallback( family, fontAttribute );

            if( fontFactory == null )
            {
                fontFactory = FontPool.findFont( family, fontAttribute );
            }

            if( fontFactory != null )
            {
                // The font is created with the first caller's collector. Later calls for the same
                // key get this same writer whatever collector they pass.
                ConfiguredFont font = fontFactory.createFont( collector );
                ttfSubset = new TrueTypeSubsetWriter( font );
                entries.put( key, ttfSubset );
            }
        }
        return ttfSubset;
    }
}

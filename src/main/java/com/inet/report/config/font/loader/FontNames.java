/*
 * Builds the lowercased lookup keys for fonts: the name followed by a style digit. For bold or
 * italic requests, localized bold and italic words are cut out of the name and their bits are
 * merged into the digit, so a styled face name and a family name with a style flag can give the
 * same key. Styled results are cached per name and style.
 */
package com.inet.report.config.font.loader;

import java.awt.Font;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

public class FontNames
{

    /**
     * Row 0 holds bold words and row 1 italic words; the row index plus one is the style bit each
     * row adds. Matching is case-sensitive and follows the list order.
     */
    private static final String[][] styleKeywords = {
                                                      {
                                                        "Bold",
                                                        "Fett",
                                                        "Negreta",
                                                        "fed",
                                                        " Negrita",
                                                        "Lihavoitu",
                                                        "Gras",
                                                      },
                                                      {
                                                        "Italic",
                                                        "Cursiva",
                                                        "kurz\u00edva",
                                                        "kursiv",
                                                        "Kursiv",
                                                        "Kursivoitu",
                                                        "Italique",
                                                        "Corsivo",
                                                      } };

    private static ConcurrentHashMap<String, String> keyCache = new ConcurrentHashMap<String, String>();

    public static String getFontKey( String name, int style )
    {
        int fontStype = style & 0x3;

        String styleKey = name + fontStype;
        // Plain keys skip stripping and caching; e.g. Arial Bold with style 0 gives arial bold0.
        if( fontStype == Font.PLAIN )
        {
            return styleKey.toLowerCase();
        }

        String fontKey = keyCache.get( styleKey );
        if( fontKey != null )
        {
            return fontKey;
        }

        fontKey = stripStyleKeywords( name, fontStype );
        keyCache.put( styleKey, fontKey );
        return fontKey;
    }

    // removes the first bold and italic word of the name and adds their style bits to the key
    private static String stripStyleKeywords( @Nonnull String spec, int style )
    {
        int keywordDesignation = 0;
        for( int j = 0; j < styleKeywords.length; j++ )
        {
            int lastIndex = -1;
            int keywordEnd = -1;
            int pos = -1;
            for( int i = 0; i < styleKeywords[j].length; i++ )
            {
                pos = spec.indexOf( styleKeywords[j][i] );
                if( pos != -1 )
                {
                    lastIndex = pos;
                    keywordEnd = lastIndex + styleKeywords[j][i].length();
                    break;
                }
            }
            if( lastIndex != -1 )
            {
                // Example: Arial Bold Italic with style 1 first loses Bold, giving ArialItalic
                // (bit 1), then loses Italic, giving Arial (bit 2); 1 | 3 makes the key arial3.
                keywordDesignation = keywordDesignation + j + 1;
                // Only the first occurrence is removed, and both halves are trimmed and joined
                // without a space.
                spec = spec.substring( 0, lastIndex ).trim() + spec.substring( keywordEnd ).trim();
            }
        }

        style = style | keywordDesignation;
        return ( spec + style ).toLowerCase();
    }

}

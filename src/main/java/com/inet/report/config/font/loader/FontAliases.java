/*
 * Keeps a static map from font keys to font file paths. FontLoader reads it to find the file for a
 * requested font, and FontRegistry copies entries so that styled keys point at the plain key's
 * file.
 */
package com.inet.report.config.font.loader;

import java.util.HashMap;

import javax.annotation.Nonnull;

public class FontAliases
{

    /**
     * Null until refresh runs, so refresh must come before any get, put or copy.
     */
    private static HashMap<String, String> aliases;

    static void copyAlias( String destination, String source )
    {
        String sourceAlias = aliases.get( source );
        // A source with no alias maps the destination to null.
        aliases.put( destination, sourceAlias );
    }

    static String getAlias( String key )
    {
        return aliases.get( key );
    }

    static void refresh()
    {
        aliases = new HashMap<>();
    }

    public static void putAlias( @Nonnull String key, @Nonnull String fontPath )
    {
        aliases.put( key, fontPath );
    }


}

package com.inet.report.font;

import java.util.HashMap;

/**
 * Cache of fonts, looked up by name, style and size and optionally by an additional font id.
 */
public class FontStore {

    private final HashMap<String, BaseFont2> fonts = new HashMap<String, BaseFont2>();

    /**
     * Finds a cached font.
     *
     * @param name the font name
     * @param style the style flags
     * @param size the font size
     * @return the cached font or null
     */
    public BaseFont2 lookup( String name, int style, int size ) {
        return fonts.get( key( name, style & 3, size, 0 ) );
    }

    /**
     * Finds a cached font with an additional font id.
     *
     * @param name the font name
     * @param style the style flags
     * @param size the font size
     * @param fontId the additional font id
     * @return the cached font or null
     */
    public BaseFont2 lookup( String name, int style, int size, long fontId ) {
        return fonts.get( key( name, style & 3, size, fontId ) );
    }

    /**
     * Adds a font to the cache. Fonts with an additional id are stored under it, a null font is ignored.
     *
     * @param font the font
     */
    public void put( BaseFont2 font ) {
        if( font != null ) {
            long id = font instanceof BaseFont ? ((BaseFont)font).getFontId() : 0;
            fonts.put( key( font.getName(), font.getStyle(), font.getSize(), id ), font );
        }
    }

    private static String key( String name, int style, int size, long fontId ) {
        return name + '\u0000' + style + '\u0000' + size + '\u0000' + fontId;
    }
}

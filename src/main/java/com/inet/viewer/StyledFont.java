package com.inet.viewer;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.Map;

/**
 * Allows font styles like strike trough and underline to be accessible.
 */
class StyledFont {

    private Font font;

    private Map attributes;

    /**
     * create a font from a font and a style attribute map.
     * @param font base font
     * @param attributes the style attributes
     */
    StyledFont( Font font, Map attributes ) {
        this.attributes = attributes;
        this.font = font.deriveFont( attributes );
    }

    /**
     * create a font from a style attribute map. A Font derived of this
     * map may not show the correct underline and strike through support.
     * In this case use a font created form {@link #StyledFont(Font, Map)}
     * @param attributes the style attributes
     */
    StyledFont( Map attributes ) {
        this.attributes = attributes;
        // Copies the map so the caller's map, kept as the attributes, keeps its underline and
        // strikethrough entries while the font is built without them.
        Map map = new HashMap<>( attributes );
        map.remove( TextAttribute.UNDERLINE );
        map.remove( TextAttribute.STRIKETHROUGH );
        // Only the copy without UNDERLINE and STRIKETHROUGH goes into the font; getAttributes
        // still returns the full map.
        this.font = new Font( map );
    }

    /**
     * @return the Font
     */
    Font getFont() {
        return font;
    }

    /**
     * @return the Attributes
     */
    Map getAttributes() {

        return attributes;
    }
}

// Stand-in for the platform's class com.inet.cache.font.SerializableDerivedFont (the maker's platform is not served by any registry).
package com.inet.cache.font;

import java.awt.Font;
import java.text.AttributedCharacterIterator.Attribute;
import java.util.HashMap;
import java.util.Map;

/**
 * A font derived from a {@link SerializableGeneralFont}. It is stored as the key of the general font and the
 * attributes.
 */
public class SerializableDerivedFont extends Font {

    private final transient SerializableGeneralFont generalFont;

    private final transient Map<Attribute, Object> attributes;

    /**
     * Derive the font.
     * @param generalFont the font to derive from
     * @param attributes the attributes of this font
     */
    SerializableDerivedFont( SerializableGeneralFont generalFont, Map<? extends Attribute, ?> attributes ) {
        super( generalFont.deriveFont( attributes ) );
        this.generalFont = generalFont;
        this.attributes = new HashMap<>( attributes );
    }

    /**
     * @return the data to store this font with
     */
    public SerializableDerivedFontData getDerivedFontData() {
        return new SerializableDerivedFontData( generalFont.getPersistenceKey(), attributes );
    }

    /**
     * @return the data of the font file of the general font
     */
    public byte[] getGeneralFontData() {
        return generalFont.getFontData();
    }
}

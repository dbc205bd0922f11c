package com.inet.pdfc.plugin.interfaces;

import com.inet.annotations.InternalApi;

import java.awt.Font;
import java.util.Map;

/**
 * Extension that is told about each font that a document parser creates from an embedded font.
 */
@InternalApi
public interface DocumentFontListener {

    /**
     * Called when a font was created.
     * @param font the created font
     * @param fontData the data of the font file
     * @param cmap the mapping of the characters of the font to their unicode characters
     */
    public void fontGenerated( Font font, byte[] fontData, Map<Character, char[]> cmap );
}

// Stand-in for the HTML engine of the maker's platform (no registry serves it): the source of the fonts of the HTML views.
package com.inet.html;

import java.awt.Font;

/**
 * Supplies the fonts that the HTML views measure and paint text with.
 */
public interface InetHtmlFontFactory {

    /**
     * @param family the font family
     * @param style the style, a combination of Font.BOLD and Font.ITALIC
     * @param size the size in points
     * @param text the text that is written with the font, or null
     * @return the font
     */
    Font getFont( String family, int style, int size, String text );

    /**
     * @param family the font family
     * @param style the style, a combination of Font.BOLD and Font.ITALIC
     * @param size the size in points
     * @param text the text that is written with the font, or null
     * @return the font
     */
    Font getFont( String family, int style, float size, String text );

    /**
     * @return true if the font depends on the text
     */
    boolean requiresText();
}

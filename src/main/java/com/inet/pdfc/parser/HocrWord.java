/*
 * A recognized hOCR word with its text and font. The constructor is package-private, so only the
 * parser package creates words, and HocrReader sets the area afterwards.
 */
package com.inet.pdfc.parser;

import com.inet.annotations.InternalApi;

import java.awt.Font;

/**
 * A recognized word of a hOCR html file. The font size is in pixels of the recognized image.
 */
@InternalApi
public class HocrWord extends HocrObject {

    private final String text;

    private final Font font;

    /**
     * @param text the text, null if the word has none
     * @param font the font with its size in pixels
     */
    HocrWord( String text, Font font ) {
        this.text = text;
        this.font = font;
    }

    /**
     * @return the text, null if the word has none
     */
    public String getText() {
        return text;
    }

    /**
     * @return the font, its size is in pixels
     */
    public Font getFont() {
        return font;
    }

    @Override
    public String toString() {
        // Shows the text, the box and the integer font size; a null text prints as "null".
        return text + " " + getArea() + " " + font.getSize();
    }
}

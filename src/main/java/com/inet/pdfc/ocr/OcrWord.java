/*
 * Holds one word read by OCR with its area, display font, text and confidence. All fields are
 * final, but the area Rectangle is stored exactly as given.
 */
package com.inet.pdfc.ocr;

import com.inet.annotations.InternalApi;

import java.awt.Font;
import java.awt.Rectangle;

/**
 * A word read by OCR.
 */
@InternalApi
public class OcrWord
{
    private final Rectangle area;

    private final Font font;

    private final String text;

    private final double confidence;

    /**
     * Create a word.
     * @param area the area of the word; it can be changed through {@link #getArea()}
     * @param font the font to show the word with
     * @param text the text
     * @param confidence how sure the engine is, 0 to 100
     */
    public OcrWord( Rectangle area, Font font, String text, double confidence )
    {
        this.area = area;
        this.font = font;
        this.text = text;
        this.confidence = confidence;
    }

    /** @return the area of the word */
    public Rectangle getArea()
    {
        // Every call returns the same Rectangle that was passed to the constructor, so a change
        // made through it moves the word for every holder.
        return area;
    }

    /** @return the font to show the word with */
    public Font getFont()
    {
        return font;
    }

    /** @return the text */
    public String getText()
    {
        return text;
    }

    /** @return how sure the engine is, 0 to 100 */
    public double getConfidence()
    {
        return confidence;
    }
}

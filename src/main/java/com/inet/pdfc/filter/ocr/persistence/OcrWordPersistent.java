package com.inet.pdfc.filter.ocr.persistence;

import com.inet.annotations.JsonData;
import com.inet.pdfc.ocr.OcrWord;

import java.awt.Rectangle;

/**
 * This is a persistent representation of {@link OcrWord}.
 */
@JsonData
public class OcrWordPersistent
{

    private Rectangle area;

    private String text;

    private double confidence;

    /**
     * Not a font itself but an index into the fonts list of the OcrPageData that holds this word.
     */
    private int fontID;

    /**
     * Creates an OcrWordData from an {@link OcrWord}.
     *
     * @param ocrWord source for conversion
     * @param fontId  id for the used font of the word
     */
    public OcrWordPersistent( OcrWord ocrWord, int fontId )
    {
        // Stored unchecked; the caller must pass the index the word's font has in the owning page.
        this.fontID = fontId;
        this.area = ocrWord.getArea();
        this.text = ocrWord.getText();
        this.confidence = ocrWord.getConfidence();
    }

    /**
     * Creates an empty ocrWordData (needed for serialization)
     */
    public OcrWordPersistent()
    {
    }

    /**
     * @return the area
     */
    public Rectangle getArea()
    {
        return area;
    }

    /**
     * @return the text
     */
    public String getText()
    {
        return text;
    }

    /**
     * @return the confidence
     */
    public double getConfidence()
    {
        return confidence;
    }

    /**
     * @return the id of the used font from the enclosing pageData-Object.
     */
    public int getFontID()
    {
        return fontID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        // Shows the font ID rather than the font, since this object holds no Font.
        return "OcrWord{" +
               "area=" + area +
               ", font=" + fontID +
               ", text='" + text + '\'' +
               ", confidence=" + confidence +
               '}';
    }
}

// Stand-in for the PDF library's class com.sun.pdfview.font.PDFGlyph; the glyph comes from Apache PDFBox.
package com.sun.pdfview.font;

import java.awt.Shape;
import java.awt.geom.Point2D;

/**
 * A glyph of a font, for a font size of 1.
 */
public class PDFGlyph
{
    private final char c;

    private final Shape shape;

    private final Point2D advance;

    PDFGlyph( char c, Shape shape, Point2D advance )
    {
        this.c = c;
        this.shape = shape;
        this.advance = advance;
    }

    /**
     * @return the Unicode character of the glyph, or its character code if it has none
     */
    public char getChar()
    {
        return c;
    }

    /**
     * @return the outline in text space
     */
    public Shape getShape()
    {
        return shape;
    }

    /**
     * @return the advance in text space
     */
    public Point2D getAdvance()
    {
        return advance;
    }
}

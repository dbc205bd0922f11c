// Stand-in for the PDF library's class com.sun.pdfview.font.Type0Font; it wraps a font that Apache PDFBox has read.
package com.sun.pdfview.font;

import org.apache.pdfbox.pdmodel.font.PDType0Font;

/**
 * A composite font with its descendant CID font.
 */
public class Type0Font extends PDFFont
{
    private final PDFFont descendant;

    Type0Font( PDType0Font font, FontGenerationListener listener )
    {
        super( font, listener );
        descendant = new OutlineFont( font.getDescendantFont(), null );
    }

    /**
     * @return the number of descendant fonts, always 1
     */
    public int getDescendantCount()
    {
        return 1;
    }

    /**
     * @param index 0
     * @return the descendant font
     */
    public PDFFont getDescendantFont( int index )
    {
        return descendant;
    }
}

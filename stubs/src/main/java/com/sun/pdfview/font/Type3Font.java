// Stand-in for the PDF library's class com.sun.pdfview.font.Type3Font; it wraps a font that Apache PDFBox has read.
package com.sun.pdfview.font;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType3Font;

/**
 * A font whose glyphs are content streams.
 */
public class Type3Font extends PDFFont
{
    Type3Font( PDType3Font font, FontGenerationListener listener )
    {
        super( font, listener );
    }

    /**
     * @return the top of the font bounding box in text space for a font size of 1
     */
    public double getBaseAscend()
    {
        PDType3Font font = (PDType3Font)getFont();
        PDRectangle box = font.getFontBBox();
        return box == null ? 0 : box.getUpperRightY() * font.getFontMatrix().getScaleY();
    }
}

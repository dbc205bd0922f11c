// Stand-in for the PDF library's class com.sun.pdfview.font.OutlineFont; it wraps a font that Apache PDFBox has read.
package com.sun.pdfview.font;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.font.PDFontLike;

/**
 * A font with glyph outlines: Type 1, TrueType, or a CID font.
 */
public class OutlineFont extends PDFFont
{
    OutlineFont( PDFontLike font, FontGenerationListener listener )
    {
        super( font, listener );
    }

    /**
     * @return the ascent for a font size of 1
     */
    public float getAscent()
    {
        PDFontDescriptor fd = getFont().getFontDescriptor();
        if( fd != null && fd.getAscent() != 0 )
        {
            return fd.getAscent() / 1000f;
        }
        try
        {
            return getFont().getBoundingBox().getUpperRightY() / 1000f;
        }
        catch( IOException ex )
        {
            return 0;
        }
    }
}

// Stand-in for the PDF library's class com.sun.pdfview.font.PDFFontDescriptor; it wraps a descriptor that Apache PDFBox has read.
package com.sun.pdfview.font;

import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;

/**
 * The font descriptor of a font.
 */
public class PDFFontDescriptor
{
    private final PDFontDescriptor descriptor;

    PDFFontDescriptor( PDFontDescriptor descriptor )
    {
        this.descriptor = descriptor;
    }

    /**
     * @return the PostScript name
     */
    public String getFontName()
    {
        return descriptor.getFontName();
    }

    /**
     * @return the family name; the PostScript name where the descriptor has no family
     */
    public String getFontFamilyName()
    {
        String family = descriptor.getFontFamily();
        return family != null ? family : descriptor.getFontName();
    }
}

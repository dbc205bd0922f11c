// Stand-in for the PDF library's class com.sun.pdfview.font.PDFFontToUnicodeMap; the ToUnicode map is read by Apache PDFBox.
package com.sun.pdfview.font;

import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;

/**
 * The ToUnicode map of a font.
 */
public class PDFFontToUnicodeMap
{
    private final PDFont font;

    PDFFontToUnicodeMap( PDFont font )
    {
        this.font = font;
    }

    /**
     * @param c a Unicode character
     * @return the first character code that maps to it, or -1
     */
    public int findGlyphCode( char c )
    {
        String s = String.valueOf( c );
        int max = font instanceof PDType0Font ? 0xFFFF : 0xFF;
        for( int code = 0; code <= max; code++ )
        {
            if( s.equals( font.toUnicode( code ) ) )
            {
                return code;
            }
        }
        return -1;
    }
}

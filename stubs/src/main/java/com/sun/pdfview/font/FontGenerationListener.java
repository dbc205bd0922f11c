// Stand-in for the PDF library's interface com.sun.pdfview.font.FontGenerationListener; the fonts are read by Apache PDFBox.
package com.sun.pdfview.font;

import java.awt.Font;
import java.util.Map;

/**
 * Learns of each AWT font made from a font embedded in a PDF file.
 */
public interface FontGenerationListener
{
    /**
     * @param font the new font
     * @param fontData the font file it was made from
     * @param cmap the characters of the file for each character code of the font
     */
    void fontGenerated( Font font, byte[] fontData, Map<Character, char[]> cmap );
}

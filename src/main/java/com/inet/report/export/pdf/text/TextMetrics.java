/*
 * Multiplies a char count by the width of a space in the font, giving the width that many blanks
 * take.
 */
package com.inet.report.export.pdf.text;

import com.inet.report.font.FontKey;

/**
 * Converts counts of chars into widths of a font.
 */
public class TextMetrics {

    /**
     * @param count the number of chars
     * @param font the font
     * @return the width of that many spaces in the font, in TWIPs
     */
    public static int toFontUnits( int count, FontKey font ) {
        // Example: 4 chars in a font whose space is 60 wide give 240.
        return count * font.getFont().charWidth( ' ' );
    }
}

package com.inet.report.config.font;

import java.util.Arrays;

import javax.annotation.Nullable;

import com.inet.lib.collections.IntList;
import com.inet.report.config.font2.ConfiguredFont;
import com.inet.report.config.font2.FontFactory;
import com.inet.report.config.font2.FontRegistry;

/**
 * Keep track of the EUDC font (end user defined characters).
 *
 */
public class EudcFonts {

    /**
     * Both stay null until load finds an EUDC font and, for the char table, at least one char it
     * can display.
     */
    private static ConfiguredFont eudcFont;
    private static char[] eudcChars;

    /**
     * Unicode ranges that are checked against the EUDC font
     */
    private enum EudcRange {
        /**
         * Private Use Area of the Basic Multilingual Plane
         */
        PUA_P1(0xE000, 0xF8FF),

        /**
         * Code page 950 range
         */
        CP_950(0x8140, 0x8DFF),
        
        ;

        private final int start;
        private final int end;

        private EudcRange( int start, int end )
        {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Load the EUDC font.
     */
    static void load() {
        FontFactory font = FontRegistry.findFontWithFallback( "EUDC", 0 );
        if( font != null ) {
            eudcFont = font.createFont( null );
            // build array with all chars that could be potentially supported by the EUDC Font
            IntList list = new IntList();
            for( EudcRange range : EudcRange.values() ) {
                // Every code point in both ranges is tested: 6400 in PUA_P1 plus 3264 in CP_950,
                // 9664 canDisplay calls per load.
                for( int c = range.start; c <= range.end; ++c ) {
                    if( eudcFont.canDisplay( (char)c ) ) {
                        list.addElement( c );
                    }
                }
            }
            int[] eudcCharsInt = list.toArray();
            // If no char is displayable, eudcChars is not assigned, and it stays null on a first
            // load, so isEudcChar gives false.
            if( eudcCharsInt != null && eudcCharsInt.length > 0 ) {
                eudcChars = new char[eudcCharsInt.length];
                for( int i = 0; i < eudcCharsInt.length; i++ ) {
                    eudcChars[i] = (char)eudcCharsInt[i];
                }
                Arrays.sort( eudcChars );
            }
        }
    }

    /**
     * Check if the char is supported by the EUDC font.
     * 
     * @param c the char to test
     * @return returns true if the EUDC font supports this char and it can be used.
     */
    public static boolean isEudcChar( char c )
    {
        if( eudcChars == null ) {
            return false;
        }

        return Arrays.binarySearch( eudcChars, c ) >= 0;
    }

    /**
     * Gets the configured EUDC font.
     * The EUDC font is mapped to the font family name "EUDC" in the 
     * font configuration.<br/>
     * Use {@link #isAvailable()} to test if this font is available (available = not null).
     * 
     * @return the EUDC font.
     */
    @Nullable
    public static ConfiguredFont getEudcFont()
    {
        return eudcFont;
    }

    /**
     * @param c character to get width for
     * @param size the font size
     * @return the scaled character width
     */
    public static int scaledCharWidth( char c, int size )
    {
        // Rounds to the nearest integer. Example: width 600 at size 12 gives (7200 + 500) / 1000 =
        // 7. Needs isAvailable() first, because eudcFont is used without a null check.
        return (eudcFont.charWidth( c ) * size + 500) / 1000;
    }

    /**
     * @return {@code false} if EUDC font is missing or cannot be loaded
     */
    public static boolean isAvailable()
    {
        return eudcFont != null;
    }
}

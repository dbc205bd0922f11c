/*
 * Runs java.text.Bidi over a text once, in the constructor, and keeps one embedding level per char
 * for callers to read. A static helper mirrors paired chars such as brackets through ICU, for use
 * in right-to-left runs.
 */
package com.inet.report.font;

import com.ibm.icu.lang.UCharacter;

import java.text.Bidi;

/**
 * The embedding levels of the chars of a text after the Unicode bidirectional algorithm.
 */
public class BidiLevels {

    private final byte[] levels;

    /**
     * Runs the bidirectional algorithm.
     *
     * @param text the text
     * @param paragraphLevel the level of the paragraph: 0 left to right, 1 right to left, -1 from the first strong char
     */
    public BidiLevels( String text, byte paragraphLevel ) {
        // A negative level lets the first strong char decide, with left to right if there is none;
        // otherwise only the lowest bit counts, so 2 gives left to right and 3 right to left.
        int flags = paragraphLevel < 0 ? Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT
                        : (paragraphLevel & 1) != 0 ? Bidi.DIRECTION_RIGHT_TO_LEFT : Bidi.DIRECTION_LEFT_TO_RIGHT;
        Bidi bidi = new Bidi( text, flags );
        // One entry per UTF-16 char, so a surrogate pair gets two levels.
        levels = new byte[text.length()];
        for( int i = 0; i < levels.length; i++ ) {
            levels[i] = (byte)bidi.getLevelAt( i );
        }
    }

    /**
     * @return one level per char of the text
     */
    public byte[] getLevels() {
        // The array itself is returned, so a caller that changes it changes these levels.
        return levels;
    }

    /**
     * @param ch a char
     * @return the mirrored char, for example ')' for '(', or the char itself
     */
    public static char mirror( char ch ) {
        // getMirror returns a code point, which is cast back to a char here.
        return (char)UCharacter.getMirror( ch );
    }
}

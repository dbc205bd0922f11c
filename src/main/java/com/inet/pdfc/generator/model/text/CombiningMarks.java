/*
 * Tells whether a character can join the letter in front of it, either as a non-spacing mark or as
 * one of the spacing accents listed in PAIRS. It also maps those accents to their combining form
 * by a linear search through the pairs.
 */
package com.inet.pdfc.generator.model.text;

/**
 * Maps the spacing forms of accents, which some fonts draw as characters of their own, to the combining marks that
 * join with the letter before them.
 */
class CombiningMarks
{
    /**
     * Pairs of a spacing accent and its combining mark.
     */
    private static final String[] PAIRS = { "`\u0300", "\u00B4\u0301", "\u02C6\u0302", "^\u0302", "\u02DC\u0303", "~\u0303",
        "\u00AF\u0304", "\u02D8\u0306", "\u02D9\u0307", "\u00A8\u0308", "\u02DA\u030A", "\u02DD\u030B", "\u02C7\u030C",
        "\u00B8\u0327", "\u02DB\u0328" };

    /**
     * Whether the character is a combining mark or the spacing form of one.
     * @param c the character
     * @return true if it can combine with the letter before it
     */
    static boolean isCombining( char c )
    {
        // getCombining returns its argument unchanged for anything not in PAIRS, so a different
        // result means c is a listed spacing accent. Example: '~' maps to another character and so
        // counts as combining.
        return Character.getType( c ) == Character.NON_SPACING_MARK || getCombining( c ) != c;
    }

    /**
     * Returns the combining mark of a spacing accent.
     * @param c the character
     * @return the combining mark or the character itself
     */
    static char getCombining( char c )
    {
        // The first character of each pair is compared with c; the first match wins and its second
        // character is returned.
        for( String pair : PAIRS )
        {
            if( pair.charAt( 0 ) == c )
            {
                return pair.charAt( 1 );
            }
        }
        return c;
    }
}

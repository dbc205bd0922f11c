/*
 * Matches in one pass with a single backtrack point: matchOne tests one pattern element against
 * one text character and returns where the pattern goes on. On a failure after a *, the text
 * restarts one character further behind the last * seen, and earlier stars are never revisited.
 */
package com.inet.lib.text;

/**
 * Matches texts against patterns with the wildcards ? (any one character), * (any characters), # (one digit), [...]
 * (one of the characters or ranges like a-z) and [!...] (one character that is none of them).
 */
public class WildcardMatcher {

    private WildcardMatcher() {
    }

    /**
     * Checks whether the whole text matches the pattern. Characters are compared as they are.
     * @param text the text
     * @param pattern the pattern
     * @return true if the text matches
     */
    public static boolean matches( String text, String pattern ) {
        int t = 0;
        int p = 0;
        int starText = -1;
        int starPattern = -1;
        while( t < text.length() ) {
            if( p < pattern.length() && pattern.charAt( p ) == '*' ) {
                // The star first covers nothing, and starText marks where it ends.
                starPattern = ++p;
                starText = t;
                continue;
            }
            int next = p < pattern.length() ? matchOne( pattern, p, text.charAt( t ) ) : -1;
            if( next >= 0 ) {
                p = next;
                t++;
            } else if( starPattern >= 0 ) {
                // the last * takes one character more
                p = starPattern;
                // Example: for "abcd" against "a*d", 'b' and then 'c' fail against 'd', the star
                // takes one more character each time, and then 'd' matches.
                t = ++starText;
            } else {
                return false;
            }
        }
        // Trailing stars match the empty rest, so "ab" matches "ab**".
        while( p < pattern.length() && pattern.charAt( p ) == '*' ) {
            p++;
        }
        return p == pattern.length();
    }

    /**
     * Matches one character against the element of the pattern at the given index.
     * @param pattern the pattern
     * @param p the index of the element
     * @param c the character
     * @return the index after the element, -1 if the character does not match
     */
    private static int matchOne( String pattern, int p, char c ) {
        char ch = pattern.charAt( p );
        switch( ch ) {
            case '?':
                return p + 1;
            case '#':
                return Character.isDigit( c ) ? p + 1 : -1;
            case '[':
                // Searching from p + 2 makes a ']' right after '[' a member: "[]a]" matches ']' or
                // 'a'.
                int end = pattern.indexOf( ']', p + 2 );
                if( end < 0 ) {
                    // no closing bracket: a plain character
                    return c == ch ? p + 1 : -1;
                }
                boolean negate = pattern.charAt( p + 1 ) == '!';
                boolean found = false;
                for( int i = negate ? p + 2 : p + 1; i < end; i++ ) {
                    char from = pattern.charAt( i );
                    char to = from;
                    // A range needs a character between the dash and ']', so in "[a-]" the dash is
                    // a plain member.
                    if( i + 2 < end && pattern.charAt( i + 1 ) == '-' ) {
                        to = pattern.charAt( i + 2 );
                        i += 2;
                    }
                    found |= c >= from && c <= to;
                }
                // Example: for "[!0-9]" against 'x', found is false and negate is true, so it
                // matches and the pattern goes on after ']'.
                return found != negate ? end + 1 : -1;
            default:
                return c == ch ? p + 1 : -1;
        }
    }
}

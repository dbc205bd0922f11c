// Stand-in for the platform's class com.inet.shared.bidi.BidiString (the maker's platform is not served by any registry).
package com.inet.shared.bidi;

/**
 * Helpers for text with right-to-left characters, by the bidirectional character types of Unicode.
 */
public class BidiString {

    private BidiString() {
    }

    /**
     * @param text a text
     * @return the number of strong right-to-left characters (Hebrew, Arabic, ...)
     */
    public static int getNumberOfRightChar( String text ) {
        int count = 0;
        for( int i = 0; i < text.length(); i++ ) {
            if( isRightToLeft( text.charAt( i ) ) ) {
                count++;
            }
        }
        return count;
    }

    /**
     * @param text a text
     * @return the number of strong left-to-right characters
     */
    public static int getNumberOfLeftChar( String text ) {
        int count = 0;
        for( int i = 0; i < text.length(); i++ ) {
            if( Character.getDirectionality( text.charAt( i ) ) == Character.DIRECTIONALITY_LEFT_TO_RIGHT ) {
                count++;
            }
        }
        return count;
    }

    /**
     * @param text a text
     * @return the number of neutral characters
     * @see #isNeutralType(char)
     */
    public static int getNumberOfNeutralChar( String text ) {
        int count = 0;
        for( int i = 0; i < text.length(); i++ ) {
            if( isNeutralType( text.charAt( i ) ) ) {
                count++;
            }
        }
        return count;
    }

    /**
     * @param text a text
     * @return true if the text has a strong right-to-left character
     */
    public static boolean hasRightToLeftChars( String text ) {
        return getNumberOfRightChar( text ) > 0;
    }

    /**
     * @param text a text
     * @return true if the text has a character of the Arabic script
     */
    public static boolean hasArabicCharacters( String text ) {
        return text.codePoints().anyMatch( c -> Character.UnicodeScript.of( c ) == Character.UnicodeScript.ARABIC );
    }

    /**
     * @param c a character
     * @return true if the character is neutral: a separator, white space or other neutral
     */
    public static boolean isNeutralType( char c ) {
        switch( Character.getDirectionality( c ) ) {
            case Character.DIRECTIONALITY_PARAGRAPH_SEPARATOR:
            case Character.DIRECTIONALITY_SEGMENT_SEPARATOR:
            case Character.DIRECTIONALITY_WHITESPACE:
            case Character.DIRECTIONALITY_OTHER_NEUTRALS:
                return true;
            default:
                return false;
        }
    }

    /**
     * @param c a character
     * @return true if the character is an optional Arabic mark: a vowel sign (harakat) or the tatweel
     */
    public static boolean isArabicOptionalCharacter( char c ) {
        return (c >= '\u064B' && c <= '\u065F') || c == '\u0670' || c == '\u0640';
    }

    /**
     * @param text a text
     * @return the text without its optional Arabic marks
     * @see #isArabicOptionalCharacter(char)
     */
    public static String removeOptionalCharacters( String text ) {
        StringBuilder result = new StringBuilder( text.length() );
        for( int i = 0; i < text.length(); i++ ) {
            char c = text.charAt( i );
            if( !isArabicOptionalCharacter( c ) ) {
                result.append( c );
            }
        }
        return result.toString();
    }

    private static boolean isRightToLeft( char c ) {
        byte type = Character.getDirectionality( c );
        return type == Character.DIRECTIONALITY_RIGHT_TO_LEFT || type == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
    }
}

// Stand-in for the platform's class com.inet.lib.util.StringFunctions (the maker's platform is not served by any registry).
package com.inet.lib.util;

import java.util.regex.Pattern;

/**
 * String helpers.
 */
public class StringFunctions {

    /**
     * @param value the value
     * @return true if the value is null or has no characters
     */
    public static boolean isEmpty( String value ) {
        return value == null || value.isEmpty();
    }

    /**
     * @param th an exception
     * @return the first message of the exception or its causes, else the name of its class
     */
    public static String getUserFriendlyErrorMessage( Throwable th ) {
        for( Throwable cause = th; cause != null; cause = cause.getCause() ) {
            String message = cause.getLocalizedMessage();
            if( message != null && !message.trim().isEmpty() ) {
                return message;
            }
        }
        return th.getClass().getSimpleName();
    }

    /**
     * @param text the text
     * @param pattern the pattern, in which "*" stands for any characters and "?" for one character
     * @return true if the whole text matches the pattern, case sensitive
     */
    public static boolean likeCaseSensitive( String text, String pattern ) {
        StringBuilder regex = new StringBuilder();
        for( char c : pattern.toCharArray() ) {
            regex.append( c == '*' ? ".*" : c == '?' ? "." : Pattern.quote( String.valueOf( c ) ) );
        }
        return Pattern.compile( regex.toString(), Pattern.DOTALL ).matcher( text ).matches();
    }

    /**
     * @param text the text
     * @param lineBreaks true to write the line breaks as "&lt;br&gt;"
     * @return the text with the characters that HTML gives a meaning written as entities
     */
    public static String encodeHTML( String text, boolean lineBreaks ) {
        StringBuilder html = new StringBuilder( text.length() );
        for( char c : text.toCharArray() ) {
            switch( c ) {
                case '<':
                    html.append( "&lt;" );
                    break;
                case '>':
                    html.append( "&gt;" );
                    break;
                case '&':
                    html.append( "&amp;" );
                    break;
                case '"':
                    html.append( "&quot;" );
                    break;
                case '\n':
                    html.append( lineBreaks ? "<br>" : "\n" );
                    break;
                default:
                    html.append( c );
            }
        }
        return html.toString();
    }
}

package com.inet.report.config.validation.rules;

import com.inet.report.config.d.b.property.Property;

/**
 * Checks for invalid special characters.
 * 
 * A value is invalid if it contains a control character below 20h, a character
 * from 7Fh to 9Fh, or a character from the given list of invalid characters.
 * 
 */
public class InvalidCharacterValidator implements Validator<String>
{
    private String  invalidChars = null;

    private boolean multiValued  = false;

    @SuppressWarnings("unused")
    private InvalidCharacterValidator()
    {
    }

    /**
     * @param invalidChars list of characters that are not allowed.
     */
    public InvalidCharacterValidator( String invalidChars )
    {
        this( invalidChars, false );
    }

    /**
     * @param invalidChars list of characters that are not allowed.
     * @param multiValued  TRUE: split input value by ',' or ';' and use it as list of tokens.
     */
    public InvalidCharacterValidator( String invalidChars, boolean multiValued )
    {
        // invalidChars must not be null once a non-empty value is validated, because
        // findInvalidCharacters calls indexOf on it.
        this.invalidChars = invalidChars;
        this.multiValued = multiValued;
    }


    @Override
    public ValidationMessage validate( Property<String> property )
    {
        String orig = property.getValue();

        // valid if the value is NULL or empty
        if ( (orig == null) || (orig.length() == 0) )
        {
            return null;
        }

        // In multi-valued mode the message lists each offending token. Otherwise it names the
        // whole value and its forbidden characters.
        if ( multiValued )
        {
            StringBuilder forbiddenChars = collectInvalidTokens( orig, this.invalidChars );
            if ( forbiddenChars.length() > 0 )   // invalid tokens found?
            {
                return new ValidationMessage( "config.error.invalidCharacters.multi", forbiddenChars );
            }
        }
        else
        {
            String forbiddenChars = findInvalidCharacters( orig, this.invalidChars );
            if ( forbiddenChars.length() > 0 )
            {
                return new ValidationMessage( "config.error.invalidCharacters", orig, forbiddenChars );
            }
        }

        return null;
    }


    /**
     * Collect all tokens in the given string which contains forbidden chars.
     * 
     * @param value the string with one or more tokens (separated by ',' or ';').
     * @param invalidChars the list of all characters that are not allowed.
     * @return a comma separated list of all invalid tokens found as {@code "<token>":  '<forbidden_chars>' }.
     */
    public static StringBuilder collectInvalidTokens( String value, String invalidChars )
    {
        StringBuilder invalidTokens = new StringBuilder();

        // Separators are never reported, even when ',' or ';' is in invalidChars, because split
        // removes them.
        for ( String token : value.split( "[,;]" ) )     // split by ',' or ';'
        {
            // trim drops characters up to 20h at the ends. A tab at a token's edge is therefore
            // not reported here, though the single-valued check would report it.
            token = token.trim();

            // Empty tokens, as in "a,,b", are skipped.
            if ( !token.isEmpty() )
            {
                String forbiddenChars = InvalidCharacterValidator.findInvalidCharacters( token, invalidChars );
                if ( (forbiddenChars != null) && (forbiddenChars.length() > 0) )
                {
                    if ( invalidTokens.length() > 0 )
                    {
                        invalidTokens.append( ", " );
                    }
                    // For example, "a<b; c" with "<" yields "a<b":  '<'.
                    invalidTokens.append( "\"" + token + "\":  '" + forbiddenChars + "'" );   // one invalid token found
                }
            }
        }

        return invalidTokens;
    }


    /**
     * Determine if the given value contains invalid chars.
     * 
     * @param value the string to scan for invalid chars.
     * @param invalidChars the list of all characters that are not allowed.
     * @return all invalid characters found in their order of occurrence, or an empty string, if no invalid characters found.
     */
    public static String findInvalidCharacters( String value, String invalidChars )
    {
        char[] chars = value.toCharArray();
        String invalid = new String();

        for ( int i = 0; i < chars.length; i++ )
        {
            // Characters below 20h and from 7Fh to 9Fh always count as invalid. A space does not.
            if ( (invalidChars.indexOf( chars[i] ) >= 0) ||
                 (chars[i] < 0x20) ||
                 ((chars[i] > 0x7e) && (chars[i] < 0xa0)) )
            {
                // Every occurrence is appended, so "a<<b" with "<" gives "<<".
                invalid = invalid.concat( String.valueOf( chars[i] ) );
            }
        }

        return invalid;
    }
}

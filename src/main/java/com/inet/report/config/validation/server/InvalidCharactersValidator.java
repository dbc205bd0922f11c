package com.inet.report.config.validation.server;

import com.inet.report.config.license.LicenseMessages;
import com.inet.report.config.d.b.property.Property;
import com.inet.report.config.validation.rules.InvalidCharacterValidator;

/**
 * A {@link Validator} which validates if a property contains invalid characters.
 */
public class InvalidCharactersValidator implements Validator<String> {
    /**
     * Legal characters which are not handled as invalid
     */
    private String allowedChars = null;

    /**
     * Mark that the property value contains multiple values split by ';' or ','
     */
    private boolean multiple = false;

    /**
     * Leaves allowedChars null and single-value mode.
     */
    private InvalidCharactersValidator() {
    }

    /**
     * Create validator for a single value
     *
     * @param allowedChars Legal characters which are not handled as invalid
     */
    public InvalidCharactersValidator( String allowedChars ) {
        this( allowedChars, false );
    }

    /**
     * Create validator for one or more values In the latter case multiple tokens get separated at any occurrence of
     * one of the separator characters ',' or ';'.
     *
     * @param allowedChars Legal characters which are not handled as invalid
     * @param multiple if true the property to validate is treated as a list of multiple values.
     */
    public InvalidCharactersValidator( String allowedChars, boolean multiple ) {
        this.allowedChars = allowedChars;
        this.multiple = multiple;
    }

    @Override
    public String validate( Property<String> property ) {
        String value = property.getValue();

        // Null or empty is accepted. Whitespace-only values are not trimmed, so they are checked.
        if( value == null || value.length() == 0 ) {
            return null;
        }

        if( multiple ) {
            // In list mode only the offending tokens are reported, as collected by the helper.
            StringBuilder sbWrong = InvalidCharacterValidator.collectInvalidTokens( value, allowedChars );
            if( sbWrong.length() > 0 ) {
                return LicenseMessages.getInstance().getMsg( "config.error.invalidCharacters.multi", sbWrong );
            }
        } else {
            // In single mode the message shows both the whole value and its invalid characters.
            String wrong = InvalidCharacterValidator.findInvalidCharacters( value, allowedChars );
            if( wrong.length() > 0 ) {
                return LicenseMessages.getInstance().getMsg( "config.error.invalidCharacters", value, wrong );
            }
        }
        return null;
    }
}

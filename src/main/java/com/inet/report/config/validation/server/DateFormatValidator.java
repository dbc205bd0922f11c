package com.inet.report.config.validation.server;

import com.inet.report.config.license.LicenseMessages;
import com.inet.report.config.d.b.property.Property;

import java.text.SimpleDateFormat;

/**
 * Validator for date formats. Validation succeed if format is empty or the format can be parsed as SimpleDateFormat.
 */
public class DateFormatValidator implements Validator<String> {

    /**
     * {@inheritDoc}
     */
    @Override
    public String validate( Property<String> property ) {
        String value = property.getValue();
        if( value != null ) {
            // The value is trimmed, so a blank value is accepted like an empty one.
            value = value.trim();
            if( value.length() > 0 ) {
                try {
                    // Only the pattern syntax is checked and the object is discarded.
                    // SimpleDateFormat throws IllegalArgumentException for an invalid pattern.
                    new SimpleDateFormat( value );
                } catch( IllegalArgumentException e ) {
                    return LicenseMessages.getInstance().getMsg( "error.validator.dateformat.nomatch" );
                }
            }
        }
        return null;
    }
}

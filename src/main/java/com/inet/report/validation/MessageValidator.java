/*
 * Checks a string against a property definition. The string is first parsed into the property,
 * then each rule is applied in list order, and the first failure becomes a localized message from
 * LicenseMessages. The same Property object is reused, so each call overwrites its value.
 */
package com.inet.report.validation;

import com.inet.report.config.license.LicenseMessages;
import com.inet.report.config.d.b.property.Property;
import com.inet.report.config.d.b.property.PropertyException;
import com.inet.report.config.validation.rules.ValidationMessage;

import java.io.Serializable;
import java.util.List;

public class MessageValidator<T extends Serializable> implements Validator
{

    private final List<com.inet.report.config.validation.rules.Validator<T>> rules;
    private final Property<T> definition;

    public MessageValidator( List<com.inet.report.config.validation.rules.Validator<T>> rules, Property<T> definition )
    {
        this.rules = rules;
        this.definition = definition;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getErrorMessage( String s )
    {
        // Without rules nothing is checked, not even parsing, and null means the string is valid.
        if( rules == null ) {
            return null;
        }
        try {
            // A value that cannot be parsed returns the parse error's message and skips the rules.
            definition.setValueAsString( s );
        } catch( PropertyException ex ) {
            return LicenseMessages.getInstance().getMsg( ex.getKey() );
        }
        for( com.inet.report.config.validation.rules.Validator<T> validator : rules ) {
            ValidationMessage validate = validator.validate( definition );
            if( validate != null ) {
                return LicenseMessages.getInstance().getMsg( validate.getMessageKey(), validate.getParams() );
            }
        }
        return null;
    }
}

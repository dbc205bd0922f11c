package com.inet.report.config.validation.rules;

import com.inet.report.config.d.b.property.Property;

/**
 * With this validator, the input value must not be null or empty.
 * 
 */
public class NotEmptyValidator implements Validator<String>
{

    @Override
    public ValidationMessage validate( Property<String> property )
    {
        String value = property.getValue();
        // The value is not trimmed, so a value of only spaces passes.
        if ( value == null || value.isEmpty() )
        {
            return new ValidationMessage( "error.validator.empty" );
        }
        return null;
    }

}

package com.inet.report.config.validation.rules;

import java.io.Serializable;

import com.inet.report.config.d.b.property.Property;

/**
 * Interface for the definition of a validation.
 * 
 * @param <T> the generic type of the input value
 */
public interface Validator<T extends Serializable> extends Serializable
{

    /**
     * Tests a property
     * 
     * @param property the property with the value
     * @return null, if there no validation error or a ValidationMessage message object
     */
    ValidationMessage validate( Property<T> property );

}

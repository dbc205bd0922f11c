package com.inet.report.config.validation.server;

import com.inet.report.config.d.b.property.Property;

import java.io.Serializable;

/**
 * A Validator which validates the value of a property.
 * 
 * @param <T> The data type, Serializeable is required.
 */
public interface Validator<T extends Serializable> extends Serializable {
    /**
     * Validate the value of the property.
     * 
     * @param property the property
     * @return null if correct, else an error message is returned.
     */
    public String validate( Property<T> property );
}

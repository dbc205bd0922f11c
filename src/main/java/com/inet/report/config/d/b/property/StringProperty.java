/*
 * StringProperty stores a string unchanged and returns the option's default string while no value
 * is set.
 */
package com.inet.report.config.d.b.property;

import com.inet.report.config.d.b.defaults.ConfigProperty;

import java.io.Serializable;

public class StringProperty extends Property {

    protected StringProperty() {
        // empty
    }

    public StringProperty(ConfigProperty name) {
        super(name);
    }

    @Override
    public void setValueAsString(String value) {
        // Null clears the stored value; an empty string is kept as a real value and does not fall
        // back to the default.
        setValue(value);
    }

    @Override
    public String getValueAsString() {
        return (String) getValue();
    }

    public String getDefaultValue() {
        return getOption().getDefault();
    }

    @Override
    public Serializable computeDefault() {
        return getDefaultValue();
    }
}

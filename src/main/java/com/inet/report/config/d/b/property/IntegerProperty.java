/*
 * IntegerProperty parses text into an Integer and inherits the choice list from
 * MultiValueProperty. When no value is set, it parses the option's default string, and
 * getDefaultNumber can be overridden so that a subclass changes that default before delegating
 * here.
 */
package com.inet.report.config.d.b.property;

import com.inet.report.config.d.b.defaults.ConfigProperty;

import java.io.Serializable;

public class IntegerProperty extends MultiValueProperty {

    public IntegerProperty(ConfigProperty name) {
        super(name);
    }

    @SuppressWarnings("unused")
    private IntegerProperty() {
        super(null);
    }

    @Override
    public void setValueAsString(String value) throws PropertyException {
        try {
            // Integer.valueOf rejects null, "1.5" and values beyond the int range with
            // NumberFormatException, so each of these becomes a PropertyException; "12" gives 12.
            setValue(Integer.valueOf(value));
        } catch (NumberFormatException e) {
            throw new PropertyException("error.type.number");
        }
    }

    @Override
    public String getValueAsString() {
        Number value = (Number) getValue();
        return value == null ? null : value.toString();
    }

    @SuppressWarnings({"boxing"})
    public Number getDefaultNumber() {
        // Parses the option's default string, so "5" gives 5 and "abc" gives null.
        String defaultValue = getOption().getDefault();
        if (defaultValue != null) {
            try {
                return Integer.valueOf(defaultValue);
            } catch (NumberFormatException e) {
            }
        }
        return null;
    }

    @Override
    public Serializable computeDefault() {
        return getDefaultNumber();
    }
}

/*
 * Stores a numeric setting and converts it to and from its decimal string form. The optional
 * validator is registered as a converter.
 */
package com.inet.report.config.d.b.property;

import com.inet.report.config.d.b.defaults.ConfigProperty;
import com.inet.report.config.validation.rules.Validator;

import java.io.Serializable;

/**
 * Stores a number value.
 */
public class NumberItem extends Property {

    private NumberItem() {
    }

    public NumberItem(ConfigProperty configProperty) {
        super(configProperty);
    }

    public NumberItem(ConfigProperty configProperty, Validator<Number> validator) {
        super(configProperty);
        // A null validator is skipped, which leaves the item the same as one built with the
        // one-argument constructor.
        if (validator != null) {
            addConverter(validator);
        }
    }

    @Override
    public String getValueAsString() {
        Number value = (Number)getValue();
        if (value == null) {
            return null;
        }
        return value.toString();
    }

    @Override
    public void setValueAsString(String value) throws PropertyException {
        // Null and empty strings both clear the value.
        if (value == null || value.isEmpty()) {
            setValue((Number)null);
        } else {
            try {
                // Integer parsing is tried first and Double only if it fails. "5" gives Integer 5,
                // while "2.5" or "3000000000", which is outside the int range, gives a Double.
                setValue(Integer.valueOf(value));
            } catch (NumberFormatException ex) {
                try {
                    setValue(Double.valueOf(value));
                } catch (NumberFormatException e1) {
                    throw new PropertyException("error.type.number");
                }
            }
        }
    }

    /**
     * @return the default number value and null if value is not a number.
     */
    public Number getNumberValue() {
        // Reads the option's default string, not the current value. Only integer text is accepted,
        // so a default of "1.5" yields null.
        String value = getOption().getDefault();
        if (value != null) {
            try {
                return Integer.valueOf(value);
            } catch (NumberFormatException ex) {
                // ignore
            }
        }
        return null;
    }

    @Override
    public Serializable computeDefault() {
        return getNumberValue();
    }
}

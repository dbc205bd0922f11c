/*
 * DoubleProperty parses text into a Double and reports input that does not parse as a
 * PropertyException with key "error.type.number". Its default comes from parsing the option's
 * default string, and an unparsable default yields null rather than an error.
 */
package com.inet.report.config.d.b.property;

import com.inet.report.config.d.b.defaults.ConfigProperty;
import com.inet.report.config.validation.rules.Validator;

import java.io.Serializable;

public class DoubleProperty extends NumberItem {

    private DoubleProperty() {
        super(null);
    }

    public DoubleProperty(ConfigProperty name) {
        super(name);
    }

    /**
     * Create a new instance of this property.
     *
     * @param name      the option of this property.
     * @param validator the range of the number property
     */
    public DoubleProperty(ConfigProperty name, Validator<Number> validator) {
        super(name, validator);
    }

    @Override
    public void setValueAsString(String value) throws PropertyException {
        // Null clears the stored value so that getValue falls back to the parsed default.
        if (value == null) {
            setValue(null);
        } else {
            try {
                // Double.valueOf accepts forms such as "1e3" (1000.0) and "NaN", so these pass;
                // "abc" does not.
                setValue(Double.valueOf(value));
            } catch (NumberFormatException e) {
                throw new PropertyException("error.type.number");
            }
        }
    }

    @Override
    @SuppressWarnings({"boxing"})
    public Number getNumberValue() {
        // This reads the option's default string, not the stored value; for example "2.5" gives
        // 2.5.
        String defaultValue = getOption().getDefault();
        if (defaultValue != null) {
            try {
                return Double.valueOf(defaultValue);
            } catch (NumberFormatException e) {
            }
        }
        // Reached when the default is missing or unparsable, for example "x".
        return null;
    }

    @Override
    public Serializable computeDefault() {
        return getNumberValue();
    }

}

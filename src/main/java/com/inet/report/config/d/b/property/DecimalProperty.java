package com.inet.report.config.d.b.property;

import com.inet.report.config.d.b.defaults.ConfigProperty;

/**
 * A decimal number property.
 */
public class DecimalProperty extends DoubleProperty {

    @SuppressWarnings("unused")
    private DecimalProperty() {
        super(null);
    }

    /**
     * Create a new instance of this property.
     *
     * @param key the option of this property.
     */
    public DecimalProperty(ConfigProperty key) {
        // Parsing and defaults are inherited from DoubleProperty, so values are stored as Double.
        super(key);
    }

    /**
     * Create a new instance of this property.
     *
     * @param key   the option of this property.
     * @param range the range of the decimal property
     */
    public DecimalProperty(ConfigProperty key, com.inet.report.config.validation.rules.Validator<Number> range) {
        // The range is passed through to NumberItem unchanged.
        super(key, range);
    }

}

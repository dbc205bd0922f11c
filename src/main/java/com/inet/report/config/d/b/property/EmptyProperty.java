/*
 * EmptyProperty has no option, ignores every value written as text and reports null for both its
 * text value and its default.
 */
package com.inet.report.config.d.b.property;

import java.io.Serializable;

public class EmptyProperty extends Property {

    /**
     * Fixes the serialized form's version so that serialized instances stay readable.
     */
    private static final long serialVersionUID = 1L;

    @Override
    public void setValueAsString(String value) {
        // empty
    }

    @Override
    public String getValueAsString() {
        return null;
    }

    public String getDefaultValue() {
        return null;
    }

    @Override
    public Serializable computeDefault() {
        return getDefaultValue();
    }
}

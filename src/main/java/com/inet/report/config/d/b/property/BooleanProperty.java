/*
 * BooleanProperty stores a Boolean parsed from text and falls back to the option's default string
 * when no value is set. Only text equal to "true", ignoring case, becomes true, so "yes" or "1"
 * become false.
 */
package com.inet.report.config.d.b.property;

import com.inet.report.config.d.b.defaults.ConfigProperty;

import java.io.Serializable;

public class BooleanProperty extends Property<Boolean> {

    @SuppressWarnings("unused")
    private BooleanProperty() {
        // empty
    }

    public BooleanProperty(ConfigProperty name) {
        super(name);
    }

    @Override
    public void setValueAsString(String value) {
        // A null string clears the stored value, so getValue falls back to computeDefault instead
        // of storing false.
        if (value != null) {
            setValue(Boolean.valueOf(value));
        } else {
            setValue((Boolean)null);
        }
    }

    @Override
    public String getValueAsString() {
        Boolean value = getValue();
        return value == null ? null : value.toString();
    }

    public Boolean getDefaultBoolean() {
        // Boolean.valueOf gives true only for "true" in any case, so a null default gives false.
        return Boolean.valueOf(getOption().getDefault());
    }

    @Override
    public Boolean computeDefault() {
        return getDefaultBoolean();
    }
}

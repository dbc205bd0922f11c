/*
 * CustomStringProperty keeps a string value and a separate caption string. Reading the value with
 * nothing set returns the option's default string.
 */
package com.inet.report.config.d.b.property;

import com.inet.report.config.model.Captioned;
import com.inet.report.config.d.b.defaults.ConfigProperty;

import java.io.Serializable;

public class CustomStringProperty extends Property implements Captioned {

    /**
     * Holds the caption only, which is independent of the property value.
     */
    private String customValue;

    protected CustomStringProperty() {
        // empty
    }

    public CustomStringProperty(ConfigProperty name) {
        super(name);
    }

    @Override
    public void setValueAsString(String value) {
        setValue(value);
    }

    @Override
    public String getValueAsString() {
        // The cast is valid because setValueAsString and computeDefault only ever supply strings.
        return (String) getValue();
    }

    public String getDefaultValue() {
        return getOption().getDefault();
    }

    @Override
    public void setCaption(String caption) {
        // Changing the caption does not affect the stored value or its default.
        customValue = caption;
    }

    @Override
    public String getCaption() {
        return customValue;
    }

    @Override
    public Serializable computeDefault() {
        return getDefaultValue();
    }
}

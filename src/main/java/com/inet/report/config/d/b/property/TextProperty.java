/*
 * TextProperty is a string-valued MultiValueProperty. Its stored text is not checked against the
 * choice list, and the option's default string fills in while no value is set.
 */
package com.inet.report.config.d.b.property;

import com.inet.report.config.d.b.defaults.ConfigProperty;

import java.io.Serializable;

public class TextProperty extends MultiValueProperty {

    public TextProperty(ConfigProperty name) {
        super(name);
    }

    @SuppressWarnings("unused")
    private TextProperty() {
        super(null);
    }

    @Override
    public void setValueAsString(String value) throws PropertyException {
        // Declares PropertyException but never throws it, since any string, including one outside
        // the choices, is accepted.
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

package com.inet.report.config.d.b.property;

import com.inet.report.config.d.b.defaults.ConfigProperty;

import java.io.Serializable;

public class DualStringProperty extends Property {

    private String first;

    private String second;

    protected DualStringProperty() {
        // empty
    }

    /**
     * @param name the option of this property
     * @param first the first string
     */
    public DualStringProperty(ConfigProperty name, String first) {
        // first is fixed here; second is set later. Neither is part of the stored value.
        super(name);
        this.first = first;
    }

    @Override
    public void setValueAsString(String value) {
        setValue(value);
    }

    @Override
    public String getValueAsString() {
        return (String) getValue();
    }

    /**
     * Needs an option; the protected constructor leaves it null, and this call then fails.
     */
    public String getDefaultValue() {
        return getOption().getDefault();
    }

    /**
     * @return the first
     */
    public String getFirst() {
        return first;
    }

    /**
     * @param second the second to set
     */
    public void setSecond(String second) {
        this.second = second;
    }

    /**
     * @return the second
     */
    public String getSecond() {
        return second;
    }

    @Override
    public Serializable computeDefault() {
        return getDefaultValue();
    }
}

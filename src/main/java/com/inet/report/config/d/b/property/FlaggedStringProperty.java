/*
 * FlaggedStringProperty is a StringProperty with a boolean flag fixed at construction and a
 * separate caption string. Its value and default work as in StringProperty: the text is stored as
 * given, and the option's default string is used while no value is set.
 */
package com.inet.report.config.d.b.property;

import com.inet.report.config.model.Captioned;
import com.inet.report.config.d.b.defaults.ConfigProperty;

import java.io.Serializable;

/**
 * A StringProperty that contains a flag.
 */
public class FlaggedStringProperty extends StringProperty implements Captioned {

    private String customValue;

    /**
     * Set only through the constructor; the name-only constructor leaves it false.
     */
    private boolean flagged;

    protected FlaggedStringProperty() {
        // empty
    }

    public FlaggedStringProperty(ConfigProperty name) {
        // Chains to the two-argument constructor with the flag off.
        this(name, false);
    }

    public FlaggedStringProperty(ConfigProperty name, boolean flagged) {
        super(name);
        this.flagged = flagged;
    }

    /**
     * @return the flagged
     */
    public boolean isFlagged() {
        return flagged;
    }

    @Override
    public void setValueAsString(String value) {
        // Null clears the value, so getValue returns the option default again.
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
    public void setCaption(String caption) {
        // The caption is kept apart from the value; setting one never changes the other.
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

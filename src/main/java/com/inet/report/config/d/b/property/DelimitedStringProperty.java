/*
 * DelimitedStringProperty stores its value as one unsplit string. When no value is set, it uses
 * the option's default string.
 */
package com.inet.report.config.d.b.property;

import com.inet.report.config.d.b.defaults.ConfigProperty;

import java.io.Serializable;

public class DelimitedStringProperty extends Property {

    /**
     * The pipe and semicolon constants are for callers; this class never splits or joins values
     * with them.
     */
    public static final String PIPE_DELIMITER = "|";

    public static final char SEMICOLON = ';';

    protected DelimitedStringProperty() {
        // empty
    }

    public DelimitedStringProperty(ConfigProperty name) {
        super(name);
    }

    @Override
    public void setValueAsString(String value) {
        // The string is stored as given, delimiters included, so "a|b" stays a single value.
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

package com.inet.report.config.d.b.property;

import com.inet.report.config.d.b.defaults.ConfigProperty;

/**
 * A Property of type {@link String} with a flag
 */
public class TextFlagProperty extends TextProperty {

    /**
     * Fixed at construction; the default constructor leaves it false.
     */
    private boolean flag;

    @SuppressWarnings("unused")
    private TextFlagProperty() {
        super(null);
    }

    /**
     * Create a new property of type {@link String} with the given name and flag.
     * 
     * @param name of the {@link ConfigProperty}.
     * @param flag the flag which marks this property.
     */
    public TextFlagProperty(ConfigProperty name, boolean flag) {
        // The value and default behave as in TextProperty; only the flag is added.
        super(name);
        this.flag = flag;
    }

    /**
     * @return the flag
     */
    public boolean isFlag() {
        return flag;
    }
}

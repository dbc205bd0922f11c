/*
 * A CheckItem whose name-only constructor passes false as the second argument.
 */
package com.inet.report.config.d.b.property;

import com.inet.report.config.d.b.defaults.ConfigProperty;

public class ToggleProperty extends CheckItem {

    protected ToggleProperty() {
        // empty
    }

    public ToggleProperty(ConfigProperty name) {
        super(name, false);

    }

    /**
     * Passes the flag through to CheckItem unchanged.
     */
    public ToggleProperty(ConfigProperty name, boolean b) {
        super(name, b);
    }
}

/*
 * A CheckItem whose name-only constructor passes false as the second argument.
 */
package com.inet.report.config.d.b.property;

import com.inet.report.config.d.b.defaults.ConfigProperty;

public class CheckProperty extends CheckItem {

    protected CheckProperty() {
        // empty
    }

    public CheckProperty(ConfigProperty name) {
        super(name, false);
    }

    /**
     * Passes the flag straight through to CheckItem.
     */
    public CheckProperty(ConfigProperty name, boolean b) {
        super(name, b);
    }
}

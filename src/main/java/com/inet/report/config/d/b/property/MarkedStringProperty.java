/*
 * MarkedStringProperty behaves exactly like StringProperty and only adds a distinct type and a
 * serialization version.
 */
package com.inet.report.config.d.b.property;

import com.inet.report.config.d.b.defaults.ConfigProperty;

/**
 * A marked String Property.
 */
public class MarkedStringProperty extends StringProperty {

    /**
     * Keeps the serialized form stable for this subtype.
     */
    private static final long serialVersionUID = 5952448059378631769L;

    protected MarkedStringProperty() {
        // empty
    }

    public MarkedStringProperty(ConfigProperty name) {
        super(name);
    }

}

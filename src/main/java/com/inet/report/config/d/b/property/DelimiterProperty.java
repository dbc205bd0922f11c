/*
 * A CheckItem that can carry a delimiter string. Only the constructor that takes a delimiter
 * passes true.
 */
package com.inet.report.config.d.b.property;

import com.inet.report.config.d.b.defaults.ConfigProperty;

public class DelimiterProperty extends CheckItem {

    private String delimiter;

    protected DelimiterProperty() {
        // empty
    }

    /**
     * No delimiter is stored here, so getDelimiter returns null for properties built this way.
     */
    public DelimiterProperty(ConfigProperty name) {
        super(name,false);
    }

    public DelimiterProperty(ConfigProperty name, String delimiter) {
        // Giving a delimiter always passes true to CheckItem.
        super(name, true);
        this.delimiter = delimiter;

    }

    /**
     * @return the delimiter
     */
    public String getDelimiter() {
        return delimiter;
    }
}

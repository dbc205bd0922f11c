// Stand-in for the platform's class com.inet.field.SelectOption (the maker's platform is not served by any registry).
package com.inet.field;

/**
 * An option of a selection: a value and its display name.
 */
public class SelectOption {

    private final String value;

    private final String label;

    /**
     * @param value the value
     * @param label the display name
     */
    public SelectOption( String value, String label ) {
        this.value = value;
        this.label = label;
    }

    /**
     * @return the value
     */
    public String getValue() {
        return value;
    }

    /**
     * @return the display name
     */
    public String getLabel() {
        return label;
    }
}

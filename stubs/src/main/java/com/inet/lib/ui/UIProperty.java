// Stand-in for the platform's class com.inet.lib.ui.UIProperty (the maker's platform is not served by any registry).
package com.inet.lib.ui;

import com.inet.field.SelectOption;

import java.util.List;

/**
 * A field of the user interface that edits one value.
 */
public class UIProperty {

    private final String type;

    private final String key;

    private final String label;

    private final List<SelectOption> options;

    UIProperty( String type, String key, String label, List<SelectOption> options ) {
        this.type = type;
        this.key = key;
        this.label = label;
        this.options = options;
    }

    /**
     * @return the key of the value
     */
    public String getKey() {
        return key;
    }
}

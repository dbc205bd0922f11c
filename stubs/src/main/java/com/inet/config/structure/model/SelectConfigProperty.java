// Stand-in for the platform's class com.inet.config.structure.model.SelectConfigProperty (the maker's platform is not served by any registry).
package com.inet.config.structure.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A property whose value is selected from options.
 */
public class SelectConfigProperty extends ConfigProperty {

    private final List<LocalizedKey> options;

    /**
     * @param order the position in the group
     * @param key the key of the value
     * @param type the type of the editor
     * @param label the label
     * @param value the current value
     * @param tooltip the tool tip
     * @param options the options: the values with their display names
     */
    public SelectConfigProperty( int order, String key, String type, String label, String value, String tooltip, List<? extends LocalizedKey> options ) {
        super( order, key, type, label, value, tooltip, null );
        this.options = new ArrayList<>( options );
    }

    /**
     * @return the options
     */
    public List<LocalizedKey> getOptions() {
        return options;
    }
}

// Stand-in for the platform's class com.inet.taskplanner.server.api.field.SelectField (the maker's platform is not served by any registry).
package com.inet.taskplanner.server.api.field;

import com.inet.config.structure.model.LocalizedKey;

import java.util.List;

/**
 * An input of the settings: one of a list of options; the value is the key of the option.
 */
public class SelectField extends Field {

    private final List<LocalizedKey> options;

    /**
     * @param id the ID, the key of the property
     * @param label the label
     * @param options the options
     */
    public SelectField( String id, String label, List<LocalizedKey> options ) {
        super( id, label );
        this.options = options;
    }
}

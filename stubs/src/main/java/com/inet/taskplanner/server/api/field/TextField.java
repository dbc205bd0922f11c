// Stand-in for the platform's class com.inet.taskplanner.server.api.field.TextField (the maker's platform is not served by any registry).
package com.inet.taskplanner.server.api.field;

/**
 * An input of the settings: a line of text.
 */
public class TextField extends Field {

    /**
     * @param id the ID, the key of the property
     * @param label the label
     */
    public TextField( String id, String label ) {
        super( id, label );
    }
}

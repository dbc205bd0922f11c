// Stand-in for the platform's class com.inet.taskplanner.server.api.field.LabelField (the maker's platform is not served by any registry).
package com.inet.taskplanner.server.api.field;

/**
 * An input of the settings: a text without input.
 */
public class LabelField extends Field {

    private final String text;

    /**
     * @param id the ID, the key of the property
     * @param label the label
     * @param text the text beside the input
     */
    public LabelField( String id, String label, String text ) {
        super( id, label );
        this.text = text;
    }
}

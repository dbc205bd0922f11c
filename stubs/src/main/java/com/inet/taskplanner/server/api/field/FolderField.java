// Stand-in for the platform's class com.inet.taskplanner.server.api.field.FolderField (the maker's platform is not served by any registry).
package com.inet.taskplanner.server.api.field;

/**
 * An input of the settings: the path or URL of a folder.
 */
public class FolderField extends FileField {

    /**
     * @param id the ID, the key of the property
     * @param label the label
     */
    public FolderField( String id, String label ) {
        super( id, label );
    }
}

// Stand-in for the platform's class com.inet.config.structure.model.FileConfigProperty (the maker's platform is not served by any registry).
package com.inet.config.structure.model;

/**
 * A property with a file or directory, chosen with a dialog that shows the files of the filters.
 */
public class FileConfigProperty extends ConfigProperty {

    private final String[] filter;

    /**
     * @param order the position in the group
     * @param key the key of the value
     * @param type "File" or "Directory"
     * @param label the label
     * @param value the current value
     * @param tooltip the tool tip
     * @param filter the file name patterns, for example "*.pdf"
     */
    public FileConfigProperty( int order, String key, String type, String label, Object value, String tooltip, String... filter ) {
        super( order, key, type, label, value, tooltip, null );
        this.filter = filter;
    }

    /**
     * @return the file name patterns
     */
    public String[] getFilter() {
        return filter;
    }
}

// Stand-in for the platform's class com.inet.usersandgroups.api.ui.fields.SelectFieldValue (the maker's platform is not served by any registry).
package com.inet.usersandgroups.api.ui.fields;

/**
 * The value of a selection field as the editor of the users and groups shows it.
 */
public class SelectFieldValue {

    private final String value;

    private boolean visibleInPreview;

    private boolean enabled = true;

    /**
     * @param value the value, the JSON of the selected option; null for none
     */
    public SelectFieldValue( String value ) {
        this.value = value;
    }

    /**
     * @return the value, the JSON of the selected option; null for none
     */
    public String getValue() {
        return value;
    }

    /**
     * @param visible true if the value is shown in the overview of the user or group
     */
    public void setVisibleInPreview( boolean visible ) {
        this.visibleInPreview = visible;
    }

    /**
     * @param enabled true if the value can be changed
     */
    public void setEnabled( boolean enabled ) {
        this.enabled = enabled;
    }
}

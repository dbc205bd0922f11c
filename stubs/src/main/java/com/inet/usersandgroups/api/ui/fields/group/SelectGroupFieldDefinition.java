// Stand-in for the platform's class com.inet.usersandgroups.api.ui.fields.group.SelectGroupFieldDefinition (the maker's platform is not served by any registry).
package com.inet.usersandgroups.api.ui.fields.group;

import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.SelectFieldValue;

/**
 * A field of a group whose value is selected from options.
 *
 * @param <T> the value type of the field
 */
public abstract class SelectGroupFieldDefinition<T> extends FieldDefinition {

    /**
     * @param groupID the ID of the group of fields
     * @param fieldKey the key of the group field
     * @param priority the position in the group of fields
     */
    public SelectGroupFieldDefinition( String groupID, String fieldKey, int priority ) {
        super( groupID, fieldKey, priority );
    }

    /**
     * @return true if a value that is no option can be entered
     */
    public boolean allowsCustomValue() {
        return false;
    }

    /**
     * @param group the group
     * @return the selected option as JSON
     */
    public SelectFieldValue getFieldValue( UserGroupInfo group ) {
        SelectOption option = getValue( group );
        return new SelectFieldValue( option == null ? null : new Json().toJson( option ) );
    }

    /**
     * @param group the group, null for a new one
     * @return the selected option
     */
    public abstract SelectOption getValue( UserGroupInfo group );

    /**
     * @param group the group
     * @param filter the text entered so far
     * @param start the index of the first option
     * @param maxResults the maximum number of options
     * @return the options that fit the filter
     */
    public abstract SelectOptionResult getOptions( UserGroupInfo group, String filter, int start, int maxResults );
}

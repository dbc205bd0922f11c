// Stand-in for the platform's class com.inet.usersandgroups.api.ui.fields.user.SelectUserFieldDefinition (the maker's platform is not served by any registry).
package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.SelectFieldValue;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * A field of a user whose value is selected from options.
 *
 * @param <T> the value type of the field
 */
public abstract class SelectUserFieldDefinition<T> extends UserFieldDefinition {

    private final UserField<T> field;

    /**
     * @param groupID the ID of the group of fields
     * @param field the field
     * @param priority the position in the group of fields
     */
    public SelectUserFieldDefinition( String groupID, UserField<T> field, int priority ) {
        super( groupID, field.getKey(), priority );
        this.field = field;
    }

    /**
     * @return true if a value that is no option can be entered
     */
    public boolean allowsCustomValue() {
        return false;
    }

    /**
     * @param account the account
     * @return the selected option as JSON
     */
    public SelectFieldValue getFieldValue( UserAccount account ) {
        SelectOption option = getValue( account );
        return new SelectFieldValue( option == null ? null : new Json().toJson( option ) );
    }

    /**
     * @param account the account, null for a new one
     * @return the selected option
     */
    public abstract SelectOption getValue( UserAccount account );

    /**
     * @param account the account
     * @param filter the text entered so far
     * @param start the index of the first option
     * @param maxResults the maximum number of options
     * @return the options that fit the filter
     */
    public abstract SelectOptionResult getOptions( UserAccount account, String filter, int start, int maxResults );

    @Override
    public String getLabel() {
        return field.getLabel();
    }
}

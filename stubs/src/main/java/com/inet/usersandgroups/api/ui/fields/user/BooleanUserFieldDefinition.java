// Stand-in for the platform's class com.inet.usersandgroups.api.ui.fields.user.BooleanUserFieldDefinition (the maker's platform is not served by any registry).
package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.usersandgroups.api.UserField;

/**
 * A field of a user that is switched on or off.
 */
public class BooleanUserFieldDefinition extends UserFieldDefinition {

    private final UserField<Boolean> field;

    /**
     * @param groupID the ID of the group of fields
     * @param field the field
     * @param priority the position in the group of fields
     */
    public BooleanUserFieldDefinition( String groupID, UserField<Boolean> field, int priority ) {
        super( groupID, field.getKey(), priority );
        this.field = field;
    }

    @Override
    public String getLabel() {
        return field.getLabel();
    }
}

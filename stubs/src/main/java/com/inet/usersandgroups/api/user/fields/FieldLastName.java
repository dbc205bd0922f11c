// Stand-in for the platform's class com.inet.usersandgroups.api.user.fields.FieldLastName (the maker's platform is not served by any registry).
package com.inet.usersandgroups.api.user.fields;

import com.inet.usersandgroups.api.UserField;

/**
 * The last name of a user, shown as the name of an account without display name.
 */
public class FieldLastName extends UserField<String> {

    /**
     * Creates the field.
     */
    public FieldLastName() {
        super( "lastname" );
    }
}

// Stand-in for the platform's class com.inet.usersandgroups.api.UserGroupField (the maker's platform is not served by any registry).
package com.inet.usersandgroups.api;

import com.inet.field.fieldtypes.FieldType;

/**
 * A field of the data of a group.
 *
 * @param <T> the value type
 */
public class UserGroupField<T> extends UserField<T> {

    /**
     * @param key the unique key
     * @param defaultValue the value if none is set
     * @param type the type of the field
     */
    public UserGroupField( String key, T defaultValue, FieldType<?> type ) {
        super( key, defaultValue, type );
    }
}

// Stand-in for the platform's class com.inet.usersandgroups.api.user.MutableUserData (the maker's platform is not served by any registry).
package com.inet.usersandgroups.api.user;

import com.inet.usersandgroups.api.UserField;

import java.util.HashMap;
import java.util.Map;

/**
 * Changes of the fields of a user account.
 */
public class MutableUserData {

    private final Map<String, String> values = new HashMap<>();

    /**
     * @param field the field
     * @param value the new value
     * @param <T> the value type
     */
    public <T> void put( UserField<T> field, T value ) {
        values.put( field.getKey(), field.toText( value ) );
    }

    /**
     * @return the changed values by field key
     */
    Map<String, String> getValues() {
        return values;
    }
}

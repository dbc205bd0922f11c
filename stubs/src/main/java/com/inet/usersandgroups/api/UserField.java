// Stand-in for the platform's class com.inet.usersandgroups.api.UserField (the maker's platform is not served by any registry).
package com.inet.usersandgroups.api;

/**
 * A field of the user data.
 *
 * @param <T> the value type
 */
public class UserField<T> {

    private final String key;

    /**
     * @param key the unique key
     */
    public UserField( String key ) {
        this.key = key;
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * @return true if changes of the value may be written to the log
     */
    public boolean isValueChangeLoggable() {
        return true;
    }
}

// Stand-in for the platform's class com.inet.usersandgroups.api.user.BinaryDataKey (the maker's platform is not served by any registry).
package com.inet.usersandgroups.api.user;

/**
 * The key of binary data of a user account.
 */
public class BinaryDataKey {

    private final String key;

    private final boolean exportable;

    /**
     * @param key the unique key
     * @param exportable if the data go with an export of the account
     */
    public BinaryDataKey( String key, boolean exportable ) {
        this.key = key;
        this.exportable = exportable;
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }
}

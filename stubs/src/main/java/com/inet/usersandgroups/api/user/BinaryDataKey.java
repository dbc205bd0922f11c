// Stand-in for the platform's class com.inet.usersandgroups.api.user.BinaryDataKey (the maker's platform is not served by any registry).
package com.inet.usersandgroups.api.user;

/**
 * The key of binary data of a user account.
 */
public class BinaryDataKey {

    private final String key;

    private final boolean exportable;

    private final boolean encrypted;

    /**
     * @param key the unique key
     * @param exportable if the data go with an export of the account
     */
    public BinaryDataKey( String key, boolean exportable ) {
        this( key, exportable, false );
    }

    /**
     * @param key the unique key
     * @param exportable if the data go with an export of the account
     * @param encrypted if the data are stored encrypted
     */
    public BinaryDataKey( String key, boolean exportable, boolean encrypted ) {
        this.key = key;
        this.exportable = exportable;
        this.encrypted = encrypted;
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }
}

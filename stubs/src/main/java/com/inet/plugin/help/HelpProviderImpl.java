// Stand-in for the platform's class com.inet.plugin.help.HelpProviderImpl (the maker's platform is not served by any registry).
package com.inet.plugin.help;

import com.inet.permissions.Permission;

/**
 * The help pages of a plugin, found as resources beside the subclass.
 */
public abstract class HelpProviderImpl {

    private final String key;

    private final int id;

    private final Permission[] permissions;

    /**
     * @param key the key of the help pages
     * @param id the ID of the first page
     * @param permissions the permissions needed to see the pages, null for all users
     */
    public HelpProviderImpl( String key, int id, Permission... permissions ) {
        this.key = key;
        this.id = id;
        this.permissions = permissions;
    }
}

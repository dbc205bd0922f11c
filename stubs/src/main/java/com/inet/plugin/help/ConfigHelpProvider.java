// Stand-in for the platform's class com.inet.plugin.help.ConfigHelpProvider (the maker's platform is not served by any registry).
package com.inet.plugin.help;

import com.inet.permissions.Permission;

/**
 * The help pages of the configuration.
 */
public abstract class ConfigHelpProvider extends HelpProviderImpl {

    /**
     * @param key the key of the help pages
     * @param id the ID of the first page
     * @param permissions the permissions needed to see the pages
     */
    public ConfigHelpProvider( String key, int id, Permission... permissions ) {
        super( key, id, permissions );
    }
}

// Stand-in for the platform's class com.inet.plugin.help.HelpProviderImpl (the maker's platform is not served by any registry).
package com.inet.plugin.help;

import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;

import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The help pages of a plugin, found as resources beside the subclass: the page with the key "k" is the file
 * "help/k.html", the page of the provider itself has the key of the provider.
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

    /**
     * @param key the key of the help pages
     * @param id the ID of the first page
     * @param translated true if the pages are translated
     * @param permissions the permissions needed to see the pages, null for all users
     */
    public HelpProviderImpl( String key, int id, boolean translated, Permission... permissions ) {
        this( key, id, permissions );
    }

    /**
     * @return the key of the help pages
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the ID of the first page, which orders the providers
     */
    public int getId() {
        return id;
    }

    /**
     * @param page a page of this provider
     * @return true if the current user may see it: one of the permissions is granted, or none is needed
     */
    public boolean isVisible( @Nonnull HelpPage page ) {
        if( permissions == null || permissions.length == 0 ) {
            return true;
        }
        for( Permission permission : permissions ) {
            if( permission == null || SystemPermissionChecker.checkAccess( permission ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param name the name of a file of the help, for example "help/key.html"
     * @return the file beside the subclass or null
     */
    @Nullable
    URL getResource( String name ) {
        return getClass().getResource( name );
    }
}

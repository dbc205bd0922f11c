// Stand-in for the platform's class com.inet.plugin.help.HelpProviderNeverInToC (the maker's platform is not served by any registry).
package com.inet.plugin.help;

import com.inet.permissions.Permission;

import javax.annotation.Nonnull;

/**
 * Help pages that can be opened by their key but are never listed in the table of contents.
 */
public abstract class HelpProviderNeverInToC extends HelpProviderImpl {

    /**
     * @param key the key of the help pages
     * @param id the ID of the first page
     * @param permissions the permissions needed to see the pages, null for all users
     */
    public HelpProviderNeverInToC( String key, int id, Permission... permissions ) {
        super( key, id, permissions );
    }

    @Override
    public boolean isVisible( @Nonnull HelpPage page ) {
        page.setShowInToc( false );
        return super.isVisible( page );
    }
}

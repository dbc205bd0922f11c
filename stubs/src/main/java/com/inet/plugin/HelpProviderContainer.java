// Stand-in for the platform's class com.inet.plugin.HelpProviderContainer (the maker's platform is not served by any registry).
package com.inet.plugin;

import com.inet.plugin.help.HelpProviderImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the help pages of the plugins.
 */
public class HelpProviderContainer {

    private final List<HelpProviderImpl> providers = new ArrayList<>();

    /**
     * Adds help pages.
     *
     * @param provider the pages
     * @param parents the keys of the pages under which the pages are added
     */
    public void add( HelpProviderImpl provider, String[] parents ) {
        providers.add( provider );
    }

    /**
     * Adds help pages at the top level.
     *
     * @param provider the pages
     */
    public void add( HelpProviderImpl provider ) {
        providers.add( provider );
    }
}

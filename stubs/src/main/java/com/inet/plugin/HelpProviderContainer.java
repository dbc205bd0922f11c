// Stand-in for the platform's class com.inet.plugin.HelpProviderContainer (the maker's platform is not served by any registry).
package com.inet.plugin;

import com.inet.error.ErrorCodeToHelpKey;
import com.inet.plugin.help.HelpProviderImpl;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects the help pages of the plugins.
 */
public class HelpProviderContainer {

    private final Map<HelpProviderImpl, String[]> providers = new LinkedHashMap<>();

    /**
     * Adds help pages.
     *
     * @param provider the pages
     * @param parents the keys of the pages under which the pages are added
     */
    public synchronized void add( HelpProviderImpl provider, String... parents ) {
        providers.put( provider, parents == null ? new String[0] : parents );
    }

    /**
     * Links an error code to the help page that explains it.
     *
     * @param errorCode the error code
     * @param helpKey the key of the help page
     */
    public void addErrorCodeMapping( int errorCode, String helpKey ) {
        DynamicExtensionManager.getInstance().register( ErrorCodeToHelpKey.class, new ErrorCodeToHelpKey( errorCode, helpKey ) );
    }

    /**
     * @return the added providers with the keys of their parent pages, in the order of adding
     */
    public synchronized Map<HelpProviderImpl, String[]> getProviders() {
        return new LinkedHashMap<>( providers );
    }
}

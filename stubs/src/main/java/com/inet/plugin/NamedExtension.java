// Stand-in for the platform's interface com.inet.plugin.NamedExtension (the maker's platform is not served by any registry).
package com.inet.plugin;

import javax.annotation.Nonnull;

/**
 * An extension that is registered under a name, see {@link ServerPluginManager#getSingleInstanceByName(Class, String, boolean)}.
 */
public interface NamedExtension {

    /**
     * @return the name of the extension
     */
    @Nonnull
    String getExtensionName();
}

// Stand-in for the platform's class com.inet.setupwizard.basicsteps.defaultwebserver.uninstaller.DefaultProxySettingsAndResourcesRemover (the maker's platform is not served by any registry).
package com.inet.setupwizard.basicsteps.defaultwebserver.uninstaller;

import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaDataInConfigurationIO;

import java.nio.file.Path;

/**
 * On uninstall, removes the proxy settings and files that the web server setup created.
 */
public class DefaultProxySettingsAndResourcesRemover {

    /**
     * The setup of the stand-ins creates no proxy settings or files (see ProxySetupMetaDataInConfigurationIO), so there
     * is nothing to remove.
     *
     * @param baseDirectory the installation folder
     * @param proxySetupMetaData the settings of a proxy
     */
    public void removeProxySettingsAndResourcesIfNeeded( Path baseDirectory, ProxySetupMetaDataInConfigurationIO proxySetupMetaData ) {
        // nothing was created
    }
}

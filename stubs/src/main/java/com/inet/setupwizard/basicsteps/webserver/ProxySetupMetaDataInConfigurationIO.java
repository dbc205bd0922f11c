// Stand-in for the platform's class com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaDataInConfigurationIO (the maker's platform is not served by any registry).
package com.inet.setupwizard.basicsteps.webserver;

/**
 * Reads and writes the settings of a proxy that the setup set up. The setup of the stand-ins sets up no proxy (see
 * ProxyConnectionRecognizer), so there are none.
 */
public class ProxySetupMetaDataInConfigurationIO {
}

// Stand-in for the platform's class com.inet.setupwizard.basicsteps.webserver.WebServerStepConfigurationUpdater (the maker's platform is not served by any registry).
package com.inet.setupwizard.basicsteps.webserver;

import com.inet.shared.servlet.PortChecker;

/**
 * Chooses the port of the web server: the wanted port if it is free, else the next free port above it.
 */
public class WebServerStepConfigurationUpdater {

    private final PortChecker portChecker;

    /**
     * @param creator creates the first configuration
     * @param proxySetupMetaData the settings of a proxy
     * @param portChecker checks whether a port is free
     */
    public WebServerStepConfigurationUpdater( WebServerStepInitialConfigurationCreator creator, ProxySetupMetaDataInConfigurationIO proxySetupMetaData, PortChecker portChecker ) {
        this.portChecker = portChecker;
    }

    /**
     * @param wanted the wanted port
     * @return the wanted port if it is free, else the next free port above it
     */
    public int choosePort( int wanted ) {
        int port = wanted;
        while( !portChecker.isPortAvailable( port ) && port < 65535 ) {
            port++;
        }
        return port;
    }
}

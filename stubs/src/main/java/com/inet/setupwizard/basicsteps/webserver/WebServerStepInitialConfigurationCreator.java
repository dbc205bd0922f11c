// Stand-in for the platform's class com.inet.setupwizard.basicsteps.webserver.WebServerStepInitialConfigurationCreator (the maker's platform is not served by any registry).
package com.inet.setupwizard.basicsteps.webserver;

/**
 * Creates the first configuration of the web server step of an application; the setup of the stand-ins starts from the
 * default port of the application (see WebServerStepConfigurationUpdater).
 */
public class WebServerStepInitialConfigurationCreator {

    /**
     * @param recognizer recognizes a proxy in front of the host
     * @param application the ID of the application
     */
    public WebServerStepInitialConfigurationCreator( ProxyConnectionRecognizer recognizer, String application ) {
        // the first configuration is the default port of the application
    }
}

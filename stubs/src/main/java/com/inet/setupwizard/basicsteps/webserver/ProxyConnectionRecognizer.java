// Stand-in for the platform's class com.inet.setupwizard.basicsteps.webserver.ProxyConnectionRecognizer (the maker's platform is not served by any registry).
package com.inet.setupwizard.basicsteps.webserver;

/**
 * Recognizes a web server in front of the host (a proxy). The web server of the stand-ins is reached directly, so the
 * setup of the stand-ins uses none.
 */
public class ProxyConnectionRecognizer {
}

// Stand-in for the HTML engine of the maker's platform (no registry serves it): the configuration of the HTML engine.
package com.inet.html;

/**
 * The configuration of the HTML engine. The stand-in has one configuration, that of a browser.
 */
public class InetHtmlConfiguration {

    private static final InetHtmlConfiguration BROWSER = new InetHtmlConfiguration();

    /**
     * @return the configuration that renders like a browser
     */
    public static InetHtmlConfiguration getBrowserConfig() {
        return BROWSER;
    }
}

// Stand-in for the platform's class com.inet.plugin.RemoteGuiInformation (the maker's platform is not served by any registry).
package com.inet.plugin;

import com.inet.config.ModulePriority;

import java.net.URL;

/**
 * How the remote GUI presents the application.
 */
public class RemoteGuiInformation {

    private final ModulePriority priority;

    private URL logoURL;

    private URL authenticationIconURL;

    private URL faviconURL;

    /**
     * @param priority the order of the modules
     */
    public RemoteGuiInformation( ModulePriority priority ) {
        this.priority = priority;
    }

    /**
     * @param logoURL the logo
     */
    public void setLogoURL( URL logoURL ) {
        this.logoURL = logoURL;
    }

    /**
     * @param authenticationIconURL the icon of the login page
     */
    public void setAuthenticationIconURL( URL authenticationIconURL ) {
        this.authenticationIconURL = authenticationIconURL;
    }

    /**
     * @param faviconURL the favicon
     */
    public void setFaviconURL( URL faviconURL ) {
        this.faviconURL = faviconURL;
    }
}

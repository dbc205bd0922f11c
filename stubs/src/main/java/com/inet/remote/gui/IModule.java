// Stand-in for the platform's interface com.inet.remote.gui.IModule (the maker's platform is not served by any registry).
package com.inet.remote.gui;

import java.net.URL;

/**
 * A page of the web interface that a plugin adds.
 */
public interface IModule {

    /**
     * @return the unique name
     */
    String getName();

    /**
     * @return the name shown to the user
     */
    String getDisplayName();

    /**
     * @return the path of the page below the web server, for example "/comparison"
     */
    String getPath();

    /**
     * @return the icon
     */
    URL getIcon();

    /**
     * @return true if the current user may open the page
     */
    boolean isAllowed();
}

// Stand-in for the platform's class com.inet.setupwizard.api.SetupLogger (the maker's platform is not served by any registry).
package com.inet.setupwizard.api;

import com.inet.logging.LogManager;
import com.inet.logging.Logger;

/**
 * The logger of the setup.
 */
public class SetupLogger {

    /** The logger "Setup". */
    public static final Logger LOGGER = LogManager.getLogger( "Setup" );
}

// Stand-in for the platform's class com.inet.persistence.spi.PersistenceLogger (the maker's platform is not served by any registry).
package com.inet.persistence.spi;

import com.inet.logging.LogManager;
import com.inet.logging.Logger;

/**
 * The logger of the persistence.
 */
public class PersistenceLogger {

    /** The logger "Persistence". */
    public static final Logger LOGGER = LogManager.getLogger( "Persistence" );
}

// Stand-in for the platform's interface com.inet.logging.SourceDescription (the maker's platform is not served by any registry).
package com.inet.logging;

import java.util.Properties;

/**
 * Describes the source of a log entry, for example the session of the current thread.
 */
public interface SourceDescription {

    /**
     * @return the source or null
     */
    Object getSource();

    /**
     * @return properties of the source
     */
    Properties getProperties();
}

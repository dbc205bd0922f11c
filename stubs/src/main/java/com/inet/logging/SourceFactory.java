// Stand-in for the platform's interface com.inet.logging.SourceFactory (the maker's platform is not served by any registry).
package com.inet.logging;

/**
 * Creates the description of the source of a log entry, see {@link LogManager#addSourceFactory(SourceFactory)}.
 */
public interface SourceFactory {

    /**
     * @return the description of the source of the current thread
     */
    SourceDescription getSourceDescription();
}

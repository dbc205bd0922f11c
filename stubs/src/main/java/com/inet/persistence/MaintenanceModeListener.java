// Stand-in for the platform's interface com.inet.persistence.MaintenanceModeListener (the maker's platform is not served by any registry).
package com.inet.persistence;

/**
 * Informed about the maintenance of the persistence.
 */
public interface MaintenanceModeListener {

    /**
     * Called when the host shuts down, before the persistence is closed.
     */
    void shutdown();
}

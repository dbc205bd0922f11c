// Stand-in for the platform's interface com.inet.maintenance.api.backup.ProgressUpdater (the maker's platform is not served by any registry).
package com.inet.maintenance.api.backup;

/**
 * Receives the progress of a backup task.
 */
@FunctionalInterface
public interface ProgressUpdater {

    /**
     * @param percentage the progress from 0 to 100
     */
    void updateProgress( int percentage );
}

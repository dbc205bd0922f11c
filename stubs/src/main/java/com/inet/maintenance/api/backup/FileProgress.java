// Stand-in for the platform's interface com.inet.maintenance.api.backup.FileProgress (the maker's platform is not served by any registry).
package com.inet.maintenance.api.backup;

/**
 * Receives the progress of the BackupHelper.
 */
public interface FileProgress {

    /**
     * @param percentage the progress from 0 to 100
     * @param documentRoot the number of files done
     */
    void progressUpdate( int percentage, int documentRoot );
}

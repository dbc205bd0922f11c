// Stand-in for the platform's class com.inet.maintenance.api.backup.BackupContentInformation (the maker's platform is not served by any registry).
package com.inet.maintenance.api.backup;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The details of the content of a backup, by the key of the task.
 */
public class BackupContentInformation {

    private final Map<String, List<String>> taskDetails = new LinkedHashMap<>();

    /**
     * @param key the key of the task
     * @param details the lines of details, replacing the former ones
     */
    public synchronized void putTaskDetails( String key, List<String> details ) {
        taskDetails.put( key, details );
    }

    /**
     * @return the details by the key of the task
     */
    public synchronized Map<String, List<String>> getTaskDetails() {
        return new LinkedHashMap<>( taskDetails );
    }
}

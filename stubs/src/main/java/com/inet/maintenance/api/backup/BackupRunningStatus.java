// Stand-in for the platform's class com.inet.maintenance.api.backup.BackupRunningStatus (the maker's platform is not served by any registry).
package com.inet.maintenance.api.backup;

/**
 * The state of a running backup or restore; the tasks of the project read nothing from it.
 */
public class BackupRunningStatus {
}

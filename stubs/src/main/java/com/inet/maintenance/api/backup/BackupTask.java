// Stand-in for the platform's interface com.inet.maintenance.api.backup.BackupTask (the maker's platform is not served by any registry).
package com.inet.maintenance.api.backup;

import com.inet.shared.utils.Version;

import java.net.URL;
import java.nio.file.Path;

import javax.annotation.Nonnull;

/**
 * A part of the backup that a plugin adds: it writes its files into a folder and restores them from it.
 */
public interface BackupTask {

    /**
     * @return the unique key, also the name of the folder of the task in a backup
     */
    String getKey();

    /**
     * @return the title
     */
    String getTitle();

    /**
     * @return the description
     */
    String getDescription();

    /**
     * @return the icon
     */
    URL getIconURL();

    /**
     * Writes the backup of this task.
     *
     * @param tempFolder the folder for the files of this task
     * @param backupRunningStatus the state of the backup
     * @param backupContentInformation the details of the content
     * @param updater receives the progress
     * @throws Throwable if the backup fails
     */
    void execute( Path tempFolder, BackupRunningStatus backupRunningStatus, BackupContentInformation backupContentInformation, ProgressUpdater updater ) throws Throwable;

    /**
     * Restores the backup of this task.
     *
     * @param tempFolder the folder with the files of this task
     * @param backupRunningStatus the state of the restore
     * @param updater receives the progress
     * @param backupVersion the version of the application that wrote the backup
     * @throws Throwable if the restore fails
     */
    void restore( Path tempFolder, BackupRunningStatus backupRunningStatus, ProgressUpdater updater, @Nonnull Version backupVersion ) throws Throwable;

    /**
     * @param version the version of the application that wrote a backup
     * @return true if this task can restore it
     */
    boolean isVersionSupportedForRestore( @Nonnull Version version );
}

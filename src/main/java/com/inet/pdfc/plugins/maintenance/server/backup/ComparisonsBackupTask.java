/*
 * Saves and restores the comparison store as a single archive. A backup zips the content of the
 * "persistence" folder of the recovery-enabled persistence into "comparisons.zip" inside the temp
 * folder, and a restore extracts that same file back into the same folder. Both directions pass
 * the helper's percentage on to the updater and finish by reporting 100. A restore is accepted
 * only for backups from version 6.2 up to the running application version.
 */
package com.inet.pdfc.plugins.maintenance.server.backup;

import com.inet.maintenance.api.backup.BackupContentInformation;
import com.inet.maintenance.api.backup.BackupHelper;
import com.inet.maintenance.api.backup.BackupRunningStatus;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.maintenance.api.backup.FileProgress;
import com.inet.maintenance.api.backup.ProgressUpdater;
import com.inet.pdfc.plugins.maintenance.PDFCMaintenanceServerPlugin;
import com.inet.persistence.Persistence;
import com.inet.plugin.ApplicationDescription;
import com.inet.shared.utils.Version;

import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;

import javax.annotation.Nonnull;

public class ComparisonsBackupTask implements BackupTask
{

    @Override
    public String getKey()
    {
        // The same key also labels the task details written during execute.
        return "comparisons";
    }

    @Override
    public String getTitle()
    {
        return PDFCMaintenanceServerPlugin.MSG.getMsg( "backup.comparisons.title" );
    }

    @Override
    public String getDescription()
    {
        return PDFCMaintenanceServerPlugin.MSG.getMsg( "backup.comparisons.description" );
    }

    @Override
    public URL getIconURL()
    {
        // The leading slash makes the lookup absolute on the classpath rather than relative to
        // this package.
        return getClass().getResource( "/com/inet/pdfc/plugins/maintenance/server/backup/PDFC_icon_32.png" );
    }

    @Override
    public void execute( Path tempFolder, BackupRunningStatus backupRunningStatus, BackupContentInformation backupContentInformation, ProgressUpdater updater ) throws Throwable
    {
        // The archive name must match the one read in restore, or a restore finds no file.
        new BackupHelper().createZipFromFolderContent( Persistence.getRecoveryEnabledInstance().resolve( "persistence" ), tempFolder.resolve( "comparisons.zip" ),
                                                       new FileProgress()
                                                       {
                                                           @Override
                                                           public void progressUpdate( int percentage, int documentRoot )
                                                           {
                                                               // The detail text is built from the document count
                                                               // and stored as a fresh one-element list on each
                                                               // callback. The double braces create an anonymous
                                                               // ArrayList subclass.
                                                               String detail = PDFCMaintenanceServerPlugin.MSG.getMsg( "backup.comparisons.taskdetail", documentRoot );
                                                               backupContentInformation.putTaskDetails( getKey(), new ArrayList<String>()
                                                               {{
                                                                   add( detail );
                                                               }} );
                                                               updater.updateProgress( percentage );
                                                           }
                                                       } );
        // Reports 100 after the zip call returns, even if the helper's last callback reported
        // less.
        updater.updateProgress( 100 );
    }

    @Override
    public void restore( Path tempFolder, BackupRunningStatus backupRunningStatus, ProgressUpdater updater, @Nonnull Version backupVersion ) throws Throwable
    {
        BackupHelper backupHelper = new BackupHelper();
        Persistence persistence = Persistence.getRecoveryEnabledInstance();
        // Only the percentage is passed on. The count is ignored, and no task details are written
        // on restore.
        backupHelper.extractZipIntoFolder( tempFolder.resolve( "comparisons.zip" ), persistence.resolve( "persistence" ), false, new FileProgress()
        {
            @Override
            public void progressUpdate( int percentage, int documentRoot )
            {
                updater.updateProgress( percentage );
            }
        } );
        updater.updateProgress( 100 );
    }

    @Override
    public boolean isVersionSupportedForRestore( @Nonnull Version version )
    {
        // Example with the application at 7.0: a backup from 6.2 gives true, one from 6.1 gives
        // false, and one from 8.0 gives false.
        return version.isHigherOrEquals( new Version( "6.2" ) ) && ApplicationDescription.get().getVersion().isHigherOrEquals( version );
    }
}

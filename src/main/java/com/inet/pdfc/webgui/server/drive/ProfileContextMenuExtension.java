/*
 * Adds a profile import entry to the drive's context menu, offered only for single entries whose
 * file type is a profile and only to users with the configuration permission.
 */
package com.inet.pdfc.webgui.server.drive;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.webgui.pluginapi.AbstractContextMenuExtension;
import com.inet.drive.webgui.pluginapi.ContextMenuExtension;
import com.inet.drive.api.feature.MetaData;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;

/**
 * Adds the import of a profile file of the drive to the context menu.
 */
public class ProfileContextMenuExtension extends AbstractContextMenuExtension
{

    /**
     * Create a new profile import extension for the context menu.
     */
    public ProfileContextMenuExtension()
    {
        super( "import.profile", "pdfc.import.profile", 0x33, new String[]{} );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ContextMenuExtension.AddType addForEntry( DriveEntry driveEntry )
    {
        // only profile files written by the profile file type handler can be imported
        boolean isProfile = "xmlprofile".equals( driveEntry.getMetaData( MetaData.FILETYPE ) );
        // Because of the short-circuit and, the file type is checked first and the permission is
        // only checked for profile entries.
        return isProfile && SystemPermissionChecker.checkAccess( Permission.valueOf( "configuration" ) ) ? ContextMenuExtension.AddType.add
                        : ContextMenuExtension.AddType.none;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean addForMultiSelection( DriveEntry focusedEntry )
    {
        // one profile is imported at a time
        return false;
    }

}

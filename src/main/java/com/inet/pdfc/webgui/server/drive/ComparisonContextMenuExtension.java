package com.inet.pdfc.webgui.server.drive;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.webgui.pluginapi.AbstractContextMenuExtension;
import com.inet.drive.webgui.pluginapi.ContextMenuExtension;
import com.inet.pdfc.server.PDFCServerPlugin;
import com.inet.permissions.SystemPermissionChecker;

/**
 * Add new compare functionality to the context menu. This functionality allows the user to select two files and
 * compare them.
 */
public class ComparisonContextMenuExtension extends AbstractContextMenuExtension
{

    /**
     * Create a new compare functionality extension for the context menu.
     */
    public ComparisonContextMenuExtension()
    {
        super( "compare", "pdfc.compare", 0x32, new String[]{} );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ContextMenuExtension.AddType addForEntry( DriveEntry driveEntry )
    {
        // A single entry can never be compared, so the item never appears for it.
        return ContextMenuExtension.AddType.none; // a single entry can not be compared
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean addForMultiSelection( DriveEntry focusedEntry )
    {
        // Shown for any multi-selection when the user has permission for own comparisons; the
        // focused entry itself is not inspected.
        return SystemPermissionChecker.checkAccess( PDFCServerPlugin.PERMISSION_OWN_COMPARISONS );
    }

}

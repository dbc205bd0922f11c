// Stand-in for the platform's interface com.inet.drive.webgui.pluginapi.ContextMenuExtension (the maker's platform is not served by any registry).
package com.inet.drive.webgui.pluginapi;

import com.inet.drive.api.DriveEntry;

/**
 * An entry that a plugin adds to the context menu of the drive.
 */
public interface ContextMenuExtension {

    /**
     * Whether the menu has the entry.
     */
    enum AddType {
        /** no entry */
        none,
        /** the entry is added */
        add
    }

    /**
     * @param entry the selected entry
     * @return whether the menu of the entry has the entry
     */
    AddType addForEntry( DriveEntry entry );

    /**
     * @param focusedEntry the focused one of the selected entries
     * @return true if the menu of several selected entries has the entry
     */
    boolean addForMultiSelection( DriveEntry focusedEntry );
}

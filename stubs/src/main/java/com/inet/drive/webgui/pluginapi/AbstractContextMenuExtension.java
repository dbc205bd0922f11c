// Stand-in for the platform's class com.inet.drive.webgui.pluginapi.AbstractContextMenuExtension (the maker's platform is not served by any registry).
package com.inet.drive.webgui.pluginapi;

/**
 * An entry of the context menu of the drive with its name, text and position.
 */
public abstract class AbstractContextMenuExtension implements ContextMenuExtension {

    private final String name;

    private final String labelKey;

    private final int priority;

    private final String[] suffixes;

    /**
     * @param name the unique name
     * @param labelKey the key of the text of the entry in the texts of the client
     * @param priority the position in the menu
     * @param suffixes the suffixes of the files that the entry is for, empty for all
     */
    public AbstractContextMenuExtension( String name, String labelKey, int priority, String[] suffixes ) {
        this.name = name;
        this.labelKey = labelKey;
        this.priority = priority;
        this.suffixes = suffixes;
    }
}

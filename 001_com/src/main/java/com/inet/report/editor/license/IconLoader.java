package com.inet.report.editor.license;

import com.inet.report.editor.images.Icons;

import javax.swing.ImageIcon;

/**
 * Gives the configuration manager its button icons.
 */
public class IconLoader
{

    /**
     * Loads an icon of the configuration editor.
     *
     * @param name the file name of the icon, e.g. "config_new_16.png"
     * @return the icon, or null if no such file exists
     */
    public static ImageIcon getIcon( String name )
    {
        return Icons.getIcon( name );
    }
}

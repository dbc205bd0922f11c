/*
 * Turns an icon file name into a Swing icon loaded from the classpath next to this class, or null
 * when the file is absent.
 */
package com.inet.report.editor.images;

import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Loads the icons of the configuration editor from this package.
 */
public class Icons
{

    /**
     * Loads an icon from the folder of this class.
     *
     * @param name the file name of the icon, e.g. "button_add_16.png"
     * @return the icon, or null if no such file exists
     */
    public static ImageIcon getIcon( String name )
    {
        // A name without a leading slash is resolved inside this class's package.
        URL url = Icons.class.getResource( name );
        return url == null ? null : new ImageIcon( url );
    }
}

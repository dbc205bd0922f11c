// Stand-in for the platform's window icon helper com.inet.lib.ico.WindowIcon (the maker's platform is not served by any registry).
package com.inet.lib.ico;

import java.awt.Image;
import java.awt.Taskbar;
import java.util.List;

/**
 * Sets the icon of the application in the dock or task bar, where the platform supports it.
 */
public class WindowIcon {

    /**
     * @param images the icon in several sizes; the largest is used
     */
    public static void setDockIconImage( List<? extends Image> images ) {
        if( images == null || images.isEmpty() || !Taskbar.isTaskbarSupported() || !Taskbar.getTaskbar().isSupported( Taskbar.Feature.ICON_IMAGE ) ) {
            return;
        }
        Image largest = images.get( 0 );
        for( Image image : images ) {
            if( image != null && ( largest == null || image.getWidth( null ) > largest.getWidth( null ) ) ) {
                largest = image;
            }
        }
        if( largest != null ) {
            Taskbar.getTaskbar().setIconImage( largest );
        }
    }
}

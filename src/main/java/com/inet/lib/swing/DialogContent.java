/*
 * Sets a window's icon images from an icon resource that can hold several sizes. On macOS it also
 * sets the widest of those images as the dock icon, through reflection on the platform Application
 * class, so this code compiles and runs without that class.
 */
package com.inet.lib.swing;

import com.inet.lib.core.OS;
import com.inet.lib.swing.image.ImageLoader;

import java.awt.Image;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.List;

/**
 * Methods for window icons
 *
 */
public class DialogContent
{
    private static Object macApplication;

    /**
     * Sets the icon for a window (frame or dialog).
     * 
     * @param window
     * @param applicationICoUrl url for the icon. If null no change is made
     */
    public static void setWindowIcons( Window window, URL applicationICoUrl )
    {
        if( applicationICoUrl == null )
        {
            return;
        }
        List<BufferedImage> ico;
        try
        {
            // A failed load prints the stack trace and returns, leaving the window's current icons
            // unchanged.
            ico = ImageLoader.loadImages( applicationICoUrl );
        }
        catch( IOException e )
        {
            e.printStackTrace();
            return;
        }
        window.setIconImages( ico );
        if( OS.isMac() )
        {
            //find the biggest icon and use this
            BufferedImage biggestIcon = null;
            int maxWidth = 0;
            for( int i = 0; i < ico.size(); i++ )
            {
            	BufferedImage bimg = ico.get( i );
                int iconWidth = bimg.getWidth();
                // The strict comparison keeps the first of several equally wide images; an empty
                // list leaves biggestIcon null, so the dock icon is not touched.
                if( iconWidth > maxWidth )
                {
                    maxWidth = iconWidth;
                    biggestIcon = bimg;
                }
            }
            if( biggestIcon != null )
            {
                setDockIconImage( biggestIcon );
            }
        }
    }

    private static void setDockIconImage( Image bimg )
    {
        try
        {
            // The Application instance is looked up once and cached in the static field for later
            // calls; any failure, such as the class being absent, is printed and otherwise
            // ignored.
            if( macApplication == null )
            {
                Class<?> macAppClass = Class.forName( "com.apple.eawt.Application" );
                macApplication = macAppClass.getMethod( "getApplication", new Class[0] ).invoke( macAppClass );
            }
            macApplication.getClass().getMethod( "setDockIconImage", new Class[] { Image.class } ).invoke( macApplication, new Object[] { bimg } );
        }
        catch( Throwable t )
        {
            t.printStackTrace();
        }
    }
}

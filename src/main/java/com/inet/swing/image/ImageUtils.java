package com.inet.swing.image;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * Loads images and icons from the class path, with double resolution variants ("name@2x.png") on a retina display.
 */
public class ImageUtils {

    private static Boolean retina;

    /**
     * @return true on macOS with a display of double pixel density
     */
    public static boolean isMacRetinaDisplay() {
        if( retina == null ) {
            boolean result = false;
            if( System.getProperty( "os.name", "" ).toLowerCase().startsWith( "mac" ) && !GraphicsEnvironment.isHeadless() ) {
                result = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration()
                                            .getDefaultTransform().getScaleX() >= 2;
            }
            retina = Boolean.valueOf( result );
        }
        return retina.booleanValue();
    }

    /**
     * @param name the resource name, relative to the package of base
     * @param base the class the name is relative to
     * @return the icon or null if there is no such resource or it can't be read
     */
    public static RetinaImageIcon getImageIcon( String name, Class<?> base ) {
        try {
            URL retinaUrl = isMacRetinaDisplay() ? base.getResource( retinaName( name ) ) : null;
            if( retinaUrl != null ) {
                return new RetinaImageIcon( ImageIO.read( retinaUrl ), true );
            }
            URL url = base.getResource( name );
            return url == null ? null : new RetinaImageIcon( ImageIO.read( url ), false );
        } catch( IOException e ) {
            return null;
        }
    }

    /**
     * @param name the resource name, relative to the package of base
     * @param base the class the name is relative to
     * @return the image, the double resolution variant on a retina display if there is one
     * @throws IOException if there is no such resource or it can't be read
     */
    public static BufferedImage getImage( String name, Class<?> base ) throws IOException {
        URL url = isMacRetinaDisplay() ? base.getResource( retinaName( name ) ) : null;
        if( url == null ) {
            url = base.getResource( name );
        }
        if( url == null ) {
            throw new FileNotFoundException( name );
        }
        return ImageIO.read( url );
    }

    /**
     * @param name "dir/a.png"
     * @return "dir/a@2x.png"
     */
    private static String retinaName( String name ) {
        int dot = name.lastIndexOf( '.' );
        return dot < 0 ? name + "@2x" : name.substring( 0, dot ) + "@2x" + name.substring( dot );
    }
}

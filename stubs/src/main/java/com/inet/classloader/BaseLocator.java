// Stand-in for the platform's class com.inet.classloader.BaseLocator (the maker's platform is not served by any registry).
package com.inet.classloader;

import com.inet.plugin.fs.FileResourceFile;
import com.inet.plugin.fs.ResourceFile;

import java.io.File;
import java.net.URISyntaxException;

/**
 * Finds the base directory of the installation: the folder of the jar with the classes of the host, or the class
 * folder itself.
 */
public class BaseLocator {

    /**
     * @return the base directory
     */
    public static ResourceFile getBaseDirectory() {
        File location;
        try {
            location = new File( BaseLocator.class.getProtectionDomain().getCodeSource().getLocation().toURI() );
        } catch( URISyntaxException | RuntimeException ex ) {
            location = new File( "." );
        }
        return new FileResourceFile( location.isFile() ? location.getAbsoluteFile().getParentFile() : location.getAbsoluteFile() );
    }
}

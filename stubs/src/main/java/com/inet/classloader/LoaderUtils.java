// Stand-in for the platform's class com.inet.classloader.LoaderUtils (the maker's platform is not served by any registry).
package com.inet.classloader;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Helpers to load classes and resources with the class loaders of the host.
 */
public class LoaderUtils {

    /**
     * @return the class loader to which the host adds libraries at run time
     */
    public static ClassLoader getUpdateableClassLoader() {
        return ClassLoaderManager.getClassLoader();
    }

    /**
     * @param baseName the name of the bundle
     * @param locale the locale
     * @param owner the object whose class loader finds the bundle
     * @return the bundle
     */
    public static ResourceBundle getBundle( String baseName, Locale locale, Object owner ) {
        return ResourceBundle.getBundle( baseName, locale, owner.getClass().getClassLoader() );
    }
}

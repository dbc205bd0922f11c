package com.inet.lib.layout2;

public class SystemProps {

    /**
     * Read a system property.
     *
     * @param name the name of the system property {@link java.util.Properties}
     * @return the system property, null if not present
     */
    public static String getSystemProperty( String name ) {
        try {
            // Null means either not set or denied by a security manager. isPropertyAccessible
            // tells the two apart.
            return System.getProperty( name );
        } catch( SecurityException ex ) {
            return null;
        }
    }

    /**
     * Checks whether a system property is accessible.
     *
     * @param name the name of the system property {@link java.util.Properties}
     * @return true if readable
     */
    public static boolean isPropertyAccessible( String name ) {
        try {
            // Only the access check matters; the value, even null, is discarded.
            System.getProperty( name );
            return true;
        } catch( SecurityException ex ) {
            return false;
        }
    }
}

// Stand-in for the platform's class com.inet.persistence.spi.PersistenceHelper (the maker's platform is not served by any registry).
package com.inet.persistence.spi;

/**
 * Checks of the names of persistence entries, which are names of files of the file persistence.
 */
public class PersistenceHelper {

    /**
     * @param name the name of an entry
     * @throws IllegalArgumentException if the name is empty, "." or "..", or has a character that a file name can not
     *             have on all systems
     */
    public static void checkName( String name ) {
        if( name == null || name.isEmpty() || name.equals( "." ) || name.equals( ".." ) || !name.matches( "[^/\\\\:*?\"<>|\\x00-\\x1F]+" ) ) {
            throw new IllegalArgumentException( "Invalid name for the persistence: " + name );
        }
    }
}

// Stand-in for the platform's class com.inet.config.ConfigurationUtils (the maker's platform is not served by any registry).
package com.inet.config;

/**
 * Helpers for configurations.
 */
public class ConfigurationUtils {

    /**
     * The scope of the default configuration with the given name: the user scope if it holds the configuration,
     * else the system scope if it holds it or can be written, else the user scope.
     *
     * @param name the name of the configuration
     * @return the scope
     */
    public static int getDefaultConfigScope( String name ) {
        ConfigurationManager manager = ConfigurationManager.getInstance();
        if( ConfigHub.canRead( 2 ) && manager.get( 2, name ) != null ) {
            return 2;
        }
        if( ConfigHub.canRead( 1 ) && manager.get( 1, name ) != null || ConfigHub.canWrite( 1 ) ) {
            return 1;
        }
        return 2;
    }
}

// Stand-in for the platform's class com.inet.config.ConfigurationManager (the maker's platform is not served by any registry).
// The project's ConfigHub holds the configurations; its implementation (com.inet.config.j) extends this class.
package com.inet.config;

import java.net.InetAddress;
import java.util.Properties;

/**
 * Access to the configurations of the scopes system (1), user (2) and temporary (4).
 */
public abstract class ConfigurationManager extends ConfigHub {

    /**
     * The name of the default configuration in the user and system scope.
     */
    public static String NAME_DEFAULT = DEFAULT_NAME;

    /**
     * @return the configuration manager
     */
    public static ConfigurationManager getInstance() {
        return (ConfigurationManager)ConfigHub.getInstance();
    }

    /**
     * @param scope the scope
     * @param name the name of the configuration
     * @return the configuration or null
     * @throws SecurityException if the scope can not be read
     */
    public Configuration get( int scope, String name ) throws SecurityException {
        return find( scope, name );
    }

    /**
     * Creates a temporary configuration with the given values and makes it the current one.
     *
     * @param properties the values
     * @return the temporary configuration
     */
    public Configuration setTemporaryProperties( Properties properties ) {
        return createTemp( properties );
    }

    /**
     * @param scope the scope
     * @return true if the configurations of the scope can be written
     */
    public static boolean isWriteable( int scope ) {
        return isWritable( scope );
    }

    /**
     * @return the IPv4 addresses of this computer apart from the loopback address
     */
    public InetAddress[] getAvailableIPAddresses() {
        return getLocalAddresses();
    }

    /**
     * @return false, the host has no recovery mode
     */
    public Configuration[] getAll( int scope ) {
        return list( scope );
    }

    public static boolean isRecoveryMode() {
        return false;
    }

    /**
     * @param listener informed about the changes of the configurations
     */
    public void addConfigurationChangeListener( ConfigurationChangeListener listener ) {
        addListener( listener );
    }

    /**
     * Runs a migrator on the known configurations and on each new one.
     *
     * @param migrator the migrator
     */
    public void addConfigurationMigrator( ConfigurationMigrator migrator ) {
        addMigrator( migrator );
    }
}

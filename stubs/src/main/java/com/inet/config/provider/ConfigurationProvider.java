// Stand-in for the platform's interface com.inet.config.provider.ConfigurationProvider (the maker's platform is not served by any registry).
package com.inet.config.provider;

/**
 * Gives the configuration user interface of the host the configurations of an application.
 */
public interface ConfigurationProvider {

    /**
     * @param scope the scope
     * @return the display name of the scope
     */
    String getScopeName( int scope );

    /**
     * @param scope the scope
     * @return true if the scope can be read
     */
    boolean isReadable( int scope );

    /**
     * @param scope the scope
     * @return true if the scope can be written
     */
    boolean isWriteable( int scope );

    /**
     * @return the name of the configuration of the recovery mode
     */
    String getRecoveryConfiguration();

    /**
     * @return true if the application runs in the recovery mode
     */
    boolean isRecoveryMode();
}

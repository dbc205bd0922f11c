// Stand-in for the platform's interface com.inet.config.ConfigurationMigrator (the maker's platform is not served by any registry).
// It is a SettingsProcessor of the project, so the configuration manager runs it on each configuration.
package com.inet.config;

/**
 * Migrates the values of a configuration, for example renamed keys.
 */
public interface ConfigurationMigrator extends SettingsProcessor {

    /**
     * @param configuration the configuration to migrate
     */
    void migrate( Configuration configuration );

    @Override
    default void process( Configuration configuration ) {
        migrate( configuration );
    }
}

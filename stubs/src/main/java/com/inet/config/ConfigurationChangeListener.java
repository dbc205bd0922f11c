// Stand-in for the platform's interface com.inet.config.ConfigurationChangeListener (the maker's platform is not served by any registry).
// It is a ConfigEventListener of the project, so the configuration manager informs it.
package com.inet.config;

/**
 * Informed about the changes of the configurations.
 */
public interface ConfigurationChangeListener extends ConfigEventListener {

    /**
     * @param event the change
     */
    void configurationChanged( ConfigurationChangeEvent event );

    @Override
    default void onChange( ConfigEvent event ) {
        configurationChanged( event );
    }
}

// Stand-in for the platform's class com.inet.config.provider.DefaultConfigurationProvider (the maker's platform is not served by any registry).
package com.inet.config.provider;

import com.inet.config.ConfigurationManager;

/**
 * The provider of the configurations of the host itself.
 */
public class DefaultConfigurationProvider implements ConfigurationProvider {

    @Override
    public String getScopeName( int scope ) {
        return ConfigurationManager.getScopeName( scope );
    }

    @Override
    public boolean isReadable( int scope ) {
        return ConfigurationManager.isReadable( scope );
    }

    @Override
    public boolean isWriteable( int scope ) {
        return ConfigurationManager.isWriteable( scope );
    }

    @Override
    public String getRecoveryConfiguration() {
        return null;
    }

    @Override
    public boolean isRecoveryMode() {
        return ConfigurationManager.isRecoveryMode();
    }
}

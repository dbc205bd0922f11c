// Stand-in for the platform's class com.inet.process.ProcessStarter (the maker's platform is not served by any registry).
// A plain stand-in: the application runs in the starting process, no watching process is started. The given
// configuration becomes the current one and is created if it does not exist.
package com.inet.process;

import com.inet.config.ConfigHub;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.logging.LogManager;
import com.inet.plugin.CoreServerPlugin;

/**
 * Starts a server application.
 */
public class ProcessStarter {

    /**
     * Prepares the start of the application in this process: the arguments are kept for the core plugin and the
     * configuration is selected.
     *
     * @param mainClass the main class of the application
     * @param args the command line arguments
     * @param configScopeName the configuration as scope name and configuration name, for example "User/Default"
     * @return false, the caller starts the application in this process
     */
    public static boolean start( Class<?> mainClass, String[] args, String configScopeName ) {
        CoreServerPlugin.Start.setArgs( args );
        int slash = configScopeName.indexOf( '/' );
        String scopeName = configScopeName.substring( 0, Math.max( slash, 0 ) );
        String name = configScopeName.substring( slash + 1 );
        ConfigurationManager manager = ConfigurationManager.getInstance();
        for( int scope = 1; scope <= 2; scope++ ) {
            if( ConfigHub.scopeName( scope ).equals( scopeName ) ) {
                try {
                    Configuration config = manager.get( scope, name );
                    manager.setCurrent( config != null ? config : manager.create( scope, name ) );
                } catch( SecurityException ex ) {
                    LogManager.getConfigLogger().warn( "The configuration " + configScopeName + " can not be used: " + ex.getMessage() );
                }
            }
        }
        return false;
    }
}

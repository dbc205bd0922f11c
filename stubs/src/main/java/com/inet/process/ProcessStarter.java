// Stand-in for the platform's class com.inet.process.ProcessStarter (the maker's platform is not served by any registry).
// A plain stand-in: the application runs in the starting process, no watching process is started, and the
// configuration is the default one of the configuration manager.
package com.inet.process;

import com.inet.plugin.CoreServerPlugin;

/**
 * Starts a server application.
 */
public class ProcessStarter {

    /**
     * Prepares the start of the application in this process: the arguments are kept for the core plugin.
     *
     * @param mainClass the main class of the application
     * @param args the command line arguments
     * @param configScopeName the configuration as scope name and configuration name, for example "User/Default"
     * @return false, the caller starts the application in this process
     */
    public static boolean start( Class<?> mainClass, String[] args, String configScopeName ) {
        CoreServerPlugin.Start.setArgs( args );
        return false;
    }
}

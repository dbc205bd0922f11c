// Stand-in for the platform's interface com.inet.plugin.CoreServerPlugin (the maker's platform is not served by any registry).
package com.inet.plugin;

import com.inet.config.recovery.RecoveryLauncher;

/**
 * The plugin of an application that the host starts: it is initialized first and describes the application.
 */
public interface CoreServerPlugin extends ServerPlugin {

    /**
     * @return the launcher of the recovery mode
     */
    RecoveryLauncher getRecoveryLauncher();

    /**
     * @return true if the application runs in a process that the process starter watches
     */
    default boolean startWithProcessStarter() {
        return true;
    }

    /**
     * Called before the other plugins are searched.
     *
     * @param description the description of this plugin
     */
    default void preInit( ServerPluginDescription description ) {
    }

    /**
     * @return the configuration to use as "scope/name", null for the default of the host
     */
    default String getDefaultConfig() {
        return null;
    }

    /**
     * @return the description of the application, null if the plugin registers none
     */
    default ApplicationDescription getApplicationDescription() {
        return null;
    }

    /**
     * The start parameters of the application.
     */
    public static class Start {

        private static String[] args = new String[0];

        /**
         * @return the command line arguments of the start, never null
         */
        public static String[] getArgs() {
            return args.clone();
        }

        /**
         * @param args the command line arguments of the start
         */
        public static void setArgs( String[] args ) {
            Start.args = args == null ? new String[0] : args.clone();
        }
    }
}

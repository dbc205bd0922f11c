// Stand-in for the platform's class com.inet.config.recovery.RecoveryLauncher (the maker's platform is not served by any registry).
package com.inet.config.recovery;

/**
 * Start of an application in recovery mode, to repair its configuration from the command line.
 */
public class RecoveryLauncher {

    private String[] args = new String[0];

    /**
     * Runs the recovery with the given command line.
     *
     * @param args the command line arguments
     * @throws Exception if the recovery fails
     */
    public void mainLoop( String[] args ) throws Exception {
        this.args = args;
        start();
    }

    /**
     * Starts the recovery. Subclasses initialize the application before.
     *
     * @throws Exception if the start fails
     */
    protected void start() throws Exception {
        System.out.println( "Recovery mode, arguments: " + String.join( " ", args ) );
    }
}

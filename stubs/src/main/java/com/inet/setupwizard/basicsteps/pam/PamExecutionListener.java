// Stand-in for the platform's class com.inet.setupwizard.basicsteps.pam.PamExecutionListener (the maker's platform is not served by any registry).
package com.inet.setupwizard.basicsteps.pam;

import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStepsExecutionListener;

/**
 * After the setup, tells the administrator if the system login (PAM) of the service can not verify passwords.
 */
public class PamExecutionListener implements SetupStepsExecutionListener {

    private final ShadowFileChecker checker;

    private final String application;

    private final String serviceUser;

    /**
     * @param checker checks the file of the passwords
     * @param application the name of the application
     * @param serviceUser the user of the system that runs the service
     */
    public PamExecutionListener( ShadowFileChecker checker, String application, String serviceUser ) {
        this.checker = checker;
        this.application = application;
        this.serviceUser = serviceUser;
    }

    @Override
    public void stepsExecuted() {
        if( !checker.isShadowFileReadable() ) {
            SetupLogger.LOGGER.warn( "The system login of " + application + " can not read /etc/shadow; add the user '" + serviceUser + "' to the group 'shadow'." );
        }
    }
}

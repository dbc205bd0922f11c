// Stand-in for the platform's interface com.inet.setupwizard.api.SetupStepsExecutionListener (the maker's platform is not served by any registry).
package com.inet.setupwizard.api;

/**
 * Informed when the setup has run its steps.
 */
public interface SetupStepsExecutionListener {

    /**
     * Called after the pending steps ran.
     */
    void stepsExecuted();
}

// Stand-in for the platform's class com.inet.setupwizard.api.StepConfigurationStorage (the maker's platform is not served by any registry).
package com.inet.setupwizard.api;

/**
 * The configurations of the steps of earlier runs of the setup, from which a step builds its configuration; the host of
 * the stand-ins runs the steps without user interface and keeps none.
 */
public class StepConfigurationStorage {
}

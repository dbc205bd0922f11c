// Stand-in for the platform's class com.inet.setupwizard.api.StepConfiguration (the maker's platform is not served by any registry).
package com.inet.setupwizard.api;

/**
 * The configuration with which a setup step runs.
 */
public abstract class StepConfiguration {
}

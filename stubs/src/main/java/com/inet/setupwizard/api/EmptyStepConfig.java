// Stand-in for the platform's class com.inet.setupwizard.api.EmptyStepConfig (the maker's platform is not served by any registry).
package com.inet.setupwizard.api;

/**
 * The configuration of a setup step that needs none.
 */
public class EmptyStepConfig extends StepConfiguration {
}

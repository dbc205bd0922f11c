// Stand-in for the platform's class com.inet.setupwizard.api.StepKey (the maker's platform is not served by any registry).
package com.inet.setupwizard.api;

/**
 * The unique key of a setup step.
 */
public class StepKey {

    private final String key;

    /**
     * @param key the key
     */
    public StepKey( String key ) {
        this.key = key;
    }

    @Override
    public String toString() {
        return key;
    }
}

// Stand-in for the platform's class com.inet.setupwizard.api.SetupStepPriority (the maker's platform is not served by any registry).
package com.inet.setupwizard.api;

/**
 * The position of a setup step: steps run by ascending priority.
 */
public class SetupStepPriority implements Comparable<SetupStepPriority> {

    private final int priority;

    /**
     * @param priority the position
     */
    public SetupStepPriority( int priority ) {
        this.priority = priority;
    }

    @Override
    public int compareTo( SetupStepPriority other ) {
        return Integer.compare( priority, other.priority );
    }
}

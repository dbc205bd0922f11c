// Stand-in for the platform's class com.inet.taskplanner.server.api.series.SeriesDefinition (the maker's platform is not served by any registry).
package com.inet.taskplanner.server.api.series;

/**
 * The schedule of a task: it runs each time the interval has passed, the first time one interval after it was added.
 */
public class SeriesDefinition {

    private final long interval;

    /**
     * @param interval the interval in milliseconds, greater than 0
     */
    public SeriesDefinition( long interval ) {
        if( interval <= 0 ) {
            throw new IllegalArgumentException( "The interval must be greater than 0" );
        }
        this.interval = interval;
    }

    /**
     * @return the interval in milliseconds
     */
    public long getInterval() {
        return interval;
    }
}

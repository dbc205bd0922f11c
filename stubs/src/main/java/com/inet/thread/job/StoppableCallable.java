// Stand-in for the platform's interface com.inet.thread.job.StoppableCallable (the maker's platform is not served by any registry).
package com.inet.thread.job;

import java.util.concurrent.Callable;

/**
 * Work that can be stopped.
 *
 * @param <V> the type of the result
 */
public interface StoppableCallable<V> extends Callable<V> {

    /**
     * The state of the work after a stop.
     */
    enum CallableState {
        /** The work is still running. */
        RUNNING,
        /** The work was stopped. */
        STOPPED,
        /** The work had finished. */
        FINISHED
    }

    /**
     * Stops the work.
     *
     * @return the state of the work
     */
    CallableState stop();
}

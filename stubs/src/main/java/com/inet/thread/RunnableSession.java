// Stand-in for the platform's interface com.inet.thread.RunnableSession (the maker's platform is not served by any registry).
package com.inet.thread;

/**
 * A session whose values go with the work of a user from thread to thread, see {@link SessionLocator}.
 */
public interface RunnableSession {

    /**
     * Makes this session the session of the current thread.
     */
    void setThreadLocal();

    /**
     * Removes the session from the current thread.
     */
    void resetThreadLocal();
}

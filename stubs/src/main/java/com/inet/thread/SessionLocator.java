// Stand-in for the platform's class com.inet.thread.SessionLocator (the maker's platform is not served by any registry).
package com.inet.thread;

/**
 * Holds the session of each thread.
 */
public class SessionLocator {

    private static final ThreadLocal<RunnableSession> CURRENT = new ThreadLocal<>();

    /**
     * @return true if the current thread has a session
     */
    public static boolean exists() {
        return CURRENT.get() != null;
    }

    /**
     * @return the session of the current thread or null
     */
    public static RunnableSession getCurrent() {
        return CURRENT.get();
    }

    /**
     * @param session the session of the current thread, null to remove it
     */
    static void set( RunnableSession session ) {
        if( session == null ) {
            CURRENT.remove();
        } else {
            CURRENT.set( session );
        }
    }
}

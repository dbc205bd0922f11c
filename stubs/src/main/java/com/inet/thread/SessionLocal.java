// Stand-in for the platform's class com.inet.thread.SessionLocal (the maker's platform is not served by any registry).
package com.inet.thread;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * A value per session, like a ThreadLocal for the session of the current thread.
 *
 * @param <T> the type of the value
 */
public class SessionLocal<T> {

    private final Map<RunnableSession, T> values = new WeakHashMap<>();

    /**
     * @return the value of the current session or null
     */
    public synchronized T get() {
        RunnableSession session = SessionLocator.getCurrent();
        return session == null ? null : values.get( session );
    }

    /**
     * Sets the value of the current session. Without a session nothing is kept.
     *
     * @param value the value
     */
    public synchronized void set( T value ) {
        RunnableSession session = SessionLocator.getCurrent();
        if( session != null ) {
            values.put( session, value );
        }
    }

    /**
     * Removes the value of the current session.
     */
    public synchronized void removeThreadFromSession() {
        RunnableSession session = SessionLocator.getCurrent();
        if( session != null ) {
            values.remove( session );
        }
    }

    /**
     * Detaches the current thread from its session, so that no session value is seen by the thread any longer.
     */
    public static void allRemoveThreadFromSession() {
        SessionLocator.set( null );
    }
}

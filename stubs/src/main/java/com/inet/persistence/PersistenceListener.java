// Stand-in for the platform's interface com.inet.persistence.PersistenceListener (the maker's platform is not served by any registry).
package com.inet.persistence;

/**
 * Receives the events of the type argument that are sent with {@link Persistence#sendEvent(Object)}.
 *
 * @param <T> the type of the events
 */
public interface PersistenceListener<T> {

    /**
     * @param event an event of the type argument
     */
    void eventReceived( Object event );
}

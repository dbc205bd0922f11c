package com.inet.lib.g.events;

import com.inet.lib.state.StateChangeListener;

/**
 * A source of state changes which can be observed by state change listeners.
 */
@SuppressWarnings("UnusedDeclaration")
public interface ChangeListenerSource {

    /**
     * Adds a state change listener to the values.
     *
     * @param listener the listener.
     */
    public abstract void addChangeListener( StateChangeListener listener );

    /**
     * Removes a state change listener from the values.
     *
     * @param listener the listener.
     */
    public abstract void removeChangeListener( StateChangeListener listener );

    /**
     * @return true if the editors are in a valid state.
     */
    public abstract boolean isContentValid();
}

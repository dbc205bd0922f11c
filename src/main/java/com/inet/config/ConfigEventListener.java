package com.inet.config;

/**
 * A listener that is notified on {@link ConfigEvent}s on the {@link ConfigHub}.
 *
 * @see ConfigHub#addListener(ConfigEventListener)
 */
public interface ConfigEventListener
{

    /**
     * Fires on changes of the {@link ConfigHub}.
     *
     * @param event the event
     */
    void onChange( ConfigEvent event );
}

/*
 * Forwards every servlet session created and destroyed event to each HttpSessionListener
 * registered as a plugin extension. The listener list is fetched from PluginManager on the first
 * event and reused afterwards.
 */
package com.inet.report;

import com.inet.plugin.PluginManager;

import java.util.List;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Dispatch all session events to the registered listeners.
 */
public class SessionListenerDispatcher implements HttpSessionListener {

    /**
     * Null until the first session event, when init fills it.
     */
    private List<HttpSessionListener> listeners;

    /* (non-Javadoc)
     * @see javax.servlet.http.HttpSessionListener#sessionCreated(javax.servlet.http.HttpSessionEvent)
     */
    @Override
    public void sessionCreated(HttpSessionEvent se) {
        init();
        for (HttpSessionListener httpSessionListener : listeners) {
            httpSessionListener.sessionCreated(se);
        }
    }

    /* (non-Javadoc)
     * @see javax.servlet.http.HttpSessionListener#sessionDestroyed(javax.servlet.http.HttpSessionEvent)
     */
    @Override
    public void sessionDestroyed(HttpSessionEvent se) {
        init();
        for (HttpSessionListener httpSessionListener : listeners) {
            httpSessionListener.sessionDestroyed(se);
        }
    }

    /**
     * Load the listeners lazily from the extension points.
     */
    private void init() {
        // The lookup runs only while the list is null, so listeners registered after the first
        // event are not picked up.
        if (listeners == null) {
            listeners = PluginManager.getInstance().getExtensions(HttpSessionListener.class);
        }
    }

}

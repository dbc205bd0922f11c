package com.inet.pdfc.gui.util;

import com.inet.pdfc.plugin.persistence.PersistenceObserver;

import javax.swing.SwingUtilities;

/**
 * Observer that handles the event in the event dispatch thread
 */
public abstract class EventDispatchObserver implements PersistenceObserver {

    /**
     * The event this observer should handle
     *
     * @param type      the type of the event
     * @param data      the data of the event
     * @param isPassive whether the change was passive
     */
    public abstract <T> void onEvent(EventType<T> type, T data, boolean isPassive);

    /**
     * Always valid.
     */
    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public <T> void changed(EventType<T> type, T data, boolean isPassive) {
        // Only these events are forwarded, always on the event dispatch thread
        if (type == EventType.PROGRESS || type == EventType.COMPARISON_RESET || type == EventType.SETTINGS_CHANGED || type == EventType.HIGHLIGHT) {
            // Already on the event dispatch thread, the handler runs synchronously; otherwise it
            // is queued, and any mutable data is read only when it runs.
            if (SwingUtilities.isEventDispatchThread()) {
                onEvent(type, data, isPassive);
            } else {
                SwingUtilities.invokeLater(() -> onEvent(type, data, isPassive));
            }
        }
    }

}

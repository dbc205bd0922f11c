/*
 * Hook that returns each input component unchanged; a subclass may return a wrapping component
 * instead, and callers use what comes back.
 */
package com.inet.swing.factory;

import javax.swing.JComponent;

/**
 * Wraps input components for a look and feel; this default returns the component itself.
 */
public class DefaultComponentWrapper {

    /**
     * @param component the component to wrap
     * @return the wrapped component or the component itself
     */
    public JComponent wrapComponent( JComponent component ) {
        return component;
    }
}

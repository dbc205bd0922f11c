/*
 * Switches a component's cursor whenever its enabled state changes: the hand cursor while it is
 * enabled, the default cursor otherwise.
 */
package com.inet.pdfc.ui.listener;

import java.awt.Component;
import java.awt.Cursor;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * {@link PropertyChangeListener} for clickable components: shows the hand cursor while the component is enabled and
 * the default cursor while it is disabled.
 */
public class ComponentPropertyListener implements PropertyChangeListener {

    @Override
    public void propertyChange( PropertyChangeEvent evt ) {
        if( "enabled".equals( evt.getPropertyName() ) && evt.getSource() instanceof Component ) {
            Component c = (Component)evt.getSource();
            // Reads isEnabled from the component rather than the event's new value; other
            // properties and sources that are not components are ignored.
            c.setCursor( c.isEnabled() ? Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) : Cursor.getDefaultCursor() );
        }
    }
}

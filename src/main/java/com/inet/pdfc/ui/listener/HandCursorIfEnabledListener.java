/*
 * Shows the hand cursor on a component while its enabled property is true and clears the cursor
 * when it turns false. It reacts to the property change events the component fires.
 */
package com.inet.pdfc.ui.listener;

import java.awt.Component;
import java.awt.Cursor;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Used to toggle the hand cursor on an element depending on whether or not the 
 * element is enabled. 
 * This is needed since a disabled element does exactly what the name states. 
 * And it doesn't display any cursors at all. 
 * Assumes that components implement a property Enabled that will notify other listeners via the PropertyChange event.
 *
 */
public class HandCursorIfEnabledListener implements PropertyChangeListener{

  /** {@inheritDoc} */
  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    
    if (evt.getPropertyName().equals("enabled") == true)
    {
      // The event source must be a Component and the new value a Boolean. A null cursor makes the
      // component show its parent's cursor.
      if ((Boolean)evt.getNewValue() == true)
      {
        ((Component)evt.getSource()).setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      }
      else
      {
        ((Component)evt.getSource()).setCursor(null);
      }
    }
  }
}

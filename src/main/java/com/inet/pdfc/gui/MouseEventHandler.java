package com.inet.pdfc.gui;

import java.awt.event.MouseEvent;

/**
 * Handler informed when a mouse event occurs.
 */
public interface MouseEventHandler {

  /**
   * Handle the event.
   * 
   * @param event the mouse event.
   */
  void handleMouse( MouseEvent event );
}

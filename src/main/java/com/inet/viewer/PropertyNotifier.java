package com.inet.viewer;

import java.beans.PropertyChangeListener;

/**
 * a notifier for property changes
 * 
 */
public interface PropertyNotifier {

  /**
   * add a listener
   * @param l
   */
  public void addPropertyChangeListener(PropertyChangeListener l);

  /**
   * remove a listener
   * @param l
   */
  public void removePropertyChangeListener(PropertyChangeListener l);
  
}

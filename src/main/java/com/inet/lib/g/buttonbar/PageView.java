package com.inet.lib.g.buttonbar;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.border.Border;

/**
 * public interface for PageViews. A PageView displays the list of Pages beside
 * the pages of the WizardDialog. It is also a PropertyChangeListener
 */
public interface PageView extends Configurable {

  /**
   * Set the Border
   * 
   * @param border
   *            Border
   */
  public void setBorder( Border border );

  /**
   * Add a new PropertyChangeListener
   * 
   * @param pcl
   *            PropertyChangeListener
   */
  public void addPropertyChangeListener( PropertyChangeListener pcl );

  /**
   * Returns the used Component
   * 
   * @return the component to be added to the BorderLayout-component
   */
  public JComponent getComponent();
}

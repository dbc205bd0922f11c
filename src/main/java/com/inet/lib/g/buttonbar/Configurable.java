package com.inet.lib.g.buttonbar;

import java.beans.PropertyChangeListener;
import java.util.Properties;

/**
 * Interface for components which can be configured with a property set.
 */
public interface Configurable extends PropertyChangeListener {

  /**
   * Receives a property set used for the configuration
   * 
   * @param conf
   *            a property set
   */
  public void configure( Properties conf );

}

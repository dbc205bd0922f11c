package com.inet.lib.g.buttonbar;

/**
 * WizardController.findPage calls init on every lookup by name.
 */
public interface Initializable {

  /**
   * called when this page is looked up by its name
   */
  public void init();
  
}

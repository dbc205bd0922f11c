package com.inet.config;

/**
 * Modifies the settings when a config is read/created.
 *
 */
public interface SettingsProcessor {

  /**
   * Processes the values in the configuration
   * 
   * @param config the configuration to modify
   */
  public void process(Configuration config);
}

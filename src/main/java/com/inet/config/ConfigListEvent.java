package com.inet.config;

import java.util.List;

/**
 * Event fired when a bulk write (multiple keys in one save) occured.
 *
 */
public class ConfigListEvent extends ConfigEvent implements ConfigurationModificationEvent {

  /**
   * Kept as given by the caller, not copied.
   */
  private List<String> changedKeys;

  /**
   * Creates a new instance with a set of changed keys
   * 
   * @param name The name of the changed config
   * @param scope The scope of the config 
   * @param current Was the modified config the current config?
   * @param changedKeys The list of modified keys
   */
  public ConfigListEvent(String name, int scope, boolean current, List<String> changedKeys) {
    // A bulk-write event always has type 2, whatever keys it carries.
    super(name, scope, current, TYPE_LIST);
    setChangedKeys(changedKeys);
  }

  /**
   * Sets the list of changed keys.
   * 
   * @param changedKeys The keys to set.
   */
  private void setChangedKeys(List<String> changedKeys) {
    this.changedKeys = changedKeys;
  }

  /**
   * Returns the list of changed keys.
   * 
   * @return keys
   */
  public List<String> getKeys() {
    return changedKeys;
  }

  @Override
  public List<String> getChangedKeys() {
    return getKeys();
  }
}

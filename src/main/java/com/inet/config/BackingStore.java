package com.inet.config;

import java.util.prefs.BackingStoreException;

/**
 * Abstracts the data storage behind the configuration.
 *
 */
interface BackingStore {
    
  /**
   * Retrieve a property value. If the property has no value, the default is used.
   * 
   * @param key Key for the property.
   * @param def Value to use if no value exists for the key.
   * @return the current value
   */
  String get(String key, String def);
  
  /**
   * Stores a value for the given key.
   * 
   * @param key the key of the value to store
   * @param value the value to store
   */
  void put(String key, String value);
  
  /**
   * Removes the given value from the cache
   * 
   * @param key The name of the field that should be removed from the cache
   */
  void remove(String key);
  
  /**
   * Clears the entire cache.
   * @throws BackingStoreException If the cache cannot be cleared.
   */
  void clear() throws BackingStoreException;
 
  /**
   * Pushes all current changes back to the storage.
   * 
   * @throws BackingStoreException if the cache flush fails.
   */
  void flush() throws BackingStoreException;

  /**
   * Synchronizes the cached data with the backing store.
   * 
   * @throws BackingStoreException
   */
  void sync() throws BackingStoreException;
  
  /**
   * Provide all available keys in the cache.
   * 
   * @return an array of the keys.
   */
  String[] keys() throws BackingStoreException;
}

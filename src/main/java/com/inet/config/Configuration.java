package com.inet.config;

import java.util.Map;
import java.util.Properties;
import java.util.prefs.BackingStoreException;

/**
 *
 * This class represents a key/value structure usable to store/read preferences. Values are stored as strings.<br>
 *
 * Every configuration has a scope: a user based config, a global config or a temporary config.
 */
public interface Configuration extends Comparable
{
    /**
     * Config scope for user specific configs.
     */
    public static final int SCOPE_USER = 1;

    /**
     * Config scope for global configs.
     */
    public static final int SCOPE_GLOBAL = 2;

    /**
     * Config scope for temporary configs. Those configs will not be stored.
     */
    public static final int SCOPE_TEMP = 4;

    /**
     * Constant to create a temporary copy with a default name.
     */
    public static final String TEMP_COPY_NAME = "<temp copy>";

    /**
     * Returns the name of this configuration. The name has no special meaning, it is rather something like an label for
     * the user.
     *
     * @return the name
     */
    public String getName();

    /**
     * Returns the scope of this configuration.
     *
     * @return the scope: {@link #SCOPE_USER}, {@link #SCOPE_GLOBAL} or {@link #SCOPE_TEMP}
     */
    public int getScope();

    /**
     * Gets the value for the given key. The value will be null if the key is not set.
     *
     * @param key the key that belongs to the value
     * @return the String value that belongs to the key or null if not defined
     */
    public String get( String key );

    /**
     * Gets the value for the given key or a default value if the key is not set.
     *
     * @param key          the key that belongs to the value
     * @param defaultValue the default value that is returned
     * @return the value that belongs to the key or defaultValue if not defined
     */
    public String get( String key, String defaultValue );

    /**
     * Gets the value of a key. The value will be null if the key is not set.
     *
     * @param key the key
     * @return the value or null
     */
    public default String get( ConfigKey key )
    {
        return get( key.getKey() );
    }

    /**
     * Sets a value for a key. Changing a value might fire a notification to all listeners. <br>
     * The new value will be stored in the RAM until the next {@link #flush()} is called.
     *
     * @param key   key to set the value, never null
     * @param value the value that is set for that key, null removes the key.
     */
    public void put( String key, String value );

    /**
     * Sets the value of a key.
     *
     * @param key the key
     * @param value the new value
     */
    public default void put( ConfigKey key, String value )
    {
        put( key.getKey(), value );
    }

    /**
     * Returns a copy of all stored key/value pairs.
     *
     * @return a properties map with all values
     */
    public Properties getProperties();

    /**
     * Get a handy string representation for this configuration
     *
     * @return a string representation
     */
    @Override
    public String toString();

    /**
     * Adds all entries within the given properties map to this configuration
     *
     * @param properties properties that should be added to this configuration
     */
    public void putAll( Map properties );

    /**
     * Adds all entries within the given properties map to this configuration
     *
     * @param properties          properties that should be added to this configuration
     * @param specifiedInFilePath flag to mark this configuration as specified by a file
     * @deprecated This method should not be used, use {@link #putAll(Map)} instead.
     */
    @Deprecated
    public void putAllWithFlag( Map properties, boolean specifiedInFilePath );

    /**
     * Returns the description for this configuration. The description has no special meaning, it is rather something
     * like a detailed description for the user.
     *
     * @return the description text or null
     */
    public String getDescription();

    /**
     * Set a description for this configuration.
     *
     * @param text the description
     */
    public void setDescription( String text );

    /**
     * Test for equality
     *
     * @param obj the object to test against
     * @return true if the given object is equal to this, false otherwise
     */
    @Override
    public boolean equals( Object obj );

    /**
     * Test for sorting order
     *
     * @param obj the object to test against
     * @return a negative integer, zero or a positive integer as this configuration sorts before, equal to or after obj
     */
    @Override
    public int compareTo( Object obj );

    /**
     * remove all stored values.
     */
    public void clear();

    /**
     * Test if the configuration has any isset value.
     *
     * @return true if configuration has no isset values
     * @deprecated Do not use this method directly.
     */
    @Deprecated
    public boolean isEmpty();

    /**
     * Writes the values of this configuration to the backing store.
     *
     * @throws BackingStoreException if the backing store fails
     */
    public void flush() throws BackingStoreException;
}

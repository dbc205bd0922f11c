// Stand-in for the platform's class com.inet.config.structure.provider.ConfigStructureSettings (the maker's platform is not served by any registry).
package com.inet.config.structure.provider;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.lib.json.Json;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nullable;

/**
 * The values of a configuration together with the values changed but not yet saved, as seen by one client.
 */
public class ConfigStructureSettings {

    private final Configuration configuration;

    private final Locale locale;

    private final Map<?, ?> properties;

    /**
     * @param configuration the configuration
     * @param locale the locale of the client
     * @param properties the changed values as texts by their keys, for example {@link java.util.Properties}, can be
     *            null; later changes of it are seen
     */
    public ConfigStructureSettings( Configuration configuration, Locale locale, @Nullable Map<?, ?> properties ) {
        this.configuration = configuration;
        this.locale = locale;
        this.properties = properties;
    }

    /**
     * @param key the key
     * @return the changed value, else the value of the configuration
     */
    public String getValue( String key ) {
        if( properties != null && properties.containsKey( key ) ) {
            return (String)properties.get( key );
        }
        return configuration.get( key );
    }

    /**
     * @param key the key
     * @return the changed value, else the value of the configuration, else the default
     */
    public String getValue( ConfigKey key ) {
        String value = getValue( key.getKey() );
        return value != null ? value : key.getDefault();
    }

    /**
     * @return the license keys
     */
    public String getLicenseKey() {
        return getValue( ConfigKey.LICENSEKEY );
    }

    /**
     * @return the locale of the client
     */
    public Locale getLocale() {
        return locale;
    }

    /**
     * @return the configuration
     */
    public Configuration getConfiguration() {
        return configuration;
    }

    /**
     * @param key the key
     * @return the changed value or null if the value is not changed
     */
    @Nullable
    public String getChangedValue( String key ) {
        return properties == null ? null : (String)properties.get( key );
    }

    /**
     * @return the keys of the changed values
     */
    public Set<String> getChangedKeys() {
        Set<String> keys = new TreeSet<>();
        if( properties != null ) {
            properties.keySet().forEach( key -> keys.add( (String)key ) );
        }
        return keys;
    }

    /**
     * @param key the key
     * @param type the type of the value, which is stored as JSON
     * @param <T> the type of the value
     * @return the changed value or null if the value is not changed
     */
    @Nullable
    public <T> T getChangedValue( ConfigKey key, Class<T> type ) {
        String value = getChangedValue( key.getKey() );
        return value == null ? null : new Json().fromJson( value, type );
    }

    /**
     * @param key the key
     * @return the saved value, else the default
     */
    public String getOriginalValue( ConfigKey key ) {
        String value = configuration.get( key.getKey() );
        return value != null ? value : key.getDefault();
    }

    /**
     * Saves a value in the configuration.
     *
     * @param key the key
     * @param value the value, null to remove it
     */
    public void save( String key, @Nullable String value ) {
        configuration.put( key, value );
    }

    /**
     * Saves a value in the configuration.
     *
     * @param key the key
     * @param value the value, null to remove it
     */
    public void save( ConfigKey key, @Nullable String value ) {
        save( key.getKey(), value );
    }

    /**
     * @param key the key
     * @param conditions the conditions of the category
     * @return false if a condition disables the value, so it is not validated
     */
    public boolean isValidatable( ConfigKey key, List<ConfigConditionAction> conditions ) {
        return isEnabled( key.getKey(), conditions );
    }

    /**
     * @param key the key of a property, group or action
     * @param conditions the conditions of the category
     * @return false if the condition of an enable action for the key is not met
     */
    public boolean isEnabled( String key, List<ConfigConditionAction> conditions ) {
        return allMet( key, ConfigConditionAction.Action.Enable, conditions );
    }

    /**
     * @param key the key of a property, group or action
     * @param conditions the conditions of the category
     * @return false if the condition of a visible action for the key is not met
     */
    public boolean isVisible( String key, List<ConfigConditionAction> conditions ) {
        return allMet( key, ConfigConditionAction.Action.Visible, conditions );
    }

    private boolean allMet( String key, ConfigConditionAction.Action type, List<ConfigConditionAction> conditions ) {
        for( ConfigConditionAction action : conditions ) {
            if( action.getAction() == type && action.getKey().equals( key ) && !evalCondition( action.getCondition() ) ) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param condition a condition
     * @return true if the condition is met by the values with the changes
     */
    public boolean evalCondition( ConfigCondition condition ) {
        Map<String, String> values = new HashMap<>();
        configuration.getProperties().forEach( ( k, v ) -> values.put( (String)k, (String)v ) );
        if( properties != null ) {
            properties.forEach( ( k, v ) -> values.put( (String)k, (String)v ) );
        }
        return condition.isMet( values );
    }
}

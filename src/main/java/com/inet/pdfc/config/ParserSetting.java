package com.inet.pdfc.config;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.lib.json.Json;

/**
 * Setting for PDFC settings like a remote configuration. This setting is internal and can not be shown directly in UI. Only
 * descriptors or views, that are explicitly for the setting. For example {@link #getAsString(Object)} will always try to
 * serialize an Object of that Setting to Json.
 *
 * @param <T> type of the saved object
 */
@InternalApi
public class ParserSetting<T> extends ConfigKey implements ObjectSetting<T>
{

    private final ConfigValue<T> configValue;

    /**
     * Create a new ParserSetting.
     * 
     * @param name for the ConfigKey
     * @param defaultValue for the ConfigKey
     * @param type for the ConfigKey
     */
    public ParserSetting( String name, String defaultValue, Class<T> type )
    {
        super( name, defaultValue, type );
        // configValue is created before the setting is handed to DefaultSetting, so the registered
        // instance already has its value holder.
        configValue = new ConfigValue<>( this );
        DefaultSetting.addObjectSetting( this );

    }

    /**
     * Returns the ConfigValue of this ConfigKey.
     *
     * @return the ConfigValue of this ConfigKey
     */
    public ConfigValue<T> getConfigValue()
    {
        return configValue;
    }

    /**
     * Returns the value of this setting from the given settings or the configured value if not set there.
     *
     * @param setting the settings to look in
     * @return the value of this setting
     */
    @SuppressWarnings( "unchecked" )
    public T getValue( Settings setting )
    {
        // A value present in the given settings overrides the configured one. Only a null entry
        // falls back to the configured value.
        return setting.getSetting( name() ) == null ? getConfigValue().get() : (T)setting.getSetting( name() );
    }

    @SuppressWarnings( "unchecked" )
    @Override
    public T getObject( String stringRepresentation )
    {
        // Null stays null. Otherwise the JSON is parsed into this key's type.
        return stringRepresentation == null ? null : (T)new Json().fromJson( stringRepresentation, getType() );
    }

    @Override
    public String getAsString( T object )
    {
        // Null is written as an empty string, not as the JSON literal null.
        return object == null ? "" : new Json().toJson( object ); //$NON-NLS-1$
    }

    @Override
    public String name()
    {
        return getKey();
    }


    @Override
    public String getTyp()
    {
        return "PARSER";//$NON-NLS-1$
    }


}

package com.inet.config;

import com.inet.lib.json.Json;
import com.inet.logging.LogManager;
import com.inet.logging.Logger2;
import com.inet.report.config.d.b.defaults.ConfigProperty;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents a value of a key in the {@link ConfigHub}.
 * <p>
 * An object of the ConfigValue is automatically registered at the {@link ConfigHub} to receive notifications, if a
 * key is changed. If the value changed the value will be updated automatically.
 * </p>
 *
 * @param <T> the value type
 * @see ConfigHub
 */
public class ConfigValue<T>
{
    static
    {
        LogManager.getDefaultLogger();
    }

    private final ConfigProperty definition;

    private T value;

    /**
     * The object itself serves as a sentinel. It equals neither null nor any String, so the first
     * refresh always calls setValue and returns true, even when the value is null.
     */
    private Object lastRawValue = this;

    /**
     * Create a new ConfigValue for a ConfigProperty. The value will be updated on changes of the underlying
     * {@link ConfigHub}.
     *
     * @param definition on of the keys. The {@link ConfigProperty#getType()} decide the class of the object.
     * @throws IllegalArgumentException if for the class is used that can not be instantiated automatically.
     */
    public ConfigValue( @Nonnull ConfigProperty definition ) throws IllegalArgumentException
    {
        this( definition, true );
    }

    /**
     * Create a ConfigValue for a ConfigProperty.
     *
     * @param definition on of the keys. The {@link ConfigProperty#getType()} decide the class of the object.
     * @param listen     if true the underlying {@link ConfigHub} will be listened for changes
     * @throws IllegalArgumentException if for the class is used that can not be instantiated automatically.
     */
    ConfigValue( @Nonnull ConfigProperty definition, boolean listen ) throws IllegalArgumentException
    {
        this.definition = definition;
        if( listen )
        {
            ConfigHub hub = ConfigHub.getInstance();
            hub.addListener( new ConfigEventListener()
            {
                @Override
                public void onChange( ConfigEvent event )
                {
                    // Every TYPE_ENTRY event triggers a refresh, whatever its key. refresh reports
                    // a change only if the raw string of this key differs.
                    if( event.getType() == ConfigEvent.TYPE_ENTRY )
                    {
                        notifyChange( event );
                    } else if( event.getType() == ConfigEvent.TYPE_LIST )
                    {
                        // ignore events that are not local
                        if( !event.isLocal() )
                        {
                            return;
                        }
                        // only update if the list contains the current key
                        ConfigListEvent listEvent = (ConfigListEvent) event;
                        // A TYPE_LIST event counts only if it is local and lists this key.
                        if( listEvent.getKeys().contains( definition.getKey() ) )
                        {
                            notifyChange( event );
                        }
                    }
                }

                private void notifyChange( ConfigEvent event )
                {
                    // Reads from the configuration named by the event's scope and key, which need
                    // not be the current one.
                    Configuration config = hub.getConfiguration( event.getScope(), event.getKey() );
                    refresh( config );
                }
            } );
            refresh( hub.getCurrent() );
        }
    }

    /**
     * Refresh the value and returns true if the value has changed. This triggers also the {@link #setValue(String)} method.
     *
     * @param config to read the value from
     * @return if the value has changed
     */
    boolean refresh( Configuration config ) throws IllegalArgumentException
    {
        // read the raw value from key-value pair if exists or use the default if exists
        String newValue = config.get( definition.getKey(), definition.getDefault() );
        // Both the stored value and the default are missing.
        if( newValue == null )
        {
            // use null if the is no default
            if( lastRawValue != null )
            {
                // value has change from NOT NULL to NULL
                setValue( newValue );
                // lastRawValue is updated only after setValue succeeded. If parsing throws, the
                // old raw value stays and the next refresh tries again.
                lastRawValue = newValue;
                return true;
            }
        }
        else if( !newValue.equals( lastRawValue ) )
        {
            // the raw value has changed
            setValue( newValue );
            lastRawValue = newValue;
            return true;
        }
        // the raw value has not changed
        return false;
    }

    /**
     * Convert the raw value to the typed value.
     */
    protected void setValue( @Nullable String rawValue ) throws IllegalArgumentException
    {
        // read the raw value and create an object representation
        if( rawValue == null )
        {
            value = null;
        }
        else
        {
            value = (T)parseValue( rawValue );
        }
    }

    /**
     * Convert the raw string value to a typed object.
     *
     * @param rawValue to convert, never null
     * @return the generated object
     * @throws IllegalArgumentException if the object could not be generated
     */
    protected Object parseValue( @Nonnull String rawValue ) throws IllegalArgumentException
    {
        Class clazz = definition.getType();
        Method valueOf;
        Constructor constructor;
        try
        {
            // try the most common types first
            if( clazz == String.class )
            {
                // An empty String yields the default, which may itself be null.
                if( rawValue.isEmpty() )
                {
                    // special case: empty strings are interpreted as null/default value
                    return (T) definition.getDefault();
                }
                return (T) rawValue;
            }
            if( Map.class.isAssignableFrom( clazz ) || Collection.class.isAssignableFrom( clazz ) )
            {
                // json maps
                Json json = new Json();
                // Map types are read from JSON. A parse failure ends in the constructor fallback
                // below.
                return (T) json.fromJson( rawValue, clazz );
            }
            // check for a static method valueOf(String)
            valueOf = clazz.getMethod( "valueOf", String.class );
            // An invalid raw value makes valueOf throw; this is swallowed and handled after the
            // outer try. Example: Integer key, raw "abc", default "5": valueOf throws, the value
            // is logged, and 5 is returned.
            try
            {
                return (T) valueOf.invoke( null, rawValue );
            }
            catch( Exception e )
            {
                // invalid value, the default is used below
            }
        }
        catch( Exception e )
        {
            // try the constructor as fallback
            try
            {
                // Reached when there is no public static valueOf(String), or when JSON parsing
                // failed.
                constructor = clazz.getConstructor( String.class );
                try
                {
                    return (T) constructor.newInstance( rawValue );
                }
                catch( Exception e2 )
                {
                    logInvalidValue( rawValue );
                    // The default string, possibly null, is passed to the same constructor. If
                    // that also fails, IllegalArgumentException is thrown.
                    return (T) constructor.newInstance( definition.getDefault() );
                }
            }
            catch( Exception ex )
            {
                // no known way to create this object
                throw new IllegalArgumentException( "Not supported class: " + clazz + "' for key '" + definition.getKey() + '\'', ex );
            }
        }
        try
        {
            // use default instead
            logInvalidValue( rawValue );
            // With no default the result is null, not an exception.
            if( definition.getDefault() == null )
            {
                return null;
            }
            return (T) valueOf.invoke( null, definition.getDefault() );
        }
        catch( Exception e )
        {
            throw new IllegalArgumentException( "Not supported class: " + clazz + "' for key '" + definition.getKey() + '\'', e );
        }
    }

    private void logInvalidValue( @Nonnull String value )
    {
        Logger2 log = LogManager.getDefaultLogger();
        if( log.isError() )
        {
            log.error( "Invalid value '" + value + "' for key '" + definition.getKey() + "'. Fallback to default '" + definition.getDefault() + "'." );
        }
    }

    /**
     * Get the current value.
     *
     * @return the value until the next notification
     */
    public T get()
    {
        return value;
    }

    /**
     * Get the key of this value.
     *
     * @return the key
     */
    public ConfigProperty getDefinition()
    {
        return definition;
    }
}

package com.inet.config;

import com.inet.report.config.d.b.defaults.ConfigProperty;

import java.util.HashMap;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Typesafe hold multiple {@link ConfigProperty} values.
 *
 * @see ConfigValue
 * @see ConfigHub
 */
public abstract class ConfigValueSet
{

    private ConfigProperty[] settings;

    private final HashMap<ConfigProperty, ConfigValue> map = new HashMap<ConfigProperty, ConfigValue>();

    /**
     * @param settings the set of settings.
     */
    public ConfigValueSet( @Nonnull ConfigProperty... settings )
    {
        setSettings( settings );
    }

    /**
     * Default constructor without settings. The settings must be set with setSettings.
     */
    public ConfigValueSet()
    {
    }

    /**
     * Set all settings that are bind to this ConfigValueSet
     *
     * @param settings the set of settings.
     */
    public void setSettings( @Nonnull ConfigProperty... settings )
    {
        this.settings = settings;
        for( ConfigProperty cp : settings )
        {
            // Created with listen false, so only the single listener below refreshes them.
            // changed() then fires at most once per event instead of once per value.
            map.put( cp, new ConfigValue( cp, false ) );
        }

        final ConfigHub hub = ConfigHub.getInstance();
        // Each call of setSettings registers another listener. Entries of earlier settings stay in
        // the map.
        hub.addListener( new ConfigEventListener()
        {
            @Override
            public void onChange( ConfigEvent event )
            {
                if( event.getType() == ConfigEvent.TYPE_ENTRY )
                {
                    Configuration config = hub.getConfiguration( event.getScope(), event.getKey() );
                    onConfigChanged( config );
                }
                else if( event.getType() == ConfigEvent.TYPE_LIST )
                {
                    // ignore events that are not local
                    if( !event.isLocal() )
                    {
                        return;
                    }
                    // only update if the list contains the current key
                    ConfigListEvent listEvent = (ConfigListEvent) event;
                    List<String> keys = listEvent.getKeys();
                    boolean changed = false;
                    // Every listed property is refreshed. Using |= rather than || keeps later
                    // properties from being skipped after one has changed.
                    for( ConfigProperty p : ConfigValueSet.this.settings )
                    {
                        if( keys.contains( p.getKey() ) )
                        {
                            changed |= applyEvent( p, event );
                        }
                    }
                    if( changed )
                    {
                        changed();
                    }
                }
            }

            private boolean applyEvent( ConfigProperty property, ConfigEvent event )
            {
                Configuration config = hub.getConfiguration( event.getScope(), event.getKey() );
                return ConfigValueSet.this.applyValue( property, config );
            }
        } );
        // The first refresh of each value reports a change, so changed() runs here. With the
        // varargs constructor that happens before subclass fields are set.
        onConfigChanged( hub.getCurrent() );
    }

    private void onConfigChanged( Configuration config )
    {
        boolean changed = false;
        for( ConfigProperty p : settings )
        {
            changed |= applyValue( p, config );
        }
        if( changed )
        {
            changed();
        }
    }

    /**
     * Fires if any key-value as refreshed if it has changed.
     *
     * @see ConfigValue#refresh(Configuration)
     */
    protected abstract void changed();

    private boolean applyValue( ConfigProperty property, Configuration config ) throws IllegalArgumentException
    {
        ConfigValue configValue = map.get( property );
        return configValue.refresh( config );
    }

    /**
     * Gets the settings value for the given {@link ConfigProperty}.
     *
     * @param property the ConfigProperty
     * @return the settings value that belongs to the specific ConfigProperty
     */
    public Object getValue( ConfigProperty property )
    {
        // property must be one of the settings. Otherwise map.get returns null and this throws
        // NullPointerException.
        ConfigValue configValue = map.get( property );
        return configValue.get();
    }
}

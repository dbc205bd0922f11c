/*
 * Keeps config settings only in memory, in a Properties map that each change updates in place.
 * Every change other than to the "timestamp" key clears the synced flag, stores the current time
 * under "timestamp" and reports the changed keys through fireKeysChanged. The timestamp is kept
 * out of the reported keys of clear, and out of getProperties, which equals compares. The
 * description is stored as an ordinary property under DESCRIPTION, so it is also part of
 * getProperties.
 */
package com.inet.config;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

/**
 * Config settings that are held in memory as properties.
 */
public class TempConfiguration extends PreferencesConfiguration implements Comparable
{
    /**
     * The property key that holds the description, stored together with the other settings.
     */
    private static String DESCRIPTION = "config.description";

    private Properties properties = new Properties();

    /**
     * Only set to true by the package-private constructor; every change through put, putAll,
     * setDescription or clear sets it back to false.
     */
    private boolean synced;

    /**
     * ctor
     * 
     * @param name name of config settings
     */
    public TempConfiguration( String name )
    {
        this( name, false );
    }

    /**
     * ctor
     * 
     * @param name name of config settings
     * @param synced initial synced state
     */
    TempConfiguration( String name, boolean synced )
    {
        // The scope passed here matches the value that getScope returns.
        super( null, 4, name );
        this.synced = synced;
    }

    @Override
    public int getScope()
    {//fixed scope of config settings
        return 4;
    }

    @Override
    public String get( String key )
    {
        return properties.getProperty( key );
    }

    @Override
    public String get( String key, String deflt )
    {
        return properties.getProperty( key, deflt );
    }

    @Override
    public void put( final String key, String value )
    {
        // A null value removes the key, so put( key, null ) deletes the setting.
        if( value == null )
        {
            properties.remove( key );
        }
        else
        {
            properties.put( key, value );
        }
        // Writing "timestamp" itself leaves both the synced flag and the stored timestamp as the
        // caller set them; any other key refreshes the timestamp to the current time.
        if( !key.equals( "timestamp" ) )
        {
            synced = false;
            properties.put( "timestamp", String.valueOf( System.currentTimeMillis() ) );
        }
        // Listeners get exactly the one key, also when its value was removed.
        fireKeysChanged( new ArrayList<String>()
        {
            {
                add( key );
            }
        } );
    }

    @Override
    public Properties getProperties()
    {
        // The copy lets the caller change the result without touching the stored settings, and
        // dropping "timestamp" there hides the bookkeeping entry.
        Properties properties = (Properties)this.properties.clone();
        properties.remove( "timestamp" );
        return properties;
    }

    public String toString()
    {
        return ConfigNames.toString( getScope(), getName() );
    }

    @Override
    public void putAll( Map properties )
    {
        synced = false;
        // The timestamp is written after the copy, so a "timestamp" entry in the map is
        // overwritten. Only the keys of the map are reported, not "timestamp".
        this.properties.putAll( properties );
        this.properties.put( "timestamp", String.valueOf( System.currentTimeMillis() ) );

        final List<String> changedKeys = new ArrayList<>();
        for( String name : (Set<String>)properties.keySet() )
            changedKeys.add( name );

        fireKeysChanged( changedKeys );
    }

    @Override
    @Deprecated
    public void putAllWithFlag( Map properties, boolean setTimestampFlag )
    {//always setTimestampFlag at TempConfiguration
        // The flag is ignored, so a timestamp is always set.
        putAll( properties );
    }

    @Override
    public String getDescription()
    {
        return get( DESCRIPTION );
    }

    @Override
    public void setDescription( String description )
    {
        synced = false;
        put( DESCRIPTION, description );
    }

    @Override
    public boolean equals( Object o )
    {
        if( !( o instanceof TempConfiguration ) )
        {
            return false;
        }
        TempConfiguration config = (TempConfiguration)o;
        // Because getProperties leaves out "timestamp", two configs with the same settings are
        // equal even when they were changed at different times.
        return config.getScope() == getScope()
            && config.getName().equals( getName() )
            && Objects.equals( config.getDescription(), getDescription() )
            && config.getProperties().equals( getProperties() );
    }

    @Override
    public int hashCode()
    {
        // Uses only the name, which equals also requires to match, so equal configs always share a
        // hash code.
        return getName().hashCode();
    }

    public int compareTo( Object another )
    {
        if( !( another instanceof Configuration ) )
        {
            // Anything that is not a Configuration is compared by its toString text; a null
            // argument throws a NullPointerException.
            return getName().compareTo( another.toString() );
        }
        Configuration bconf = (Configuration)another;
        return getName().compareTo( bconf.getName() );
    }

    @Override
    public void clear()
    {
        synced = false;
        List<String> changedKeys = new ArrayList<String>();
        for( Iterator it = this.properties.keySet().iterator(); it.hasNext(); )
            changedKeys.add( (String)it.next() );
        // The timestamp is cleared with the rest but is not reported as a changed key.
        changedKeys.remove( "timestamp" );
        properties.clear();
        fireKeysChanged( changedKeys );
    }

    @Override
    @Deprecated
    public boolean isEmpty()
    {
        // Counts the timestamp as well, so after any put or putAll this stays false even if every
        // value was later removed with null.
        return this.properties.isEmpty();
    }

    /**
     * Whether these settings have not been changed since they were created as synced.
     * 
     * @return true if these settings are synced
     */
    public boolean isSynced()
    {
        return synced;
    }
}

package com.inet.config;

import com.inet.logging.LogManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.prefs.BackingStoreException;

/**
 *
 * This class represents a key/value structure usable to store/read preferences. Values are stored as strings in a
 * backing store.<br>
 * Every configuration has a scope: a user based config, a global config or a temporary config.
 */
public class PreferencesConfiguration implements Configuration
{
    /**
     * Same values as the constants of Configuration.
     */
    public static final int SCOPE_USER = 1;

    public static final int SCOPE_GLOBAL = 2;

    public static final int SCOPE_TEMP = 4;

    public static final String TEMP_COPY_NAME = "<temp copy>";
	/** Keys that are not returned by getProperties */
	private static final ArrayList<String> ignoredKeys = new ArrayList<>();
	static {
		ignoredKeys.add("timestamp");
		DESCRIPTION = "config.description";
	}
	
    /**
     * This field has no initializer, so the value set in the static block above is kept. A field
     * initializer here would run after that block and replace the value.
     */
    private static String DESCRIPTION;
    
    private BackingStore store;

    private final String name;

    private final int scope;

    PreferencesConfiguration( BackingStore store, int scope, String name )
    {
        this.name = name;
        this.scope = scope;
        this.store = store;
    }

    /**
     * Returns the name of this configuration. The name has no special meaning, it is rather something like an label for
     * the user.
     *
     * @return the name
     */
    @Override
    public String getName()
    {
        return name;
    }

    /**
     * Returns the scope of this configuration.
     *
     * @return the scope: {@link #SCOPE_USER}, {@link #SCOPE_GLOBAL} or {@link #SCOPE_TEMP}
     */
    @Override
    public int getScope()
    {
        return scope;
    }

    /**
     * Gets the value for the given key. The value will be null if the key is not set.
     *
     * @param key the key that belongs to the value
     * @return the String value that belongs to the key or null if not defined
     */
    @Override
    public String get( String key )
    {
        try
        {
            // An IllegalStateException from the store counts as an unset key.
            return store.get( key, null );
        }
        catch( IllegalStateException ex )
        {
            // treat the key as not set
            LogManager.getDefaultLogger().debug( ex );
        }
        return null;
    }

    /**
     * Gets the value for the given key or a default value if the key is not set.
     *
     * @param key the key that belongs to the value
     * @param def the default value that is returned
     * @return the value that belongs to the key or def if not defined
     */
    @Override
    public String get( String key, String def )
    {
        try
        {
            return store.get( key, def );
        }
        catch( IllegalStateException ex )
        {
            // treat the key as not set
            LogManager.getDefaultLogger().debug( ex );
        }
        return null;
    }

    /**
     * Sets a value for a key. Changing a value might fire a notification to all listeners. <br>
     * The new value will be stored in the RAM until the next {@link #flush()} is called.
     *
     * @param key   key to set the value, never null
     * @param value the value that is set for that key, null removes the key.
     */
    @Override
    public void put( String key, String value )
    {
    	String oldValue=store.get(key,  null);
    	// An unchanged value returns early: no store write, no timestamp and no event.
    	if ((value==null)?oldValue==null:value.equals(oldValue)) {
    		return;
    	}
    	if (value==null) {
    		store.remove( key );
    	} else {
            store.put( key, value );
    	}
        // Every real change also rewrites "timestamp"; getProperties hides that key.
        store.put( "timestamp", String.valueOf( System.currentTimeMillis() ) );
        if (key != null)
        {
            fireKeysChanged( Arrays.asList( key ) );
        }
    }

    /**
     * Returns a copy of all stored key/value pairs.
     *
     * @return a properties map with all values
     */
    @Override
    public Properties getProperties()
    {
        Properties copy = new Properties();
        try
        {
            try
            {
                String[] keys = store.keys();
                for( int i = 0; i < keys.length; i++ )
                {
                    String key = keys[i];
                    // A key that has no value when read is copied as the empty string.
                    final String value = store.get( key, "" );
                    copy.put( key, value );
                }
            }
            catch( BackingStoreException ex )
            {
                LogManager.getDefaultLogger().debug( ex );
            }
            // Hidden keys are removed, so equals compares only user values.
            for(String key : ignoredKeys) {
            	copy.remove(key);
            }
        }
        catch( IllegalStateException ex )
        {
            LogManager.getDefaultLogger().debug( ex );
        }
        return copy;
    }

    /**
     * Get a handy string representation for this configuration
     *
     * @return a string representation
     */
    @Override
    public String toString()
    {
        return ConfigNames.toString( getScope(), getName() );
    }

    /**
     * Adds all entries within the given properties map to this configuration
     *
     * @param p properties that should be added to this configuration
     */
    @Override
    public void putAll( Map p )
    {
        // Unlike put, this does not check for unchanged values. Every entry is written, and the
        // timestamp and the event follow even for an empty map.
        Iterator e = p.keySet().iterator();
        ArrayList<String> keys = new ArrayList<String>();
        while( e.hasNext() )
        {
            // Keys and values must be Strings, or the cast throws ClassCastException.
            String key = (String) e.next();
            String value = (String) p.get( key );
            store.put( key, value );
            if (key != null)
            {
                keys.add( key );
            }
        }
        store.put( "timestamp", String.valueOf( System.currentTimeMillis() ) );
        fireKeysChanged( keys );
    }

    /**
     * Adds all entries within the given properties map to this configuration
     *
     * @param p                   properties that should be added to this configuration
     * @param specifiedInFilePath ignored
     * @deprecated This method should not be used, use {@link #putAll(Map)} instead.
     */
    @Override
    @Deprecated
    public void putAllWithFlag( Map p, boolean specifiedInFilePath )
    {
        putAll( p );
    }

	/**
	 * Returns the description for this configuration. The description has no
	 * special meaning, it is rather something like a detailed description for
	 * the user.
	 * 
	 * @return the description text or null
	 */
	@Override
	public String getDescription() {
		// The description is an ordinary key in the store. It therefore appears in getProperties
		// and counts for equals.
		return get(DESCRIPTION);
	}

	/**
	 * Set a description for this configuration.
	 * 
	 * @param text
	 *            the description
	 */
	@Override
	public void setDescription( String text ) {
		put (DESCRIPTION,  text);
	}

    /**
     * Test for equality
     *
     * @param obj the object to test against
     * @return true if the given object is equal to this, false otherwise
     */
    @Override
    public boolean equals( Object obj )
    {
        if( !( obj instanceof Configuration ) )
        {
            return false;
        }
        Configuration other = (Configuration) obj;
        // getProperties leaves out "timestamp", so two configurations differing only in it are
        // equal.
        return other.getScope() == getScope() && other.getName().equals( getName() )
                && ( other.getDescription() == null ? getDescription() == null : other.getDescription().equals( getDescription() ) )
                && other.getProperties().equals( getProperties() );
    }

    /**
     * Test for sorting order
     *
     * @param o the object to test against
     * @return a negative integer, zero or a positive integer as this configuration sorts before, equal to or after o
     */
    @Override
    public int compareTo( Object o )
    {
        if( !( o instanceof Configuration ) )
        {
            // Objects that are not configurations are compared by their toString().
            return getName().compareTo( o.toString() );
        }
        Configuration other = (Configuration) o;
        // Orders by name only. The same name in another scope compares as 0 even though equals is
        // false.
        return getName().compareTo( other.getName() );
    }

    /**
     * remove all stored values.
     */
    @Override
    public void clear()
    {
        try
        {
            store.clear();
            // The event fires only when the store was cleared without an exception.
            notifyCleared( ConfigEvent.TYPE_DEFAULT );
        }
        catch( BackingStoreException e )
        {
            LogManager.getDefaultLogger().debug( e );
        }
    }

    /**
     * Test if the configuration has any isset value.
     *
     * @return true if configuration has no isset values
     * @deprecated Do not use this method directly.
     */
    @Override
    @Deprecated
    public boolean isEmpty()
    {
        try
        {
            return store.keys().length == 0;
        }
        catch( BackingStoreException ex )
        {
            LogManager.getDefaultLogger().debug( ex );
        }
        catch( IllegalStateException ex )
        {
            LogManager.getDefaultLogger().debug( ex );
        }
        // A failing store is reported as empty.
        return true;
    }

    /**
     * Writes the values of this configuration to the backing store. Has no effect for temporary configurations.
     *
     * @throws BackingStoreException if the backing store fails
     */
    @Override
    public void flush() throws BackingStoreException
    {
        // Temporary configurations are never written.
        if( getScope() == SCOPE_TEMP )
        {
            LogManager.getDefaultLogger().debug( "flushing a temp configuration has no effect!" );
            return;
        }
        store.flush();
        store.sync();
    }


    void sync() throws BackingStoreException
    {
        // Same rule as flush: nothing is done for temporary configurations.
        if( getScope() == SCOPE_TEMP )
        {
            return;
        }
        store.sync();
    }

    /*
     * tell the store about an event of the given type on this configuration
     */
    protected void notifyCleared( int eventType )
    {
        ( (j) ConfigHub.getInstance() ).fireEvent( this, eventType );
    }

    /*
     * tell the store some keys have been (possibly) changed
     */
    protected void fireKeysChanged( List<String> keys )
    {
        ( (j) ConfigHub.getInstance() ).fireListEvent( this, keys );
    }
}

package com.inet.config;

/**
 * Event that is sent to the {@link ConfigEventListener}s on changes of the configurations.
 *
 * @see ConfigHub
 */
public class ConfigEvent implements ConfigurationChangeEvent
{

    /**
     * Only the key; listeners read the value through hub.getConfiguration(scope, key).
     */
    private String key;

    /**
     * ConfigValue and ConfigValueSet drop TYPE_LIST events that are not local.
     */
    private boolean local;

    /**
     * One of the SCOPE constants of Configuration.
     */
    private int scope;

    /**
     * Listeners cast TYPE_LIST events to ConfigListEvent, so an event of that type has to be one.
     */
    private int type;

    /**
     * Fired when an entry was replaced.
     */
    public static final int TYPE_ENTRY = 0;

    /**
     * Fired when a attribute was changed.
     */
    public static final int TYPE_ATTRIBUTE = 1;

    /**
     * Fired when multiple entries has changed or have been added.
     */
    public static final int TYPE_LIST = 2;

    /**
     * Fired when a section was changed.
     */
    public static final int TYPE_SECTION = 3;

    /**
     * Fired when an import was added or removed.
     */
    public static final int TYPE_IMPORT = 4;

    /**
     * Fired when a property was changed.
     */
    public static final int TYPE_PROPERTY = 5;

    /**
     * Fired when all entries was reset to default.
     */
    public static final int TYPE_DEFAULT = 6;

    /**
     * Create a new event with the given parameters.
     *
     * @param key   that was changed
     * @param scope where the change was done
     * @param local if the event is local
     * @param type  the type of the event, one of the TYPE constants
     */
    ConfigEvent( String key, int scope, boolean local, int type )
    {
        this.key = key;
        this.scope = scope;
        this.local = local;
        if( this.type != TYPE_ENTRY && this.type != TYPE_LIST && this.type != TYPE_IMPORT && this.type != TYPE_SECTION && this.type != TYPE_ATTRIBUTE && this.type != TYPE_PROPERTY
                && this.type != TYPE_DEFAULT )
        {
            throw new IllegalArgumentException( "illegal type, must be one of the TYPE constants: " + this.type );
        }
        this.type = type;
    }

    /**
     * Get the configuration scope where the key was removed or set.
     *
     * @return the scope where the event was fired
     * @see Configuration#SCOPE_USER
     * @see Configuration#SCOPE_GLOBAL
     * @see Configuration#SCOPE_TEMP
     */
    public int getScope()
    {
        return scope;
    }

    /**
     * Test if the event is local.
     *
     * @return if the event is local
     */
    public boolean isLocal()
    {
        return local;
    }

    /**
     * Return the key of the event. This is only the key, the value is stored in the configuration.
     *
     * @return the key of the event
     */
    public String getKey()
    {
        return key;
    }

    /**
     * The type of the event, see the TYPE contants as documentation.
     *
     * @return the type
     */
    public int getType()
    {
        return type;
    }


    @Override
    public boolean isCurrentConfiguration()
    {
        return local;
    }
}

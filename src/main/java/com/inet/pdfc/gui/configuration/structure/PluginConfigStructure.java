/*
 * Builds the configuration screens for a "group.gui.comparison" group. It offers a logging
 * category with a log file setting and one level selector per logger, and adds categories for the
 * tesseract, text and image parsers only when those plugins are loaded. It also provides a plugin
 * activation tree. The editor submits that tree as JSON; resolveActivatedPlugins turns it into a
 * flat map of plugin id to Boolean, adding required dependencies and the states of core and hidden
 * plugins. save stores that map, and validate compares it with the stored one to decide whether a
 * restart is needed. Log levels are merged into one JSON map of levels keyed by logger name.
 */
package com.inet.pdfc.gui.configuration.structure;

import com.inet.config.ConfigKey;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.SelectConfigProperty;
import com.inet.config.structure.model.TreeConfigPropertyNode;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.json.JsonTypeResolver;
import com.inet.lib.list.PairList;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogLevel;
import com.inet.logging.LogLevelsDefaults;
import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Definition of the application plugin configuration tab
 */
public class PluginConfigStructure extends AbstractStructureProvider {

    /**
     * The key of the log level of a logger in the logging category is this prefix followed by the name of the logger.
     */
    private static final String LOG_LEVEL_PREFIX = ConfigKey.LOG_LEVELS.getKey() + ".";

    /**
     * {@inheritDoc}
     */
    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean advanced, @Nonnull ConfigStructureSettings settings )
    {
        // The group key returned here is the same key that addCategoriesTo switches on and that
        // getCategoryVetoes pairs with other groups; order weight 150.
        groups.add( new ConfigGroup( 150, "group.gui.comparison", translate( settings, "group.gui.comparison" ) ) );

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String group, boolean advanced,
                                 @Nonnull ConfigStructureSettings settings )
    {
        // Only the comparison group gets categories from this provider; any other group leaves the
        // set unchanged.
        switch( group )
        {
            case "group.gui.comparison" :
                // Logging is always added; the three parser categories follow with weights 200,
                // 300 and 400, each only if the named plugin is loaded at the time the structure
                // is built.
                categories.add( new ConfigCategory( 100, "category.logging", translate( settings, "category.logging" ),
                           "system-logging" ) );
                
                if(ServerPluginManager.getInstance().isPluginLoaded( "ocr.tesseract" )) {
                    categories.add( new ConfigCategory( 200, "categorie.tesseract", translate( settings, "categorie.tesseract" ),
                            "pdfc-tesseract" ) );
                }
                if(ServerPluginManager.getInstance().isPluginLoaded( "parser.text" )) {
                    categories.add( new ConfigCategory( 300, "categorie.txt", translate( settings, "categorie.txt" ),
                            "parser.text" ) );
                }
                if(ServerPluginManager.getInstance().isPluginLoaded( "parser.image" )) {
                    categories.add( new ConfigCategory( 400, "categorie.img", translate( settings, "categorie.img" ),
                            "parser.image" ) );
                }
                
                break;
            default :
        }
    }
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public URL getCategoryIcon( @Nonnull final String category )
    {
        // The icon is looked up relative to this class's package; every other category gets null.
        switch( category )
        {
            case "category.plugins" :
                return getClass().getResource( "plugin_48.png" );

            default :
                return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> configPropertyGroups, @Nonnull String category,
                                     boolean advanced,
                                     @Nonnull ConfigStructureSettings settings )
    {
        // The plugins group is built without a translated title, unlike the logging group.
        switch( category )
        {
            case "category.plugins" :
                configPropertyGroups.add( new ConfigPropertyGroup( 100, "group.plugins" ) );
                break;
            case "category.logging" :
                configPropertyGroups.add( new ConfigPropertyGroup( 100, "group.logging", translate( settings, "group.logging" ) ) );
                break;
            default :
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> configProperties, @Nonnull String propertyGroup,
                                 boolean advanced,
                                 @Nonnull ConfigStructureSettings settings )
    {
        switch( propertyGroup )
        {
            case "group.plugins" :
                // The tree reflects the saved (original) activation value plus each plugin's
                // defaults, not any unsaved edits.
                TreeConfigPropertyNode node = buildPluginTree( settings );
                addTreeTo( configProperties, ConfigKey.PLUGINS_ACTIVATED, ConfigKey.PLUGINS_ACTIVATED.getKey(), settings, node );
                break;
            case "group.logging" :
                // The log file property comes first so that the logger selectors added after it
                // get higher order weights.
                addTo( configProperties, ConfigKey.LOG_FILE, settings );
                // one level per logger, stored in the levels of all loggers
                LogLevelsDefaults levels = readLogLevels( settings );
                // The same five options are shared by every logger; each option key is the numeric
                // level as a string, which save later parses back with Integer.valueOf.
                List<LocalizedKey> options = new ArrayList<>();
                for( LogLevel level : new LogLevel[] { LogLevel.STATUS, LogLevel.ERROR, LogLevel.WARN, LogLevel.INFO, LogLevel.DEBUG } )
                {
                    options.add( new LocalizedKey( Integer.toString( level.getValue() ), translate( settings, "log.level." + level.name() ) ) );
                }
                // Each selector's order weight is the set size at the moment of adding, times 100.
                // For example, with two entries already present, the next logger gets 200 and the
                // one after it 300. The initial value is the stored level if there is one,
                // otherwise the logger's current level.
                for( String logger : LogManager.getLoggerNames() )
                {
                    Integer level = levels.get( logger );
                    configProperties.add( new SelectConfigProperty( configProperties.size() * 100, LOG_LEVEL_PREFIX + logger, "SelectFixNumber", logger,
                                                                    Integer.toString( level != null ? level : LogManager.getLogger( logger ).getLogLevel() ),
                                                                    translate( settings, "log.level.tooltip", logger ), options ) );
                }
                break;
            default :
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate( @Nullable String category, @Nonnull ArrayList<ConfigValidationMsg> messages,
                          @Nonnull ArrayList<ConfigConditionAction> configConditionActions,
                          @Nonnull ConfigStructureSettings settings )
    {
        // A null category means a full validation, so plugin changes are checked then as well.
        if( category == null || category.equals( "category.plugins" ) )
        {
            String newPlugins = settings.getValue( ConfigKey.PLUGINS_ACTIVATED );
            String oldPlugins = settings.getOriginalValue( ConfigKey.PLUGINS_ACTIVATED );
            if( !newPlugins.equals( oldPlugins ) )
            {
                Map<String, Boolean> newActivatedPlugins;
                Map<String, Boolean> oldActivatedPlugins;
                try
                {
                    // Resolution also appends confirmation messages about dependencies that are
                    // being switched on. If the JSON cannot be parsed, an empty map is used, which
                    // then differs from any non-empty old map.
                    newActivatedPlugins = resolveActivatedPlugins( newPlugins, messages, settings );
                }
                catch( JsonException e )
                {
                    newActivatedPlugins = new HashMap<>();
                }
                boolean changed = false;
                try
                {
                    // The stored value is a flat id-to-Boolean map. Walking the tree built from
                    // that same value overwrites or adds every shown plugin's effective state,
                    // defaults included, so both maps hold comparable data. Any failure along the
                    // way counts as a change.
                    oldActivatedPlugins = new Json().fromJson( oldPlugins, Map.class );
                    collectPluginStates( buildPluginTree( settings ), oldActivatedPlugins );
                    changed = !newActivatedPlugins.equals( oldActivatedPlugins );
                }
                catch( Throwable e )
                {
                    changed = true;
                }
                // Only a real difference in resolved activation states requests a restart, not a
                // mere difference in JSON text.
                if( changed )
                    new ConfigValidator( messages, settings ).checkNeedRestart( ConfigKey.PLUGINS_ACTIVATED );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConfigStructure.SaveState save( String key, String value,
                                           @Nonnull ConfigStructureSettings settings )
    {
        switch( key )
        {
            // The submitted value is the editor's tree JSON, but what is stored is the resolved
            // flat map. A null message list means no confirmation text is produced here.
            case "plugins.activated" :
                Map<String, Boolean> activatedPlugins = resolveActivatedPlugins( value, null, settings );
                settings.save( ConfigKey.PLUGINS_ACTIVATED, new Json().toJson( activatedPlugins ) );
                return ConfigStructure.SaveState.SAVE;

            default :
                // For a key made of LOG_LEVEL_PREFIX followed by "Foo", the level is stored under
                // "Foo". The existing map is read first so the levels of other loggers are kept,
                // and a non-numeric value throws NumberFormatException.
                if( key.startsWith( LOG_LEVEL_PREFIX ) && value != null )
                {
                    LogLevelsDefaults levels = readLogLevels( settings );
                    levels.put( key.substring( LOG_LEVEL_PREFIX.length() ), Integer.valueOf( value ) );
                    settings.save( ConfigKey.LOG_LEVELS, new Json().toJson( levels ) );
                    return ConfigStructure.SaveState.SAVE;
                }
                // Keys not handled here are reported as not saved.
                return ConfigStructure.SaveState.NONE;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public com.inet.lib.list.PairList<String, String> getCategoryVetoes( boolean advanced,
                                                                         ConfigStructureSettings settings )
    {
        // Returns five pairs, each pairing a system, security, components, comparison or parser
        // grouping with the comparison group registered in addGroupsTo.
        PairList<String, String> categories = new com.inet.lib.list.PairList<String, String>();
        categories.add( "categorygroup.system", "group.gui.comparison" );
        categories.add( "categorygroup.security", "group.gui.comparison" );
        categories.add( "categorygroup.components", "group.gui.comparison" );
        categories.add( "group.comparison", "group.gui.comparison" );
        categories.add( "group.parser", "group.gui.comparison" );
        return categories;
    }

    /**
     * The stored log levels by logger name; empty if none are stored.
     */
    @Nonnull
    private static LogLevelsDefaults readLogLevels( ConfigStructureSettings settings )
    {
        String levels = settings.getValue( ConfigKey.LOG_LEVELS );
        // A null or empty stored value yields an empty map rather than a parse attempt.
        return StringFunctions.isEmpty( levels ) ? new LogLevelsDefaults() : new Json().fromJson( levels, LogLevelsDefaults.class );
    }

    /**
     * Builds the plugin tree under a root keyed by the core plugin id. Every available plugin
     * except the core plugin and plugins flagged core or hidden becomes a leaf, placed under a
     * shared unnamed-key node for its group when it has one. Each leaf's details map carries
     * value, description, load state, version, an optional error, and sorted dependency and
     * permission lists.
     */
    @Nonnull
    private TreeConfigPropertyNode buildPluginTree( ConfigStructureSettings settings )
    {
        ServerPluginManager pluginManager = ServerPluginManager.getInstance();
        Map<String, Boolean> activated;
        try
        {
            // If the saved value cannot be parsed, the error is logged and every plugin falls back
            // to its default state.
            activated = new Json().fromJson( settings.getOriginalValue( ConfigKey.PLUGINS_ACTIVATED ),
                                             Map.class );
        }
        catch( RuntimeException e )
        {
            activated = new HashMap<>();
            LogManager.getConfigLogger().error( e );
        }
        // Converted to a set so the per-plugin "state" lookup is a hash lookup.
        final Set<String> loadedPlugins = new HashSet<String>( Arrays.asList( pluginManager.getLoadedPlugins() ) );
        final String corePluginId = pluginManager.getCorePluginId();
        TreeConfigPropertyNode root = new TreeConfigPropertyNode( corePluginId, null, null );
        HashMap<String, TreeConfigPropertyNode> groups = new HashMap<String, TreeConfigPropertyNode>();
        String[] availablePlugins = pluginManager.getAvailablePlugins();
        Arrays.sort( availablePlugins );
        for( String plugin : availablePlugins )
        {
            if( plugin.equals( corePluginId ) )
                continue;
            ServerPluginDescription descr = pluginManager.getPluginDescription( plugin );
            List<String> flags = descr.getFlags();
            // Core and hidden plugins are not shown, so the user can never switch them directly;
            // resolveActivatedPlugins sets their states instead.
            if( flags.contains( "core" ) || flags.contains( "hidden" ) )
            {
                continue;
            }
            TreeConfigPropertyNode parent = root;
            String group = descr.getGroup();
            // Group nodes have an empty key so that collectPluginStates records no state for them.
            // A group node is created for the first plugin of its group and reused by the later
            // ones.
            if( !group.isEmpty() )
            {
                TreeConfigPropertyNode groupNode = groups.get( group );
                if( groupNode == null )
                {
                    groupNode = new TreeConfigPropertyNode( "", descr.getDisplayName( "group", settings.getLocale() ), null );
                    groups.put( group, groupNode );
                    parent.add( groupNode );
                }
                parent = groupNode;
            }

            Map<String, Object> details = new HashMap<>();
            Boolean activation = activated.get( plugin );
            boolean isOn;
            // A plugin missing from the saved map defaults to on unless it is flagged optional.
            // For example, an absent plugin with the "optional" flag gets "false".
            if( activation == null )
            {
                isOn = !flags.contains( "optional" );
            }
            else
            {
                isOn = activation;
            }
            // Stored as the string "true" or "false" because collectPluginStates reads it back
            // with Boolean.valueOf.
            details.put( "value", Boolean.toString( isOn ) );
            details.put( "description", descr.getDescription( settings.getLocale() ) );
            // The load state is independent of the desired value: a plugin can be switched on but
            // still "off" until a restart.
            details.put( "state", loadedPlugins.contains( plugin ) ? "on" : "off" );
            details.put( "version", descr.getVersionString() );
            // A Throwable gives a user-friendly message, the two known fail causes give translated
            // texts, and any other value adds no "error" entry.
            Object loadErrorCause = pluginManager.getPluginLoadError( plugin );
            if( loadErrorCause instanceof Throwable )
            {
                details.put( "error", StringFunctions.getUserFriendlyErrorMessage( (Throwable)loadErrorCause ) );
            }
            else if( loadErrorCause == ServerPluginManager.PluginLoadFailCause.DEPENDENCY )
            {
                details.put( "error", translate( settings, "plugin.error.dependency" ) );
            }
            else if( loadErrorCause == ServerPluginManager.PluginLoadFailCause.VERSION )
            {
                details.put( "error", translate( settings, "plugin.error.version" ) );
            }

            Set<String> dependencies = descr.getDependencyIds();
            // The core plugin and dependencies flagged core or hidden are left out. A dependency
            // with no description is still listed, using its raw id as the name.
            if( dependencies != null && dependencies.size() > 0 )
            {
                ArrayList<LocalizedKey> displayDependencies = new ArrayList<LocalizedKey>();
                for( String dep : dependencies )
                {
                    if( dep.equals( corePluginId ) )
                        continue;
                    ServerPluginDescription depDescr = pluginManager.getPluginDescription( dep );
                    if( depDescr != null )
                    {
                        List<String> depFlags = depDescr.getFlags();
                        if( depFlags.contains( "core" ) )
                            continue;
                        if( depFlags.contains( "hidden" ) )
                            continue;
                    }
                    String depName = dep;
                    if( depDescr != null )
                        depName = depDescr.getDisplayName( "id", settings.getLocale() );
                    displayDependencies.add( new LocalizedKey( dep, depName ) );
                }
                // Sorted case-insensitively by display name for the user.
                Collections.<LocalizedKey> sort( displayDependencies, new Comparator<LocalizedKey>()
                {

                    /**
                     * Compare the display name of two LocalizedKey objects.
                     *
                     * @param a the first object to be compared.
                     * @param b the second object to be compared.
                     * @return a negative integer, zero, or a positive integer as the first argument is less than, equal
                     *         to, or greater than the second.
                     */
                    @Override
                    public int compare( LocalizedKey a, LocalizedKey b )
                    {
                        return a.getDisplayName().compareToIgnoreCase( b.getDisplayName() );
                    }
                } );

                details.put( "dependencies", displayDependencies );
            }

            // Unlike required dependencies, optional ones with no description are dropped
            // entirely.
            dependencies = descr.getOptionalDependencyIds();
            if( dependencies.size() > 0 )
            {
                final ArrayList<LocalizedKey> optionalDependencies = new ArrayList<LocalizedKey>();
                for( String dep : dependencies )
                {
                    if( dep.equals( corePluginId ) )
                        continue;
                    ServerPluginDescription depDescr = pluginManager.getPluginDescription( dep );
                    if( depDescr == null )
                        continue;
                    List<String> depFlags = depDescr.getFlags();
                    if( depFlags.contains( "core" ) )
                        continue;
                    if( depFlags.contains( "hidden" ) )
                        continue;
                    optionalDependencies.add( new LocalizedKey( dep, depDescr.getDisplayName( "id", settings.getLocale() ) ) );
                }
                Collections.<LocalizedKey> sort( optionalDependencies, new Comparator<LocalizedKey>()
                {

                    /**
                     * Compare the display name of two LocalizedKey objects.
                     *
                     * @param a the first object to be compared.
                     * @param b the second object to be compared.
                     * @return a negative integer, zero, or a positive integer as the first argument is less than, equal
                     *         to, or greater than the second.
                     */
                    @Override
                    public int compare( LocalizedKey a, LocalizedKey b )
                    {
                        return a.getDisplayName().compareToIgnoreCase( b.getDisplayName() );
                    }
                } );

                details.put( "optionalDependencies", optionalDependencies );
            }

            List<String> permissions = descr.getPermissions();
            if( permissions != null && permissions.size() > 0 )
            {
                ArrayList<LocalizedKey> localizedPermissions = new ArrayList<LocalizedKey>();
                for( String permission : permissions )
                {
                    localizedPermissions.add(
                                              new LocalizedKey( permission,
                                                                descr.getDisplayName( "permissions", settings.getLocale() ) ) );
                }
                Collections.<LocalizedKey> sort( localizedPermissions, new Comparator<LocalizedKey>()
                {
                    @Override
                    public int compare( LocalizedKey a, LocalizedKey b )
                    {
                        return a.getDisplayName().compareToIgnoreCase( b.getDisplayName() );
                    }
                } );
                details.put( "permissions", localizedPermissions );
            }
            // The leaf key is the plugin id; this is what parseActivatedPlugins and
            // collectPluginStates read back.
            parent.add( new TreeConfigPropertyNode( plugin, descr.getDisplayName( "id", settings.getLocale() ), details ) );
        }
        root.sort();
        return root;
    }

    /**
     * Turns the submitted tree JSON into the complete activation map. The core plugin and every
     * loaded plugin flagged core are forced on. Missing dependencies of active plugins are then
     * switched on until nothing changes, and each loaded hidden plugin is finally set from its
     * dependencies.
     */
    private Map<String, Boolean> resolveActivatedPlugins( String pluginTree,
                                                                 ArrayList<ConfigValidationMsg> messages,
                                                                 @Nonnull ConfigStructureSettings settings )
    {
        Map<String, Boolean> activated = parseActivatedPlugins( pluginTree );
        StringBuilder message = new StringBuilder();
        ServerPluginManager pm = ServerPluginManager.getInstance();
        activated.put( pm.getCorePluginId(), Boolean.TRUE );
        for( String loadedPlugin : pm.getLoadedPlugins() )
        {
            ServerPluginDescription descr = pm.getPluginDescription( loadedPlugin );
            if( descr.getFlags().contains( "core" ) )
            {
                activated.put( loadedPlugin, Boolean.TRUE );
            }
        }
        Map<String, Boolean> resolved;
        // Repeats until a pass adds nothing. Suppose A is on, and A needs B while B needs C, both
        // off. Pass one adds B, pass two adds C, and pass three finds nothing and stops. Only
        // dependencies with a description are added, so an unknown id cannot keep the loop
        // running.
        do
        {
            resolved = new HashMap<String, Boolean>();
            Set<Map.Entry<String, Boolean>> entrySet = activated.entrySet();
            for( Map.Entry<String, Boolean> entry : entrySet )
            {
                // Plugins that are off, unknown, hidden or rejected by the plugin filter do not
                // pull in their dependencies.
                if( !entry.getValue().booleanValue() )
                    continue;
                ServerPluginDescription pluginDescription = pm.getPluginDescription( entry.getKey() );
                if( pluginDescription == null || pluginDescription.getFlags().contains( "hidden" ) )
                    continue;
                if( !(pm.getPluginFilter() == null || pm.getPluginFilter().accept( pluginDescription )) )
                    continue;
                String name = pluginDescription.getDisplayName( "id", settings.getLocale() );
                Set<String> dependencyIds = pluginDescription.getDependencyIds();
                for( String depId : dependencyIds )
                {
                    Boolean depActive = activated.get( depId );
                    if( depActive != null && depActive )
                        continue;
                    ServerPluginDescription dependency = pm.getPluginDescription( depId );
                    String msg;
                    if( dependency != null )
                    {
                        resolved.put( depId, Boolean.TRUE );
                        // A hidden dependency is still switched on, but no message names it.
                        if( dependency.getFlags().contains( "hidden" ) )
                            continue;
                        String dependencyName = dependency.getDisplayName( "id", settings.getLocale() );
                        msg = translate( settings, "plugin.also.requires", name, dependencyName );
                    }
                    else
                    {
                        // An unknown dependency is reported each pass it is seen; the check below
                        // keeps its text from appearing twice.
                        msg = translate( settings, "plugin.need.missing", name, depId );
                    }
                    if( message.indexOf( msg ) < 0 )
                    {
                        message.append( msg ).append( '\n' );
                    }
                }
            }
            activated.putAll( resolved );
        }
        while( resolved.size() > 0 );
        // handle hidden plugins
        for( String loadedPlugin : pm.getLoadedPlugins() )
        {
            ServerPluginDescription descr = pm.getPluginDescription( loadedPlugin );
            if( descr.getFlags().contains( "hidden" ) )
            {
                Set<String> dependencyIds = descr.getDependencyIds();
                boolean active = true;
                for( String depId : dependencyIds )
                {
                    Boolean depActive = activated.get( depId );
                    active &= depActive != null && depActive.booleanValue();
                }
                activated.put( loadedPlugin, active );
            }
        }

        // The confirmation is added only for validation calls and only when at least one
        // dependency text was collected.
        if( messages != null && message.length() > 0 )
        {
            message.append( "\n\n" ).append( translate( settings, "plugin.enable.needing" ) );
            messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Confirmation, message.toString(), ConfigKey.PLUGINS_ACTIVATED ) );
        }
        return activated;
    }


    /**
     * The resolver makes each node's details field a HashMap and its dependency lists lists of
     * LocalizedKey, so nested values come back as the types buildPluginTree put there. The tree is
     * then flattened into an id-to-Boolean map.
     */
    private static Map<String, Boolean> parseActivatedPlugins( String treeJSONData )
    {
        TreeConfigPropertyNode root = new Json().fromJson( treeJSONData, TreeConfigPropertyNode.class, new JsonTypeResolver()
        {
            @Override
            protected Type getGenericType( Object parent, Field field )
            {
                switch( field.getName() )
                {
                    case "details" :
                        return HashMap.class;
                    default :
                        return super.getGenericType( parent, field );
                }
            }

            @Override
            protected Type getMapValueType( Object key, Type valueType )
            {
                if( "dependencies".equals( key ) )
                {
                    return new JsonParameterizedType( ArrayList.class, LocalizedKey.class );
                }
                if( "optionalDependencies".equals( key ) )
                {
                    return new JsonParameterizedType( ArrayList.class, LocalizedKey.class );
                }
                return super.getMapValueType( key, valueType );
            }
        } );

        HashMap<String, Boolean> activated = new HashMap<String, Boolean>();
        collectPluginStates( root, activated );
        return activated;
    }

    /**
     * Walks depth-first over the children of the given node, so the root's own key is never
     * recorded. Empty-key group nodes are skipped but still descended into. Boolean.valueOf turns
     * any value other than "true" (any case), null included, into false, and later entries
     * overwrite existing ones.
     */
    private static void collectPluginStates( TreeConfigPropertyNode node, Map<String, Boolean> activated )
    {
        Iterator<TreeConfigPropertyNode> iterator = node.iterator();
        while( iterator.hasNext() )
        {
            TreeConfigPropertyNode item = iterator.next();
            String key = item.getKey();
            if( !key.isEmpty() )
                activated.put( key, Boolean.valueOf( (String)item.getDetails().get( "value" ) ) );
            collectPluginStates( item, activated );
        }
    }


}

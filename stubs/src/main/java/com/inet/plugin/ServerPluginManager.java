// Stand-in for the platform's class com.inet.plugin.ServerPluginManager (the maker's platform is not served by any registry).
// It finds the plugin classes (annotated with PluginInfo) on the class path, orders them by their dependencies,
// calls their lifecycle methods and keeps the registered extensions. Plugins that are named as required
// dependencies but found nowhere are provided by the host itself and count as loaded; so are the help system ("help"),
// which serves the help pages of the plugins through the HelpAdminBackdoor, the statistics ("statistics"), which keep
// the event logs, and the diagnostics ("diagnostics"), which take the support data extensions.
package com.inet.plugin;

import com.inet.classloader.BaseLocator;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.lib.json.Json;
import com.inet.logging.LogManager;
import com.inet.plugin.fs.ResourceFile;
import com.inet.plugin.help.HelpAdminBackdoor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Loads the plugins and holds their extensions.
 */
public class ServerPluginManager {

    /**
     * The states of the plugin manager.
     */
    public enum ServerPluginManagerState {
        /** The plugins are not loaded yet. */
        PRE_INIT,
        /** The plugins are loaded and their extensions registered. */
        INIT,
        /** The plugins are reset and can be loaded again. */
        RESET
    }

    /**
     * Why an available plugin is not loaded, if no exception tells it.
     */
    public enum PluginLoadFailCause {
        /** The plugin filter of the application leaves it out. */
        FILTER,
        /** The plugin is deactivated in the configuration. */
        DISABLED,
        /** A required plugin is missing or not loaded. */
        DEPENDENCY,
        /** The plugin needs a newer host. */
        VERSION
    }

    /**
     * Selects the plugins to load.
     */
    public interface PluginFilter {

        /**
         * @param description the description of a plugin
         * @return true if the plugin is loaded
         */
        boolean accept( ServerPluginDescription description );
    }

    /** True if the classes of the servlet API are present, so the plugins can serve requests. */
    public static final boolean IS_SERVLET_API = isPresent( "jakarta.servlet.http.HttpServlet" );

    private static final ServerPluginManager INSTANCE = new ServerPluginManager();

    private static final byte[] PLUGIN_INFO = "Lcom/inet/plugin/PluginInfo;".getBytes( StandardCharsets.US_ASCII );

    private volatile ServerPluginManagerState state = ServerPluginManagerState.PRE_INIT;

    private PluginFilter pluginFilter = description -> true;

    private final Set<String> extractedPlugins = new LinkedHashSet<>();

    private final Map<String, ServerPluginDescription> loadedPlugins = new LinkedHashMap<>();

    private final Map<String, ServerPluginDescription> availablePlugins = new ConcurrentHashMap<>();

    private final Map<String, Object> loadErrors = new ConcurrentHashMap<>();

    private final Map<Class<?>, List<Object>> extensions = new ConcurrentHashMap<>();

    private String corePluginId;

    private final java.util.Properties startProperties = new java.util.Properties();

    /**
     * @return the plugin manager
     */
    public static ServerPluginManager getInstance() {
        return INSTANCE;
    }

    /**
     * @return the state
     */
    public ServerPluginManagerState getState() {
        return state;
    }

    /**
     * Sets the filter for the plugins to load. The core plugin is always loaded.
     *
     * @param filter returns true for the plugins to load
     */
    public void setPluginFilter( @Nonnull PluginFilter filter ) {
        pluginFilter = filter;
    }

    /**
     * @return the filter for the plugins to load
     */
    public PluginFilter getPluginFilter() {
        return pluginFilter;
    }

    /**
     * Adds a plugin class that is loaded even if the search of the class path does not find it.
     *
     * @param className the name of the plugin class
     */
    public synchronized void addExtractedPlugin( @Nonnull String className ) {
        extractedPlugins.add( className );
    }

    /**
     * Loads and initializes the plugins with the given core plugin.
     *
     * @param core the core plugin
     */
    public synchronized void init( @Nonnull ServerPluginDescription core ) {
        corePluginId = core.getId();
        try {
            if( core.getPlugin() instanceof CoreServerPlugin ) {
                ((CoreServerPlugin)core.getPlugin()).preInit( core );
            }
        } catch( ReflectiveOperationException ex ) {
            throw new IllegalStateException( ex );
        }
        Map<String, ServerPlugin> plugins = new LinkedHashMap<>();
        List<ServerPluginDescription> resolved = resolve( core );
        for( ServerPluginDescription description : resolved ) {
            try {
                plugins.put( description.getId(), description.getPlugin() );
            } catch( Throwable th ) {
                LogManager.getApplicationLogger().error( "Plugin '" + description.getId() + "' can not be created: " + th );
                loadErrors.put( description.getId(), th );
            }
        }
        // a plugin whose required plugin could not be created is not loaded either
        boolean removed = true;
        while( removed ) {
            removed = resolved.removeIf( description -> !plugins.containsKey( description.getId() ) || !plugins.keySet().containsAll( description.getDependencies() ) );
            plugins.keySet().retainAll( resolved.stream().map( ServerPluginDescription::getId ).collect( Collectors.toSet() ) );
        }
        availablePlugins.keySet().stream().filter( id -> !plugins.containsKey( id ) ).forEach( id -> loadErrors.putIfAbsent( id, PluginLoadFailCause.DEPENDENCY ) );
        synchronized( loadedPlugins ) {
            loadedPlugins.clear();
            resolved.forEach( description -> loadedPlugins.put( description.getId(), description ) );
        }
        LogManager.getApplicationLogger().debug( "Loaded plugins: " + loadedPlugins.keySet() );
        plugins.values().removeIf( Objects::isNull );
        HelpProviderContainer help = new HelpProviderContainer();
        if( loadedPlugins.containsKey( "help" ) && plugins.get( "help" ) == null ) {
            register( HelpAdminBackdoor.class, new HelpAdminBackdoor( help ) );
        }
        plugins.forEach( ( id, plugin ) -> run( id, () -> plugin.registerExtension( this ) ) );
        // the extensions are complete: work that the plugins start in init may use the manager without waiting for it
        state = ServerPluginManagerState.INIT;
        plugins.forEach( ( id, plugin ) -> run( id, () -> plugin.init( this ) ) );
        plugins.forEach( ( id, plugin ) -> run( id, () -> plugin.registerHelp( help ) ) );
        for( ServerPluginManagerListener listener : get( ServerPluginManagerListener.class ) ) {
            run( listener.getClass().getName(), listener::initFinished );
        }
    }

    /**
     * Runs a lifecycle step of a plugin. A failure is logged, and the other plugins go on.
     */
    private void run( String pluginId, Runnable step ) {
        try {
            step.run();
        } catch( Throwable th ) {
            loadErrors.putIfAbsent( pluginId, th );
            LogManager.getApplicationLogger().error( "Plugin '" + pluginId + "' failed: " + th );
            LogManager.getApplicationLogger().debug( th );
        }
    }

    /**
     * Finds the plugins, drops the filtered and deactivated ones and those without their required plugins, and orders
     * them so that each plugin follows the plugins it depends on.
     */
    private List<ServerPluginDescription> resolve( ServerPluginDescription core ) {
        Map<String, ServerPluginDescription> plugins = new TreeMap<>();
        ClassLoader loader = core.getClassLoader() != null ? core.getClassLoader() : getClass().getClassLoader();
        for( ServerPluginDescription description : findPlugins( loader ) ) {
            plugins.putIfAbsent( description.getId(), description );
        }
        plugins.put( core.getId(), core );
        // the help system, the statistics (event logs) and the diagnostics (support data) are part of the host
        Set<String> hostPlugins = new TreeSet<>( Set.of( "help", "statistics", "diagnostics" ) );
        hostPlugins.removeAll( plugins.keySet() );
        for( ServerPluginDescription description : plugins.values() ) {
            for( String dependency : description.getDependencies() ) {
                if( !plugins.containsKey( dependency ) ) {
                    hostPlugins.add( dependency );
                }
            }
        }
        for( String id : hostPlugins ) {
            plugins.put( id, new ServerPluginDescription( id ) );
        }
        availablePlugins.clear();
        availablePlugins.putAll( plugins );
        loadErrors.clear();
        Map<String, Boolean> activated = readActivation();
        plugins.values().removeIf( description -> {
            Object cause = description == core ? null
                            : !pluginFilter.accept( description ) ? PluginLoadFailCause.FILTER
                                            : Boolean.FALSE.equals( activated.get( description.getId() ) ) ? PluginLoadFailCause.DISABLED : null;
            if( cause != null ) {
                loadErrors.put( description.getId(), cause );
            }
            return cause != null;
        } );
        boolean removed = true;
        while( removed ) {
            removed = plugins.values().removeIf( description -> description != core && !plugins.keySet().containsAll( description.getDependencies() ) );
        }

        // order: a plugin follows its required and optional dependencies and the plugins of initAfter
        List<ServerPluginDescription> ordered = new ArrayList<>();
        Set<String> done = new HashSet<>();
        while( ordered.size() < plugins.size() ) {
            ServerPluginDescription next = null;
            // a plugin whose optional dependencies wait for it (a cycle) goes first if its required ones are done
            for( int pass = 0; pass < 2 && next == null; pass++ ) {
                for( ServerPluginDescription description : plugins.values() ) {
                    if( !done.contains( description.getId() ) && isReady( description, plugins.keySet(), done, pass == 0 ) ) {
                        next = description;
                        break;
                    }
                }
            }
            if( next == null ) {
                // a cycle: take the remaining plugins in the order of their IDs
                for( ServerPluginDescription description : plugins.values() ) {
                    if( !done.contains( description.getId() ) ) {
                        next = description;
                        LogManager.getApplicationLogger().warn( "Cyclic plugin dependencies at '" + next.getId() + "'" );
                        break;
                    }
                }
            }
            done.add( next.getId() );
            ordered.add( next );
        }
        return ordered;
    }

    private static boolean isReady( ServerPluginDescription description, Set<String> present, Set<String> done, boolean withOptional ) {
        List<List<String>> all = withOptional ? List.of( description.getDependencies(), description.getOptionalDependencies(), description.getInitAfter() )
                        : List.of( description.getDependencies() );
        for( List<String> ids : all ) {
            for( String id : ids ) {
                if( present.contains( id ) && !done.contains( id ) ) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Reads the activation of the plugins from the configuration, as written by the configuration of the plugins.
     */
    private static Map<String, Boolean> readActivation() {
        try {
            String json = ConfigurationManager.getInstance().getCurrent().get( ConfigKey.PLUGINS_ACTIVATED.getKey() );
            if( json != null && !json.trim().isEmpty() ) {
                return new Json().fromJson( json, Map.class );
            }
        } catch( Throwable th ) {
            LogManager.getApplicationLogger().warn( "Can not read the activation of the plugins: " + th );
        }
        return new HashMap<>();
    }

    /**
     * Creates the plugins whose classes carry a {@link PluginInfo}, found in the directories and jar files of the class
     * path, together with the classes added with {@link #addExtractedPlugin(String)}.
     */
    private List<ServerPluginDescription> findPlugins( ClassLoader loader ) {
        Set<String> classNames = new TreeSet<>();
        Set<File> visited = new HashSet<>();
        for( String entry : System.getProperty( "java.class.path", "" ).split( File.pathSeparator ) ) {
            if( !entry.isEmpty() ) {
                scan( new File( entry ), classNames, visited );
            }
        }
        classNames.addAll( extractedPlugins );
        List<ServerPluginDescription> list = new ArrayList<>();
        for( String className : classNames ) {
            try {
                Class<?> clazz = Class.forName( className, false, loader );
                if( ServerPlugin.class.isAssignableFrom( clazz ) && clazz.isAnnotationPresent( PluginInfo.class ) ) {
                    list.add( ServerPluginDescription.create( clazz.asSubclass( ServerPlugin.class ), loader ) );
                }
            } catch( Throwable th ) {
                LogManager.getApplicationLogger().warn( "Can not load plugin class '" + className + "': " + th );
            }
        }
        return list;
    }

    private static void scan( File file, Set<String> classNames, Set<File> visited ) {
        file = file.getAbsoluteFile();
        if( !visited.add( file ) ) {
            return;
        }
        if( file.isDirectory() ) {
            Path root = file.toPath();
            Path dir = root.resolve( "com/inet" );
            if( Files.isDirectory( dir ) ) {
                try( Stream<Path> paths = Files.walk( dir ) ) {
                    paths.filter( p -> isCandidate( root.relativize( p ).toString().replace( File.separatorChar, '/' ) ) ).forEach( p -> {
                        try {
                            if( hasPluginInfo( Files.readAllBytes( p ) ) ) {
                                classNames.add( toClassName( root.relativize( p ).toString().replace( File.separatorChar, '/' ) ) );
                            }
                        } catch( IOException ex ) {
                            // not readable, no plugin
                        }
                    } );
                } catch( IOException ex ) {
                    // not readable, no plugin
                }
            }
        } else if( file.isFile() && file.getName().endsWith( ".jar" ) ) {
            try( JarFile jar = new JarFile( file ) ) {
                for( Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                    JarEntry entry = entries.nextElement();
                    if( isCandidate( entry.getName() ) ) {
                        try( InputStream in = jar.getInputStream( entry ) ) {
                            if( hasPluginInfo( in.readAllBytes() ) ) {
                                classNames.add( toClassName( entry.getName() ) );
                            }
                        }
                    }
                }
                // a jar with a class path in its manifest, as written by test runners
                Manifest manifest = jar.getManifest();
                String classPath = manifest == null ? null : manifest.getMainAttributes().getValue( Attributes.Name.CLASS_PATH );
                if( classPath != null ) {
                    for( String element : classPath.trim().split( "\\s+" ) ) {
                        try {
                            scan( new File( file.toURI().resolve( element ) ), classNames, visited );
                        } catch( RuntimeException ex ) {
                            // no file URL, nothing to scan
                        }
                    }
                }
            } catch( IOException ex ) {
                // not readable, no plugin
            }
        }
    }

    private static boolean isPresent( String className ) {
        try {
            Class.forName( className, false, ServerPluginManager.class.getClassLoader() );
            return true;
        } catch( Throwable th ) {
            return false;
        }
    }

    private static boolean isCandidate( String path ) {
        return path.startsWith( "com/inet/" ) && path.endsWith( ".class" ) && path.indexOf( '$' ) < 0;
    }

    private static String toClassName( String path ) {
        return path.substring( 0, path.length() - ".class".length() ).replace( '/', '.' );
    }

    private static boolean hasPluginInfo( byte[] classFile ) {
        outer: for( int i = 0; i <= classFile.length - PLUGIN_INFO.length; i++ ) {
            for( int k = 0; k < PLUGIN_INFO.length; k++ ) {
                if( classFile[i + k] != PLUGIN_INFO[k] ) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * @param pluginId the plugin ID
     * @return true if the plugin is loaded
     */
    public boolean isPluginLoaded( String pluginId ) {
        synchronized( loadedPlugins ) {
            return loadedPlugins.containsKey( pluginId );
        }
    }

    /**
     * @return the IDs of the loaded plugins in the order of their initialization
     */
    public String[] getLoadedPlugins() {
        synchronized( loadedPlugins ) {
            return loadedPlugins.keySet().toArray( new String[0] );
        }
    }

    /**
     * @return the IDs of all plugins found, loaded or not
     */
    public String[] getAvailablePlugins() {
        return availablePlugins.keySet().toArray( new String[0] );
    }

    /**
     * @param pluginId the plugin ID
     * @return null if the plugin is loaded or unknown, else the exception that stopped it or a {@link PluginLoadFailCause}
     */
    @Nullable
    public Object getPluginLoadError( String pluginId ) {
        return isPluginLoaded( pluginId ) ? null : loadErrors.get( pluginId );
    }

    /**
     * @param pluginId the plugin ID
     * @return the description of the found plugin or null
     */
    @Nullable
    public ServerPluginDescription getPluginDescription( String pluginId ) {
        return pluginId == null ? null : availablePlugins.get( pluginId );
    }

    /**
     * @param pluginId the plugin ID
     * @param name the name of a file of the plugin
     * @return the file in the folder of the plugin below "plugins" of the base directory
     */
    public ResourceFile getPluginFile( String pluginId, String name ) {
        return BaseLocator.getBaseDirectory().createChild( "plugins" ).createChild( pluginId ).createChild( name );
    }

    /**
     * @return the properties with which the host starts, for example "bindAddress", the address the web server listens
     *         at; the core plugin may change them before the initialization
     */
    public java.util.Properties getStartProperties() {
        return startProperties;
    }

    /**
     * @return the folder of the translations that the users add, "translations" below the base directory
     */
    public ResourceFile getTranslationsDir() {
        return BaseLocator.getBaseDirectory().createChild( "translations" );
    }

    /**
     * @return the ID of the core plugin, null before the initialization
     */
    public String getCorePluginId() {
        return corePluginId;
    }

    /**
     * Runs code if a plugin is loaded. The code is created only then, so its classes are needed only then.
     *
     * @param pluginId the plugin ID
     * @param code creates the code
     */
    public void runIfPluginLoaded( String pluginId, Supplier<Executable> code ) {
        if( isPluginLoaded( pluginId ) ) {
            code.get().execute();
        }
    }

    /**
     * Registers an extension.
     *
     * @param type the extension interface
     * @param extension the extension
     * @param <T> the extension interface
     */
    public <T> void register( @Nonnull Class<T> type, @Nonnull T extension ) {
        extensions.computeIfAbsent( type, t -> new CopyOnWriteArrayList<>() ).add( extension );
    }

    /**
     * @param type the extension interface
     * @param <T> the extension interface
     * @return the extensions in the order of registration, never null
     */
    @Nonnull
    public <T> List<T> get( @Nonnull Class<T> type ) {
        List<Object> list = extensions.get( type );
        return list == null ? new ArrayList<>() : new ArrayList<>( (List<T>)list );
    }

    /**
     * @param type the extension interface
     * @param <T> the extension interface
     * @return the only extension
     * @throws IllegalStateException if there is none or more than one
     */
    @Nonnull
    public <T> T getSingleInstance( @Nonnull Class<T> type ) throws IllegalStateException {
        List<T> list = get( type );
        if( list.size() != 1 ) {
            throw new IllegalStateException( list.size() + " extensions for " + type.getName() );
        }
        return list.get( 0 );
    }

    /**
     * @param type the extension interface
     * @param <T> the extension interface
     * @return the only extension or null if there is none
     * @throws IllegalStateException if there is more than one
     */
    @Nullable
    public <T> T getOptionalInstance( @Nonnull Class<T> type ) throws IllegalStateException {
        List<T> list = get( type );
        return list.isEmpty() ? null : getSingleInstance( type );
    }

    /**
     * @param type the extension interface
     * @param name the extension name
     * @param caseSensitive if the name must match in case
     * @param <T> the extension interface
     * @return the single {@link NamedExtension} with the name
     * @throws IllegalStateException if there is none or more than one
     */
    @Nonnull
    public <T> T getSingleInstanceByName( @Nonnull Class<T> type, String name, boolean caseSensitive ) throws IllegalStateException {
        return singleByName( get( type ), type, name, caseSensitive );
    }

    /**
     * Selects the single named extension of a list.
     */
    static <T> T singleByName( List<T> list, Class<T> type, String name, boolean caseSensitive ) {
        T found = null;
        for( T extension : list ) {
            if( extension instanceof NamedExtension ) {
                String extensionName = ((NamedExtension)extension).getExtensionName();
                if( caseSensitive ? extensionName.equals( name ) : extensionName.equalsIgnoreCase( name ) ) {
                    if( found != null ) {
                        throw new IllegalStateException( "More than one extension '" + name + "' for " + type.getName() );
                    }
                    found = extension;
                }
            }
        }
        if( found == null ) {
            throw new IllegalStateException( "No extension '" + name + "' for " + type.getName() );
        }
        return found;
    }
}

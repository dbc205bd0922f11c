package com.inet.pdfc.plugin;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.font.truetype.SessionFontFactoryCache;
import com.inet.lib.json.Json;
import com.inet.logging.LogManager;
import com.inet.pdfc.PDFCCorePlugin;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.plugin.ReportPlugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This is a small wrapper of the {@link ServerPluginManager}. It offers parts of the functionality with a more strict
 * responsibility. PDFC will only need certain plugin interfaces which can be requested by this class.
 *
 */
@InternalApi
public class PluginManager {

    /**
     * Name of the default configuration
     */
    public static final String DEFAULT_CONFIG_NAME = "Example PDFC";

    // load the SessionFontFactoryCache class eagerly, before any plugin loading
    static {
        new SessionFontFactoryCache();
    }

    /**
     * Verifies if a plug-in is loaded.
     * 
     * @param pluginId the ID of the plug-in.
     * @return true if the plug-in is loaded
     */
    public static boolean isPluginLoaded( String pluginId ) {
        return getInitializedManager().isPluginLoaded( pluginId );
    }

    /**
     * Get a single instance of a class for the interface. If a class implements more than one interface of the requested type the
     * result of this method is undefined. This method is only allowed if there is excatly one instance instance of the interface.
     * 
     * @param cl the interface type
     * @param <T> the class the interface type is expected
     * @return the found class implementing this interface
     * @throws IllegalStateException if no class can be found or there are more than one class implementing this interface.
     */
    @Nonnull
    public static <T> T getSingleInstance( final Class<T> cl ) throws IllegalStateException {
        return getInitializedManager().getSingleInstance( cl );
    }

    /**
     * Return an optional instance of the interface class specified. If the plugin manager has none, the first dynamic extension
     * for the interface is returned.
     * 
     * @param cl the interface to get. This must not be null.
     * @return the instance or null if none was found
     * @see ServerPluginManager#getOptionalInstance(Class)
     */
    @Nullable
    public static <T> T getOptional( @Nonnull Class<T> cl ) {
        // The plugin manager's instance has priority. The first dynamic extension is used only
        // when the manager has none.
        ServerPluginManager manager = getInitializedManager();
        T instance = manager.getOptionalInstance( cl );
        if( instance == null ) {
            List<T> instances = DynamicExtensionManager.getInstance().get( cl );
            if( !instances.isEmpty() ) {
                LogManager.getConfigLogger().debug( "Load DynamicExtensionInstance for " + cl );
                return instances.get( 0 );
            }
        }
        return instance;
    }

    /**
     * Return all implementations of the given interface
     *
     * @param cl the interface class to find the implementation for. This must not be null.
     * @param <T> the type of the class in cl
     * @return a {@link List}, never null
     * @see ServerPluginManager#get(Class)
     */
    @Nonnull
    public static <T> List<T> get( @Nonnull Class<T> cl ) {
        return getInitializedManager().get( cl );
    }

    /**
     * Some operation like painting requires an initialized {@link ServerPluginManager}. It may not work in a client
     * application. This method just calls the getInitializedManager() to initialize it safely.
     */
    public static void initConditionally() {
        // ignore result, we are only interested in the side effect of the initialization
        getInitializedManager();
    }

    /**
     * Get an initialized ServerPluginManager. Even in client applications or in testcases the PluginManager is initialized to
     * search for plugin descriptions.
     * <p>
     * This may be expensive but must be done for a service as we do not know which is the first call.
     * </p>
     * <p>
     * To prevent multiple scans of the plugin, especially in web application when called concurrently by multiple user sessions,
     * the code is synchronized around the initialization of the manager.
     * </p>
     * 
     * @return the manager
     */
    private static ServerPluginManager getInitializedManager() {
        final ServerPluginManager serverPluginManager = ServerPluginManager.getInstance();
        if( serverPluginManager.getState() != ServerPluginManager.ServerPluginManagerState.INIT ) {
            // String literals are interned, so every piece of code synchronizing on this same
            // literal in the JVM shares this lock.
            synchronized( "[PDFC PLUGIN INFO] " ) {
                // The state is checked again under the lock, so a thread that waited does not
                // initialize a second time.
                if( serverPluginManager.getState() != ServerPluginManager.ServerPluginManagerState.INIT ) {
                    ServerPluginDescription core;
                    try {
                        // Failure to describe the core plugin aborts initialization with an
                        // IllegalStateException.
                        core = ServerPluginDescription.create( new PDFCCorePlugin(), null );
                    } catch( Exception e ) {
                        throw new IllegalStateException( "Could not create core plugin", e );
                    }
                    try {
                        // ReportPlugin is referenced only inside the inner class, so its
                        // resolution happens within this try block. If the class is absent, only
                        // this step is skipped.
                        new Runnable() {
                            @Override
                            public void run() {
                                serverPluginManager.addExtractedPlugin( ReportPlugin.class.getName() );
                            }
                        }.run();
                    } catch( Throwable t ) {
                        // is optional, and classes for plugin may not be in the dependencies
                    }
                    // The state check above keeps init from running more than once, unless the
                    // state leaves INIT again.
                    serverPluginManager.init( core );
                    // wait for some seconds until the common pool is quiescent
                    ForkJoinPool.commonPool().awaitQuiescence( 5, TimeUnit.SECONDS );
                }
            }
        }
        return serverPluginManager;
    }

    /**
     * This method allows the deactivation of plugins
     *
     * @param id which should be (de-)activated
     * @param active true activate it, false deactivate it
     */
    public static void activatePlugin( String id, boolean active ) {
        ConfigurationManager configurationManager = ConfigurationManager.getInstance();
        // The setting holds a JSON map from plugin ID to Boolean; a missing setting starts an
        // empty map.
        String json = configurationManager.getCurrent().get( ConfigKey.PLUGINS_ACTIVATED.getKey() );
        Map<String, Boolean> active_map = new HashMap<>();
        if( json != null ) {
            active_map = new Json().fromJson( json, Map.class );
        }
        Boolean old_val = active_map.get( id );
        // The configuration is written only on a change. For example, activating an ID already
        // stored as true writes nothing.
        if( old_val == null || active != old_val ) {
            active_map.put( id, active );
            configurationManager.getCurrent().put( ConfigKey.PLUGINS_ACTIVATED.getKey(), new Json().toJson( active_map ) );
        }
    }

    /**
     * allows minimal plugin set for use in api/other non webservice environments.
     */
    public static void setPluginFilterForAPI() {
        ServerPluginManager pm = ServerPluginManager.getInstance();
        // The filter only matters before init, so in any other state this call does nothing.
        if( pm.getState() == ServerPluginManager.ServerPluginManagerState.PRE_INIT
                || pm.getState() == ServerPluginManager.ServerPluginManagerState.RESET ) {
            setPluginFilterForAPI( pm );
        }

    }

    /**
     * allows minimal plugin set for use in api/other non webservice environments. Needs to be called before server plugin manager
     * init
     *
     * @param pm on which to reconfigure the plugin filter.
     */
    public static void setPluginFilterForAPI( ServerPluginManager pm ) {
        // Plugins whose ID fully matches the pattern are excluded, ignoring case. For example,
        // "authentication.ldap" and "webapi.core" are dropped, but "theme2" is kept. The escaped
        // dot keeps "webapixcore" as well.
        pm.setPluginFilter( pd -> !pd.getId().matches( "(?i)" +
                "remotegui" +
                "|webserver" +
                "|authentication.*" +
                "|.*setupwizard.*" +
                "|theme" +
                "|help" +
                "|webapi\\.core" +
                "|drive" +
                "|oauth.*" +
                "" ) );
    }

}

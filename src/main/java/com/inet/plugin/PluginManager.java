package com.inet.plugin;

import com.inet.logging.LogManager;
import com.inet.logging.Logger2;
import com.inet.i.resource.FileResource;
import com.inet.i.resource.Resource;
import com.inet.i.resource.StreamResource;
import com.inet.i.resource.ZipSource;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URLClassLoader;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;

import javax.annotation.Nonnull;

/**
 * The plugin manager searches a specific plugin directory for possible plugins. It checks the active plugins for
 * their required server version and for the existence of the plugins they depend on.
 */
public class PluginManager {

    /**
     * The order is PRE_INIT, then REGISTER during init, then INIT. reset() moves to RESET, and a
     * later init() calls restart, which returns to INIT.
     */
    public enum State {
        PRE_INIT, REGISTER, INIT, RESET
    }

    /**
     * All plugins in the plugin directory found on server start up.
     */
    private Map<String, PluginDescriptor> plugins = new HashMap<String, PluginDescriptor>();

    /**
     * filter, so that server add here ids to allow a plugin. Use
     * {@link #setAllowedPlugins(String...)} to init ids.
     */
    private Set<String> allowedIds;

    /**
     * list of all plugin ids that are active after {@link #checkPlugins()}
     */
    private Set<String> pluginIds = plugins.keySet();

    /**
     * extensions that are already registered
     */
    private final ConcurrentHashMap<Class<?>, List<?>> extensions = new ConcurrentHashMap<Class<?>, List<?>>();

    private State state = State.PRE_INIT;

    private Resource pluginDir = new FileResource("plugins");

    /**
     * -1 skips the server version check.
     */
    private int serverVersion = -1;
    
    private static PluginManager instance = null;

    /**
     * Create a PluginManager instance.
     */
    protected PluginManager() {
    }

    /**
     * Get the instance of the plugin manager.
     * 
     * @return the plugin manager instance
     */
    public static synchronized PluginManager getInstance() {
        if( instance == null) {
            instance = new PluginManager();
        }
        return instance;
    }
    
    /**
     * Sets the instance of the plugin manager. 
     */
    static synchronized void setInstance(PluginManager manager) {
        instance = manager;
    }
    
    /**
     * Add allowed plugin ids, normal complete list.
     * 
     * @param ids allowed plugin ids
     */
    public void setAllowedPlugins( final String... ids ) {
        // A null argument turns the filter off. An empty array instead allows no plugin, and
        // duplicate ids collapse.
        if( ids != null ) {
            allowedIds = new HashSet<String>();
            for( String id : ids ) {
                allowedIds.add( id );
            }
        } else {
            allowedIds = null;
        }
    }

    /**
     * Reset all active plugins and set the RESET state.
     */
    public void reset() {
        // Each plugin's failure is logged and the others still reset. The RESET state is set even
        // if some failed.
        if( pluginIds != null ) {
            for( String id : pluginIds ) {
                try {
                    plugins.get( id ).getEntryPoint().reset();
                } catch( Throwable t ) {
                    LogManager.getDefaultLogger().error( t );
                }
            }
        }
        this.state = state.RESET;
    }

    private void restart() {
        if( pluginIds != null ) {
            for( String id : pluginIds ) {
                try {
                    plugins.get( id ).getEntryPoint().restart();
                } catch( Throwable t ) {
                    LogManager.getDefaultLogger().error( t );
                }
            }
        }
        this.state = state.INIT;
    }

    /**
     * Add an extension
     * 
     * @param type type of extension
     * @param instance the instance of extensions
     * @param <T> the type of extension
     */
    public <T> void addExtension( Class<T> type, T instance ) {
        // Extensions may be added in PRE_INIT, REGISTER and RESET, but not in INIT.
        if( state == state.INIT ) {
            throw new IllegalStateException( state.toString() );
        }
        List<T> list = (List<T>)extensions.get( type );
        if( list == null ) {
            list = new ArrayList<T>();
            extensions.put( type, list );
        }
        list.add( instance );
        LogManager.getDefaultLogger().debug( "  - " + type.getName() + ": " + instance.getClass().getName() );
    }

    /**
     * Returns a set of all registered extension implementations for a given type.
     * 
     * @param type The type of extension
     * @param <T> the type of extension
     * @return A set of all registered extension instances for this type
     */
    public @Nonnull
    <T> List<T> getExtensions( @Nonnull Class<T> type ) {
        if( state != State.INIT ) {
            throw new IllegalStateException( state.toString() );
        }
        // A copy is returned, so changes by the caller do not affect the registered list.
        List<T> result = new ArrayList<T>();
        List<T> list = (List<T>)extensions.get( type );
        if( list != null ) {
            result.addAll( list );
        }
        LogManager.getDefaultLogger().debug( "get extensions for: " + type.getName() + " (" + result.size() + ')' );
        return result;
    }

    /**
     * Returns a unique extension implementations for a given type.
     * 
     * @param type The type of extension
     * @param <T> the type of extension
     * @return extension of type
     * @throws IllegalStateException if the instance count unequal to 1
     */
    public <T> T getExtension( Class<T> type ) throws IllegalStateException {
        if( state != State.INIT ) {
            throw new IllegalStateException( state.toString() );
        }
        List<?> list = extensions.get( type );
        // Exactly one registration is required, and none or several both throw with the count.
        if( list == null || list.size() != 1 ) {
            throw new IllegalStateException( "Instance count: " + (list == null ? 0 : list.size()) );
        }
        LogManager.getDefaultLogger().debug( "get extension for: " + type.getName() );
        return (T)list.get( 0 );
    }

    /**
     * Check the plugins. Generate the list of active plugins, load them, register their extensions and init them.
     * 
     * @param serverVersion the server version to sort out plugins that requires a higher server version. Can be -1 if
     *            the version should be ignored.
     * @param additionalPlugin not registered plugin, that is not part of the plugin directory. The current version is
     *            used but it can be null
     */
    public void init( int serverVersion, PluginDescriptor additionalPlugin ) {
        // Only the state change is synchronized. A second call during REGISTER returns at once,
        // before this call has finished registering. A call in RESET only restarts the current
        // plugins and does not scan the folder again.
        synchronized( this ) {
            switch( state ) {
                case REGISTER:
                    return;
                case RESET:
                    restart();
                    return;
                case INIT:
                    throw new IllegalStateException( state.toString() );
                default: // PRE_INIT
                    state = state.REGISTER;
                    break;
            }
        }
        Logger2 logger = LogManager.getDefaultLogger();
        logger.info( "Starting initialization of plugins" + (serverVersion >= 0 ? " with server version "
                + serverVersion : "") );
        // search for plugins
        this.serverVersion = serverVersion;
        plugins = searchFolder( pluginDir );
        if( additionalPlugin != null ) {
            plugins.put( additionalPlugin.getId(), additionalPlugin );
        }
        // pluginIds must be taken again after plugins is replaced, because it is a live view of
        // the map's keys. Removing an id from pluginIds also removes its descriptor from plugins,
        // and the checks below rely on that.
        pluginIds = plugins.keySet();

        checkInitConstraints();

        // sort out plugins that should not be used
        checkPlugins();
        resolvePackages();
        // load the available plugins
        loadAll();
        // register all extensions
        for( String pluginId : pluginIds ) {
            PluginDescriptor descriptor = plugins.get( pluginId );
            // if this code was executed each plugin should be loaded
            logger.info( "Registering extensions of '" + descriptor.getId() + "' (" + descriptor.getVersion() + ")" );
            // A register failure is rethrown and ends init. The state then stays REGISTER, so
            // later calls to init return immediately.
            try {
                descriptor.getEntryPoint().addListener( this );
            } catch( RuntimeException e ) {
                // catch and report on plugin level, instead just a stacktrace of the server
                reportFailure( descriptor, e );
                throw e;
            } catch( Error e ) {
                // catch and report on plugin level, instead just a stacktrace of the server
                reportFailure( descriptor, e );
                throw e;
            }
        }

        // INIT must be set before the plugins' init methods run. getExtensions and getExtension
        // reject every other state, and addExtension is closed from here on.
        state = state.INIT;

        // A separate map lets initInOrder remove entries as it goes without touching plugins,
        // where a removal would also drop the id from the active set.
        Map<String, PluginDescriptor> remainingPlugins = new HashMap<>();
        for( String pluginId : pluginIds ) {
            remainingPlugins.put( pluginId, plugins.get( pluginId ) );
        }
        initInOrder( new ArrayList<>( pluginIds ), remainingPlugins );

        LogManager.getDefaultLogger().info( "Finished initialization of plugins. "
                + (plugins.size() == 1 ? "1 plugin available." : plugins.size() + " plugins available.") );
    }

    private static void reportFailure( PluginDescriptor descriptor, Throwable e ) {
        Logger2 logger = LogManager.getDefaultLogger();
        logger.fatal( "Plugin '" + descriptor.getId() + "' (" + descriptor.getVersion() + ") failed with "
                + e.toString() + ".\nServer was stopped.\nPlease remove file "
                + (descriptor.getPluginSource() != null ? descriptor.getPluginSource().getAbsolutePath() : "")
                + " and try to restart the server." );
        logger.fatal( e );
    }

    /**
     * Each id is removed from remainingPlugins before its initAfter ids are handled. Every plugin
     * is therefore initialized at most once, and a cycle in initAfter ends instead of recursing
     * forever. Ids that are inactive or already initialized are skipped. An init failure is logged
     * and the remaining plugins still run.
     */
    private void initInOrder( List<String> toInit, Map<String, PluginDescriptor> remainingPlugins ) {
        if( toInit.size() == 0 ) {
            return;
        }
        for( String id : toInit ) {
            PluginDescriptor descriptor = remainingPlugins.remove( id );
            if( descriptor != null ) {
                // init the plugins that must be initialized first
                initInOrder( descriptor.getInitAfter(), remainingPlugins );
                Logger2 logger = LogManager.getDefaultLogger();
                try {
                    logger.debug( "Initializing '" + id + "'" );
                    descriptor.getEntryPoint().removeListener( this );
                } catch( Throwable e ) {
                    logger.fatal( "Init of plugin '" + descriptor.getId() + "' failed!" );
                    logger.fatal( e );
                }
            }
        }
    }

    /**
     * Logs warnings if any plugin initAfter property does not match a plugin that exists. 
     */
    private void checkInitConstraints() {
        // This runs only when a filter is set. It checks against all found plugins, before any are
        // rejected.
        if( allowedIds != null ) {
            Logger2 logger = LogManager.getDefaultLogger();
            logger.info( "Checking init constraints plugins" );
            Iterator<PluginDescriptor> iterator = plugins.values().iterator();
            while( iterator.hasNext() ) {
                PluginDescriptor descriptor = iterator.next();
                for( String id : descriptor.getInitAfter() ) {
                    if( !plugins.containsKey( id ) ) {
                        logger.warn( "Plugin requires to init '" + id
                                + "' first, but the referenced plugin is not registered." );
                    }
                }
            }
            logger.info( "Checking init constraints finished" );
        }
    }
    
    /**
     * Get the temp directory to cache all jars.
     * 
     * @return the directory, or null if it could not be created
     */
    protected File getTempDirectory() {
        File cacheDir = null;
        try {
            String tmp = System.getProperty( "java.io.tmpdir" );
            String name = System.getProperty( "user.name" );
            // Including the user name gives each user a separate cache directory.
            cacheDir = new File( new File( tmp ), "com.inet.plugin-" + name );
        } catch( SecurityException ex ) {
            // no access to the system properties
        }
        // mkdir creates only the last level, so the temp directory itself must already exist. If
        // the cache directory cannot be created the method returns null.
        if( cacheDir == null || !cacheDir.exists() ) {
            if( cacheDir != null ) {
                if( !cacheDir.mkdir() ) {
                    cacheDir = null;
                }
            }
        }
        Logger2 logger = LogManager.getDefaultLogger();
        if( cacheDir != null ) {
            logger.info( "Using temp directory for extracting jar cache: " + cacheDir.getAbsolutePath() );
            clearOldJarCache( cacheDir, true );
        } else {
            // This branch only finds the system temp directory through a throwaway file and clears
            // old jars there. The return value stays null.
            try {
                File file = File.createTempFile( "hdjarcache", ".txt" );
                File tempDir = null;
                if( file != null ) {
                    tempDir = file.getParentFile();
                    file.delete();
                }
                if( tempDir != null ) {
                    logger.info( "Using temp directory for extracting jar cache: "
                            + tempDir.getAbsolutePath() );
                    clearOldJarCache( tempDir, true );
                } else {
                    logger.info( "Using system temp directory for extracting jar cache." );
                }
            } catch( IOException ex ) {
                logger.info( "Using system temp directory for extracting jar cache, because of:" );
                logger.info( ex );
            }
        }
        return cacheDir;
    }
    
    /**
     * Open all resources as zip and search for a plugin.properties file inside the zip file. All plugins in that
     * resources are returned as Map, the key is the plugin id and the value the descriptor.
     * 
     * @param resources the resources that should be search
     * @return map of found plugins
     */
    protected Map<String, PluginDescriptor> findPlugins( Resource[] resources ) {
        Map<String, PluginDescriptor> plugins = new HashMap<>();
        File cacheDir = getTempDirectory();

        // Sorting by file name gives a fixed reading order, and this decides which duplicate wins
        // on equal versions. The caller's array is sorted in place.
        Arrays.sort( resources, new Comparator() {
            public int compareNames( Resource o1, Resource o2 ) {
                return o1.getName().compareTo( o2.getName() );
            }

            @Override
            public int compare( Object o1, Object o2 ) {
                return compareNames( (Resource)o1, (Resource)o2 );
            }
        } );

        for( Resource res : resources ) {

            // check if the file is a zip file
            if( res.getName().toLowerCase().endsWith( ".zip" ) ) {
                Logger2 logger = LogManager.getDefaultLogger();
                try {
                    ZipSource source = res.openZip();
                    ZipEntry plugins_properties = source.getEntry( "plugin.properties" );
                    // check if there is the plugin properties file
                    if( plugins_properties != null ) {
                        logger.info( "Found plugin file: " + source.getName() );
                        Properties prop = new Properties();
                        try {
                            prop.load( source.getInputStream( plugins_properties ) );
                            PluginDescriptor descriptor = new PluginDescriptor( prop, res, cacheDir );
                            PluginDescriptor old = plugins.put( descriptor.getId(), descriptor );
                            if( old != null ) {
                                logger.error( "Duplicate plugin ID: " + descriptor.getId() + " [" + old.getVersion() + ","
                                        + descriptor.getVersion() + "]" );
                                ClassLoader cl1 = old.getClassLoader();
                                ClassLoader cl2 = descriptor.getClassLoader();
                                if( cl1 instanceof URLClassLoader && cl2 instanceof URLClassLoader ) {
                                    logger.error( "\t" + ((URLClassLoader)cl1).getURLs()[0] );
                                    logger.error( "\t" + ((URLClassLoader)cl2).getURLs()[0] );
                                }
                                // The higher version is kept. On equal versions the descriptor
                                // read later, from the file name that sorts higher, replaces the
                                // earlier one. Example: a.zip and b.zip both at version 3 keep
                                // b.zip.
                                if( old.getVersion() > descriptor.getVersion() ) {
                                    // keep the most recent version
                                    plugins.put( descriptor.getId(), old );
                                }
                            }
                        } catch( Throwable t ) {
                            logger.error( t );
                        }
                    }
                    source.close();
                } catch( IOException e ) {
                    logger.error( e );
                }
            }
        }
        return plugins;
    }

    /**
     * Remove old jar files from the cache. Only jar files that are not locked are deleted.
     * 
     * @param cacheDir cached directory
     * @param checkTime in addition to the check that the file is not locked check the modify time of the file.
     */
    private static void clearOldJarCache( File cacheDir, final boolean checkTime ) {
        if( cacheDir == null || !cacheDir.canRead() ) {
            return;
        }
        File[] jarFiles = cacheDir.listFiles( new FileFilter() {
            @Override
            public boolean accept( File file ) {
                if( file == null ) {
                    return false;
                }
                if( file.isDirectory() ) {
                    return false;
                }
                if( !file.getName().toLowerCase().endsWith( ".jar" ) ) {
                    return false;
                }
                return true;
            }
        } );
        // files older than one week
        long oldestJarFileAllowed = System.currentTimeMillis() - 24 * 60 * 60 * 7 * 1000;
        if( jarFiles != null && jarFiles.length > 0 ) {
            LogManager.getDefaultLogger().info( "Clearing old jar cache." );
            for( File jar : jarFiles ) {
                try {
                    if( !checkTime || jar.lastModified() < oldestJarFileAllowed ) {
                        // check if the file is not locked
                        final RandomAccessFile raf = new RandomAccessFile( jar, "rw" );
                        final FileChannel ch = raf.getChannel();
                        FileLock lock = null;
                        try {
                            lock = ch.tryLock();
                        } catch( final OverlappingFileLockException e ) {
                            // already locked
                        }
                        // Closing the channel releases the lock before the delete.
                        ch.close();
                        if( lock != null ) {
                            jar.delete();
                        }
                    }
                } catch( Exception ex ) {
                    // ignore all exceptions
                }
            }
        }
    }

    /**
     * Search the given folder for plugins. Only files with ending 'zip' will be read. And if the file includes the
     * special plugin.properties file the file is a plugin. The other content will not be used.
     * 
     * @param folder the folder to search
     * @return List of all plugins in the plugin folder.
     */
    protected Map<String, PluginDescriptor> searchFolder( Resource folder ) {
        Logger2 logger = LogManager.getDefaultLogger();
        logger.info( "Searching for plugins in folder '" + folder.getName() + "'" );

        if( !folder.isDirectory() ) {
            logger.debug( "plugin directory not found! " + folder.getAbsolutePath() );
            return new HashMap<>();
        }
        Resource[] resources = folder.listResources();
        return findPlugins( resources );
    }

    /**
     * Check which plugins should be rejected. This method must be called before the entry point classes of the plugins
     * is loaded.
     */
    void checkPlugins() {
        boolean removed;
        Logger2 logger = LogManager.getDefaultLogger();

        // A null filter allows every plugin. A filter with no ids rejects all of them.
        if( allowedIds != null ) {
            logger.info( "Checking allowed plugins" );
            do {
                removed = false;
                Iterator<String> iterator = pluginIds.iterator();
                while( iterator.hasNext() ) {
                    String id = iterator.next();
                    if( !allowedIds.contains( id ) ) {
                        logger.info( "Plugin '" + id + "' can not be used due to being allowed." );
                        iterator.remove();
                        removed = true;
                        break;
                    }
                }
            } while( removed );
            logger.info( "Allowed check finished" );
        }

        // The field set by init is used, so -1 skips this check. That includes the repeat run from
        // loadAll.
        if( serverVersion >= 0 ) {
            logger.info( "Checking required server version of plugins" );
            do {
                removed = false;
                // pluginIds.remove changes the map that this entry iterator walks, so the loop
                // must break at once and start a new pass. Continuing the same iteration would
                // throw ConcurrentModificationException.
                Iterator<Map.Entry<String, PluginDescriptor>> iterator = plugins.entrySet().iterator();
                while( iterator.hasNext() ) {
                    Map.Entry<String, PluginDescriptor> entry = iterator.next();
                    int requiredVersion = entry.getValue().getRequiredServerVersion();
                    // A negative required version never rejects a plugin.
                    if( requiredVersion >= 0 && requiredVersion > serverVersion ) {
                        logger.error( "Plugin '" + entry.getKey()
                                + "' can not be used since it requires at leaste server version " + requiredVersion );
                        pluginIds.remove( entry.getKey() );
                        removed = true;
                        break;
                    }
                }
            } while( removed );
            logger.info( "Allowed check finished" );
        }

        logger.info( "Checking plugin dependencies" );
        // Removing one plugin can leave another without a dependency, so passes repeat until one
        // removes nothing. Example: if C needs B, B needs A and A is missing, B drops in one pass
        // and C in the next.
        do {
            removed = false;
            Iterator<String> pluginIter = pluginIds.iterator();
            while( pluginIter.hasNext() ) {
                String id = pluginIter.next();
                PluginDescriptor descriptor = plugins.get( id );

                for( String dep : descriptor.getDependencies() ) {
                    if( !pluginIds.contains( dep ) ) {
                        logger.error( "Plugin '" + descriptor.getId() + "' can not be used due to missing dependency: '"
                                + dep + "'!" );
                        removed = true;
                        pluginIter.remove();
                        break;
                    }
                }
            }
        } while( removed );
        logger.info( "Dependencies check finished" );
    }

    /**
     * This must run after checkPlugins. Only then is every mandatory dependency of an active
     * plugin still in plugins, so plugins.get in addPackages returns non-null for it. Only missing
     * optional dependencies are skipped.
     */
    void resolvePackages() {
        for( String pluginId : pluginIds ) {
            PluginDescriptor descriptor = plugins.get( pluginId );
            addPackages( descriptor, descriptor.getDependencies(), false );
            addPackages( descriptor, descriptor.getOptionalDependencies(), true );
        }
    }

    private void addPackages( PluginDescriptor descriptor, ArrayList<String> dependencies, boolean optional ) {
        for( String requiredId : dependencies ) {
            PluginDescriptor requiredPlugin = plugins.get( requiredId );
            if( optional && requiredPlugin == null ) {
                continue;
            }

            String[] pkgs = requiredPlugin.getPackages();
            if( pkgs == null || pkgs.length == 0 ) {
                LogManager.getDefaultLogger().warn( "Plugin '" + descriptor.getId() + "' depends on '" + requiredId
                        + "' which provides no packages" );
                continue;
            }

            for( String pkg : pkgs ) {
                if( pkg.trim().length() > 0 ) {
                    descriptor.setPackageClassLoader( pkg, requiredPlugin.getClassLoader() );
                }
            }
        }
    }

    void loadAll() {
        boolean errors = false;
        Logger2 logger = LogManager.getDefaultLogger();
        Iterator<String> iterator = pluginIds.iterator();
        while( iterator.hasNext() ) {
            String id = iterator.next();
            PluginDescriptor descriptor = plugins.get( id );
            logger.info( "Load plugin '" + descriptor.getId() + "' (" + descriptor.getVersion() + ")" );
            try {
                descriptor.loadEntryPoint();
            } catch( Throwable t ) {
                logger.info( "Plugin '" + descriptor.getId() + "' (" + descriptor.getVersion() + ") loading failed." );
                logger.error( t );
                iterator.remove();
                errors = true;
            }
        }
        // A plugin whose entry point failed to load is dropped. The checks run again so that
        // plugins depending on it are dropped too.
        if( errors ) {
            checkPlugins();
        }
    }

    /**
     * get resource by plugin id
     * 
     * @param id The plugin id
     * @param resource The path to the resource.
     * @return the resource or null
     * @throws IOException if the plugin file can not be read
     */
    public Resource getResource( String id, String resource ) throws IOException {
        PluginDescriptor plugin = plugins.get( id );
        if( plugin == null ) {
            return null;
        }
        final Resource source = plugin.getPluginSource();
        final ZipSource res = source.openZip();
        InputStream input;
        long lastModified;
        ZipEntry entry = null;
        try {
            entry = res.getEntry( resource );
            // When the entry is missing, the plugin's class loader is tried. Class names are
            // excluded, compared without case, so they return null instead.
            if( entry == null ) {
                if( resource.toUpperCase().endsWith( ".CLASS" ) ) {
                    return null;
                }
                input = plugin.getClassLoader().getResourceAsStream( resource );
                if( input == null ) {
                    return null;
                }
                lastModified = source.lastModified();
            } else {
                // When an entry is found, the zip source is owned by the returned stream and
                // closed by its close method. Every other path closes it in the finally block.
                final InputStream inputStream = res.getInputStream( entry );
                // closing the stream also closes the zip source
                input = new InputStream() {

                    @Override
                    public int read( byte[] b ) throws IOException {
                        return inputStream.read( b );
                    }

                    @Override
                    public synchronized void reset() throws IOException {
                        inputStream.reset();
                    }

                    @Override
                    public synchronized void mark( int readlimit ) {
                        inputStream.mark( readlimit );
                    }

                    @Override
                    public boolean markSupported() {
                        return inputStream.markSupported();
                    }

                    @Override
                    public long skip( long n ) throws IOException {
                        return inputStream.skip( n );
                    }

                    @Override
                    public int available() throws IOException {
                        return inputStream.available();
                    }

                    @Override
                    public void close() throws IOException {
                        inputStream.close();
                        res.close();
                    }

                    @Override
                    public int read( byte[] b, int off, int len ) throws IOException {
                        return inputStream.read( b, off, len );
                    }

                    @Override
                    public int read() throws IOException {
                        return inputStream.read();
                    }

                };
                // The time of the zip entry is used here. The fallback path uses the modification
                // time of the whole plugin file.
                lastModified = entry.getTime();
            }
        } finally {
            // A null entry covers both early null returns and the class loader fallback, so the
            // source is closed on all of those paths.
            if( entry == null ) {
                res.close();
            }
        }
        return new StreamResource( resource, lastModified, input );
    }

    /**
     * Returns if a given plugin id is active.
     * 
     * @param id The plugin id to check
     * @return <code>true</code> if active (available for the server), <code>false</code> otherwise
     */
    public boolean isActive( String id ) {
        return pluginIds.contains( id );
    }

    /**
     * Returns a list of all active plugin Ids.
     * 
     * @return An array of all active plugin Ids
     */
    public String[] getActiveIds() {
        return pluginIds.toArray( new String[pluginIds.size()] );
    }

    /**
     * Returns a list of all Ids of plugins found.
     * 
     * @return An array of all found plugin Ids
     */
    public String[] getAllIds() {
        // The plugins map loses rejected ids through the pluginIds view. After init this returns
        // the same ids as getActiveIds.
        return plugins.keySet().toArray( new String[plugins.size()] );
    }

    /**
     * Sets the plugin directory from a file path.
     * 
     * @param pluginDir the directory path
     */
    public void setPluginDir( String pluginDir ) {
        setPluginDir( new FileResource( pluginDir ) );
    }

    /**
     * Sets the plugin directory from the resource
     * @param pluginDir the directory
     */
    public void setPluginDir( final Resource pluginDir ) {
        // The new directory is read only by an init call from PRE_INIT. From RESET the plugins are
        // restarted without scanning again.
        if( state == State.INIT ) {
            throw new IllegalStateException( "setPluginDir is only allowed before INIT state" );
        }
        this.pluginDir = pluginDir;
    }

    /**
     * Gives the current state of the PluginManager.
     * 
     * @return The state of the PluginManager
     */
    public State getState() {
        return state;
    }

    /**
     * Gives the PluginDescriptor for a plugin id.
     * 
     * @param id The plugin id
     * @return <code>null</code> if the id is not found, the descriptor otherwise
     */
    public PluginDescriptor getPlugin( String id ) {
        // Plugins that were rejected are gone from the map, so their ids also return null.
        return plugins.get( id );
    }
}

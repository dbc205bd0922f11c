package com.inet.report.config.datasource;

import com.inet.lib.layout2.PreferencesAccess;
import com.inet.report.config.datasource.dialog.DataSourceConfigDialog;
import com.inet.report.config.datasource.dialog.DataSourceManagerDialog;
import com.inet.report.config.datasource.dialog.StoreChoiceDialog;
import com.inet.report.ArgumentExceptions;
import com.inet.report.ReportHelper;
import com.inet.report.ReportException2;
import com.inet.servlet.filter.RequestContext;

import java.awt.Dialog;
import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.servlet.http.HttpSession;

/**
 * Management class that holds and manages instances of DataSourceConfiguration.
 * Furthermore it features UI to edit, create and chose DataSourceConfigurations.
 */
public class DataSourceConfigurationManager {

    /**
     * The listener list is created lazily by addListener, so every notification loop checks for
     * null first. Listeners are called in the order they were added.
     */
    private static ArrayList<DataSourceListener> listeners;

    /**
     * Preference scope for system wide settings.
     *
     * @see #SCOPE_COMBINED
     */
    public final static int SCOPE_SYSTEM = 1;

    /**
     * Preference scope for user settings.
     *
     * @see #SCOPE_COMBINED
     */
    public final static int SCOPE_USER = 2;

    /**
     * Combined scope that holds both the user and the system scope.
     * User data sources will overwrite system data sources of the same name.
     */
    public final static int SCOPE_COMBINED = 3;

    /**
     * Property scope for application settings.
     */
    public final static int SCOPE_APPLICATION = 4;

    /**
     * Property scope for user session settings.
     */
    public final static int SCOPE_USER_SESSION = 6;

    /**
     * Map with dataSource config names (String) as key and DataSourceConfig as value.
     */
    private static volatile HashMap<String, DataSourceConfig> systemScopeMap, userScopeMap, combinedScopeMap = new HashMap<>(),
                                                     applicationScopeMap;

    /**
     * Preferences path under which all data sources are stored, one child node per configuration
     * name. The same string is the HttpSession attribute key for the session scope maps.
     */
    private final static String storageKey = PreferencesAccess.getPackagePath( DataSourceConfigurationManager.class );

    /**
     * Longs holding the last modification times of the system and user preference store.
     */
    private static long[] lastTimestamps = new long[2];

    /**
     * Longs holding the last check time of the system and user preference store.
     */
    private static long[] lastCheckTimes = new long[2];

    /**
     *
     * Current instance.
     */
    private static DataSourceConfigurationManager instance = new DataSourceConfigurationManager();

    /**
     * Creates the state of the DataSourceConfigurationManager.
     */
    private DataSourceConfigurationManager() {
        // empty
    }

    static {
        // initialize maps for available scopes and immediately collect the current preferences
        applicationScopeMap = new HashMap<>();
        // This block runs after all static field initializers above it, so lastCheckTimes,
        // lastTimestamps, combinedScopeMap and applicationScopeMap already exist.
        // applicationScopeMap must be non-null before this call because updateCombinedMap copies
        // it. Moving this block above those declarations would fail with a NullPointerException
        // during class initialization.
        refreshScope( SCOPE_COMBINED );
    }

    /**
     * Retrieve the class internal map that hold the requested scope.
     *
     * @see #refreshScope(int)
     *
     * @param preferenceScope Scope for the returned map.
     * @return The map that hold any DataSourceConfig from the requested scope.
     * @throws IllegalArgumentException if preferenceScope is invalid.
     * @throws IllegalStateException if no HttpSession is available
     *
     */
    private static HashMap<String, DataSourceConfig> getScopeMap( int preferenceScope ) {
        // Reloads the system or user store at most every 30 seconds. The application and session
        // scopes are never reloaded here.
        refreshScope( preferenceScope );

        switch( preferenceScope ) {
            case SCOPE_USER:
                return userScopeMap;
            case SCOPE_SYSTEM:
                return systemScopeMap;
            case SCOPE_COMBINED:
                // Both the servlet API lookup and the session attribute access are guarded. A
                // plain desktop application without the servlet classes falls through to
                // combinedScopeMap.
                try {
                    HttpSession session = RequestContext.getSession();
                    if( session != null ) {
                        HashMap<String, DataSourceConfig> tempMap = null;
                        try {
                            // in case of a running servlet fetch config properties from session object
                            tempMap = (HashMap)session.getAttribute( storageKey );
                        } catch( IllegalStateException e ) {
                            if( ReportHelper.isDebug() ) {
                                ReportHelper.debug( "Can't use session datasources: " + e.getMessage() );
                            }
                        }
                        if( tempMap != null && tempMap.size() > 0 ) {
                            // Session entries override same-named combined entries in a fresh
                            // copy, so they never leak into the shared combinedScopeMap. Without
                            // session entries the shared map itself is returned, and changes made
                            // to it by a caller affect every other caller.
                            HashMap<String, DataSourceConfig> tempMapCombined = new HashMap<>( combinedScopeMap );
                            tempMapCombined.putAll( tempMap );
                            return tempMapCombined;
                        }
                    }
                } catch( NoClassDefFoundError e ) {
                    // nothing special, just not a servlet based application.
                }
                return combinedScopeMap;
            case SCOPE_APPLICATION:
                return applicationScopeMap;
            case SCOPE_USER_SESSION:
                try {
                    HttpSession session = RequestContext.getSession();
                    if( session == null ) {
                        throw new IllegalStateException( "No HttpSession avialable. You use the scope USER_SESSION outside of a servlet call." );
                    }
                    // The session map lives as a session attribute under storageKey. It is created
                    // on first access, so even a read such as canRead or canWrite for this scope
                    // leaves an empty map in the session.
                    HashMap<String, DataSourceConfig> tempMap = (HashMap)session.getAttribute( storageKey );
                    if( tempMap == null ) {
                        // initialize session if it does not exist
                        tempMap = new HashMap<>();
                        session.setAttribute( storageKey, tempMap );
                    }
                    return tempMap;
                } catch( NoClassDefFoundError e ) {
                    // not a servlet based app
                    throw new IllegalStateException( "No HttpSession avialable. You use the scope USER_SESSION outside of a servlet call." );
                }
            default:
                throw new IllegalArgumentException( "Invalid value for scope: " + preferenceScope );
        }
    }

    /**
     * Create a unique name for a new data source configuration.
     *
     * @param configurationName Name to create a valid name for.
     * @param preferenceScope Scope in that the name should be valid.
     * @return Unique name for a configuration in the given scope created from configurationName.
     */
    public static String makeUniqueName( String configurationName, int preferenceScope ) {
        // A null name fails here with a NullPointerException. Names are capped at 80 characters
        // before trimming, so the result can be shorter than 80.
        String uniqueName = configurationName;
        if( uniqueName.length() > 80 ) {
            uniqueName = uniqueName.substring( 0, 80 );
        }
        uniqueName = uniqueName.trim();

        int i = 1;
        String uniqueName_final = uniqueName;
        // Appends " (1)", " (2)", and so on until the name is free. For example, if "Sales" and
        // "Sales (1)" exist, the result is "Sales (2)".
        while( getConfiguration( uniqueName_final, preferenceScope ) != null ) {
            String numAppend = " (" + i + ")";
            // Keeps the total at 80 characters or fewer. For an 80-character base with suffix "
            // (1)" (4 characters), the base is cut to 76. The shortened base is kept for later
            // rounds, so it only shrinks further when the suffix grows, for example to " (10)".
            if( uniqueName.length() + numAppend.length() > 80 ) {
                uniqueName = uniqueName.substring( 0, 80 - numAppend.length() );
            }
            uniqueName_final = uniqueName + numAppend;
            i++;
        }
        return uniqueName_final;
    }

    /**
     * Collect all DataSourceConfiguration names that are available.
     *
     * @return String[] containing all names of DataSourceConfigurations
     */
    public static String[] getAllNames() {
        return getInstance().collectNames( SCOPE_COMBINED );
    }

    /**
     * Returns all DataSourceConfiguration names available in the requested scope.
     *
     * @param preferenceScope Requested scope to return the names for.
     * @return DataSourceConfiguration names in the requested scope.
     */
    public static String[] getNames( int preferenceScope ) {
        return getInstance().collectNames( preferenceScope );
    }

    /**
     * Returns all DataSourceConfiguration names available in the requested scope.
     *
     * @param preferenceScope Requested scope to return the names for.
     * @return DataSourceConfiguration names in the requested scope.
     */
    String[] collectNames( int preferenceScope ) {
        HashMap<String, DataSourceConfig> map = getScopeMap( preferenceScope );
        String[] ret = new String[map.size()];
        // Name order follows HashMap iteration order and is not sorted.
        map.keySet().toArray( ret );
        return ret;
    }

    /**
     * Returns all DataSourceConfiguration instances available in the requested scope.
     *
     * @param preferenceScope scope to return the DataSources for.
     * @return DataSourceConfiguration instances in the requested scope.
     */
    public static DataSourceConfig[] getConfigurations( int preferenceScope ) {
        Collection<DataSourceConfig> dcs = getScopeMap( preferenceScope ).values();
        DataSourceConfig[] ret = new DataSourceConfig[dcs.size()];
        dcs.toArray( ret );
        return ret;
    }

    /**
     * Receive the DataSourceConfiguration with the given name in the requested scope.
     *
     * @param configurationName Name to search for.
     * @param preferenceScope scope to search in.
     * @return DataSourceConfiguration with the given name in the requested scope, or null if
     * there is no DataSourceConfiguration with the given name in the requested scope.
     */
    public static DataSourceConfig getConfiguration( String configurationName, int preferenceScope ) {
        // The lookup is exact and case-sensitive. A null name finds nothing, because the values
        // put in these maps are never null.
        return getScopeMap( preferenceScope ).get( configurationName );
    }

    /**
     * Check if a Datasource with the given name exists.
     *
     * @param configName name of the Datasource to check.
     * @return boolean indicating if a Datasource with the given name exists.
     */
    public static boolean exists( String configName ) {
        return hasConfiguration( configName, SCOPE_COMBINED );
    }

    /**
     * Returns true if the given scope is writable.
     *
     * @param preferenceScope requested scope to be writable
     * @return true if the given scope is writable.
     * @throws IllegalArgumentException if the given scope is invalid
     */
    public static boolean canWrite( int preferenceScope ) {
        return canWriteNode( preferenceScope, storageKey );
    }

    /**
     * Checks if a specific node is writable in the requested scope.
     *
     * @param preferenceScope requested scope
     * @param nodeName requested node
     * @return boolean indicating if the requested node is writable in the requested scope.
     * @throws IllegalArgumentException if preferenceScope is invalid.
     */
    private static boolean canWriteNode( int preferenceScope, String nodeName ) {
        // The combined scope is a merged view and is never written directly. The application scope
        // is always writable because it exists only in memory.
        switch( preferenceScope ) {
            case SCOPE_SYSTEM:
                return PreferencesAccess.isSystemWritable( nodeName );
            case SCOPE_USER:
                return PreferencesAccess.isUserWritable( nodeName );
            case SCOPE_COMBINED:
                return false;
            case SCOPE_APPLICATION:
                return true;
            case SCOPE_USER_SESSION:
                try {
                    return (getScopeMap( preferenceScope ) != null);
                } catch( IllegalStateException e ) {
                    return false;
                }
            default:
                throw new IllegalArgumentException( "Invalid value for scope: " + preferenceScope );
        }
    }

    /**
     * Returns true if the given scope is readable.
     *
     * @see #SCOPE_COMBINED
     * @see #SCOPE_SYSTEM
     * @see #SCOPE_USER
     *
     * @param preferenceScope requestet scope to be readable
     * @return true if the given scope is readable.
     * @throws IllegalArgumentException if the given scope is invalid
     */
    public static boolean canRead( int preferenceScope ) {
        switch( preferenceScope ) {
            case SCOPE_SYSTEM:
                return PreferencesAccess.isSystemReadable( storageKey );
            case SCOPE_USER:
                return PreferencesAccess.isUserReadable( storageKey );
            case SCOPE_COMBINED:
                // Combined is readable only if both the system store and the user store are
                // readable.
                return PreferencesAccess.isSystemReadable( storageKey ) && PreferencesAccess.isUserReadable( storageKey );
            case SCOPE_APPLICATION:
                return true;
            case SCOPE_USER_SESSION:
                try {
                    return (getScopeMap( preferenceScope ) != null);
                } catch( IllegalStateException e ) {
                    return false;
                }

            default:
                throw new IllegalArgumentException( "Invalid value for scope: " + preferenceScope );
        }
    }

    /**
     * Check whether a configuration with the given name exists in the requested scope.
     *
     * @param configurationName name to search for.
     * @param preferenceScope scope to search in.
     * @return boolean indicating whether a configuration with the given name exists in the
     * requested scope.
     */
    public static boolean hasConfiguration( String configurationName, int preferenceScope ) {
        return getConfiguration( configurationName, preferenceScope ) != null;
    }

    /**
     * Saves the given array of DataSourceConfigurations to the given scope. Existing
     * configurations are never overwritten.
     *
     * @param configurations configurations to be saved in the given scope.
     * @param preferenceScope the taregt scope for the given DataSourceConfigurations.
     * @param keepExisting if true, configurations whose name already exists are skipped, otherwise
     * they are saved under a unique name.
     * @throws SecurityException if the target preferences store does not allow changes.
     */
    private static void saveAll( DataSourceConfig[] configurations, int preferenceScope, boolean keepExisting )
                        throws SecurityException {
        // The caller's array is modified in place: an entry whose name is taken is replaced by its
        // renamed copy. Skipped entries trigger no listener call.
        for( int i = 0; i < configurations.length; i++ ) {
            if( hasConfiguration( configurations[i].getConfigurationName(), preferenceScope ) ) {
                if( keepExisting ) {
                    continue;
                }
                DataSourceConfig newDSC = new DataSourceConfig( makeUniqueName( configurations[i].getConfigurationName(),
                        preferenceScope ) );
                newDSC.setProperties( configurations[i].getProperties() );
                configurations[i] = newDSC;
            }
            save( configurations[i], preferenceScope );
            if( listeners != null ) {
                for( int j = 0; j < listeners.size(); j++ ) {
                    DataSourceListener dsl = listeners.get( j );
                    dsl.onSaved( configurations[i] );
                }
            }
        }
    }

    /**
     * Save the given DataSourceConfiguration into the given scope. An existing DataSource with the
     * same name will be overwritten.
     *
     * @param dsc the DataSourceConfig to save in the preferences store.
     * @param preferenceScope the scope to save the DataSourceConfig be saved in.
     * @throws SecurityException if the preferences node for the given data source configuration is
     * write protected.
     */
    @Deprecated
    public static void save( DataSourceConfig dsc, int preferenceScope ) throws SecurityException {
        // Unlike createConfiguration, this method never notifies listeners. Callers that add a new
        // configuration must fire configurationAdded themselves, as saveAll does.
        if( dsc == null ) {
            throw new NullPointerException( "[DataSourceConfigurationManager - saveDataSourceConfiguration(DataSourceConfiguration, int)] "
                    + "Parameter 'dsc' must not bo null" );
        }
        if( preferenceScope == SCOPE_COMBINED ) {
            throw new IllegalArgumentException( "Invalid value for parameter 'preferenceScope'" );
        }
        // check if node is writable (full path: e.g. /com/inet/dataSources/myDS)
        if( !canWrite( preferenceScope ) || !canWriteNode( preferenceScope, storageKey + "/" + dsc.getConfigurationName() ) ) {
            throw new SecurityException( "Preferences node for data source '" + dsc.getConfigurationName() + "' was write protected!" );
        }

        // the config is inserted in the map at the end of this method if it is not contained yet
        HashMap<String, DataSourceConfig> scopeMap = getScopeMap( preferenceScope );

        // Returns null for the application and session scopes. Those configurations exist only in
        // scopeMap and are never persisted.
        Preferences prefRoot = getPreferences( preferenceScope, true );
        if( prefRoot != null ) {
            Preferences prefs = prefRoot.node( dsc.getConfigurationName() );
            Properties prop = dsc.getProperties();
            boolean allowPasswordSave = dsc.isSavePassword();
            Enumeration<?> enu = prop.keys();
            while( enu.hasMoreElements() ) {
                String key = (String)enu.nextElement();
                String value = prop.getProperty( key );
                // The password key is matched case-sensitively here. If saving passwords is off,
                // any stored password is deleted from the node rather than just left unwritten.
                if( key.equals( "password" ) ) {
                    if( !allowPasswordSave ) {
                        prefs.remove( key );
                        continue;
                    }
                    value = ReportHelper.unwrapString( value );
                }
                // Empty keys are never written to the node.
                if( key.length() > 0 ) {
                    prefs.put( key, value );
                }
            }

            // set timestamp
            prefRoot.put( "timestamp", String.valueOf( System.currentTimeMillis() ) );
            try {
                prefRoot.flush();
            } catch( BackingStoreException e ) {
                if( ReportHelper.isError() )
                    ReportHelper.error( "[DataSourceConfigurationManager] save configuration failed" );
            }
        }
        // Avoids replacing an entry when the same config object is already present in the map.
        if( !scopeMap.containsValue( dsc ) ) {
            scopeMap.put( dsc.getConfigurationName(), dsc );
        }
        // only update combined map if a modification is done
        updateCombinedMap();
    }

    /**
     * Create and save an empty DataSourceConfiguration in the given scope with the given name.
     *
     * @param configurationName name of the newly created DataSourceConfiguration.
     * @param preferenceScope scope the new DataSourceConfiguration should be saved to.
     * @return DataSourceConfiguration with the given configurationName in the given scope.
     * @throws SecurityException if the Preferences node for the DataSourceConfigurationImpl is
     * write protected.
     * @throws NullPointerException if the given String is null.
     * @throws IllegalArgumentException if the given String is empty or the given scope is
     * invalid.
     */
    public static DataSourceConfig createConfiguration( String configurationName, int preferenceScope )
                        throws SecurityException {
        if( configurationName == null ) {
            throw new NullPointerException( "[DataSourceConfigurationManager - createDataSourceConfiguration(String, int)] " + "The parameter 'configurationName' must not be  null." );
        }
        configurationName = configurationName.trim();
        if( configurationName.length() == 0 ) {
            throw new IllegalArgumentException( "[DataSourceConfigurationManager - createDataSourceConfiguration(String, int)] "
                    + "The parameter 'configurationName' must not be empty." );
        }
        if( preferenceScope == SCOPE_COMBINED ) {
            throw new IllegalArgumentException( "[DataSourceConfigurationManager - createDataSourceConfiguration(String, int)] "
                    + "Invalid value for parameter 'preferenceScope'" );
        }
        // Callers may receive a configuration whose name differs from the one requested, for
        // example "Sales (1)" instead of "Sales".
        if( getConfiguration( configurationName, preferenceScope ) != null ) {
            configurationName = makeUniqueName( configurationName, preferenceScope );
        }
        DataSourceConfig dc = new DataSourceConfig( configurationName );
        save( dc, preferenceScope );
        if( listeners != null ) {
            for( int j = 0; j < listeners.size(); j++ ) {
                DataSourceListener dsl = listeners.get( j );
                dsl.onSaved( dc );
            }
        }
        return dc;
    }

    /**
     * Remove one or more DataSourceConfigurations from the given scope.
     *
     * @param dcs configurations to remove
     * @param preferenceScope scope to remove the given configurations from.
     */
    public static void removeAll( DataSourceConfig[] dcs, int preferenceScope ) {
        for( int i = 0; i < dcs.length; i++ ) {
            remove( dcs[i].getConfigurationName(), preferenceScope );
        }

    }

    /**
     * Removes the DataSourceConfig with the given name from the requested scope. An exception will
     * be thrown if the Preferences system is not writable.
     *
     * @param configurationName name of teh DataSourceConfiguration to remove
     * @param preferenceScope scope to remove the named DataSourceConfiguration.
     */
    public static void remove( String configurationName, int preferenceScope ) {
        if( configurationName == null || configurationName.length() == 0 ) {
            throw new IllegalArgumentException( "[DataSourceConfigurationManager - " + "removeDatasourceConfiguration(String, int)] " + "The parameter 'configurationName' " + "must not be empty or null" );
        }
        // An unknown name returns quietly, before the scope is validated. So the combined scope
        // only throws here when the name exists.
        DataSourceConfig dc = getConfiguration( configurationName, preferenceScope );
        if( dc == null ) {
            return;
        }
        if( preferenceScope == SCOPE_COMBINED ) {
            throw new IllegalArgumentException( "Invalid value for parameter 'preferenceScope'" );
        }
        // check if node is writable (full path: e.g. /com/inet/dataSources/myDS)
        if( !canWrite( preferenceScope ) || !canWriteNode( preferenceScope, storageKey + "/" + dc.getConfigurationName() ) ) {
            throw new SecurityException( "Preferences node for data source '" + dc.getConfigurationName() + "' was write protected!" );
        }

        HashMap<String, DataSourceConfig> scopeMap = getScopeMap( preferenceScope );

        Preferences prefRoot = getPreferences( preferenceScope, true );
        if( ReportHelper.isDebug() ) {
            ReportHelper.debug( "[DataSourceConfigurationManager] remove configuration \"" + configurationName + "\"" );
        }
        if( prefRoot != null ) {
            try {
                // The node is removed and the timestamp is bumped in one flush. If the flush
                // fails, the error is only logged and the in-memory map is still updated below.
                prefRoot.node( dc.getConfigurationName() ).removeNode();
                prefRoot.put( "timestamp", String.valueOf( System.currentTimeMillis() ) );
                prefRoot.flush();
            } catch( BackingStoreException e ) {
                if( ReportHelper.isError() )
                    ReportHelper.error( "[DataSourceConfigurationManager] remove configuration failed" );
            }
        }
        scopeMap.remove( dc.getConfigurationName() );
        // only update combined map if a modification is done
        updateCombinedMap();
        if( listeners != null ) {
            for( int i = 0; i < listeners.size(); i++ ) {
                if( listeners.get( i ) != null ) {
                    listeners.get( i ).onDeleted( dc );
                }
            }
        }
    }

    /**
     * Imports DataSourceConfiguration objects in an XML DataSouce file. If the preference store
     * already has DataSourceConfiguration objects with the same name, the existing objects are
     * overwritten.
     *
     * @param preferenceScope preference scope (e.g. System scope) in which the DataSource
     * configurations shall be saved
     * @param inputFile XML file which shall be imported
     * @throws ReportException2 if a error occurs during import
     * @throws SecurityException if the preferences node for one dsc is write protected.
     */
    public static void importFile( int preferenceScope, File inputFile ) throws ReportException2, SecurityException {
        DataSourceXmlFile doc = new DataSourceXmlFile( inputFile );
        DataSourceConfig[] dsc = doc.read();
        DataSourceConfig current;
        for( DataSourceConfig aDsc : dsc ) {
            current = aDsc;
            // Existence is checked across the combined scope, but removal affects only the target
            // scope. remove returns quietly where the name is absent there. Any name still present
            // in the target afterwards is skipped by saveAll.
            if( exists( current.getConfigurationName() ) ) {
                remove( current.getConfigurationName(), preferenceScope );
            }
        }
        saveAll( dsc, preferenceScope, true );
    }

    /**
     * Reads the configurations from the given XML "configurationXML" and save them into the given
     * "preferenceScope". Configurations whose name already exists are saved under a unique name.
     *
     * @param preferenceScope the scope to save the configurations to.
     * @param configurationXML the XML source
     * @throws ReportException2 if the Xml in the given file is not a valid for the
     * DataSourceConfiguration format
     */
    public static void loadConfigurations( int preferenceScope, File configurationXML ) throws ReportException2 {
        loadConfigurations( preferenceScope, configurationXML, false );
    }

    /**
     * Reads the configurations from the given XML "configurationXML" and save them into the given
     * "preferenceScope". Existing DataSourceConfigurations are not overwritten.
     *
     * @param preferenceScope the scope to save the configurations to.
     * @param configurationXML the XML source
     * @param skipExisting if true configurations whose name already exists are skipped, otherwise
     * they are saved under a unique name
     * @throws SecurityException if the preferences node for one configuration is write protected.
     * @throws ReportException2 if the Xml in the given file is not a valid for the
     * DataSourceConfiguration format
     */
    public static void loadConfigurations( int preferenceScope, File configurationXML, boolean skipExisting )
                        throws ReportException2, SecurityException {
        DataSourceXmlFile doc = new DataSourceXmlFile( configurationXML );
        DataSourceConfig[] dsc = doc.read();
        saveAll( dsc, preferenceScope, skipExisting );
    }

    /**
     * Export the given DataSourceConfigurations into an XML file "file".
     *
     * @param configurations DataSourceConfigurations to export
     * @param file the XML file to write the DataSourceConfigurations to.
     */
    public static void exportConfigurations( DataSourceConfig[] configurations, File file ) {
        DataSourceXmlFile doc = new DataSourceXmlFile( file );
        try {
            doc.write( configurations );
        } catch( ReportException2 re ) {
            if( ReportHelper.isError() )
                ReportHelper.error( "[DataSourceConfigurationManager] data source configuration export failed" );
        }
    }

    /**
     * Receive the system or user preference of the given preference scope.
     *
     * @param preferenceScope {@link #SCOPE_SYSTEM} or {@link #SCOPE_USER}
     * @param apllicationScope Set to true if null should be returned instead of throwing an
     * {@link IllegalArgumentException} for the application and user session scope, e.g. during
     * checks into Preferences store.
     * @return the preference scope for the given parameter.
     * @throws IllegalArgumentException if the given scope is not {@link #SCOPE_USER} or
     * {@link #SCOPE_SYSTEM} and not ({@link #SCOPE_APPLICATION} or {@link #SCOPE_USER_SESSION}
     * with "apllicationScope" set to true)
     *
     */
    private static Preferences getPreferences( int preferenceScope, boolean apllicationScope ) throws IllegalArgumentException {
        switch( preferenceScope ) {
            case SCOPE_SYSTEM:
                return PreferencesAccess.systemRoot().node( storageKey );
            case SCOPE_USER:
                return PreferencesAccess.userRoot().node( storageKey );
            case SCOPE_APPLICATION:
            case SCOPE_USER_SESSION:
                if( apllicationScope ) {
                    return null;
                }
                break;
            default:
                // do nothing
        }
        // Reached for the application and session scopes when apllicationScope is false, and for
        // any unknown value.
        throw ArgumentExceptions.invalidIntArgument( preferenceScope, "preferenceScope", null );
    }

    /**
     * Loads the data source configurations from the preference store of the given scope.
     *
     * @param preferenceScope A valid preference store id to retrieve the requested store.
     * @return Hash map holding the data source configurations stored in the requested preference
     * store.
     */
    private static HashMap<String, DataSourceConfig> loadFromPreferences( int preferenceScope ) {
        HashMap<String, DataSourceConfig> scopeMap = new HashMap<>();

        // read data source configuration properties from the store
        if( !canRead( preferenceScope ) ) {
            ReportHelper.warn( "can not read from Preferences to get datasource info!" );
            return scopeMap;
        }

        Preferences prefRoot = getPreferences( preferenceScope, false );
        try {
            String[] childs = prefRoot.childrenNames();
            if( childs.length > 0 ) {
                for( int i = 0; i < childs.length; i++ ) {
                    String name = childs[i];
                    Preferences prefs = prefRoot.node( name );
                    // Each child node is synced on its own, so the keys below reflect the backing
                    // store and not only this JVM's cache.
                    prefs.sync();
                    String[] keys = prefs.keys();
                    // A node without keys cannot describe a data source and is deleted from the
                    // store. A failed delete is only logged.
                    if( keys.length == 0 ) {
                        // if there are no keys, remove the node
                        try {
                            prefs.removeNode();
                            prefs.flush();
                        } catch( Throwable e ) {
                            ReportHelper.printStackTrace( e );
                        }
                    } else {
                        DataSourceConfig dc = new DataSourceConfig( name );
                        // The config enters the map before it is filled. Property values are
                        // written between setLoading(true) and setLoading(false).
                        dc.setLoading( true );
                        scopeMap.put( name, dc );
                        for( int j = 0; j < keys.length; j++ ) {
                            String value = prefs.get( keys[j], "" );
                            // Stored passwords are hex-decoded. This matches the unwrapString call
                            // used when saving.
                            if( keys[j].equals( "password" ) ) value = ReportHelper.decodeHexString( value );
                            dc.setProperty( keys[j], value );
                        }
                        dc.setLoading( false );
                    }
                }
            } else {
                if( ReportHelper.isDebug() ) {
                    // Only the system and user scopes reach this point, because getPreferences
                    // with false throws for all others.
                    String scopeName = (preferenceScope == SCOPE_SYSTEM) ? " system " : " user ";
                    ReportHelper.debug( "no datasource configuration for" + scopeName + "scope" );
                }
            }
        } catch( BackingStoreException e ) {
            if( ReportHelper.isError() )
                ReportHelper.error( "[DataSourceConfigurationManager] - load configuration failed" );
        }
        return scopeMap;
    }

    private static void updateCombinedMap() {
        // Put order sets precedence: user overrides system, and application overrides both for the
        // same name. Session entries are overlaid later, in getScopeMap.
        HashMap<String, DataSourceConfig> map = new HashMap<>( systemScopeMap );
        map.putAll( userScopeMap );
        map.putAll( applicationScopeMap );
        combinedScopeMap = map;
    }

    /**
     * Refresh the given preference scope. SCOPE_COMBINED will refresh SCOPE_SYSTEM and
     * SCOPE_USER.
     *
     * @param preferenceScope Scope to refresh
     * @throws IllegalArgumentException if preferenceScope is invalid.
     */
    private static void refreshScope( int preferenceScope ) throws IllegalArgumentException {
        int arrayIndex = 0;
        switch( preferenceScope ) {
            case SCOPE_SYSTEM:
                arrayIndex = 0;
                break;
            case SCOPE_USER:
                arrayIndex = 1;
                break;
            case SCOPE_COMBINED:
                refreshScope( SCOPE_SYSTEM );
                refreshScope( SCOPE_USER );
                return;
            case SCOPE_APPLICATION:
                return;
            case SCOPE_USER_SESSION:
                return;
            default:
                throw ArgumentExceptions.invalidIntArgument( preferenceScope, "preferenceScope", null );
        }
        // check only every 30 seconds for modifications
        if( lastCheckTimes[arrayIndex] + 30000 < System.currentTimeMillis() ) {
            try {
                lastCheckTimes[arrayIndex] = System.currentTimeMillis();

                Preferences prefRoot = getPreferences( preferenceScope, false );
                if( canRead( preferenceScope ) ) {
                    prefRoot.sync();
                }
                // A missing timestamp reads as -1. That value differs from the initial 0, so a
                // store without a timestamp is still loaded once.
                long timestamp = Long.parseLong( prefRoot.get( "timestamp", "-1" ) );
                if( lastTimestamps[arrayIndex] != timestamp ) {
                    HashMap<String, DataSourceConfig> scopeMap;
                    lastTimestamps[arrayIndex] = timestamp;
                    try {
                        scopeMap = loadFromPreferences( preferenceScope );
                    } catch( Throwable t ) {
                        if( ReportHelper.isWarning() ) {
                            ReportHelper.warn( t );
                        }
                        scopeMap = new HashMap<>();
                        // set last check time far into the future, to avoid large amounts of
                        // exceptions due to failing lookups. However data source may be in
                        // unstable state now.
                        lastCheckTimes[arrayIndex] = Long.MAX_VALUE - 300000;
                    }
                    setScopeMap( preferenceScope, scopeMap );
                }
            } catch( BackingStoreException e ) {
                // A failed sync or a denied access leaves the scope empty rather than stale.
                setScopeMap( preferenceScope, new HashMap<String, DataSourceConfig>() );
                ReportHelper.printStackTrace( e );
            } catch( SecurityException e ) {
                setScopeMap( preferenceScope, new HashMap<String, DataSourceConfig>() );
                ReportHelper.printStackTrace( e );
            }
        }
    }

    /**
     * Sets the new scopeMap into the internal store of the given scope.
     *
     * @param preferenceScope Scope to update
     * @param scopeMap New store holding the preferences of the scope
     */
    private static void setScopeMap( int preferenceScope, HashMap<String, DataSourceConfig> scopeMap ) {
        switch( preferenceScope ) {
            case SCOPE_SYSTEM:
                systemScopeMap = scopeMap;
                break;
            case SCOPE_USER:
                userScopeMap = scopeMap;
                break;
            default:
                // nothing
        }
        // During static initialization, the system scope is refreshed while userScopeMap is still
        // null. The combined map is built only once both scopes are loaded.
        if( systemScopeMap != null && userScopeMap != null ) {
            updateCombinedMap();
        }
    }

    /**
     * Add a DataSourceListener with the ability to react on changes of the IDataSourceConfigs by
     * the user.
     *
     * @param dsl the DataSourceListener class to be added as an observer.
     */
    public static void addListener( DataSourceListener dsl ) {
        if( listeners == null ) {
            listeners = new ArrayList<>();
        }
        listeners.add( dsl );
    }

    /**
     * Get a DataSourceListener array.
     *
     * @return the currently added DataSourceListener array.
     */
    public static DataSourceListener[] getListeners() {
        if( listeners == null ) {
            return new DataSourceListener[0];
        }
        return listeners.toArray( new DataSourceListener[listeners.size()] );
    }

    /**
     * Remove a DataSourceListener from the current observed objects.
     *
     * @param dsl the DataSourceListener to be removed as an observer.
     */
    public static void removeListener( DataSourceListener dsl ) {
        if( listeners == null ) return;
        listeners.remove( dsl );
    }

    /**
     * Fire listener events.
     *
     * @param dsc the DataSourceConfig to be called for events.
     * @param property the Property ID that has changed.
     * @param oldValue the old value before the change.
     * @param newValue the new value after the change.
     */
    static void notifyChanged( DataSourceConfig dsc, String property, String oldValue, String newValue ) {
        // Only configs held in the application, user or system maps fire events. Configs held only
        // in a session map are ignored.
        if( applicationScopeMap == null || !applicationScopeMap.containsValue( dsc ) ) {
            if( userScopeMap == null || !userScopeMap.containsValue( dsc ) ) {
                if( systemScopeMap == null || !systemScopeMap.containsValue( dsc ) ) {
                    return;
                }
            }
        }
        // Null and the empty string count as the same value, so a change between them fires no
        // event.
        if( oldValue == null ) {
            oldValue = "";
        }
        if( newValue == null ) {
            newValue = "";
        }
        if( listeners == null ) {
            return;
        }

        if( !oldValue.equals( newValue ) ) {
            for( int i = 0; i < listeners.size(); i++ ) {
                listeners.get( i ).onPropertyChanged( dsc, property, oldValue, newValue );
            }
        }
    }

    /**
     * This Dialog works as an configurator for the IDataSourceConfigs to edit or create new ones as
     * wanted.
     *
     * @param parent Parent frame of the new modal dialog.
     * @param startDsc the data source configuration to show initially.
     */
    public static void showEditor( Frame parent, DataSourceConfig startDsc ) {
        DataSourceManagerDialog.showForFrame( parent, startDsc );
    }

    /**
     * This Dialog works as an configurator for the IDataSourceConfigs to edit or create new ones as
     * wanted.
     *
     * @param parent Parent dialog of the new modal dialog.
     * @param startDsc the data source configuration to show initially.
     */
    public static void showEditor( Dialog parent, DataSourceConfig startDsc ) {
        DataSourceManagerDialog.showForDialog( parent, startDsc );
    }

    /**
     * Let the user decide which DataSourceConfiguration to be edited.
     *
     * @param parent Parent frame of the new modal dialog.
     * @param startDsc Startup instance
     * @return The by the user chosen DataSourceConfiguration, or null if nothing/ESC was chosen.
     */
    public static DataSourceConfig chooseConfiguration( Frame parent, DataSourceConfig startDsc ) {
        return StoreChoiceDialog.choose( parent, startDsc );
    }

    /**
     * Edit the given DataSourceConfiguration.
     *
     * @param parent Parent frame of the new modal dialog.
     * @param dataSourceConfig DataSourceConfiguration to edit.
     * @param dialogTitle title string for the dialog.
     * @return DataSourceConfiguration dsc instance, which has been edited. If the user cancelled
     * the editing null will be returned.
     * @deprecated use {@link #showEditor(Frame, DataSourceConfig)}
     */
    @Deprecated
    public static DataSourceConfig editConfiguration( Frame parent, DataSourceConfig dataSourceConfig, String dialogTitle ) {
        return instance.editConfigurationInternal( parent, dataSourceConfig, dialogTitle );
    }

    /**
     * Edit the given DataSourceConfiguration and returns it for further usage.
     *
     * @param parent Parent frame of the new modal dialog.
     * @param dataSourceConfig DataSourceConfiguration to edit.
     * @param dialogTitle Dialog title
     * @return DataSourceConfiguration.
     * @deprecated use {@link #showEditor(Frame, DataSourceConfig)}
     */
    @Deprecated
    DataSourceConfig editConfigurationInternal( Frame parent, DataSourceConfig dataSourceConfig, String dialogTitle ) {
        return DataSourceConfigDialog.edit( parent, dataSourceConfig, dialogTitle );
    }

    /**
     * Replaces the current instance.
     *
     * @param dscm Replacement for the default instance.
     */
    static void setInstance( DataSourceConfigurationManager dscm ) {
        instance = dscm;
    }

    static DataSourceConfigurationManager getInstance() {
        return instance;
    }
}

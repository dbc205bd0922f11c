/*
 * Keeps a per-user cache of comparison metadata and quota usage, a search index over all
 * comparisons and a publication index, and keeps them in step with the comparison file store. Each
 * cached user entry holds two maps from comparison id to metadata, volatile and persistent, plus
 * byte totals and reservations, and is written to and reloaded from the user's binary data. A
 * ComparisonObserver attached to each monitored comparison turns its events into updates of the
 * owner's entry, the search cache, the publication index and global notifications.
 * synchronizeToPersistence registers every stored comparison with its owner and clears stale
 * entries, coordinated across cluster nodes through a lock and a status string.
 */
package com.inet.pdfc.server.persistence.impl;

import com.inet.cache.CacheTimeoutListener;
import com.inet.cache.MemoryStoreMap;
import com.inet.config.ConfigurationManager;
import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.id.GUID;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.json.Bon;
import com.inet.lib.json.Json;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.generator.message.ProgressState;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.ComparePersistence.ComparePersistenceMetaData;
import com.inet.pdfc.plugin.persistence.ComparePersistence.PUBLICATION_MODE;
import com.inet.pdfc.plugin.persistence.ComparePersistence.UserOrGroup;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.PersistenceFactory.TAG;
import com.inet.pdfc.plugin.persistence.PersistenceObserver;
import com.inet.pdfc.plugin.persistence.PersistenceObserver.EventType;
import com.inet.pdfc.plugin.persistence.PersistenceObserver.PreviewData;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager.ChangeType;
import com.inet.pdfc.plugin.persistence.UserContingent;
import com.inet.pdfc.plugin.persistence.UserObserver;
import com.inet.pdfc.plugin.persistence.UserPersistenceManager;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.server.PDFCServerPlugin;
import com.inet.pdfc.server.persistence.ContingentManager;
import com.inet.pdfc.server.persistence.ContingentManager.QUOTA_TYPE;
import com.inet.pdfc.server.persistence.GuidEntryStore;
import com.inet.pdfc.server.persistence.impl.file.CoreComparePersistence;
import com.inet.pdfc.server.persistence.impl.file.ComparisonMetadata;
import com.inet.pdfc.server.persistence.impl.file.FilePersistenceFactory;
import com.inet.pdfc.server.persistence.impl.file.PersistenceCloudEvent;
import com.inet.pdfc.server.persistence.impl.file.ViewerSessionStore;
import com.inet.pdfc.util.Pair;
import com.inet.permissions.AccessDeniedException;
import com.inet.persistence.MaintenanceMode;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.AbstractSearchDataCache;
import com.inet.search.SearchDataCacheChangeListener;
import com.inet.search.SearchDataType;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.index.IndexSearchEngine;
import com.inet.thread.ServerLock;
import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.DefaultTimerTask;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.BinaryDataKey;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserEventAdapter;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Provides user specific access to comparisons
 *
 * This class is also used as a cache that manages the meta data of comparisons.
 */
public class UserComparisonManager implements ProfilePersistenceManager.ProfilePersistenceChangeListener, UserPersistenceManager, ContingentManager {

    /**
     * List of user visible comparisons
     * @deprecated replaced by the binary data of the user, only read to migrate old data
     */
    @Deprecated
    public static final UserField<String> legacyComparisonIds = new UserField<String>( "pdfc.comparison.ids" )
    {
        // Changes to this legacy field are declared not loggable; load clears the field with null
        // once its content has been migrated into the binary data.
        @Override
        public boolean isValueChangeLoggable()
        {
            return false;
        }
    };

    /** Binary data key of the volatile comparisons of a user */
    public static final BinaryDataKey volatileComparisonsKey = new BinaryDataKey( "pdfc.comparisons.volatil", false, false );

    /** Binary data key of the persistent comparisons of a user */
    public static final BinaryDataKey persistentComparisonsKey = new BinaryDataKey( "pdfc.comparisons.persistent", false, false );

    /**
     * Counter for comparisons
     */
    public static final UserField<Integer> comparisonCountField = new UserField<Integer>("comparisoncount",
                                                                                         Integer.valueOf( 0 ), //
                                                                                         FieldTypeFactory.auto()
                                                                                                         .withNullSupported(
                                                                                                                 false ) //
                                                                                                         .withSearchDataType(
                                                                                                                 SearchDataType.Integer ) //
    )
    {
        // The count is written by UserComparisonData.store on each successful store and searched
        // with GT 0 in getManagedUserIDs, so it decides which users synchronization, stale-entry
        // removal and the search cache iterate over. It defaults to 0 and does not accept null.
        @Override
        public boolean isValueChangeLoggable()
        {
            return false;
        }

        // The label shown for the count comes from the client message bundle under the key
        // "comparisoncount".
        @Override
        public String getLabel()
        {
            return PDFCServerPlugin.MSG_CLIENT.getMsg( "comparisoncount" );
        }
    };

    /**
     * Cache of user entries keyed by user id. Gets and puts are guarded by synchronizing on the
     * map itself, entries are evicted only when they time out with no observers, and they are
     * removed directly when the account is about to be deleted.
     */
    private MemoryStoreMap<GUID, UserComparisonData> userDataCache;

    /**
     * Index of published comparisons per user and group; a user is added to its group sets while
     * it has observers and removed again when its last observer leaves or its cache entry times
     * out.
     */
    private PublicationIndex accessIndex;

    /**
     * Stays null until initSearchEngine runs; cleanUpContingent checks this before searching.
     */
    private IndexSearchEngine<GUID> searchEngine;

    /**
     * Data source of the search engine; ComparisonObserver and monitorComparison push entry and
     * tag changes through it so the index follows the comparisons.
     */
    private ComparisonSearchCache searchDataCache;

    private FilePersistenceFactory fileStore;

    /**
     * Future shared by all callers of synchronizeToPersistence while one synchronization is
     * pending; the local worker thread sets it back to null in its finally block, so the next call
     * starts a new future.
     */
    private CompletableFuture<Void> syncFuture = null;

    /**
     * @param fileStore the comparison factory, used to access the persistence files
     */
    public UserComparisonManager( FilePersistenceFactory fileStore )
    {
        // The disconnect time value is multiplied by 60, the same minutes conversion that
        // setCacheTimeout applies to its argument.
        userDataCache = new MemoryStoreMap<>((int)PDFCServerPlugin.USER_DISCONNECT_TIME_VALUE.get() * 60, true);
        accessIndex = new PublicationIndex();
        searchDataCache = new ComparisonSearchCache();
        this.fileStore = fileStore;

        // An entry may only be evicted when it has no value or no registered observers; an entry
        // whose user still has observers stays cached however old it is.
        userDataCache.setTimeoutCheck( entry -> {
            return entry.getValue() == null || entry.getValue().observers.isEmpty();
        } );
        // On eviction the entry's pending changes are written first and the user leaves the
        // publication index's group sets, so nothing cached for the user survives the entry.
        userDataCache.addTimeoutListener( new CacheTimeoutListener<GUID, UserComparisonData>()
        {
            public void handleTimeout( GUID key, UserComparisonData value )
            {
                if( value != null )
                {
                    // timeout true bypasses the one-minute store throttle; changePersistent false
                    // means the persistent map is only written if it was already marked as
                    // changed.
                    value.store( true, false );
                }
                accessIndex.removeUserFromGroups( key );
            }

            @Override
            public void timeout( GUID key, UserComparisonData value )
            {
                // Both callbacks of the listener share the same eviction handling.
                handleTimeout(key, value);
            }
        } );
    }

    /**
     * Set the timeout for entries in the cache. An entry is only removed from the cache when is has no observers and is
     * older than the timeout
     * @param timeout in minutes
     */
    public void setCacheTimeout( int timeout )
    {
        // Example: a timeout of 30 minutes is passed to the cache as 30 * 60 = 1800.
        userDataCache.setTimeout( timeout * 60, true );
    }

    /**
     * Register the required listeners to monitor eg user delete
     */
    public void registerListeners()
    {
        // Deleting a user account drops its cached entry under the cache lock, so later lookups
        // build a fresh entry instead of reusing stale data.
        UserManager.getRecoveryEnabledInstance().registerListener( new UserEventAdapter()
        {
            @Override
            public void userAccountBeforeDeleted( UserAccount userAccount )
            {
                synchronized( userDataCache )
                {
                    userDataCache.remove( userAccount.getID() );
                }
            }
        } );
        // The group listener receives a predicate that tells whether a user id currently has a
        // cached entry.
        accessIndex.registerGroupListener( guid -> userDataCache.containsKey( guid ) );
        // Initialization is idempotent, so calling it here is harmless when the engine already
        // exists.
        initSearchEngine();
    }

    /**
     * Initialize the search engine
     */
    public void initSearchEngine()
    {
        // Repeated calls return without creating a second engine.
        if( searchEngine != null )
        {
            return;
        }
        searchEngine = new IndexSearchEngine<>( "comparisons", null, true, GUID.class, false );
        try
        {
            // Every TAG is registered so that the keys produced by
            // ComparisonSearchCache.buildSearchData, which are the same tag names, are searchable.
            for( TAG tag : TAG.values() )
            {
                searchEngine.addTag( tag.getTag() );
            }
            // searchDataCache becomes the data source; its iterator yields the comparison ids of
            // all managed users.
            searchEngine.setData( searchDataCache );
        }
        catch( IllegalStateException | IOException e )
        {
            // On failure the error is only logged; the engine stays assigned, so later calls
            // return early and do not retry.
            PDFCCore.LOGGER_CORE.error( e );
        }
    }

    @Override
    public List<GUID> getManagedUserIDs()
    {
        // Only users whose stored comparisoncount field is greater than 0 are returned, with an
        // empty query, no sorting and no practical limit on the number of results. A user whose
        // entry has never been stored does not appear here.
        List<SearchCondition> conditions = new ArrayList<>();
        conditions.add( new SearchCondition( comparisonCountField.getKey(), SearchTermOperator.GT, "0" ) );
        ArrayList sorts = new ArrayList<>();
        SearchResult<GUID> result = UserManager.getRecoveryEnabledInstance()
                                         .search( "", conditions, sorts, Integer.MAX_VALUE, null );
        List<GUID> ids = new ArrayList<>();
        result.getEntries().forEach( s -> ids.add( s.getId() ) );
        return ids;
    }

    @Override
    public void cleanUpContingent( GUID userID, String creator )
    {
        // Without an engine nothing can be searched, so nothing is cleaned up.
        if( searchEngine == null )
        {
            // search engine not initialized
            return;
        }

        // search the comparisons of the user that may be abandoned
        AndSearchExpression searchExpression = new AndSearchExpression();

        // Every hit must belong to the given user.
        SearchCondition ownerCondition = new SearchCondition( TAG.OWNER.getTag().getTag(), SearchTermOperator.Equals,
                                                              userID.toString() );
        searchExpression.add( ownerCondition );

        // The full expression reads: owner equals userID AND ((a NAME condition with a null term
        // AND PUBLIC equals the ordinal of none) OR PUBLIC equals the ordinal of onetime). The
        // ordinals are passed as decimal strings.
        OrSearchExpression visibilityExpression = new OrSearchExpression();
        AndSearchExpression unnamedExpression = new AndSearchExpression();
        unnamedExpression.add( new SearchCondition( TAG.NAME.getTag().getTag(), SearchTermOperator.Equals, null, true ) );
        unnamedExpression.add( new SearchCondition( TAG.PUBLIC.getTag().getTag(), SearchTermOperator.Equals,
                                    Integer.toString( PUBLICATION_MODE.none.ordinal() ) ) );
        visibilityExpression.add( unnamedExpression );
        visibilityExpression.add( new SearchCondition( TAG.PUBLIC.getTag().getTag(), SearchTermOperator.Equals,
                                                       Integer.toString( PUBLICATION_MODE.onetime.ordinal() ) ) );
        searchExpression.add( visibilityExpression );
        SearchCommand command = new SearchCommand( searchExpression );
        SearchResult<GUID> result = searchEngine.search( command );
        // The quota state is computed once before the loop and handed to every removal as the
        // second argument of fileStore.remove.
        boolean overQuota = false;
        if( !hasFreeHDDSpace( userID ) || !isAllowedComparing( userID ) )
        {
            overQuota = true;
        }
        for( SearchResultEntry<GUID> entry : result.getEntries() )
        {
            GUID guid = entry.getId();
            try
            {
                // Each hit is re-examined with isAbandoned, which reads the current metadata and
                // viewer sessions instead of relying on the indexed values.
                if( isAbandoned( guid, creator ) )
                {
                    // In recovery mode abandoned comparisons are only logged, never removed.
                    if( !ConfigurationManager.isRecoveryMode() )
                    {
                        PDFCCore.LOGGER_CORE.debug( "GUID '" + guid + "' is abandoned and will be removed" );
                        fileStore.remove( guid, overQuota );
                    }
                    else
                    {
                        PDFCCore.LOGGER_CORE.debug( "GUID '" + guid + "' is no longer in use and can be removed" );
                    }
                }
            }
            catch( Throwable th )
            {
                // Any Throwable is caught per entry so one failing comparison does not stop the
                // cleanup of the rest; the message goes to the error log and the stack trace only
                // to debug.
                PDFCCore.LOGGER_CORE.error( "Failed to clear abandoned GUID " + guid );
                PDFCCore.LOGGER_CORE.debug( th );
            }
        }
    }

    /**
     * Determine if a comparison is abandoned, i.e. is not persistent, has no active viewers and no title
     *
     * @param guid the comparison id that should be checked
     * @param creator the creator that a comparison must have to be counted as abandoned, null for any creator
     * @return true if the comparison is considered to be abandoned
     * @throws AccessDeniedException
     * @throws IOException
     */
    private boolean isAbandoned( GUID guid, String creator ) throws AccessDeniedException, IOException
    {
        // A comparison already held in memory is checked through its live persistence object
        // instead of rereading files.
        CoreComparePersistence persistence = fileStore.getCachedPersistence( guid );
        if( persistence != null )
        {
            // the comparison is cached in memory so take the values from there
            return isAbandoned( creator, persistence );
        }
        PersistenceEntry persistenceEntry = GuidEntryStore.instance().entryFor( guid );
        // A comparison whose entry no longer exists is reported as not abandoned, so nothing
        // further is removed for it.
        if( !persistenceEntry.exists() )
        {
            // file was deleted before this check so it is not treated as abandoned
            return false;
        }
        // Metadata and viewer sessions are read directly from the persistence entry when no cached
        // persistence exists.
        ComparisonMetadata stream = new ComparisonMetadata( persistenceEntry, null );
        List<UserSession> viewers = new ViewerSessionStore( persistenceEntry, null ).getViewers();
        return isAbandoned( creator, stream, viewers );
    }

    /**
     * Determines if a comparison is abandoned, i.e. is not persistent, has no active viewers and no title.
     *
     * @param creator the creator that a comparison must have to be counted as abandoned, null for any creator
     * @param persistence The comparison
     * @return true, states that the comparison is excessive
     */
    public static boolean isAbandoned( String creator, CoreComparePersistence persistence )
    {
        // Viewers are refreshed first so the session list checked against the disconnect time is
        // current.
        persistence.refreshViewers();
        return isAbandoned( creator, persistence.getPropertyStore(), persistence.getViewers() );
    }

    /**
     * Determines if a comparison is abandoned, i.e. is not persistent, has no active viewers and no title.
     *
     * @param creator the creator that a comparison must have to be counted as abandoned, null for any creator
     * @param properties The comparison properties
     * @param userSessions The active sessions for the comparison
     * @return true, states that the comparison is excessive
     */
    public static boolean isAbandoned( String creator, ComparisonMetadata properties, List<UserSession> userSessions )
    {
        // The publication mode is read from the "share.mode" property; both persistent modes end
        // the check with false at once.
        PUBLICATION_MODE state = PUBLICATION_MODE.getMode( properties.getProperty( "share.mode" ) );
        switch( state )
        {
            case persistent_hidden:
            case persistent_public:
                // persistent comparisons are never abandoned
                return false;
            default:
                break;
        }

        if( userSessions.size() > 0 )
        {
            // Example: if the disconnect time in milliseconds multiplied by the configured value
            // gives 1,800,000 ms, a session last accessed 600,000 ms ago is newer than expired, so
            // the comparison counts as in use and is kept.
            long expired = System.currentTimeMillis()
                    - FilePersistenceFactory.getUserDisconnectTimeMillis()
                            * PDFCServerPlugin.USER_DISCONNECT_TIME_VALUE.get().longValue();
            for( UserSession userSession : userSessions )
            {
                if( userSession.getLastAccess() > expired )
                {
                    // this comparison is active opened, so it can not be an abandoned comparison
                    return false;
                }
            }
        }

        // Onetime comparisons skip the title check, so a onetime comparison with a title can still
        // be abandoned.
        if( state != PUBLICATION_MODE.onetime )
        {
            String name = properties.getProperty( "title" );
            if( name != null && !name.trim().isEmpty() )
            {
                // the comparison has a title so it should be kept
                return false;
            }
        }

        // With a creator given, comparisons whose "creator" property differs are kept; with null
        // every creator matches.
        if( creator != null && !creator.equals( properties.getProperty( "creator" ) ) )
        {
            // the comparison was created by another creator
            return false;
        }

        // this comparison can be deleted
        return true;
    }

    @Override
    public Map<GUID, ComparePersistenceMetaData> getComparisonsForUser( GUID userID )
    {
        // Entries with null metadata are filled through getMetaData, which may read the comparison
        // from persistence; an id whose metadata still cannot be found gets an empty metadata
        // object so every cached id appears in the result.
        UserComparisonData data = getUserData( userID, false );
        Map<GUID, ComparePersistenceMetaData> map = new HashMap<>();
        synchronized( data )
        {
            for( Entry<GUID, ComparePersistenceMetaData> entry : data.volatileMetaData.entrySet() )
            {
                GUID guid = entry.getKey();
                ComparePersistenceMetaData value = entry.getValue() != null ? entry.getValue()
                        : data.getMetaData( guid );
                if( value == null )
                {
                    value = new ComparePersistenceMetaData();
                }
                map.put( guid, value );
            }
            // Persistent entries are put after volatile ones, so if an id were in both maps the
            // persistent metadata would win; load removes such duplicates from the persistent map.
            for( Entry<GUID, ComparePersistenceMetaData> entry : data.persistentMetaData.entrySet() )
            {
                GUID guid = entry.getKey();
                ComparePersistenceMetaData value = entry.getValue() != null ? entry.getValue()
                        : data.getMetaData( guid );
                if( value == null )
                {
                    value = new ComparePersistenceMetaData();
                }
                map.put( guid, value );
            }
        }
        return map;
    }

    @Override
    public List<GUID> getComparisonIDsForUser( GUID userID, SearchCommand searchPhrase )
    {
        // The user entry is created or fetched in both cases; without a search command the user's
        // cached ids are returned, volatile first and then persistent.
        UserComparisonData data = getUserData( userID, false );
        if( searchPhrase == null )
        {
            return data.getComparisonIds();
        }
        // With a search command the result is whatever the shared comparison index returns for
        // that command; the user id does not restrict it here.
        SearchResult<GUID> result = searchEngine.search( searchPhrase );
        List<GUID> ids = new ArrayList<>( result.getEntries().size() );
        result.getEntries().forEach( s -> ids.add( s.getId() ) );
        return new ArrayList<>( ids );
    }

    @Override
    public void addObserver( GUID id, UserObserver userObserver )
    {
        // A registered observer keeps the user's cache entry from being evicted and puts the user
        // into the group sets of the publication index; the same observer is added only once.
        UserComparisonData data = getUserData( id, false );
        data.addUserObserver( userObserver );
        accessIndex.addUserToGroups( id );
    }

    @Override
    public void removeObserver( GUID id, UserObserver userObserver )
    {
        UserComparisonData data = getUserData( id, false );
        // Only when the last observer is removed does the user leave the group sets, and from then
        // on the entry can time out.
        if( data.removeUserObserver( userObserver ) )
        {
            accessIndex.removeUserFromGroups( id );
        }
    }

    @Override
    public void profileChanged( ProfilePersistence profilePersistence, ChangeType changeType, boolean isPublic )
    {
        // The profile's own id and owner are passed on unchanged.
        notifyProfileChange( profilePersistence.getGUID(), profilePersistence.getOwnerID(), changeType, isPublic );
    }

    /**
     * Call this to notify the observers of the users that a profile was changed
     *
     * @param profileId the guid of the profile
     * @param ownerId the owner of the profile
     * @param changeType the state to notify
     * @param isPublic true if the profile is public
     */
    protected void notifyProfileChange( GUID profileId, GUID ownerId, ProfilePersistenceManager.ChangeType changeType,
                                        boolean isPublic )
    {
        // Example: a public profile CHANGED reaches the owner and every cached user it is
        // published for; a private profile CHANGED reaches only the owner's observers; PUBLISHED
        // or UNPUBLISHED always take the first branch, whatever isPublic is.
        if( isPublic || changeType == ChangeType.UNPUBLISHED || changeType == ChangeType.PUBLISHED )
        {
            // iterate all user that has access to the profile
            ProfilePersistenceManager profileDao = ServerPluginManager.getInstance()
                                                                      .getSingleInstance( ProfilePersistenceManager.class );
            // A set is used so an observer registered for several users is notified only once.
            Set<UserObserver> observers = new HashSet<>();
            // synchronisation required for concurrent modification exception
            synchronized( userDataCache )
            {
                for( Entry<GUID, UserComparisonData> entry : userDataCache.entrySet() )
                {
                    // For UNPUBLISHED and REMOVED every cached user is notified, without the
                    // ownership or publication check.
                    if( changeType == ChangeType.UNPUBLISHED || changeType == ChangeType.REMOVED
                            || Objects.equals( ownerId, entry.getValue().userID )
                            || profileDao.isPublishedForUser( profileId, entry.getValue().userID ) )
                    {
                        // Each user's observer list has its own lock, taken while copying it.
                        synchronized( entry.getValue().observers )
                        {
                            observers.addAll( entry.getValue().observers );
                        }
                    }
                }
            }
            // Observers are called after the cache lock has been released.
            notifyObservers( profileId, observers, changeType );
        }
        else
        {
            UserComparisonData data;
            synchronized( userDataCache )
            {
                data = userDataCache.get( ownerId );
            }
            // Nothing is done when the owner has no cached entry or no observers; the size check
            // is made without the observer lock and the copy below takes it.
            if( data == null || data.observers.size() == 0 )
            {
                return;
            }

            // The list is copied under the observer lock and notified outside it, so callbacks
            // cannot modify the list while it is being iterated.
            List<UserObserver> observers = new ArrayList<>( data.observers.size() );
            synchronized( data.observers )
            {
                observers.addAll( data.observers );
            }

            notifyObservers( profileId, observers, changeType );
        }
    }

    /**
     * Notify the profiles change state
     */
    private void notifyObservers( GUID profileId, Iterable<UserObserver> observers, ChangeType changeType )
    {
        for( UserObserver observer : observers )
        {
            // ADDED, REMOVED and CHANGED become configurationChanged, PUBLISHED and UNPUBLISHED
            // become configurationPublished; any other change type is ignored.
            switch( changeType )
            {
                case ADDED:
                case REMOVED:
                case CHANGED:
                    observer.configurationChanged( profileId );
                    break;
                case PUBLISHED:
                case UNPUBLISHED:
                    observer.configurationPublished( profileId );
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns the user data of the user. The user data is a cache that is used to improve the speed of comparison
     * management, i.e. the listing of this comparisons and the recognition if there is storage avaible to create a
     * comparison.
     *
     * @param id the user id of the user
     * @param withComparisonData if true the meta data of all comparisons of the user is read
     * @return the data object that holds the user data
     */
    private UserComparisonData getUserData( GUID id, boolean withComparisonData )
    {
        UserComparisonData data;
        // Lookup and creation happen under the cache lock so two threads cannot create two entries
        // for one user; creating an entry loads its stored data while this lock is held.
        synchronized( userDataCache )
        {
            GUID userID = id;
            data = userDataCache.get( userID );
            if( data == null )
            {
                data = new UserComparisonData( id );
                userDataCache.put( userID, data );
            }
        }
        // With comparison data requested, getMetaData is called for every id, which fills in
        // missing metadata and may add comparisons found in persistence to the volatile map.
        if( withComparisonData )
        {
            synchronized( data )
            {
                for( GUID guid : data.getComparisonIds() )
                {
                    // read the comparison meta data
                    data.getMetaData( guid );
                }
            }
        }
        return data;
    }

    /**
     * Synchronize the comparison store with the search index
     */
    public synchronized CompletableFuture<Void> synchronizeToPersistence()
    {
        // Callers arriving while a synchronization is pending receive the same future.
        if( syncFuture == null )
        {
            syncFuture = new CompletableFuture<>();
        }
        CompletableFuture<Void> futureToReturn = syncFuture;
        // With more than one node this node only waits; the waiting thread runs the
        // synchronization itself when it later gets the lock and no finished status is recorded.
        if( Persistence.getInstance().getNodeCount() > 1 )
        {
            waitForSynchronization();
        }
        else
        {
            synchronizeLocally();
        }
        return futureToReturn;
    }

    /**
     * Do the synchronization at local server
     */
    private void synchronizeLocally()
    {
        Persistence ps = Persistence.getInstance();
        // tryWriteLock does not block; null means another holder currently has the synchronization
        // lock, so this node waits for it instead.
        ServerLock lock = ps.tryWriteLock( "PDFC_Persistence_Sync" );
        if( lock == null )
        {
            // another server of cluster is synchronizing persistence cache
            waitForSynchronization();
            return;
        }
        // The status string stored under the lock name tells other nodes whether a synchronization
        // has completed; it is set to "Finished" in the finally block below.
        ps.resolve( "PDFC_Persistence_Sync" ).setString( "Started" );

        // The synchronization runs on a background thread, so synchronizeToPersistence returns
        // before it is done and callers must wait on the returned future.
        Thread t = new Thread( () -> {
            try
            {
                boolean reindex = false;
                PDFCCore.LOGGER_CORE.info( "Starting comparison store synchronization" );
                // Registering comparisons runs before stale-entry removal so the user entries
                // contain every stored comparison when they are checked.
                int[] rc = registerComparisons();
                int removed = removeStaleEntries();
                PDFCCore.LOGGER_CORE.info( "Finished comparison store synchronization: "
                        + rc[0] + " entries registered, " + rc[2] + " entries require reindexing, "
                        + rc[1] + " entries are new, " + removed + " abandoned entries cleared" );
                // A reindex is triggered when any comparison was newly registered, any unnamed
                // comparison was missing from the index or any stale entry was removed.
                reindex = reindex
                        | (rc[1] > 0 || rc[2] > 0 || removed > 0);

                if( reindex )
                {
                    try
                    {
                        searchEngine.reIndex();
                    }
                    catch( IllegalStateException e )
                    {
                        PDFCCore.LOGGER_CORE.error( e );
                    }
                }
                // The future completes normally only after the reindex, so waiters see an
                // up-to-date index.
                syncFuture.complete( null );
            }
            catch( Throwable t1 )
            {
                PDFCCore.LOGGER_CORE.error( t1 );
                syncFuture.completeExceptionally( t1 );
            }
            finally
            {
                // The status is set to "Finished" and the lock released even after a failure, so
                // waiting nodes treat a failed run as finished and do not start their own.
                syncFuture = null;
                ps.resolve( "PDFC_Persistence_Sync" ).setString( "Finished" );
                lock.close();
            }

        }, "Persistence Synchronization" );
        // A daemon thread at minimum priority does not keep the JVM alive or compete with request
        // handling.
        t.setDaemon( true );
        t.setPriority( Thread.MIN_PRIORITY );
        t.start();
    }

    /**
     * Wait for synchronization before continue
     */
    private void waitForSynchronization()
    {
        // Once any node has recorded "Finished", later calls complete the future immediately
        // without waiting.
        if( isSynchronizationFinished() )
        {
            syncFuture.complete( null );
            return;
        }
        Thread t = new Thread( () -> {
            while( true )
            {
                try
                {
                    // The lock is polled every two seconds; an interrupt ends the thread without
                    // completing the future.
                    Thread.sleep( 2000 );
                }
                catch( InterruptedException e1 )
                {
                    return;
                }
                // Getting the lock means no node is synchronizing at the moment; it is released at
                // once and only the status decides what happens next.
                ServerLock lock = Persistence.getInstance().tryLock( "PDFC_Persistence_Sync" );
                if( lock != null )
                {
                    lock.close();
                    if( isSynchronizationFinished() )
                    {
                        syncFuture.complete( null );
                        return;
                    }
                    // synchronization was stopped without finish state
                    synchronizeLocally();
                    return;
                }
            }
        }, "Persistence Synchronization Surveillance" );
        t.setDaemon( true );
        t.setPriority( Thread.MIN_PRIORITY );
        t.start();
    }

    /**
     * Returns true, If comparison store synchronization has been finished already.
     */
    private boolean isSynchronizationFinished()
    {
        // Only the exact string "Finished" counts; a missing value or "Started" means not
        // finished.
        return "Finished".equals( Persistence.getInstance().resolve( "PDFC_Persistence_Sync" ).getString() );
    }

    /**
     * @return the search engine for comparisons
     */
    public IndexSearchEngine<GUID> getSearchEngine()
    {
        return searchEngine;
    }

    /**
     * Removes comparison ids that no longer resolve to a comparison, or whose comparison belongs
     * to another owner, from each managed user's entry and from the file store, and returns how
     * many were removed. In recovery mode they are only logged and not counted.
     */
    private int removeStaleEntries()
    {
        int sum = 0;
        for( GUID guid : getManagedUserIDs() )
        {
            try
            {
                UserComparisonData data;
                synchronized( userDataCache )
                {
                    // Users without a cached entry get a temporary one loaded from their stored
                    // data; it is not put into the cache.
                    data = userDataCache.get( guid );
                }
                if( data == null )
                {
                    data = new UserComparisonData( guid );
                }
                // Users without any registered comparison need no check.
                if( data.getUsedComparison() == 0 )
                {
                    continue;
                }

                List<GUID> erroreneous = new ArrayList<>();
                GUID storedID = data.getUserID();
                // A comparison is stale when findPersistence returns null or its owner differs
                // from the user whose entry lists it.
                for( GUID ccid : data.getComparisonIds() )
                {
                    ComparePersistence comparison = fileStore.findPersistence( ccid );
                    if( comparison == null )
                    {
                        erroreneous.add( ccid );
                    }
                    else if( !Objects.equals( storedID, comparison.getOwnerID() ) )
                    {
                        erroreneous.add( ccid );
                    }
                }
                if( erroreneous.size() > 0 )
                {
                    if( !ConfigurationManager.isRecoveryMode() )
                    {
                        sum += erroreneous.size();
                        final UserComparisonData finalData = data;
                        // Each stale id is removed from the file store and then from the user's
                        // maps; a failed file removal is logged at debug and the id is still
                        // dropped from the entry.
                        erroreneous.forEach( cEntry -> {
                            PDFCCore.LOGGER_CORE.info(
                                    "Removing stale persistence entry '" + cEntry + "' from user #" + guid );
                            try
                            {
                                fileStore.remove( cEntry, true );
                            }
                            catch( AccessDeniedException | IOException e )
                            {
                                PDFCCore.LOGGER_CORE.debug( e );
                            }
                            finalData.removeComparison( cEntry );
                        } );
                        // Observers are told about the new contingent, and the store writes both
                        // maps at once because persistent entries may have been removed.
                        data.notifyObservers();
                        data.store( true, true );
                    }
                    else
                    {
                        PDFCCore.LOGGER_CORE.info( "Found " + erroreneous.size() + " corrupted comparisons: "
                                + erroreneous.stream()
                                             .map( GUID::toString )
                                             .collect( Collectors.joining( ", " ) ) );
                    }
                }
            }
            catch( Exception t )
            {
                PDFCCore.LOGGER_CORE.debug( t );
            }
            // Thread.interrupted clears the interrupt flag and stops the loop between users, so an
            // interrupted synchronization ends early but still returns the count so far.
            if( Thread.interrupted() )
            {
                break;
            }
        }
        return sum;
    }

    /**
     * Register all stored comparisons at the data of their owners
     *
     * @return the number of registered comparisons, the number of comparisons that were not yet registered and the
     *         number of unnamed comparisons that are missing in the search index
     */
    private int[] registerComparisons()
    {
        // Atomic counters and a set are used because the consumer lambda below cannot assign local
        // variables; users collects every owner that was touched.
        final AtomicInteger registered = new AtomicInteger();
        final AtomicInteger reIndex = new AtomicInteger();
        final AtomicInteger newComparison = new AtomicInteger();

        final Set<GUID> users = new HashSet<>();
        Consumer<GUID> register = comparisonId -> {
            try
            {
                // A stored comparison that cannot be resolved is deleted from the file store
                // outside recovery mode and skipped in any case.
                ComparePersistence comparison = fileStore.findPersistence( comparisonId );
                if( comparison == null )
                {
                    if( !ConfigurationManager.isRecoveryMode() )
                    {
                        PDFCCore.LOGGER_CORE.info( "Comparison '" + comparisonId
                                + "' is stale and will be deleted as it is no longer assigned to any user." );
                        fileStore.remove( comparisonId, false );
                    }
                    else
                    {
                        PDFCCore.LOGGER_CORE.info( "Comparison '" + comparisonId
                                + "' is no longer accessible and should be removed." );
                    }
                    return;
                }
                GUID guid = comparison.getOwnerID();
                users.add( guid );
                // The owner's entry is created if needed; registerComparison returns false when
                // the id was unknown and has just been added to the persistent map, which is
                // counted in reIndex.
                UserComparisonData data = getUserData( guid, false );
                if( !data.registerComparison( comparison, false ) )
                {
                    reIndex.incrementAndGet();
                }
                registered.incrementAndGet();

                // Unnamed comparisons are looked up in the index by exact guid, NAME null term,
                // size and owner. Example: if the size grew since it was indexed, the size
                // condition no longer matches, the search is empty and newComparison is
                // incremented.
                Object name = comparison.getTagValue( TAG.NAME );
                if( name == null || "".equals( name ) )
                {
                    AndSearchExpression command = new AndSearchExpression();
                    command.add( new SearchCondition( PersistenceFactory.TAG.GUID.getTag().getTag(),
                                                      SearchTermOperator.Equals, comparison.getGUID().toString() ) );
                    command.add( new SearchCondition( TAG.NAME.getTag().getTag(), SearchTermOperator.Equals, null,
                                                      true ) );
                    command.add( new SearchCondition( TAG.SIZE.getTag().getTag(), SearchTermOperator.Equals,
                                                      Long.toString( comparison.getTotalSize() ) ) );
                    command.add( new SearchCondition( TAG.OWNER.getTag().getTag(), SearchTermOperator.Equals,
                                                      comparison.getOwnerID().toString() ) );
                    SearchCommand search = new SearchCommand( command );
                    if( searchEngine.search( search ).getEntries().isEmpty() )
                    {
                        newComparison.incrementAndGet();
                    }
                }
                // The comparison's publication is indexed, and updateComparison with false
                // refreshes the metadata and sizes while only marking any observer notification as
                // pending.
                accessIndex.indexPublication( comparison );
                data.updateComparison( comparison, false );
            }
            catch( IllegalArgumentException e )
            {
                PDFCCore.LOGGER_CORE.error( "Invalid stored GUID '" + comparisonId + "'" );
            }
            catch( Exception e )
            {
                PDFCCore.LOGGER_CORE.error( e );
            }
        };
        // The privileged scope allows reading the metadata of comparisons of all users, including
        // those without an assigned user.
        try (UserAccountScope privilegedAccount = UserAccountScope.createPrivileged())
        {
            // Read meta-data even for comparisons without user assign
            fileStore.forEachGUID( register );
        }
        catch( IOException e )
        {
            PDFCCore.LOGGER_CORE.error( e );
        }

        // After all comparisons are registered, only users whose totals changed or whose data is
        // marked as changed are stored and then reloaded, so the cache matches what was written.
        for( GUID user : users )
        {
            UserComparisonData data;
            synchronized( userDataCache )
            {
                data = userDataCache.get( user );
            }
            // recalculateSizes has a side effect and runs first; when it returns true, hasChanges
            // is not evaluated.
            if( data != null && (data.recalculateSizes() || data.hasChanges()) )
            {
                data.store( true, true );
                data.load();
            }
        }

        // The order is registered, newly registered in a user entry, unnamed and missing from the
        // index; the log message above reads them by these positions.
        return new int[]{registered.get(), reIndex.get(), newComparison.get()};
    }

    @Override
    public boolean hasFreeHDDSpace( GUID id )
    {
        // A negative quota means unlimited. Example: a quota of 100 units with 100 already used
        // gives 100 - 100 = 0, which is not greater than 0, so no space is free.
        long unit = getQuotaValue( QUOTA_TYPE.hdd, id );
        return unit < 0 || unit - getUserContingent( id ).getUsedHardDiskSpace() > 0;
    }

    @Override
    public boolean isAllowedComparing( GUID id )
    {
        // Same rule as the disk check, applied to the number of comparisons instead of bytes.
        long unit = getQuotaValue( QUOTA_TYPE.comparisons, id );
        return unit < 0 || unit - getUserContingent( id ).getUsedComparison() > 0;
    }

    @Override
    public long getQuotaValue( QUOTA_TYPE quotaType, GUID userId )
    {
        // The value is taken from the user's own field first, then from the user's groups, then
        // from the configuration; a missing account goes straight to the configuration.
        UserManager userManager = UserManager.getRecoveryEnabledInstance();
        UserAccount user = userManager.getUserAccount( userId );
        if( user != null )
        {
            // A value set on the user wins over all groups, even a negative one, which means
            // unlimited.
            Integer max = user.getValue( quotaType.getUserField() );
            if( max != null )
            {
                return toQuotaValue( max, quotaType );
            }
            UserGroupManager groupManager = UserGroupManager.getInstance();
            Set<UserGroupInfo> groups = groupManager.getGroupsForUser( user.getID() );
            for( UserGroupInfo group : groups )
            {
                // Example: groups with limits 10 and 20 give 20; groups with 10 and -1 give -1,
                // which stays once chosen because later values only replace a non-negative one.
                Integer current = group.getValue( quotaType.getGroupField() );
                if( current != null )
                {
                    // Only reached when the user has no own value; a larger group value or any
                    // negative one replaces a non-negative value held so far.
                    if( max == null || ( max.intValue() >= 0 && ( max.intValue() < current.intValue() || current.intValue() < 0 ) ) )
                    {
                        max = current;
                    }
                }
            }
            if( max != null )
            {
                return toQuotaValue( max, quotaType );
            }
        }
        // The configured value is the fallback when neither the user nor any group defines a
        // value.
        return toQuotaValue( quotaType.getConfigValue().get(), quotaType );
    }

    /**
     * Converts a value from configuration or user/group data to a value with unit
     *
     * @param value the user/group value or the configuration value
     * @param quotaType unit type
     * @return the verified unity value
     */
    private long toQuotaValue( Number value, QUOTA_TYPE quotaType )
    {
        // Null and negative values both become -1, which hasFreeHDDSpace and isAllowedComparing
        // treat as unlimited.
        if( value == null || value.longValue() < 0 )
        {
            return -1;
        }
        long intValue = value.longValue();
        // The product would overflow, so it saturates. Example: with a multiplier of 1000 any
        // value above Long.MAX_VALUE / 1000 returns Long.MAX_VALUE instead of a wrapped negative
        // number.
        if( intValue > Long.MAX_VALUE / quotaType.getUnitMultiplier() )
        {
            return Long.MAX_VALUE;
        }
        return intValue * quotaType.getUnitMultiplier();
    }

    @Override
    public synchronized UserContingent getUserContingent( GUID id )
    {
        // Synchronized on the manager, and loads the metadata of every comparison of the user
        // before the totals are used.
        return getUserData( id, true );
    }

    @Override
    public boolean reserveSpace( ComparePersistence persistence, long reservedSpaceToAdd )
    {
        // Negative reservations are rejected; to drop a reservation, removeReserveSpace is used.
        if( reservedSpaceToAdd < 0 )
        {
            throw new IllegalArgumentException( "negative memory didn't exist" );
        }
        UserComparisonData userComparisonData = getUserData( persistence.getOwnerID(), false );
        // The reservation is only recorded when the comparison is already in the owner's maps; the
        // observers are notified in either case.
        boolean reserved = userComparisonData.updateReservation( true, reservedSpaceToAdd, persistence );
        userComparisonData.notifyObservers();
        return reserved;
    }

    @Override
    public void removeReserveSpace( ComparePersistence persistence )
    {
        UserComparisonData userComparisonData = getUserData( persistence.getOwnerID(), false );
        // add false removes the comparison's reservation and subtracts it from the reserved total.
        userComparisonData.updateReservation( false, 0L, persistence );
        userComparisonData.notifyObservers();
    }

    @Override
    public void monitorComparison( ComparePersistence comparePersistence )
    {
        UserComparisonData userData = getUserData( comparePersistence.getOwnerID(), false );
        boolean addObserver = true;
        // A comparison already carrying a ComparisonObserver gets it rebound to the entry now
        // cached for the owner instead of getting a second observer.
        for( PersistenceObserver observer : comparePersistence.getObservers() )
        {
            if( observer instanceof ComparisonObserver )
            {
                ((ComparisonObserver)observer).userData = userData;
                addObserver = false;
                break;
            }
        }
        if( addObserver )
        {
            comparePersistence.addObserver( new ComparisonObserver( comparePersistence, userData, searchDataCache ) );
        }
        // An unknown comparison is added to the volatile map; for a known one a change notifies
        // the observers at once.
        boolean created = userData.updateComparison( comparePersistence, true );
        accessIndex.addPublication( comparePersistence );
        // The entry is written immediately, bypassing the one-minute throttle.
        userData.store( true, false );

        // Only a newly added comparison triggers the contingent notification, the global CREATED
        // event and its entry in the search index.
        if( created )
        {
            userData.notifyObservers();
            fileStore.notifyGlobalObservers( comparePersistence.getGUID(), EventType.CREATED,
                                             comparePersistence.getGUID(),
                                             false );
            searchDataCache.fireEntryAdded( comparePersistence.getGUID() );
        }
    }

    @Override
    public void notifyChangeInBackground( PersistenceCloudEvent event, boolean passive )
    {
        UserComparisonData userComparisonData;
        // Events for owners without a cached entry are ignored; the entry will be loaded fresh
        // when the owner is next accessed.
        synchronized( userDataCache )
        {
            userComparisonData = userDataCache.get( event.getOwner() );
        }
        if( userComparisonData == null )
        {
            return;
        }
        EventType<?> et = event.getEventType();
        GUID guid = event.getPersistenceID();
        // The passive branch handles CREATED, REMOVED, TOTAL_SIZE_CHANGED and DOCUMENT_CHANGED;
        // the other branch only CREATED and REMOVED; all other events are ignored.
        if( passive )
        {
            if( et == EventType.CREATED || et == EventType.REMOVED || et == EventType.TOTAL_SIZE_CHANGED
                    || et == EventType.DOCUMENT_CHANGED )
            {
                if( et == EventType.TOTAL_SIZE_CHANGED )
                {
                    // A size event with a value patches the size of the known entry in place and
                    // returns without reloading; if the id is in neither map it falls through to
                    // the full reload below.
                    Long value = EventType.TOTAL_SIZE_CHANGED.fromJSON( event.getJsonEventData() );
                    if( value != null )
                    {
                        synchronized( userComparisonData )
                        {
                            ComparePersistenceMetaData metaData = userComparisonData.volatileMetaData.get( guid );
                            if( metaData != null )
                            {
                                // A new metadata object is stored that keeps the modification
                                // time, public flag and difference count and carries only the new
                                // size.
                                userComparisonData.volatileMetaData.put( guid,
                                                                         new ComparePersistenceMetaData( metaData.getLastModified(),
                                                                                                         value,
                                                                                                         metaData.isPublic(),
                                                                                                         metaData.getDifferences() ) );
                                userComparisonData.recalculateSizes();
                                userComparisonData.notifyObservers();
                                return;
                            }
                            metaData = userComparisonData.persistentMetaData.get( guid );
                            if( metaData != null )
                            {
                                userComparisonData.persistentMetaData.put( guid,
                                                                           new ComparePersistenceMetaData( metaData.getLastModified(),
                                                                                                           value,
                                                                                                           metaData.isPublic(),
                                                                                                           metaData.getDifferences() ) );
                                userComparisonData.recalculateSizes();
                                userComparisonData.notifyObservers();
                                return;
                            }
                        }
                    }
                }
                // The metadata before and after reloading from the user's stored data is compared
                // to derive REMOVED, CREATED and META_CHANGED events for every comparison of the
                // user.
                MetaDataMap metaDataOld = new MetaDataMap();
                MetaDataMap metaDataNew = new MetaDataMap();
                synchronized( userComparisonData )
                {
                    metaDataOld.putAll( userComparisonData.volatileMetaData );
                    metaDataOld.putAll( userComparisonData.persistentMetaData );
                }
                userComparisonData.load();
                synchronized( userComparisonData )
                {
                    metaDataNew.putAll( userComparisonData.volatileMetaData );
                    metaDataNew.putAll( userComparisonData.persistentMetaData );
                }
                // Ids present before the reload but not after are reported as removed.
                for( Entry<GUID, ComparePersistenceMetaData> entry : metaDataOld.entrySet() )
                {
                    GUID g = entry.getKey();
                    if( !metaDataNew.containsKey( g ) )
                    {
                        fileStore.notifyGlobalObservers( g, EventType.REMOVED, g, passive );
                    }
                }
                boolean created = false;
                for( Entry<GUID, ComparePersistenceMetaData> entry : metaDataNew.entrySet() )
                {
                    GUID g = entry.getKey();
                    ComparePersistenceMetaData oldData = metaDataOld.get( g );
                    ComparePersistenceMetaData newData = entry.getValue();
                    // Ids that are new after the reload are reported as created; created records
                    // whether the event's own comparison received an event.
                    if( oldData == null )
                    {
                        fileStore.notifyGlobalObservers( g, EventType.CREATED, g, passive );
                        created |= g.equals( guid );
                    }
                    else if( !oldData.equals( newData ) )
                    {
                        // Only changed fields are reported. Example: differences going from 3 to 5
                        // with an unchanged size and time gives a map with only the key
                        // "differences.count" and the pair (3, 5).
                        HashMap<String, Pair<Object>> dataMap = new HashMap<>();
                        if( oldData.getDifferences() != newData.getDifferences() )
                        {
                            dataMap.put( "differences.count",
                                         new Pair<Object>( oldData.getDifferences(), newData.getDifferences() ) );
                        }
                        if( oldData.getSize() != newData.getSize() )
                        {
                            dataMap.put( "size",
                                         new Pair<Object>( oldData.getSize(), newData.getSize() ) );
                        }
                        if( oldData.getLastModified() != newData.getLastModified() )
                        {
                            dataMap.put( "modified", new Pair<Object>( oldData.getLastModified(), newData.getLastModified() ) );
                        }
                        fileStore.notifyGlobalObservers( g, PersistenceObserver.EventType.META_CHANGED, dataMap,
                                                         passive );
                        created |= g.equals( guid );
                    }
                }
                // A CREATED event for the event's own comparison is sent if the reload produced
                // neither a CREATED nor a META_CHANGED event for it.
                if( et == EventType.CREATED && !created )
                {
                    fileStore.notifyGlobalObservers( guid, EventType.CREATED, guid, passive );
                }
                userComparisonData.notifyObservers();
            }
        }
        else
        {
            if( et == EventType.CREATED || et == EventType.REMOVED )
            {
                if( et == EventType.CREATED )
                {
                    try
                    {
                        fileStore.findPersistence( guid );
                    }
                    catch( IOException e )
                    {
                        PDFCCore.LOGGER_CORE.error( e );
                    }
                }
                else
                {
                    // A removed comparison is dropped from the maps, and the store below forces
                    // the persistent map to be written because the id may have been persistent.
                    userComparisonData.removeComparison( guid );
                }
                userComparisonData.notifyObservers();
                userComparisonData.store( true, et == EventType.REMOVED );
            }
        }
    }

    /**
     * Map of comparison meta data by comparison id
     */
    private static class MetaDataMap extends HashMap<GUID, ComparePersistenceMetaData>
    {
        // named type so that the map can be deserialized
    }

    /**
     * Data object that provides user specific access to comparisons
     */
    public static class UserComparisonData implements UserContingent
    {
        /**
         * Account id of the owner; store and load do nothing when the account does not exist or it
         * is the privileged account.
         */
        private GUID userID;

        /** Total bytes used on hard disk */
        private long totalBytes = 0;

        /** Total bytes in use by reservation */
        private long reservedBytes = 0;

        /**
         * Map of comparisons that are persistent, the key is the comparison id and the value is the meta data
         */
        private MetaDataMap persistentMetaData;

        /**
         * Map of comparisons that are not persistent, the key is the comparison id and the value is the meta data
         */
        private MetaDataMap volatileMetaData;

        /** Map of sizes that where reserved but where not saved in the meta data yet */
        private Map<GUID, Long> reservedSizes;

        /**
         * collection of observers that are informed about changes
         */
        private List<UserObserver> observers = new ArrayList<>();

        /** time to the last store of the data */
        private long lastStoreTime = -1;

        /** Marker if the data was changed and is to be stored */
        private boolean changed = false;

        /** Marker if the persistent data was changed and is to be stored */
        private boolean persistentChanged = false;

        /** Marker if the observers still have to be notified about a change */
        private boolean notifyPending = false;

        @Override
        public String toString()
        {
            // The first sum is the number of comparisons in both maps.
            return persistentMetaData.size() + volatileMetaData.size() + " comparisons, " + "total " + totalBytes
                    + " bytes, " + observers.size() + " observers, changes =" + changed;
        }

        /**
         * @param userID the user id of the user
         */
        public UserComparisonData( GUID userID )
        {
            this.userID = userID;
            // load can leave either map null, for example for an unknown account or the privileged
            // id, so both are defaulted to empty maps afterwards.
            load();
            if( volatileMetaData == null )
            {
                volatileMetaData = new MetaDataMap();
            }
            if( persistentMetaData == null )
            {
                persistentMetaData = new MetaDataMap();
            }
        }

        /**
         * Register the comparison in the cache
         *
         * @param comparison the comparison to register
         * @param asVolatile true to register the comparison as volatile entry, false for a persistent entry
         * @return false if the comparison did not exist in this cache yet
         */
        public boolean registerComparison( ComparePersistence comparison, boolean asVolatile )
        {
            GUID comparisonID = comparison.getGUID();
            synchronized( this )
            {
                // Both maps are searched; a comparison already in either one is left untouched and
                // true is returned.
                ComparePersistenceMetaData metaData = volatileMetaData.get( comparisonID );
                if( metaData == null )
                {
                    metaData = persistentMetaData.get( comparisonID );
                }
                if( metaData == null )
                {
                    if( asVolatile )
                    {
                        // New persistent entries also mark the persistent map for writing; new
                        // volatile entries only mark the data as changed.
                        volatileMetaData.put( comparisonID, new ComparePersistenceMetaData() );
                    }
                    else
                    {
                        persistentMetaData.put( comparisonID, new ComparePersistenceMetaData() );
                        persistentChanged = true;
                    }
                    changed = true;
                    return false;
                }
            }
            return true;
        }

        /**
         * Move the id to the volatile entries
         *
         * @param comparisonID the id is move to volatile
         * @return true if the comparison was a persistent entry
         */
        private synchronized boolean moveToVolatile( GUID comparisonID )
        {
            // Persistent comparisons become volatile again when they change; true tells the caller
            // the persistent map must be written.
            ComparePersistenceMetaData data = persistentMetaData.remove( comparisonID );
            if( data != null )
            {
                volatileMetaData.put( comparisonID, data );
                persistentChanged = true;
                changed = true;
                return true;
            }
            return false;
        }

        /**
         * Update the data of a user if a comparison changed
         *
         * @param comparison the comparison how changed
         * @param storeIfNessessary true to notify the observers immediately on changes, false to mark the
         *            notification as pending
         * @return true if comparison was newly added
         */
        public boolean updateComparison( ComparePersistence comparison, boolean storeIfNessessary )
        {
            boolean isNew;
            boolean dataChanged = false;
            synchronized( this )
            {
                // CANCELED, ERROR, FINISHED, IDLE and PAUSED count as final; every other state as
                // still running.
                State state = comparison.getCompareState().getState();
                boolean isFinal;
                switch( state )
                {
                    case CANCELED:
                    case ERROR:
                    case FINISHED:
                    case IDLE:
                    case PAUSED:
                        isFinal = true;
                        break;
                    default:
                        isFinal = false;
                        break;
                }
                ComparePersistenceMetaData data;
                GUID comparisonID = comparison.getGUID();
                synchronized( this )
                {
                    data = volatileMetaData.get( comparisonID );
                    if( data == null )
                    {
                        data = persistentMetaData.get( comparisonID );
                    }
                    // Comparisons seen here for the first time are added as volatile entries.
                    isNew = data == null;
                    if( data == null )
                    {
                        data = new ComparePersistenceMetaData();
                        volatileMetaData.put( comparisonID, data );
                        changed = true;
                    }
                }
                // The old size is kept so totalBytes can be adjusted by the difference instead of
                // being recomputed.
                long oldSize = data.getSize();
                try
                {
                    long oldDiffCount = data.getDifferences();
                    long oldModified = data.getLastModified();
                    data.updateFromPersistence( comparison );
                    // The data counts as changed when size, difference count or modification time
                    // differ after updateFromPersistence; the persistent flag is only set when the
                    // comparison is in the persistent map.
                    dataChanged |= oldSize != data.getSize() || oldDiffCount != data.getDifferences()
                            || oldModified != data.getLastModified();
                    changed |= dataChanged;
                    persistentChanged |= dataChanged && persistentMetaData.containsKey( comparisonID );
                }
                catch( IOException e )
                {
                    PDFCCore.LOGGER_CORE.warn( e );
                }
                // A pending reservation is used up by the bytes added. Example: a reservation of
                // 500 and 200 bytes added leaves 300 reserved and reduces reservedBytes by 200;
                // 700 bytes added reduces it by 500 and removes the entry.
                Long reservedSize = reservedSizes != null ? reservedSizes.get( comparisonID ) : null;
                long oldTotalBytes = totalBytes;
                totalBytes = totalBytes + data.getSize() - oldSize;
                if( reservedSize != null )
                {
                    long bytesAdded = totalBytes - oldTotalBytes;
                    if( bytesAdded > 0 )
                    {
                        long remaining = reservedSize - bytesAdded < 0 ? 0 : reservedSize - bytesAdded;
                        reservedBytes -= reservedSize - remaining;
                        if( remaining == 0 )
                        {
                            reservedSizes.remove( comparisonID );
                            // The reservation map is set back to null when its last entry goes,
                            // which is how the other methods recognize that no reservations exist.
                            if( reservedSizes.size() == 0 )
                            {
                                reservedSizes = null;
                            }
                        }
                        else
                        {
                            reservedSizes.put( comparisonID, remaining );
                        }
                    }
                }
                if( !isFinal && data.getSize() > 0 )
                {
                    new ComparePersistenceMetaData( data.getLastModified(), data.getSize() * -1, data.isPublic(),
                                                    data.getDifferences() );
                }
            }
            // A new comparison never notifies here; for known ones either the observers are
            // notified now or the notification is marked pending, and a later call with
            // storeIfNessessary true also flushes an earlier pending notification.
            if( !isNew && (dataChanged || notifyPending) )
            {
                if( storeIfNessessary )
                {
                    notifyObservers();
                }
                else
                {
                    notifyPending = true;
                }
            }
            return isNew;
        }

        /**
         * Update the reservations of a user if a comparison generation is started or finished
         *
         * @param add if reservation is to be added, else false if reservation was updated or removed because it is
         *            complete
         * @param reservedBytesNew the bytes to reserve for the user
         * @param comparison the comparison how changed
         * @return true if the comparison is known for this user
         */
        public synchronized boolean updateReservation( boolean add, long reservedBytesNew, ComparePersistence comparison )
        {
            boolean contained = false;
            GUID comparisonID = comparison.getGUID();
            synchronized( this )
            {
                // A reservation is only accepted for a comparison that is in one of the maps.
                contained = volatileMetaData.containsKey( comparisonID ) || persistentMetaData.containsKey( comparisonID );
            }
            if( contained )
            {
                if( add )
                {
                    if( reservedSizes == null )
                    {
                        reservedSizes = new HashMap<>();
                    }
                    // A new reservation for the same comparison replaces the old one. Example: 300
                    // reserved before and 500 now raises reservedBytes by 500 - 300 = 200.
                    Long reservedSize = reservedSizes.get( comparisonID );
                    reservedSizes.put( comparisonID, reservedBytesNew );
                    reservedBytes = reservedSize == null ? reservedBytes + reservedBytesNew
                            : reservedBytes + reservedBytesNew - reservedSize;
                }
                else
                {
                    // remove reservation because comparison is generated
                    if( reservedSizes != null )
                    {
                        // Removal subtracts whatever is still reserved for the comparison; a
                        // missing reservation changes nothing.
                        Long reservedSize = reservedSizes.remove( comparisonID );
                        if( reservedSize != null )
                        {
                            reservedBytes -= reservedSize;
                        }
                    }
                }
                return true;
            }
            return false;
        }

        /**
         * Use the cached meta data to calculate the total number of used and reserved bytes
         *
         * @return true if the totals have changed
         */
        public boolean recalculateSizes()
        {
            // Totals are rebuilt from the metadata sizes; reservations only count for ids still
            // present in a map, while entries for other ids remain in reservedSizes.
            long bytesTotal = 0;
            long reservedBytesTotal = 0;
            synchronized( this )
            {
                for( Entry<GUID, ComparePersistenceMetaData> entry : volatileMetaData.entrySet() )
                {
                    bytesTotal += entry.getValue().getSize();
                    if( reservedSizes != null )
                    {
                        Long reservedSize = reservedSizes.get( entry.getKey() );
                        if( reservedSize != null )
                        {
                            reservedBytesTotal += reservedSize.longValue();
                        }
                    }
                }
                for( Entry<GUID, ComparePersistenceMetaData> entry : persistentMetaData.entrySet() )
                {
                    bytesTotal += entry.getValue().getSize();
                    if( reservedSizes != null )
                    {
                        Long reservedSize = reservedSizes.get( entry.getKey() );
                        if( reservedSize != null )
                        {
                            reservedBytesTotal += reservedSize.longValue();
                        }
                    }
                }
            }
            // The return value reports whether either total differed from the incrementally kept
            // one; both totals are replaced in any case.
            boolean changed = totalBytes != bytesTotal || reservedBytesTotal != reservedBytes;
            totalBytes = bytesTotal;
            reservedBytes = reservedBytesTotal;
            return changed;
        }

        /**
         * Store the data to the persistent store
         *
         * @param timeout true to store even if the last store is less than a minute ago
         * @param changePersistent if persistent data has changed
         */
        private synchronized void store( boolean timeout, boolean changePersistent )
        {
            // A persistent write is forced only when there are unsaved changes at all.
            persistentChanged |= changePersistent && changed;
            if( !changed && !persistentChanged )
            {
                return;
            }
            // Without timeout, writes are throttled to one per minute. Example: a store 30 seconds
            // after the last write returns and keeps the change flags, so a later call writes the
            // data.
            if( timeout || System.currentTimeMillis() - lastStoreTime > 60 * 1000 )
            {
                // During maintenance the changes stay marked and are written by a later call.
                if( MaintenanceMode.getState() == MaintenanceMode.IN_PROGRESS )
                {
                    // don't persist changes during maintenance mode
                    return;
                }
                UserManager userManager = UserManager.getRecoveryEnabledInstance();
                if( userManager.getUserAccount( userID ) == null || UserManager.PRIVILEGED_ACCOUNT_ID.equals( userID ) )
                {
                    return;
                }

                // The volatile map is written on every store, the persistent map only when marked
                // as changed.
                byte[] bytes = new Bon().toBinary( volatileMetaData );
                userManager.storeBinaryData( userID, volatileComparisonsKey, new FastByteArrayInputStream( bytes ),
                                             bytes.length );
                if( persistentChanged )
                {
                    byte[] bytesP = new Bon().toBinary( persistentMetaData );
                    userManager.storeBinaryData( userID, persistentComparisonsKey, new FastByteArrayInputStream( bytesP ),
                                                 bytesP.length );
                }
                // The comparison count is stored on the user so that getManagedUserIDs can find
                // the user.
                MutableUserData data = new MutableUserData();
                int usedComparison = getUsedComparison();
                data.put( comparisonCountField, usedComparison );

                try
                {
                    userManager.updateUserData( userID, data );
                }
                catch( IllegalArgumentException ex )
                {
                    // the user account can be deleted or modified during update
                }

                // The flags are cleared and the time recorded only after the data has been
                // written.
                changed = false;
                persistentChanged = false;
                lastStoreTime = System.currentTimeMillis();
            }
        }

        public synchronized boolean hasChanges()
        {
            return changed || persistentChanged;
        }

        /**
         * Notify all observers that the user has changed
         */
        public void notifyObservers()
        {
            // Observers receive this entry as the contingent; the pending notification flag is
            // cleared afterwards.
            forEachObserver( o -> o.contingentChanged( this ) );
            notifyPending = false;
        }

        public void forEachObserver( Consumer<? super UserObserver> action )
        {
            // Callbacks run while the observer lock is held.
            synchronized( observers )
            {
                observers.forEach( action );
            }
        }

        /**
         * @return the user id of the user
         */
        @Override
        public GUID getUserID()
        {
            return userID;
        }

        /**
         * List of comparison ids that the current user has access to.
         *
         * @return list of comparison ids for current user
         */
        public synchronized List<GUID> getComparisonIds()
        {
            // Volatile ids come first, followed by persistent ids.
            List<GUID> list = new ArrayList<>( volatileMetaData.size() + persistentMetaData.size() );
            list.addAll( volatileMetaData.keySet() );
            list.addAll( persistentMetaData.keySet() );
            return list;
        }

        /**
         * Get the meta data of the given comparison
         *
         * @param comparisonID the comparison id
         * @return the meta data or null if the comparison id does not exists in this user
         */
        public synchronized ComparePersistenceMetaData getMetaData( GUID comparisonID )
        {
            // The cached maps are checked first; only a miss goes to the persistence factory.
            ComparePersistenceMetaData data = volatileMetaData.get( comparisonID );
            if( data == null )
            {
                data = persistentMetaData.get( comparisonID );
            }
            if( data == null )
            {
                PersistenceFactory factory = ServerPluginManager.getInstance()
                                                                .getSingleInstance( PersistenceFactory.class );
                try
                {
                    ComparePersistence comparison = factory.getPersistenceSystemAccess( comparisonID );
                    if( comparison != null )
                    {
                        // With storeIfNessessary false, updateComparison adds an unknown
                        // comparison to the volatile map, which is why the result is read from
                        // there.
                        updateComparison( comparison, false );
                        data = volatileMetaData.get( comparisonID );
                    }
                }
                catch( IOException e )
                {
                    PDFCCore.LOGGER_CORE.error( e );
                }
            }
            return data;
        }

        /**
         * Remove the comparison from the cache
         *
         * @param comparisonID the comparison id to delete
         */
        public synchronized void removeComparison( GUID comparisonID )
        {
            ComparePersistenceMetaData data;
            synchronized( this )
            {
                // The persistent map must be written if the id was persistent; the id is removed
                // from both maps.
                persistentChanged |= persistentMetaData.containsKey( comparisonID );
                data = volatileMetaData.remove( comparisonID );
                if( data == null )
                {
                    data = persistentMetaData.remove( comparisonID );
                }
                else
                {
                    persistentMetaData.remove( comparisonID );
                }
            }
            // The comparison's size is subtracted from the disk total and any reservation for it
            // is dropped.
            if( data != null )
            {
                changed = true;
                totalBytes -= data.getSize();
            }
            if( reservedSizes != null )
            {
                Long reservedSize = reservedSizes.remove( comparisonID );
                if( reservedSize != null )
                {
                    reservedBytes -= reservedSize;
                }
            }
            // With no comparisons left the disk total is reset to exactly 0.
            if( getUsedComparison() == 0 )
            {
                totalBytes = 0;
            }
        }

        /**
         * Add an observer for the current user
         *
         * @param userObserver the observer to add
         */
        private void addUserObserver( UserObserver userObserver )
        {
            synchronized( observers )
            {
                // Observers are compared with equals, so adding the same observer twice keeps one
                // entry.
                if( !observers.contains( userObserver ) )
                {
                    observers.add( userObserver );
                }
            }
        }

        /**
         * Remove an observer of the current user
         *
         * @param userObserver the observer to remove
         * @return true if the observer was the last one
         */
        private boolean removeUserObserver( UserObserver userObserver )
        {
            synchronized( observers )
            {
                observers.remove( userObserver );
            }
            // True means no observers remain, which lets the cache entry time out.
            return observers.isEmpty();
        }

        /**
         * Returns the number of used comparisons
         *
         * @return the number of used comparisons
         */
        @Override
        public synchronized int getUsedComparison()
        {
            // Counts the comparisons in both maps; reservations do not add to the count.
            return volatileMetaData.size() + persistentMetaData.size();
        }

        /**
         * @return total bytes used on hard disk
         * @see ContingentManager#QUOTA_TYPE#hdd
         */
        @Override
        public long getUsedHardDiskSpace()
        {
            // Reserved bytes count as used, so a running comparison already consumes its reserved
            // space in the disk quota.
            return totalBytes + reservedBytes;
        }

        /**
         * Load user comparison data from persistence
         */
        public synchronized void load()
        {
            UserManager userManager = UserManager.getRecoveryEnabledInstance();
            UserAccount user = userManager.getUserAccount( userID );
            // Unknown accounts and the privileged account keep whatever maps they have, which may
            // be null before the constructor defaults them.
            if( user == null || UserManager.PRIVILEGED_ACCOUNT_ID.equals( userID ) )
            {
                return;
            }
            try(InputStream in = userManager.getBinaryData( userID, persistentComparisonsKey ))
            {
                boolean loaded = false;
                if( in != null )
                {
                    Bon bon = new Bon();
                    // Persistent and volatile data are read from separate binary keys; loaded
                    // becomes true if either key has data.
                    persistentMetaData = bon.fromBinary( in, MetaDataMap.class );
                    loaded = true;
                }
                else
                {
                    persistentMetaData = new MetaDataMap( );
                }
                
                try(InputStream in2 = userManager.getBinaryData( userID, volatileComparisonsKey ))
                {
                    if( in2 != null )
                    {
                        Bon bon = new Bon();
                        volatileMetaData = bon.fromBinary( in2, MetaDataMap.class );
                        loaded = true;
                    }
                    else
                    {
                        volatileMetaData = new MetaDataMap();
                    }
                }

                // Only when neither binary key has data is the legacy JSON field read; it fills
                // the persistent map and the field is then cleared.
                if( !loaded )
                {
                    // read legacy data
                    String data = user.getValue( legacyComparisonIds );
                    if( data != null )
                    {
                        Json json = new Json();
                        persistentMetaData = json.fromJson( data, MetaDataMap.class );
                        volatileMetaData = new MetaDataMap();
                        loaded = true;
                        // remove legacy field
                        MutableUserData mutableUserData = new MutableUserData();
                        mutableUserData.put( legacyComparisonIds, null );
                        try
                        {
                            userManager.updateUserData( userID, mutableUserData );
                        }
                        catch( IllegalArgumentException ex )
                        {
                            // the user account can be deleted or modified during update
                        }
                    }
                }
                if( loaded )
                {
                    boolean removed = false;
                    // An id in both maps is removed from the persistent map, and both maps are
                    // written immediately.
                    for( GUID guid : volatileMetaData.keySet() )
                    {
                        if( persistentMetaData.containsKey( guid ) )
                        {
                            persistentMetaData.remove( guid );
                            removed = true;
                        }
                    }
                    if( removed )
                    {
                        changed = true;
                        persistentChanged = true;
                        store( true, true );
                    }
                    // Totals are rebuilt only when data was loaded; otherwise the previous totals
                    // remain.
                    recalculateSizes();
                }
            }
            catch( Exception e )
            {
                PDFCCore.LOGGER_CORE.error( e );
            }
        }

        /**
         * Make the entry persistent, it will never timeout
         *
         * @param comparePersistence the id is moved to persistent one
         */
        public synchronized void markPersistent( ComparePersistence comparePersistence )
        {
            GUID comparisonID = comparePersistence.getGUID();
            // Only a volatile comparison is moved; one that is already persistent or unknown
            // changes nothing. The move is written immediately.
            ComparePersistenceMetaData data = volatileMetaData.remove( comparisonID );
            if( data != null )
            {
                persistentMetaData.put( comparisonID, data );
                persistentChanged = true;
                changed = true;
                store( true, true );
            }
        }
    }

    /**
     * Observer of a comparison that updates the user data, the access index and the search index
     */
    private class ComparisonObserver implements PersistenceObserver
    {
        /**
         * Set to false after a REMOVED event; changed ignores every later event.
         */
        private boolean valid = true;

        /**
         * Last progress state seen; only a different state notifies the users.
         */
        private State state;

        /**
         * Last known values of the size and document tags, used as old values when tag changes are
         * reported to the search cache.
         */
        private Object sizeValue = Integer.valueOf( 0 );

        /**
         * Pending delayed size update; each new size event cancels and replaces it.
         */
        private DefaultTimerTask sizeTimerTask = null;

        private Object document1Value = null;

        private Object document2Value = null;

        /**
         * Users and groups that notifyUsers informs in addition to the owner; an empty set means
         * only the owner's observers.
         */
        private Set<UserOrGroup> allowedUsersOrGroups;

        private ComparePersistence persistence;

        private UserComparisonData userData;

        private ComparisonSearchCache searchDataCache;

        /**
         * Create the observer for a comparison that user observers of the user where the comparison belongs to
         *
         * @param persistence the comparison to observer
         * @param userData the data of the user where the comparison belongs to
         * @param searchDataCache cache to get indexed data of a comparison
         */
        public ComparisonObserver( ComparePersistence persistence, UserComparisonData userData,
                            ComparisonSearchCache searchDataCache )
        {
            this.persistence = persistence;
            this.userData = userData;
            this.searchDataCache = searchDataCache;
            // The initial values come from the comparison so that the first reported change has a
            // correct old value.
            this.state = persistence.getCompareState().getState();
            sizeValue = persistence.getTagValue( TAG.SIZE );
            document1Value = persistence.getTagValue( TAG.DOCUMENT_1 );
            document2Value = persistence.getTagValue( TAG.DOCUMENT_2 );
            allowedUsersOrGroups = new HashSet<>( persistence.getAllowedUsersOrGroups() );
        }

        @Override
        public boolean isValid()
        {
            return valid;
        }

        private Object updateTag( PersistenceFactory.TAG tag, Object oldValue )
        {
            // A type change between the old and new value is only logged; the change is still
            // reported.
            Object newValue = persistence.getTagValue( tag );
            if( oldValue != null && newValue != null && oldValue.getClass() != newValue.getClass() )
            {
                PDFCCore.LOGGER_CORE
                        .error( "error updateIndex invalid types\nold = " + oldValue + "\nnew = " + newValue );
            }
            // The search cache ignores the change when both values are equal; the new value is
            // returned for the caller to keep.
            searchDataCache.fireTagChanged( persistence.getGUID(), tag, oldValue, newValue );
            return newValue;
        }

        private void notifyUsers( Consumer<? super UserObserver> action )
        {
            // Without allowed users or groups, only the observers of this comparison's user entry
            // are informed.
            if( allowedUsersOrGroups.size() == 0 )
            {
                userData.forEachObserver( action );
                return;
            }
            // Otherwise the owner, every listed user and every member of each listed group that is
            // known to the publication index are informed once each.
            Set<GUID> users = new HashSet<>();
            users.add( persistence.getOwnerID() );
            for( UserOrGroup userOrGroup : allowedUsersOrGroups )
            {
                if( userOrGroup.getType() == Type.group )
                {
                    PublicationIndex.MembershipSets group = accessIndex.getGroupSets( userOrGroup.getId() );
                    if( group != null )
                    {
                        users.addAll( group.getMembers() );
                    }
                }
                else
                {
                    users.add( userOrGroup.getId() );
                }
            }
            for( GUID user : users )
            {
                UserComparisonData comparisonData = userDataCache.get( user );
                if( comparisonData != null )
                {
                    comparisonData.forEachObserver( action );
                }
                else
                {
                    // A user without a cached entry is removed from the group sets, since nobody
                    // is watching for it.
                    accessIndex.removeUserFromGroups( user );
                }
            }
        }

        @Override
        public synchronized <T> void changed( EventType<T> eventType, T data, boolean passive )
        {
            // Events after removal are ignored.
            if( !valid )
            {
                return;
            }
            GUID guid = persistence.getGUID();
            // Special treatment of some events
            if( eventType == EventType.TOTAL_SIZE_CHANGED )
            {
                // The comparison becomes volatile, the entry is updated with immediate
                // notification, and outside passive mode it is stored subject to the one-minute
                // throttle.
                boolean persistent = userData.moveToVolatile( guid );
                userData.updateComparison( persistence, true );
                if( !passive )
                {
                    userData.store( false, persistent );
                }
                if( sizeTimerTask != null )
                {
                    sizeTimerTask.cancel();
                }
                // The size tag update is debounced. Example: three size events within 10 seconds
                // cancel the first two tasks, so the index and global observers get only one
                // update ten seconds after the last event.
                sizeTimerTask = new DefaultTimerTask() {

                    @Override
                    public void runImpl() throws Throwable
                    {
                        Object oldValue = sizeValue;
                        sizeValue = updateTag( TAG.SIZE, oldValue );
                        if( !Objects.equals( oldValue, sizeValue ) )
                        {
                            fileStore.notifyGlobalObservers( guid, EventType.TOTAL_SIZE_CHANGED,
                                                             (sizeValue instanceof Number) ? Long.valueOf( ((Number)sizeValue).longValue() ) : Long.valueOf( persistence.getTotalSize() ),
                                                             passive );
                        }
                    }
                };
                DefaultTimer.getInstance().schedule( sizeTimerTask, 10000 );
                return;
            }
            else if( eventType == EventType.DOCUMENT_CHANGED )
            {
                // true in the event data means document 1 changed, anything else document 2.
                boolean document1Changed = Boolean.TRUE.equals( data );
                Object oldValue = document1Changed ? document1Value : document2Value;
                boolean persistent = userData.moveToVolatile( guid );
                userData.updateComparison( persistence, true );
                // In passive mode the user entry is reloaded from storage, otherwise it is written
                // at once.
                reloadOrStore( passive, persistent );
                Object newValue = updateTag( document1Changed ? TAG.DOCUMENT_1 : TAG.DOCUMENT_2, oldValue );
                if( document1Changed )
                {
                    document1Value = newValue;
                }
                else
                {
                    document2Value = newValue;
                }
                // document changed
                fileStore.notifyGlobalObservers( guid, EventType.DOCUMENT_CHANGED, Boolean.valueOf( document1Changed ),
                                                 passive );

                // Size changed
                sizeValue = updateTag( TAG.SIZE, sizeValue );
                fileStore.notifyGlobalObservers( guid, EventType.TOTAL_SIZE_CHANGED,
                                                 (sizeValue instanceof Number) ? Long.valueOf( ((Number)sizeValue).longValue() ) : Long.valueOf( persistence.getTotalSize() ),
                                                 passive );
                return;
            }
            else if( eventType == EventType.META_CHANGED )
            {
                // Metadata updates mark the notification pending instead of notifying the user
                // observers at once.
                userData.updateComparison( persistence, false );
                @SuppressWarnings( "unchecked" )
                Map<String, Pair<Object>> dataMap = (Map<String, Pair<Object>>)data;
                Map<String, Object> oldValues = new HashMap<>();
                Map<String, Object> newValues = new HashMap<>();
                // Each pair is split with get(true) into oldValues and get(false) into newValues
                // before being passed to the search cache.
                for( Object o : dataMap.keySet() )
                {
                    String key = o.toString();
                    Pair<Object> value = dataMap.get( key );
                    oldValues.put( key, value.get( true ) );
                    newValues.put( key, value.get( false ) );
                }
                searchDataCache.fireEntryChanged( guid, oldValues, newValues );
                // title, difference count and modification changes are pushed to the client
                if( newValues.containsKey( "title" ) || newValues.containsKey( "differences.count" ) ||
                        newValues.containsKey( "modified" ) )
                {
                    fileStore.notifyGlobalObservers( guid, EventType.META_CHANGED, (Map)data, passive );
                }
                else
                {
                    userData.forEachObserver( o -> o.comparisonModified( persistence ) );
                }
            }
            else if( eventType == EventType.PUBLISHING_CHANGED )
            {
                userData.updateComparison( persistence, true );
                boolean persistent;
                synchronized( userData )
                {
                    // Whether the persistent map must be written depends on where the comparison
                    // is after the update.
                    persistent = userData.persistentMetaData.containsKey( guid );
                }
                reloadOrStore( passive, persistent );
                Set<UserOrGroup> oldUsers = allowedUsersOrGroups;
                if( PUBLICATION_MODE.persistent_public == data )
                {
                    allowedUsersOrGroups = new HashSet<>( persistence.getAllowedUsersOrGroups() );
                }
                // The publication index is updated from the previous set to the current one, and
                // the observer then keeps the current set.
                accessIndex.updatePublication( guid, oldUsers, persistence.getAllowedUsersOrGroups() );
                allowedUsersOrGroups = new HashSet<>( persistence.getAllowedUsersOrGroups() );
                fileStore.notifyGlobalObservers( guid, EventType.PUBLISHING_CHANGED, persistence.getPublicationMode(),
                                                 passive );
                return;
            }
            else if( eventType == EventType.PREVIEW_GENERATED )
            {
                // Previews are forwarded to the global observers without touching the user entry.
                fileStore.notifyGlobalObservers( guid, EventType.PREVIEW_GENERATED, (PreviewData)data, passive );
                return;
            }
            else if( eventType == EventType.REMOVED )
            {
                // Only in non-passive mode are the search entry and the user's map entry removed;
                // in passive mode reloadOrStore reloads the user entry instead.
                if( !passive )
                {
                    sizeValue = updateTag( TAG.SIZE, sizeValue );
                    searchDataCache.fireEntryRemoved( guid );
                    userData.removeComparison( guid );
                }

                // A public comparison is removed from each listed group's publication set and each
                // listed user's publications.
                if( persistence.getPublicationMode() == PUBLICATION_MODE.persistent_public )
                {
                    for( UserOrGroup userOrGroup : persistence.getAllowedUsersOrGroups() )
                    {
                        if( userOrGroup.getType() == Type.group )
                        {
                            PublicationIndex.MembershipSets group = accessIndex.getGroupSets( userOrGroup.getId() );
                            if( group != null )
                            {
                                group.removePublication( guid );
                            }
                        }
                        else
                        {
                            accessIndex.removeUserPublication( userOrGroup.getId(), guid );
                        }
                    }
                }
                reloadOrStore( passive, true );
                userData.notifyObservers();
                accessIndex.removeUserPublications( guid );
                fileStore.notifyGlobalObservers( guid, EventType.REMOVED, guid, passive );
                // Marking the observer invalid makes changed ignore all later events for this
                // comparison.
                valid = false;
                return;
            }
            else if( eventType == EventType.PROGRESS )
            {
                ProgressState progressState = (ProgressState)data;
                State newState = progressState.getId();
                // CLOUDCOMPARE progress is ignored entirely.
                if( newState == State.CLOUDCOMPARE )
                {
                    return;
                }
                if( newState != state )
                {
                    notifyUsers( o -> o.comparisonModified( persistence ) );
                    state = newState;
                }
                // In passive mode only the state-change notification is sent; nothing is updated
                // or stored.
                if( passive )
                {
                    return;
                }
                // While the state is COMPARING the metadata is not updated.
                if( newState != State.COMPARING )
                {
                    userData.updateComparison( persistence, true );
                }
                State state = persistence.getCompareState().getState();
                // Final states store immediately; other states store at most once a minute.
                switch( state )
                {
                    case CANCELED:
                    case ERROR:
                    case FINISHED:
                    case IDLE:
                    case PAUSED:
                        userData.store( true, false );
                        break;
                    default:
                        userData.store( false, false );
                }
                return;
            }
        }

        /**
         * Reload the data from storage or store it to storage
         * @param reload true if data should be reloaded
         * @param persistent true if change is for persistent data
         */
        private void reloadOrStore( boolean reload, boolean persistent )
        {
            // Passive events reload the entry from storage; others write it with the given
            // persistent flag.
            if( reload )
            {
                userData.load();
            }
            else
            {
                userData.store( true, persistent );
            }
        }

    }

    @Override
    public void notifyComparisonTimeout( ComparePersistence comparePersistence )
    {
        UserComparisonData data;
        // Only owners with a cached entry are updated; otherwise the timeout has no effect here.
        synchronized( userDataCache )
        {
            data = userDataCache.get( comparePersistence.getOwnerID() );
        }
        if( data == null )
        {
            return;
        }
        // The timed-out comparison is moved to the persistent map and written immediately.
        data.markPersistent( comparePersistence );
    }

    /**
     * Cache that manages some selected meta data from all persistence to permit the search for search term on them
     */
    private class ComparisonSearchCache extends AbstractSearchDataCache<GUID>
    {

        /**
         * Search data maps every TAG name to the comparison's value for that tag; null is returned
         * when the comparison cannot be found or read, and callers then skip it.
         */
        public Map<String, Object> buildSearchData( GUID key )
        {
            try
            {
                ComparePersistence p = fileStore.findPersistence( key );
                if( p == null )
                {
                    return null;
                }
                Map<String, Object> map = new HashMap<>();
                for( PersistenceFactory.TAG tag : PersistenceFactory.TAG.values() )
                {
                    map.put( tag.getTag().getTag(), p.getTagValue( tag ) );
                }
                return map;
            }
            catch( AccessDeniedException | IOException e )
            {
                PDFCCore.LOGGER_CORE.error( e );
                return null;
            }
        }

        @Override
        public Iterator<GUID> iterator()
        {
            // The iterated ids are those of all users found by getManagedUserIDs, so comparisons
            // of users whose count has never been stored are not included.
            List<GUID> list = new ArrayList<>();
            for( GUID userId : getManagedUserIDs() )
            {
                List<GUID> userEntries = getComparisonIDsForUser( userId, null );
                list.addAll( userEntries );
            }
            return list.iterator();
        }

        public void fireEntryAdded( GUID guid )
        {
            // Listeners are told only when search data could be built for the comparison.
            Map<String, Object> data = buildSearchData( guid );
            if( data == null )
            {
                return;
            }
            for( SearchDataCacheChangeListener l : getListeners() )
            {
                l.entryAdded( guid, data );
            }
        }

        public void fireTagChanged( GUID guid, TAG tag, Object oldValue, Object newValue )
        {
            // Equal values, including both null, produce no event.
            if( Objects.equals( oldValue, newValue ) )
            {
                return;
            }
            String tagName = tag.getTag().getTag();
            Map<String, Object> oldData = new HashMap<>();
            oldData.put( tagName, oldValue );
            Map<String, Object> newData = new HashMap<>();
            newData.put( tagName, newValue );
            // The change is reported as single-entry old and new maps keyed by the tag name.
            fireEntryChanged( guid, oldData, newData );
        }

        public void fireEntryChanged( GUID guid, Map<String, Object> oldData, Map<String, Object> newData )
        {
            for( SearchDataCacheChangeListener l : getListeners() )
            {
                l.entryChanged( guid, oldData, newData );
            }
        }

        public void fireEntryRemoved( GUID guid )
        {
            // Search data is built from the comparison at removal time; if it can no longer be
            // found, no listener is told about the removal.
            Map<String, Object> data = buildSearchData( guid );
            if( data == null )
            {
                return;
            }
            for( SearchDataCacheChangeListener l : getListeners() )
            {
                l.entryRemoved( guid, data );
            }
        }

        @Override
        public Map getCacheEntry( Object key )
        {
            // Entries are built on demand for each key; nothing is cached here.
            return buildSearchData( (GUID)key );
        }
    }

}

/*
 * Keeps file-backed comparisons in a timed memory cache keyed by GUID, loads them from store
 * entries on demand, creates and removes them, and mirrors their events to other nodes.
 * Comparisons enter the cache through loadPersistence or createComparison. Each one is handed to
 * the contingent manager and gets a forwarder that sends its locally caused events as
 * PersistenceCloudEvents. Incoming events arrive through eventReceived and handleCloudEvent, which
 * apply them passively to the cached comparison while a thread-local flag keeps them from being
 * sent out again. Removal marks the GUID in removingIDs before removeComparison deletes the entry,
 * and removeComparison refuses unmarked GUIDs. Cache access is guarded by the shared lock object,
 * which the background contingent monitor also uses while it refreshes total sizes every five
 * seconds.
 */
package com.inet.pdfc.server.persistence.impl.file;

import com.inet.cache.CacheTimeoutListener;
import com.inet.cache.MemoryStoreMap;
import com.inet.cache.internal.AbstractMap;
import com.inet.id.GUID;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.generator.message.ErrorData;
import com.inet.pdfc.generator.message.InfoData;
import com.inet.pdfc.generator.message.PageDataImpl;
import com.inet.pdfc.generator.message.PartialDiffs;
import com.inet.pdfc.generator.message.ProgressState;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.CompareState;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.PersistenceObserver;
import com.inet.pdfc.plugin.persistence.PersistenceObserver.EventType;
import com.inet.pdfc.plugin.persistence.QuotaExceededException;
import com.inet.pdfc.plugin.persistence.UserContingent;
import com.inet.pdfc.plugin.persistence.UserPersistenceManager;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.plugin.persistence.UserState;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultModelData;
import com.inet.pdfc.results.ResultPage;
import com.inet.pdfc.server.ComparisonEvent;
import com.inet.pdfc.server.PDFCServerPlugin;
import com.inet.pdfc.server.persistence.ContingentManager;
import com.inet.pdfc.server.persistence.GuidEntryStore;
import com.inet.pdfc.server.persistence.impl.UserComparisonManager;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.persistence.MaintenanceMode;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.persistence.PersistenceListener;
import com.inet.persistence.spi.PersistenceLogger;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.index.IndexSearchEngine;
import com.inet.thread.BaseRunnableSession;
import com.inet.thread.RunnableSession;
import com.inet.thread.SessionLocator;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public class FilePersistenceFactory implements PersistenceFactory, PersistenceListener<PersistenceCloudEvent>
{

    /**
     * Source of the persistence entries: an entry exists for each stored comparison, and it is
     * deleted on removal.
     */
    private GuidEntryStore store;

    /**
     * GUIDs whose removal has started, guarded by synchronizing on the set itself. It is shared
     * with the contingent monitor, which skips these IDs, and it is cleared in removeComparison's
     * finally block or when a REMOVED event is received.
     */
    private final Set<GUID> removingIDs = new HashSet<>();

    /**
     * Cache of loaded comparisons. Its timeout is the user disconnect time converted from minutes
     * to seconds, and an entry only leaves when the timeout check installed in the constructor
     * returns true.
     */
    private MemoryStoreMap<GUID, CoreComparePersistence> persistences; // GUID->ComparePersistence

    /**
     * Monitor guarding cache lookups and inserts; the same object is passed to the contingent
     * monitor.
     */
    private Object lock = new Object();

    /**
     * Filled lazily by getContingentManager; the timeout cleanup thread and removeComparison read
     * this field directly rather than through the getter.
     */
    private ContingentManager contingentManager;

    /**
     * Daemon thread running the ContingentMonitor; finalize interrupts it, which ends its loop.
     */
    private Thread monitorThread;

    /**
     * Set to TRUE on a thread while it handles a received cloud event, so CloudEventForwarder does
     * not send the events applied there back out; reset to FALSE in a finally block.
     */
    private ThreadLocal<Boolean> suppressEvents = new ThreadLocal<>();


    /**
     * Copy-on-write list: add and remove build a new list and swap the reference, so an iteration
     * already in progress never sees the list change.
     */
    private List<GlobalPersistenceObsever> globalObservers = new ArrayList<>();

    /**
     * Builds the cache with the user disconnect time as its timeout, installs the timeout check
     * and listener, then starts the contingent monitor thread.
     */
    public FilePersistenceFactory( GuidEntryStore store )
    {
        // USER_DISCONNECT_TIME_VALUE is in minutes; multiplying by 60 gives seconds, e.g. 30
        // minutes becomes 1800.
        this.persistences = new MemoryStoreMap<>( PDFCServerPlugin.USER_DISCONNECT_TIME_VALUE.get() * 60, true );
        this.store = store;
        // Decides whether an expired entry may really be dropped; returning false keeps it cached.
        persistences.setTimeoutCheck( entry -> {
            CoreComparePersistence ps = entry.getValue();

            if( ps == null )
            {
                // An empty slot has nothing to keep alive.
                return true;
            }

            // A comparison that is running, waiting, paused or updating a document is never
            // evicted.
            switch( ps.getCompareState().getState() )
            {
                case CANCELING:
                case COMPARING:
                case PAUSED:
                case QUEUED:
                case START:
                case UPDATE_DOCUMENT:
                    return false;
                default:
            }

            // A single observer that refuses to time out keeps the comparison cached.
            List<PersistenceObserver> observers = ps.getObservers();
            for( PersistenceObserver persistenceObserver : observers )
            {
                if( !persistenceObserver.canTimeout() )
                {
                    return false;
                }
            }

            // abandoned comparisons time out regardless of the last viewer access
            if( PDFCServerPlugin.COMPARISON_DELETE_VALUE.get() && UserComparisonManager.isAbandoned( null, ps ) )
            {
                return true;
            }

            // The entry stays while any viewer accessed it inside the disconnect window; e.g. with
            // 30 minutes, an access less than 1,800,000 ms ago keeps it.
            for( UserSession s : ps.getViewers() )
            {
                if( s.getLastAccess() > System.currentTimeMillis() - getUserDisconnectTimeMillis() )
                {
                    return false;
                }
            }
            // Reached only when no viewer was active within the window, including when there are
            // no viewers at all.
            return true;
        } );
        // Runs for entries the check above accepted for eviction.
        persistences.addTimeoutListener( new CacheTimeoutListener<>()
        {
            @Override
            public void timeout( GUID key, CoreComparePersistence value )
            {
                handleTimeout( key, value );
            }

            // Either deletes an abandoned comparison immediately, or closes its stores on a
            // separate thread and reports the timeout to the contingent manager.
            public void handleTimeout( GUID key, CoreComparePersistence value )
            {
                if( value == null )
                {
                    return;
                }

                try
                {

                    // immedidate remove without closing streams
                    if( PDFCServerPlugin.COMPARISON_DELETE_VALUE.get() && UserComparisonManager.isAbandoned( null, value ) )
                    {
                        // remove checks the current account's permissions, so the call is made
                        // inside a privileged account scope.
                        try (UserAccountScope scope = UserAccountScope.createPrivileged())
                        {
                            remove( value.getGUID(), false );
                        }
                        return;
                    }

                    // Closing the stores and reporting the timeout happen on a separate named
                    // thread, so the listener returns without waiting for them.
                    new Thread( () -> {
                        try
                        {
                            value.closeStores( true );
                        }
                        catch( IOException e )
                        {
                            PDFCCore.LOGGER_CORE.error( e );
                        }
                        contingentManager.notifyComparisonTimeout( value );
                    }, "CleanUp for comparison " + key ).start();
                }
                catch( Exception e )
                {
                    PDFCCore.LOGGER_CORE.error( e );
                }
            }
        } );

        ContingentMonitor contingentMonitor = new ContingentMonitor( lock, persistences, removingIDs );
        monitorThread = new Thread( contingentMonitor );
        monitorThread.setName( "Contingent Monitor" );
        monitorThread.setDaemon( true );
        monitorThread.setPriority( Thread.MIN_PRIORITY );
        monitorThread.start();
    }

    /**
     * Sets the cache timeout.
     *
     * @param i the timeout in minutes
     */
    public void setTimeoutMinutes( int i )
    {
        // Converts minutes to the seconds the cache expects, e.g. 15 becomes 900.
        persistences.setTimeout( i * 60, true );
    }

    /**
     * Time in milliseconds to wait until the current user is considered timed out.
     *
     * @return time in milliseconds
     */
    public static long getUserDisconnectTimeMillis()
    {
        // The cast applies to the minute value before the multiplications, so the product is
        // computed in long; e.g. 30 minutes gives 1,800,000 ms.
        return (long)PDFCServerPlugin.USER_DISCONNECT_TIME_VALUE.get() * 60 * 1000;
    }


    /**
     * @return get the central object that managed the comparison and user sessions
     */
    ContingentManager getContingentManager()
    {
        // Looked up from the plugin manager on first use and kept in the field afterwards.
        if( contingentManager == null )
        {
            contingentManager = ServerPluginManager.getInstance().getSingleInstance( ContingentManager.class );
        }
        return contingentManager;
    }

    /**
     * Get the comparison and checks whether the current user can view it. If the comparison does not exist null is returned.
     *
     * @param compareID the comparison UUID.
     * @return the comparison or null if not exists.
     * @throws AccessDeniedException if the current user does not have permission to view.
     */
    public CoreComparePersistence getViewablePersistence( GUID compareID ) throws AccessDeniedException, IOException
    {
        if( compareID == null )
        {
            return null;
        }
        // Loads with caching, so a comparison found only in the store is added to the memory
        // cache.
        CoreComparePersistence persistence = loadPersistence( compareID, true );
        if( persistence == null )
        {
            return null;
        }
        // Throws AccessDeniedException when the current user may not view it. Null for a missing
        // comparison is returned before any permission check.
        persistence.checkViewPermissions();
        return persistence;
    }

    /**
     * Skips the view permission check and does not add to the cache. A comparison already in
     * memory is returned; otherwise a fresh, uncached instance is built from the store entry.
     */
    public CoreComparePersistence findPersistence( GUID compareID ) throws IOException
    {
        return loadPersistence( compareID, false );
    }

    /**
     * With cache true the lookup uses get and a newly built comparison is put into the cache; with
     * false it uses getIfInMemory and the new instance stays outside it. Returns null in
     * maintenance mode, for a missing entry, or when the constructor rejects the entry with
     * IllegalStateException or IllegalArgumentException.
     */
    private CoreComparePersistence loadPersistence( GUID compareID, boolean cache ) throws IOException
    {
        // True only when this call inserted a new comparison, so monitoring starts once per
        // insert.
        boolean add = false;
        CoreComparePersistence persistence;

        if( MaintenanceMode.getState() == MaintenanceMode.IN_PROGRESS )
        {
            return null;
        }

        // Lookup and insert share one locked section, so two threads loading the same GUID cannot
        // both insert an instance.
        synchronized( lock )
        {
            CoreComparePersistence value;
            if( cache )
            {
                value = persistences.get( compareID );
            }
            else
            {
                value = persistences.getIfInMemory( compareID );
            }

            if( value != null )
            {
                return value;
            }

            PersistenceEntry entry = store.entryFor( compareID );
            if( entry.exists() )
            {
                try
                {
                    persistence = new CoreComparePersistence( entry, compareID, null );
                }
                catch( IllegalStateException | IllegalArgumentException e )
                {
                    return null;
                }

                if( cache )
                {
                    persistences.put( compareID, persistence );
                    add = true;
                }
            }
            else
            {
                return null;
            }

        }

        // Monitoring and the observer are set up after the lock is released, which keeps the
        // contingent manager call out of the locked section.
        if( add )
        {
            getContingentManager().monitorComparison( persistence );
        }

        // Each newly built instance, cached or not, gets a forwarder bound to the shared
        // suppressEvents flag; cache hits returned earlier are left as they are.
        persistence.setInternalObserver( new CloudEventForwarder( persistence, suppressEvents ) );
        return persistence;
    }


    /**
     * Returns only what is currently in memory and never reads the store.
     */
    public CoreComparePersistence getCachedPersistence( GUID compareID )
    {
        synchronized( lock )
        {
            return persistences.getIfInMemory( compareID );
        }
    }


    @Override
    public void forEachGUID( Consumer<GUID> action ) throws IOException
    {
        // Each stored key is parsed with GUID.valueOf before it reaches the action.
        store.listKeys( key -> action.accept( GUID.valueOf( key ) ) );
    }

    /**
     * Checks if a comparison with the specified id exists.
     *
     * @param compareID the comparison id to check.
     * @return true if there is a comparison with this ID, false otherwise.
     */
    @Override
    public boolean hasComparison( GUID compareID )
    {
        if( compareID == null )
        {
            return false;
        }

        // Asks the store rather than the cache, so comparisons that are not loaded count too.
        return store.entryFor( compareID ).exists();
    }

    /**
     * Get the userID of the owner of the comparison.
     *
     * @param compareID the GUID of the comparison
     * @return the userID of the owner or null if not exists.
     */
    @Override
    public GUID getOwner( GUID compareID )
    {
        if( compareID == null )
        {
            return null;
        }


        CoreComparePersistence compare;
        synchronized( lock )
        {
            // The cache is consulted first; on a miss, the owner id is read from the entry's
            // metadata.
            compare = persistences.get( compareID );
        }
        if( compare != null )
        {
            return compare.getOwnerID();
        }

        PersistenceEntry entry = store.entryFor( compareID );
        if( !entry.exists() )
        {
            return null;
        }
        try
        {
            // A failure to read or parse the owner id is logged and yields null instead of an
            // exception.
            String owner = ComparisonMetadata.readOwnerId( entry );
            return GUID.valueOf( owner );
        }
        catch( Exception e )
        {
            PDFCCore.LOGGER_CORE.error( e );
            return null;
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void remove( GUID compareID, boolean waitForCompletion ) throws AccessDeniedException, IOException
    {
        // nothing to do if the comparison is already being removed
        synchronized( removingIDs )
        {
            // Returning here makes a repeated remove of a GUID already in progress a no-op, before
            // the maintenance and permission checks.
            if( removingIDs.contains( compareID ) )
            {
                return;
            }
        }
        if( MaintenanceMode.getState() == MaintenanceMode.IN_PROGRESS )
        {
            throw new IllegalStateException( "The server is currently in maintenance mode. Data manipulation is deactivated." );
        }

        // The own-comparisons permission is required even when the comparison turns out not to
        // exist.
        if( !SystemPermissionChecker.checkAccess( PDFCServerPlugin.PERMISSION_OWN_COMPARISONS ) )
        {
            throw new AccessDeniedException( PDFCServerPlugin.PERMISSION_OWN_COMPARISONS );
        }

        // Unpublishing and clearing the search index happen before the GUID is marked. Only
        // AccessDeniedException escapes this block; other failures are logged at debug level and
        // removal continues.
        try
        {
            CoreComparePersistence viewablePersistence = getViewablePersistence( compareID );
            if( viewablePersistence != null )
            {
                // Throws AccessDeniedException when the user may view the comparison but not
                // modify it.
                viewablePersistence.checkModifyPermission();
                if( viewablePersistence.getPublicationMode() != ComparePersistence.PUBLICATION_MODE.none )
                {
                    viewablePersistence.unpublish();
                }
                viewablePersistence.clearSearchIndex();
            }

        }
        catch( Throwable e )
        {
            if( e instanceof AccessDeniedException )
            {
                throw e;
            }
            PDFCCore.LOGGER_CORE.debug( e );
        }
        // Read after getViewablePersistence, which caches a comparison loaded from the store, so
        // an existing comparison is normally found here.
        CoreComparePersistence persistence = this.persistences.get( compareID );

        synchronized( removingIDs )
        {
            // Marked before cancel or removeComparison, because removeComparison throws
            // IllegalStateException for unmarked GUIDs, and both the monitor and repeated remove
            // calls skip marked ones.
            removingIDs.add( compareID );
        }

        try
        {
            if( persistence != null )
            {
                State state = persistence.getCompareState().getState();
                // A running or pending comparison, including CLOUDCOMPARE, is cancelled with a
                // ComparisonRemover as the consumer that performs the removal; waitForCompletion
                // is passed on to cancel.
                switch( state )
                {
                    case CANCELING:
                    case COMPARING:
                    case PAUSED:
                    case QUEUED:
                    case START:
                    case CLOUDCOMPARE:
                        persistence.cancel( new ComparisonRemover(), waitForCompletion );
                        return; // Removal handled through the canceling
                    default:
                }
            }

            // Every other state is removed directly.
            removeComparison( compareID );
        }
        catch( Throwable e )
        {
            // IOException is rethrown. Anything else, including the IllegalStateException from
            // removeComparison, is logged and swallowed.
            if( e instanceof IOException )
            {
                throw (IOException)e;
            }
            PDFCCore.LOGGER_CORE.error( e );
        }
    }

    /**
     * Consumer that triggers the removal of a comparison.
     */
    private class ComparisonRemover implements Consumer<GUID>
    {
        public ComparisonRemover()
        {

        }

        /**
         * Receives the GUID of the cancelled comparison; IOExceptions from the deletion are logged
         * because Consumer.accept cannot throw them.
         */
        @Override
        public void accept( GUID t )
        {
            try
            {
                removeComparison( t );
            }
            catch( IOException e )
            {
                PDFCCore.LOGGER_CORE.error( e );
            }
        }
    }


    /**
     * Deletes the store entry of a comparison already marked in removingIDs and reports the
     * removal. In all cases it drops the GUID from the cache and from the removing set, and logs a
     * deletion event.
     */
    private void removeComparison( GUID compareID ) throws IOException
    {
        // the comparison must already be marked as removing
        synchronized( removingIDs )
        {
            // Enforces the contract with remove and ComparisonRemover: callers mark the GUID
            // first.
            if( !removingIDs.contains( compareID ) )
            {
                throw new IllegalStateException( "Synchronization error while removing comparison " + compareID );
            }
        }

        try
        {
            PersistenceEntry entry = store.entryFor( compareID );
            CoreComparePersistence persistence = persistences.get( compareID );
            // The entry is already gone, so only a REMOVED event for a cached owner is sent and
            // the store is not touched.
            if( !entry.exists() )
            {
                if( persistence != null )
                {
                    GUID ownerID = persistence.getOwnerID();
                    contingentManager.notifyChangeInBackground(
                        new PersistenceCloudEvent( compareID, ownerID, PersistenceObserver.EventType.REMOVED, null ), false );
                }

                return;
            }

            // A cached comparison is cancelled without a callback and its stores are closed before
            // deletion.
            if( persistence != null )
            {
                persistence.cancel( null, false );
                persistence.closeStores( false );
            }
            else
            {
                // For an uncached comparison, the owner is read from the metadata so the removal
                // can be reported. If that fails, the error is logged and deletion still goes
                // ahead.
                try
                {
                    String owner = ComparisonMetadata.readOwnerId( entry );
                    if( owner == null )
                    {
                        throw new IllegalStateException( "OwnerID is not stored for comparison " + compareID );
                    }
                    GUID ownerGuid = GUID.valueOf( owner );

                    contingentManager.notifyChangeInBackground(
                        new PersistenceCloudEvent( compareID, ownerGuid, PersistenceObserver.EventType.REMOVED, null ), false );
                }
                catch( Exception e )
                {
                    PDFCCore.LOGGER_CORE.error( "Unable to determine the owner of comparison " + compareID
                        + " during the remove operation. The comparison will be removed anyways but this error may cause an incorrect quota for the original owner." );
                    PDFCCore.LOGGER_CORE.debug( e );

                }
            }
            try
            {
                if( persistence != null )
                {
                    // For a cached comparison, the delete runs inside its property store's
                    // runSynchronized.
                    persistence.getPropertyStore().runSynchronized( () -> {
                        store.delete( compareID );
                    } );
                }
                else
                {
                    store.delete( compareID );
                }
            }
            catch( Exception e )
            {
                PDFCCore.LOGGER_CORE
                        .error( "Could not delete folder of session '" + compareID + "'. Please close all files in the session first." );
                PDFCCore.LOGGER_CORE.debug( e );
                // The failure is rethrown after logging, but the finally block below still clears
                // the cache and the marker.
                throw e;

            }
        }
        finally
        {
            // Runs on success and on failure, so even a failed delete leaves the GUID unmarked and
            // uncached, and the deletion event is logged either way.
            persistences.remove( compareID );

            synchronized( removingIDs )
            {
                removingIDs.remove( compareID );
            }
            ComparisonEvent.ComparisonDeleted.logEvent( compareID );
        }
    }

    /**
     * Creates a new comparison and cleans up the contingent of the user first.
     */
    public CoreComparePersistence createComparison( GUID gUID, UserSession session, String creator )
            throws AccessDeniedException, IllegalArgumentException, IOException, QuotaExceededException
    {
        // Delegates with cleanUpContingent set to true.
        return createComparison( gUID, session, creator, true );
    }

    /**
     * Creates a new comparison for the user of the session.
     */
    public CoreComparePersistence createComparison( GUID gUID, UserSession session, String creator, boolean cleanUpContingent )
            throws IllegalArgumentException, IOException, QuotaExceededException
    {
        // Refuses in maintenance mode, checks the permission, rejects an existing GUID, and checks
        // the disk and comparison quotas before building anything.
        if( MaintenanceMode.getState() == MaintenanceMode.IN_PROGRESS )
        {
            throw new IllegalStateException( "The server is currently in maintenance mode. Data manipulation is deactivated." );
        }

        if( !SystemPermissionChecker.checkAccess( PDFCServerPlugin.PERMISSION_OWN_COMPARISONS ) )
        {
            throw new AccessDeniedException( PDFCServerPlugin.PERMISSION_OWN_COMPARISONS );
        }

        PersistenceEntry entry = store.entryFor( gUID );
        if( entry.exists() )
        {
            // A GUID already present in the store is rejected with IllegalArgumentException.
            throw new IllegalArgumentException( "There already is a session with GUID '" + gUID + "'" );
        }

        // check the free HDD Space
        GUID userID = session.getUserID();

        if( cleanUpContingent )
        {
            // clean up the user's contingent before the quota is checked
            getContingentManager().cleanUpContingent( userID, creator );
        }

        UserContingent contingent = getContingentManager().getUserContingent( userID );

        if( !getContingentManager().hasFreeHDDSpace( userID ) )
        {
            // Excess usage in whole MiB: used bytes minus the hdd quota, divided by 1024*1024 with
            // integer division; e.g. 3,670,016 used against a 2,097,152 quota gives 1.
            long overTime = ((contingent.getUsedHardDiskSpace()
                    - getContingentManager().getQuotaValue( ContingentManager.QUOTA_TYPE.hdd, userID)) / (1024 * 1024));
            throw new QuotaExceededException( Msg.getMsg( "Server.quotaexceeded.hdd",
                UserManager.getRecoveryEnabledInstance().getUserAccount( userID ).getDisplayName(), overTime ) );
        }

        if( !getContingentManager().isAllowedComparing( userID ) )
        {
            // The user's comparison quota is shown in the message.
            Long maxComparisons = getContingentManager().getQuotaValue( ContingentManager.QUOTA_TYPE.comparisons, userID);
            throw new QuotaExceededException( Msg.getMsg( "Server.quotaexceeded.comparison",
                UserManager.getRecoveryEnabledInstance().getUserAccount( userID ).getDisplayName(), maxComparisons ) );
        }

        // create the comparison under the lock
        CoreComparePersistence result;
        synchronized( lock )
        {
            // Built with the session's user as owner, then added to the cache under the same lock
            // as the lookups.
            result = new CoreComparePersistence( entry, gUID, userID );
            if( creator != null )
            {
                result.setMetaProperty( "creator", creator );
            }
            // The creating session is registered as an active viewer, which the constructor's
            // timeout check considers through getViewers.
            result.notifyUserAccess( session, UserState.ACTIVE );
            persistences.put( gUID, result );
        }
        // Monitoring and the forwarder are set up before CREATED fires, so that event passes
        // through the forwarder.
        getContingentManager().monitorComparison( result );
        result.setInternalObserver( new CloudEventForwarder( result, suppressEvents ) );
        result.fireEvent( EventType.CREATED, result.getOwnerID() );
        ComparisonEvent.ComparisonCreated.logEvent( gUID );
        return result;
    }

    @Override
    public void closeAllSessions()
    {
        // Cancels each cached comparison, waiting for completion, and calls its finalize, all
        // while holding the lock. A failure in finalize is logged and the loop continues.
        synchronized( lock )
        {
            for( Map.Entry<GUID, CoreComparePersistence> entry : persistences.entrySet() )
            {
                CoreComparePersistence value = entry.getValue();
                value.cancel( null, true );
                try
                {
                    value.finalize();
                }
                catch( Throwable e )
                {
                    PDFCCore.LOGGER_CORE.error( e );
                }
            }
        }
    }

    @Override
    public String getExtensionName()
    {
        return "filepersistence";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void finalize() throws Throwable
    {
        // The interrupt ends the ContingentMonitor loop, whose sleep catches InterruptedException
        // and breaks.
        monitorThread.interrupt();
        monitorThread = null;
    }


    /**
     * Handle a sync event.
     *
     * @param event the cloud event
     */
    public void handleCloudEvent( PersistenceCloudEvent event )
    {
        CoreComparePersistence persistence;
        synchronized( lock )
        {
            // Only comparisons held in the cache receive the event as a passive change.
            persistence = persistences.get( event.getPersistenceID() );
        }
        EventType eventType = event.getEventType();

        // The event data is decoded from JSON for the log line only when info logging is on; a
        // null type is logged as <empty>.
        if( PersistenceLogger.LOGGER.isInfo() )
        {
            if( eventType == null )
            {
                PersistenceLogger.LOGGER.info( "[PDFC] Event Received (GUID=" + event.getPersistenceID() + ";type=<empty>;session="
                    + (persistence != null ? "ACTIVE" : "INACTIVE") + ")" );
            }
            else
            {
                Object eventData = eventType.fromJSON( event.getJsonEventData() );
                PersistenceLogger.LOGGER.info( "[PDFC] Event Received (GUID=" + event.getPersistenceID() + ";type="
                    + eventType.getJSONKey() + (eventData != null ? "=" + eventData.toString() : "") + ";session="
                    + (persistence != null ? "ACTIVE" : "INACTIVE") + ")" );
            }
        }

        // Without a cached comparison, the contingent manager is told in the background and the
        // cache is checked a second time; if it is still absent, the event is dropped.
        if( persistence == null )
        {
            // Tell the contingent manager about the event
            getContingentManager().notifyChangeInBackground( event, true );
            synchronized( lock )
            {
                persistence = persistences.get( event.getPersistenceID() );
            }
            if( persistence == null )
            {
                return;
            }
        }

        if( eventType == null )
        {
            // Unknown types are logged and ignored, possibly after the contingent manager was
            // already notified above.
            PDFCCore.LOGGER_CORE.error( "Recieved unknown event type from cloud multicast: " + event );
            return;
        }

        GUID ownerID = persistence.getOwnerID();
        // An event for a comparison without an owner aborts with IllegalStateException.
        if( ownerID == null )
        {
            throw new IllegalStateException( "Comparison '" + persistence.getGUID() + "' has no owner set." );
        }
        // The owner's account scope makes the following calls run as that user. suppressEvents is
        // set so the forwarder does not send the applied events again, and the finally block
        // resets it.
        try (UserAccountScope scope = UserAccountScope.create( ownerID ))
        {
            suppressEvents.set( Boolean.TRUE );
            // If the scope did not make the owner the current account, the handler aborts.
            if( !ownerID.equals( UserManager.getRecoveryEnabledInstance().getCurrentUserAccountID() ) )
            {
                throw new IllegalStateException( "Cannot switch to unknown user '" + ownerID + "'" );
            }

            // rebuild the event data from its JSON form
            Object eventData = eventType.fromJSON( event.getJsonEventData() );

            if( eventType == EventType.ERROR )
            {
                // The error is rebuilt from the reloaded local state rather than from the received
                // data.
                persistence.reloadState();
                CompareState compState = persistence.getCompareState();
                persistence.applyEvent( EventType.ERROR, new ErrorData( compState.getError(), BasePresenter.ERROR_SOURCE.COMPARE.ordinal(), true ), true );
                return;
            }
            if( eventType == EventType.COMPARISON_RESET )
            { // force the progress back to the start
                persistence.applyEvent( EventType.PROGRESS, new ProgressState( State.START, 0, -1 ), true );
                return;
            }

            if( eventType == EventType.TOTAL_SIZE_CHANGED )
            {
                // A size change goes to the contingent manager, to the comparison and, as passive,
                // to the global observers.
                getContingentManager().notifyChangeInBackground( event, true );
                persistence.applyEvent( eventType, eventData, true );
                notifyGlobalObservers( event.getPersistenceID(), (EventType<Object>)event.getEventType(), eventData, true );
                return;
            }

            if( eventType == EventType.COMPARISON_INFO )
            { // resend the comparison info built from the local documents
                try
                {
                    PdfSource docLeft = persistence.getDocument( true );
                    PdfSource docRight = persistence.getDocument( false );
                    persistence.applyEvent( EventType.COMPARISON_INFO,
                            new InfoData( docLeft, docRight, -1, -1, persistence.getProfile() ), true );
                }
                catch( IOException e )
                {
                    PDFCCore.LOGGER_CORE.error( e );
                }
                return;
            }

            if( eventType == EventType.CREATED )
            {
                persistence.applyEvent( eventType, eventData, true );
                return;
            }

            if( eventType == EventType.DOCUMENT_CHANGED )
            { // when the document changes, the progress gets reset
                persistence.applyEvent( eventType, eventData, true );
                persistence.applyEvent( EventType.PROGRESS, new ProgressState( State.IDLE, 0 ), true );
                return;
            }

            if( eventType == EventType.COMPARISON_SERIALIZED )
            { // reload the serialized state and replay it to the observers
                try
                {
                    // Captured before reloadState, so the choice of replay below depends on
                    // whether a session existed before the reload.
                    boolean hasSession = persistence.hasSession();
                    persistence.reloadState();
                    // A second scope for the owner wraps clearCaches, and the same current-user
                    // check follows it.
                    try (UserAccountScope scope2 = UserAccountScope.create( ownerID ))
                    {
                        persistence.clearCaches();
                    }
                    if( !ownerID.equals( UserManager.getRecoveryEnabledInstance().getCurrentUserAccountID() ) )
                    {
                        throw new IllegalStateException( "Cannot switch to unknown user '" + ownerID + "'" );
                    }
                    if( hasSession )
                    { // replay progress and page parsing
                        ResultModel result = persistence.getResult();
                        if( result != null )
                        { // any data available on the disk yet?
                            // Replay order: progress COMPARING at 5, the comparison parameters,
                            // page sizes alternating left and right up to the larger page count,
                            // all differences as one PARTIAL_DIFFS, then the real state's
                            // progress. For example, 3 left and 2 right pages give left 0, right
                            // 0, left 1, right 1, left 2.
                            persistence.applyEvent( EventType.PROGRESS, new ProgressState( State.COMPARING, 5 ), true );
                            persistence.applyEvent( EventType.COMPARISON_INFO, result.getComparisonParameters(), true );
                            int pageCountLeft = result.getPageCount( true );
                            int pageCountRight = result.getPageCount( false );
                            for( int i = 0; i < Math.max( pageCountLeft, pageCountRight ); i++ )
                            {
                                if( i < pageCountLeft )
                                {
                                    ResultPage page = result.getPage( i, true );
                                    persistence.applyEvent( EventType.PAGE_PARSED, new PageDataImpl( i, true, page.getWidth(), page.getHeight() ),
                                        true );
                                }
                                if( i < pageCountRight )
                                {
                                    ResultPage page = result.getPage( i, false );
                                    persistence.applyEvent( EventType.PAGE_PARSED,
                                        new PageDataImpl( i, false, page.getWidth(), page.getHeight() ), true );
                                }
                            }
                            PartialDiffs diffs = new PartialDiffs( ResultModelData.getDifferences( true, true, result ), true );
                            persistence.applyEvent( EventType.PARTIAL_DIFFS, diffs, true );
                            CompareState compState = persistence.getCompareState();
                            persistence.applyEvent( EventType.PROGRESS, new ProgressState( compState.getState(), compState.getProgress() ), true );
                        }
                    }
                    else
                    {
                        // Without a session, only the current progress is sent.
                        CompareState compState = persistence.getCompareState();
                        persistence.applyEvent( EventType.PROGRESS, new ProgressState( compState.getState(), compState.getProgress() ), true );
                    }
                }
                catch( IOException e )
                {
                    PDFCCore.LOGGER_CORE.error( e );
                }
                return;
            }

            // Every remaining type, REMOVED included, is applied passively with the received data.
            persistence.applyEvent( eventType, eventData, true );

            // keep in sync with removeComparison
            if( eventType == PersistenceObserver.EventType.REMOVED )
            { // the comparison was removed
                GUID id = event.getPersistenceID();
                // Cache and marker are cleared as in removeComparison's finally block, without
                // deleting any store entry here.
                synchronized( lock )
                {
                    persistences.remove( id );
                }
                synchronized( removingIDs )
                {
                    removingIDs.remove( id );
                }
            }

        }
        finally
        {
            suppressEvents.set( Boolean.FALSE );
        }
    }

    /**
     * Periodically updates the total size of all cached comparisons that are not being removed.
     */
    private static class ContingentMonitor implements Runnable
    {

        /**
         * The factory's lock, so key snapshots and lookups do not overlap cache changes made under
         * it.
         */
        private Object lock;

        private AbstractMap<GUID, CoreComparePersistence> cache;

        /**
         * The factory's removing set, synchronized on itself just as the factory does.
         */
        private Set<GUID> removingIDs;

        public ContingentMonitor( Object lock, AbstractMap<GUID, CoreComparePersistence> cache, Set<GUID> removingIDs )
        {
            this.lock = lock;
            this.cache = cache;
            this.removingIDs = removingIDs;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void run()
        {
            // Uses the thread's current session if one exists, otherwise a new one; its thread
            // locals are reset at the start of each round.
            RunnableSession session = SessionLocator.exists() ? SessionLocator.getCurrent() : new BaseRunnableSession();

            while( true )
            {
                List<GUID> keys;
                synchronized( lock )
                {
                    // Keys are copied under the lock, so the loop never iterates the live key set.
                    keys = new ArrayList<>( cache.keySet() );
                }

                session.resetThreadLocal();

                for( GUID key : keys )
                {

                    // skip comparisons that are being removed
                    synchronized( removingIDs )
                    {
                        if( removingIDs.contains( key ) )
                        {
                            continue;
                        }
                    }

                    CoreComparePersistence ps;
                    synchronized( lock )
                    {
                        // getIfInMemory returns null for entries that are not in memory, and those
                        // are skipped.
                        ps = cache.getIfInMemory( key );
                    }

                    if( ps != null )
                    {
                        ps.updateTotalSize();
                    }
                }

                try
                {
                    // Five seconds between rounds; an interrupt during the sleep ends the thread.
                    Thread.sleep( 5000 );
                }
                catch( InterruptedException e )
                {
                    break;
                }
            }
        }

    }

    /**
     * Observer attached to each comparison. It sends the comparison's locally caused, non-runtime
     * events as PersistenceCloudEvents through Persistence.getInstance().sendEvent.
     */
    private static class CloudEventForwarder implements PersistenceObserver
    {

        private CoreComparePersistence persistence;

        private ThreadLocal<Boolean> suppressEvents;

        public CloudEventForwarder( CoreComparePersistence persistence, ThreadLocal<Boolean> suppressEvents )
        {
            this.persistence = persistence;
            this.suppressEvents = suppressEvents;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isValid()
        {
            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public <T> void changed( EventType<T> type, T eventData, boolean isPassive )
        {
            // The identity comparison holds because the factory only ever stores Boolean.TRUE or
            // Boolean.FALSE; a thread that never set the flag gets null, and its events are
            // forwarded.
            if( isPassive || suppressEvents.get() == Boolean.TRUE )
            { // passive and received events are not forwarded
                return;
            }
            if( type.isRuntimeEvent() )
            { // runtime events are not forwarded
                return;
            }


            if( type == EventType.SETTINGS_CHANGED )
            { // settings changes are not forwarded while the comparison is starting, queued, paused or canceling
                switch( persistence.getCompareState().getState() )
                {
                    case CANCELING:
                    case PAUSED:
                    case QUEUED:
                    case START:
                        return;
                    default:
                }
            }
            if( type == EventType.META_CHANGED )
            { // meta data itself is not forwarded
                // An empty map replaces the data, so receivers only learn that the meta data
                // changed.
                eventData = (T)new HashMap<String, String>();
            }

            // Carries the comparison GUID and owner, which handleCloudEvent uses to find the
            // cached comparison and switch to the owner's scope.
            PersistenceCloudEvent evt = new PersistenceCloudEvent( persistence.getGUID(), persistence.getOwnerID(), type, eventData );

            Persistence.getInstance().sendEvent( evt );
        }
    }

    /**
     * @see com.inet.pdfc.plugin.persistence.PersistenceFactory#addGlobalObserver(com.inet.pdfc.plugin.persistence.PersistenceFactory.GlobalPersistenceObsever)
     */
    @Override
    public void addGlobalObserver( GlobalPersistenceObsever observer )
    {
        // Duplicates are detected by equals and ignored; the list is copied and the reference
        // swapped instead of being changed in place.
        if( globalObservers.contains( observer ) )
        {
            return;
        }

        List<GlobalPersistenceObsever> newObservers = new ArrayList<>( globalObservers );
        newObservers.add( observer );
        globalObservers = newObservers;
    }

    /**
     * @see com.inet.pdfc.plugin.persistence.PersistenceFactory#removeGlobalObserver(com.inet.pdfc.plugin.persistence.PersistenceFactory.GlobalPersistenceObsever)
     */
    @Override
    public void removeGlobalObserver( GlobalPersistenceObsever observer )
    {
        // Removing an observer that was never added just installs an equal copy.
        List<GlobalPersistenceObsever> newObservers = new ArrayList<>( globalObservers );
        newObservers.remove( observer );
        globalObservers = newObservers;
    }

    /**
     * Notify the observers about a change of the persistence
     *
     * @param <T> the type of the eventData
     * @param guid the guid of the persistence
     * @param type the event type form enum
     * @param eventData the data of the event type, can be null
     * @param passive true if the event was not caused by a user, false if by an user
     */
    public <T> void notifyGlobalObservers( GUID guid, EventType<T> type, T eventData, boolean passive )
    {
        // The for-each reads the field once, so an observer added during the loop is only called
        // on a later notification.
        if( globalObservers.isEmpty() )
        {
            return;
        }
        for( GlobalPersistenceObsever observer : globalObservers )
        {
            observer.changed( guid, type, eventData, passive );
        }
    }

    /**
     * @see com.inet.pdfc.plugin.persistence.PersistenceFactory#createPersistence(com.inet.id.GUID, com.inet.pdfc.plugin.persistence.UserSession,
     *      java.lang.String, boolean)
     */
    @Override
    public ComparePersistence createPersistence( GUID gUID, UserSession session, String creator, boolean cleanUp )
            throws AccessDeniedException, IllegalArgumentException, IOException, QuotaExceededException
    {
        return createComparison( gUID, session, creator, cleanUp );
    }

    @Override
    public ComparePersistence createPersistence( GUID gUID, UserSession session, String creator )
            throws AccessDeniedException, IllegalArgumentException, IOException, QuotaExceededException
    {
        return createComparison( gUID, session, creator );
    }

    /**
     * @see com.inet.pdfc.plugin.persistence.PersistenceFactory#getPersistenceSystemAccess(com.inet.id.GUID)
     */
    @Override
    public ComparePersistence getPersistenceSystemAccess( GUID compareID ) throws IOException
    {
        // No view permission check and no caching; see findPersistence.
        return findPersistence( compareID );
    }

    /**
     * @see com.inet.pdfc.plugin.persistence.PersistenceFactory#getPersistence(com.inet.id.GUID)
     */
    @Override
    public ComparePersistence getPersistence( GUID compareID ) throws AccessDeniedException, IOException
    {
        // Loads and caches the comparison, then checks the view permission.
        return getViewablePersistence( compareID );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void eventReceived( Object event )
    {
        // Any event object that is not a PersistenceCloudEvent throws ClassCastException at this
        // cast.
        handleCloudEvent( (PersistenceCloudEvent)event );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IndexSearchEngine<GUID> getSearchIndex()
    {
        // The search engine comes from the UserPersistenceManager singleton, cast to
        // UserComparisonManager.
        return ((UserComparisonManager)ServerPluginManager.getInstance().getSingleInstance( UserPersistenceManager.class )).getSearchEngine();
    }

}

/*
 * Tracks, for each user, which stored comparisons they own, how many bytes those use and how many
 * bytes running comparisons have reserved, and checks these figures against quotas taken from the
 * user, their groups or the server configuration. Each user's figures live in a
 * UserComparisonState held in a timed cache; it is loaded from two user fields and saved back to
 * them, one holding JSON metadata and one a count. ComparisonObserver instances are attached to
 * each monitored comparison; they apply its events to that state and forward them to the user's
 * UserObserver listeners. A background synchronization pass rebuilds the states from every stored
 * comparison GUID, then drops entries whose comparison is gone or owned by someone else. Profile
 * changes go to observers locally and are also sent as a Persistence event, which the registered
 * listener turns into the same local notification.
 */
package com.inet.pdfc.server.persistence.impl;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.generator.message.ProgressState;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.ComparePersistence.ComparePersistenceMetaData;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.PersistenceObserver;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager.ChangeType;
import com.inet.pdfc.plugin.persistence.UserContingent;
import com.inet.pdfc.plugin.persistence.UserObserver;
import com.inet.pdfc.plugin.persistence.UserPersistenceManager;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.server.PDFCServerPlugin;
import com.inet.pdfc.server.persistence.ContingentManager;
import com.inet.pdfc.server.persistence.impl.file.AbstractPersistence;
import com.inet.pdfc.server.persistence.impl.file.TimeoutConcurrentMap;
import com.inet.permissions.AccessDeniedException;
import com.inet.persistence.MaintenanceMode;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceListener;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchDataType;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchCondition;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserEventAdapter;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * Manages the user bound objects: count of comparisons and the hard disk space used by them.
 *
 */
public class UserPersistenceManagerImpl
        implements ProfilePersistenceManager.ProfilePersistenceChangeListener, UserPersistenceManager, ContingentManager
{

    /**
     * JSON map of the comparison GUIDs of a user to their meta data.
     */
    public static final UserField<String> COMPARISON_IDS = new UserField<>("pdfc.comparison.ids") {
        // Returning false marks changes of this JSON value as not loggable; the value is rewritten
        // on every save of a user's state.
        @Override
        public boolean isValueChangeLoggable()
        {
            return false;
        }
    };

    /**
     * Number of comparisons. An additional field is required for the querys.
     */
    public static final UserField<Integer> COMPARISON_COUNT = new UserField<>(
            new SearchTag("comparisoncount", SearchDataType.Integer, 0, "comparisoncount", false),  Integer.valueOf( 0 ) ) {
        // Kept next to the JSON so user searches can filter on a plain integer: getManagedUserIDs
        // asks for a value greater than zero. Its changes are likewise marked as not loggable.
        @Override
        public boolean isValueChangeLoggable()
        {
            return false;
        }
    };

    /**
     * Concrete subtype that gives the JSON parser a class carrying the key and value types, so
     * fromJson can rebuild GUID keys and metadata values. A null value stands for a comparison
     * whose metadata has not been loaded yet.
     */
    private static class MetaDataMap extends HashMap<GUID, ComparePersistence.ComparePersistenceMetaData>
    {

    }

    /**
     * Gives a view of all comparisons of a user and keeps track of their sizes.
     * <p>
     * For every user one {@link UserComparisonState} is generated keeping the meta data of all there comparisons. The
     * data is keep in memory as well as stored as user data at the server.
     *
     */
    public static class UserComparisonState implements UserContingent
    {

        /**
         * Keyed by comparison GUID. Null values are placeholders added by addComparison and filled
         * on demand by getMetaData. Access is guarded by the monitor of this state.
         */
        private MetaDataMap comparisons;// comparison ID=meta data

        /**
         * Bytes reserved per running comparison. It is null while no reservation exists and is set
         * back to null when growth in updateComparison uses up the last one.
         */
        private Map<GUID, Long> pendingSizes;// comparison ID=size

        /**
         * Guarded by its own monitor rather than the state's. An empty list allows the cache to
         * evict this state.
         */
        private List<UserObserver> observers = new ArrayList<>();// contains listener for contingent changes

        /**
         * Sum of the sizes of all loaded metadata entries; placeholders count as zero until they
         * are loaded.
         */
        private long totalBytes = 0;
        /**
         * Sum of the values in pendingSizes; getUsedHardDiskSpace adds it to totalBytes.
         */
        private long reservedBytes = 0;

        private GUID userID;

        /**
         * Starting at -1 makes the first non-forced save pass the 60 second throttle, because the
         * difference to the current time is huge.
         */
        private long lastSavedTime = -1;
        /**
         * Set whenever the map or a size changes; saveIfChanged writes only while it is true.
         */
        private boolean changed = false;

        @Override
        public String toString()
        {
            return comparisons.size() + " comparisons, total " + totalBytes + " bytes, " + observers.size()
                    + " observers, changes =" + changed;
        }

        /**
         * Creates the user contingent for a user.
         *
         * @param user the id of the user
         */
        public UserComparisonState( GUID user )
        {
            // Any failure while reading or parsing the stored JSON is logged and leaves an empty
            // map. A missing account or an absent field has the same result, so the state then
            // starts with zero comparisons and zero bytes instead of throwing.
            this.userID = user;
            UserAccount account = UserManager.getRecoveryEnabledInstance().getUserAccount( userID );
            try
            {
                if( account != null )
                {
                    String value = account.getValue( COMPARISON_IDS );
                    if( value != null )
                    {
                        comparisons = new Json().fromJson( value, MetaDataMap.class );
                        for( ComparePersistence.ComparePersistenceMetaData data : comparisons.values() )
                        {
                            if( data != null )
                                totalBytes += data.getSize();
                        }
                    }
                }
            }
            catch( Exception e )
            {
                PDFCCore.LOGGER_CORE.error( e );
            }
            if( comparisons == null )
                comparisons = new MetaDataMap();
        }

        /**
         * Adds a comparison to the list of tracked comparisons.
         *
         * @param comparison a comparison of the user
         */
        public void addComparison( ComparePersistence comparison )
        {
            // Only the GUID is registered, with a null placeholder, so a bulk load need not read
            // each comparison's metadata. An id that is already present, with or without metadata,
            // is left untouched and does not mark the state as changed.
            GUID id = comparison.getGUID();
            synchronized( this )
            {
                ComparePersistenceMetaData metaData = comparisons.get( id );
                if( metaData == null && !comparisons.containsKey( id ) )
                {
                    comparisons.put( id, null );
                    changed = true;
                }
            }
        }

        /**
         * Updates the meta data of a comparison and adds it if it was not tracked before.
         *
         * @param comparison to persistence that is checked
         * @param enabled true to inform the observers if the data of an already tracked comparison has changed
         * @return true if the comparison was not tracked before
         */
        public boolean updateComparison( ComparePersistence comparison, boolean enabled )
        {
            // This local flag shadows the field. It records whether this call altered the size,
            // the difference count or the modification time, and it decides on notification. The
            // field this.changed also covers a newly inserted entry and drives saving.
            boolean isNew;
            boolean changed = false;
            synchronized( this )
            {
                boolean finished;
                switch( comparison.getCompareState().getState() )
                {
                    case CANCELED:
                    case ERROR:
                    case FINISHED:
                    case IDLE:
                    case PAUSED:
                        finished = true;
                        break;
                    default:
                        finished = false;
                        break;
                }
                GUID guid = comparison.getGUID();
                ComparePersistence.ComparePersistenceMetaData metaData;
                synchronized( this )
                {
                    metaData = comparisons.get( guid );
                    isNew = metaData == null;
                    // An unknown GUID and a null placeholder both get fresh empty metadata, so
                    // isNew is true for a GUID never seen and for one registered only by
                    // addComparison.
                    if( metaData == null )
                    {
                        metaData = new ComparePersistence.ComparePersistenceMetaData();
                        comparisons.put( guid, metaData );
                        this.changed = true;
                    }
                }
                // The size before the refresh is kept so totalBytes can be corrected by the
                // difference rather than summed again.
                long fileSizeBefore = metaData.getSize();
                try
                {
                    long compareSizeBefore = metaData.getDifferences();
                    long lastModifiedBefore = metaData.getLastModified();
                    // If reading from the persistence throws IOException, the warning is logged
                    // and the old values stay, so the size difference below is zero.
                    metaData.updateFromPersistence( comparison );
                    changed |= fileSizeBefore != metaData.getSize() || compareSizeBefore != metaData.getDifferences()
                            || lastModifiedBefore != metaData.getLastModified();
                    this.changed |= changed;
                }
                catch( IOException e )
                {
                    PDFCCore.LOGGER_CORE.warn( e );
                }
                Long oldReservation = pendingSizes != null ? pendingSizes.get( guid ) : null;
                long oldTotalBytes = totalBytes;
                // Example: totalBytes is 1000 and the entry grows from 200 to 350 bytes, so
                // totalBytes becomes 1150.
                totalBytes = totalBytes + metaData.getSize() - fileSizeBefore;
                // Growth of a comparison's files uses up its reservation, so the same space is not
                // counted twice. Example: a reservation of 500 with growth of 200 leaves 300 and
                // lowers reservedBytes by 200. Growth of 600 clamps the reservation to 0, lowers
                // reservedBytes by 500 and drops the entry. If the comparison shrinks, the
                // reservation is left as it is.
                if( oldReservation != null )
                {
                    long changeInSize = totalBytes - oldTotalBytes;
                    if( changeInSize > 0 )
                    {
                        long reservation = oldReservation - changeInSize < 0 ? 0 : oldReservation - changeInSize;
                        reservedBytes -= oldReservation - reservation;
                        if( reservation == 0 )
                        {
                            pendingSizes.remove( guid );
                            if( pendingSizes.size() == 0 )
                                pendingSizes = null;
                        }
                        else
                        {
                            pendingSizes.put( guid, reservation );
                        }
                    }
                }
                if( !finished && metaData.getSize() > 0 )
                {
                    metaData = new ComparePersistenceMetaData(
                                                               metaData.getLastModified(),
                                                               metaData.getSize() * -1,
                                                               metaData.isPublic(),
                                                               metaData.getDifferences() );
                }
            }
            // Observers hear only about changes to comparisons that were already tracked; callers
            // announce new ones themselves, as monitorComparison does.
            if( !isNew && changed && enabled )
                notifyContingentChanged();
            return isNew;
        }

        /**
         * A temporary (until the corresponding comparison is removed) reservation of HDD-space is for an comparison
         * that is currently running.
         *
         * @param updateOrRemove true to set or update a reservation of space, false to remove it
         * @param size the number of bytes the comparison has reserved (in bytes)
         * @param comparePersistence a comparison with a running comparison process
         * @return true if the comparison is tracked by this contingent
         */
        public synchronized boolean updateReservation( boolean updateOrRemove, long size,
                                                       ComparePersistence comparePersistence )
        {
            // A reservation is accepted only for a comparison already present in the map;
            // otherwise nothing changes and false is returned.
            boolean listHasComparison = false;
            GUID guid = comparePersistence.getGUID();
            synchronized( this )
            {
                listHasComparison = comparisons.containsKey( guid );
            }
            if( listHasComparison )
            {
                if( updateOrRemove )
                {
                    if( pendingSizes == null )
                        pendingSizes = new HashMap<>();
                    // Replacing a reservation adjusts reservedBytes by the difference. Example: an
                    // old reservation of 300 replaced by 800 raises reservedBytes by 500.
                    Long old = pendingSizes.get( guid );
                    pendingSizes.put( guid, Long.valueOf( size ) );
                    reservedBytes = old == null ? reservedBytes + size : reservedBytes + size - old.longValue();
                }
                else if( pendingSizes != null )
                {
                    // Removing a reservation that was never made, or one made after pendingSizes
                    // was cleared, changes nothing.
                    Long old = pendingSizes.remove( guid );
                    if( old != null )
                        reservedBytes -= old;
                }
                listHasComparison = true;
            }
            return listHasComparison;
        }

        /**
         * Save the meta data in the user data of the user.
         *
         * @param force true to save regardless of the last save time, false to save only if the last save was more
         *            than 60s before
         */
        private void saveIfChanged( boolean force )
        {
            // The finally block records the attempt time on every call, including early returns,
            // so the 60 second throttle counts from the last attempt rather than from the last
            // write.
            try
            {
                if( !changed )
                    return;

                long time = System.currentTimeMillis();
                long deltaT = time - lastSavedTime;
                // Example: with force false, a last attempt 30,000 ms ago returns without writing,
                // while one 61,000 ms ago goes on.
                if( !force && deltaT <= 60000 )
                    return;

                // Nothing is written while maintenance is in progress or when the user account no
                // longer exists.
                if( MaintenanceMode.getState() == MaintenanceMode.IN_PROGRESS )
                    return;
                if( UserManager.getRecoveryEnabledInstance().getUserAccount( userID ) == null )
                    return;

                MutableUserData userData = new MutableUserData();

                synchronized( this )
                {
                    MetaDataMap clone = new MetaDataMap();
                    comparisons.forEach( ( k, v ) -> clone.put( k, null ) );

                    // The JSON and the count are built under the state lock, so both describe the
                    // same snapshot of the map.
                    String value = new Json().toJson( comparisons );
                    Integer count = comparisons.size();
                    userData.put( COMPARISON_IDS, value );
                    userData.put( COMPARISON_COUNT, count );
                }

                try
                {
                    // An IllegalArgumentException from the user manager is swallowed and the
                    // in-memory state is kept as it is.
                    UserManager.getRecoveryEnabledInstance().updateUserData( userID, userData );
                }
                catch( IllegalArgumentException e )
                {
                    // ignored
                }
            }
            finally
            {
                this.lastSavedTime = System.currentTimeMillis();
            }
        }

        /**
         * @return true in case the contingent has changes waiting for storing them to the user.
         */
        public boolean hasChanges()
        {
            // Read without locking; the cache eviction and the bulk load use it to decide on a
            // forced save.
            return changed;
        }

        /**
         * Informs all {@link UserObserver} that this {@link UserContingent} has changed because size or number of
         * comparisons has changed.
         */
        public void notifyContingentChanged()
        {
            // Each observer receives this state itself, whose getters report the current count and
            // the used space including reservations.
            forEachObserver( listener -> listener.contingentChanged( this ) );
        }

        /**
         * Performs the action for all {@link UserObserver}.
         */
        public void forEachObserver( Consumer<? super UserObserver> action )
        {
            // The observers' monitor is held for the whole loop, so adding or removing an observer
            // on another thread waits until every observer has been called.
            synchronized( observers )
            {
                observers.forEach( action );
            }
        }

        /**
         * @return the id of the user owning this contingent.
         */
        public GUID getUserID()
        {
            return userID;
        }

        /**
         * @return a copy of the IDs of all tracked comparisons
         */
        public synchronized Iterable<GUID> getComparisonIDs()
        {
            // Returns a snapshot list, so callers may iterate while comparisons are added or
            // removed.
            return new ArrayList<GUID>( comparisons.keySet() );
        }

        /**
         * Get the meta data of a comparison managed by this object.
         *
         * @param guid of a comparison
         * @return stored meta data or null
         */
        public synchronized ComparePersistence.ComparePersistenceMetaData getMetaData( GUID guid )
        {
            // Placeholders and unknown GUIDs are resolved through the PersistenceFactory plugin.
            // If the factory finds the comparison, updateComparison stores its metadata, adding
            // the entry if it is absent, without notifying observers. An IOException or a
            // comparison that cannot be found yields null.
            ComparePersistence.ComparePersistenceMetaData metaData = comparisons.get( guid );
            if( metaData == null )
            {
                PersistenceFactory persistFac = ServerPluginManager.getInstance()
                                                                   .getSingleInstance( PersistenceFactory.class );
                try
                {
                    ComparePersistence singlePersistence = persistFac.getPersistenceSystemAccess( guid );
                    if( singlePersistence != null )
                    {
                        updateComparison( singlePersistence, false );
                        metaData = comparisons.get( guid );
                    }
                }
                catch( IOException e )
                {
                    PDFCCore.LOGGER_CORE.error( e );
                }
            }
            return metaData;
        }

        /**
         * Removes a comparisons from the contingent.
         *
         * @param guid of the comparison that is removed and no longer reported by this object
         */
        public void removeComparison( GUID guid )
        {
            // A GUID with loaded metadata lowers totalBytes by its size and marks the state as
            // changed. Any reservation held for the GUID is released as well.
            ComparePersistence.ComparePersistenceMetaData metaData;
            synchronized( this )
            {
                metaData = comparisons.remove( guid );
            }
            if( metaData != null )
            {
                changed = true;
                this.totalBytes -= metaData.getSize();
            }
            if( pendingSizes != null )
            {
                Long old = pendingSizes.remove( guid );
                if( old != null )
                    reservedBytes -= old;
            }
        }

        /**
         * Duplicates are ignored, so registering the same observer twice still gives one
         * notification per event.
         */
        private void addUserObserver( UserObserver userObserver )
        {
            synchronized( observers )
            {
                if( !observers.contains( userObserver ) )
                    observers.add( userObserver );
            }
        }

        /**
         * Once the last observer is gone, the cache may evict this state after saving it.
         */
        private void removeUserObserver( UserObserver userObserver )
        {
            synchronized( observers )
            {
                observers.remove( userObserver );
            }
        }

        /*
         * (non-Javadoc)
         *
         * @see com.inet.pdfc.plugin.persistence.UserContingent#getUsedComparison()
         */
        @Override
        public int getUsedComparison()
        {
            // Placeholders are counted too, so the number is right before any metadata has been
            // loaded.
            return comparisons.size();
        }

        /*
         * (non-Javadoc)
         *
         * @see com.inet.pdfc.plugin.persistence.UserContingent#getUsedHardDiskSpace()
         */
        @Override
        public long getUsedHardDiskSpace()
        {
            // Reservations of running comparisons are included, so quota checks already count the
            // space those comparisons are about to use.
            return totalBytes + reservedBytes;
        }

        /**
         * Loads the user entry for this object from the user data.
         */
        public synchronized void reloadFromUserData()
        {
            // Replaces the map from the stored JSON and recomputes totalBytes, while reservations
            // and observers stay. If the account or the field is missing, nothing changes.
            UserAccount account = UserManager.getRecoveryEnabledInstance().getUserAccount( userID );
            try
            {
                if( account != null )
                {
                    String value = account.getValue( COMPARISON_IDS );
                    if( value != null )
                    {
                        totalBytes = 0;
                        synchronized( this )
                        {
                            comparisons = new Json().fromJson( value, MetaDataMap.class );
                            for( ComparePersistence.ComparePersistenceMetaData data : comparisons.values() )
                            {
                                if( data != null )
                                    totalBytes += data.getSize();
                            }
                        }
                    }
                }
            }
            catch( Exception e )
            {
                PDFCCore.LOGGER_CORE.error( e );
            }
        }
    }

    /**
     * Listens for changes of a {@link ComparePersistence}. Notifies the observers of the corresponding
     * {@link UserComparisonState}.
     *
     */
    private static class ComparisonObserver implements PersistenceObserver
    {

        /**
         * The comparison whose events this observer handles.
         */
        private ComparePersistence comparison;

        /**
         * Not final, because monitorComparison points it at the current cached state when a
         * comparison is monitored again.
         */
        private UserComparisonState userState;

        /**
         * Cleared after a REMOVED event. From then on every event is ignored and isValid reports
         * false.
         */
        private boolean valid = true;

        /**
         * Last progress state seen, so PROGRESS events notify observers only when the state
         * changes, not on each event with the same state.
         */
        private State lastState;

        /**
         * Create an observe for a comparison.
         *
         * @param comparison the comparison to track
         * @param userState the user state storing the data of all comparisons
         */
        public ComparisonObserver( ComparePersistence comparison, UserComparisonState userState )
        {
            // The current state is read at construction, so a first PROGRESS event with that same
            // state does not count as a transition.
            this.comparison = comparison;
            this.userState = userState;
            lastState = comparison.getCompareState().getState();
        }

        @Override
        public boolean isValid()
        {
            return valid;
        }

        /**
         * Synchronized, so the events of one comparison are applied one at a time. The flag
         * threadmaybeInBackground selects whether the user data is reloaded or saved after an
         * update.
         */
        @Override
        public synchronized <T> void changed( EventType<T> eventType, T data, boolean threadmaybeInBackground )
        {
            if( valid )
            {
                // A size change updates the byte totals and may notify observers. In the
                // foreground it is followed by a non-forced save, which writes at most once every
                // 60 seconds.
                if( eventType == EventType.TOTAL_SIZE_CHANGED )
                {
                    userState.updateComparison( comparison, true );
                    if( !threadmaybeInBackground )
                        userState.saveIfChanged( false );
                }
                else if( eventType == EventType.DOCUMENT_CHANGED )
                {
                    // Document and publishing changes both refresh the metadata, then reload or
                    // force-save the user data, then report the comparison as modified.
                    userState.updateComparison( comparison, true );
                    refreshUserState( threadmaybeInBackground );
                    userState.forEachObserver( observer -> observer.comparisonModified( comparison ) );
                }
                else if( eventType == EventType.META_CHANGED )
                {
                    userState.forEachObserver( observer -> observer.comparisonModified( comparison ) );
                }
                else if( eventType == EventType.PUBLISHING_CHANGED )
                {
                    userState.updateComparison( comparison, true );
                    refreshUserState( threadmaybeInBackground );
                    userState.forEachObserver( observer -> observer.comparisonModified( comparison ) );
                }
                else if( eventType == EventType.PREVIEW_GENERATED )
                {
                    userState.forEachObserver( observer -> observer.comparisonModified( comparison ) );
                }
                else if( eventType == EventType.REMOVED )
                {
                    // Order matters: the entry and its bytes are removed before observers receive
                    // comparisonRemoved and contingentChanged, so they read the reduced figures.
                    userState.removeComparison( comparison.getGUID() );
                    userState.forEachObserver( observer -> observer.comparisonRemoved( comparison.getGUID() ) );
                    userState.notifyContingentChanged();
                    refreshUserState( threadmaybeInBackground );
                    valid = false;
                }
                else if( eventType == EventType.PROGRESS )
                {
                    // The data of this event is cast to ProgressState, whose id is the phase.
                    // CLOUDCOMPARE phases are ignored entirely.
                    State state = ( (ProgressState)data ).getId();
                    if( state == State.CLOUDCOMPARE )
                        return;

                    // Example: IDLE followed by COMPARING notifies once; further COMPARING events
                    // do not notify again.
                    if( state != lastState )
                    {
                        userState.forEachObserver( observer -> observer.comparisonModified( comparison ) );
                        lastState = state;
                    }
                    // Progress reported from a background thread only triggers the transition
                    // notice above; sizes and saving are left to the foreground.
                    if( threadmaybeInBackground )
                        return;

                    boolean finished = false;
                    // While in the COMPARING phase, sizes are not refreshed on each progress
                    // event; other phases update the metadata and may notify.
                    if( state != State.COMPARING )
                    {
                        userState.updateComparison( comparison, true );
                    }
                    switch( comparison.getCompareState().getState() )
                    {
                        case CANCELED:
                        case ERROR:
                        case FINISHED:
                        case IDLE:
                        case PAUSED:
                            finished = true;
                            break;
                        default:
                            finished = false;
                            break;
                    }
                    // A canceled, failed, finished, idle or paused comparison is saved at once;
                    // while it still runs, the throttled save is used.
                    if( finished )
                    {
                        userState.saveIfChanged( true );
                    }
                    else
                    {
                        userState.saveIfChanged( false );
                    }
                }
            }
        }

        /**
         * In the background the stored user data is reloaded into memory. In the foreground the
         * in-memory state is written out with a forced save.
         */
        private void refreshUserState( boolean threadmaybeInBackground )
        {
            if( threadmaybeInBackground )
            {
                userState.reloadFromUserData();
            }
            else
            {
                userState.saveIfChanged( true );
            }
        }

    }

    /**
     * Json class for transporting a profile change as event of the {@link Persistence}.
     *
     */
    @JsonData
    @InternalApi
    private static class PersistenceChangeEvent
    {
        /**
         * These fields are read directly by PersistenceChangeListener once the event has been
         * carried as JSON and rebuilt through the private no-argument constructor.
         */
        private GUID profileID;

        private GUID ownerID;

        private ChangeType changeType;

        private boolean isPublic;

        /**
         * Create a new event.
         *
         * @param profileID the related profile
         * @param ownerID the user that is responsible for the change
         * @param changeType the type of the change
         * @param isPublic true if the profile is public
         */
        public PersistenceChangeEvent( GUID profileID, GUID ownerID, ChangeType changeType, boolean isPublic )
        {
            super();
            this.profileID = profileID;
            this.ownerID = ownerID;
            this.changeType = changeType;
            this.isPublic = isPublic;
        }

        // needed for the deserialization
        private PersistenceChangeEvent()
        {
        }

    }

    /**
     * An inner class rather than a static one, because it calls the enclosing manager's
     * fireProfileChange for events that arrive through Persistence.
     */
    private class PersistenceChangeListener implements PersistenceListener<PersistenceChangeEvent>
    {

        /**
         * Informs the observers that a profile has changed.
         *
         * @param event change information
         */
        public void onProfileChanged( PersistenceChangeEvent event )
        {
            fireProfileChange( event.profileID, event.ownerID, event.changeType, event.isPublic );
        }

        /**
         * The cast assumes that only PersistenceChangeEvent payloads reach this listener, as its
         * type parameter declares.
         */
        @Override
        public void eventReceived( Object data )
        {
            onProfileChanged( (PersistenceChangeEvent)data );
        }

    }

    /**
     * Used for comparison lookups, removals and GUID enumeration in the synchronization and
     * cleanup passes.
     */
    private PersistenceFactory persistenceFactory;

    /**
     * Create a contingent manager working with the given persistence factory.
     */
    public UserPersistenceManagerImpl( PersistenceFactory persistence )
    {
        // Listeners are not registered here; registerListeners has to be called separately.
        this.persistenceFactory = persistence;
    }

    /**
     * Registers the listeners for persistence events and for deleted user accounts.
     */
    public void registerListeners()
    {
        // The Persistence listener relays profile change events. The user listener drops a deleted
        // account's state from the cache.
        Persistence.getInstance().registerListener( new PersistenceChangeListener() );
        UserManager.getInstance().registerListener( new UserEventAdapter() {
            @Override
            public void userAccountBeforeDeleted( UserAccount account )
            {
                synchronized( userStates )
                {
                    userStates.remove( account.getID() );
                }
            }
        } );

    }

    /**
     * Get the IDs of all users that have at least one comparison.
     *
     * @return the user IDs
     */
    public List<GUID> getManagedUserIDs()
    {
        // Relies on COMPARISON_COUNT written by saveIfChanged: users whose count was never saved,
        // or is zero, are not returned. No search text or return columns are needed, since only
        // the entry ids are used.
        List<SearchCondition> condition = new ArrayList<>();
        condition.add( new SearchCondition( COMPARISON_COUNT.getKey(), SearchCondition.SearchTermOperator.GT, "0" ) );
        List<String> returnColumns = new ArrayList<>();
        SearchResult result = UserManager.getRecoveryEnabledInstance()
                                         .search( "", condition, returnColumns, Integer.MAX_VALUE, null );
        ArrayList<GUID> guids = new ArrayList<>();
        result.getEntries().forEach( searchResult -> {
            SearchResultEntry entry = searchResult;
            guids.add( entry.getId() );
        } );

        return guids;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.pdfc.server.persistence.ContingentManager#cleanUpContingent(com.inet.id.GUID, java.lang.String)
     */
    @Override
    public void cleanUpContingent( GUID userID, String user )
    {
        // When the user is over the disk quota or the comparison quota, removeAll is passed as
        // true to every removal. Each comparison is checked on its own, and a failure is logged so
        // the remaining ones are still processed.
        List<GUID> ids = getComparisonIDsForUser( userID );
        boolean removeAll = false;
        if( !hasFreeHDDSpace( userID ) || !isAllowedComparing( userID ) )
        {
            removeAll = true;
        }

        for( GUID guid : ids )
        {
            try
            {
                if( isAbandonedByUser( guid, user ) )
                {
                    PDFCCore.LOGGER_CORE.debug( "GUID '" + guid + "' is abandoned and will be removed" );
                    persistenceFactory.remove( guid, removeAll );
                }
            }
            catch( Throwable t )
            {
                PDFCCore.LOGGER_CORE.error( "Failed to clear abandoned GUID " + guid );
                PDFCCore.LOGGER_CORE.debug( t );
            }
        }
    }

    /**
     * A comparison that the factory cannot find is not treated as abandoned.
     */
    private boolean isAbandonedByUser( GUID guid, String user ) throws AccessDeniedException, IOException
    {
        ComparePersistence persistence = persistenceFactory.getPersistence( guid );
        if( persistence == null )
            return false;
        return isAbandoned( user, persistence );
    }

    /**
     * Checks whether a comparison can considered as abandoned by the user. A comparison with public = 'persistent'
     * is never abandoned, nor one with a viewer that accessed it recently. For all other comparisons with public !=
     * 'onetime' is it sufficient that the title has some text.
     *
     * @param user the session user
     * @param comparison that might become abandoned
     * @return true if the comparison should be deleted
     * @throws IOException if something goes wrong when accessing the data
     */
    public static boolean isAbandoned( String user, ComparePersistence comparison ) throws IOException
    {
        // The checks run in order and the first match decides. Example: the mode is not
        // persistent, no viewer is recent, there is no title and the creator equals the user, so
        // the comparison is abandoned. A null user skips the creator check.
        Properties metaData = comparison.getMetaData();
        // check if the comparison should be stored for that user
        ComparePersistence.PUBLICATION_MODE publicationMode = ComparePersistence.PUBLICATION_MODE
                .getMode( metaData.getProperty( "public" ) );
        if( publicationMode == ComparePersistence.PUBLICATION_MODE.persistent )
        {
            return false;
        }
        // check if the comparison is probably still in use
        List<UserSession> viewers = comparison.getViewers();
        // A viewer counts as active if its last access lies within the disconnect millis
        // multiplied by the configured disconnect value. Example: with a product of 600,000 ms, a
        // viewer seen 5 minutes ago keeps the comparison.
        if( viewers.size() > 0 )
        {
            for( UserSession session : viewers )
            {
                if( session.getLastAccess() > System.currentTimeMillis() - AbstractPersistence.getDisconnectMillis()
                        * PDFCServerPlugin.USER_DISCONNECT_TIME_VALUE.get().longValue() )
                    return false;
            }
        }

        // A title does not protect a onetime comparison.
        if( publicationMode != ComparePersistence.PUBLICATION_MODE.onetime )
        {

            // a title marks the comparison as one to keep
            String title = metaData.getProperty( "title" );
            if( title != null && !title.trim().isEmpty() )
                return false;
        }

        // do not delete a comparison of another creator
        String creator = metaData.getProperty( "creator" );
        if( user != null && !user.equals( creator ) )
            return false;

        return true;
    }

    /**
     * Get the list of comparisons assigned to a user.
     *
     * @param user to query
     * @return the comparisons of a user
     */
    public Map<GUID, ComparePersistenceMetaData> getComparisonsForUser( GUID user )
    {
        // Placeholders are resolved while the state lock is held. A comparison that cannot be
        // found appears with empty metadata rather than being left out.
        UserComparisonState userState = getUserState( user, false );
        MetaDataMap comparisons = userState.comparisons;
        Map<GUID, ComparePersistenceMetaData> map = new HashMap<>();
        synchronized( userState )
        {
            for( Entry<GUID, ComparePersistenceMetaData> entry : comparisons.entrySet() )
            {
                GUID id = entry.getKey();
                ComparePersistenceMetaData metaData = entry.getValue() != null ? entry.getValue()
                                                                               : userState.getMetaData( id );
                if( metaData == null )
                    metaData = new ComparePersistenceMetaData();
                map.put( id, metaData );
            }
        }
        return map;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.pdfc.server.persistence.ContingentManager#getComparisonIDsForUser(com.inet.id.GUID)
     */
    @Override
    public List<GUID> getComparisonIDsForUser( GUID userID )
    {
        // The ids are copied under the state lock, so the caller's list is unaffected by later
        // changes.
        UserComparisonState userState = getUserState( userID, false );
        synchronized( userState )
        {
            return new ArrayList<>( userState.comparisons.keySet() );
        }
    }

    /**
     * The user's state is created and cached if needed, so an observer can be added before any
     * comparison is known.
     */
    @Override
    public void addObserver( GUID userID, UserObserver userObserver )
    {
        getUserState( userID, false ).addUserObserver( userObserver );
    }

    @Override
    public void removeObserver( GUID userID, UserObserver userObserver )
    {
        getUserState( userID, false ).removeUserObserver( userObserver );
    }

    /**
     * Informs the observers of the affected users and sends the change as event of the {@link Persistence}.
     */
    @Override
    public void profileChanged( ProfilePersistence profile, ChangeType changeType, boolean isPublic )
    {
        // Observers on this instance are informed directly. The event sent through Persistence
        // reaches the registered PersistenceChangeListener instances.
        GUID profileID = profile.getGUID();
        GUID ownerID = profile.getOwnerID();
        fireProfileChange( profileID, ownerID, changeType, isPublic );
        Persistence.getInstance().sendEvent( new PersistenceChangeEvent( profileID, ownerID, changeType, isPublic ) );
    }

    /**
     * Sends a change to the relevant listeners.
     *
     * @param profileID of the change
     * @param ownerID the owner of the profile
     * @param changeType of the change
     * @param isPublic profile is now public or not
     */
    protected void fireProfileChange( GUID profileID, GUID ownerID, ChangeType changeType, boolean isPublic )
    {
        // A public profile concerns every user. Observers of all cached states are collected into
        // a set, so an observer registered with several users is called once.
        if( isPublic )
        {
            Set<UserObserver> observers = new HashSet<>();
            synchronized( userStates )
            {
                Iterator<UserComparisonState> iter = userStates.values().iterator();
                while( iter.hasNext() )
                {
                    UserComparisonState comparisonState = iter.next();
                    synchronized( comparisonState.observers )
                    {
                        observers.addAll( comparisonState.observers );
                    }
                }
            }
            notifyObservers( profileID, observers, changeType );
        }
        else
        {
            // A private profile cannot be published or unpublished. Only the owner's observers are
            // informed, and nothing happens if the owner has no cached state or no observers.
            if( changeType == ChangeType.PUBLISHED || changeType == ChangeType.UNPUBLISHED )
                throw new IllegalArgumentException( "publicity is for everyone valid" );

            UserComparisonState state;
            synchronized( userStates )
            {
                state = userStates.get( ownerID );
            }
            if( state == null || state.observers.size() == 0 )
                return;

            // Observers are copied first, so the callbacks run without holding the observers'
            // monitor.
            List<UserObserver> toInform = new ArrayList<>( state.observers.size() );
            synchronized( state.observers )
            {
                toInform.addAll( state.observers );
            }
            notifyObservers( profileID, toInform, changeType );
        }
    }

    /**
     * ADDED, REMOVED and CHANGED map to configurationChanged and PUBLISHED maps to
     * configurationPublished; other change types produce no call.
     */
    private void notifyObservers( GUID profileID, Iterable<UserObserver> observers, ChangeType changeType )
    {
        for( UserObserver observer : observers )
        {
            switch( changeType )
            {
                case ADDED:
                case REMOVED:
                case CHANGED:
                    observer.configurationChanged( profileID );
                    break;
                case PUBLISHED:
                    observer.configurationPublished( profileID );
                    break;
            }
        }
    }

    /**
     * States are cached with a timeout taken from the user disconnect setting. The overrides make
     * a null key return null and save unsaved changes before a state is dropped.
     */
    private TimeoutConcurrentMap<GUID, UserComparisonState> userStates = new TimeoutConcurrentMap<GUID, UserComparisonState>(
            PDFCServerPlugin.USER_DISCONNECT_TIME_VALUE )
    {

        /* (non-Javadoc)
         * @see com.inet.pdfc.server.persistence.impl.file.TimeoutConcurrentMap#shouldEvict(java.lang.Object,
         * java.lang.Object) */
        @Override
        protected boolean shouldEvict( GUID key, UserComparisonState value )
        {
            // A state is dropped only when no observer is registered. Its pending changes are
            // force-saved first, so they are not lost with it.
            boolean evict = value == null || value.observers.isEmpty();
            if( evict && value != null )
            {
                if( value.hasChanges() )
                {
                    value.saveIfChanged( true );
                }
            }
            return evict;
        }

        /**
         * Null safe lookup of the state of a user.
         *
         * @param key the user ID
         * @return the state or null
         */
        public UserComparisonState lookup( Object key )
        {
            // A null key returns null without consulting the map.
            if( key == null )
                return null;
            return super.get( key );
        }

        /*
         * (non-Javadoc)
         *
         * @see com.inet.pdfc.server.persistence.impl.file.TimeoutConcurrentMap#get(java.lang.Object)
         */
        @SuppressWarnings("unchecked")
        @Override
        public UserComparisonState get( Object key )
        {
            // Routes every get, including the ones in this class, through the null check.
            return lookup( key );
        }

    };

    /**
     * Creation happens under the map lock, so two threads asking for the same user share one
     * state. With reloadAll true every placeholder is filled from the persistence, which
     * getUserContingent relies on for correct byte totals.
     */
    private UserComparisonState getUserState( GUID user, boolean reloadAll )
    {
        UserComparisonState result;
        synchronized( userStates )
        {
            result = userStates.get( user );
            if( result == null )
            {
                result = new UserComparisonState( user );
                userStates.put( user, result );
            }
        }

        if( reloadAll )
        {
            // load the missing meta data of all comparisons
            synchronized( result )
            {
                for( GUID guid : result.getComparisonIDs() )
                {
                    result.getMetaData( guid );
                }
            }
        }
        return result;
    }

    /**
     * Set again by a request made while a pass is running, so the worker loop performs one more
     * pass.
     */
    private boolean synchronizing = false;

    /**
     * Non-null while the worker thread runs; callers arriving during that time get the same
     * future.
     */
    private CompletableFuture<Void> syncFuture = null;

    /**
     * Requests a synchronization with the Persistence. This will also start the process if it is not running.
     *
     * @return the future that will inform when the process is done
     */
    public synchronized CompletableFuture<Void> synchronizeToPersistence()
    {
        // Several requests during one pass collapse into a single extra pass. Example: requests A
        // and B arrive during pass one; both set the flag, pass two runs once, and A and B share
        // the future that completes after it.
        if( syncFuture != null )
        {
            synchronizing = true;
        }
        else
        {
            syncFuture = new CompletableFuture<Void>();
            synchronizing = true;
            // The worker clears the flag before each pass, then loads all stored comparisons and
            // removes stale entries. It completes the future normally or with the throwable, and
            // clears it in finally so the next request starts a new thread.
            Thread sync = new Thread( () -> {
                try
                {
                    while( synchronizing )
                    {
                        PDFCCore.LOGGER_CORE.debug( "Starting Persistence synchronization" );
                        synchronizing = false;
                        int comparisonCount = loadStoredComparisons();
                        int ghosts = removeStaleEntries();
                        PDFCCore.LOGGER_CORE.debug( "Finished Persistence synchronization: " + comparisonCount
                                + " entries in store, " + ghosts + " ghost references cleared" );
                    }
                    syncFuture.complete( null );
                }
                catch( Throwable e )
                {
                    PDFCCore.LOGGER_CORE.error( e );
                    syncFuture.completeExceptionally( e );
                }
                finally
                {
                    syncFuture = null;
                }
            } , "Persistence Synchronization" );
            // A daemon thread at minimum priority, so it does not hold up shutdown and yields to
            // other work.
            sync.setDaemon( true );
            sync.setPriority( Thread.MIN_PRIORITY );
            sync.start();
        }
        return syncFuture;
    }

    /**
     * Returns the number of entries removed across all users. It stops after the current user if
     * the thread has been interrupted.
     */
    private int removeStaleEntries()
    {
        int ghosts = 0;
        List<GUID> users = getManagedUserIDs();
        for( GUID user : users )
        {
            try
            {
                UserComparisonState userState;
                synchronized( userStates )
                {
                    userState = userStates.get( user );
                }
                // A user who is not in the cache gets a temporary state built from the stored
                // data; that state is not put into the cache.
                if( userState == null )
                    userState = new UserComparisonState( user );
                if( userState.getUsedComparison() == 0 )
                    continue;

                List<GUID> toRemove = new ArrayList<>();
                GUID userID = userState.getUserID();
                // An entry is stale when its comparison no longer exists or belongs to another
                // owner.
                for( GUID guid : userState.getComparisonIDs() )
                {
                    ComparePersistence persistence = persistenceFactory.getPersistenceSystemAccess( guid );
                    if( persistence == null )
                    {
                        toRemove.add( guid );
                    }
                    else
                    {
                        // entries of comparisons owned by another user are removed
                        GUID fileCreator = persistence.getOwnerID();
                        if( !Objects.equals( userID, fileCreator ) )
                        {
                            toRemove.add( guid );
                        }
                    }
                }
                if( toRemove.size() > 0 )
                {
                    ghosts += toRemove.size();
                    final UserComparisonState finalState = userState;
                    // Each stale comparison is removed with the second argument true. A failure
                    // there is logged, and the entry is still dropped from the state.
                    toRemove.forEach( guid -> {
                        PDFCCore.LOGGER_CORE.info( "Removing stale persistence entry '" + guid + "' from user #" + user );
                        try
                        {
                            persistenceFactory.remove( guid, true );
                        }
                        catch( AccessDeniedException | IOException e )
                        {
                            PDFCCore.LOGGER_CORE.debug( e );
                        }
                        finalState.removeComparison( guid );
                    } );
                    // Observers are told once per user, and then the result is force-saved.
                    userState.notifyContingentChanged();
                    userState.saveIfChanged( true );
                }

            }
            catch( Exception e )
            {
                PDFCCore.LOGGER_CORE.debug( e );
            }
            if( Thread.interrupted() )
                return ghosts;
        }
        return ghosts;
    }

    /**
     * Runs in a privileged user scope so the comparisons of all users can be enumerated. A GUID
     * without a comparison is deleted; any other is registered with its owner's state without
     * loading metadata. Only users touched in this pass are saved afterwards. Returns the number
     * of comparisons registered.
     */
    private int loadStoredComparisons()
    {
        AtomicInteger comparisonCount = new AtomicInteger();
        Set<GUID> dirtyUsers = new HashSet<>();
        Consumer<GUID> guidProcessor = guid -> {
            try
            {
                ComparePersistence persistence = persistenceFactory.getPersistenceSystemAccess( guid );
                if( persistence == null )
                {
                    PDFCCore.LOGGER_CORE.info( "Comparison '" + guid
                            + "' is stale and will be deleted as it is no longer assigned to any user." );
                    persistenceFactory.remove( guid, false );
                }
                else
                {
                    GUID userID = persistence.getOwnerID();
                    dirtyUsers.add( userID );
                    UserComparisonState userState = getUserState( userID, false );
                    userState.addComparison( persistence );
                    comparisonCount.incrementAndGet();
                }
            }
            catch( IllegalArgumentException e )
            {
                // The log treats an IllegalArgumentException as a malformed stored GUID. Other
                // failures are logged too, and the enumeration goes on.
                PDFCCore.LOGGER_CORE.error( "Invalid stored GUID '" + guid + "'" );
            }
            catch( Exception e )
            {
                PDFCCore.LOGGER_CORE.error( e );
            }
        };
        try( UserAccountScope scope = UserAccountScope.createPrivileged() )
        {
            persistenceFactory.forEachGUID( guidProcessor );
        }
        catch( IOException e )
        {
            PDFCCore.LOGGER_CORE.error( e );
        }
        // A state that is no longer in the cache is skipped here; its changes were force-saved
        // when it was evicted.
        for( GUID guid : dirtyUsers )
        {
            UserComparisonState state;
            synchronized( userStates )
            {
                state = userStates.get( guid );
            }
            if( state != null )
            {
                if( state.hasChanges() )
                {
                    state.saveIfChanged( true );
                }
            }
        }
        return comparisonCount.get();
    }

    /* (non-Javadoc)
     * @see com.inet.pdfc.server.persistence.ContingentManager#hasFreeHDDSpace(com.inet.id.GUID) */
    @Override
    public boolean hasFreeHDDSpace( GUID userID )
    {
        // A negative quota means unlimited. The check is strict: with a quota of 1000 bytes and
        // 1000 bytes used, no space is left.
        long maxSize = getQuotaValue( QUOTA_TYPE.hdd, userID );
        if( maxSize < 0 )
            return true;
        return maxSize - getUserContingent( userID ).getUsedHardDiskSpace() > 0;
    }

    /* (non-Javadoc)
     * @see com.inet.pdfc.server.persistence.ContingentManager#isAllowedComparing(com.inet.id.GUID) */
    @Override
    public boolean isAllowedComparing( GUID userID )
    {
        // The comparison count follows the same rule: a quota of 5 with 5 comparisons yields
        // false, and with 4 comparisons it yields true.
        long maxCount = getQuotaValue( QUOTA_TYPE.comparisons, userID );
        if( maxCount < 0 )
            return true;
        return maxCount - getUserContingent( userID ).getUsedComparison() > 0;
    }

    /* (non-Javadoc)
     * @see com.inet.pdfc.server.persistence.ContingentManager#getQuotaValue(com.inet.pdfc.server.persistence.ContingentManager.QUOTA_TYPE,
     * com.inet.id.GUID) */
    @Override
    public long getQuotaValue( QUOTA_TYPE type, GUID userID )
    {
        // A value set on the user wins outright. Otherwise the group values are merged, keeping
        // the larger limit and letting a negative (unlimited) value win: groups 5, 10 and -1 yield
        // -1, and groups 5 and 10 yield 10. Without any value the server configuration is used.
        UserManager<?> userManager = UserManager.getInstance();
        UserAccount account = userManager.getUserAccount( userID );
        if( account != null )
        {
            Integer userValue = account.getValue( type.getUserField() );
            if( userValue != null )
                return toQuotaBytes( userValue, type );
            for( UserGroupInfo group : UserGroupManager.getInstance().getGroupsForUser( account.getID() ) )
            {
                Integer groupValue = group.getValue( type.getGroupField() );
                if( groupValue != null )
                {
                    if( userValue == null )
                    {
                        userValue = groupValue;
                    }
                    else if( userValue.intValue() >= 0
                            && ( userValue.intValue() < groupValue.intValue() || groupValue.intValue() < 0 ) )
                    {
                        userValue = groupValue;
                    }
                }
            }
            if( userValue != null )
                return toQuotaBytes( userValue, type );
        }

        return toQuotaBytes( type.getConfigValue().get(), type );
    }

    /**
     * A null or negative value means no limit and returns -1. The multiplication is clamped: a
     * value above Long.MAX_VALUE divided by the unit multiplier returns Long.MAX_VALUE instead of
     * an overflowed product. Example with a multiplier of 1024: 10 gives 10,240.
     */
    private long toQuotaBytes( Number hddConfig, QUOTA_TYPE type )
    {
        if( hddConfig == null || hddConfig.longValue() < 0 )
            return -1;
        long maxSize = hddConfig.longValue();
        if( maxSize > Long.MAX_VALUE / type.getUnitMultiplier() )
            maxSize = Long.MAX_VALUE;
        else
            maxSize *= type.getUnitMultiplier();
        return maxSize;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.pdfc.server.persistence.ContingentManager#getUserContingent(com.inet.id.GUID)
     */
    @Override
    public synchronized UserContingent getUserContingent( GUID userID )
    {
        // Synchronized on the manager. It loads every placeholder's metadata, so the reported
        // sizes cover all comparisons.
        return getUserState( userID, true );
    }

    /* (non-Javadoc)
     * @see com.inet.pdfc.server.persistence.ContingentManager#reserveSpace(com.inet.pdfc.plugin.persistence.
     * ComparePersistence, long) */
    @Override
    public boolean reserveSpace( ComparePersistence profilePersistence, long bytes )
    {
        // Returns whether the comparison is tracked for its owner. An untracked comparison gets no
        // reservation, but observers are notified either way.
        if( bytes < 0 )
            throw new IllegalArgumentException( "negative memory didn't exist" );
        UserComparisonState userState = getUserState( profilePersistence.getOwnerID(), false );
        boolean newComparison = userState.updateReservation( true, bytes, profilePersistence );
        userState.notifyContingentChanged();
        return newComparison;
    }

    /**
     * Releases the reservation; the size argument is not used when removing.
     */
    @Override
    public void removeReserveSpace( ComparePersistence profilePersistence )
    {
        UserComparisonState userState = getUserState( profilePersistence.getOwnerID(), false );
        userState.updateReservation( false, 0, profilePersistence );
        userState.notifyContingentChanged();
    }

    /* (non-Javadoc)
     * @see com.inet.pdfc.server.persistence.ContingentManager#monitorComparison(com.inet.pdfc.plugin.persistence.
     * ComparePersistence) */
    @Override
    public void monitorComparison( ComparePersistence persistence )
    {
        // An existing ComparisonObserver is reused, which avoids handling events twice. It is
        // pointed at the state now in the cache, which may be a new object after an eviction.
        UserComparisonState userState = getUserState( persistence.getOwnerID(), false );
        boolean hasObserver = false;

        // an existing observer is pointed to the current user state
        for( PersistenceObserver observer : persistence.getObservers() )
        {
            if( observer instanceof ComparisonObserver )
            {
                ( (ComparisonObserver)observer ).userState = userState;
                hasObserver = true;
                break;
            }
        }
        if( !hasObserver )
            persistence.addObserver( new ComparisonObserver( persistence, userState ) );

        // The metadata is refreshed and force-saved at once. A comparison that is new to the state
        // is announced both as a contingent change and as a modification.
        boolean newComparison = userState.updateComparison( persistence, true );
        userState.saveIfChanged( true );

        if( newComparison )
        {
            userState.notifyContingentChanged();
            userState.forEachObserver( observer -> observer.comparisonModified( persistence ) );
        }
    }

    /**
     * Notifies a change of a comparison that is done for this user in background but not with the same persistence
     * object. A reloading of the persistence is required to be able to present the right sizes.
     *
     * @param comparisonID that was changed
     * @param profileCreator the owner (creator) of that comparison
     * @param modified true if the comparison at least has been modified
     * @param threadMaybeInBackground true marks that a reload is required instead of just handle the changes
     */
    @Override
    public void notifyChangeInBackground( GUID comparisonID, GUID profileCreator, boolean modified,
                                          boolean threadMaybeInBackground )
    {
        // Only users with a cached state are handled here; for other users nothing is done.
        UserComparisonState state;
        synchronized( userStates )
        {
            state = userStates.get( profileCreator );
        }
        if( state == null )
            return;

        // Background path: the stored data is reloaded and the old and new maps are compared.
        // GUIDs that vanished are reported as removed, and new GUIDs or ones with different
        // metadata are reported as modified.
        if( threadMaybeInBackground )
        {
            MetaDataMap oldData = new MetaDataMap();
            MetaDataMap newData = new MetaDataMap();
            synchronized( state )
            {
                oldData.putAll( state.comparisons );
            }
            state.reloadFromUserData();
            synchronized( state )
            {
                newData.putAll( state.comparisons );
            }
            // look if we have deleted some
            for( GUID guid : oldData.keySet() )
            {
                if( !newData.containsKey( guid ) )
                {
                    state.forEachObserver( obs -> obs.comparisonRemoved( guid ) );
                }
            }

            // else just look what was modified or added
            boolean mainModified = false;
            for( Entry<GUID, ComparePersistenceMetaData> entry : newData.entrySet() )
            {
                GUID guid = entry.getKey();
                ComparePersistenceMetaData oldMetaData = oldData.get( guid );
                ComparePersistenceMetaData newMetaData = entry.getValue();
                // The metadata's equals decides. A GUID that was absent from the old map counts as
                // modified.
                if( oldMetaData == null || !oldMetaData.equals( newMetaData ) )
                {
                    try
                    {
                        ComparePersistence persistence = persistenceFactory.getPersistenceSystemAccess( guid );
                        state.forEachObserver( obs -> obs.comparisonModified( persistence ) );
                        mainModified |= guid.equals( comparisonID );

                    }
                    catch( IOException e )
                    {
                        PDFCCore.LOGGER_CORE.error( e );
                    }
                }
            }
            // if there are no changes but the modified flag is set (a new comparison) then notify a generic change
            if( modified && !mainModified )
            {
                // The flagged comparison is still reported if the comparison above did not cover
                // it, provided the factory can find it.
                try
                {
                    ComparePersistence persistence = persistenceFactory.getPersistenceSystemAccess( comparisonID );
                    if( persistence != null )
                        state.forEachObserver( obs -> obs.comparisonModified( persistence ) );
                }
                catch( IOException e )
                {
                    PDFCCore.LOGGER_CORE.error( e );
                }
            }
        }
        else
        {
            // Foreground path: a modified comparison is looked up through the factory, while one
            // that is not modified is dropped from the state. Then observers are told and the
            // state is force-saved.
            if( modified )
            {
                try
                {
                    persistenceFactory.getPersistenceSystemAccess( comparisonID );
                }
                catch( IOException e )
                {
                    PDFCCore.LOGGER_CORE.error( e );
                }
            }
            else
            {
                state.removeComparison( comparisonID );
            }
            state.notifyContingentChanged();
            state.saveIfChanged( true );

        }
    }
}

package com.inet.pdfc.webgui.server.websocket;

import com.inet.http.websocket.WebSocketConnectionListener;
import com.inet.id.GUID;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.UserPersistenceManager;
import com.inet.pdfc.webgui.server.events.ComparisonEventPusher;
import com.inet.pdfc.webgui.server.events.UserEventObserver;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class managing the {@link ComparisonEventPusher}s registered at the
 * websocket. It cleans up observers which are no longer in use
 */
public class PollingObserverRegistry implements WebSocketConnectionListener {
    /**
     * Keyed by pollingID, with at most one compare-observer per pollingID; each entry is also
     * registered on its ComparePersistence and removed from it together.
     */
    private HashMap<String, ComparisonEventPusher> compareObservers = new HashMap<>();

    private Map<String, UserEventObserver> pollingListeners = new ConcurrentHashMap<>();

    /**
     * Number of registered polling listeners per user GUID. A user appears here only while the
     * count is at least 1, which hasConnection relies on.
     */
    private Map<GUID, Integer> connectionCounts = new ConcurrentHashMap<>();

    /**
     * Add an observer for compare-events
     *
     * @param pollingID   the polling-ID for the compare
     * @param compareInfo the {@link ComparePersistence} object for information of the comparison
     * @return the created observer
     */
    public ComparisonEventPusher addComparisonObserver( String pollingID, ComparePersistence compareInfo ) {
        synchronized( compareObservers ) {
            // Drops any observer already held under this pollingID first, so it no longer receives
            // events from compareInfo once the new one takes its place.
            removeComparisonObserver( pollingID, compareInfo );
            ComparisonEventPusher newObserver = new ComparisonEventPusher( pollingID, compareInfo, UserManager.getInstance().getCurrentUserAccountID() );
            compareObservers.put( pollingID, newObserver );
            compareInfo.addObserver( newObserver );

            return newObserver;
        }
    }

    /**
     * Remove the compare-observer registered for the given event-set
     *
     * @param pollingID   the event-set
     * @param compareInfo the {@link ComparePersistence} object for information of the comparison
     */
    public void removeComparisonObserver( String pollingID, ComparePersistence compareInfo ) {
        synchronized( compareObservers ) {
            ComparisonEventPusher oldObserver = compareObservers.remove( pollingID );
            if( oldObserver != null ) {
                compareInfo.removeObserver( oldObserver );
            }
        }
    }

    /**
     * Remove the polling-event observer after a client disconnected
     *
     * @param pollingID the ID that was used for receiving polling-events
     */
    public void connectionClosed( String pollingID ) {
        // A pollingID with no listener does nothing. The user-persistence observer is removed here;
        // removePollingListener drops the map entry and lowers connectionCounts.
        UserEventObserver listener = pollingListeners.get( pollingID );
        if( listener != null ) {
            UserPersistenceManager userPersistenceManager =
                    ServerPluginManager.getInstance().getSingleInstance( UserPersistenceManager.class );
            userPersistenceManager.removeObserver( listener.getUserID(), listener );
            removePollingListener( pollingID );
        }
    }

    /**
     * Does <b>nothing</b>
     *
     * @param pollingID ignored
     */
    public void connectionOpened( String pollingID ) {
    }

    /**
     * Get the compare-observer registered for the given pollingID
     *
     * @param pollingID the pollingID
     * @return the observer, or <code>null</code> if none is registered
     */
    public ComparisonEventPusher getPusher( String pollingID ) {
        synchronized( compareObservers ) {
            return compareObservers.get( pollingID );
        }
    }

    /**
     * Remove the polling listener of a client that could not be connected to a comparison
     *
     * @param pollingID the ID the listener is registered under
     */
    public void remove( String pollingID ) {
        UserEventObserver listener = removePollingListener( pollingID );
        if( listener != null ) {
            ServerPluginManager.getInstance().getSingleInstance( UserPersistenceManager.class ).removeObserver( listener.getUserID(), listener );
        }
    }

    /**
     * Get the listener that is registered at the given pollingID
     *
     * @param pollingID the pollingID
     * @return the listener
     */
    public UserEventObserver getPollingListener( String pollingID ) {
        return pollingListeners.get( pollingID );
    }

    /**
     * Remove a listener for polling events
     *
     * @param pollingID the ID the listener is registered under
     * @return the listener, or <code>null</code> if no listeners is registered
     * for that ID
     */
    public UserEventObserver removePollingListener( String pollingID ) {
        UserEventObserver listener = pollingListeners.remove( pollingID );
        if( listener != null ) {
            GUID userId = listener.getUserID();
            // Locked because the get-then-put pair is not atomic even on a ConcurrentHashMap;
            // addPollingListener and hasConnection hold the same monitor.
            synchronized( this ) {
                Integer oldCount = connectionCounts.get( userId );
                // An absent count or a count of 1 deletes the entry instead of storing 0, so
                // hasConnection turns false after the last listener. For example, two listeners
                // give 2; removing one leaves 1, and removing the second deletes the entry.
                if( oldCount == null || oldCount <= 1 ) {
                    connectionCounts.remove( userId );
                } else {
                    connectionCounts.put( userId, oldCount - 1 );
                }
            }
        }
        return listener;
    }

    /**
     * Register a listener for a polling event
     *
     * @param pollingID the pollingID to associate the listener with
     * @param listener  a polling listener
     */
    public void addPollingListener( String pollingID, UserEventObserver listener ) {
        // Adding under a pollingID that is already in use replaces the listener but still raises
        // the count by one.
        pollingListeners.put( pollingID, listener );
        GUID userId = listener.getUserID();
        synchronized( this ) {
            Integer oldCount = connectionCounts.get( userId );
            // The first listener for a user starts the count at 1, and each later one adds 1.
            Integer newCount = oldCount == null ? 1 : oldCount + 1;
            connectionCounts.put( userId, newCount );
        }
    }

    /**
     * Check if the user maintains a connection to the server
     * 
     * @param connectedUser the GUID of the user to check
     * @return <code>true</code> if the user is is still connected and
     *         <code>false</code> if not
     */
    public boolean hasConnection( GUID connectedUser ) {
        // Holds the same monitor as the count updates, so it never reads a count while one is
        // being changed.
        synchronized( this ) {
            return connectionCounts.containsKey( connectedUser );
        }
    }

    /**
     * Map each pollingID of the given user to the GUID of the comparison observed under it
     *
     * @param guid the GUID of the user
     * @return pollingID to comparison GUID
     */
    public Map<String, GUID> getStatesForGuid( GUID guid ) {
        Map<String, GUID> statePollingIdToGuid = new HashMap<>();

        // Scans every polling listener; only pollingIDs whose listener belongs to the given user
        // and that have a compare-observer are included, and an empty map is returned if there are none.
        for( Map.Entry<String, UserEventObserver> pollingListenerEntry : pollingListeners.entrySet() ) {
            if( guid.equals( pollingListenerEntry.getValue().getUserID() ) ) {
                String pollingListenerKey = pollingListenerEntry.getKey();
                ComparisonEventPusher pusher = getPusher( pollingListenerKey );
                if( pusher != null ) {
                    statePollingIdToGuid.put( pollingListenerKey, pusher.getComparisonGUID() );
                }
            }
        }
        return statePollingIdToGuid;
    }
}

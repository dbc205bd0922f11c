/*
 * Tracks the users viewing a comparison in a "viewers.properties" entry under the given
 * persistence entry, stored in Bon binary with a Json fallback on reading. updateViewer applies
 * one user's state change, expires or idles other users by timeouts, writes the list back when it
 * changed or periodically on multi-node setups, reports whether the comparison should be deleted,
 * and notifies observers. loadViewers, updateViewer and getViewers synchronize on one lock;
 * getViewers hands out copies.
 */
package com.inet.pdfc.server.persistence.impl.file;

import com.inet.lib.json.Bon;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.plugin.persistence.PersistenceObserver;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.plugin.persistence.UserState;
import com.inet.pdfc.server.PDFCServerPlugin;
import com.inet.persistence.MaintenanceMode;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Class containing all viewers and logic to work with them.
 */
public class ViewerTracker
{

    /**
     * Guards users, connectedSessionIds and lastSaveTime during updates and reads.
     */
    private final Object lock = new Object();

    /**
     * Replaced as a whole by reloadViewers and changed in place by updateViewer.
     */
    private List<UserSession> users;

    /**
     * Every update other than DISCONNECTED adds the session id, and DISCONNECTED removes it.
     */
    private Set<String> connectedSessionIds = new HashSet<>();

    /**
     * Time of the last write; a list older than one minute is rewritten even without changes when
     * more than one node is running.
     */
    private long lastSaveTime = System.currentTimeMillis();

    private PersistenceEntry persistenceEntry;

    /**
     * May be null; then an unreadable viewers entry is kept and no viewer change events are sent.
     */
    private CoreComparePersistence comparePersistence;

    public ViewerTracker( @Nonnull PersistenceEntry persistenceEntry, @Nullable CoreComparePersistence comparePersistence )
    {
        this.persistenceEntry = persistenceEntry;
        this.comparePersistence = comparePersistence;
        // Loads the stored viewers right away, so updateViewer always has a list to work on.
        reloadViewers();
    }

    private List<UserSession> loadViewers()
    {
        synchronized( lock )
        {
            // A missing entry means no stored viewers and yields an empty list.
            byte[] bytes = persistenceEntry.resolve( "viewers.properties" ).getBytes();
            if( bytes == null )
            {
                return new ArrayList<>();
            }
            //load value
            UserList wrapper;
            HashMap<String, Class<?>> classes = new HashMap<>( 1 );
            try
            {
                wrapper = new Bon().fromBinary( bytes, UserList.class, classes, null );
                List<UserSession> wrapperUsers = wrapper.getUsers();
                // Entries without a user ID are dropped, so every loaded user has one.
                wrapperUsers.removeIf( u -> u.getUserID() == null );
                return wrapperUsers;
            }
            catch( JsonException e )
            {
                try
                {
                    // fall back to the Json format
                    wrapper = new Json().fromJson( new ByteArrayInputStream( bytes ), UserList.class, new HashMap<>( 1 ),
                                                   null );

                    List<UserSession> wrapperUsers = wrapper.getUsers();
                    wrapperUsers.removeIf( u -> u.getUserID() == null );
                    return wrapperUsers;
                }
                catch( JsonException | IOException e2 )
                {
                    // The log names the comparison GUID when available, otherwise the entry path.
                    if( comparePersistence != null )
                    {
                        PDFCCore.LOGGER_CORE.error( "Cannot read viewers in file for GUID " + comparePersistence.getGUID() );
                    }
                    else
                    {
                        PDFCCore.LOGGER_CORE
                                .error( "Cannot read viewers in file for GUID " + persistenceEntry.getPath() );
                    }
                    PDFCCore.LOGGER_CORE.error( e );
                    // The unreadable entry is deleted only when a comparison is attached; either
                    // way an empty list is returned.
                    if( comparePersistence != null )
                    {
                        persistenceEntry.resolve( "viewers.properties" ).deleteValue();
                    }
                    return new ArrayList<>();
                }
            }
        }
    }

    /**
     * Update viewer state.
     *
     * @param user the user that has changed the state
     * @param state the new state
     * @return true if the file should be deleted
     * @throws IOException thrown if the file could not be written
     */
    public boolean updateViewer( UserSession user, UserState state ) throws IOException
    {
        // During maintenance nothing is recorded or written and no deletion is requested.
        if( MaintenanceMode.getState() == MaintenanceMode.IN_PROGRESS )
        {
            return false;
        }
        boolean save = false;
        boolean userPresent;
        boolean removeUser = false;
        synchronized( lock )
        {
            userPresent = false;
            // The session set is updated before the loop, so the calling user's own session
            // already counts as connected or disconnected when timeouts are computed.
            if( state == UserState.DISCONNECTED )
            {
                connectedSessionIds.remove( user.getSessionID() );
            }
            else
            {
                connectedSessionIds.add( user.getSessionID() );
            }
            long now = System.currentTimeMillis();
            Iterator<UserSession> iterator = users.iterator();
            while( iterator.hasNext() )
            {
                UserSession nextUser = iterator.next();

                boolean connected = connectedSessionIds.contains( nextUser.getSessionID() );
                // Cutoffs use the disconnect time for removal and at most two minutes for idling,
                // with one extra minute of grace for sessions not connected; with 300000 ms, a
                // connected user is removed after 5 minutes and idled after 2, an unconnected one
                // after 6 and 3.
                long hardTimeoutValue = now - AbstractPersistence.getDisconnectMillis() - ( connected ? 0 : 60 * 1000 );
                long idleTimeoutValue = now - Math.min( 2 * 60 * 1000, AbstractPersistence.getDisconnectMillis() ) - ( connected ? 0 : 60 * 1000 );
                // The calling user's entry follows the requested state; every other entry is
                // checked only against the timeouts.
                if( user.equals( nextUser ) )
                {
                    // A null state acts as a heartbeat: it either reports an expired idle session
                    // for deletion without writing, or refreshes the access time without forcing a
                    // save.
                    if( state == null )
                    {
                        if( (boolean)PDFCServerPlugin.COMPARISON_DELETE_VALUE.get() && nextUser.isIdle() && nextUser.getLastAccess() + AbstractPersistence.getDisconnectMillis() < System.currentTimeMillis() )
                        {
                            // the idle session has expired
                            return true;
                        }
                        nextUser.updateAccess();
                        //no change if nothing expired
                    }
                    else
                    {
                        switch( state )
                        {
                            case IDLE:
                                if( !nextUser.isIdle() )
                                {
                                    nextUser.setIdle( true );
                                    save = true;
                                }
                                break;
                            case DISCONNECTED:
                                // Disconnecting removes the entry, forces a write and requests
                                // deletion even if other viewers remain.
                                iterator.remove();
                                save = true;
                                removeUser = true;
                                break;
                            case ACTIVE:
                                nextUser.updateAccess();
                                if( nextUser.isIdle() )
                                {
                                    nextUser.setIdle( false );
                                    save = true;
                                }
                                break;
                        }
                    }
                    userPresent = true;
                }
                else
                {
                    // Other users past the hard cutoff are removed; those past the idle cutoff are
                    // marked idle once.
                    if( nextUser.getLastAccess() < hardTimeoutValue )
                    {
                        String name = CoreComparePersistence.describeUser( nextUser.getUserID() );
                        PDFCCore.LOGGER_CORE.info( "User '" + name + " timed out" );
                        iterator.remove();
                        save = true;
                    }
                    else if( nextUser.getLastAccess() < idleTimeoutValue && !nextUser.isIdle() )
                    {
                        nextUser.setIdle( true );
                        save = true;
                    }
                }
            }
            // An unknown user is added unless it is disconnecting.
            if( !userPresent && state != UserState.DISCONNECTED )
            {
                save = true;
                users.add( user );
            }

            boolean delete = false;
            // Deletion is requested when no viewers remain and deletion is enabled, or when the
            // calling user disconnected.
            if( ( users.isEmpty() && (boolean)PDFCServerPlugin.COMPARISON_DELETE_VALUE.get() ) || removeUser )
            {
                delete = true;
            }
            // Writes when something changed, or when the last write is more than a minute old and
            // more than one node runs; && binds tighter than ||.
            if( MaintenanceMode.getState() != MaintenanceMode.IN_PROGRESS && ( save || lastSaveTime < System.currentTimeMillis() - 60 * 1000 && Persistence.getInstance().getNodeCount() > 1 ) )
            {
                try( OutputStream os = persistenceEntry.resolve( "viewers.properties" ).getOutputStream() )
                {
                    new Bon().toBinary( new UserList( users ), os );
                }
                lastSaveTime = System.currentTimeMillis();
                save = true;
            }
            // Deletion is reported after the write and without a viewer change event.
            if( delete )
            {
                return true;
            }
        }
        // The event is sent outside the lock with a snapshot copy of the viewers.
        if( comparePersistence != null && MaintenanceMode.getState() != MaintenanceMode.IN_PROGRESS )
        {
            comparePersistence.notifyEvent( PersistenceObserver.EventType.VIEWERS_CHANGED, getViewers() );
        }
        return false;
    }

    /**
     * Reloads the list of viewers.
     */
    public void reloadViewers()
    {
        // The assignment happens outside the lock; only the loading itself is synchronized.
        this.users = loadViewers();
    }

    /**
     * Get viewers.
     *
     * @return viewers.
     */
    @Nonnull
    public List<UserSession> getViewers()
    {
        List<UserSession> collected;
        synchronized( lock )
        {
            // Copied under the lock so callers can iterate or change the result without affecting
            // the tracked list.
            collected = new ArrayList<>( users );
        }
        return collected;
    }
}

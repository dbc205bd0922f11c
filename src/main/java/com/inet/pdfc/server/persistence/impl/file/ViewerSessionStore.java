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
 * This class handles storage and retrieval for a comparison's viewers.
 * 
 */
public class ViewerSessionStore
{
    /**
     * Guards the users list, the active session IDs, the write time and reads and writes of the
     * viewers file.
     */
    private final Object lock = new Object();

    /**
     * Set of all session IDs that are still active.
     * <p>
     * Note that this set may contain session IDs that have no matching session in {@link #users}.
     */
    private Set<String> activeSessionIds = new HashSet<>();

    /**
     * Viewers list of {@link UserSession}.
     */
    private List<UserSession> users;

    /**
     * Time of last write operation in milliseconds since EPOCH.
     */
    private long lastWriteTime = System.currentTimeMillis();

    /**
     * The InetPersistence entry for the comparison containing this viewers list.
     */
    private PersistenceEntry persistenceEntry;

    /**
     * The CoreComparePersistence used to fire events when the viewers change. Can be null.
     */
    private CoreComparePersistence comparePersistence;

    /**
     * Creates a view session store manager instance.
     * 
     * @param persistenceEntry the InetPersistence entry for the comparison containing this viewers list.
     * @param comparePersistence allows to fire events when the viewers change, can be null.
     */
    public ViewerSessionStore( @Nonnull PersistenceEntry persistenceEntry, @Nullable CoreComparePersistence comparePersistence )
    {
        this.persistenceEntry = persistenceEntry;
        this.comparePersistence = comparePersistence;
        // Loads the stored viewers at once, so users is never null after construction.
        reloadViewers();
    }

    /**
     * Returns the list of {@link UserSession} that open the comparison saved in the related persistence entry.
     *
     * @return the list of {@link UserSession} or a new empty array if no viewers have been stored. Note that this method will never
     *         return null.
     */
    private List<UserSession> loadViewers()
    {
        synchronized( lock )
        {
            // A missing file means no viewers were stored yet.
            byte[] bytes = persistenceEntry.resolve( "viewers.properties" ).getBytes();
            if( bytes == null )
            {
                return new ArrayList<>();
            }

            // Tries the binary format first and falls back to reading the same bytes as JSON.
            HashMap allreadyRead = new HashMap( 1 );
            try
            {
                UserList list = new Bon().fromBinary( bytes, UserList.class, allreadyRead, null );
                List<UserSession> users = list.getUsers();
                // Entries without a user ID are dropped on load.
                users.removeIf( u -> u.getUserID() == null );
                return users;
            }
            catch( JsonException ex )
            {
                try
                {
                    UserList list = new Json().fromJson( new ByteArrayInputStream( bytes ), UserList.class,
                        new HashMap( 1 ), null );
                    List<UserSession> users = list.getUsers();
                    users.removeIf( u -> u.getUserID() == null );
                    return users;
                }
                catch( JsonException ex2 )
                {
                    // log the error and try to handle it as a empty response
                    if( comparePersistence != null )
                    {
                        PDFCCore.LOGGER_CORE
                            .error( "Cannot read viewers in file for GUID " + comparePersistence.getGUID() );
                    }
                    else
                    {
                        PDFCCore.LOGGER_CORE
                            .error( "Cannot read viewers in file for GUID " + persistenceEntry.getPath() );
                    }
                    PDFCCore.LOGGER_CORE.error( ex );
                    // delete the corrupted file for the compare
                    if( comparePersistence != null )
                    {
                        persistenceEntry.resolve( "viewers.properties" ).deleteValue();
                    }
                }
            }
            return new ArrayList<>();
        }
    }

    /**
     * Updates the state of the given viewer, removes timed out viewers and writes the viewers list if needed.
     *
     * @param currentUser the UserSession of the viewer to update.
     * @param userState the new state of the user to change, or null to only update the access time.
     * @return true if the comparison should be deleted. False otherwise.
     * @throws IOException if an input/output error occurs.
     */
    public boolean registerViewer( UserSession currentUser, UserState userState ) throws IOException
    {
        // During maintenance nothing is recorded, and the comparison is never reported for
        // deletion.
        if( MaintenanceMode.getState() == MaintenanceMode.IN_PROGRESS )
        {
            return false;
        }
        boolean updateSessionList = false;

        boolean disconnect = false;
        boolean delete = false;
        synchronized( lock )
        {
            boolean byCurrentUser = false;

            if( userState == UserState.DISCONNECTED )
            {
                // Each active session is listed once, and a disconnect removes it.
                activeSessionIds.remove( currentUser.getSessionID() );
            }
            else
            {
                activeSessionIds.add( currentUser.getSessionID() );
            }
            long currentTime = System.currentTimeMillis();
            for( Iterator<UserSession> iterator = users.iterator(); iterator.hasNext(); )
            {
                UserSession user2 = iterator.next();
                boolean sessionIsActive = activeSessionIds.contains( user2.getSessionID() );

                // Sessions that are not active time out and become idle 60 seconds earlier.
                long timedOutBefore = currentTime - FilePersistenceFactory.getUserDisconnectTimeMillis()
                    - (sessionIsActive ? 0 : 60L * 1000);
                // With a disconnect time of 300 s, an active session is marked idle after 120 s
                // without access and removed after 300 s; an inactive one after 180 s and 360 s.
                long idleBefore = currentTime - Math.min( 120L * 1000,
                    FilePersistenceFactory.getUserDisconnectTimeMillis() ) - (sessionIsActive ? 0 : 60L * 1000);
                if( currentUser.equals( user2 ) )
                {
                    byCurrentUser = true;
                    if( userState == null )
                    {
                        if( PDFCServerPlugin.COMPARISON_DELETE_VALUE.get() && user2.isIdle()
                            && user2.getLastAccess() + FilePersistenceFactory
                                .getUserDisconnectTimeMillis() < System.currentTimeMillis() )
                        {
                            // Returns before the file is written or an event is fired.
                            return true;
                        }
                        user2.updateAccess();
                    }
                    else
                    {
                        switch( userState )
                        {
                            case IDLE:
                                if( !user2.isIdle() )
                                {
                                    user2.setIdle( true );
                                    updateSessionList = true;
                                }
                                break;
                            case ACTIVE:
                                user2.updateAccess();
                                if( user2.isIdle() )
                                {
                                    user2.setIdle( false );
                                    updateSessionList = true;
                                }
                                break;
                            case DISCONNECTED:
                                // A disconnect makes this call return true whatever the delete
                                // setting is.
                                iterator.remove();
                                disconnect = true;
                                updateSessionList = true;
                                break;
                        }
                    }
                }
                else if( user2.getLastAccess() < timedOutBefore )
                {
                    String name = CoreComparePersistence.describeUser( user2.getUserID() );
                    PDFCCore.LOGGER_CORE.info( "User '" + name + " timed out" );
                    iterator.remove();
                    updateSessionList = true;
                }
                else if( user2.getLastAccess() < idleBefore )
                {
                    // user has not accessed the compare for a while, so we assume it is idle
                    if( !user2.isIdle() )
                    {
                        user2.setIdle( true );
                        updateSessionList = true;
                    }
                }

            }
            // An unknown viewer is added, unless the call reports its disconnect.
            if( !byCurrentUser )
            {
                if( userState != UserState.DISCONNECTED )
                {
                    updateSessionList = true;
                    users.add( currentUser );
                }
            }
            // True when the current viewer disconnected, or when no viewers remain and deletion of
            // comparisons is enabled.
            delete = disconnect | (users.isEmpty() && PDFCServerPlugin.COMPARISON_DELETE_VALUE.get());
            // update viewers file

            if( MaintenanceMode.getState() != MaintenanceMode.IN_PROGRESS )
            {
                // && binds tighter than ||: the file is written when the list changed, or when the
                // last write is older than 60 s and more than one node is running.
                if( updateSessionList || lastWriteTime < System
                    .currentTimeMillis() - 60 * 1000 && Persistence.getInstance().getNodeCount() > 1 )
                {
                    try (OutputStream os = persistenceEntry.resolve( "viewers.properties" ).getOutputStream())
                    {
                        new Bon().toBinary( new UserList( users ), os );
                    }
                    lastWriteTime = System.currentTimeMillis();
                    updateSessionList = true;
                }
            }
        }
        if( delete )
        {
            // A deletion is reported without firing VIEWERS_CHANGED.
            return true;
        }
        if( comparePersistence != null && MaintenanceMode.getState() != MaintenanceMode.IN_PROGRESS )
        {
            comparePersistence.fireEvent( PersistenceObserver.EventType.VIEWERS_CHANGED, getViewers() );
        }
        return false;
    }

    /**
     * Reload the viewer list
     */
    public void reloadViewers()
    {
        // Replaces the in-memory list with the file contents; access updates that were not written
        // are lost.
        users = loadViewers();
    }

    /**
     * Returns the list of {@link UserSession} that open the comparison.
     *
     * @return the list of {@link UserSession} or a empty array if no viewers. Note that this method will never return null.
     */
    public @Nonnull List<UserSession> getViewers()
    {
        synchronized( lock )
        {
            // A copy, so callers can neither change the stored list nor see later changes.
            return new ArrayList( users );
        }
    }

}

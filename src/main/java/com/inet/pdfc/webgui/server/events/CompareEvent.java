package com.inet.pdfc.webgui.server.events;

import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.webgui.PDFCWebGuiServerPlugin;
import com.inet.pdfc.webgui.i18n.ComparisonError;
import com.inet.pdfc.webgui.server.ComparisonException;
import com.inet.pdfc.webgui.server.events.data.AbstractData;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;

/**
 * A {@code CompareEvent} is a {@code WebSocketEvent} that resolves the user session and the comparison before the event is handled.
 *
 * @param <T> the websocket data frame type
 */
public abstract class CompareEvent<T extends AbstractData> extends WebSocketEvent<T> {

    /**
     * Order matters: login and permission are checked before any comparison is looked up, so a
     * refused client learns nothing about the comparison. A session exists only for a logged-in
     * user.
     */
    public void execute( WebSocketEventHandler handler, WebsocketConnection connection, T data ) throws IOException
    {
        UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();

        UserSession session = null;
        if( requiresPermission() )
        {
            if( currentUser == null )
            {
                new InitialDataSender( null, connection ).sendForbidden();
                return;
            }
            if( !SystemPermissionChecker.checkAccess( PDFCWebGuiServerPlugin.PERMISSION_COMAPREGUI ) )
            {
                new InitialDataSender( null, connection ).sendForbidden();
                return;
            }
        }
        // A session is built even when no permission is required, so events like disconnect still
        // know a logged-in user.
        if( currentUser != null )
        {
            session = new UserSession( currentUser.getID(), connection.getPollingID() );
        }

        ComparePersistence persistence = null;
        Object source = null;
        GUID guid;
        try
        {
            guid = data.getGuid();
        }
        catch( IllegalArgumentException e )
        {
            // A malformed comparison ID in the frame becomes a comparison error rather than a
            // plain argument exception.
            throw new ComparisonException( ComparisonError.comparisonIDinvalid );
        }

        // Without a GUID the persistence stays null, so every handleEvent must accept a null
        // persistence.
        if( guid != null )
        {
            try
            {
                PersistenceFactory persistenceFactory = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );
                persistence = persistenceFactory.getPersistence( guid );
            }
            catch( AccessDeniedException e )
            {
                // getPersistence threw, so persistence is still null here.
                new InitialDataSender( persistence, connection ).sendForbidden();
                return;
            }
            // Access is recorded only when both the user and the comparison are known.
            if( persistence != null && session != null )
            {
                persistence.notifyUserAccess( session, null );
            }
        }
        handleEvent( handler, connection, session, persistence, data );
    }

    /**
     * Checks if this event requires a logged in user with the PERMISSION_COMAPREGUI.
     *
     * @return true, requires a permission
     */
    protected boolean requiresPermission()
    {
        // Subclasses return false to let anonymous connections through.
        return true;
    }

    /**
     * Handles this WebsocketEvent.
     *
     * @param handler the websocket event handler
     * @param connection the socket to send data over
     * @param session information regarding the clients user
     * @param persistence the comparison for which this action is executed. Might be null
     * @param data the frame received by this event
     * @throws IOException if an error compromises the reliability of this connection
     */
    public abstract void handleEvent( WebSocketEventHandler handler, WebsocketConnection connection, UserSession session, ComparePersistence persistence, T data ) throws IOException;

    @Override
    public void handle( WebSocketEventHandler handler, WebsocketConnection connection, Object messageData ) throws IOException
    {
        execute( handler, connection, (T)messageData );
    }

}

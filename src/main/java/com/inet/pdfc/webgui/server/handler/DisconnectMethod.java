package com.inet.pdfc.webgui.server.handler;

import com.inet.id.GUID;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.plugin.persistence.UserState;
import com.inet.pdfc.webgui.server.model.DisconnectRequest;
import com.inet.pdfc.webgui.server.websocket.PollingObserverRegistry;
import com.inet.pdfc.webgui.server.websocket.ComparisonSocketHub;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Disconnect the active websockets for a client.
 *
 */
public class DisconnectMethod extends ServiceMethod<DisconnectRequest,Void> {

    /**
     * Shared registry passed in by the constructor; this handler only unregisters sessions from
     * it.
     */
    private PollingObserverRegistry webSocketConnections;


    /**
     * Create a new instance of this service
     *
     * @param sessionRegistry map with the current user sessions
     */
    public DisconnectMethod( PollingObserverRegistry sessionRegistry ) {
        this.webSocketConnections = sessionRegistry;
    }

    @Override
    public String getMethodName() {
        return "disconnect";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    /**
     * Disconnects all open websockets for the client of this request.
     *
     * @param httpRequest the request
     * @param httpResponse the response
     * @param request the request data
     * @return allways null
     * @throws IOException in case of an communication problem
     */
    public Void disconnectUser( HttpServletRequest httpRequest,
                                HttpServletResponse httpResponse,
                                DisconnectRequest request ) throws IOException {
        PersistenceFactory persistenceFactory = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );
        UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
        String pollingID = request.getPollingID();
        // Used only for the disconnect notification. It is built from the current account and the
        // polling ID sent by the client.
        UserSession newUserSession = new UserSession( userAccount.getID(), pollingID );

        // The socket hub entry for the polling ID is removed at the end in every case, even
        // without a comparison ID or a known comparison.
        GUID id = request.getGuid();
        ComparePersistence details = null;
        if( id != null )
        {
            // The lookup goes through getPersistenceSystemAccess rather than getPersistence. An
            // unknown ID skips both the unregister and the notification.
            details = persistenceFactory.getPersistenceSystemAccess( id );
            if( details != null )
            {
                // disconnect the websocket
                webSocketConnections.removeComparisonObserver( pollingID, details );
                // notify all clients
                details.notifyUserAccess( newUserSession, UserState.DISCONNECTED );
            }
        }
        // remove from socket hub
        ComparisonSocketHub.getInstance().unregister(pollingID);
        return null;
    }
    @Override
    public Object invoke( HttpServletRequest httpRequest, HttpServletResponse httpResponse, Object request )
            throws IOException {
        return disconnectUser( httpRequest, httpResponse, (DisconnectRequest)request );
    }

}

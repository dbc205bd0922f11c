package com.inet.pdfc.webgui.server.handler;

import com.inet.id.GUID;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.plugin.persistence.UserState;
import com.inet.pdfc.webgui.PDFCWebGuiServerPlugin;
import com.inet.pdfc.webgui.server.model.IdleRequest;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * {@link ServiceMethod} that updates the state of the user for a comparison.
 *
 */
public class IdleHandler extends ServiceMethod<IdleRequest, Void> {

    @Override
    public String getMethodName() {
        return "idle";
    }

    @Override
    public short getMethodType() {
        return 1;
    }


    /**
     * Update the state of the user for a comparison.
     * 
     * @param httpRequest the request
     * @param httpResponse the response
     * @param idleRequest the idle information
     * @return Always null
     * @throws IOException if something is wrong
     */
    public Void updateIdleState( HttpServletRequest httpRequest, HttpServletResponse httpResponse, IdleRequest idleRequest )
            throws IOException {

        PersistenceFactory persistenceFactory = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );

        // A current account is required; account.getID() is called without a null check.
        UserAccount account = UserManager.getInstance().getCurrentUserAccount();

        // The session is identified by the account ID together with the client's polling ID.
        UserSession userSession = new UserSession( account.getID(), idleRequest.getPollingID() );
        GUID guid = idleRequest.getGuid();

        // Without a guid nothing is recorded and the call still returns normally.
        if (guid != null) {
            // A comparison the user may not access is logged at debug level only, so the polling
            // request does not fail.
            try {
                ComparePersistence persistence = persistenceFactory.getPersistence( guid );
                if (persistence != null) {
                    // isIdle() true maps to IDLE, anything else to ACTIVE.
                    persistence.notifyUserAccess( userSession, idleRequest.isIdle() ? UserState.IDLE : UserState.ACTIVE );
                }
            } catch( AccessDeniedException e ) {
                // no access, so ignore the messages
                PDFCWebGuiServerPlugin.LOGGER.debug( e );
            }
        }
        return null;
    }

    @Override
    public Object invoke( HttpServletRequest request, HttpServletResponse response, Object input ) throws IOException {
        return updateIdleState( request, response, (IdleRequest)input );
    }

}

/*
 * Serves the disconnect service call. When a client leaves a comparison, its polling ID is
 * detached from that comparison in the shared PollingObserverRegistry, and the comparison is told
 * that this user session is DISCONNECTED. The session pairs the current user's ID with the polling
 * ID from the request. A missing GUID, an unknown comparison or an access denial each end quietly
 * with a null result.
 */
package com.inet.pdfc.webgui.server.handler;

import com.inet.id.GUID;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.plugin.persistence.UserState;
import com.inet.pdfc.webgui.server.model.DisconnectRequest;
import com.inet.pdfc.webgui.server.websocket.PollingObserverRegistry;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handling a disconnect request.
 */
public class DisconnectMethod extends ServiceMethod<DisconnectRequest, Void> {

  /**
   * Registry given at construction; this handler only removes observers from it.
   */
  private PollingObserverRegistry webSocket;

  /**
   * @param webSocket the registry of the comparison observers
   */
  public DisconnectMethod( PollingObserverRegistry webSocket )
  {
    this.webSocket = webSocket;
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
   * Method for handling a disconnect retrieval request.
   * @param request the {@link HttpServletRequest}
   * @param response the {@link HttpServletResponse}
   * @param disconnectRequest the {@link DisconnectRequest}
   * @return null at every time
   * @throws IOException exception
   */
  public Void disconnect(HttpServletRequest request, HttpServletResponse response, DisconnectRequest disconnectRequest ) throws IOException {

    PersistenceFactory persistenceFactory = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );
    UserAccount user = UserManager.getInstance().getCurrentUserAccount();
    // Built before the GUID check from the current account, so a current user is needed even when
    // no GUID is given.
    UserSession userSession = new UserSession( user.getID(), disconnectRequest.getPollingID() );

    GUID guid = disconnectRequest.getGuid();
    if ( guid != null ) {
      try {
        // An AccessDeniedException from this lookup or the calls below is caught, so a client
        // without access gets the same null result as a successful disconnect.
        ComparePersistence persistence = persistenceFactory.getPersistence( guid );
        if ( persistence != null )
        {
          // Both steps run only for a comparison that was found; the observer is removed before
          // the DISCONNECTED notice is sent.
          webSocket.removeComparisonObserver( disconnectRequest.getPollingID(), persistence );
          persistence.notifyUserAccess( userSession, UserState.DISCONNECTED );
        }
      } catch ( AccessDeniedException e ) {
        // no access -> ignore
      }
    }

    return null;
  }

  /**
   * @see com.inet.remote.gui.angular.ServiceMethod#invoke(javax.servlet.http.HttpServletRequest,
   *      javax.servlet.http.HttpServletResponse, java.lang.Object)
   */
  @Override
  public Object invoke( HttpServletRequest request, HttpServletResponse response, Object parameter )
          throws IOException
  {
    return disconnect( request, response, (DisconnectRequest)parameter );
  }
}

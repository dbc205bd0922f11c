/*
 * Handles the client's "disconnect" websocket event. It detaches the connection's polling ID from
 * the comparison it had open and from its user observer, then marks the user as disconnected on
 * that comparison. It undoes what the connect handler registered, using the same kind of
 * PollingObserverRegistry.
 */
package com.inet.pdfc.webgui.server.events;

import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.UserPersistenceManager;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.plugin.persistence.UserState;
import com.inet.pdfc.webgui.server.events.data.ConnectData;
import com.inet.pdfc.webgui.server.websocket.PollingObserverRegistry;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;

/**
 * The client has disconnect.
 *
 */
public class DisconnectEvent extends CompareSocketEvent<ConnectData> {

  private final PollingObserverRegistry registry;

  /**
   * Create the event that handles the disconnect of a client.
   *
   * @param registry of this polling id
   */
  public DisconnectEvent( PollingObserverRegistry registry ) {
    this.registry = registry;
  }

  @Override
  public String getEventName() {
    return "disconnect";
  }

  @Override
  public void handleSession( WebSocketEventHandler eventHandler, WebsocketConnection con, UserSession userSession,
                             ComparePersistence compareInfo, ConnectData data ) throws IOException {
    // All cleanup depends on a resolved comparison. Without one the handler returns without
    // touching the registry.
    if( compareInfo != null ) {
      //remove from observer list
      registry.removeComparisonObserver( con.getPollingID(), compareInfo );

      // The observer has to be removed from the persistence manager under the user ID it was
      // created with, before the registry entry is dropped.
      UserEventObserver observer = registry.getPollingListener( con.getPollingID() );
      if( observer != null ) {
        //remove polling observer
        ServerPluginManager.getInstance().getSingleInstance( UserPersistenceManager.class ).removeObserver( observer.getUserID(), observer );
        registry.removePollingListener( con.getPollingID() );
      }
      // userSession is null when nobody is logged in, which can happen here because the access
      // check is skipped.
      if( userSession != null ) {
        compareInfo.notifyUserAccess( userSession, UserState.DISCONNECTED );
      }
    }
  }

  /**
   * Disconnects are processed without the login and permission check, so a client whose session or
   * permission has gone can still release its observers.
   */
  @Override
  protected boolean requiresAccessCheck() {
    return false;
  }

}

/*
 * Handles the client's "connect" websocket event. It ties the connection's polling ID to an
 * observer for the logged-in user, then either uses the comparison that CompareSocketEvent.process
 * already resolved or creates a new one when the payload has no GUID. Finally it registers a
 * comparison observer and sends the initial data. The observers go into the
 * PollingObserverRegistry, the same kind of registry the disconnect handler later removes them
 * from.
 */
package com.inet.pdfc.webgui.server.events;

import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.QuotaExceededException;
import com.inet.pdfc.plugin.persistence.UserPersistenceManager;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.webgui.server.events.data.ConnectData;
import com.inet.pdfc.webgui.server.websocket.PollingObserverRegistry;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.util.Objects;

/**
 * The client has connected to the server. Init data will be send.
 *
 */
public class ConnectEvent extends CompareSocketEvent<ConnectData> {

  /**
   * Holds, per polling ID, the user observer and the comparison observers that this handler adds.
   */
  private final PollingObserverRegistry registry;

  /**
   * Create the connect event that handles the connection of a client.
   *
   * @param registry of this polling id
   */
  public ConnectEvent( PollingObserverRegistry registry ) {
    this.registry = registry;
  }

  @Override
  public String getEventName() {
    return "connect";
  }

  @SuppressWarnings( "resource" )
  @Override
  public void handleSession( WebSocketEventHandler eventHandler, WebsocketConnection con, UserSession userSession,
                             ComparePersistence compareInfo, ConnectData data ) throws IOException {
    // Without a logged-in user no user observer is set up, but the comparison part below still
    // runs.
    if( userSession != null ) {
      UserPersistenceManager userPersistenceManager = ServerPluginManager.getInstance().getSingleInstance( UserPersistenceManager.class );
      // A polling ID keeps its observer across reconnects, and the observer is reused while it
      // still belongs to the session's user.
      UserEventObserver observer = registry.getPollingListener( con.getPollingID() );
      if( observer != null && !Objects.equals( userSession.getUserID(), observer.getUserID() ) ) {
        // observer has changed to different user
        userPersistenceManager.removeObserver( observer.getUserID(), observer );
        observer = null;
      }
      // Also reached after a user switch above. The fresh observer must be added both to the
      // persistence manager and to the registry so that disconnect can find and remove it.
      if( observer == null ) {
        // observer not found create new one
        observer = new UserEventObserver( userSession.getUserID(), con.getPollingID() );
        userPersistenceManager.addObserver( userSession.getUserID(), observer );
        registry.addPollingListener( con.getPollingID(), observer );
      }
    }

    // No GUID means the client wants a new comparison. The compareInfo passed in is then null,
    // because process only looks up persistence for a non-null GUID.
    if( data.getGuid() == null ) {
      GUID guid = GUID.generateNew();
      PersistenceFactory persistenceFactory = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );
      try {
        compareInfo = persistenceFactory.createPersistence( guid, userSession, null );
        // Needed here because process only records the access for comparisons it looked up itself.
        compareInfo.notifyUserAccess( userSession, null );
      } catch( QuotaExceededException e ) {
        // On either failure only the error reply is sent, and no comparison observer is
        // registered.
        new CompareEventSender( compareInfo, con ).sendQuotaExceeded();
        return;
      } catch( IllegalStateException e ) {
        new CompareEventSender( compareInfo, con ).sendNoOwnerPermission();
        return;
      }
    }
    // Reached for a GUID that process could not resolve to a stored comparison.
    if( compareInfo == null ) {
      new CompareEventSender( compareInfo, con ).sendNotFound();
      return;
    }
    // The observer returned by the registry is handed to the initial-data message.
    ComparePollingObserver observer = registry.addComparisonObserver( con.getPollingID(), compareInfo );
    new CompareEventSender( compareInfo, con ).sendInitialData( observer );
  }

}

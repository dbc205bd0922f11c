package com.inet.pdfc.webgui.server.handler;

import com.inet.id.GUID;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.webgui.server.model.DeleteRequest;
import com.inet.pdfc.webgui.server.websocket.PollingObserverRegistry;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handling of a delete request.
 */
public class DeleteMethod extends ServiceMethod<DeleteRequest, Void> {

  /**
   * Registry from which the viewers of a deleted comparison are removed.
   */
  private PollingObserverRegistry webSocket;

  /**
   * @param webSocket the registry of the comparison observers
   */
  public DeleteMethod( PollingObserverRegistry webSocket )
  {
    this.webSocket = webSocket;
  }

  @Override
  public String getMethodName() {
    return "delete";
  }

  @Override
  public short getMethodType() {
    return 1;
  }

  /**
   * Method for handling a delete retrieval request.
   * @param request the {@link HttpServletRequest}
   * @param response the {@link HttpServletResponse}
   * @param configRequest the {@link DeleteRequest}
   * @return null at every time
   * @throws IOException exception
   */
  public Void delete(HttpServletRequest request, HttpServletResponse response, DeleteRequest configRequest) throws IOException
  {
    PersistenceFactory persistenceFactory = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );
    GUID guid = configRequest.getGuid();
    // A null GUID or an unknown comparison is ignored, and the call still returns normally.
    if ( guid != null )
    {
      ComparePersistence persistence = persistenceFactory.getPersistence( guid );
      if ( persistence != null )
      {
        // The viewers are read before the comparison is removed, so the list holds whoever was
        // watching at delete time. Each of them is then detached from the registry.
        List<UserSession> viewers = persistence.getViewers();
        persistenceFactory.remove( guid, true );
        for ( UserSession viewer : viewers )
        {
          // The persistence reference fetched before removal is still used here to look up the
          // observers.
          webSocket.removeComparisonObserver( viewer.getSessionID(), persistence );
        }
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
    return delete( request, response, (DeleteRequest)parameter );
  }
}

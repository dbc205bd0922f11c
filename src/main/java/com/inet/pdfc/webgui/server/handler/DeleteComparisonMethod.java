package com.inet.pdfc.webgui.server.handler;

import com.inet.id.GUID;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.webgui.server.model.DeleteRequest;
import com.inet.pdfc.webgui.server.websocket.PollingObserverRegistry;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

/**
 * Delete a compare object.
 *
 */
public class DeleteComparisonMethod extends ServiceMethod<DeleteRequest,Void> {

    /**
     * Registry of websocket sessions per comparison, supplied by the constructor. This handler
     * only removes sessions from it.
     */
    private PollingObserverRegistry socketConnections;


    /**
     * new instance
     * @param socketConnections register for connection to Compare_ID mappings
     */
    public DeleteComparisonMethod( PollingObserverRegistry socketConnections ) {
        this.socketConnections = socketConnections;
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
     * Deletes the comparison
     *
     * @param httpRequest the request
     * @param httpResponse the response
     * @param request the request data
     * @return allways null
     * @throws IOException in case of an communication problem
     */
    public Void deleteComparison( HttpServletRequest httpRequest, HttpServletResponse httpResponse,
            DeleteRequest request ) throws IOException {
        PersistenceFactory persistenceFactory = ServerPluginManager.getInstance().getSingleInstance(
                PersistenceFactory.class );
        GUID guid = request.getGuid();
        // A null GUID or an unknown comparison is ignored without error, so a repeated delete
        // request also returns null.
        if( guid != null )
        {
            ComparePersistence compare = persistenceFactory.getPersistence( guid );
            if( compare != null )
            {
                // get all viewers
                List<UserSession> viewers = compare.getViewers();
                // remove compare
                persistenceFactory.remove( guid, true );

                // unregister the viewers' sessions from this comparison
                for (UserSession viewer : viewers) {
                    // The viewer list was read before removal so their sessions can still be
                    // unregistered after the comparison is gone. The removed compare object is
                    // passed as the key.
                    socketConnections.removeComparisonObserver( viewer.getSessionID(), compare );
                }
            }
        }
        return null;
    }


    @Override
    public Object invoke( HttpServletRequest httpRequest, HttpServletResponse httpResponse, Object request )
            throws IOException {
        return deleteComparison( httpRequest, httpResponse, (DeleteRequest)request );
    }

}

/*
 * Withdraws the publication of a stored comparison and then disconnects everyone except the owner
 * who is still viewing it. The comparison is found by GUID, and a missing GUID or comparison ends
 * the call quietly. A denied unpublish becomes a client error with the message key
 * publishconfig.denied, and only a successful unpublish goes on to notify viewers. The
 * PollingObserverRegistry given to the constructor is used to detach each removed viewer's session
 * from this comparison.
 */
package com.inet.pdfc.webgui.server.handler;

import com.inet.id.GUID;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.plugin.persistence.UserState;
import com.inet.pdfc.webgui.server.PDFCClientException;
import com.inet.pdfc.webgui.server.model.UnpublishRequest;
import com.inet.pdfc.webgui.server.websocket.PollingObserverRegistry;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Service for unpublishing a certain PDFC GUID
 */
public class UnpublishService extends ServiceMethod<UnpublishRequest, Void> {

    /**
     * This registry of sessions observing comparisons is set once in the constructor. It is needed
     * to detach removed viewers' sessions from the comparison.
     */
    private PollingObserverRegistry socketManager;

    public UnpublishService( PollingObserverRegistry socketManager ) {
        this.socketManager = socketManager;
    }

    @Override
    public String getMethodName() {
        return "unpublish";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    /**
     * This service unpublishes a certain PDF Compare result.
     *
     * @param req
     *            the http request
     * @param response
     *            the http response
     * @param request
     *            the unpublish request
     * @return null
     */
    public Void unpublish( HttpServletRequest req, HttpServletResponse response, UnpublishRequest request )
            throws IOException {

        PersistenceFactory factory = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );
        GUID guid = request.getGuid();
        if( guid == null ) {
            return null;
        }
        ComparePersistence compare = factory.getPersistence( guid );
        if( compare == null ) {
            return null;
        }

        // unpublish this guid
        try {
            compare.unpublish();
        } catch( AccessDeniedException e ) {
            throw new PDFCClientException( "publishconfig.denied" );
        }
        /**
         * notify all observing websockets. They must receive a disconnect
         */
        List<UserSession> viewers = new ArrayList<>( compare.getViewers() );
        GUID ownerID = compare.getOwnerID();
        for( UserSession viewer : viewers ) {
            // Objects.equals also copes with a null user or owner ID. The owner's own sessions
            // keep their access.
            if( !Objects.equals( viewer.getUserID(), ownerID ) ) {
                // For each viewer, the observer is removed before the DISCONNECTED state is
                // reported.
                socketManager.removeComparisonObserver( viewer.getSessionID(), compare );
                compare.notifyUserAccess( viewer, UserState.DISCONNECTED );
            }
        }

        return null;
    }

    @Override
    public Object invoke( HttpServletRequest req, HttpServletResponse response, Object input ) throws IOException {
        return unpublish( req, response, (UnpublishRequest)input );
    }
}

package com.inet.pdfc.webgui.server.handler;

import com.inet.id.GUID;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.plugin.persistence.UserState;
import com.inet.pdfc.webgui.i18n.ComparisonError;
import com.inet.pdfc.webgui.server.ComparisonException;
import com.inet.pdfc.webgui.server.model.UnpublishRequest;
import com.inet.pdfc.webgui.server.websocket.PollingObserverRegistry;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Unpublishes a comparison.
 *
 */
public class Unpublish extends ServiceMethod<UnpublishRequest, Void>
{

    /**
     * Used to drop the websocket sessions of viewers once the comparison is unpublished.
     */
    private PollingObserverRegistry webSocket;

    /**
     * @param webSocket see {@link PollingObserverRegistry} for details
     */
    public Unpublish( PollingObserverRegistry webSocket )
    {
        this.webSocket = webSocket;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "unpublish";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getMethodType()
    {
        return 1;
    }

    /**
     * Unpublish the comparison and disconnect all viewers except the owner.
     *
     * @param request current request
     * @param response current response
     * @param requestBody request payload
     * @return always {@code null}
     * @throws IOException if unpublishing is denied or fails
     */
    public Void handleRequest( HttpServletRequest request, HttpServletResponse response, UnpublishRequest requestBody )
            throws IOException
    {
        PersistenceFactory persistenceFactory = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );
        GUID guid = requestBody.getGuid();

        // A null GUID or an unknown comparison is silently ignored, with no error returned.
        if( guid == null )
        {
            return null;
        }

        ComparePersistence persistence = persistenceFactory.getPersistence( guid );
        if( persistence == null )
        {
            return null;
        }

        try
        {
            // Only a denied unpublish becomes a client-facing error, and the viewers are then left
            // connected. Other exceptions propagate unchanged.
            persistence.unpublish();
        }
        catch( AccessDeniedException e )
        {
            throw new ComparisonException( ComparisonError.profilePublishDenied );
        }

        // Disconnect all viewers of this comparison except the owner.
        List<UserSession> recipients = new ArrayList<>( persistence.getViewers() );
        GUID owner = persistence.getOwnerID();

        // Iterates a copy of the viewers, so the notifications below do not run over the live
        // collection while it may change.
        for( UserSession userSession : recipients )
        {
            // Every session of the owner is kept, even several of them. Objects.equals also
            // tolerates a null user ID or owner.
            if( !Objects.equals( userSession.getUserID(), owner ) )
            {
                // Disconnect the viewer from the websocket
                this.webSocket.removeComparisonObserver( userSession.getSessionID(), persistence );

                // Notify persistence
                persistence.notifyUserAccess( userSession, UserState.DISCONNECTED );
            }
        }

        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object invoke( HttpServletRequest request, HttpServletResponse response, Object param )
            throws IOException
    {
        return handleRequest( request, response, (UnpublishRequest)param );
    }

}

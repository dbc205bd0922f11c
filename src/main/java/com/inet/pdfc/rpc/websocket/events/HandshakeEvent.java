/*
 * Answers the handshake command. handle checks whether the current user holds the own-comparisons
 * permission. If so, it replies with a HANDSHAKE event that carries the connection's session GUID
 * as a string; otherwise it replies with a LOGIN_REQUIRED event whose text names the current
 * user's display name. The payload is ignored, and unlike the sibling handlers there is no typed
 * process method.
 */
package com.inet.pdfc.rpc.websocket.events;

import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;
import com.inet.pdfc.rpc.PDFCRPCServerPlugin;
import com.inet.pdfc.rpc.model.EventCommand;
import com.inet.pdfc.server.PDFCServerPlugin;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;

import jakarta.websocket.Session;

/**
 * Handshake event.
 */
public class HandshakeEvent extends CompareChecklistEvent<Object> {

    /**
     * Creates a new instance of {@link HandshakeEvent}
     */
    public HandshakeEvent() {
        // empty constructor
    }


    @Override
    public void handle( WebSocketEventHandler eventHandler, WebsocketConnection connection,
                        Object data ) throws IOException {
        // checkAccess is a static call that takes no argument from the connection, so the decision
        // depends only on the permission and on what the permission system sees as the current
        // user.
        if( SystemPermissionChecker.checkAccess( PDFCServerPlugin.PERMISSION_OWN_COMPARISONS ) ) {
            if( PDFCRPCServerPlugin.LOGGER.isDebug() ) {
                Session session = connection.getSession();
                PDFCRPCServerPlugin.LOGGER.debug( "Session " + session.getId() + ": HandshakeEvent" );
            }
            connection.sendEvent( EventCommand.HANDSHAKE.name(), createHandshake( connection ).toString() );
        } else {
            if( PDFCRPCServerPlugin.LOGGER.isDebug() ) {
                Session session = connection.getSession();
                PDFCRPCServerPlugin.LOGGER.debug( "Session " + session.getId() + ": HandshakeEvent: Missing comparisons permission" );
            }
            // The display name comes from the current account in UserManager, not from the session
            // or the payload.
            connection.sendEvent( EventCommand.LOGIN_REQUIRED.name(),
                    "The user " + UserManager.getInstance().getCurrentUserAccount().getDisplayName() + " does not have the permission to " );
        }
    }


    @Override
    public EventCommand getCommand() {
        return EventCommand.HANDSHAKE;
    }


    /**
     * The handshake answer names the comparison session of this connection.
     */
    private GUID createHandshake( WebsocketConnection connection ) {
        // The GUID is the whole handshake answer; handle turns it into a string with toString
        // before sending it.
        return getSessionGuid( connection );
    }

}

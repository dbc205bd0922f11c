/*
 * Common entry for comparison websocket events. handle passes the payload to process, which checks
 * login and permission, builds a UserSession from the current user and the connection's polling
 * ID, and resolves the comparison named by the payload's GUID. Only then does it call the
 * subclass's handleSession. Subclasses can skip the permission step by overriding
 * requiresAccessCheck.
 */
package com.inet.pdfc.webgui.server.events;

import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.webgui.PDFCWebGuiServerPlugin;
import com.inet.pdfc.webgui.server.PDFCClientException;
import com.inet.pdfc.webgui.server.events.data.AbstractData;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;

/**
 * Basic class for user specific websocket events.
 *
 */
public abstract class CompareSocketEvent<T extends AbstractData> extends WebSocketEvent<T> {

	public void process( WebSocketEventHandler eventHandler, WebsocketConnection con, T data ) throws IOException {
		UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();

		UserSession userSession = null;
		// With the check on, a missing login and a missing compare-GUI permission both get the
		// same forbidden reply and stop processing.
		if( requiresAccessCheck() ) {
			if( currentUser == null ) {
				new CompareEventSender( null, con ).sendForbidden();
				return;
			} else if( !SystemPermissionChecker.checkAccess( PDFCWebGuiServerPlugin.PERMISSION_COMAPREGUI ) ) {
				new CompareEventSender( null, con ).sendForbidden();
				return;
			}
		}
		// When the check is off, as for disconnect, a missing user leaves userSession null, and
		// subclasses must handle that.
		if( currentUser != null ) {
			userSession = new UserSession( currentUser.getID(), con.getPollingID() );
		}

		ComparePersistence compareInfo = null;
		GUID guid = null;
		try {
			// An unparsable GUID is thrown as a client-visible exception with the guid.error
			// message, rather than sent as a forbidden or not-found reply.
			guid = data.getGuid();
		} catch( IllegalArgumentException e ) {
			throw new PDFCClientException( "guid.error" );
		}

		if( guid != null ) {
			PersistenceFactory persistenceFactory = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );
			try {
				// A null result means no stored comparison has this GUID. Each subclass decides
				// how to report that.
				compareInfo = persistenceFactory.getPersistence( guid );
			} catch( AccessDeniedException e ) {
				new CompareEventSender( compareInfo, con ).sendForbidden();
				return;
			}
			if( compareInfo != null && userSession != null ) {
				// Records the access with no explicit state for every event on an existing
				// comparison made by a logged-in user.
				compareInfo.notifyUserAccess( userSession, null );
			}
		}

		handleSession( eventHandler, con, userSession, compareInfo, data );
	}

	/**
	 * Returning false lets process run without a logged-in user or the compare-GUI permission.
	 */
	protected boolean requiresAccessCheck() {
		return true;
	}

	public abstract void handleSession( WebSocketEventHandler eventHandler, WebsocketConnection con, UserSession userSession,
			ComparePersistence compareInfo, T data ) throws IOException;

	@SuppressWarnings( "unchecked" )
	@Override
	public void handle( WebSocketEventHandler eventHandler, WebsocketConnection con, Object data ) throws IOException {
		// Relies on the event handler delivering a payload of this event's data type.
		process( eventHandler, con, (T)data );
	}
}

package com.inet.pdfc.rpc.websocket.events;

import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;
import com.inet.pdfc.rpc.model.EventCommand;
import com.inet.pdfc.rpc.websocket.ComparisonSession;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.websocket.Session;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Base for events that act on the ComparisonSession kept in the WebSocket session. The event name
 * is always the name of getCommand().
 */
public abstract class CompareChecklistEvent<INPUT> extends WebSocketEvent<INPUT> {

  /**
   * This key is used to store the reference to the UUID.
   */
  private static final String SESSION_KEY = "keyUUID";

  /**
   * This key is used to store the reference to the {@link ComparisonSession} object.
   */
  public static final String COMPARE_CHECKLIST_KEY = "keyCompareChecklist";

  /**
   * Return the GUID of the session of this connection, created on first use.
   *
   * @param connection the connection
   * @return the GUID
   */
  protected @Nonnull GUID getSessionGuid(WebsocketConnection connection) {
    Session session = connection.getSession();
    Map<String, Object> userProperties = session.getUserProperties();
    GUID guid = (GUID)userProperties.get(SESSION_KEY);
    // The GUID is made on first use and stored in the session's user properties, so every later
    // call on the same session returns the same GUID.
    if (guid == null) {
      guid = GUID.generateNew();
      userProperties.put(SESSION_KEY, guid);
    }
    return guid;
  }

  /**
   * Return the {@link ComparisonSession} related to the session of this connection.
   *
   * @param connection the connection
   * @return the {@link ComparisonSession}
   */
  protected @Nonnull ComparisonSession getCompareChecklist(WebsocketConnection connection) {

    // Without a logged-in account the client first gets LOGIN_REQUIRED, then the SecurityException
    // ends the event, so no checklist is created or returned.
    if (UserManager.getInstance().getCurrentUserAccountID() == null) {
      connection.sendEvent(EventCommand.LOGIN_REQUIRED.name(), null);
      throw new SecurityException("Login required");
    }

    Session session = connection.getSession();
    Map<String, Object> userProperties = session.getUserProperties();
    ComparisonSession compareChecklist = (ComparisonSession)userProperties.get(COMPARE_CHECKLIST_KEY);
    // One checklist per session, created on first use and bound to the session GUID; later events
    // on this session reuse it.
    if (compareChecklist == null) {
      compareChecklist = new ComparisonSession(getSessionGuid(connection));
      userProperties.put(COMPARE_CHECKLIST_KEY, compareChecklist);
    }
    return compareChecklist;
  }

  /**
   * Return the {@link EventCommand} command for the event.
   *
   * @return the {@link EventCommand}
   */
  protected abstract @Nonnull EventCommand getCommand();

  @Override
  public @Nonnull String getEventName() {
    return getCommand().name();
  }
}

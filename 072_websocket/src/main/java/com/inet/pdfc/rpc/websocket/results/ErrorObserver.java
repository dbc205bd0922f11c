/*
 * Forwards persistence error events to the WebSocket client as an error event. As a persistence
 * observer it reports itself valid in every case, and changed ignores every event type except
 * ERROR and any ERROR payload that is not ErrorData.
 */
package com.inet.pdfc.rpc.websocket.results;

import com.inet.http.websocket.WebsocketConnection;
import com.inet.pdfc.error.ExceptionData;
import com.inet.pdfc.generator.message.ErrorData;
import com.inet.pdfc.plugin.persistence.PersistenceObserver;
import com.inet.pdfc.rpc.model.EventCommand;

public class ErrorObserver implements PersistenceObserver
{
  /** the connection to send errors to */
  private WebsocketConnection connection;

  public ErrorObserver(WebsocketConnection connection)
  {
    this.connection = connection;
  }
  @Override
  public boolean isValid()
  {
    return true;
  }
  @Override
  public <T> void changed(EventType<T> type, T eventData, boolean isPassive)
  {
    if (type == EventType.ERROR) {
      if (!(eventData instanceof ErrorData))
      {
        return;
      }
      ErrorData errorData = (ErrorData)eventData;
      ExceptionData exd = errorData.getError();
      // The payload joins class and message with a colon and space, so class X with message "m" is
      // sent as "X: m".
      connection.sendEvent(EventCommand.error.name(), exd.getErrorClass() + ": " + exd.getMessage());
    }
  }
}

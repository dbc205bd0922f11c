package com.inet.pdfc.rpc.websocket.events;

import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.pdfc.rpc.PDFCRPCServerPlugin;
import com.inet.pdfc.rpc.model.EventCommand;
import com.inet.pdfc.rpc.model.ResultVerbosity;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Handles the CANCEL event by cancelling the checklist of the current session. The verbosity input
 * is ignored.
 */
public class CancelEvent extends CompareChecklistEvent<ResultVerbosity> {

  /**
   * Cancel the comparison in the current session.
   *
   * @param handler this server event handler
   * @param connection the connection
   * @param resultVerbosity the event input, not used
   * @throws IOException in case of an error
   */
  public void processCancel(WebSocketEventHandler handler, WebsocketConnection connection, ResultVerbosity resultVerbosity) throws IOException
  {
    if(PDFCRPCServerPlugin.LOGGER.isDebug()) {
      PDFCRPCServerPlugin.LOGGER.debug("Session " + connection.getSession().getId() + ": CancelEvent");
    }
    // A SecurityException for a missing login is not caught here. It reaches the caller of handle
    // after LOGIN_REQUIRED was sent.
    getCompareChecklist(connection).cancel();
  }

  @Override
  protected @Nonnull EventCommand getCommand() {
    return EventCommand.CANCEL;
  }

  @Override
  public void handle(WebSocketEventHandler handler, WebsocketConnection connection, Object input) throws IOException {
    processCancel(handler, connection, (ResultVerbosity)input);
  }
}

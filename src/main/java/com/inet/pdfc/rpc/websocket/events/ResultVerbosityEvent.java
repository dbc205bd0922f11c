package com.inet.pdfc.rpc.websocket.events;

import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.lib.util.StringFunctions;
import com.inet.pdfc.rpc.PDFCRPCServerPlugin;
import com.inet.pdfc.rpc.model.EventCommand;
import com.inet.pdfc.rpc.model.ResultVerbosity;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Handles the RESULT_VERBOSITY event by passing the requested verbosity to the checklist of the
 * current session.
 */
public class ResultVerbosityEvent extends CompareChecklistEvent<ResultVerbosity> {

  /**
   * Set the result verbosity for the comparison in the current session.
   *
   * @param handler this server event handler
   * @param connection the connection
   * @param resultVerbosity the requested result verbosity
   * @throws IOException in case of an error
   */
  public void processResultVerbosity(WebSocketEventHandler handler, WebsocketConnection connection, ResultVerbosity resultVerbosity) throws IOException
  {
    if(PDFCRPCServerPlugin.LOGGER.isDebug()) {
      PDFCRPCServerPlugin.LOGGER.debug("Session " + connection.getSession().getId() + ": ResultVerbosityEvent");
    }
    try {
      // Any failure, including the SecurityException for a missing login, is logged and sent to
      // the client as an error event. The caller of handle does not see it. Without a login the
      // client gets both LOGIN_REQUIRED and this error.
      getCompareChecklist(connection).setVerbosity(resultVerbosity);
    } catch (Throwable e) {
      PDFCRPCServerPlugin.LOGGER.error(e);
      connection.sendEvent(EventCommand.error.name(), StringFunctions.getUserFriendlyErrorMessage(e));
    }
  }

  @Override
  protected @Nonnull EventCommand getCommand() {
    return EventCommand.RESULT_VERBOSITY;
  }

  @Override
  public void handle(WebSocketEventHandler handler, WebsocketConnection connection, Object o) throws IOException
  {
    processResultVerbosity(handler, connection, (ResultVerbosity)o);
  }
}

package com.inet.pdfc.rpc.websocket.results;

import com.inet.http.websocket.WebsocketConnection;
import com.inet.pdfc.error.ExceptionData;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.rpc.PDFCRPCServerPlugin;
import com.inet.pdfc.rpc.model.EventCommand;

import jakarta.websocket.CloseReason;

import java.io.IOException;

/**
 * Presenter for the diff count.
 */

public class DiffCountPresenter extends BasePresenter
{

  private WebsocketConnection connection;

  @Override
  public String getExtensionName()
  {
    return "Presenter_DiffCount";
  }

  /**
   * ctor of the DiffCount presenter
   *
   * @param connection the connection
   */
  public DiffCountPresenter(WebsocketConnection connection)
  {
    this.connection = connection;
  }

  @Override
  public void onComparisonDone() throws Exception
  {
    // The result sent to the client is only the count of differences, not the differences
    // themselves.
    connection.sendEvent(EventCommand.SEND_RESULT.name(), getModel().getDifferencesCount(false));
  }

  @Override
  public void onError(ExceptionData error, boolean interrupted, ERROR_SOURCE source)
  {
    try
    {
      // The error is sent before the session is closed with UNEXPECTED_CONDITION, so the client
      // gets the message before the connection ends. An IOException from either step is only
      // logged.
      connection.sendEvent(EventCommand.error.name(), error.getMessage());
      connection.getSession().close(new CloseReason(
          CloseReason.CloseCodes.UNEXPECTED_CONDITION,
          error.getErrorClass() + ": " + error.getMessage()));
    }
    catch (IOException e)
    {
      PDFCRPCServerPlugin.LOGGER.error(e);
    }
  }

  @Override
  public BasePresenter spawn(boolean spawnWithParent)
  {
    // Returns this same instance, so spawned presenters report to the same connection.
    return this;
  }

}

/*
 * Serves the execute service call, which starts the comparison stored under the request's GUID. It
 * prepares a CompareRunner without text selection or highlight data, optionally switches the
 * comparison's profile, and gives the runner the owner's settings. It then hands the runner to the
 * persistence to run. A quota overrun becomes a client error, while an IllegalStateException is
 * taken to mean the comparison is already running and is only logged.
 */
package com.inet.pdfc.webgui.server.handler;

import com.inet.id.GUID;
import com.inet.pdfc.config.DefaultSetting;
import com.inet.pdfc.generator.ComparatorProperty;
import com.inet.pdfc.persistence.UserSettingsImpl;
import com.inet.pdfc.plugin.interfaces.CompareRunner;
import com.inet.pdfc.plugin.interfaces.CompareRunnerFactory;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.QuotaExceededException;
import com.inet.pdfc.webgui.PDFCWebGuiServerPlugin;
import com.inet.pdfc.webgui.server.PDFCClientException;
import com.inet.pdfc.webgui.server.model.ExecuteRequest;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handling of an execute request.
 */
public class ExecuteMethod extends ServiceMethod<ExecuteRequest, Void> {

  @Override
  public String getMethodName() {
    return "execute";
  }

  @Override
  public short getMethodType() {
    return 1;
  }

  /**
   * Method for handling an execute retrieval request.
   * @param request the {@link HttpServletRequest}
   * @param response the {@link HttpServletResponse}
   * @param configRequest the {@link ExecuteRequest}
   * @return null at every time
   * @throws IOException exception
   */
  public Void execute(HttpServletRequest request, HttpServletResponse response, ExecuteRequest configRequest) throws IOException
  {
    PersistenceFactory persistenceFactory = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );
    GUID guid = configRequest.getGuid();
    // A null GUID does nothing and returns null.
    if ( guid != null )
    {
      CompareRunner runner = CompareRunnerFactory.createRunner();
      // Both properties are set to the string false, so this run produces neither text selection
      // nor highlight data.
      runner.setComparerProperty( ComparatorProperty.createTextSelectionData, "false" );
      runner.setComparerProperty( ComparatorProperty.createHighlightData, "false" );
      ComparePersistence persistence = persistenceFactory.getPersistence( guid );
      if ( persistence == null )
      {
        // An unknown GUID throws guid.notfound with the GUID as its argument; the runner built
        // above is then unused.
        throw new PDFCClientException( "guid.notfound", configRequest.getGuid() );
      }
      String config = configRequest.getConfiguration();
      if ( config != null )
      {
        // The configuration string is parsed as a GUID and becomes the comparison's profile before
        // the run; without it, the stored profile is left as it is.
        persistence.setProfile( GUID.valueOf( config ) );
      }
      // The settings are those of the comparison's owner, not necessarily the caller's, taken
      // through copy() and cast to DefaultSetting.
      runner.setSettings( (DefaultSetting)new UserSettingsImpl( persistence.getOwnerID() ).copy() );
      try
      {
        persistence.comparePersistence( runner );
      } catch ( QuotaExceededException e )
      {
        throw new PDFCClientException( "quotaerror.execute" );
      } catch ( IllegalStateException e )
      {
        // Logged only at debug level and then swallowed, so a repeated execute on a running
        // comparison returns null just as a success does.
        PDFCWebGuiServerPlugin.LOGGER.debug( new Exception( "Comparison is already running", e ) );
        // comparison is currently running, nothing else to do
      }
    }
    return null;
  }

  /**
   * @see com.inet.remote.gui.angular.ServiceMethod#invoke(javax.servlet.http.HttpServletRequest,
   *      javax.servlet.http.HttpServletResponse, java.lang.Object)
   */
  @Override
  public Object invoke( HttpServletRequest request, HttpServletResponse response, Object parameter )
          throws IOException
  {
    return execute( request, response, (ExecuteRequest)parameter );
  }
}

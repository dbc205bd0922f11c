package com.inet.pdfc.webgui.server.handler;

import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.webgui.server.PDFCClientException;
import com.inet.pdfc.webgui.server.model.ClearDocumentRequest;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handling of a clear document request.
 */
public class ClearDocumentMethod extends ServiceMethod<ClearDocumentRequest, Void> {

  @Override
  public String getMethodName() {
    return "cleardocument";
  }

  @Override
  public short getMethodType() {
    return 1;
  }

  /**
   * Method for handling a clear document retrieval request.
   * @param request the {@link HttpServletRequest}
   * @param response the {@link HttpServletResponse}
   * @param configRequest the {@link ClearDocumentRequest}
   * @return null at every time
   * @throws IOException exception
   */
  public Void clearDocument(HttpServletRequest request, HttpServletResponse response, ClearDocumentRequest configRequest ) throws IOException {

    // The factory is looked up on every call, not cached.
    PersistenceFactory persistenceFactory = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );

    // An unknown GUID is reported to the client as guid.notfound together with the GUID, instead
    // of being ignored.
    ComparePersistence persistence = persistenceFactory.getPersistence( configRequest.getGuid() );

    if ( persistence == null )
    {
      throw new PDFCClientException( "guid.notfound", configRequest.getGuid() );
    }

    // isFirst picks which of the two documents of the comparison is cleared.
    persistence.clearDocument( configRequest.isFirst() );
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
    // The parameter must already be a ClearDocumentRequest; anything else throws
    // ClassCastException.
    return clearDocument( request, response, (ClearDocumentRequest)parameter );
  }
}

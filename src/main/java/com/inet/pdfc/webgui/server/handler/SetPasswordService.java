/*
 * Tries a password on one document of a stored comparison and answers with whether it was
 * accepted, plus a fresh description of that document. The comparison is looked up by GUID, and
 * the password is passed as a char array together with the first/second document flag. The same
 * flag then selects which document's data a CompareEventSender builds for the reply.
 */
package com.inet.pdfc.webgui.server.handler;

import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.webgui.server.events.CompareEventSender;
import com.inet.pdfc.webgui.server.events.data.DocumentData;
import com.inet.pdfc.webgui.server.model.SetPasswordRequest;
import com.inet.pdfc.webgui.server.model.SetPasswordResponse;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;

import java.io.IOException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Service used to set a password for a document
 */
public class SetPasswordService extends ServiceMethod<SetPasswordRequest, SetPasswordResponse>
{

  @Override
  public String getMethodName()
  {
    return "setpassword";
  }

  @Override
  public short getMethodType()
  {
    return 1;
  }

  /**
   * This service sets the password for a document of the comparison with a certain id.
   *
   * @param req
   *          the http request
   * @param response
   *          the http response
   * @param request
   *          the password request
   * @return the result of setting the password and the document data
   */
  public SetPasswordResponse setPassword( HttpServletRequest req, HttpServletResponse response,
                                          SetPasswordRequest request )
    throws IOException
  {
    PersistenceFactory factory = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );
    ComparePersistence p = factory.getPersistence( request.getGuid() );
    // isFirst picks which of the two documents gets the password, and the boolean from setPassword
    // is returned unchanged as the success flag.
    boolean success = p.setPassword( request.isFirst(), request.getPassword().toCharArray() );
    // create the current data of the document
    CompareEventSender eventSender = new CompareEventSender( p, null );
    // The document data is built after setPassword, so the returned data reflects the document's
    // state once the password has been applied.
    DocumentData document = eventSender.createDocumentData( request.isFirst(), null );
    return new SetPasswordResponse( success, document );
  }


  @Override
  public Object invoke( HttpServletRequest req, HttpServletResponse response, Object input ) throws IOException
  {
    // This casts the generic input to SetPasswordRequest; any other object fails with a
    // ClassCastException.
    return setPassword( req, response, (SetPasswordRequest)input );
  }
}

package com.inet.pdfc.webgui.server.handler;

import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.webgui.server.events.ComparisonEventSender;
import com.inet.pdfc.webgui.server.events.data.DocumentData;
import com.inet.pdfc.webgui.server.model.SetPasswordRequest;
import com.inet.pdfc.webgui.server.model.SetPasswordResponse;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Sets the password for one document of a comparison.
 */
public class SetPassword extends ServiceMethod<SetPasswordRequest, SetPasswordResponse>
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "setpassword";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getMethodType()
    {
        return 1;
    }

    /**
     * Apply the password and return the refreshed document data.
     *
     * @param request current request
     * @param response current response
     * @param requestBody request payload
     * @return the result of setting the password and the document data
     * @throws IOException if persistence fails
     */
    public SetPasswordResponse handleRequest( HttpServletRequest request, HttpServletResponse response, SetPasswordRequest requestBody )
            throws IOException
    {
        // The comparison is looked up through the server plugin manager by the GUID from the
        // request.
        ComparePersistence pers = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class ).getPersistence( requestBody.getGuid() );
        // isFirst selects which of the two documents gets the password. The boolean outcome is
        // returned to the client together with the document data.
        boolean result = pers.setPassword( requestBody.isFirst(), requestBody.getPassword().toCharArray() );
        // Document data is built after the password was applied, so it reflects the document's
        // state with the new password.
        DocumentData data = ComparisonEventSender.createDocumentData( requestBody.isFirst(), pers );
        return new SetPasswordResponse( result, data );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object invoke( HttpServletRequest request, HttpServletResponse response, Object param )
            throws IOException
    {
        return handleRequest( request, response, (SetPasswordRequest)param );
    }

}

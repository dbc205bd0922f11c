/*
 * Handles the client's "stop" call for a running comparison: it looks up the comparison by the
 * GUID in the request and asks it to cancel. A missing GUID or a comparison that cannot be found
 * is ignored, so stopping an unknown comparison ends quietly without an error.
 */
package com.inet.pdfc.webgui.server.handler;

import com.inet.id.GUID;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.webgui.server.model.ExecuteRequest;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Handle the stop of a running comparison.
 *
 */
public class StopExecution extends ServiceMethod<ExecuteRequest, Void>
{

    @Override
    public String getMethodName()
    {
        return "stop";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    public Void handleRequest( HttpServletRequest request, HttpServletResponse response, ExecuteRequest requestBody )
            throws IOException
    {
        GUID guid = requestBody.getGuid();
        if( guid != null )
        {
            ComparePersistence persistence = PluginManager.getSingleInstance( PersistenceFactory.class ).getPersistence( guid );
            // No comparison exists for this GUID; nothing is cancelled and no error is raised.
            if( persistence != null )
            {
                persistence.cancel( null, false );
            }
        }
        // Every path returns null, as the method's result type is Void.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object invoke( HttpServletRequest request, HttpServletResponse response, Object param )
            throws IOException
    {
        return handleRequest( request, response, (ExecuteRequest)param );
    }

}

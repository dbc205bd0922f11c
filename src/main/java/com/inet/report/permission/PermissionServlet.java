/*
 * Serves the path /permission. init loads the server configuration, and requests of every HTTP
 * method go through service. service checks the name parameter, authenticates, and writes a plain
 * text answer for the current user. Once authentication has started, the finally block clears the
 * current user on every path.
 */
package com.inet.report.permission;

import com.inet.b.User;
import com.inet.b.a.RequestFilter;
import com.inet.report.biff.ServletSupport;
import com.inet.report.config.address.AccessChecker;
import com.inet.servlet.PluginServlet;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers whether the user of the request has a permission: the parameter "name" is a permission name
 * registered with {@link AccessChecker#registerPermission(String, Permission)}, the answer is "true" or "false".
 */
public class PermissionServlet extends HttpServlet implements PluginServlet
{
    @Override
    @Nonnull
    public String getPathSpec()
    {
        return "/permission";
    }

    @Override
    public void init( ServletConfig config ) throws ServletException
    {
        super.init( config );
        ServletSupport.initConfiguration( config );
    }

    @Override
    protected void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
    {
        String name = request.getParameter( "name" );
        // The parameter is checked before authentication, so a request without it gets 400 and
        // never touches the current user.
        if( name == null )
        {
            response.sendError( HttpServletResponse.SC_BAD_REQUEST, "Parameter name is missing." );
            return;
        }
        try
        {
            if( !RequestFilter.authenticateDefault( request, response ) )
            {
                // When authentication fails nothing more is written here; the finally block still
                // clears the user.
                return;
            }
            User user = RequestFilter.getCurrentUser();
            // No user means false. The body is 4 bytes for true and 5 for false, and that length
            // is sent as the content length.
            byte[] answer = String.valueOf( user != null && AccessChecker.hasPermissionByName( user, name ) ).getBytes( StandardCharsets.UTF_8 );
            response.setContentType( "text/plain; charset=UTF-8" );
            response.setContentLength( answer.length );
            response.getOutputStream().write( answer );
        }
        finally
        {
            RequestFilter.clearCurrentUser();
        }
    }
}

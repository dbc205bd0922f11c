package com.inet.report.servletbase;

import com.inet.b.a.RequestFilter;
import com.inet.report.biff.ErrorResponder;
import com.inet.report.error.Messages;
import com.inet.servlet.PluginServlet;
import com.inet.shared.servlet.ProxyHttpServletRequest;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Filtert und wrapt requests vor sie weiter verarbeitet werden.
 */
public abstract class AbstractProxyServlet extends HttpServlet implements PluginServlet
{

    /**
     * {@inheritDoc}
     */ 
    @Override
    public void service( final ServletRequest servletRequest, final ServletResponse servletResponse ) throws ServletException, IOException
    {
        // The casts sit outside the try, so a non-HTTP request throws here and never reaches
        // ErrorResponder or clearCurrentUser.
        final HttpServletRequest request = (HttpServletRequest)servletRequest;
        final HttpServletResponse response = (HttpServletResponse)servletResponse;
        // set the correct messages for this requests locale
        Messages.initRequest( request );
        try
        {
            // On a rejected request nothing more is written here, but the finally block still
            // runs.
            if( !RequestFilter.authenticateDefault( request, response ) )
            {
                return;
            }
            final ProxyHttpServletRequest wrapped = new ProxyHttpServletRequest( request );
            // The session and its cookie are set up before processRequest, while the response can
            // still take headers.
            wrapped.setSessionCookieForProxy( request.getSession( true ), request, response );
            processRequest( wrapped, response );
        } catch( Exception e )
        {
            // Any Exception from the filter or the subclass goes to ErrorResponder instead of the
            // container. Errors are not caught.
            ErrorResponder.sendError( request, response, e );
        } finally
        {
            // This runs on every path: normal, early return, and after an exception.
            RequestFilter.clearCurrentUser();
        }
    }

    /**
     * Executes the actual request on the wrapped ServletRequest.
     * 
     * @param request the request to be processed.
     * @param response the response to be manipulated.
     * @throws ServletException on any Servlet error.
     * @throws IOException on any IO error.
     */
    public abstract void processRequest( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException;

}

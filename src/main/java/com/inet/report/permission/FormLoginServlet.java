/*
 * Servlet at /formlogin that finishes a form login and then redirects to a requested page. It
 * reads the RequestPage parameter and lets the LoginUser stored in the session under WebUserInfo
 * process the request. On success it notifies each registered session listener. It then makes the
 * page absolute and checks that its host is this server before redirecting. A missing parameter, a
 * foreign host or a session without a logged-in user each end in an error response instead of a
 * redirect.
 */
package com.inet.report.permission;

import com.inet.b.LoginUser;
import com.inet.b.a.RequestFilter;
import com.inet.plugin.PluginManager;
import com.inet.report.biff.ErrorResponder;
import com.inet.report.biff.FileUtil;
import com.inet.report.biff.ServletSupport;
import com.inet.servlet.PluginServlet;
import com.inet.shared.servlet.ProxyHttpServletRequest;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The form login
 */
public class FormLoginServlet extends HttpServlet implements PluginServlet
{
    @Override
    @Nonnull
    public String getPathSpec()
    {
        return "/formlogin";
    }

    @Override
    public void init( ServletConfig config ) throws ServletException
    {
        super.init( config );
        // super.init must run first, because it stores the config that getServletConfig returns
        // later.
        ServletSupport.initConfiguration( config );
    }

    @Override
    protected void service( HttpServletRequest request, HttpServletResponse response )
        throws ServletException, IOException
    {
        // Only requests that carry RequestPage are served; without it the servlet sends an error
        // and stops.
        String requestedPage = request.getParameter( "RequestPage" );
        if( requestedPage == null )
        {
            ErrorResponder.sendError( request, response, new ServletException( "Do not call this URL directly." ) );
            return;
        }
        // Passing true creates a session if none exists, so a first request gets a new session
        // without WebUserInfo.
        HttpSession session = request.getSession( true );
        Object webUserObject = session.getAttribute( "WebUserInfo" );
        boolean isLoggedIn = false;
        // Anything other than a LoginUser, including null, leaves isLoggedIn false.
        if( webUserObject instanceof LoginUser )
        {
            LoginUser webUser = (LoginUser) webUserObject;
            isLoggedIn = webUser.formLogin( request, response );
            if(isLoggedIn) {
                // Listeners are notified only when formLogin succeeds, not when the user was
                // merely known by name already.
                for( Iterator iterator = PluginManager.getInstance().getExtensions( RequestFilter.SessionListener.class ).iterator(); iterator.hasNext(); ) {
                    RequestFilter.SessionListener listener = (RequestFilter.SessionListener) iterator.next();
                    listener.onLogin( webUser, session );
                }
            }
            // A user that already has a name counts as logged in even if this formLogin call
            // returned false.
            if( webUser.getName() != null )
            {
                isLoggedIn = true;
            }
        }
        // Only the http: and https: prefixes count as absolute. Anything else, such as
        // "/report.html", gets the server and port prefix of the request prepended.
        if( !requestedPage.startsWith( "http:" ) && !requestedPage.startsWith( "https:" ) )
        {
            // make the page absolute with the server and port of the request
            StringBuilder url = ProxyHttpServletRequest.getHttpServerPort( request );
            url.append( requestedPage );
            requestedPage = url.toString();
        }
        // Runs after the page has been made absolute, so a relative page is checked against this
        // request's own prefix.
        if( !isServerUrl( request, requestedPage ) )
        {
            ErrorResponder.sendError( request, response, new ServletException( "Invalid request page." ) );
            return;
        }
        if( isLoggedIn )
        {
            response.sendRedirect( FileUtil.getRedirectUrl( request, requestedPage ) );
        }
        else
        {
            // Reached when the session held no LoginUser, or when formLogin failed and the user
            // has no name.
            ErrorResponder.sendError( request, response, new ServletException( "Session lost. You need to enable cookies." ) );
        }
    }

    /**
     * Checks whether the absolute URL points to the server of the request.
     * @param request the current request
     * @param page the absolute URL
     * @return true if the host of the URL is the host of this server
     */
    private static boolean isServerUrl( HttpServletRequest request, String page )
    {
        try
        {
            // Either URL may be malformed; new URL then throws MalformedURLException, and the
            // check yields false.
            String host = new URL( page ).getHost();
            String serverHost = new URL( ProxyHttpServletRequest.getHttpServerPort( request ).toString() ).getHost();
            // Hosts match ignoring case, against either the host of the server prefix or
            // request.getServerName(). For example, a page host "Example.org" matches a server
            // name "example.org".
            return host.equalsIgnoreCase( serverHost ) || host.equalsIgnoreCase( request.getServerName() );
        }
        catch( MalformedURLException e )
        {
            return false;
        }
    }
}

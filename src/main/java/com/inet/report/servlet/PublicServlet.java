/*
 * Serves requests under /public. When guest auto-login is enabled, a guest name is set and the
 * session holds no real user, it stores a SimpleUser for the guest name in the session. It then
 * notifies every SessionListener extension and forwards the request to the path after /public. The
 * forwarded request makes the target believe it was reached under /public. In every other case it
 * redirects the browser to the same URL with /public removed. hasLoggedInUser decides what counts
 * as a real login.
 */
package com.inet.report.servlet;

import com.inet.b.User;
import com.inet.b.a.RequestFilter;
import com.inet.config.ConfigValue;
import com.inet.plugin.PluginManager;
import com.inet.report.biff.FileUtil;
import com.inet.report.config.d.b.defaults.ConfigProperty;
import com.inet.report.permission.SimpleUser;
import com.inet.servlet.PluginServlet;
import com.inet.shared.servlet.ProxyHttpServletRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Login bypass servlet. Redirects the current request to the reports servlet using the default public user, if available.
 */
public class PublicServlet extends HttpServlet implements PluginServlet
{

    private static final String PUBLIC_PATH = "/public";

    /**
     * Seven characters, used to strip the /public prefix from the request URL.
     */
    private static final int PUBLIC_PATH_LENGTH = PUBLIC_PATH.length();

    private static final ConfigValue<Boolean> autoLoginEnabled = new ConfigValue<>( ConfigProperty.permissionGuestActivated );

    private static final ConfigValue<String> defaultUserName = new ConfigValue<>( ConfigProperty.permissionGuestUsername );

    @Override
    @Nonnull
    public String getPathSpec()
    {
        return PUBLIC_PATH;
    }

    /**
     * Logs in a guest user and forwards to the reports.
     */
    @Override
    protected void service( final HttpServletRequest req, final HttpServletResponse resp ) throws ServletException, IOException
    {
        boolean autoLogin = autoLoginEnabled.get().booleanValue();
        String defaultUserName2 = defaultUserName.get();

        // A session is created if absent, because the guest user must be stored in it.
        HttpSession session = req.getSession( true );
        Object existingUserObject = session.getAttribute( "WebUserInfo" );
        // An empty guest name disables auto login in the same way as the flag being off.
        if( !autoLogin || defaultUserName2.length() == 0 || hasLoggedInUser( existingUserObject ) )
        {
            // auto login is not active or a user with standard login is already present -> redirect to report servlet
            final HttpServletRequest wrapped = new ProxyHttpServletRequest( req );
            String url = wrapped.getRequestURL().toString();
            String servletPath = wrapped.getPathInfo();
            String location;
            if( servletPath == null )
            {
                location = url.substring( 0, url.length() - PUBLIC_PATH_LENGTH );
            }
            else
            {
                int basePos = url.length() - servletPath.length();
                location = url.substring( 0, basePos - PUBLIC_PATH_LENGTH ) + servletPath;
            }
            resp.sendRedirect( FileUtil.getRedirectUrl( wrapped, location ) );
            return;
        }

        // hasLoggedInUser ignores SimpleUser, so a guest left by an earlier request is replaced on
        // every call.
        final SimpleUser user = new SimpleUser( defaultUserName2 );
        session.setAttribute( "WebUserInfo", user );
        for( RequestFilter.SessionListener sl : PluginManager.getInstance().getExtensions( RequestFilter.SessionListener.class ) )
        {
            sl.onLogin( user, session );
        }
        String servletPath = req.getPathInfo();
        // Missing path info becomes "/", which is both the forward target and the faked context.
        String servletPath2 = servletPath != null ? servletPath : "/";
        final String servletPathFinal = servletPath2;
        HttpServletRequest toReportServlet = new HttpServletRequestWrapper( req )
        {
            // Path info is hidden and the servlet path becomes the remaining path, so the target
            // sees a request made directly for that path.
            @Override
            public String getPathInfo()
            {
                return null;
            }

            @Override
            public String getServletPath()
            {
                return servletPathFinal;
            }

            @Override
            public String getParameter( String name )
            {
                // just fake that the request comes under "/public"
                if( "context".equals( name ) )
                    return servletPathFinal;
                // The application context gets /public appended, so /ctx becomes /ctx/public.
                if( "application_context".equals( name ) )
                {
                    String value = super.getParameter( "application_context" );
                    if( value != null )
                        return value + PUBLIC_PATH;
                    else
                        return super.getContextPath() + PUBLIC_PATH;
                }
                return super.getParameter( name );
            }

            @SuppressWarnings( "unchecked" )
            @Override
            public Enumeration getParameterNames()
            {
                // Both faked names are added so the enumeration agrees with getParameter. If the
                // client already sent them, they appear twice.
                ArrayList<String> parameterNames = Collections.list( super.getParameterNames() );
                parameterNames.add( "context" );
                parameterNames.add( "application_context" );
                return Collections.enumeration( parameterNames );
            }
        };
        // This is a server-side forward, so the browser URL keeps /public.
        toReportServlet.getRequestDispatcher( servletPathFinal ).forward( toReportServlet, resp );
    }

    private boolean hasLoggedInUser( Object o )
    {
        // A SimpleUser counts as no login, and a real user only counts when its user ID is
        // non-empty.
        if( o instanceof User && !( o instanceof SimpleUser ) )
        {
            String userID = ( (User)o ).getUserID();
            return ( userID != null && userID.length() > 0 );
        }
        return false;
    }

}

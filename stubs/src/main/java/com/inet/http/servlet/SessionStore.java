// Stand-in for the platform's class com.inet.http.servlet.SessionStore (the maker's platform is not served by any registry).
// The web server of the host sets the request of the current thread.
package com.inet.http.servlet;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import javax.annotation.Nullable;

/**
 * The HTTP session and the root URL of the request that the current thread serves.
 */
public class SessionStore {

    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

    /**
     * @param request the request the current thread serves, null when it is done
     */
    public static void setRequest( @Nullable HttpServletRequest request ) {
        if( request == null ) {
            REQUEST.remove();
        } else {
            REQUEST.set( request );
        }
    }

    /**
     * @return the URL of the root of the server as the client sees it, ending with '/', null without request
     */
    @Nullable
    public static String getRootURL() {
        HttpServletRequest request = REQUEST.get();
        if( request == null ) {
            return null;
        }
        return request.getScheme() + "://" + request.getServerName() + ':' + request.getServerPort() + request.getContextPath() + '/';
    }

    /**
     * @param create true to create a session if there is none
     * @return the session of the request or null
     */
    @Nullable
    public static HttpSession getHttpSession( boolean create ) {
        HttpServletRequest request = REQUEST.get();
        return request == null ? null : request.getSession( create );
    }
}

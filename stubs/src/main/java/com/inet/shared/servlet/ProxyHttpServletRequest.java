// Stand-in for the platform's class com.inet.shared.servlet.ProxyHttpServletRequest (the maker's platform is not served by any registry).
package com.inet.shared.servlet;

import java.util.function.Function;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * A request as the client sent it to a reverse proxy in front of the server: scheme, host, port and context path
 * come from the headers X-Forwarded-Proto, X-Forwarded-Host, X-Forwarded-Port and X-Forwarded-Prefix if the proxy
 * sets them.
 */
public class ProxyHttpServletRequest extends HttpServletRequestWrapper {

    /**
     * @param request the request that the server received
     */
    public ProxyHttpServletRequest( HttpServletRequest request ) {
        super( request );
    }

    @Override
    public String getScheme() {
        return scheme( this::getHeader, super.getScheme() );
    }

    @Override
    public boolean isSecure() {
        return "https".equalsIgnoreCase( getScheme() );
    }

    @Override
    public String getServerName() {
        String host = host( this::getHeader, super.getServerName() );
        int colon = host.lastIndexOf( ':' );
        return colon > 0 && host.indexOf( ']', colon ) < 0 ? host.substring( 0, colon ) : host;
    }

    @Override
    public int getServerPort() {
        return port( this::getHeader, getScheme(), super.getServerPort() );
    }

    @Override
    public String getContextPath() {
        return contextPath( this::getHeader, super.getContextPath() );
    }

    @Override
    public StringBuffer getRequestURL() {
        return new StringBuffer( getHttpServerPort( (HttpServletRequest)getRequest() ) ).append( getContextPath() ).append( getServletPath() )
                        .append( getPathInfo() != null ? getPathInfo() : "" );
    }

    /**
     * Sets the session cookie for the context path of the proxy if it differs from the server's one, so that the
     * client sends it back.
     *
     * @param session the session
     * @param request the request that the server received
     * @param response the response
     */
    public void setSessionCookieForProxy( HttpSession session, HttpServletRequest request, HttpServletResponse response ) {
        String path = getContextPath();
        if( session == null || path.equals( request.getContextPath() ) ) {
            return;
        }
        Cookie cookie = new Cookie( "JSESSIONID", session.getId() );
        cookie.setPath( path.isEmpty() ? "/" : path );
        cookie.setHttpOnly( true );
        cookie.setSecure( isSecure() );
        response.addCookie( cookie );
    }

    /**
     * @param request the request that the server received
     * @return scheme, host and port as the client used them, e.g. "https://example.com"
     */
    public static StringBuilder getHttpServerPort( HttpServletRequest request ) {
        return serverPort( request::getHeader, request.getScheme(), request.getServerName(), request.getServerPort() );
    }

    /**
     * @param request the request that the server received
     * @return scheme, host and port as the client used them, e.g. "https://example.com"
     */
    public static StringBuilder getHttpServerPort( jakarta.servlet.http.HttpServletRequest request ) {
        return serverPort( request::getHeader, request.getScheme(), request.getServerName(), request.getServerPort() );
    }

    /**
     * @param request the request that the server received
     * @return the context path as the client used it
     */
    public static String getContextPath( HttpServletRequest request ) {
        return contextPath( request::getHeader, request.getContextPath() );
    }

    /**
     * @param request the request that the server received
     * @return the context path as the client used it
     */
    public static String getContextPath( jakarta.servlet.http.HttpServletRequest request ) {
        return contextPath( request::getHeader, request.getContextPath() );
    }

    private static String first( Function<String, String> headers, String name ) {
        String value = headers.apply( name );
        if( value == null || value.isBlank() ) {
            return null;
        }
        // a chain of proxies sends a list, the first entry is the one of the client
        int comma = value.indexOf( ',' );
        return (comma >= 0 ? value.substring( 0, comma ) : value).trim();
    }

    private static String scheme( Function<String, String> headers, String scheme ) {
        String proto = first( headers, "X-Forwarded-Proto" );
        return proto != null ? proto.toLowerCase() : scheme;
    }

    private static String host( Function<String, String> headers, String serverName ) {
        String host = first( headers, "X-Forwarded-Host" );
        return host != null ? host : serverName;
    }

    private static int port( Function<String, String> headers, String scheme, int serverPort ) {
        String port = first( headers, "X-Forwarded-Port" );
        if( port != null ) {
            try {
                return Integer.parseInt( port );
            } catch( NumberFormatException e ) {
                // no valid port, see below
            }
        }
        String host = first( headers, "X-Forwarded-Host" );
        if( host != null ) {
            int colon = host.lastIndexOf( ':' );
            if( colon > 0 && host.indexOf( ']', colon ) < 0 ) {
                try {
                    return Integer.parseInt( host.substring( colon + 1 ) );
                } catch( NumberFormatException e ) {
                    // no valid port, see below
                }
            }
            return "https".equalsIgnoreCase( scheme ) ? 443 : 80;
        }
        return first( headers, "X-Forwarded-Proto" ) != null ? ("https".equalsIgnoreCase( scheme ) ? 443 : 80) : serverPort;
    }

    private static String contextPath( Function<String, String> headers, String contextPath ) {
        String prefix = first( headers, "X-Forwarded-Prefix" );
        if( prefix == null ) {
            return contextPath;
        }
        while( prefix.endsWith( "/" ) ) {
            prefix = prefix.substring( 0, prefix.length() - 1 );
        }
        return (prefix.isEmpty() || prefix.startsWith( "/" ) ? prefix : "/" + prefix) + contextPath;
    }

    private static StringBuilder serverPort( Function<String, String> headers, String serverScheme, String serverName, int serverPort ) {
        String scheme = scheme( headers, serverScheme );
        String host = host( headers, serverName );
        int colon = host.lastIndexOf( ':' );
        if( colon > 0 && host.indexOf( ']', colon ) < 0 ) {
            host = host.substring( 0, colon );
        }
        int port = port( headers, scheme, serverPort );
        StringBuilder url = new StringBuilder( scheme ).append( "://" ).append( host );
        if( port > 0 && !(port == 80 && "http".equals( scheme )) && !(port == 443 && "https".equals( scheme )) ) {
            url.append( ':' ).append( port );
        }
        return url;
    }
}

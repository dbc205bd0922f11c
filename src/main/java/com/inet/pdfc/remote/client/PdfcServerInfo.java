package com.inet.pdfc.remote.client;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Holds information about the PDFC service. The service is either specified manually or found via ServiceDiscovery
 */
public class PdfcServerInfo {

    private static final String DEFAULT_URL = "http://localhost:9900/websocket";

    private static Map<String, String> allServiceLocations;
    private String servicePath;

    private List<String> cookies;

    private String user;

    private String password;

    /**
     * Logs in once and keeps the session cookies. A non-null cookie list marks the login as done.
     * setServicePath and setCredentials reset it to null to force a new login. The cast below
     * requires an HTTP or HTTPS service path.
     */
    void init() throws IOException
    {
        if( cookies != null )
        {
            // already initialized
            return;
        }

        URL url = new URL( getServicePath() );
        RPCClient.getLogger().info( "Login to " + url );
        URLConnection conn = url.openConnection();
        if( user != null )
        {
            setAuthorization( conn, user, password );
        }
        // The retry with the system user name and an empty password happens only when no
        // credentials were set. With explicit credentials, a 401 surfaces as an IOException from
        // getInputStream.
        if( ( (HttpURLConnection)conn ).getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED && user == null )
        {
            // Authentication is required, let's write the current user name with an empty password
            cookies = readCookies( conn, cookies );
            conn = url.openConnection();
            setAuthorization( conn, System.getProperty( "user.name" ), "" );
            setCookies( conn, cookies );
        }
        try
        {
            // Open the connection and collect the returned cookies
            conn.getInputStream();
            cookies = readCookies( conn, cookies );
        }
        catch( IOException ex )
        {
            // Rollback
            cookies = null;
            throw ex;
        }
    }

    private static List<String> readCookies( URLConnection conn, List<String> oldCookies )
    {
        List<String> cookies = conn.getHeaderFields().get( "Set-Cookie" );
        if( cookies != null )
        {
            // we have new cookies to set
            cookies = new ArrayList<>( cookies );
            for( int i = 0; i < cookies.size(); i++ )
            {
                // remove the options
                String cookie = cookies.get( i );
                int idx = cookie.indexOf( ';' );
                // Keeps only name=value and drops the attributes, e.g. "a=1; Path=/; HttpOnly"
                // becomes "a=1". A cookie with no ';' is kept as is.
                if( idx > 0 )
                {
                    cookies.set( i, cookie.substring( 0, idx ) );
                }
            }
            if( oldCookies != null )
            {
                // New cookies are appended to the caller's list, which is changed in place. A
                // cookie set twice appears twice.
                oldCookies.addAll( cookies );
                return oldCookies;
            }
            return cookies;
        }
        return oldCookies;
    }

    private static void setCookies( URLConnection conn, List<String> cookies )
    {
        if( cookies != null )
        {
            for( String cookie : cookies )
            {
                conn.addRequestProperty( "Cookie", cookie );
            }
        }
    }

    private static void setAuthorization( URLConnection conn, String user, String password )
    {
        conn.setRequestProperty( "Authorization",
                                 "Basic " + Base64.getEncoder().encodeToString( ( user + ":" + password ).getBytes( StandardCharsets.UTF_8 ) ) );
    }

    /**
     * Set the service path or location for the rendering service. A value without protocol gets
     * the prefix 'http://'. If the value contains a path then this is the path directly. Otherwise the value is
     * used as a base url with '/websocket' and a location on the same host found by a ServiceDiscovery is preferred
     *
     * @param servicePath the service path
     */
    public void setServicePath( String servicePath )
    {
        if( servicePath != null )
        {
            if( servicePath.indexOf( "://" ) < 0 )
            {
                servicePath = "http://" + servicePath;
            }
            try
            {
                URL url = new URL( servicePath );
                String path = url.getPath();
                if( path.isEmpty() || path.equals( "/" ) )
                {
                    servicePath = new URL( url, "/websocket" ).toString();
                    Map<String, String> allServiceLocations = getAllServiceLocations();
                    for( String str : allServiceLocations.values() )
                    {
                        URL urlLoc = new URL( str );
                        // Only the host is compared, so a discovered location with a different
                        // port still wins.
                        if( url.getHost().equalsIgnoreCase( urlLoc.getHost() ) )
                        {
                            servicePath = str;
                            break;
                        }
                    }
                }
            }
            catch( MalformedURLException ex )
            {
                // ignore
            }
        }
        this.servicePath = servicePath;
        cookies = null;
    }

    /**
     * Set the user credentials for the PDFC service. The password is allowed to be null.
     * 
     * @param user the user name
     * @param password the password that can be null
     */
    public void setCredentials( String user, String password )
    {
        this.user = user;
        // A null password is stored as "", so the Basic header always has a "user:" part.
        this.password = password == null ? "" : password;
        this.cookies = null;
    }

    /**
     * Get the service path. If no servicePath is set by {@link PdfcServerInfo#setServicePath(String)}, then
     * the service path is found by a service discovery. If the service is still not found the
     * default service path is returned.  
     *
     * @return the service path
     */
    public String getServicePath()
    {
        if( servicePath == null )
        {
            // Resolved lazily on first use. The default applies only when service discovery finds
            // nothing.
            servicePath = DEFAULT_URL;
            // Which location comes first depends on the iteration order of the discovered map.
            String path = getAllServiceLocations().values().stream().findFirst().orElse( null );
            if( path != null )
            {
                servicePath = path;
            }
        }
        return servicePath;
    }

    public List<String> getCookies()
    {
        return cookies;
    }

    private static Map<String, String> getAllServiceLocations()
    {
        // Discovery runs at most once per class loader. A failure is cached as an empty map and is
        // not retried.
        if( allServiceLocations == null )
        {
            try
            {
                allServiceLocations = new ServiceDiscovery().getAllServiceLocations();
            }
            catch( IOException ex )
            {
                RPCClient.getLogger().error( ex );
                allServiceLocations = Collections.<String, String>emptyMap();
            }
        }
        return allServiceLocations;
    }

}

package com.inet.pdfc.comparisonapi;

import com.inet.id.GUID;
import com.inet.pdfc.comparisonapi.server.RequestParameterParser;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.plugin.persistence.UserPersistenceManager;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.servlet.ProxyHttpServletRequest;
import com.inet.shared.servlet.ServletUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.stream.Collectors;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Provides some utils for the Rest api.
 */
public class ComparisonApiUtils
{

    /**
     * This is the upper bound for waitForCompare, in seconds. Each pass sleeps one second, so 120
     * limits the wait to about two minutes.
     */
    static private int maxWaitSeconds = 120;


    /**
     * Validates the QueryParameters
     *
     * @param request The parsed request with GET and POST generic parameters
     * @param queryParameters Parameters in the URI
     * @return The error message if validation failed, otherwise null
     */
    public static String validateParameters( RequestParameterParser request, String... queryParameters )
    {
        // Every name the client sent is collected: request parameters plus the non-empty names of
        // uploaded file streams. An upload field therefore counts as a parameter.
        HashSet<String> set = new HashSet<>();
        set.addAll( request.getParameters().keySet() );
        set.addAll( request.getFiles().stream().map( ds -> ds.getName() ).filter( name -> name != null && !name.isEmpty() ).collect( Collectors.toList()) );
        for( String qp : queryParameters )
        {
            // Entries of the form "name;optional" may be absent. If present, the name before the
            // ";" is removed so it is not reported as surplus; for example "profile;optional"
            // removes "profile".
            if( qp.endsWith( "optional" ) )
            {
                String key = qp.split( ";" )[0];
                set.remove( key );
                continue;
            }
            // A required name must be present. Only the first missing one is reported, and
            // validation stops there.
            if( !set.remove( qp ) )
            {
                return ComparisonAPIPlugin.MSG.getMsg( "error.missingGETParameter", qp );
            }
        }
        // Names left over were not declared, so an unexpected parameter also fails. The result is
        // null only when every required name is present and nothing extra was sent.
        if( set.size() != 0 )
        {
            return ComparisonAPIPlugin.MSG.getMsg( "error.toManyGETParameters", String.join( ", ", set ) );
        }
        return null;
    }

    /**
     * Get the factory object to create the persistence object
     *
     * @return An object of {@link PersistenceFactory}
     */
    public static PersistenceFactory getPersistenceFactory()
    {
        return ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );
    }

    /**
     * Gets the manager to adjust the user context (Contingent, Quota, Session, ...)
     *
     * @return An object of {@link UserPersistenceManager}
     */
    public static UserPersistenceManager getUserPersistenceManager()
    {
        return ServerPluginManager.getInstance().getSingleInstance( UserPersistenceManager.class );
    }

    public static ProfilePersistenceManager getProfilePersistenceManager()
    {
        return ServerPluginManager.getInstance().getSingleInstance( ProfilePersistenceManager.class );
    }

    public static ComparePersistence getComparePersistence( GUID id ) throws IOException, AccessDeniedException
    {
        return getPersistenceFactory().getPersistence( id );

    }

    /**
     * Polls once per second until the comparison is FINISHED, for at most maxWaitSeconds. ERROR,
     * CANCELED and IDLE end the wait early, as does a missing persistence. The caller is not told
     * which case ended it.
     */
    public static void waitForCompare( GUID id ) throws IOException
    {
        ComparePersistence persistence = getPersistenceFactory().getPersistenceSystemAccess( id );
        int seconds = maxWaitSeconds;
        while( seconds-- > 0 && persistence != null && persistence.getCompareState().getState() != State.FINISHED )
        {
            State state = persistence.getCompareState().getState();
            if( state == State.ERROR || state == State.CANCELED || state == State.IDLE )
            {
                break;
            }
            try
            {
                Thread.sleep( 1000L );

            }
            catch( InterruptedException e )
            {
                ComparisonAPIPlugin.LOGGER.error( "waitForCompare() has internal errors because the thread was interrupted" );
            }
            // The persistence is fetched again on each pass, so a comparison removed in the
            // meantime ends the loop through the null check.
            persistence = getPersistenceFactory().getPersistenceSystemAccess( id );
        }
    }

    /**
     * Convert an UTF-8 String to a byte array
     *
     * @param string The String
     * @return A byte array or an empty one if the parameter {@code string} is null
     */
    public static byte[] toUtf8Bytes( String string )
    {
        if( string == null )
        {
            return new byte[0];
        }
        return string.getBytes( StandardCharsets.UTF_8 );
    }

    /**
     * Generates the url of the comparison api based on the request and appends the given path.
     *
     * @param request The {@link jakarta.servlet.http.HttpServletRequest} with the http protocol, host and port
     * @param path The optional path which will be merged to the url
     * @return The merged url
     */
    public static String getApiUrl( HttpServletRequest request, String path )
    {
        if( path == null )
        {
            path = "/";
        }
        // A null path becomes "/", and a path without a leading slash gets one; for example "list"
        // becomes "/list".
        if( path.charAt( 0 ) != '/' )
        {
            path = '/' + path;
        }

        // The URL is built as port plus context path, then "/api/comparison", then the path. For
        // example, "list" gives ".../api/comparison/list" before createRedirectURL completes it.
        String portWithContext = ProxyHttpServletRequest.getHttpServerPort( request ) + ProxyHttpServletRequest.getContextPath( request );
        String apiUrl = portWithContext + "/api";
        apiUrl = apiUrl + "/comparison";

        return ServletUtils.createRedirectURL( request, apiUrl + path );
    }
}

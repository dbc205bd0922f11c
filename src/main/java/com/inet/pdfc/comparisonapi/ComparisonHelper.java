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

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.stream.Collectors;

/**
 * Internal class to provide general methods
 *
 */
public class ComparisonHelper
{
    /**
     * The timeout in milliseconds to wait for a comparison.
     */
    private static int timeoutMillis = 120 * 1000;

    /**
     * Integer division of the millisecond timeout, so 120 * 1000 ms gives 120 seconds.
     */
    public static int getTimeoutSeconds()
    {
        return timeoutMillis / 1000;
    }

    /**
     * Check the parameters of a request
     * @param requestParameters all parameters that are passed
     * @param parameters One key for each parameter that must be present, for optional parameters use the key "[parameter];optional"
     * @return null if everything is ok, the error otherwise
     */
    public static String checkParameters( RequestParameterParser requestParameters, String... parameters )
    {
        // A set is used, so a name sent twice counts as one parameter.
        HashSet<String> keySet = new HashSet<String>();

        // Names come from both the query/form parameters and the multipart parts, so a file
        // uploaded as a part counts as present. Parts without a name are ignored.
        keySet.addAll( requestParameters.getParameters().keySet() );
        keySet.addAll( requestParameters.getFiles()
                                        .stream()
                                        .map( p -> p.getName() )
                                        .filter( x -> x != null && !x.isEmpty() )
                                        .collect( Collectors.toList() ) );

        for( String parameter : parameters )
        {
            // An entry like "name;optional" removes "name" if it was sent and is never reported as
            // missing.
            if( parameter.endsWith( "optional" ) )
            {
                keySet.remove( parameter.split( ";" )[0] );
                continue;
            }
            // Each required key is consumed here. If it is absent, the first missing key is
            // reported and the check stops.
            if( !keySet.remove( parameter ) )
            {
                return ComparisonAPIPlugin.MSG.getMsg( "error.missingGETParameter", parameter );
            }
        }

        // Whatever is left was sent but never listed. It is reported as one comma-separated error.
        if( keySet.size() != 0 )
        {
            return ComparisonAPIPlugin.MSG.getMsg( "error.toManyGETParameters", String.join( ", ", keySet ) );
        }
        return null;
    }

    public static PersistenceFactory getPersistenceFactory()
    {
        return ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );
    }

    /**
     * @return the user persistence manager.
     */
    public static UserPersistenceManager getUserPersistenceManager()
    {
        return ServerPluginManager.getInstance().getSingleInstance( UserPersistenceManager.class );
    }

    public static ProfilePersistenceManager getProfilePersistenceManager()
    {
        return ServerPluginManager.getInstance().getSingleInstance( ProfilePersistenceManager.class );
    }

    public static ComparePersistence getComparePersistence( GUID id )
        throws IOException, AccessDeniedException
    {
        return getPersistenceFactory().getPersistence( id );
    }

    /**
     * Polls every 200 ms, at most timeoutMillis / 200 = 600 times, which is about 120 s. It stops
     * early on ERROR, CANCELED or IDLE, when there is no persistence, or when canExecute() is
     * false. Reaching the limit returns silently without an exception.
     */
    public static void waitForCompare( GUID id )
        throws IOException
    {
        ComparePersistence persistenceSystemAccess;

        persistenceSystemAccess = ComparisonHelper.getPersistenceFactory().getPersistenceSystemAccess( id );

        // wait for compare
        int i = timeoutMillis / 200;
        while( i-- > 0 && persistenceSystemAccess != null && persistenceSystemAccess.canExecute() )
        {
            State state = persistenceSystemAccess.getCompareState().getState();
            if( state == State.ERROR || state == State.CANCELED || state == State.IDLE )
            {
                break;
            }
            try
            {
                Thread.sleep( 200 );
            }
            catch( InterruptedException ex )
            {
                ComparisonAPIPlugin.LOGGER.error( "waitForCompare() has internal errors because the thread was interrupted" );
            }
        }
    }

    /**
     * Supports UTF-8 for Umlaute in a string
     * 
     * @param input the input
     * @return the bytes in the UTF-8 set
     */
    public static byte[] toUtf8Bytes( String input )
    {
        // Null input yields an empty array instead of an exception.
        if( input == null )
        {
            return new byte[0];
        }
        else
        {
            return input.getBytes( StandardCharsets.UTF_8 );
        }
    }

    /**
     * Creates a redirect url also supports reverse proxy
     * 
     * @param request current request
     * @param path the part of the comparison api
     * @return a full redirect url with supports the reverse proxy
     */
    public static String createRedirectUrl( HttpServletRequest request, String path )
    {
        // A null path becomes "/" and a missing leading slash is added, so "x/result" becomes
        // "/x/result".
        if( path == null )
        {
            path = "/";
        }

        if( path.charAt( 0 ) != '/' )
        {
            path = "/" + path;
        }

        // The URL is built as the proxy-aware server part, then the context path, then
        // "/api/comparison", then the path. For example, context "/pdfc" and path
        // "/42/result/info" give ".../pdfc/api/comparison/42/result/info".
        String coreUrl = String.valueOf( ProxyHttpServletRequest.getHttpServerPort( request ) ) + ProxyHttpServletRequest.getContextPath( request );
        String webApiUrl = coreUrl + "/api";
        String apiRelative = webApiUrl + "/comparison";
        return ServletUtils.createRedirectURL( request, apiRelative + path );
    }

}

// Stand-in for the platform's class com.inet.plugin.webapi.api.handler.RequestHandler (the maker's platform is not served by any registry).
package com.inet.plugin.webapi.api.handler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Handles the requests of the web API for which a path token names it.
 *
 * @param <I> the input that the handler gets
 * @param <O> the output of the handler
 */
public abstract class RequestHandler<I, O> {

    private final List<String> names;

    /**
     * @param names the path tokens that name this handler
     */
    protected RequestHandler( String... names ) {
        this.names = Arrays.asList( names );
    }

    /**
     * @return the first name of the handler, null if it has none
     */
    public String getName() {
        return names.isEmpty() ? null : names.get( 0 );
    }

    /**
     * Handles a request.
     *
     * @param request the request
     * @param response the response
     * @param input the input of type I, for example the GUID of the path
     * @param pathTokens the path tokens after the name of the handler
     * @param previewMode true if the request may change nothing; the host never sets it
     * @return the output of type O
     * @throws IOException if reading or writing fails
     */
    public abstract Object handle( HttpServletRequest request, HttpServletResponse response, Object input, List<String> pathTokens, boolean previewMode )
        throws IOException;

    /**
     * @param request the request
     * @param input the input of type I
     * @param pathTokens the path tokens after the name of the handler
     * @return true if the servlet of the web API must serve the request; it serves all requests
     */
    public Boolean coreServletHasToHandleRequest( HttpServletRequest request, Object input, List<String> pathTokens ) {
        return Boolean.TRUE;
    }

    /**
     * @return the key of the help page of the handler
     */
    public abstract String getHelpPageKey();

    /**
     * Serves a request for which a path token names this handler.
     *
     * @param request the request
     * @param response the response
     * @param input the input
     * @param pathTokens the path tokens after the name of the handler
     * @throws IOException if reading or writing fails
     */
    public void serve( HttpServletRequest request, HttpServletResponse response, I input, List<String> pathTokens ) throws IOException {
        handle( request, response, input, pathTokens, false );
    }

    /**
     * @param handlers the handlers
     * @param token a path token
     * @param <H> the type of the handlers
     * @return the handler with the token as one of its names, in any case, or null
     */
    public static <H extends RequestHandler<?, ?>> H find( List<H> handlers, String token ) {
        for( H handler : handlers ) {
            for( String name : ((RequestHandler<?, ?>)handler).names ) {
                if( name.equalsIgnoreCase( token ) ) {
                    return handler;
                }
            }
        }
        return null;
    }
}

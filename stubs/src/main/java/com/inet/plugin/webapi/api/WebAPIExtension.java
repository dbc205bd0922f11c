// Stand-in for the platform's class com.inet.plugin.webapi.api.WebAPIExtension (the maker's platform is not served by any registry).
package com.inet.plugin.webapi.api;

import com.inet.permissions.Permission;
import com.inet.plugin.webapi.api.handler.RequestHandler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * An extension of the web API that serves the requests below "/api/" + {@link #getExtensionName()}. The first path
 * token names one of its request handlers; a token that names none goes to the generic request handler.
 *
 * @param <T> the input of the generic request handler
 */
public abstract class WebAPIExtension<T> {

    private final List<RequestHandler<?, ?>> handlers = new ArrayList<>();

    private RequestHandler<T, ?> genericHandler;

    /**
     * @param handler the handler for the requests whose first path token names no registered handler
     */
    protected void setGenericRequestHandler( RequestHandler<T, ?> handler ) {
        genericHandler = handler;
    }

    /**
     * @param handler a handler for the requests whose first path token is one of its names
     */
    protected void registerRequestHandler( RequestHandler<?, ?> handler ) {
        handlers.add( handler );
    }

    /**
     * @return the name of the extension, the first path token below "/api"
     */
    public abstract String getExtensionName();

    /**
     * @param request the request
     * @param pathTokens the path tokens after the extension name
     * @return the permission that the current user needs for the request, null for none
     */
    public abstract Permission getRequiredPermission( HttpServletRequest request, List<String> pathTokens );

    /**
     * @return the key of the help page of the extension
     */
    public abstract String getHelpPageKey();

    /**
     * @return the icon of the extension
     */
    public abstract URL getIconURL();

    /**
     * @return the name of the extension for the user
     */
    public abstract String extensionDisplayName();

    /**
     * @return the description of the extension for the user
     */
    public abstract String extensionDescription();

    /**
     * Passes a request to the handler named by the first path token, else to the generic handler.
     *
     * @param request the request
     * @param response the response
     * @param pathTokens the path tokens after the extension name
     * @throws IOException if reading or writing fails
     */
    public void handle( HttpServletRequest request, HttpServletResponse response, List<String> pathTokens ) throws IOException {
        RequestHandler<?, ?> handler = pathTokens.isEmpty() ? null : RequestHandler.find( handlers, pathTokens.get( 0 ) );
        if( handler != null ) {
            handler.serve( request, response, null, pathTokens.subList( 1, pathTokens.size() ) );
        } else if( genericHandler != null && !pathTokens.isEmpty() ) {
            genericHandler.serve( request, response, null, pathTokens );
        } else {
            ResponseWriter.notFound( response );
        }
    }
}

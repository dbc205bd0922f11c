// Stand-in for the platform's class com.inet.plugin.webapi.api.handler.GUIDInfoHandler (the maker's platform is not served by any registry).
package com.inet.plugin.webapi.api.handler;

import com.inet.id.GUID;
import com.inet.plugin.webapi.api.ResponseWriter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The generic handler of an extension whose first path token is a GUID. The next token names one of its handlers,
 * which gets the GUID as input; without a next token it handles the request itself.
 *
 * @param <O> the output of the handler
 */
public abstract class GUIDInfoHandler<O> extends RequestHandler<GUID, O> {

    private final List<RequestHandler<GUID, ?>> handlers = new ArrayList<>();

    /**
     * @param handler a handler for the requests on a GUID whose next path token is one of its names
     */
    protected void registerRequestHandler( RequestHandler<GUID, ?> handler ) {
        handlers.add( handler );
    }

    @Override
    public void serve( HttpServletRequest request, HttpServletResponse response, GUID input, List<String> pathTokens ) throws IOException {
        GUID guid = GUID.valueOf( pathTokens.get( 0 ) );
        List<String> tokens = pathTokens.subList( 1, pathTokens.size() );
        if( tokens.isEmpty() ) {
            handle( request, response, guid, tokens, false );
            return;
        }
        RequestHandler<GUID, ?> handler = find( handlers, tokens.get( 0 ) );
        if( handler == null ) {
            ResponseWriter.notFound( response );
            return;
        }
        handler.serve( request, response, guid, tokens.subList( 1, tokens.size() ) );
    }
}

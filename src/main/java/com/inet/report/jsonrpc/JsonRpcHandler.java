package com.inet.report.jsonrpc;

import com.inet.lib.json.JsonTypeResolver;
import com.inet.report.ReportAnnotation;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;

/**
 * A handler for JSON RPC requests.
 */
@ReportAnnotation
public abstract class JsonRpcHandler implements JsonRpcCommand
{

    private final JsonTypeResolver typeResolver;

    /**
     * @param typeResolver the resolver to decode the params object
     */
    public JsonRpcHandler( JsonTypeResolver typeResolver )
    {
        this.typeResolver = typeResolver;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void handle( HttpServletRequest req, Reader input, Writer output ) throws IOException
    {
        // The whole input is decoded before process runs; typeResolver decides which Java types
        // the params object is decoded into.
        JsonRequest jsonIn = json.fromJson( input, JsonRequest.class, typeResolver );
        JsonResponse jsonOut = process( req, jsonIn );

        // The writer is not closed here; JsonRpcServlet closes it after handle returns.
        json.toJson( jsonOut, output );
    }

    /**
     * Process a JSON client request.
     * 
     * @param req the server request
     * @param jsonIn the client request
     * @return a server response object
     */
    protected abstract JsonResponse process( HttpServletRequest req, JsonRequest jsonIn );

}

package com.inet.pdfc.comparisonapi.server.data;

import com.inet.http.ClientMessageException;
import com.inet.pdfc.comparisonapi.ComparisonAPIPlugin;
import com.inet.pdfc.comparisonapi.model.OutputElement;
import com.inet.pdfc.comparisonapi.model.OutputFormat;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.server.TrialLicenseClientLimitChecker;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.handler.RequestHandler;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Handler without parameter that uses API to compare
 */
public abstract class ComparisonBaseHandler extends RequestHandler<Void, Void>
{
    /**
     * @param name all used names for this handler
     * @see RequestHandler#RequestHandler(String...)
     */
    public ComparisonBaseHandler( String... name )
    {
        super( name );
    }

    /**
     * Build the output inside this method. If not null, return the output element and
     * response with html if requested. If the request accepts json or the content type is json a
     * json response is send.
     *
     * WARNING: request is not validated in extensions.
     *
     *
     * @param httpServletRequest request from the client
     * @param httpServletResponse to return the response
     * @param list of all extra strings after the extension name
     * @param directAccess direct access have to be allowed in the plugin setting
     * @return element to response or null if a response is send
     * @throws IOException on io-exception
     */
    public abstract OutputElement buildOutput( @Nonnull HttpServletRequest httpServletRequest,
                                               @Nonnull HttpServletResponse httpServletResponse,
                                               @Nullable List<String> list,
                                               boolean directAccess )
            throws IOException;

    /**
     * The trial client limit, keyed by remote address, is checked before buildOutput, so no
     * command runs for a client over the limit. Always returns null.
     */
    public final Void execute( @Nonnull HttpServletRequest httpServletRequest,
                               @Nonnull HttpServletResponse httpServletResponse, @Nullable Void aVoid,
                               @Nullable List<String> list, boolean directAccess ) throws IOException
    {
        ComparisonAPIPlugin.LOGGER.debug("Handler: " + getName());
        try
        {
            TrialLicenseClientLimitChecker.throwIfExceedsClientLimit( httpServletRequest.getRemoteAddr() );
        }
        catch( PdfcException e )
        {
            // getSession() creates a session when none exists, so this log line can start one.
            ComparisonAPIPlugin.LOGGER.debug( httpServletRequest.getSession().getId() + " trial license client limited exceeded " );
            // The limit error reaches the client as a ClientMessageException that carries the
            // PdfcException's message.
            throw new ClientMessageException( e.getMessage() );
        }
        // A null result means buildOutput has already written the response, and writeResponse then
        // leaves it alone.
        OutputElement out = buildOutput( httpServletRequest, httpServletResponse, list, directAccess );
        writeResponse( httpServletRequest, httpServletResponse, out );
        return null;
    }

    /**
     * Send the output element as json or html. If null do nothing.
     *
     * @param request request from the client
     * @param response to return the response
     * @param out element to return or null if do nothing
     * @throws IOException if the content cannot sent
     */
    @SuppressFBWarnings( value = "SERVLET_CONTENT_TYPE",
            justification = "Content-Type has to match format defined by the user. Otherwise the response will be " +
                    "delivered in a different output format." )
    protected static void writeResponse( @Nonnull HttpServletRequest request,
                                         @Nonnull HttpServletResponse response, @Nullable OutputElement out )
            throws IOException
    {
        if( out == null )
        {
            return; // already send
        }
        // JSON is sent if the requested output format is JSON or the content type equals
        // "application/json" ignoring case. A content type with extra parameters does not match
        // that string and gets HTML unless the format asks for JSON.
        if( OutputFormat.fromRequest( request ).equals( OutputFormat.JSON ) ||
                "application/json".equalsIgnoreCase( request.getContentType() ) )
        {
            ResponseWriter.json( response, out );
        }
        else
        {
            ResponseWriter.html( response, out.toHTML() );
        }
    }

    @Override
    public Object handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nullable Object input, @Nullable List extensionParameters, boolean directAccess ) throws IOException
    {
        // Void has no instances, so this cast succeeds only for null input.
        return execute( request, response, (Void) input, extensionParameters, directAccess );
    }
}

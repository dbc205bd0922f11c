package com.inet.pdfc.comparisonapi.server.data;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.pdfc.comparisonapi.ComparisonAPIPlugin;
import com.inet.pdfc.comparisonapi.model.OutputElement;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.server.TrialLicenseClientLimitChecker;
import com.inet.plugin.webapi.api.handler.RequestHandler;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Handler for requests on a single comparison, identified by its GUID
 */
public abstract class ComparisonGuidHandler extends RequestHandler<GUID, Void>
{
    /**
     * @param name all used names for this handler
     * @see RequestHandler#RequestHandler(String...)
     */
    public ComparisonGuidHandler( String... name )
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
     * @param persistence of this request or null if it does not exit
     * @param guid of the request
     * @param list of all extra strings after the extension name
     * @param directAccess direct access have to be allowed in the plugin setting
     * @return element to response or null if a response is send
     * @throws IOException on io-exception
     */
    public abstract OutputElement buildOutput( @Nonnull HttpServletRequest httpServletRequest,
                                               @Nonnull HttpServletResponse httpServletResponse,
                                               @Nullable ComparePersistence persistence,
                                               @Nullable GUID guid, @Nullable List<String> list,
                                               boolean directAccess )
            throws IOException;

    /**
     * Checks the trial client limit and the access to the comparison, then builds the output
     * and sends it as html or json.
     *
     *
     * @param httpServletRequest request from the client
     * @param httpServletResponse to return the response
     * @param guid of the request
     * @param list of all extra strings after the extension name
     * @param directAccess this variable should not be used.
     * @return always null
     * @throws IOException on io-exception
     */
    public final Void execute( @Nonnull HttpServletRequest httpServletRequest,
                               @Nonnull HttpServletResponse httpServletResponse, @Nullable GUID guid,
                               @Nullable List<String> list, boolean directAccess ) throws IOException
    {
        // The order is the trial client limit first, then the access check; buildOutput runs only
        // inside the checker's callback, after both have passed.
        ComparisonAPIPlugin.LOGGER.debug("Handler: " + getName());
        try
        {
            TrialLicenseClientLimitChecker.throwIfExceedsClientLimit( httpServletRequest.getRemoteAddr() );
        }
        catch( PdfcException e )
        {
            // getSession() creates a session when none exists, so logging here can start one.
            ComparisonAPIPlugin.LOGGER.debug( httpServletRequest.getSession().getId() + " trial license client limited exceeded " );
            throw new ClientMessageException( e.getMessage() );
        }

        // The handler's own name is passed to the checker, because a comparison in error state is
        // passed on only when that name is exactly "delete". Although buildOutput declares its
        // persistence @Nullable, on this path it always receives one, since the checker answers
        // 404 and returns when none is found.
        new ComparisonAccessChecker( getName() ).checkAccess( httpServletRequest, httpServletResponse,
                                                              guid, list,
                                                              directAccess,
                                                              comparePersistence -> buildOutput( httpServletRequest,
                                                                                                 httpServletResponse,
                                                                                                 comparePersistence,
                                                                                                 guid,
                                                                                                 list,
                                                                                                 directAccess ) );
        return null;
    }

    @Override
    public Object handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nullable Object input, @Nullable List extensionParameters, boolean directAccess ) throws IOException
    {
        // A null input passes through as a null GUID; any non-null input that is not a GUID throws
        // ClassCastException.
        return execute( request, response, (GUID) input, extensionParameters, directAccess );
    }
}

package com.inet.pdfc.comparisonapi.server.data;

import com.inet.authentication.AccessForbiddenException;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.pdfc.comparisonapi.ComparisonAPIHelper;
import com.inet.pdfc.comparisonapi.ComparisonAPIPlugin;
import com.inet.pdfc.comparisonapi.model.OutputElement;
import com.inet.pdfc.comparisonapi.utils.ComparisonCallback;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.CompareState;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Check all preconditions for all command requests before the actual request is handled
 */
public class ComparisonAccessChecker
{

    private String name;

    /**
     * Name of the current request.
     *
     * @param name of the request. Do not use constant from extension.
     */
    public ComparisonAccessChecker( String name )
    {
        this.name = name;
    }

    /**
     * Process the handler if the access is granted.
     *
     *
     * @param httpServletRequest request from the client
     * @param httpServletResponse to return the response
     * @param guid of the request
     * @param list of all extra strings after the extension name
     * @param directAccess this variable should not be used.
     * @param handler this handler is only called if the access was successfully validated.
     * @throws IOException on io-exception
     */
    public void checkAccess( @Nonnull HttpServletRequest httpServletRequest,
                             @Nonnull HttpServletResponse httpServletResponse, @Nullable GUID guid,
                             @Nullable List<String> list, boolean directAccess,
                             ComparisonCallback<ComparePersistence, OutputElement> handler ) throws IOException
    {
        // When no persistence exists for the GUID, the response is 404 and the method returns
        // normally without calling the handler.
        ComparePersistence comparePersistence = ComparisonAPIHelper.getComparePersistence( guid );
        if( comparePersistence == null )
        {
            ResponseWriter.notFound( httpServletResponse );
            return;
        }
        UserAccount account = UserManager.getInstance().getCurrentUserAccount();
        // Only comparisons with publication mode none are limited to their owner. Any other mode
        // lets every user who holds the extension permission through.
        if( comparePersistence.getPublicationMode() == ComparePersistence.PUBLICATION_MODE.none &&
                !Objects.equals( comparePersistence.getOwnerID(), account.getID() ) )
        {
            ComparisonAPIPlugin.LOGGER.debug(  account.getID() +
                    " tried to access the ComparisonAPI with GUID " + comparePersistence.getGUID() );
            // The 403 status is written before throwing, so the response carries it even though
            // the exception ends the request.
            ResponseWriter.forbidden( httpServletResponse );
            throw new AccessForbiddenException();
        }
        // A comparison in error state is refused for every handler except the one named "delete",
        // so failed comparisons can still be removed. The comparison is exact and case-sensitive.
        if( comparePersistence.getCompareState().getState() == State.ERROR && !"delete".equals( name ) )
        {
            CompareState state = comparePersistence.getCompareState();
            ComparisonAPIPlugin.LOGGER.error( state.getError().getStack() );
            // The status is set to 404 first, then the stored error message is thrown as a
            // ClientMessageException.
            ResponseWriter.notFound( httpServletResponse );
            // pdfc exception as ClientMessageException
            throw new ClientMessageException( state.getError().getMessage() );
        }

        ComparisonAPIPlugin.LOGGER.debug( "Handler with GUID = " + guid + ":\t" + name );

        OutputElement out = handler.accept( comparePersistence );

        // The handler's result is sent as JSON or HTML; null means the handler has already
        // responded.
        ComparisonBaseHandler.writeResponse( httpServletRequest, httpServletResponse, out );
    }

}

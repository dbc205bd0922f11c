/*
 * Entry point for requests on a single comparison identified by a GUID. The constructor registers
 * the sub-handlers for results, deletion, status, publishing and unpublishing. process gives an
 * access checker a callback that turns the GUID into a Comparison model, and handle is the generic
 * entry that casts its data to a GUID and delegates to process. The callback looks the persistence
 * up through the persistence factory and answers 404 with an error message when none exists.
 * Otherwise it pairs the persistence with the current user account.
 */
package com.inet.pdfc.comparisonapi.command.guid;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.pdfc.comparisonapi.ComparisonAPIHelper;
import com.inet.pdfc.comparisonapi.ComparisonAPIPlugin;
import com.inet.pdfc.comparisonapi.model.Comparison;
import com.inet.pdfc.comparisonapi.server.data.ComparisonAccessChecker;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.handler.GUIDInfoHandler;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Handler for the guid specific functions. The first entry to every guid specific function.
 */
public class GuidComparisonHandler extends GUIDInfoHandler<Void> {

    /**
     * Create a new {@link GuidComparisonHandler}
     */
    public GuidComparisonHandler() {
        // Each registered handler serves one sub path below the GUID; these five are the handlers
        // this class adds.
        registerRequestHandler( new ResultHandler() );
        registerRequestHandler( new DeleteCommand() );
        registerRequestHandler( new StatusCommand() );
        registerRequestHandler( new PublishHandler() );
        registerRequestHandler( new UnpublishCommand() );
    }

    /**
     * At this point the persistence must be known. Setup and check access to the persistence for all subsequent
     * requests.
     * 
     * @param req from the client
     * @param resp to the client
     * @param guid for user access of the {@link ComparePersistence}
     */
    public Void process( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, GUID guid,
                         @Nullable List<String> paramList, boolean isEOL ) throws IOException {
        // The lookup and the Comparison creation run inside the callback, so the access checker
        // decides when and whether they happen, and process itself returns null.
        new ComparisonAccessChecker( getName() ).checkAccess( req, resp, guid, paramList, isEOL, persistence -> {
            final ComparePersistence result = ComparisonAPIHelper.getPersistenceFactory().getPersistence(
                    guid );

            final UserAccount user = UserManager.getInstance().getCurrentUserAccount();
            if( ComparisonAPIPlugin.LOGGER.isDebug() ) {
                ComparisonAPIPlugin.LOGGER.debug( user.getDisplayName() + " trying to access GUID" );
            }
            // A GUID without stored persistence gets status 404 before the exception is thrown, so
            // the client receives the not-found status together with the message naming the GUID.
            if( result == null ) {
                ResponseWriter.notFound( resp );
                throw new ClientMessageException( ComparisonAPIPlugin.MSG.getMsg( "comparison.notAvailable",
                                                                                  guid.toString() ) );
            }

            return new Comparison( result, user );
        } );

        return null;
    }

    @Override
    public String getHelpPageKey() {
        return "comparisonapi-guid";
    }

    @Override
    public Object handle( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, Object data,
                          @Nullable List paramList, boolean isEOL ) throws IOException {
        // The data object must be the GUID parsed from the path; any other type fails with a
        // ClassCastException.
        return process( req, resp, (GUID)data, paramList, isEOL );
    }

}

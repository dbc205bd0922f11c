package com.inet.pdfc.comparisonapi.command.guid;

import com.inet.annotations.InternalApi;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.pdfc.comparisonapi.ComparisonAPIPlugin;
import com.inet.pdfc.comparisonapi.command.guid.results.CompareBodyInfoCommand;
import com.inet.pdfc.comparisonapi.command.guid.results.CompareFileInfoCommand;
import com.inet.pdfc.comparisonapi.command.guid.results.CompareInfoCommand;
import com.inet.pdfc.comparisonapi.command.guid.results.PdfExportCommand;
import com.inet.pdfc.comparisonapi.command.guid.results.ReportExportCommand;
import com.inet.pdfc.comparisonapi.command.guid.results.ResultDataCommand;
import com.inet.pdfc.comparisonapi.command.guid.results.ResultHandler;
import com.inet.pdfc.comparisonapi.command.guid.results.ResultType;
import com.inet.pdfc.comparisonapi.model.OutputElement;
import com.inet.pdfc.comparisonapi.server.RequestParameters;
import com.inet.pdfc.comparisonapi.server.data.GuidCommandBase;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.plugin.persistence.UserState;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Returns the result of the comparison
 */
@InternalApi
public class CommandResult extends GuidCommandBase
{

    /**
     * All handler that a registered in a {@link Map} where the key is the resulttype and the value is the handler
     */
    public static final Map<ResultType, ResultHandler> COMMAND_RESULT_HANDLER = new HashMap<>();

    /**
     * Registers the built-in handlers when the class loads. A duplicate result type here throws
     * IllegalArgumentException and makes class initialization fail.
     */
    static
    {
        addResultHandler( new CompareInfoCommand() );
        addResultHandler( new CompareBodyInfoCommand() );
        addResultHandler( new CompareFileInfoCommand() );

        addResultHandler( new PdfExportCommand() );
        addResultHandler( new ResultDataCommand() );
        addResultHandler( new ReportExportCommand() );
    }

    /**
     * Register a plugin as {@link ResultHandler}.
     *
     * @param resultHandler the handler to register
     * @throws IllegalArgumentException if a handler for the same type is already registered
     */
    public static void addResultHandler( ResultHandler resultHandler )
    {
        // Only one handler per result type; a second registration is rejected, not replaced.
        if( COMMAND_RESULT_HANDLER.containsKey( resultHandler.getResultType() ) )
        {
            throw new IllegalArgumentException( "A handler with the type '" + resultHandler.getResultType().getType() + "' is already registered!" );
        }
        COMMAND_RESULT_HANDLER.put( resultHandler.getResultType(), resultHandler );
    }

    /**
     * Creates a new command.
     */
    public CommandResult()
    {
        super( "result" );
    }

    /**
     * get the a unmodifiable representation of all handler
     *
     * @return the registered handlers
     */
    public static final Map<ResultType, ResultHandler> getCommandResultHandlers()
    {
        // A read-only view of the live map, so handlers registered later are visible through it.
        return Collections.unmodifiableMap( COMMAND_RESULT_HANDLER );
    }

    /**
     * Picks the handler from the first path token, lets it produce the output, and then reports
     * the user's state to the persistence.
     */
    @Override
    public OutputElement handle( @Nonnull HttpServletRequest request,
                                 @Nonnull HttpServletResponse response,
                                 @Nullable ComparePersistence persistence,
                                 @Nullable GUID guidFromRequest,
                                 @Nullable List<String> path,
                                 boolean sameDocorPreviewMode ) throws IOException
    {
        RequestParameters params = new RequestParameters( request );
        ResultHandler handler = resolveHandler( path );
        ComparisonAPIPlugin.LOGGER.debug( SessionStore.getHttpSessionId() + " for api call result " + handler.getResultType() + " parameter ->" + params );
        // Only the presence of "free" matters, not its value.
        boolean isFreeRequest = params.getParameter( "free" ) != null;
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        OutputElement outputElement = handler.handle( request, response, guidFromRequest, currentUserAccount, sameDocorPreviewMode );
        // The user state is reported only after the handler returned; if the handler throws, the
        // persistence is not notified.
        UserSession userSession = new UserSession( currentUserAccount.getID(), guidFromRequest.toString() );
        // on "free" the user is disconnected from the persistence, otherwise marked as idle
        if( isFreeRequest )
        {
            persistence.notifyUserAccess( userSession, UserState.DISCONNECTED );
        }
        else
        {
            persistence.notifyUserAccess( userSession, UserState.IDLE );
        }
        return outputElement;

    }

    /**
     * Get the {@link ResultHandler} for this plugin from the second part of the GUID result path.
     *
     * @param path result path
     * @return the {@link ResultHandler}
     * @throws ClientMessageException thrown if the type is unknown.
     */
    private ResultHandler resolveHandler( List<String> path ) throws ClientMessageException
    {
        // without a path token the default type is used
        ResultType resultType = ResultType.NOTHING;
        // A null or empty path selects NOTHING. Only the first token is used; any further tokens
        // are ignored here.
        if( path != null && !path.isEmpty() )
        {
            ResultType foundResultType = ResultType.findByType( path.get( 0 ) );
            if( foundResultType == null )
            {
                throw new ClientMessageException( ComparisonAPIPlugin.MSG.getMsg( "error.resultTypeUnknown", path.get( 0 ) ) );
            }
            resultType = foundResultType;
        }
        // A known type without a registered handler gets the same unknown-type error as an unknown
        // name.
        ResultHandler resultHandler = COMMAND_RESULT_HANDLER.get( resultType );
        if( resultHandler == null )
        {
            throw new ClientMessageException( ComparisonAPIPlugin.MSG.getMsg( "error.resultTypeUnknown", resultType.getType() ) );
        }
        return resultHandler;
    }

    /**
     * Asks the resolved handler whether the core servlet must handle the request. An unknown type
     * does not fail here; the base class decides instead.
     */
    @Override
    public Boolean coreServletHasToHandleRequest( HttpServletRequest request, GUID guid, List<String> path )
    {
        try
        {
            return resolveHandler( path ).coreServletHasToHandleRequest( request, guid, path );
        }
        catch( ClientMessageException ce )
        {
            //if we don't know the correct resulthandler we return the super value
            return super.coreServletHasToHandleRequest( request, guid, path );
        }
    }

    public String getHelpPageKey()
    {
        return "comparisonapi-guid-result";
    }
}

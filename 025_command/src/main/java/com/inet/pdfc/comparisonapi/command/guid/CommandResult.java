package com.inet.pdfc.comparisonapi.command.guid;

import com.inet.annotations.InternalApi;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.pdfc.comparisonapi.ComparisonAPIPlugin;
import com.inet.pdfc.comparisonapi.command.guid.results.f;
import com.inet.pdfc.comparisonapi.command.guid.results.g;
import com.inet.pdfc.comparisonapi.command.guid.results.h;
import com.inet.pdfc.comparisonapi.model.OutputElement;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.plugin.persistence.UserState;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Command that delivers the results of a comparison through the registered result handlers.
 */
@InternalApi
public class CommandResult extends com.inet.pdfc.comparisonapi.server.data.b
{

    /**
     * Holds one handler per result type. The static block below fills it, and addResultHandler
     * refuses a second handler for a type that is already present.
     */
    public final static Map<g, com.inet.pdfc.comparisonapi.command.guid.results.a> COMMAND_RESULT_HANDLER = new HashMap<>();

    /**
     * The built-in handlers register when the class loads. A later handler with any of these types
     * fails with IllegalArgumentException.
     */
    static
    {
        addResultHandler( new com.inet.pdfc.comparisonapi.command.guid.results.b() );
        addResultHandler( new com.inet.pdfc.comparisonapi.command.guid.results.c() );
        addResultHandler( new com.inet.pdfc.comparisonapi.command.guid.results.d() );
        addResultHandler( new com.inet.pdfc.comparisonapi.command.guid.results.e() );
        addResultHandler( new h() );
        addResultHandler( new f() );
    }

    /**
     * Add a new command result handler to parse new request and generate new outputs.
     *
     * @param pCommandResultHandler the new handler
     * @see g
     */
    public static void addResultHandler( com.inet.pdfc.comparisonapi.command.guid.results.a pCommandResultHandler )
    {
        // Registration fails rather than silently replacing an existing handler for the same type.
        if( COMMAND_RESULT_HANDLER.containsKey( pCommandResultHandler.e() ) )
        {
            throw new IllegalArgumentException(
                "A handler with the type '" + pCommandResultHandler.e().g() + "' is already registered!" );
        }
        COMMAND_RESULT_HANDLER.put( pCommandResultHandler.e(), pCommandResultHandler );
    }

    /**
     * Internal used for debugging purpose.
     *
     * @return an immutable Map with the registered result handlers.
     */
    public static final Map<g, com.inet.pdfc.comparisonapi.command.guid.results.a> getCommandResultHandlers()
    {
        // Returns a read-only view. It reflects later registrations but cannot be changed through
        // it.
        return Collections.unmodifiableMap( COMMAND_RESULT_HANDLER );
    }

    /**
     * Create new result command
     */
    public CommandResult()
    {
        super( "result" );
    }

    /**
     * {@inheritDoc}
     *
     * @throws ClientMessageException if no result handler for the path tokens can be found
     * @throws IOException           if an input or output exception occurred
     */
    @Override
    public OutputElement handle( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp,
                                 @Nullable ComparePersistence persistence, @Nullable GUID guid,
                                 @Nullable List<String> pathTokens, boolean previewMode ) throws IOException
    {
        com.inet.pdfc.comparisonapi.server.b extRequest = new com.inet.pdfc.comparisonapi.server.b( req );

        // Resolved first, so an unknown result type fails with ClientMessageException before any
        // other work is done.
        com.inet.pdfc.comparisonapi.command.guid.results.a resultHandler = findResultHandler( pathTokens );
        ComparisonAPIPlugin.LOGGER.debug( SessionStore.getHttpSessionId() + " for api call result " + resultHandler.e()
            + " parameter ->" + extRequest );

        // Only whether f returns null matters. The value of "free" itself is not read.
        boolean free = extRequest.f( "free" ) != null;

        UserAccount user = UserManager.getInstance().getCurrentUserAccount();
        OutputElement comparisonResult = resultHandler.handle( req, resp, guid, user );

        // The access state is reported only after the handler has produced its output. If the
        // handler throws, no state change is sent.
        UserSession sessionID = new UserSession( user.getID(), guid.toString() );

        // With "free" the session is marked DISCONNECTED, otherwise IDLE.
        if( free )
        {
            persistence.notifyUserAccess( sessionID, UserState.DISCONNECTED );
        }
        else
        {
            persistence.notifyUserAccess( sessionID, UserState.IDLE );
        }
        return comparisonResult;
    }

    /**
     * Try to find the resultHandler by parsing the path tokens
     *
     * @param pathTokens parameter of the url to detect the right result handler
     * @return never null
     * @throws ClientMessageException if no handler can be found
     */
    private com.inet.pdfc.comparisonapi.command.guid.results.a findResultHandler( List<String> pathTokens )
                                                         throws ClientMessageException
    {
        // Without path tokens, the default type g.d is used. Only the first token is evaluated and
        // further tokens are ignored here.
        g resultType = g.d;
        if( pathTokens != null && !pathTokens.isEmpty() )
        {
            resultType = g.c( pathTokens.get( 0 ) );
        }
        com.inet.pdfc.comparisonapi.command.guid.results.a resultHandler = COMMAND_RESULT_HANDLER.get( resultType );
        // Null means no handler is registered for the resolved type.
        if( resultHandler == null )
        {
            throw new ClientMessageException(
                ComparisonAPIPlugin.MSG.getMsg( "error.resultTypeUnknown", resultType.g() ) );
        }
        return resultHandler;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Boolean coreServletHasToHandleRequest( HttpServletRequest req, GUID guid, List<String> pathTokens )
    {
        // An unknown type does not fail here. The decision falls back to the superclass, and
        // handle raises the error itself.
        try
        {
            com.inet.pdfc.comparisonapi.command.guid.results.a resultHandler = findResultHandler( pathTokens );
            return resultHandler.coreServletHasToHandleRequest( req, guid, pathTokens );
        }
        catch( ClientMessageException e )
        {
            return super.coreServletHasToHandleRequest( req, guid, pathTokens );
        }
    }

    /**
     * Returns the key of the help page for this command.
     *
     * @return the help page key
     */
    public String getHelpPageKey()
    {
        return "comparisonapi-guid-result";
    }
}

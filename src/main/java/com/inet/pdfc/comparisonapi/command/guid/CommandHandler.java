/*
 * Routes requests for one comparison, addressed by its GUID, to the result, delete, status,
 * publish and unpublish commands registered in the constructor. handle passes the request to a
 * helper built with this handler's name. With it goes a callback that loads the comparison for the
 * GUID and wraps it with the current user, or answers not found.
 */
package com.inet.pdfc.comparisonapi.command.guid;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.pdfc.comparisonapi.ComparisonAPIPlugin;
import com.inet.pdfc.comparisonapi.model.Comparison;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.handler.RequestHandlerWithGUIDPathToken;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Request handler for the commands on a single comparison identified by its GUID.
 */
public class CommandHandler extends RequestHandlerWithGUIDPathToken<Void, Void>
{

    /**
     * Create new get compare handler
     */
    public CommandHandler()
    {
        super( "command" );
        // Each command is registered in this constructor, so adding a command needs one more call
        // here.
        registerRequestHandler( new CommandResult() );
        registerRequestHandler( new DeleteCommand() );
        registerRequestHandler( new StatusCommand() );
        registerRequestHandler( new PublishCommand() );
        registerRequestHandler( new UnpublishCommand() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Void handle( HttpServletRequest req, HttpServletResponse resp, Void prepared, GUID guid,
                        List<String> pathTokens, boolean previewMode ) throws IOException
    {
        new com.inet.pdfc.comparisonapi.server.data.c( getName() ).a( req, resp, guid, pathTokens, previewMode, persistence -> {
            // The callback does not use its own argument and looks the comparison up again by
            // GUID.
            ComparePersistence compare = com.inet.pdfc.comparisonapi.a.b().getPersistence(
            guid );
            UserAccount user = UserManager.getInstance().getCurrentUserAccount();
            if( ComparisonAPIPlugin.LOGGER.isDebug() )
            {
                ComparisonAPIPlugin.LOGGER.debug( user.getDisplayName() + " trying to access GUID" );
            }
            if( compare != null )
            {
                return new Comparison( compare, user );
            }
            else
            {
                // An unknown GUID gets a not-found status first and then a ClientMessageException
                // whose message contains the GUID.
                ResponseWriter.notFound( resp );
                throw new ClientMessageException(
                    ComparisonAPIPlugin.MSG.getMsg( "comparison.notAvailable", guid.toString() ) );
            }
        } );
        // The method returns null in every case; the callback's result is not passed back through
        // it.
        return null;
    }

    /**
     * Returns the key of the help page for this handler.
     *
     * @return the help page key
     */
    public String getHelpPageKey()
    {
        return "comparisonapi-guid";
    }

}

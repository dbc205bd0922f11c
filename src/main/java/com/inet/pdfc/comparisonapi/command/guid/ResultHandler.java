/*
 * Serves the result sub path of a comparison by choosing a renderer from the first path parameter
 * and letting it write the output. A static registry maps each ResultType to one renderer and is
 * filled once when the class loads. buildOutput resolves the renderer and renders as the current
 * user. It then reports the user's access to the persistence as disconnected when the free
 * parameter is present, and as idle otherwise. canHandle asks the chosen renderer whether it
 * accepts the request and falls back to the inherited decision when no renderer matches.
 */
package com.inet.pdfc.comparisonapi.command.guid;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.pdfc.comparisonapi.ComparisonAPIPlugin;
import com.inet.pdfc.comparisonapi.command.guid.results.CountResultRenderer;
import com.inet.pdfc.comparisonapi.command.guid.results.DetailResultRenderer;
import com.inet.pdfc.comparisonapi.command.guid.results.ExtraResultRenderer;
import com.inet.pdfc.comparisonapi.command.guid.results.PdfResultRenderer;
import com.inet.pdfc.comparisonapi.command.guid.results.ReportResultRenderer;
import com.inet.pdfc.comparisonapi.command.guid.results.ResultRenderer;
import com.inet.pdfc.comparisonapi.command.guid.results.ResultType;
import com.inet.pdfc.comparisonapi.command.guid.results.WebGuiResultRenderer;
import com.inet.pdfc.comparisonapi.model.OutputElement;
import com.inet.pdfc.comparisonapi.server.RequestParameterParser;
import com.inet.pdfc.comparisonapi.server.data.ComparisonGuidHandler;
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
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Handler for '.../comparison/guid/result', delegates to the {@link ResultRenderer} of the requested type.
 */
public class ResultHandler extends ComparisonGuidHandler {

    /**
     * Shared by all instances and written only by register, which is called only from the static
     * initializer, so the registry is complete before any request is served.
     */
    private static final Map<ResultType, ResultRenderer> handlers = new HashMap<>();

    static {
        register( new CountResultRenderer() );
        register( new DetailResultRenderer() );
        register( new ExtraResultRenderer() );
        register( new PdfResultRenderer() );
        register( new WebGuiResultRenderer() );
        register( new ReportResultRenderer() );
    }

    private static void register( ResultRenderer handler ) {
        // Duplicate types are rejected, so two renderers returning the same type make class
        // initialization fail.
        if( handlers.containsKey( handler.getType() ) ) {
            throw new IllegalArgumentException( "A handler with the type '" + handler.getType().getType()
                    + "' is already registered!" );
        }
        handlers.put( handler.getType(), handler );
    }

    /**
     * Create a new {@link ResultHandler}
     */
    public ResultHandler() {
        super( "result" );
    }

    /**
     * @return a unmodifiableMap containing all ResultTypes and its renderer
     */
    public static final Map<ResultType, ResultRenderer> getHandlers() {
        // Callers get a read-only view backed by the registry, so they cannot add or replace
        // renderers.
        return Collections.unmodifiableMap( handlers );
    }

    @Override
    public OutputElement buildOutput( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp,
                                      @Nullable ComparePersistence persistence,
                                      @Nullable GUID paramGUID, @Nullable List<String> paramList,
                                      boolean isEndOfPath ) throws IOException {
        final RequestParameterParser parser = new RequestParameterParser( req );

        final ResultRenderer resultHandler = findHandler( paramList );

        ComparisonAPIPlugin.LOGGER.debug( req.getSession().getId() + " for api call result " + resultHandler.getType()
                + " parameter ->" + parser );

        // Only the presence of free counts, so free=false also marks the session as disconnected
        // below.
        boolean free = parser.getParameter( "free" ) != null;

        final UserAccount user = UserManager.getInstance().getCurrentUserAccount();
        // Rendering happens before the access notification, so the user state is updated only when
        // render returns without throwing.
        OutputElement render = resultHandler.render( req, resp, paramGUID, user );

        UserSession userSession = new UserSession( user.getID(), paramGUID.toString() );

        if( free ) {
            persistence.notifyUserAccess( userSession, UserState.DISCONNECTED );
        } else {
            persistence.notifyUserAccess( userSession, UserState.IDLE );
        }

        return render;

    }

    private ResultRenderer findHandler( List<String> paramList ) throws ClientMessageException {
        // With a null or empty parameter list the lookup uses NOTHING without parsing; a type that
        // has no registered renderer ends in a ClientMessageException carrying the unknown result
        // type message.
        ResultType type = ResultType.NOTHING;
        if( paramList != null && !paramList.isEmpty() ) {
            type = ResultType.ofTypeOrNothing( paramList.get( 0 ) );
        }
        ResultRenderer resultHandler = handlers.get( type );
        if( resultHandler == null ) {
            throw new ClientMessageException(
                    ComparisonAPIPlugin.MSG.getMsg( "error.resultTypeUnknown", type.getType() ) );
        }
        return resultHandler;
    }

    public Boolean canHandle( HttpServletRequest req, GUID paramGUID, List<String> paramList ) {
        try {
            // An unknown type is not an error here. The exception is caught, and the decision
            // falls back to the inherited coreServletHasToHandleRequest, bypassing this class's
            // override, which would call canHandle again.
            return findHandler( paramList ).canHandle( req, paramGUID, paramList );
        } catch( ClientMessageException e ) {

            return super.coreServletHasToHandleRequest( req, paramGUID, paramList );
        }
    }

    @Override
    public String getHelpPageKey() {
        return "comparisonapi-guid-result";
    }

    @Override
    public Boolean coreServletHasToHandleRequest( HttpServletRequest req, Object data, List paramList ) {
        // Casts the path data to a GUID and routes through canHandle, so the chosen renderer's
        // canHandle answer is what is returned here.
        return canHandle( req, (GUID)data, paramList );
    }

}

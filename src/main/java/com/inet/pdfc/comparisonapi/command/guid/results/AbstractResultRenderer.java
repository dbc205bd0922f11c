package com.inet.pdfc.comparisonapi.command.guid.results;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.pdfc.comparisonapi.ComparisonAPIHelper;
import com.inet.pdfc.comparisonapi.ComparisonAPIPlugin;
import com.inet.pdfc.comparisonapi.model.OutputElement;
import com.inet.pdfc.comparisonapi.model.OutputFormat;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.CompareState;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.io.IOException;

import javax.annotation.Nonnull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * First check the result state of {@link ResultRenderer#render(HttpServletRequest, HttpServletResponse, GUID, UserAccount)} and call
 * {@link AbstractResultRenderer#renderResult(HttpServletRequest, HttpServletResponse, ComparePersistence, OutputFormat)} if
 * the compare task is already finished.
 *
 */
public abstract class AbstractResultRenderer implements ResultRenderer {

    /**
     * Check the compare result if it is present, in this case renderResult is called to create the {@link OutputElement}.
     * 
     * @param req see {@link ResultRenderer#render(HttpServletRequest, HttpServletResponse, GUID, UserAccount)} request
     * @param resp see {@link ResultRenderer#render(HttpServletRequest, HttpServletResponse, GUID, UserAccount)} the response
     * @param comparisonGUID see {@link ResultRenderer#render(HttpServletRequest, HttpServletResponse, GUID, UserAccount)} guid
     * @param user the guy who has access
     * @return see {@link ResultRenderer#render(HttpServletRequest, HttpServletResponse, GUID, UserAccount)} the result
     * @throws IOException see {@link ResultRenderer#render(HttpServletRequest, HttpServletResponse, GUID, UserAccount)} errors
     */
    @Override
    @SuppressFBWarnings( value = "UNVALIDATED_REDIRECT",
                         justification = "The redirect URL is created from internally known parameters without user interaction." )
    public final OutputElement render( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp,
                                       @Nonnull GUID comparisonGUID, @Nonnull UserAccount user ) throws IOException {
        // The output format is read once, before the user scope opens, and is passed on to
        // renderResult.
        final OutputFormat asJSON = OutputFormat.fromRequest( req );
        // Lookup and rendering run within the given user's account scope. The try-with-resources
        // closes the scope on every exit, including thrown exceptions.
        try( UserAccountScope scope = UserAccountScope.create( user.getID() ) ) {
            final ComparePersistence persistence = ComparisonAPIHelper.getPersistenceFactory().getPersistence(
                    comparisonGUID );
            // A missing persistence is reported with the same 404 and "canceled" message as a
            // canceled comparison.
            if( persistence == null ) {
                resp.setStatus( HttpServletResponse.SC_NOT_FOUND );
                throw new ClientMessageException(
                        ComparisonAPIPlugin.MSG.getMsg( "compare.state.canceled" ) );
            }

            final CompareState state = persistence.getCompareState();

            // Only FINISHED renders a result. CANCELED, CANCELING, ERROR and IDLE each answer 404
            // with a state-specific message.
            switch( state.getState() ) {
                case CANCELED:
                case CANCELING:
                    resp.setStatus( HttpServletResponse.SC_NOT_FOUND );
                    throw new ClientMessageException(
                            ComparisonAPIPlugin.MSG.getMsg( "compare.state.canceled" ) );
                case ERROR:
                    resp.setStatus( HttpServletResponse.SC_NOT_FOUND );
                    throw new ClientMessageException(
                            ComparisonAPIPlugin.MSG.getMsg( "compare.state.error" ) );
                case IDLE:
                    resp.setStatus( HttpServletResponse.SC_NOT_FOUND );
                    throw new ClientMessageException(
                            ComparisonAPIPlugin.MSG.getMsg( "compare.state.idle" ) );
                case FINISHED:
                    return renderResult( req, resp, persistence, asJSON );
                // Any other state waits on the comparison and then redirects to the same result
                // path, for example "<guid>/result/" plus the lowercased type string. The
                // follow-up request checks the state again.
                default:
                    ComparisonAPIHelper.waitForCompare( comparisonGUID );
                    resp.sendRedirect( ComparisonAPIHelper.createRedirectUrl( req,
                                                                              comparisonGUID + "/result/"
                                                                                      + this.getType().getType().toLowerCase() ) );
                    break;
            }
            // This is reached only after a redirect, which has already committed the response.
            return null;
        }
    }

    /**
     * Build the result when the compare task is finished.
     * 
     * @see #render(HttpServletRequest, HttpServletResponse, GUID, UserAccount)
     * @param req see {@link ResultRenderer#render(HttpServletRequest, HttpServletResponse, GUID, UserAccount)} request
     * @param resp see {@link ResultRenderer#render(HttpServletRequest, HttpServletResponse, GUID, UserAccount)} the response
     * @param persistence from the guid for the result
     * @param asJSON return format
     * @return see {@link ResultRenderer#render(HttpServletRequest, HttpServletResponse, GUID, UserAccount)} the result
     * @throws IOException see {@link ResultRenderer#render(HttpServletRequest, HttpServletResponse, GUID, UserAccount)} errors
     */
    abstract OutputElement renderResult( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp,
                                         ComparePersistence persistence, OutputFormat asJSON ) throws IOException;
}

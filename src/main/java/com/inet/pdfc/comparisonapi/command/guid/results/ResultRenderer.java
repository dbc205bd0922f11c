package com.inet.pdfc.comparisonapi.command.guid.results;

import com.inet.id.GUID;
import com.inet.pdfc.comparisonapi.model.OutputElement;
import com.inet.usersandgroups.api.user.UserAccount;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * A handler can renderer a specific result type.
 * Register a {@link ResultRenderer} to the map of {@code ResultHandler} for new implementations.
 * Throw a {@code ClientMessageException} to display an error.
 *
 */
public interface ResultRenderer {
    /**
     * 
     * @return the {@link ResultType} that can be handled
     */
    ResultType getType();

    /**
     * The request is in the droplet, so send some stuff!
     * 
     * @param req The requested uri contains the droplet name and the result keyword. The request contains any result
     *            type relevant parameters.
     * @param resp The response for the client, set a result header in the default case.
     * @param comparisonGUID The valid comparision the client wants to access.
     * @param user the guy who has access
     * @return the result
     * @throws IOException any error
     * @see ResultType
     */
    OutputElement render( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp,
                          @Nonnull GUID comparisonGUID, UserAccount user ) throws IOException;

    /**
     * Check the request if it has the right parameters to handle it.
     * 
     * @param request The requested uri contains the droplet name and the result keyword.
     * @param comparisonGUID The valid comparision the client wants to access.
     * @param paramList the parameters from the uri
     * @return true default implementation return always false, true if it is possible to handle the request.
     */
    default Boolean canHandle( HttpServletRequest request, GUID comparisonGUID, List<String> paramList ) {
        // ResultHandler returns this value as its coreServletHasToHandleRequest answer. An
        // implementation accepts a request only by overriding this method.
        return Boolean.FALSE;
    }
}

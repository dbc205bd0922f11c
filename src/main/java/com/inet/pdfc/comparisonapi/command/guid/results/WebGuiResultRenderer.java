/*
 * Answers the web GUI result type by redirecting the client to the comparison page of the browser
 * interface, built from the context path and the GUID. It accepts every request and produces no
 * output element.
 */
package com.inet.pdfc.comparisonapi.command.guid.results;

import com.inet.id.GUID;
import com.inet.pdfc.comparisonapi.model.OutputElement;
import com.inet.shared.servlet.ProxyHttpServletRequest;
import com.inet.usersandgroups.api.user.UserAccount;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Redirect request to the WebGUI.
 */
public class WebGuiResultRenderer implements ResultRenderer {

    /**
     * The Web GUI Result type
     */
    @Override
    public ResultType getType() {
        return ResultType.WEBGUI;
    }

    @Override
    @SuppressFBWarnings( value = "UNVALIDATED_REDIRECT",
                         justification = "The redirect URL is created from internally known parameters without user interaction." )
    public OutputElement render( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp,
                                 @Nonnull GUID comparisonGUID, @Nonnull UserAccount user ) throws IOException {
        String contextPath = ProxyHttpServletRequest.getContextPath( req );
        // The redirect replaces any body, so null is returned; the target is the context path
        // followed by /comparison/ and the GUID.
        resp.sendRedirect( contextPath + "/comparison/" + comparisonGUID );
        return null;
    }

    @Override
    public Boolean canHandle( HttpServletRequest request, GUID comparisonGUID, List<String> paramList ) {
        return true;
    }
}

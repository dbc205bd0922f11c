/*
 * Renderer for the NOTHING result type: it reads neither request nor response and ignores the
 * user, returning only the comparison ID wrapped as a ComparisonGUID.
 */
package com.inet.pdfc.comparisonapi.command.guid.results;

import com.inet.id.GUID;
import com.inet.pdfc.comparisonapi.model.ComparisonGUID;
import com.inet.pdfc.comparisonapi.model.OutputElement;
import com.inet.usersandgroups.api.user.UserAccount;

import javax.annotation.Nonnull;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Renders no result content, only the ID of the comparison.
 */
public class ExtraResultRenderer implements ResultRenderer {

    @Override
    public ResultType getType() {
        return ResultType.NOTHING;
    }

    @Override
    public OutputElement render( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp,
                                 @Nonnull GUID comparisonGUID, UserAccount user ) {
        return new ComparisonGUID( comparisonGUID.toString() );
    }
}

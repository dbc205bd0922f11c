/*
 * Produces the LOG result: a ConsolePresenter writes into an in-memory StringWriter while the
 * stored comparison runs it under the current user's settings. The collected text is then sent as
 * a UTF-8 plain text body. renderResult writes the response itself and returns null instead of an
 * output element.
 */
package com.inet.pdfc.comparisonapi.command.guid.results;

import com.inet.pdfc.comparisonapi.model.OutputElement;
import com.inet.pdfc.comparisonapi.model.OutputFormat;
import com.inet.pdfc.persistence.UserSettingsImpl;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.presenter.ConsolePresenter;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.annotation.Nonnull;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Renders the differences in detail as a text log.
 */
public class DetailResultRenderer extends AbstractResultRenderer {

    @Override
    public ResultType getType() {
        return ResultType.LOG;
    }

    @Override
    OutputElement renderResult( HttpServletRequest req, @Nonnull HttpServletResponse resp,
                                ComparePersistence persistence, OutputFormat asJSON ) throws IOException {
        ConsolePresenter presenter = new ConsolePresenter();
        StringWriter log = new StringWriter();
        presenter.setLogWriter( new PrintWriter( log ) );
        persistence.executeImmediatelyPresenters( new UserSettingsImpl( UserManager.getInstance().getCurrentUserAccountID() ), presenter );
        try {
            presenter.onFinish();
        } catch( Exception e ) {
            // onFinish may throw any Exception, so it is wrapped to keep the method's IOException
            // contract.
            throw new IOException( e );
        }
        // Set before getWriter, since the servlet writer takes its character encoding from the
        // content type at that point.
        resp.setContentType( "text/plain;charset=UTF-8" );
        resp.getWriter().write( log.toString() );
        return null;
    }
}

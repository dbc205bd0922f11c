/*
 * Answers the count result type with the number of differences of a finished comparison, wrapped
 * together with its GUID in a Count element.
 */
package com.inet.pdfc.comparisonapi.command.guid.results;

import com.inet.pdfc.comparisonapi.model.Count;
import com.inet.pdfc.comparisonapi.model.OutputElement;
import com.inet.pdfc.comparisonapi.model.OutputFormat;
import com.inet.pdfc.plugin.persistence.ComparePersistence;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Renders the difference count into a {@link Count}
 *
 */
public class CountResultRenderer extends AbstractResultRenderer {

    @Override
    public ResultType getType() {
        return ResultType.COUNT;
    }

    @Override
    OutputElement renderResult( HttpServletRequest req, @Nonnull HttpServletResponse resp,
                                ComparePersistence persistence, OutputFormat asJSON ) throws IOException {
        // An AtomicInteger carries the value out of the callback, because a lambda cannot assign a
        // local variable; a null result counts as 0 differences.
        final AtomicInteger differenceCount = new AtomicInteger();
        persistence.execute( result -> {
            differenceCount.set( result == null ? 0 : result.getDifferencesCount( false ) );
        }, false );

        return new Count( differenceCount.get(), persistence.getGUID() );
    }

}

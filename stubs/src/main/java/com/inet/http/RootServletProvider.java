// Stand-in for the platform's interface com.inet.http.RootServletProvider (the maker's platform is not served by any registry).
package com.inet.http;

import jakarta.servlet.http.HttpServletRequest;

import javax.annotation.Nonnull;

/**
 * Chooses the servlet that serves the requests at the root path of the web server.
 */
public interface RootServletProvider {

    /** The answer of a provider that offers no servlet. */
    RootServletPriorityMatch NO_MATCH = new RootServletPriorityMatch( Integer.MIN_VALUE, null );

    /**
     * @param rootpath the path of the request
     * @param req the request
     * @return the servlet with its priority, {@link #NO_MATCH} for none
     */
    @Nonnull
    RootServletPriorityMatch getRootServletMatch( @Nonnull String rootpath, @Nonnull HttpServletRequest req );
}

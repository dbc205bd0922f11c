// Stand-in for the platform's class com.inet.http.RootServletPriorityMatch (the maker's platform is not served by any registry).
package com.inet.http;

import javax.annotation.Nullable;

/**
 * The servlet that a RootServletProvider offers for a request at the root path, with its priority.
 */
public class RootServletPriorityMatch {

    private final int priority;

    private final PluginServlet servlet;

    /**
     * @param priority the priority; the match of the highest priority serves the request
     * @param servlet the servlet, null for none
     */
    public RootServletPriorityMatch( int priority, @Nullable PluginServlet servlet ) {
        this.priority = priority;
        this.servlet = servlet;
    }

    /**
     * @return the priority
     */
    public int getPriority() {
        return priority;
    }

    /**
     * @return the servlet, null for none
     */
    @Nullable
    public PluginServlet getServlet() {
        return servlet;
    }
}

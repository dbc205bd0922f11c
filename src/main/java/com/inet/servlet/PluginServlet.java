package com.inet.servlet;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Common interface for servlets that register for a specific path prefix.
 */
public interface PluginServlet
{

    /**
     * Get the path prefix used to register this servlet.
     *
     * @return the path spec
     */
    @Nonnull
    String getPathSpec();

    /**
     * Initialize this servlet.
     *
     * @see javax.servlet.Servlet#init(ServletConfig)
     */
    void init( ServletConfig config ) throws ServletException;

    /**
     * Destroy this servlet.
     *
     * @see javax.servlet.Servlet#destroy()
     */
    void destroy();

    /**
     * Service method for calls where the path-Prefix matches. The servlet can
     * get the relative path via
     * {@link javax.servlet.http.HttpServletRequest#getPathInfo()}.
     *
     * @see javax.servlet.Servlet#service(ServletRequest,ServletResponse)
     */
    void service( ServletRequest req, ServletResponse res ) throws ServletException, IOException;

}

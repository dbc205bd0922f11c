// Stand-in for the platform's interface com.inet.http.PluginServlet (the maker's platform is not served by any registry).
package com.inet.http;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * A servlet that a plugin registers; the web server of the host passes it the requests below its path.
 */
public interface PluginServlet {

    /**
     * @return the path below which the servlet serves the requests, for example "/comparison"
     */
    String getPathSpec();

    /**
     * Called once before the first request.
     *
     * @param config the configuration
     * @throws ServletException if the servlet can not start
     */
    void init( ServletConfig config ) throws ServletException;

    /**
     * Serves a request.
     *
     * @param request the request
     * @param response the response
     * @throws ServletException if the request fails
     * @throws IOException if reading or writing fails
     */
    void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException;

    /**
     * Called when the web server stops.
     */
    void destroy();
}

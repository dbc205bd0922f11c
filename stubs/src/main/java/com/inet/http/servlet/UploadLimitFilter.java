// Stand-in for the platform's class com.inet.http.servlet.UploadLimitFilter (the maker's platform is not served by any registry).
package com.inet.http.servlet;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

/**
 * Holds the request view that the filters of the web server use.
 */
public class UploadLimitFilter {

    /**
     * A request as a filter sees it before the servlet is chosen: its servlet path is the first element of the path,
     * the path below which a plugin servlet serves it, empty at the root.
     */
    public static class PreviewHttpServletRequest extends HttpServletRequestWrapper {

        /**
         * @param request the request
         */
        public PreviewHttpServletRequest( HttpServletRequest request ) {
            super( request );
        }

        @Override
        public String getServletPath() {
            String path = getRequestURI().substring( getContextPath().length() );
            int end = path.indexOf( '/', 1 );
            return end < 0 ? path : path.substring( 0, end );
        }
    }
}

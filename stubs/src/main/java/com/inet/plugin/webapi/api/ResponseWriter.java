// Stand-in for the platform's class com.inet.plugin.webapi.api.ResponseWriter (the maker's platform is not served by any registry).
package com.inet.plugin.webapi.api;

import com.inet.lib.json.Json;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Writes the answers of the web API.
 */
public class ResponseWriter {

    /**
     * Sets the status "not found"; a message can follow.
     *
     * @param response the response
     */
    public static void notFound( HttpServletResponse response ) {
        response.setStatus( HttpServletResponse.SC_NOT_FOUND );
    }

    /**
     * Sets the status "forbidden"; a message can follow.
     *
     * @param response the response
     */
    public static void forbidden( HttpServletResponse response ) {
        response.setStatus( HttpServletResponse.SC_FORBIDDEN );
    }

    /**
     * Writes an object as JSON.
     *
     * @param response the response
     * @param data the object
     * @throws IOException if writing fails
     */
    public static void json( HttpServletResponse response, Object data ) throws IOException {
        response.setContentType( "application/json;charset=UTF-8" );
        response.getWriter().write( new Json().toJson( data ) );
    }

    /**
     * Writes an HTML page with the given content.
     *
     * @param response the response
     * @param html the content of the page body
     * @throws IOException if writing fails
     */
    public static void html( HttpServletResponse response, String html ) throws IOException {
        response.setContentType( "text/html;charset=UTF-8" );
        response.getWriter().write( "<!DOCTYPE html><html><body>" + html + "</body></html>" );
    }
}

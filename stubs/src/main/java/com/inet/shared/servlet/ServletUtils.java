// Stand-in for the platform's class com.inet.shared.servlet.ServletUtils (the maker's platform is not served by any registry).
package com.inet.shared.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Helpers of servlets.
 */
public class ServletUtils {

    private static ServletContext servletContext;

    private ServletUtils() {
    }

    /**
     * @param context the context of the web application
     */
    public static void setServletContext( ServletContext context ) {
        servletContext = context;
    }

    /**
     * @return the context of the web application, null if none was set
     */
    public static ServletContext getServletContext() {
        return servletContext;
    }

    /**
     * @param request the request
     * @param url an absolute URL, or a path on the server as the client sees it
     * @return the absolute URL to redirect to
     */
    public static String createRedirectURL( HttpServletRequest request, String url ) {
        return url.contains( "://" ) ? url : ProxyHttpServletRequest.getHttpServerPort( request ) + (url.startsWith( "/" ) ? "" : "/") + url;
    }

    /**
     * @param request the request
     * @param url an absolute URL, or a path on the server as the client sees it
     * @return the absolute URL to redirect to
     */
    public static String createRedirectURL( jakarta.servlet.http.HttpServletRequest request, String url ) {
        return url.contains( "://" ) ? url : ProxyHttpServletRequest.getHttpServerPort( request ) + (url.startsWith( "/" ) ? "" : "/") + url;
    }

    /**
     * Answers with "not modified" if the client has the content of the given time, else sets the time of the content.
     *
     * @param request the request
     * @param response the response
     * @param lastModified the modification time of the content in milliseconds since 1970
     * @return true if the client's copy is current and nothing more has to be sent
     */
    public static boolean checkLastModified( HttpServletRequest request, HttpServletResponse response, long lastModified ) {
        long since;
        try {
            since = request.getDateHeader( "If-Modified-Since" );
        } catch( IllegalArgumentException e ) {
            since = -1;
        }
        // the header has seconds only
        if( since >= 0 && lastModified / 1000 <= since / 1000 ) {
            response.setStatus( HttpServletResponse.SC_NOT_MODIFIED );
            return true;
        }
        response.setDateHeader( "Last-Modified", lastModified );
        return false;
    }

    /**
     * @param response the response
     * @param fileName the name of the file for the client
     * @param inline true to show the content in the browser, false to download it
     */
    public static void setContentDisposition( HttpServletResponse response, String fileName, boolean inline ) {
        response.setHeader( "Content-Disposition", contentDisposition( fileName, inline ) );
    }

    /**
     * The same for a response of the jakarta servlet API.
     *
     * @param response the response
     * @param fileName the name of the file for the client
     * @param inline true to show the content in the browser, false to download it
     */
    public static void setContentDisposition( jakarta.servlet.http.HttpServletResponse response, String fileName, boolean inline ) {
        response.setHeader( "Content-Disposition", contentDisposition( fileName, inline ) );
    }

    private static String contentDisposition( String fileName, boolean inline ) {
        String encoded = URLEncoder.encode( fileName, StandardCharsets.UTF_8 ).replace( "+", "%20" );
        return (inline ? "inline" : "attachment") + "; filename=\"" + fileName.replaceAll( "[^\\x20-\\x7e]", "_" )
                        + "\"; filename*=UTF-8''" + encoded;
    }

    /**
     * Answers that the requested file does not exist.
     *
     * @param request the request
     * @param response the response
     * @throws IOException if the answer can not be sent
     */
    public static void sendFileNotExist( HttpServletRequest request, HttpServletResponse response ) throws IOException {
        response.sendError( HttpServletResponse.SC_NOT_FOUND, request.getRequestURI() );
    }

    /**
     * Sends a static resource, or "not modified" if the client has it.
     *
     * @param url the resource
     * @param servlet the servlet that serves it, for its content types
     * @param request the request
     * @param response the response
     * @throws IOException if the resource can not be read or sent
     */
    public static void sendStaticContent( URL url, HttpServlet servlet, HttpServletRequest request, HttpServletResponse response ) throws IOException {
        sendStaticContent( url.openConnection(), servlet, request, response );
    }

    /**
     * Sends a static resource, or "not modified" if the client has it.
     *
     * @param connection the connection to the resource
     * @param servlet the servlet that serves it, for its content types
     * @param request the request
     * @param response the response
     * @throws IOException if the resource can not be read or sent
     */
    public static void sendStaticContent( URLConnection connection, HttpServlet servlet, HttpServletRequest request, HttpServletResponse response ) throws IOException {
        long lastModified = connection.getLastModified();
        if( lastModified > 0 && checkLastModified( request, response, lastModified ) ) {
            return;
        }
        if( response.getContentType() == null && servlet != null ) {
            String type = servlet.getServletContext().getMimeType( connection.getURL().getPath() );
            if( type != null ) {
                response.setContentType( type );
            }
        }
        long length = connection.getContentLengthLong();
        if( length >= 0 ) {
            response.setContentLengthLong( length );
        }
        try( InputStream in = connection.getInputStream() ) {
            OutputStream out = response.getOutputStream();
            in.transferTo( out );
            out.flush();
        }
    }
}

// Stand-in for the platform's class com.inet.remote.gui.angular.AngularContentService (the maker's platform is not served by any registry).
// The page template of a module gets its title for {{title}}, the links to the combined style sheets of the web interface
// for {{styles}} and the script tags of its combined scripts for {{scripts}}; all are served below /remotegui.
package com.inet.remote.gui.angular;

import com.inet.file.CombinedFileDescription;
import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.RemoteGuiServerPlugin;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeSet;

/**
 * Serves the pages and the static files of the modules of the web interface.
 */
public class AngularContentService {

    /**
     * Serves a file; the placeholders {{key}} of a text file are replaced with the values of the map.
     *
     * @param request the request
     * @param response the response
     * @param resource the file, null for none
     * @param replacements the values of the placeholders, can be null
     * @param servletPath the path of the servlet that serves the file
     * @param noCache true if the browser must not keep the file
     * @throws IOException if reading or writing fails
     */
    public static void serveStaticContent( HttpServletRequest request, HttpServletResponse response, URL resource,
                                           Map<String, String> replacements, String servletPath, boolean noCache ) throws IOException {
        if( resource == null ) {
            response.sendError( HttpServletResponse.SC_NOT_FOUND );
            return;
        }
        URLConnection connection = resource.openConnection();
        String mimeType = URLConnection.guessContentTypeFromName( resource.getPath() );
        try( InputStream in = connection.getInputStream() ) {
            if( mimeType != null && mimeType.startsWith( "text/" ) && replacements != null && !replacements.isEmpty() ) {
                String text = new String( in.readAllBytes(), StandardCharsets.UTF_8 );
                for( Map.Entry<String, String> entry : replacements.entrySet() ) {
                    text = text.replace( "{{" + entry.getKey() + "}}", entry.getValue() );
                }
                setHeaders( response, connection.getLastModified(), mimeType + "; charset=utf-8", noCache );
                response.getOutputStream().write( text.getBytes( StandardCharsets.UTF_8 ) );
            } else {
                serveStaticContent( request, response, in, connection.getLastModified(),
                                    mimeType == null ? null : mimeType.startsWith( "text/" ) ? mimeType + "; charset=utf-8" : mimeType, noCache );
            }
        }
    }

    /**
     * Serves a file.
     *
     * @param request the request
     * @param response the response
     * @param resource the file, null for none
     * @param servletPath the path of the servlet that serves the file
     * @param noCache true if the browser must not keep the file
     * @throws IOException if reading or writing fails
     */
    public static void serveStaticContent( HttpServletRequest request, HttpServletResponse response, URL resource, String servletPath,
                                           boolean noCache ) throws IOException {
        serveStaticContent( request, response, resource, null, servletPath, noCache );
    }

    /**
     * Serves data; a request whose If-Modified-Since is not older than the data is answered with 304.
     *
     * @param request the request
     * @param response the response
     * @param in the data
     * @param lastModified the time of the last change, 0 if unknown
     * @param mimeType the content type, null or empty to keep the one set
     * @param noCache true if the browser must not keep the data
     * @throws IOException if reading or writing fails
     */
    public static void serveStaticContent( HttpServletRequest request, HttpServletResponse response, InputStream in, long lastModified,
                                           String mimeType, boolean noCache ) throws IOException {
        if( lastModified > 0 && !noCache && request.getDateHeader( "If-Modified-Since" ) >= lastModified / 1000 * 1000 ) {
            response.setStatus( HttpServletResponse.SC_NOT_MODIFIED );
            return;
        }
        setHeaders( response, lastModified, mimeType, noCache );
        in.transferTo( response.getOutputStream() );
    }

    private static void setHeaders( HttpServletResponse response, long lastModified, String mimeType, boolean noCache ) {
        if( mimeType != null && !mimeType.isEmpty() ) {
            response.setContentType( mimeType );
        }
        if( noCache ) {
            response.setHeader( "Cache-Control", "no-cache, no-store" );
        } else if( lastModified > 0 ) {
            response.setDateHeader( "Last-Modified", lastModified );
        }
    }

    /**
     * Answers a request that failed with a page that shows the message of the error.
     *
     * @param request the request
     * @param response the response
     * @param path the requested path below the servlet
     * @param servletPath the path of the servlet
     * @param replacements not used by this stand-in, can be null
     * @param error the error
     * @throws IOException if writing fails
     */
    public static void handleError( HttpServletRequest request, HttpServletResponse response, String path, String servletPath,
                                    Map<String, String> replacements, Throwable error ) throws IOException {
        LogManager.getApplicationLogger().debug( error );
        response.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
        response.setContentType( "text/html; charset=utf-8" );
        response.setHeader( "Cache-Control", "no-cache, no-store" );
        String message = escape( error.getMessage() != null ? error.getMessage() : error.toString() );
        response.getOutputStream().write( ("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + message + "</title></head><body><p>" + message
                        + "</p></body></html>\n").getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * Serves the page of a module from its template.
     *
     * @param request the request
     * @param response the response
     * @param replacements the values of further placeholders {{key}}, can be null
     * @param metaData the template, title and scripts of the page
     * @throws IOException if reading or writing fails
     */
    public static void serveTemplate( HttpServletRequest request, HttpServletResponse response, Map<String, String> replacements,
                                      ModuleMetaData metaData ) throws IOException {
        String base = request.getContextPath() + "/" + RemoteGuiServerPlugin.MODULE + "/";
        TreeSet<String> styleSheets = new TreeSet<>();
        for( CombinedFileDescription file : ServerPluginManager.getInstance().get( CombinedFileDescription.class ) ) {
            if( RemoteGuiServerPlugin.MODULE.equals( file.getModule() ) && file.getFileName().endsWith( ".css" ) ) {
                styleSheets.add( file.getFileName() );
            }
        }
        StringBuilder styles = new StringBuilder();
        for( String styleSheet : styleSheets ) {
            styles.append( "<link rel=\"stylesheet\" href=\"" ).append( escape( base + styleSheet ) ).append( "\">\n" );
        }
        StringBuilder scripts = new StringBuilder();
        for( String script : metaData.getJsPaths() ) {
            // a script that no plugin registered is left out
            if( !RemoteGuiServerPlugin.getCombinedFiles( script ).isEmpty() ) {
                scripts.append( "<script src=\"" ).append( escape( base + script ) ).append( "\"></script>\n" );
            }
        }
        String page;
        try( InputStream in = metaData.getTemplate().openStream() ) {
            page = new String( in.readAllBytes(), StandardCharsets.UTF_8 );
        }
        page = page.replace( "{{title}}", escape( metaData.getName() ) ).replace( "{{styles}}", styles ).replace( "{{scripts}}", scripts );
        if( replacements != null ) {
            for( Map.Entry<String, String> entry : replacements.entrySet() ) {
                page = page.replace( "{{" + entry.getKey() + "}}", entry.getValue() );
            }
        }
        response.setContentType( "text/html; charset=utf-8" );
        response.setHeader( "Cache-Control", "no-cache, no-store" );
        response.getOutputStream().write( page.getBytes( StandardCharsets.UTF_8 ) );
    }

    private static String escape( String text ) {
        return text == null ? "" : text.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" );
    }
}

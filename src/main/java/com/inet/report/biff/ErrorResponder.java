/*
 * Collects the prompt parameters of a request and renders them as a sorted JSON statement, and
 * answers a failed request with an error page. The two-argument sendError gathers request and
 * server properties through ServletSupport and hands them, with the response stream, to the
 * five-argument overload. That overload picks JSON or HTML from the Accept header, builds the page
 * with ErrorPages and writes it. readInt reads back a big-endian int such as OutputBuffer.writeInt
 * writes.
 */
package com.inet.report.biff;

import com.inet.lib.json.Json;
import com.inet.report.ReportHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet helpers for the answers of the report viewer.
 */
public class ErrorResponder {

    /**
     * Returns the prompt values of a request: the parameters whose name starts with "prompt".
     * @param request the request
     * @return the prompt parameters, or null if the request has none
     */
    public static Properties getPromptProperties( HttpServletRequest request ) {
        Properties prompts = null;
        Enumeration<String> names = request.getParameterNames();
        while( names != null && names.hasMoreElements() ) {
            String name = names.nextElement();
            String value = request.getParameter( name );
            // The name check ignores case, so "Prompt0" and "PROMPT0" match; the set is created
            // only at the first match, so a request without prompts returns null rather than an
            // empty set.
            if( value != null && name.toLowerCase( Locale.ROOT ).startsWith( "prompt" ) ) {
                if( prompts == null ) {
                    prompts = new Properties();
                }
                prompts.setProperty( name, value );
            }
        }
        return prompts;
    }

    /**
     * Writes properties as a JavaScript object literal statement, sorted by name.
     * @param properties the properties
     * @return the statement, for example <code>{"prompt0":"5"};</code>
     */
    public static String toJavaScript( Properties properties ) {
        // TreeMap orders names as plain strings, so "prompt10" comes before "prompt2".
        TreeMap<String, String> sorted = new TreeMap<>();
        for( String name : properties.stringPropertyNames() ) {
            sorted.put( name, properties.getProperty( name ) );
        }
        return new Json().toJson( sorted ) + ";";
    }

    /**
     * Answers a request with the error page of an error, see {@link ErrorPages#buildHtmlError(Throwable, Properties)}.
     * @param request the request
     * @param response the response
     * @param error the error
     */
    public static void sendError( HttpServletRequest request, HttpServletResponse response, Throwable error ) {
        Properties params = ServletSupport.getRequestProperties( request );
        ServletSupport.fillServerProperties( request, params );
        try {
            sendError( request, response, error, response.getOutputStream(), params );
        } catch( IOException e ) {
            ReportHelper.printStackTrace( e );
        }
    }

    /**
     * Writes the error page of an error, as HTML or, if the request asks for JSON, as JSON.
     * @param request the request
     * @param response the response
     * @param error the error
     * @param out the stream of the response
     * @param params the request and server properties
     */
    public static void sendError( HttpServletRequest request, HttpServletResponse response, Throwable error,
                                  OutputStream out, Properties params ) {
        String accept = request.getHeader( "Accept" );
        // JSON is chosen only when the client asks for it and does not also accept HTML; a browser
        // Accept list that contains text/html gets the HTML page.
        boolean json = accept != null && accept.contains( "application/json" ) && !accept.contains( "text/html" );
        byte[] page = json ? ErrorPages.buildJsonError( error, params ) : ErrorPages.buildHtmlError( error, params );
        // Once the response is committed, status and headers can no longer change, so the page is
        // then only appended to what was already sent.
        if( !response.isCommitted() ) {
            response.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
            response.setContentType( json ? "application/json; charset=UTF-8" : "text/html; charset=UTF-8" );
        }
        try {
            out.write( page );
            out.flush();
        } catch( IOException e ) {
            ReportHelper.printStackTrace( e );
        }
    }

    /**
     * @param buffer the data
     * @param pos the position of the int
     * @return the int big-endian at the position, as OutputBuffer writes it
     */
    public static int readInt( byte[] buffer, int pos ) {
        // Each byte is masked with 0xFF so that a negative byte does not sign-extend over the
        // higher bits; bytes 00 00 01 02 give 258. pos + 3 must lie inside the array.
        return ( buffer[pos] & 0xFF ) << 24 | ( buffer[pos + 1] & 0xFF ) << 16 | ( buffer[pos + 2] & 0xFF ) << 8
                        | buffer[pos + 3] & 0xFF;
    }
}

/*
 * Chooses whether an answer of the comparison API is an HTML page or JSON data. An explicit
 * "format" parameter decides first, and the Accept header decides only when that parameter is
 * absent.
 */
package com.inet.pdfc.comparisonapi.model;

import jakarta.servlet.http.HttpServletRequest;

/**
 * The format of the answers of the comparison API.
 */
public enum OutputFormat
{
    /** JSON data */
    JSON,
    /** an HTML page */
    HTML;

    /**
     * The format named by the parameter "format" in any case; without it HTML if the client accepts text/html, else
     * JSON.
     *
     * @param request the request
     * @return the format of the answer
     */
    public static OutputFormat fromRequest( HttpServletRequest request )
    {
        String format = request.getParameter( "format" );
        if( format != null )
        {
            // Any value other than "html", e.g. "xml", falls back to JSON rather than failing.
            return "html".equalsIgnoreCase( format ) ? HTML : JSON;
        }
        String accept = request.getHeader( "Accept" );
        return accept != null && accept.contains( "text/html" ) ? HTML : JSON;
    }
}

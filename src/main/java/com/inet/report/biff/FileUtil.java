/*
 * Static helpers for URL and markup text: decode forwards to decodeParameter with UTF-8 and no
 * Base64, and decodeParameter URL-decodes and can then Base64-decode the result. encodeXml
 * replaces the five markup characters with entities, and getRedirectUrl carries the query string
 * of a request over to a redirect target.
 */
package com.inet.report.biff;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

/**
 * Decodes parameters and paths of URLs and escapes text for XML and HTML.
 */
public class FileUtil {

    /**
     * Decodes a URL encoded text as UTF-8.
     *
     * @param text the encoded text
     * @return the decoded text
     */
    public static String decode( String text ) {
        // A null text gives null, and text that cannot be decoded comes back unchanged.
        return decodeParameter( text, null, false );
    }

    /**
     * Decodes a URL encoded parameter or path.
     *
     * @param text the encoded text
     * @param encoding the encoding of the bytes, null for UTF-8
     * @param base64 true if the decoded text is Base64 data of the bytes
     * @return the decoded text, or the text itself if it cannot be decoded
     */
    public static String decodeParameter( String text, String encoding, boolean base64 ) {
        if( text == null ) {
            return null;
        }
        String charset = encoding != null ? encoding : StandardCharsets.UTF_8.name();
        // An unknown encoding name, a malformed percent escape or invalid Base64 data all end in
        // the catch, which returns the input untouched instead of failing.
        try {
            String decoded = URLDecoder.decode( text, charset );
            if( base64 ) {
                // The Base64 bytes are read as text in the same charset that the URL decoding
                // used.
                decoded = new String( Base64.getMimeDecoder().decode( decoded ), charset );
            }
            return decoded;
        } catch( UnsupportedEncodingException | IllegalArgumentException e ) {
            return text;
        }
    }

    /**
     * Escapes the chars that have a meaning in XML and HTML.
     *
     * @param value the text
     * @return the escaped text
     */
    public static String encodeXml( String value ) {
        if( value == null ) {
            return null;
        }
        // The 16 spare chars leave room for a few entities before the builder has to grow.
        StringBuilder result = new StringBuilder( value.length() + 16 );
        for( int i = 0; i < value.length(); i++ ) {
            char c = value.charAt( i );
            switch( c ) {
                case '&': result.append( "&amp;" ); break;
                case '<': result.append( "&lt;" ); break;
                case '>': result.append( "&gt;" ); break;
                case '"': result.append( "&quot;" ); break;
                case '\'': result.append( "&#39;" ); break;
                default: result.append( c );
            }
        }
        return result.toString();
    }

    /**
     * Returns the URL to redirect a request to: the location with the query string of the request, so that the
     * parameters of the request are kept.
     *
     * @param request the request
     * @param location the absolute URL to redirect to
     * @return the URL for the redirect
     */
    public static String getRedirectUrl( HttpServletRequest request, String location ) {
        String query = request.getQueryString();
        // A location that already has a query is returned as it is, and the query of the request
        // is dropped; otherwise "/viewer" with query "a=1" becomes "/viewer?a=1".
        if( query == null || query.isEmpty() || location.indexOf( '?' ) >= 0 ) {
            return location;
        }
        return location + '?' + query;
    }
}

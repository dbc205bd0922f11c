/*
 * Collects the parameters and uploaded files of one servlet request when it is constructed. For a
 * multipart POST the parts are read first: uploads become SourceStream entries and the other parts
 * become parameters. The ordinary request parameters are then merged in, with lowercased keys and
 * multiple values joined by ';', and any clash with an existing key is rejected. Callers read the
 * results through getParameter, which URL-decodes, or through the raw map and file list.
 */
package com.inet.pdfc.comparisonapi.server;

import com.inet.pdfc.comparisonapi.ComparisonAPIPlugin;
import com.inet.pdfc.comparisonapi.model.SourceStream;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.function.Function;

import javax.annotation.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.Part;

/**
 * Reads the parameters from a request.
 *
 * This class parses a httpRequest. All parameters are stored as string with lower case keys and
 * uploaded files are stored as SourceStream. Multiple values of one request parameter are joined with ';'.
 */

public class RequestParameterParser
{

    private ArrayList<SourceStream> files = new ArrayList<>();

    /**
     * Maps a lowercased key to its raw, not yet URL-decoded value; both parsing passes write here.
     */
    private HashMap<String, String> parameters = new HashMap<>();

    private HttpServletRequest request;

    @SuppressFBWarnings( value = "SERVLET_CONTENT_TYPE", justification = "If a user maliciously modifies the Content-Type, the request will fail due to missing information." )
    public RequestParameterParser( HttpServletRequest httpServletRequest ) throws IllegalArgumentException
    {
        this.request = httpServletRequest;

        String contentType = httpServletRequest.getContentType();
        String method = httpServletRequest.getMethod();
        // The method is compared case-insensitively, and a multipart GET is not read as parts.
        if( contentType != null && contentType.contains( "multipart" ) && method != null
                && "post".equals( method.toLowerCase() ) )
        {
            parseMultipart();
        }
        // Runs after the multipart pass, so a request parameter whose lowercased name equals a
        // part's name makes the constructor throw IllegalArgumentException.
        parseParameters();
    }

    public List<SourceStream> getFiles()
    {
        return files;
    }

    @Nullable
    public String getParameter( String key )
    {
        // Keys are lowercased on lookup just as on storage, so getParameter("Mode") finds a stored
        // "mode".
        String value = parameters.get( key.toLowerCase() );
        if( value != null && !value.isEmpty() )
        {
            try
            {
                // For example "a%20b+c" becomes "a b c"; if decoding fails, e.g. on a malformed
                // escape, the raw value is returned instead.
                return URLDecoder.decode( value, "UTF-8" );
            }
            catch( Exception e )
            {
                return value;
            }
        }
        return value;
    }

    private void parseParameters() throws IllegalArgumentException
    {
        Map<String, String[]> requestParameterMap = request.getParameterMap();
        for( Map.Entry<String, String[]> row : requestParameterMap.entrySet() )
        {
            String key = row.getKey();
            // Two names that differ only in case, such as "Page" and "page", collide here and
            // abort parsing.
            if( parameters.containsKey( key.toLowerCase() ) )
            {
                throw new IllegalArgumentException(
                        ComparisonAPIPlugin.MSG.getMsg( "error.doubleParameter", key ) );
            }

            String value = "";
            if( row.getValue() != null )
            {
                for( String param : row.getValue() )
                {
                    // Values ["a", "b"] build ";a;b", and the leading separator is cut below to
                    // give "a;b".
                    value += ";" + param;
                }
            }
            else
            {
                value += request.getParameter( key );
            }
            // An empty value array leaves the empty string, which substring(0) keeps unchanged.
            parameters.put( key.toLowerCase(), value.substring( value.isEmpty() ? 0 : 1 ) );
        }
    }

    private String readFirstLine( InputStream value )
    {
        String text = "";
        Scanner scanner = null;
        try
        {
            scanner = new Scanner( value, StandardCharsets.UTF_8.name() );
            if( scanner.hasNextLine() )
            {
                text += scanner.nextLine();
            }
        }
        finally
        {
            scanner.close();
        }
        return text;
    }

    private void parseMultipart()
    {
        try
        {
            Collection<Part> all_parts = request.getParts();
            if( all_parts == null )
            {
                return;
            }
            Function<String, String> nullToEmptyPart = ( String value ) -> value == null ? "" : value;
            for( Part part : all_parts )
            {
                InputStream value = part.getInputStream();

                String key = nullToEmptyPart.apply( part.getName() );
                String fileName = nullToEmptyPart.apply( part.getSubmittedFileName() );
                // A part counts as an upload if it has a file name or any content type; a plain
                // form field has neither and is read as text.
                if( fileName.length() > 0 || part.getContentType() != null )
                {
                    byte[] bytes = value.readAllBytes();
                    value.close();
                    if( bytes.length == 0 )
                    {
                        // stream without bytes are parameters.
                        parameters.put( key.toLowerCase(), "" );
                        continue;
                    }

                    ComparisonAPIPlugin.LOGGER.debug("Receive POST '" + fileName + "' for '" + key + "' with content-type = " +
                             part.getHeader( "Content-Type" ) + " data-lenght = " + bytes.length );
                    // The content-type header and the current time are stored with the bytes, and
                    // the whole part is held in memory.
                    files.add( new SourceStream( key, fileName, bytes, System.currentTimeMillis(), part.getHeader( "Content-Type" ) ) );
                    continue;
                }
                // Only the first line of a text part is kept, read as UTF-8.
                parameters.put( key.toLowerCase(), readFirstLine( value ) );
            }
        }
        catch( IOException | ServletException e )
        {
            // Failures are only logged, so the constructor still goes on to parse the ordinary
            // parameters, keeping any parts read before the failure.
            ComparisonAPIPlugin.LOGGER.error( e );
        }
    }

    /**
     * Returns the live map with raw values, unlike getParameter, which decodes them.
     */
    public HashMap<String, String> getParameters()
    {
        return parameters;
    }

    @Override
    public String toString()
    {
        StringBuilder text = new StringBuilder( "Parameters: " );
        for( String key : parameters.keySet() )
        {
            text.append( key ).append( ":" ).append( parameters.get( key ) ).append( "," );
        }
        return "ParseRequestMultiPart{" +
                text +
                '}';
    }

}

/*
 * Routes HTTP requests to JSON RPC commands supplied by plugins, choosing each command by the
 * first segment of the request's path info. init fills a static table of commands from the plugin
 * manager's extensions. processRequest then extracts the command name, unwraps an optional gzip
 * body, detects the request encoding and hands a reader and a matching writer to the command.
 * Failures reach the client as a one-entry JSON error written by writeError, except access errors,
 * which go to the error page handler.
 */
package com.inet.report.jsonrpc;

import com.inet.lib.json.DecodingReader;
import com.inet.lib.json.EncodingWriter;
import com.inet.lib.layout2.TextUtils;
import com.inet.plugin.PluginManager;
import com.inet.report.ReportHelper;
import com.inet.report.permission.AccessCheckedReport;
import com.inet.report.permission.AccessDeniedException;
import com.inet.report.permission.ErrorPageHandler;
import com.inet.report.servletbase.AbstractProxyServlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PushbackReader;
import java.io.Writer;
import java.util.Hashtable;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import javax.annotation.Nonnull;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A small JSON RPC 2.0 implementation to be used in cooperation with a {@link JsonRpcHandler}.
 */
public class JsonRpcServlet extends AbstractProxyServlet
{

    /**
     * Static, so it is shared by every instance of this servlet; keyed by getCommand(), so a later
     * extension with the same name replaces an earlier one.
     */
    private static final Hashtable<String, JsonRpcCommand> commands = new Hashtable<String, JsonRpcCommand>();

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServletConfig config ) throws ServletException
    {
        super.init( config );

        try
        {
            for( JsonRpcCommand command : PluginManager.getInstance().getExtensions( JsonRpcCommand.class ) )
            {
                commands.put( command.getCommand(), command );
            }
        }
        catch( Throwable e )
        {
            // A failure while loading extensions is only logged; commands registered before the
            // failure stay available and init still completes.
            ReportHelper.error( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getPathSpec()
    {
        return "/jsonrpc";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void processRequest( HttpServletRequest request, HttpServletResponse response )
        throws ServletException, IOException
    {
        try
        {
            String url = request.getPathInfo();
            // A null path or a bare "/" carries no command name.
            if( url == null || url.length() <= 1 )
            {
                writeError( response, "Invalid Json RPC Url: " + url );
                return;
            }

            // The command name runs from after the leading slash to the next slash or to the end,
            // so "/render/x" and "/render" both give "render".
            int endCommand = url.indexOf( '/', 1 );
            if( endCommand < 0 )
            {
                endCommand = url.length();
            }
            String command = url.substring( 1, endCommand );

            InputStream inputStream = request.getInputStream();
            String contentEncoding = request.getHeader( "Content-Encoding" );
            if( contentEncoding != null && contentEncoding.equalsIgnoreCase( "gzip" ) )
            {
                inputStream = new GZIPInputStream( inputStream );
            }
            // detect encoding
            DecodingReader decoder = new DecodingReader( inputStream );
            // the reader knows the format of the request after its first char
            PushbackReader input = new PushbackReader( decoder );
            // Reading one char lets the DecodingReader detect the request format so that
            // isPassThrough below is meaningful; the char is pushed back so the command still
            // reads the whole body, and at end of stream (-1) nothing is pushed back.
            int first = input.read();
            if( first >= 0 )
            {
                input.unread( first );
            }
            // find the JSON handler
            JsonRpcCommand jsonCommand = commands.get( command );
            if( jsonCommand != null )
            {
                response.setContentType( "application/clearreport-json" );
                ServletOutputStream outputStream = response.getOutputStream();
                Writer output;
                // The response uses the same form as the request: plain UTF-8 when the decoder
                // passed the input through unchanged, otherwise EncodingWriter.
                if( decoder.isPassThrough() )
                {
                    output = new OutputStreamWriter( outputStream, TextUtils.UTF8 );
                }
                else
                {
                    output = new EncodingWriter( outputStream );
                }
                jsonCommand.handle( request, input, output );
                // Closing flushes the writer and ends the response body.
                output.close();
            }
            else
            {
                writeError( response, "The command cannot be found: " + command );
            }
        }
        catch( AccessCheckedReport | AccessDeniedException e )
        {
            // Access errors are shown as an error page instead of a JSON error object.
            new ErrorPageHandler().handle( request, response, e );
        }
        catch( Throwable e )
        {
            // Any other throwable, including those thrown by the command itself, is logged and its
            // toString text is sent to the client.
            ReportHelper.error( e );
            writeError( response, "Exception occurred during handling the request on the server: " + e.toString() );
        }
    }

    private static void writeError( HttpServletResponse response, String errorText ) throws IOException
    {
        response.setContentType( "application/clearreport-json" );
        ServletOutputStream outputStream = response.getOutputStream();
        Writer output = new OutputStreamWriter( outputStream, TextUtils.UTF8 );
        // The error is a map with the single key "error", so the client always finds the message
        // under that name.
        Properties error = new Properties();
        error.put( "error", errorText );
        JsonRpcCommand.json.toJson( error, output );
        output.close();
    }

}

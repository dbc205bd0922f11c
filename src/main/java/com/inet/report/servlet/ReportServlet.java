package com.inet.report.servlet;

import com.inet.report.CachedReportSource;
import com.inet.report.ReportEnvironment;
import com.inet.report.ReportException;
import com.inet.report.ReportParameters;
import com.inet.report.biff.ErrorResponder;
import com.inet.report.biff.HtmlViewer;
import com.inet.report.biff.PageServer;
import com.inet.report.biff.ServletSupport;
import com.inet.report.error.Messages;
import com.inet.servlet.PluginServlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlets shows and serves reports
 *
 */
public class ReportServlet extends HttpServlet implements PluginServlet
{

    @Nonnull
    private final String pathSpec;

    /**
     * creates a new servlet that handles the given pathSpec
     * 
     * @param pathSpec the pathspec
     */
    public ReportServlet( @Nonnull String pathSpec )
    {
        this.pathSpec = pathSpec;
    }

    /**
     * {@inheritDoc}
     */ 
    @Override
    @Nonnull
    public String getPathSpec()
    {
        return pathSpec;
    }

    /**
     * {@inheritDoc}
     */ 
    @Override
    public void init( javax.servlet.ServletConfig config ) throws javax.servlet.ServletException
    {
        super.init( config );
        // Configuration is read once per servlet instance, after the container has initialized it.
        ServletSupport.initConfiguration( config );
    }

    /**
     * {@inheritDoc}
     */ 
    @Override
    protected void service( final HttpServletRequest request, final HttpServletResponse response ) throws ServletException, IOException
    {
        // This runs first so the messages for this request are chosen before any later step uses
        // them.
        Messages.initRequest( request ); // load the correct localized messages

        Properties properties = ServletSupport.getRequestProperties( request );
        ReportParameters.normalize( properties );

        ServletSupport.fillServerProperties( request, properties );

        // a request that names a report gets the report, rendered in its export format
        if( properties.getProperty( "report" ) != null )
        {
            serveReport( request, response, properties );
            return;
        }
        
        // report name is the servlet path plus path 
        String pathInfo = request.getPathInfo();
        // The report name always gets at least this "/", so the substring below never fails on an
        // empty string.
        if( pathInfo == null )
        {
            pathInfo = "/";
        }
        // For example, servlet path "/reports" and path info "/a.rpt" give "/reports/a.rpt",
        // stored as "reports/a.rpt".
        String report = request.getServletPath() + pathInfo;
        properties.put( "report", report.substring( 1 ) );
        
        PageServer.servePage( this, request, response, properties );
    }

    /**
     * Renders the report of a request with the engine, through the report cache, in the export format of the request
     * (export_fmt or init) or the default export format, and writes it to the response.
     *
     * @param request the request
     * @param response the response
     * @param properties the properties of the request with the report URL
     * @throws IOException if writing fails
     */
    private void serveReport( HttpServletRequest request, HttpServletResponse response, Properties properties ) throws IOException
    {
        try
        {
            ReportEnvironment.applyExportFormat( properties );
            String format = properties.getProperty( "export_fmt" );
            // the HTML and SVG exports are named files (the HTML viewer's page, N.html, N-M.png, N.svg): the request
            // gets the one it names as page, by default the HTML viewer's page (it asks for the pages) or the first SVG
            String file = "report." + format;
            boolean files = ( format.startsWith( "htm" ) || format.startsWith( "svg" ) ) && !format.endsWith( ".zip" );
            if( files )
            {
                properties.setProperty( "file", file );
            }
            CachedReportSource source = new CachedReportSource( properties, null, request );
            int count = source.getExportChunkCount( properties );
            if( count < 0 )
            {
                throw new ReportException( "The report " + properties.getProperty( "report" ) + " can not be rendered.", 0 );
            }
            response.setContentType( properties.getProperty( "content" ) );
            OutputStream out = files ? new ByteArrayOutputStream() : response.getOutputStream();
            for( int i = 0; i < count; i++ )
            {
                byte[] chunk = source.getNextExportChunk();
                if( chunk != null )
                {
                    out.write( chunk );
                }
            }
            if( files )
            {
                String page = properties.getProperty( "page", format.startsWith( "svg" ) ? "1.svg" : file );
                byte[] data = HtmlViewer.readStringsAndBytes( ( (ByteArrayOutputStream)out ).toByteArray() ).get( page );
                if( data == null )
                {
                    response.sendError( HttpServletResponse.SC_NOT_FOUND );
                    return;
                }
                out = response.getOutputStream();
                out.write( data );
            }
            out.flush();
        }
        catch( Exception e )
        {
            ErrorResponder.sendError( request, response, e );
        }
    }
}

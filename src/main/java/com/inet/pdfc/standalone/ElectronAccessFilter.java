/*
 * Gates every request to the standalone server. An empty servlet path is redirected to "public"
 * under the request URL. Any other request goes down the chain only if its User-Agent contains
 * "Electron" or the process is not in production. Everything else gets status 403 with no body
 * written.
 */
package com.inet.pdfc.standalone;

import com.inet.http.servlet.UploadLimitFilter;
import com.inet.shared.utils.ProductionEnvironmentCheck;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Filter to deny request from Browser to standalone-servlet
 */
public class ElectronAccessFilter implements Filter {

    @Override
    public void init( FilterConfig filterConfig ) {
        // not needed in this case
    }

    @Override
    public void destroy() {
        // not needed in this case
    }

    /**
     * Send a forbidden repose, if the user is using a browser
     */
    @Override
    @SuppressFBWarnings( value = "UNVALIDATED_REDIRECT", justification = "no user input posible" )
    public void doFilter( ServletRequest request, ServletResponse response, FilterChain chain ) throws IOException, ServletException {

        HttpServletRequest httpRequest = new UploadLimitFilter.PreviewHttpServletRequest( (HttpServletRequest)request );

        // if no default servlet was given, redirect to default servlet
        if( httpRequest.getServletPath().replaceAll( "/", "" ).isBlank() ) {
            ( (HttpServletResponse)response ).sendRedirect( httpRequest.getRequestURL().toString() + "public" );
            // cancel further proccessing
            return;
        }

        String rawUserAgent = httpRequest.getHeader( "User-Agent" );

        // A request with no User-Agent header counts as a browser in production and is refused.
        // Outside production every client passes.
        if( ( rawUserAgent != null && rawUserAgent.contains( "Electron" ) ) || !ProductionEnvironmentCheck.inProduction() ) {
            // cary one with regular procedure
            chain.doFilter( request, response );
        }
        // otherwise user-agent is a normal browser
        else {
            ( (HttpServletResponse)response ).setStatus( HttpServletResponse.SC_FORBIDDEN );
        }
    }
}

package com.inet.viewer;

import java.applet.Applet;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Wrapper around a viewer listener that can additionally open urls, e.g. to send error reports.
 */
public class ErrorReportSender implements ViewerListener
{

    /** The delegate client listener */
    private final ViewerListener delegate;

    /** The applet used to show documents */
    private final Applet applet;

    /**
     * Creates a new instance.
     * 
     * @param delegate the delegate to use
     * @param applet the applet
     */
    ErrorReportSender( ViewerListener delegate, Applet applet )
    {
        // Every listener callback below is forwarded unchanged to this delegate; only openUrl adds
        // behaviour.
        this.delegate = delegate;
        this.applet = applet;
    }

    /**
     * {@inheritDoc}
     */
    public void onExportRequested( ReportViewer2 environment )
    {
        delegate.onExportRequested( environment );
    }

    /**
     * {@inheritDoc}
     */
    public void onRefreshRequested( ReportViewer2 environment )
    {
        delegate.onRefreshRequested( environment );
    }

    /**
     * {@inheritDoc}
     */
    public void onError( Throwable throwable, Object environment )
    {
        delegate.onError( throwable, environment );
    }

    /**
     * {@inheritDoc}
     */
    public void onViewerReady()
    {
        delegate.onViewerReady();
    }

    /**
     * {@inheritDoc}
     */
    public void onEvent( ReportViewer2 viewer, String event, boolean execute )
    {
        delegate.onEvent( viewer, event, execute );
    }

    /**
     * Open a url built from the base url and the given parameters.
     * 
     * @param baseUrl base url to call
     * @param parameters parameters (interpreted as GET request parameters)
     * @throws MalformedURLException eventually
     */
    public void openUrl( String baseUrl, Properties parameters ) throws MalformedURLException
    {
        // Builds baseUrl?key=value&... where keys are appended as given and so must already be
        // URL-safe, while values are UTF-8 URL-encoded.
        StringBuilder paramBuilder = new StringBuilder();
        paramBuilder.append( baseUrl );
        if( parameters != null && parameters.size() > 0 )
        {
            paramBuilder.append( '?' );
            // This removes the entry from the caller's Properties. The stack trace is held back
            // and appended last, so the length cap below cuts it before any other parameter.
            String stacktrace = (String)parameters.remove( "stacktrace" ); //$NON-NLS-1$
            Enumeration<?> enu = parameters.keys();
            boolean first = true;
            while( enu.hasMoreElements() )
            {
                if( first )
                {
                    first = false;
                }
                else
                {
                    paramBuilder.append( '&' );
                }
                String key = (String)enu.nextElement();
                paramBuilder.append( key );
                paramBuilder.append( '=' );
                try
                {
                    // UTF-8 is a charset every JVM must support, so the ignored exception cannot
                    // occur here.
                    paramBuilder.append( URLEncoder.encode( parameters.getProperty( key ), "UTF-8" ) ); //$NON-NLS-1$
                }
                catch( UnsupportedEncodingException e )
                {
                    // ignore this
                }
            }
            if( stacktrace != null )
            {
                paramBuilder.append( "&stacktrace=" ); //$NON-NLS-1$
                try
                {
                    paramBuilder.append( URLEncoder.encode( stacktrace, "UTF-8" ) ); //$NON-NLS-1$
                }
                catch( UnsupportedEncodingException e )
                {
                    // ignore this
                }
            }
        }
        // The cap includes the base url. If the cut leaves a '%' in one of the last two positions,
        // the partial escape is dropped: with 2048 chars and '%' at index 2046, the length becomes
        // 2046.
        if( paramBuilder.length() > 2048 )
        {
            paramBuilder.setLength( 2048 ); // make sure that URL has a reasonable maximum length
            int pc = paramBuilder.lastIndexOf( "%" ); //$NON-NLS-1$
            if( pc > paramBuilder.length() - 3 ) // ensure that the escaped value is not truncated
            {
                paramBuilder.setLength( pc );
            }
        }
        openUrl( paramBuilder.toString() );
    }

    /**
     * Open the given url with default action.
     * 
     * @param url the url to open
     * @throws MalformedURLException eventually
     */
    private void openUrl( String url ) throws MalformedURLException
    {
        try
        {
            // A false return, an invalid URI or any Throwable such as missing desktop classes all
            // fall through to the applet below.
            if( Log2.invokeDesktop( "browse", new URI( url ) ) )
            {
                return;
            }
        }
        catch( Throwable e )
        {
            // ignore e.g. NoClassDefFoundError
            Log2.debug( "java.awt.Desktop not available. Attempting showDocument." );
        }
        // A MalformedURLException from here reaches the caller of openUrl.
        applet.getAppletContext().showDocument( new URL( url ), "_blank" );
    }

    /**
     * Gets the delegate instance
     * 
     * @return the delegate
     */
    public ViewerListener getDelegate()
    {
        return delegate;
    }

    /**
     * {@inheritDoc}
     */
    public boolean promptUser( Parameter[] data, ReportDocument reportDocument )
    {
        return delegate.promptUser( data, reportDocument );
    }

}

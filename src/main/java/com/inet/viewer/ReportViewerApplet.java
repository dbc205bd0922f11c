package com.inet.viewer;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Label;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Applet to integrate the report viewer in a browser.<br>
 * <br>
 * <b>parameters:</b><br>
 * ReportName: Specifying the name of the report you need to view<br>
 * HasToolBar: visibility of the toolbar, (true|false).<br>
 * HasStatusBar: visibility of the status bar, (true|false). <br>
 * HasRefreshButton: visibility of the refresh button, (true|false).<br>
 * HasTextSearchControls: visibility of the Text search button (binoculars), (true|false).<br>
 * HasZoomControl: visibility of the zoom buttons, (true|false).<br>
 * PromptOnRefresh: set prompts to be ask again on the refresh button press, (true|false).<br>
 * HasExportButton: visibility of the export button, (true|false).<br>
 * HasGroupTree: visibility of the grouprRee, (true|false).<br>
 *
 */
public class ReportViewerApplet extends Applet
{
    /**
     * Field initializers run before the constructor body, so the constructor can already test
     * this. The check also switches the look and feel.
     */
    private final boolean javaVersionOk = isJavaVersionOk();

    private ViewerContainer reportViewer;

    private transient RemoteReportData reportSession;

    /**
     * create a new applet
     *
     * @throws Exception exception
     */
    public ReportViewerApplet() throws Exception
    {
        // The viewer is built in the constructor, before init. On an old VM only an error label is
        // added and reportViewer stays null.
        if( javaVersionOk )
        {
            reportViewer = createViewer( null );
        }
        else
        {
            showJavaVersionError();
        }
    }

    /**
     * @param listener listener
     * @return a viewer with surrounding container to create the viewer
     * @throws Exception Exception
     */
    private final ViewerContainer createViewer( ViewerListener listener ) throws Exception
    {
        try
        {
            // The container class is loaded by name and needs a no-argument constructor that is
            // accessible from here.
            Class<?> containerClass = Class.forName( "com.inet.k.ae" );
            ViewerContainer container = (ViewerContainer)containerClass.getDeclaredConstructor().newInstance();
            if( listener != null )
            {
                container.setViewerEventListener( listener );
            }
            return container;
        }
        catch( InvocationTargetException e )
        {
            // Only exceptions thrown by the constructor itself are logged before being rethrown;
            // other reflection errors propagate unlogged.
            if( e.getTargetException() != null )
            {
                Log2.printStackTrace( e.getTargetException() );
            }
            throw e;
        }
    }

    /**
     * displays an error message-
     *
     * @throws Exception Exception
     */
    private final void showJavaVersionError() throws Exception
    {
        // add a Label
        String msg = "Java VM 1.4 or higher is required to run this report viewer.";
        System.out.println( msg );
        super.add( new Label( msg ) );
    }

    /**
     * initialize the applet
     */
    @Override
    public void init()
    {
        // This checks the version again, which sets the look and feel a second time. Nothing is
        // configured on an old VM.
        if( !isJavaVersionOk() )
        {
            return;
        }
        applyParameters();

    }

    private void applyParameters()
    {
        setLayout( new BorderLayout() );
        DialogHelper.addBorderedDialog( this, reportViewer );
        // Every switch below acts only on a literal "false", ignoring case; an absent parameter
        // keeps the default.
        if( "false".equalsIgnoreCase( getParameter( "HasLoggingEnabled" ) ) )
        {
            ReportViewer.setLogStream( (PrintStream)null );
        }
        // reportViewer must be a ReportViewer here, or the cast fails.
        ReportViewer viewer = (ReportViewer)reportViewer;

        reportSession = new RemoteReportData( getParameter( "ReportName" ) );
        // check if the toolbar must be shown
        if( "false".equalsIgnoreCase( getParameter( "HasToolBar" ) ) )
        {
            reportViewer.getViewerState().setVisible( false );
        }
        // check if the statusbar must be shown
        if( "false".equalsIgnoreCase( getParameter( "HasStatusBar" ) ) )
        {
            reportViewer.setHasStatusBar( false );
        }
        // check if the refresh button must be shown
        if( "false".equalsIgnoreCase( getParameter( "HasRefreshButton" ) ) )
        {
            // Besides hiding the button, the action with the matching command id is disabled too.
            reportViewer.getViewerState().setButtonVisible( 6, false );
            ( (ReportViewer)viewer ).getActions().getActionById( 16 ).setEnabled( false );
        }
        // check if the print button must be shown
        if( "false".equalsIgnoreCase( getParameter( "HasPrintButton" ) ) )
        {
            reportViewer.getViewerState().setButtonVisible( 5, false );
            ( (ReportViewer)viewer ).getActions().getActionById( 13 ).setEnabled( false );
        }
        // check if the text search button must be shown
        if( "false".equalsIgnoreCase( getParameter( "HasTextSearchControls" ) ) )
        {
            reportViewer.getViewerState().setButtonVisible( 8, false );
            ( (ReportViewer)viewer ).getActions().getActionById( 15 ).setEnabled( false );
        }
        // check if the zoom controls must be shown
        if( "false".equalsIgnoreCase( getParameter( "HasZoomControl" ) ) )
        {
            reportViewer.getViewerState().setButtonVisible( 3, false );
            ( (ReportViewer)viewer ).getActions().getActionById( 7 ).setEnabled( false );
            ( (ReportViewer)viewer ).getActions().getActionById( 8 ).setEnabled( false );
        }
        // check if Prompts should be ask on refresh
        if( "false".equalsIgnoreCase( getParameter( "PromptOnRefresh" ) ) || "0".equals( getParameter( "PromptOnRefresh" ) ) )
        {
            // "false" or "0" turns prompting off and "true" or "1" turns it on; any other value
            // leaves the session default unchanged.
            reportSession.setPromptOnRefresh( false );
        }
        if( "true".equalsIgnoreCase( getParameter( "PromptOnRefresh" ) ) || "1".equals( getParameter( "PromptOnRefresh" ) ) )
        {
            reportSession.setPromptOnRefresh( true );
        }
        // check if the export button must be shown
        if( "false".equalsIgnoreCase( getParameter( "HasExportButton" ) ) )
        {
            reportViewer.getViewerState().setButtonVisible( 7, false );
            ( (ReportViewer)viewer ).getActions().getActionById( 14 ).setEnabled( false );
        }
        // check if the grouptree must be shown
        if( "false".equalsIgnoreCase( getParameter( "HasGroupTree" ) ) )
        {
            reportViewer.setHasGroupTree( false );
        }
        // add the cookie to the session
        reportSession.setCookie( getParameter( "Cookie" ) );

        // The viewer is created only after all session options, including the cookie, are set.
        ReportViewer2 viewer2 = reportViewer.createViewer( reportSession );
        String arg = getParameter( "AutoRefresh" );
        // An absent value or "0" skips this. Otherwise the value is parsed as an integer and
        // passed to setGroupLevel, so "2" sets group level 2; a non-numeric value is only logged.
        if( arg != null && !"0".equals( arg ) )
        {
            try
            {
                viewer2.setGroupLevel( Integer.valueOf( arg ) );
            }
            catch( NumberFormatException e )
            {
                Log2.error( "when parsing autorefresh value: " + e.toString() );
            }
        }
        arg = getParameter( "DefaultZoom" );
        if( arg != null )
        {
            try
            {
                // The value is parsed as a float, e.g. "1.5". An unparsable value is only logged
                // and the default zoom stays.
                viewer2.setZoomFactor( Float.valueOf( arg ) );
            }
            catch( NumberFormatException e )
            {
                Log2.error( "when parsing defaultzoom value: " + e.toString() );
            }
        }
        try
        {
            Container currentParent = this.getParent();
            // Every Frame among the ancestors gets the icon, not only the nearest one. Any failure
            // is ignored so it cannot stop initialization.
            while( currentParent != null )
            {
                if( currentParent instanceof Frame )
                {
                    ( (Frame)currentParent ).setIconImage( Log2.getImageIcon( "cc_16.gif" ).getImage() );
                }
                currentParent = currentParent.getParent();
            }
        }
        catch( Throwable e )
        {
            // ignore
        }
    }

    /**
     * Checks whether a Version is Java 1.4 or greater
     *
     * @return true if Java Version is greater than 1.4
     */
    boolean isJavaVersionOk()
    {
        try
        {
            // switching application look and feel... don't be scared..
            setSystemLookAndFeel();

            // This is a lexicographic string comparison: "1.8.0_201" and "11.0.2" pass, "1.3.1"
            // fails. A missing property throws and counts as not OK.
            return System.getProperty( "java.version" ).compareTo( "1.4" ) >= 0;
        }
        catch( Throwable t )
        {
            // ignore
            return false;
        }
    }

    /**
     * switches look and feel
     */
    private void setSystemLookAndFeel()
    {
        try
        {
            UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
        }
        catch( Exception e )
        {
            System.out.println( "problem setting System L&F" );
            Log2.printStackTrace( e );
        }
        new JPanel(); // creates a Swing component once after setting the look and feel
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void destroy()
    {
        super.destroy();
        // Both are null-checked because an old VM leaves reportViewer null and a skipped init
        // leaves reportSession null. ReportExceptions are ignored so the session is still stopped
        // after a failed close.
        if( reportViewer != null )
        {
            try
            {
                reportViewer.closeAllViewers();
            }
            catch( ReportException e )
            {
                // ignore
            }
        }
        if( reportSession != null )
        {
            try
            {
                reportSession.stop();
            }
            catch( ReportException e )
            {
                // ignore
            }
        }
    }
}

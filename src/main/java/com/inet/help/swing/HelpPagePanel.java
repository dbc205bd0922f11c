/*
 * Shows help page HTML in a BaseEditor and routes activated hyperlinks to
 * HelpWindowCtrl.selectedLinkOnPage. setCurrentPage points the editor base at a URL whose stream
 * handler fetches page resources through HelpAdminBackdoor. For pages longer than
 * LONG_LOADING_CONTENT_SIZE characters it also shows a progress dialog. It then registers a load
 * listener that scrolls via scrollToElement and closes the dialog once the text is loaded. The
 * monitor and listener fields belong to the page currently loading and are replaced on each
 * setCurrentPage call.
 */
package com.inet.help.swing;

import com.inet.editor.BaseEditor;
import com.inet.editor.handler.HyperlinkHandler;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpAdminBackdoor;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Properties;

import javax.annotation.Nullable;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLDocument;

/**
 * Display the page content in the browser panel
 */
public class HelpPagePanel extends JPanel implements HyperlinkListener
{

    /**
     * Time before the progress bar is shown if the content needs more time to load
     */
    private static final int PRGRESS_SHOW_DELAY = 250;

    /**
     * Content length to consider when the progress bar is shown
     */
    private static final int LONG_LOADING_CONTENT_SIZE = 60000;

    /**
     * The help ctrl object
     */
    private HelpWindowCtrl ctrl;

    /**
     * Protocol used for internal links
     */
    public static final String INTERNAL_LINK_PROTOCOL = "dhelp";

    /**
     * Path for internal links
     */
    public static final String INTERNAL_LINK_BASE_PATH = "/internal";

    /**
     * The html editor used by the help page panel
     */
    private BaseEditor editor;

    /**
     * The base for internal links ${@link HelpPagePanel#INTERNAL_LINK_PROTOCOL}://${@link HelpPagePanel#INTERNAL_LINK_BASE_PATH} from the local host
     */
    private URL base;

    /**
     * Listener that is informed when the text of the Help page is loaded in the {@link BaseEditor}
     */
    private BaseEditor.TextLoadListener listener;

    /**
     * The progress bar that is displayed during long loading times
     */
    private ProgressMonitor monitor;

    /**
     * Optional JTextField for debugging 
     */
    private JTextField debugText;

    /**
     * @param helpWindowCtrl ctrl
     */
    public HelpPagePanel( HelpWindowCtrl helpWindowCtrl )
    {
        super( new BorderLayout() );

        Properties props = System.getProperties();
        // The debug field exists only when the system property runIDE equals "true", ignoring
        // case; otherwise debugText stays null and the stream handler skips showing paths.
        if( "true".equalsIgnoreCase( props.getProperty( "runIDE" ) ) )
        {
            debugText = new JTextField( "" );
            debugText.setEditable( false );
            add( debugText, BorderLayout.NORTH );
        }

        try
        {
            // URLs resolved against this base with the same protocol reuse its handler, so
            // resources the page refers to are opened by HelpResourceStreamHandler; if
            // construction fails, base stays null and the error is only logged.
            this.base = new URL( INTERNAL_LINK_PROTOCOL, "localhost", 564, INTERNAL_LINK_BASE_PATH, new HelpResourceStreamHandler( debugText ) );
        }
        catch( MalformedURLException e )
        {
            HelpWindowCtrl.LOGGER.error( e );
        }

        this.ctrl = helpWindowCtrl;
        editor = new BaseEditor( true, false, false, true );
        // The caret moves the view only while the editor has focus, so caret changes while the
        // panel is unfocused, such as after new text is set, do not scroll the view.
        editor.getEditor().setCaret( new DefaultCaret()
        {
            @Override
            protected void adjustVisibility( Rectangle nloc )
            {
                if( editor.hasFocus() )
                {
                    super.adjustVisibility( nloc );
                }
            }

        } );
        // Only activation is forwarded to the controller; the handler reports true when it handled
        // the link, and false for entered and exited events or when the controller throws, which
        // is logged.
        editor.setCustomHyperlinkHandler( new HyperlinkHandler()
        {
            @Override
            public boolean processExited( HyperlinkEvent e )
            {
                return false;
            }

            @Override
            public boolean processEntered( HyperlinkEvent e )
            {
                return false;
            }

            @Override
            public boolean processActivated( HyperlinkEvent e )
            {
                try
                {
                    ctrl.selectedLinkOnPage( e );
                    return true;
                }
                catch( Exception ex )
                {
                    HelpWindowCtrl.LOGGER.error( ex );
                }
                return false;
            }

        } );
        add( editor, BorderLayout.CENTER );
    }

    /**
     * Set the page content to display
     * @param helpPageContent the help page content
     * @param scrollToOnFinish optional action that scrolls to a specific anchor or search result
     */
    public void setCurrentPage( String helpPageContent, ScrollToAction scrollToOnFinish )
    {
        editor.setBase( base );
        // Closing the previous monitor also stops its timer and clears the field through the
        // overridden close below, so a page replaced mid-load leaves no dialog or timer running.
        if( monitor != null )
            monitor.close();
        if( helpPageContent.length() > LONG_LOADING_CONTENT_SIZE )
        {
            // The tick interval grows with size: a 120000-character page gives 12 ms per tick.
            int timerDelay = helpPageContent.length() / 10000;
            Timer timer = new Timer( timerDelay, new ActionListener()
            {
                private float value = 0.0f;

                @Override
                public void actionPerformed( ActionEvent e )
                {
                    // Progress rises by 2 per tick up to 50, which takes 25 ticks, then by a
                    // twenty-fifth of the remainder, e.g. 2 at 50 and 1 at 75, so it approaches
                    // 100 ever more slowly until loading finishes.
                    value += value < 50.0f ? 2 : (100.0f - value) / 25.0f;
                    monitor.setProgress( (int)value );
                }
            } );
            // The override ties the timer and the field to the dialog, so any close, whether from
            // the load listener or from a new page, stops ticking and nulls monitor.
            monitor = new ProgressMonitor( this, HelpWindowCtrl.MSG.getMsg( ctrl.getLanguage(), "HelpActions.Loading" ), "", 0, 100 )
            {
                @Override
                public void close()
                {
                    super.close();
                    timer.stop();
                    monitor = null;
                }

            };
            // The dialog is considered only after 250 ms, so fast loads do not show it.
            monitor.setMillisToDecideToPopup( PRGRESS_SHOW_DELAY );
            monitor.setMillisToPopup( PRGRESS_SHOW_DELAY );
            timer.start();
        }
        // The previous page's listener is removed so it cannot scroll this page or close its
        // monitor.
        if( listener != null )
            editor.removeTextLoadListener( listener );
        listener = new BaseEditor.TextLoadListener()
        {

            @Override
            public void notifyTextLoaded( Document doc )
            {
                // Scrolling waits for this notification because the target rectangle is computed
                // from the loaded document.
                if( scrollToOnFinish != null )
                {
                    scrollToElement( scrollToOnFinish );
                }
                if( monitor != null )
                {
                    monitor.setProgress( 95 );
                    monitor.close();
                }
            }

        };
        // Added before setText so the notification for this text cannot be missed.
        editor.addTextLoadListener( listener );

        editor.setText( helpPageContent, true );
    }

    /**
     * Resource handler for help content
     */
    public static class HelpResourceStreamHandler extends URLStreamHandler
    {
        /**
         * Debug field that receives each requested path; null when no debug field is used.
         */
        private JTextField textField;

        /**
         * Default constructor
         */
        public HelpResourceStreamHandler()
        {
        }

        /**
         * @param textField debugging text field
         */
        public HelpResourceStreamHandler( @Nullable JTextField textField )
        {
            this();
            this.textField = textField;
        }

        @Override
        protected URLConnection openConnection( URL u ) throws IOException
        {
            // The URL path is the key passed to HelpAdminBackdoor.getResource; a null result
            // becomes an IOException, and a found resource is opened through its own URL.
            String path = u.getPath();
            if( textField != null )
            {
                textField.setText( path );
            }
            HelpAdminBackdoor helpAdmin = ServerPluginManager.getInstance().getSingleInstance( HelpAdminBackdoor.class );
            URL resource = helpAdmin.getResource( path );
            if( resource == null )
            {
                throw new IOException( "Cannot find resource: " + path );
            }

            return resource.openConnection();
        }
    }

    /**
     * Same forwarding as the custom handler's processActivated, for events delivered to this
     * panel; other event types are ignored and controller failures are logged.
     */
    @Override
    public void hyperlinkUpdate( HyperlinkEvent e )
    {
        if( e.getEventType() == HyperlinkEvent.EventType.ACTIVATED )
        {
            try
            {
                ctrl.selectedLinkOnPage( e );
            }
            catch( Exception ex )
            {
                HelpWindowCtrl.LOGGER.error( ex );
            }
        }
    }

    /**
     * Scroll to a specific rectangle on the page
     * @param scrollAction action that determines the rectangle to scroll to
     */
    public void scrollToElement( final ScrollToAction scrollAction )
    {
        final JTextPane jEditor = this.editor.getEditor();
        HTMLDocument document = (HTMLDocument)jEditor.getDocument();
        // The action may return null when it finds no target, and then nothing scrolls.
        final Rectangle rectToScrollTo = scrollAction.getRectToScrollTo( document, jEditor, this );
        if( rectToScrollTo != null )
        {
            // The scroll is posted to the event queue so it runs after events already queued.
            SwingUtilities.invokeLater( new Runnable()
            {
                @Override
                public void run()
                {
                    jEditor.scrollRectToVisible( rectToScrollTo );
                }
            } );
        }
    }
}

/*
 * Shows a modal error dialog built from either a Throwable or a ready message and details text.
 * The static show methods pick a ViewerListener (the viewer's own when the parent is a
 * ReportViewer, otherwise a new SwingViewerContext), find the parent window, and choose the Frame
 * or Dialog constructor. Each constructor then calls buildLayout, either directly or through
 * fillFromException. buildLayout fills the details Properties and creates the Swing components
 * that actionPerformed later reads: OK closes the dialog, the details button toggles the details
 * panel, and the two link buttons hand a mailto or service address plus the collected properties
 * to the listener's openUrl.
 */
package com.inet.viewer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import com.inet.viewer.messages.Messages;

/**
 * The error dialog.
 */
public final class ErrorDialog
        extends JDialog
        implements ActionListener
{

    private JButton okButton;

    private JButton detailsButton;

    private JPanel detailsPanel;

    /**
     * Key/value data gathered about the error: message, stacktrace and errnumber, plus extra
     * fields for report exceptions. It is created anew in buildLayout and extended by
     * fillFromException and the more-info action before being passed to openUrl.
     */
    private Properties details;

    /**
     * Used to centre the dialog, and as the parent for a further error dialog raised by a failing
     * button action.
     */
    private Component parentComponent;

    /**
     * Kept so the details toggle can change its GridBag weight, and so the deferred task can
     * scroll it back to the top.
     */
    private JScrollPane messageScroll;

    /**
     * Receives every URL the dialog opens: HTML links, the support mail and the more-info page.
     */
    private ViewerListener reporter;

    /**
     * Only set by fillFromException for a ReportException. buildLayout adds the support button
     * only when this is non-empty, so dialogs built from plain text never offer it.
     */
    private String supportEmail;

    private SupportLinkButton supportButton;

    private SupportLinkButton moreInfoButton;

    private ErrorDialog( ViewerListener reporter, Component parentComp, Frame owner, String title, Throwable exception )
    {
        // Modal, so setVisible(true) in show blocks until the dialog is disposed.
        super( owner, title, true );
        this.reporter = reporter;
        parentComponent = parentComp;
        setName( "errordialog" );
        // reporter and parentComponent must be assigned before this call, because buildLayout
        // places the dialog relative to parentComponent.
        fillFromException( exception );
    }

    /**
     * Instantiates a new error dialog.
     *
     * @param parentComp the component the dialog is placed relative to.
     * @param owner the parent dialog.
     * @param title the title.
     * @param exception the exception.
     */
    private ErrorDialog( ViewerListener reporter, Component parentComp, Dialog owner, String title, Throwable exception )
    {
        super( owner, title, true );
        this.reporter = reporter;
        parentComponent = parentComp;
        fillFromException( exception );
    }

    private ErrorDialog( ViewerListener reporter, Component parentComp, Frame owner, String title, String errorText, String stackTrace )
    {
        super( owner, title, true );
        this.reporter = reporter;
        parentComponent = parentComp;
        setName( "errordialog" );
        // Code 0 leaves out the error number row, since no code is known for plain text.
        buildLayout( 0, errorText, stackTrace );
    }

    /**
     * Instantiates a new error dialog.
     *
     * @param parentComp the component the dialog is placed relative to.
     * @param owner the parent dialog.
     * @param title the title.
     * @param errorText the error text.
     * @param stackTrace the stack trace.
     */
    private ErrorDialog( ViewerListener reporter, Component parentComp, Dialog owner, String title, String errorText, String stackTrace )
    {
        super( owner, title, true );
        this.reporter = reporter;
        parentComponent = parentComp;
        buildLayout( 0, errorText, stackTrace );
    }

    /**
     * Shows a dialog with an error message and details filled of an exception.
     *
     * @param parentComp the component the dialog is placed relative to.
     * @param title the dialog title
     * @param exception the exception or error.
     */
    public static void show( Component parentComp, String title, Throwable exception )
    {
        ViewerListener reporter;
        // A ReportViewer supplies its own listener so that opened links go through the viewer; any
        // other component gets a fresh SwingViewerContext.
        if( parentComp instanceof ReportViewer )
        {
            reporter = ( (ReportViewer)parentComp ).getViewerEventListener();
        }
        else
        {
            reporter = new SwingViewerContext();
        }
        Window parent = SwingUtil.getParentWindow( parentComp );
        ErrorDialog errdialog;
        // JDialog has separate Frame and Dialog owner constructors, so the window type picks the
        // constructor; anything that is not a Frame is cast to Dialog.
        if( parent instanceof Frame )
        {
            errdialog = new ErrorDialog( reporter, parentComp, (Frame)parent, title, exception );
        }
        else
        {
            errdialog = new ErrorDialog( reporter, parentComp, (Dialog)parent, title, exception );
        }
        // Blocks until the modal dialog closes.
        errdialog.setVisible( true );
    }

    /**
     * Shows a dialog with an error message and details filled of an exception.
     *
     * @param parentComp the component the dialog is placed relative to.
     * @param exception the exception or error.
     */
    public static void show( Component parentComp, Throwable exception )
    {
        show( parentComp, Messages.getMsg( "errordialog.error" ), exception );
    }

    /**
     * Shows a dialog with an error message and details text.
     *
     * @param parentComp the component the dialog is placed relative to.
     * @param title the dialog title.
     * @param errorText the error text.
     * @param details the details text.
     */
    public static void show( Component parentComp, String title, String errorText, String details )
    {
        ViewerListener reporter;
        if( parentComp instanceof ReportViewer )
        {
            reporter = ( (ReportViewer)parentComp ).getViewerEventListener();
        }
        else
        {
            reporter = new SwingViewerContext();
        }
        Window parent = SwingUtil.getParentWindow( parentComp );
        ErrorDialog errdialog;
        if( parent instanceof Frame )
        {
            errdialog = new ErrorDialog( reporter, parentComp, (Frame)parent, title, errorText, details );
        }
        else
        {
            errdialog = new ErrorDialog( reporter, parentComp, (Dialog)parent, title, errorText, details );
        }
        errdialog.setVisible( true );
    }

    /**
     * Shows a dialog with an error message and details text.
     *
     * @param parentComp the component the dialog is placed relative to.
     * @param text the text.
     * @param details the details.
     */
    public static void showError( Component parentComp, String text, String details )
    {
        show( parentComp, Messages.getMsg( "errordialog.error" ), text, details );
    }

    private void fillFromException( Throwable exception )
    {
        setFocusable( true );
        int errcode;
        // Exceptions implementing ErrorCoded supply a number shown in the dialog; all others get
        // 0, which hides that row.
        if( exception instanceof com.inet.viewer.ErrorCoded )
        {
            errcode = ( (com.inet.viewer.ErrorCoded)exception ).getErrorCode();
        }
        else
        {
            errcode = 0;
        }

        if( exception instanceof ReportException )
        {
            ReportException bExc = (ReportException)exception;
            // When a cause is present, it replaces the exception for the stack trace and for
            // logging, while describeError still gets the wrapping ReportException for the message
            // text.
            if( bExc.getCause() != null )
            {
                exception = bExc.getCause();
            }
            // When helpText is set, it is shown as the details instead of the stack trace.
            String details = bExc.helpText;
            if( details == null )
            {
                details = stackTraceOf( exception );
            }
            // Must be set before buildLayout, which decides from this value whether to add the
            // support button.
            this.supportEmail = nonNull( bExc.getDiagnostic() );
            buildLayout( errcode, ReportException.describeError( bExc ), details );
            // These properties are set after buildLayout because buildLayout replaces details with
            // a new Properties object, so anything set earlier would be lost. Null fields become
            // empty strings, since Properties rejects null values.
            this.details.setProperty( "cc_version", nonNull( bExc.detail ) );
            this.details.setProperty( "format", nonNull( bExc.component ) );
            this.details.setProperty( "server_java_version", nonNull( bExc.location ) );
            this.details.setProperty( "os", nonNull( bExc.reference ) );
            this.details.setProperty( "cache", String.valueOf( bExc.severity ) );
        }
        else
        {
            buildLayout( errcode, ReportException.describeError( exception ), stackTraceOf( exception ) );
        }
        // Logs the cause, or the exception itself, after the layout is built.
        Log2.printStackTrace( exception );
    }

    private String nonNull( String s )
    {
        return s == null ? "" : s;
    }

    private static final String stackTraceOf( Throwable exception )
    {
        // Captures the printStackTrace output into a string for the details pane.
        StringWriter stackTrace = new StringWriter();
        exception.printStackTrace( new PrintWriter( stackTrace ) );
        return stackTrace.toString();
    }

    private final void buildLayout( int code, String errorText, String details )
    {
        // Closing through the window button, Escape or OK all dispose the dialog.
        setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
        KeyStroke ks = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 );
        // Escape anywhere in the focused window runs the dispose action mapped below.
        getRootPane().getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ).put( ks, "escape" );
        getRootPane().getActionMap().put( "escape", new AbstractAction()
        {
            public void actionPerformed( ActionEvent e )
            {
                dispose();
            }
        } );

        Container cp = getContentPane();
        cp.setLayout( new GridBagLayout() );
        // 8-pixel gap at the top, left and right, shared by most cells; the bottom is 0 so rows
        // stack tightly.
        Insets space8 = new Insets( 8, 8, 0, 8 );
        // message and stacktrace are stored only when given, before nulls are turned into empty
        // strings for the components.
        this.details = new Properties();
        if( errorText != null )
        {
            this.details.setProperty( "message", errorText );
        }
        if( details != null )
        {
            this.details.setProperty( "stacktrace", details );
        }

        errorText = nonNull( errorText );
        details = nonNull( details );

        JLabel iconLabel = new JLabel();
        // The look-and-feel error icon is added only when it exists and has a non-zero size; it
        // spans grid rows 1 to 3 in column 1.
        Icon icon = UIManager.getIcon( "OptionPane.errorIcon" );
        if( icon != null && icon.getIconHeight() > 0 && icon.getIconWidth() > 0 )
        {
            iconLabel = new JLabel( icon );
            cp.add( iconLabel, new GridBagConstraints( 1, 1, 1, 3, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.NONE, space8, 0, 0 ) );
        }

        // Row 1 shows the error number only for a non-zero code, and that number is also stored as
        // errnumber.
        if( code != 0 )
        {
            this.details.setProperty( "errnumber", String.valueOf( code ) );
            cp.add( new JLabel( Messages.getMsg( "errordialog.error" ) + ":" ), new GridBagConstraints( 2, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, space8, 0, 0 ) );
            cp.add( new JLabel( String.valueOf( code ) ), new GridBagConstraints( 3, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, space8, 0, 0 ) );
        }

        cp.add( new JLabel( Messages.getMsg( "description" ) + ":" ), new GridBagConstraints( 2, 3, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, space8, 0, 0 ) );

        // Text starting exactly with <html> is rendered as HTML with clickable links; any other
        // text goes into a wrapped plain text area.
        if( errorText.startsWith( "<html>" ) )
        {
            JEditorPane editor = new JEditorPane();
            editor.setEditable( false );
            editor.setContentType( "text/html" );
            editor.setPreferredSize( new Dimension( 500, 180 ) );
            editor.addHyperlinkListener( new HyperlinkListener()
            {
                public void hyperlinkUpdate( HyperlinkEvent e )
                {
                    // Only clicks open a link; hover enter and exit events are ignored.
                    if( e.getEventType() == HyperlinkEvent.EventType.ACTIVATED )
                    {
                        try
                        {
                            // A MalformedURLException from openUrl is logged, and the dialog stays
                            // open.
                            reporter.openUrl( e.getURL().toString(), null );
                        }
                        catch( MalformedURLException ex )
                        {
                            Log2.printStackTrace( ex );
                        }
                    }
                }
            } );
            // Tells the HTML kit to ignore charset declarations inside the text, which is already
            // a Java string; this must be set before setText.
            editor.getDocument().putProperty( "IgnoreCharsetDirective", Boolean.TRUE );
            editor.setText( errorText );
            messageScroll = new JScrollPane( editor, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
        }
        else
        {
            JTextArea area = new JTextArea();
            area.setLineWrap( true );
            area.setWrapStyleWord( true );
            area.setText( errorText );
            area.setEditable( false );
            // Matches the label background so the read-only text blends into the dialog.
            area.setBackground( iconLabel.getBackground() );
            // 5 rows by 45 columns set the preferred size of the wrapped text.
            area.setRows( 5 );
            area.setColumns( 45 );
            area.setFont( UIManager.getFont( "OptionPane.messageFont" ) );
            messageScroll = new JScrollPane( area, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
            messageScroll.setBorder( null );
        }
        // The message cell gets weight 1 in both directions, so it absorbs resizing while the
        // details panel is hidden.
        cp.add( messageScroll, new GridBagConstraints( 1, 4, 3, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, space8, 0, 0 ) );

        JPanel buttonpane = new JPanel();
        buttonpane.setLayout( new FlowLayout( FlowLayout.RIGHT, 8, 8 ) );
        // A left inset of 80 keeps the right-aligned buttons away from the left edge.
        cp.add( buttonpane, new GridBagConstraints( 1, 5, 3, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 80, 0, 0 ), 0, 0 ) );

        okButton = new JButton( Messages.getMsg( "ok" ) );
        okButton.addActionListener( this );
        okButton.setRequestFocusEnabled( true );
        okButton.setName( "lib.inet.ok" );
        buttonpane.add( okButton );
        // Enter triggers OK.
        getRootPane().setDefaultButton( okButton );

        detailsButton = new JButton( Messages.getMsg( "errordialog.details" ) + " >>" );
        detailsButton.addActionListener( this );
        // Disabled when the details are blank or only whitespace, so an empty panel is never
        // offered.
        detailsButton.setEnabled( details.trim().length() > 0 );
        buttonpane.add( detailsButton );

        // Create the details pane
        JTextArea area = new JTextArea();
        // Monospaced and two points smaller than the default text area font, so stack trace
        // columns line up.
        area.setFont( new Font( "MONOSPACED", Font.PLAIN, area.getFont().getSize() - 2 ) );
        area.setText( details );
        area.setEditable( false );
        area.setBackground( null );
        area.setRows( 7 );
        area.setColumns( 45 );
        detailsPanel = new JPanel();
        detailsPanel.setLayout( new GridBagLayout() );
        // Hidden until the details button toggles it, so the first pack sizes the dialog without
        // it.
        detailsPanel.setVisible( false );
        cp.add( detailsPanel, new GridBagConstraints( 1, 6, 3, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 8, 8, 8 ), 0, 0 ) );
        final JScrollPane detailsScroll = new JScrollPane( area, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED );
        detailsPanel.add( detailsScroll, new GridBagConstraints( 1, 1, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 8, 0 ), 0, 0 ) );

        // The support button sits left in row 2 under the details text; the more-info button sits
        // right.
        if( supportEmail != null && supportEmail.length() > 0 )
        {
            supportButton = new SupportLinkButton( Messages.getMsg( "errordialog.support" ) );
            supportButton.addActionListener( this );
            detailsPanel.add( supportButton, new GridBagConstraints( 1, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        }
        moreInfoButton = new SupportLinkButton( Messages.getMsg( "errordialog.more_info" ) );
        moreInfoButton.addActionListener( this );
        detailsPanel.add( moreInfoButton, new GridBagConstraints( 2, 2, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        // pack must come before setLocationRelativeTo so the final size is known when centring.
        pack();
        setLocationRelativeTo( parentComponent );
        // Deferred until queued events have run: it focuses OK and scrolls both panes back to the
        // top, which setText may have moved.
        SwingUtilities.invokeLater( new Runnable()
        {
            public void run()
            {
                okButton.requestFocusInWindow();
                messageScroll.getVerticalScrollBar().setValue( 0 );
                detailsScroll.getVerticalScrollBar().setValue( 0 );
            }
        } );
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed( ActionEvent e )
    {
        // Any failure in a button action, such as a URISyntaxException, is shown in a new error
        // dialog for the same parent.
        try
        {
            Object src = e.getSource();
            if( src == okButton )
            {
                dispose();
            }
            else if( src == supportButton )
            {
                // Builds a mailto URI to the support address, with the message as subject and the
                // stack trace in the body.
                StringBuilder uri = new StringBuilder( "mailto:" + supportEmail + "?subject=" );
                String subject = details.getProperty( "message", "" );
                // Subjects over 60 characters are cut to 57 characters plus "...", so a
                // 75-character message becomes 60 characters.
                if( subject.length() > 60 )
                {
                    subject = subject.substring( 0, 57 ) + "...";
                }
                // The three-argument URI constructor quotes illegal characters, and the raw
                // scheme-specific part returns that encoded text; the scheme passed in is dropped
                // again.
                uri.append( new URI( "bla", subject, null ).getRawSchemeSpecificPart() );
                uri.append( "&body=" );
                String body = "<Your description>\r\n<Steps to reproduce error>\r\n\r\nThe following error occurred while running a report in the Viewer:\r\n" + details.getProperty( "stacktrace", "" );
                uri.append( new URI( "bla", body, null ).getRawSchemeSpecificPart() );
                reporter.openUrl( uri.toString(), null );
                // The dialog closes after handing the mail link to the listener.
                dispose();
            }
            else if( src == moreInfoButton )
            {
                String text = Messages.getMsg( "errordialog.confirm" );
                // 0 is JOptionPane.YES_OPTION, so nothing is sent unless the user agrees.
                if( JOptionPane.showConfirmDialog( this, text, Messages.getMsg( "errordialog.error" ), JOptionPane.YES_NO_OPTION ) == 0 )
                {
                    // Client Java and OS values are added just before all collected properties go
                    // to openUrl with the service address.
                    details.setProperty( "client_java_version", System.getProperty( "java.version" ) + "; " + System.getProperty( "java.vm.name", "" ) + "; " + System.getProperty( "java.vendor" ) );
                    details.setProperty( "client_os", System.getProperty( "os.name", "" ) + " " + System.getProperty( "os.version", "" ) );
                    // Disposed before openUrl, so the modal dialog is gone while the page opens.
                    dispose();
                    reporter.openUrl( "https://reports.example/external_services/cc_error/", details );
                }
            }
            else if( src == detailsButton )
            {
                GridBagLayout grid = (GridBagLayout)getContentPane().getLayout();
                // getConstraints returns a copy, so the changed weight only takes effect through
                // the setConstraints call below.
                GridBagConstraints messageScrollConst = grid.getConstraints( messageScroll );
                if( detailsPanel.isVisible() )
                {
                    detailsButton.setText( Messages.getMsg( "errordialog.details" ) + " >>" );
                    // With the details hidden, the message area takes the spare height again.
                    messageScrollConst.weighty = 1;
                    detailsPanel.setVisible( false );
                }
                else
                {
                    detailsButton.setText( Messages.getMsg( "errordialog.details" ) + " <<" );
                    // A message weight of 0 lets the details panel, which has weighty 1, take the
                    // spare height.
                    messageScrollConst.weighty = 0;
                    detailsPanel.setVisible( true );
                }
                grid.setConstraints( messageScroll, messageScrollConst );
                // Repacks so the window grows or shrinks with the panel.
                pack();
            }
        }
        catch( Throwable t )
        {
            ErrorDialog.show( parentComponent, t );
        }
    }
}

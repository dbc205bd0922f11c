/*
 * Shows a modal dialog with an error or warning icon, a short message in a read-only text area,
 * and a row of links and an OK button. Each constructor turns the throwable into stack-trace text
 * once and hands it to the builders. That text drives two optional behaviours: a link that appends
 * the trace to the message, and error data added to the support mail. The fields detailsArea,
 * scroller and supportLink are filled while the content is built and read later by the link
 * actions and setSupportLinkVisible.
 */
package com.inet.pdfc.gui;

import com.inet.pdfc.generator.model.LicenseException;
import com.inet.pdfc.gui.util.SystemInfo;
import com.inet.pdfc.i18n.Messages;
import com.inet.pdfc.ui.PDFCButtonUI;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A dialog to show errors.<br>
 * It contains a message and the actual stacktrace hidden by default.
 *
 */
public class ErrorDialog extends ShapedDialog {

    /**
     * The type that is an error
     */
    public static final int TYPE_ERROR = 0;

    /**
     * The type that is an warning
     */
    public static final int TYPE_WARNING = 1;

    /**
     * Icons are loaded once and shared by every dialog; buildContent uses errorIcon for TYPE_ERROR
     * and warningIcon for any other type value.
     */
    private static ImageIcon warningIcon = GuiUtils.getImageIcon( "warning_14.png" );

    private static ImageIcon errorIcon = GuiUtils.getImageIcon( "error_14.png" );

    /**
     * Fixed width the scroll pane always reports, whatever the text length.
     */
    private static final int PREFERRED_WIDTH = 400;

    /**
     * Cap for the mail subject text: a 250-character message becomes its first 197 characters plus
     * "...", which is 200 in total.
     */
    private static final int MAX_MESSAGE_LENGTH = 200;

    /**
     * Kept so the support action can build the mail subject from its message.
     */
    private Throwable throwable;

    /**
     * Assigned in buildDetailsScroll; the show-stack action appends to it later.
     */
    private JTextArea detailsArea;

    private JScrollPane scroller;

    /**
     * Assigned in buildActionPanel during construction, so setSupportLinkVisible works on any
     * constructed dialog.
     */
    private JLabel supportLink;

    /**
     * Create a new instance.
     *
     * @param owner
     *            the owner
     * @param title
     *            the title
     * @param message
     *            a short message
     * @param throwable
     *            an optional throwable
     * @param type
     *            one of the type definitions
     */
    public ErrorDialog( Frame owner, String title, String message, Throwable throwable, int type ) {
        super( owner, title, true );
        this.throwable = throwable;
        // A null trace means no show-stack link and no error section in the support mail.
        JPanel mainPanel = buildContent( message, type, stackTraceOf( throwable ) );
        addContent( mainPanel );
        // Packing after the content is added sizes the dialog from the scroll pane's fixed
        // preferred size.
        pack();
        setLocationRelativeTo( owner );
    }

    /**
     * Create a new instance.
     *
     * @param owner
     *            the owner
     * @param title
     *            the title
     * @param message
     *            a short message
     * @param throwable
     *            an optional throwable
     * @param type
     *            one of the type definitions
     */
    public ErrorDialog( Window owner, String title, String message, Throwable throwable, int type ) {
        super( owner, title, true );
        this.throwable = throwable;
        JPanel mainPanel = buildContent( message, type, stackTraceOf( throwable ) );
        addContent( mainPanel );
        pack();
        setLocationRelativeTo( owner );
    }

    /**
     * Returns null for a null throwable or a LicenseException, so those never expose a stack
     * trace.
     */
    private String stackTraceOf( Throwable exception ) {
        if( exception != null && !( exception instanceof LicenseException ) ) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter( sw );
            exception.printStackTrace( pw );
            return sw.toString();
        }
        return null;
    }

    /**
     * Two columns by two rows: the icon spans both rows of column 0, the message fills column 1
     * row 0, and the actions sit below it.
     */
    private JPanel buildContent( String message, int type, final String stackTrace ) {
        TableLayout tableLayout = new TableLayout( new double[] {
                -2, TableLayout.FILL
        }, new double[] {
                TableLayout.FILL, -2
        } );
        tableLayout.setHGap( 5 );
        tableLayout.setVGap( 5 );
        JPanel panel = new JPanel( tableLayout );
        panel.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 34 ) );
        panel.setOpaque( false );

        JLabel label = new JLabel( type == TYPE_ERROR ? errorIcon : warningIcon );
        JPanel iconPanel = new JPanel( new BorderLayout() );
        iconPanel.setBorder( BorderFactory.createEmptyBorder( 5, 0, 0, 5 ) );
        iconPanel.setOpaque( false );
        iconPanel.add( label, BorderLayout.NORTH );
        // Constraint "0,0,0,1" spans column 0 from row 0 to row 1.
        panel.add( iconPanel, "0,0,0,1" );
        panel.add( buildDetailsScroll( message ), "1,0" );
        panel.add( buildActionPanel( stackTrace ), "1,1" );
        return panel;
    }

    @SuppressWarnings( "serial" )
    private JPanel buildActionPanel( final String stackTrace ) {
        // One row: stack link in column 0, support link in column 2, OK button in column 4, with a
        // 10-pixel gap in column 1.
        final JPanel action = new JPanel( new TableLayout( new double[] {
                -2, 10, -2, -1, -2
        }, new double[] {
                -2
        } ) );
        action.setOpaque( false );
        // The stack link is added first, so it is child 0 of the action panel; the show-stack
        // action relies on that index.
        if( stackTrace != null ) {
            JLabel stackLink = ShapedDialog.createLinkWithAction( Messages.getMsg( "Error.Link.ShowStack" ), true, "", new Runnable() {
                @SuppressWarnings( {
                        "unchecked", "rawtypes"
                } )
                @Override
                public void run() {
                    String details = detailsArea.getText();
                    // Appends rather than replaces, so the message stays on top, separated from
                    // the trace by three line breaks.
                    detailsArea.setText( details + "\n\n\n" + stackTrace );
                    detailsArea.setLineWrap( true );
                    detailsArea.setWrapStyleWord( true );
                    scroller.revalidate();
                    // Swaps the active link at index 0 for an inactive copy in the same cell, so
                    // the trace cannot be appended a second time.
                    action.remove( 0 );
                    action.add( ShapedDialog.createLink( Messages.getMsg( "Error.Link.ShowStack" ), false, "" ), "0,0,f,t" );
                    // Re-packs so the dialog can grow to the scroll pane's 300-pixel height cap.
                    pack();
                    // Moves the caret to the start so the view scrolls back to the message.
                    detailsArea.setCaretPosition( 0 );
                }
            } );
            action.add( stackLink, "0,0,f,t" );
        }

        // Builds a mailto URI whose body holds a greeting, runtime data from SystemInfo and, when
        // present, the stack trace.
        supportLink = ShapedDialog.createLinkWithAction( Messages.getMsg( "Error.Link.ContactSupport" ), true, "", new Runnable() {
            @SuppressWarnings( {
                    "unchecked", "rawtypes"
            } )
            @Override
            public void run() {
                try {
                    StringBuilder text = new StringBuilder( "Greetings PDFC Support Team!\n\nI have a problem...\n\n\n" );
                    SystemInfo systemInfo = new SystemInfo();
                    text.append( "\n\n----- Runtime Data -----------------------------\n\n" );
                    text.append( systemInfo.getLabel( SystemInfo.InfoKey.version ) ).append( ": " ).append( systemInfo.getValue( SystemInfo.InfoKey.version ) ).append( "\n" );
                    text.append( systemInfo.getLabel( SystemInfo.InfoKey.javaComplete ) ).append( ": " ).append( systemInfo.getValue( SystemInfo.InfoKey.javaComplete ) ).append( "\n" );
                    text.append( systemInfo.getLabel( SystemInfo.InfoKey.os ) ).append( ": " ).append( systemInfo.getValue( SystemInfo.InfoKey.os ) ).append( "\n" );
                    text.append( systemInfo.getLabel( SystemInfo.InfoKey.xmx ) ).append( ": " ).append( systemInfo.getValue( SystemInfo.InfoKey.xmx ) ).append( "\n" );
                    if( stackTrace != null ) {
                        text.append( "\n----- Error Data -----------------------------\n\n" ).append( stackTrace );
                    }

                    // Uses the throwable's message when there is one; otherwise it falls back to
                    // Messages.describeException, which is also reached when throwable is null.
                    String title = throwable != null && throwable.getMessage() != null ? throwable.getMessage() : Messages.describeException( throwable );
                    if( title.length() > MAX_MESSAGE_LENGTH ) {
                        title = title.substring( 0, MAX_MESSAGE_LENGTH - 3 ) + "...";
                    }
                    // URLEncoder turns spaces into "+", which a mailto URI would keep literally,
                    // so each "+" is replaced with %20.
                    title = URLEncoder.encode( "PDFC support required for error: (" + title + ")", "utf-8" ).replace( "+", "%20" );
                    GuiUtils.browseUri( new URI( "mailto:support@vendor.example?subject=" + title + "&body=" + URLEncoder.encode( text.toString(), "utf-8" ).replace( "+", "%20" ) ) );
                } catch( IOException e ) {
                    e.printStackTrace();
                } catch( URISyntaxException e ) {
                    e.printStackTrace();
                }
            }
        } );
        supportLink.setToolTipText( "Please make sure to attach the PDFs if possible!" );
        action.add( supportLink, "2,0,f,t" );
        JButton btn = new JButton( new AbstractAction( "OK" ) {
            public void actionPerformed( ActionEvent arg0 ) {
                // Uses the inherited onClose, which hides and disposes the dialog.
                onClose( arg0 );
            }
        } );
        btn.setUI( new PDFCButtonUI() );
        btn.setName( "btnOK" );
        action.add( btn, "4,0" );
        return action;
    }

    private JScrollPane buildDetailsScroll( String message ) {
        detailsArea = new JTextArea() {
            @Override
            public boolean getScrollableTracksViewportWidth() {
                // While wrapping is on, the text follows the viewport width, so long lines wrap
                // instead of scrolling sideways.
                return getLineWrap();
            }
        };
        detailsArea.setLineWrap( true );
        detailsArea.setWrapStyleWord( true );
        detailsArea.setEditable( false );
        detailsArea.setBackground( charcoal );
        detailsArea.setForeground( lightGray );
        detailsArea.setBorder( BorderFactory.createEmptyBorder() );
        detailsArea.setText( message );
        detailsArea.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
        scroller = new JScrollPane( detailsArea ) {
            @Override
            public Dimension getPreferredSize() {
                Dimension preferredSize = super.getPreferredSize();
                // Height is clamped to 100..300: 50 becomes 100, 800 becomes 300, and 200 stays
                // 200.
                preferredSize.height = Math.min( 300, Math.max( preferredSize.height, 100 ) );
                preferredSize.width = PREFERRED_WIDTH;
                return preferredSize;
            }
        };
        scroller.getViewport().setBackground( charcoal );
        scroller.setOpaque( false );
        scroller.setViewportBorder( BorderFactory.createEmptyBorder() );
        scroller.setBorder( BorderFactory.createEmptyBorder() );
        return scroller;
    }

    /**
     * Set if the option to contact support is visible (default) or not.
     *
     * @param isVisble
     *            <code>false</code> to hide the contact support option
     */
    public void setSupportLinkVisible( boolean isVisble ) {
        // Hides or shows the support link, which is created in every dialog.
        supportLink.setVisible( isVisble );
    }

}

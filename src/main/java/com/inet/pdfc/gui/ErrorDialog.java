/*
 * Shows a modal, themed message dialog for an error, a warning or a plain question. The
 * exception-data constructors put an optional icon beside a read-only text area. Below it,
 * createActionPanel builds a row of links and buttons: an optional help link found from the error
 * code, an optional link that appends the stack trace to the text, a link that opens a prefilled
 * support e-mail, an out-of-memory help link and an ok button. The plain-text constructor drops
 * the icon and support link and offers one, two or three buttons; each button stores 0, 1 or 2 in
 * result before closing, and callers read it with getResult after the modal setVisible returns.
 * messageArea, messageScroll and supportLink are created while the content is built and are used
 * later by the link actions and setSupportVisible.
 */
package com.inet.pdfc.gui;

import com.inet.error.ErrorCodeToHelpKey;
import com.inet.lib.util.StringFunctions;
import com.inet.pdfc.Startup;
import com.inet.pdfc.error.ExceptionData;
import com.inet.pdfc.error.ExceptionDataFactory;
import com.inet.pdfc.gui.util.SystemInfo;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.ui.PDFCButtonUI;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.swing.LaF;
import com.inet.swing.SwingFunctions;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class ErrorDialog extends ThemedDialog {

    /**
     * Loaded once and shared by all dialogs; createContent uses errorIcon for type 0 and this icon
     * for every other type except -1.
     */
    private static ImageIcon warningIcon = GUIUtils.getImageIcon( "warning_14.png" );

    private static ImageIcon errorIcon = GUIUtils.getImageIcon( "error_14.png" );

    /**
     * Null for the plain-text constructor or when the caller has no error data; each use in
     * createActionPanel checks for null first.
     */
    private ExceptionData exceptionData;

    /**
     * Assigned by createMessageArea, which createContent calls before createActionPanel, so the
     * show-stack action has an area to append to.
     */
    private JTextArea messageArea;

    private JScrollPane messageScroll;

    /**
     * Assigned only when supportEnabled is true at the time the action panel is built.
     */
    private JLabel supportLink;

    /**
     * Escape, menu-shortcut+W and the title close button leave this at its initial value: 0 (ok)
     * for a single button, 1 (no) for yes/no and 2 (cancel) for yes/no/cancel.
     */
    private int result = 0;

    /**
     * Holds 1, 2 or 3, chosen from the type by the plain-text constructor; createActionPanel reads
     * it to pick the first button's label and to decide whether the no and cancel buttons are
     * created.
     */
    private int buttonCount = 1;

    /**
     * Cleared by the plain-text constructor before createContent runs, so the order matters: the
     * action panel reads it to choose between the support link and an empty placeholder label.
     */
    private boolean supportEnabled = true;

    /**
     * Create the dialog for the given exception data with support links
     * 
     * @param window the parent
     * @param title the title for the dialog
     * @param text the message
     * @param exceptionData the data of the error, can be null
     * @param type 0 for error, -1 for no icon. Any other value for warning
     */
    public ErrorDialog( Window window, String title, String text, ExceptionData exceptionData, int type ) {
        super( window, title, true );
        this.exceptionData = exceptionData;
        // A null or empty message falls back to the error class name, so an OutOfMemoryError
        // reported without text shows java.lang.OutOfMemoryError.
        if( ( text == null || text.length() == 0 ) && this.exceptionData != null ) {
            text = this.exceptionData.getErrorClass();
        }

        // The stack is passed on only when data exists; a null stack leaves out both the
        // show-stack link and the error-data section of the support mail.
        addToContentArea( createContent( text, type, this.exceptionData != null ? this.exceptionData.getStack() : null ) );
        // pack has to size the dialog before setLocationRelativeTo, which uses that size to centre
        // it over the parent.
        pack();
        setLocationRelativeTo( window );
        setAlwaysOnTop( true );
    }

    /**
     * Create the dialog for the given throwable with support links
     * 
     * @param window the parent
     * @param title the title for the dialog
     * @param text the message
     * @param type 0 for error, -1 for no icon. Any other value for warning
     * @param throwable the throwable instance to get the correct message for the error
     */
    public ErrorDialog( Window window, String title, String text, int type, Throwable throwable ) {
        // Converts the throwable once and delegates, so both exception constructors build the same
        // content.
        this( window, title, text, ExceptionDataFactory.createExceptionData( throwable ), type );
    }

    /**
     * Create the dialog as a pure text dialog without support links and without icon
     * 
     * @param window the parent
     * @param title the title for the dialog
     * @param text the message
     * @param type 0 for yes and no buttons, 1 for yes, no and cancel buttons. Any other value for a single ok button
     */
    public ErrorDialog( Window window, String title, String text, int type ) {
        super( window, title, true );

        // For example, type 1 gives three buttons, so the panel shows yes, no and cancel, and
        // closing with Escape leaves result at 2, the cancel value.
        switch( type ) {
            case 0:
                buttonCount = 2;
                result = 1;
                break;
            case 1:
                buttonCount = 3;
                result = 2;
                break;
            default:
        }
        // Must be cleared before createContent, because createActionPanel reads it; with it off,
        // supportLink stays null.
        supportEnabled = false;
        // The value -1 builds the layout without an icon, and the null stack leaves out the
        // show-stack link.
        addToContentArea( createContent( text, -1, null ) );
        pack();
        setLocationRelativeTo( window );
        setAlwaysOnTop( true );
    }

    /**
     * Show the error dialog with the correct text
     * 
     * @param throwable to get the message
     * @param parent the component whose window is the parent, can be null
     */
    public static void showError( Throwable throwable, JComponent parent ) {
        // Logged first so the error is recorded, since setVisible on this modal dialog blocks
        // until the user closes it.
        Startup.LOGGER_GUI.error( throwable );
        // A null parent component gives a dialog without an owner window; type 0 selects the error
        // icon.
        new ErrorDialog( parent != null ? SwingUtilities.getWindowAncestor( parent ) : null, Msg.getMsg( "Error.Title.Error" ),
                         StringFunctions.getUserFriendlyErrorMessage( throwable ),
                         ExceptionDataFactory.createExceptionData( throwable ), 0 ).setVisible( true );
    }

    /**
     * Uses a 2x2 TableLayout: column 0 is sized to its content and column 1 fills the rest; row 0
     * fills with the message and row 1 is sized to the action panel. With an icon, the icon panel
     * spans both rows of column 0 and the message and actions go in column 1; without one, both go
     * in column 0.
     */
    private JPanel createContent( String message, int type, String stack ) {
        double fixedSize = TableLayout.PREFERRED;
        double fillSize = TableLayout.FILL;
        TableLayout tableLayout = new TableLayout( new double[]{fixedSize, fillSize}, new double[]{fillSize, fixedSize} );
        tableLayout.setHGap( 5 );
        tableLayout.setVGap( 5 );
        JPanel panel = new JPanel( tableLayout );
        panel.setOpaque( false );
        if( type == -1 ) {
            // Without an icon, both sides get the same 34-pixel margin.
            panel.setBorder( BorderFactory.createEmptyBorder( 5, 34, 5, 34 ) );
            panel.add( createMessageArea( message ), "0,0" );
            panel.add( createActionPanel( stack ), "0,1" );
        } else {
            // Any type other than 0 (and -1, handled above) shows the warning icon.
            JLabel label = new JLabel( type == 0 ? errorIcon : warningIcon );
            JPanel iconPanel = new JPanel( new BorderLayout() );
            // Placing the label at NORTH of a BorderLayout keeps the icon at the top instead of
            // centring it along the text's height.
            iconPanel.setBorder( BorderFactory.createEmptyBorder( 5, 0, 0, 5 ) );
            iconPanel.setOpaque( false );
            iconPanel.add( label, BorderLayout.NORTH );
            panel.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 34 ) );
            panel.add( iconPanel, "0,0,0,1" );
            panel.add( createMessageArea( message ), "1,0" );
            panel.add( createActionPanel( stack ), "1,1" );
        }
        return panel;
    }

    /**
     * Builds one row with the links on the left (help, show stack, support or a blank label,
     * out-of-memory help) and the sorted buttons on the right; the first column takes the spare
     * width, pushing everything after it to the right. The panel is final because the show-stack
     * action edits it later.
     */
    private JPanel createActionPanel( final String stack ) {
        java.util.List<JButton> buttonList = new ArrayList<>();
        final double fixedSize = TableLayout.PREFERRED;
        double fillSize = TableLayout.FILL;
        List<JComponent> componentList = new ArrayList<>();
        final JPanel panel = new JPanel();
        // The stack link needs a stack and, as decided below, is dropped when a help link for the
        // error code was added.
        boolean viewStackButton = stack != null;
        // A lookup is tried only for non-negative error codes.
        if( exceptionData != null && exceptionData.getErrorCode() >= 0 ) {
            try {
                // Looks up the extension registered under the error code as its name; an exception
                // from the lookup or from building the label lands in the catch, and the row is
                // then built without a help link.
                ErrorCodeToHelpKey helpKeyProvider = (ErrorCodeToHelpKey)DynamicExtensionManager.getInstance()
                        .getSingleInstanceByName( ErrorCodeToHelpKey.class, String.valueOf( exceptionData.getErrorCode() ), false );
                JLabel outOfMemoryLabel = createLinkWithAction( Msg.getMsg( "Error.Link.HelpForOOM" ), true, null,  //$NON-NLS-1$
                        new Runnable() {

                            @Override
                            public void run() {
                                // The help key is fetched on click, not while the dialog is built.
                                GUIUtils.openHelp( helpKeyProvider.getHelpKey(), ErrorDialog.this );
                            }
                        } );
                outOfMemoryLabel.setFont( outOfMemoryLabel.getFont().deriveFont( Font.BOLD ) );
                componentList.add( outOfMemoryLabel );
                // When a specific help link exists, the show-stack link is left out.
                viewStackButton = false;
            } catch( Exception ex ) {
                // the help link is optional
            }
        }
        if( viewStackButton ) {
            componentList.add( createLinkWithAction( Msg.getMsg( "Error.Link.ShowStack" ), true ,null,  //$NON-NLS-1$
                    new Runnable() {

                        @Override
                        public void run() {
                            // Appends the stack after three newlines to the current message, wraps
                            // at word boundaries, and scrolls back to the top once pack has
                            // resized the dialog.
                            String text = messageArea.getText();
                            messageArea.setText( text + "\n\n\n" + stack ); //$NON-NLS-1$
                            messageArea.setLineWrap( true );
                            messageArea.setWrapStyleWord( true );
                            messageScroll.revalidate();
                            // Index 0 is the show-stack link here, because that link is only built
                            // when no help link was added; replacing it with a disabled label of
                            // the same text stops a second press from appending the stack again.
                            panel.remove( 0 );
                            panel.add( createLink( Msg.getMsg( "Error.Link.ShowStack" ), false, "" ), "1,0,f,t" ); //$NON-NLS-1$
                            // pack lets the dialog take the new preferred height, which the scroll
                            // pane caps at 300.
                            pack();
                            messageArea.setCaretPosition( 0 );
                        }
                    } ) );
        }
        if( supportEnabled ) {
            // The empty string passed here becomes the tooltip until it is overwritten after the
            // label is created.
            supportLink = createLinkWithAction( Msg.getMsg( "Error.Link.ContactSupport" ), true, "",  //$NON-NLS-1$
                    new Runnable() {

                        @Override
                        public void run() {
                            try {
                                // The mail body carries a greeting, the version, Java, OS and
                                // maximum-heap values from SystemInfo, and the stack when there is
                                // one.
                                StringBuilder builder = new StringBuilder( "Greetings PDFC Support Team!\n\nI have a problem...\n\n\n" ); //$NON-NLS-1$
                                SystemInfo sysInfo = new SystemInfo();
                                builder.append( "\n\n----- Runtime Data -----------------------------\n\n" ); //$NON-NLS-1$
                                builder.append( sysInfo.getLocalizedLabel( SystemInfo.InfoKey.version ) ).append( ": " );
                                builder.append( sysInfo.getValue( SystemInfo.InfoKey.version ) ).append( "\n" );
                                builder.append( sysInfo.getLocalizedLabel( SystemInfo.InfoKey.javaComplete ) ).append( ": " );
                                builder.append( sysInfo.getValue( SystemInfo.InfoKey.javaComplete ) ).append( "\n" );
                                builder.append( sysInfo.getLocalizedLabel( SystemInfo.InfoKey.os ) ).append( ": " );
                                builder.append( sysInfo.getValue( SystemInfo.InfoKey.os ) ).append( "\n" );
                                builder.append( sysInfo.getLocalizedLabel( SystemInfo.InfoKey.xmx ) ).append( ": " );
                                builder.append( sysInfo.getValue( SystemInfo.InfoKey.xmx ) ).append( "\n" );
                                if( stack != null ) {
                                    builder.append( "\n----- Error Data -----------------------------\n\n" ).append( stack ); //$NON-NLS-1$
                                }
                                // The subject detail is the exception message, else the error
                                // class, else a fixed placeholder when there is no data.
                                String info = exceptionData == null ? "Unknow" : ( exceptionData.getMessage() == null //$NON-NLS-1$
                                        ? exceptionData.getErrorClass() : exceptionData.getMessage() );
                                // Caps the subject detail at 200 characters: a 250-character
                                // message keeps its first 197 and gets "..." appended, 200 in
                                // total.
                                if( info.length() > 200 ) {
                                    info = info.substring( 0, 197 ) + "..."; //$NON-NLS-1$
                                }
                                // URLEncoder uses form encoding, where a space becomes "+";
                                // replacing it with "%20" makes the mail client show spaces, while
                                // a real "+" was already encoded as "%2B" and is left untouched.
                                String infoTitle = URLEncoder.encode( "PDFC support required for error: (" + info + ")", "utf-8" ) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                        .replace( "+", "%20" ); //$NON-NLS-1$ //$NON-NLS-2$
                                GUIUtils.openURI( new URI( "mailto:support@vendor.example?subject=" + infoTitle + "&body=" + URLEncoder //$NON-NLS-1$ //$NON-NLS-2$
                                        .encode( builder.toString(), "utf-8" ).replace( "+", "%20" ) ) ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                            } catch( IOException ex ) {
                                // Failures to build the URI or to open the mail client are only
                                // logged, and the dialog stays open.
                                Startup.LOGGER_GUI.error( ex );
                            } catch( URISyntaxException ex ) {
                                Startup.LOGGER_GUI.error( ex );
                            }
                        }
                    } );
            // Overwrites the empty tooltip given when the label was created.
            supportLink.setToolTipText( "Please make sure to attach the PDFs if possible!" ); //$NON-NLS-1$
            componentList.add( supportLink );
        } else {
            // The blank label occupies the first, filling column when support is off, so the
            // buttons still sit at the right.
            componentList.add( new JLabel( "" ) );
        }

        // Separate from the error-code link above, an OutOfMemoryError also gets a link to the
        // fixed out-of-memory help page.
        if( exceptionData != null && exceptionData.getErrorClass().equals( OutOfMemoryError.class.getName() ) ) {
            JLabel outOfMemoryLabel = createLinkWithAction( Msg.getMsg( "Error.Link.HelpForOOM" ), true,  //$NON-NLS-1$
                    null, new Runnable() {

                        @Override
                        public void run() {
                            GUIUtils.openHelp( "pdfc.gui.outofmemory", ErrorDialog.this ); //$NON-NLS-1$
                        }
                    } );
            componentList.add( outOfMemoryLabel );
        }
        // A lone button uses the ok text from the Swing look-and-feel strings; when no or cancel
        // follow, it reads yes.
        String text = buttonCount == 1 ? UIManager.getString( "OptionPane.okButtonText", Locale.getDefault() )
                : Msg.getMsg( "pdfc.gui.button.yes" );
        JButton okButton = LaF.BUTTONFACTORY.createPlainButton( new AbstractAction( text ) {

            @Override
            public void actionPerformed( ActionEvent e ) {
                // Each button stores its value before closing, and getResult reports that value
                // afterwards.
                result = 0;
                close( e );
            }
        } );
        okButton.setUI( new PDFCButtonUI() );
        okButton.setName( "inet.lib.ok" );
        buttonList.add( okButton );

        // The okButton variable is reused for each further button; only buttonList keeps all of
        // them.
        if( buttonCount > 1 ) {
            okButton = LaF.BUTTONFACTORY.createPlainButton( new AbstractAction( Msg.getMsg( "pdfc.gui.button.no" ) ) {

                @Override
                public void actionPerformed( ActionEvent e ) {
                    result = 1;
                    close( e );
                }
            } );
            okButton.setUI( new PDFCButtonUI() );
            okButton.setName( "inet.lib.apply" );
            buttonList.add( okButton );
        }
        if( buttonCount > 2 ) {
            okButton = LaF.BUTTONFACTORY.createPlainButton( new AbstractAction( Msg.getMsg( "pdfc.gui.button.cancel" ) ) { //$NON-NLS-1$

                @Override
                public void actionPerformed( ActionEvent e ) {
                    result = 2;
                    close( e );
                }
            } );
            okButton.setUI( new PDFCButtonUI() );
            okButton.setName( "inet.lib.cancel" );
            buttonList.add( okButton );
        }
        // Reorders the buttons with SwingFunctions' comparator, so their screen order may differ
        // from the yes, no, cancel creation order.
        buttonList.sort( new SwingFunctions.LocalButtonComparator() );
        componentList.addAll( buttonList );
        // Components sit in even columns with 10-pixel gaps in the odd ones, so n components need
        // 2n-1 columns; a support link plus yes and no gives [fill, 10, preferred, 10, preferred].
        double[] cols = new double[componentList.size() * 2 - 1];
        for( int i = 0; i < componentList.size() * 2 - 1; i++ ) {
            cols[i] = i % 2 == 0 ? fixedSize : 10;
        }
        // componentList holds at least a link or blank label plus one button here, so there are at
        // least three columns and the first one fills the spare width.
        if( cols.length > 1 ) {
            cols[0] = fillSize;
        }
        panel.setLayout( new TableLayout( cols, new double[]{fixedSize} ) );
        panel.setOpaque( false );
        for( int i = 0; i < componentList.size(); i++ ) {
            // Component i goes into column 2i, filling its cell horizontally and aligned to the
            // top.
            panel.add( componentList.get( i ), ( i * 2 ) + ",0,f,t" ); //$NON-NLS-1$
        }
        return panel;
    }

    /**
     * Builds the read-only message area inside a scroll pane fixed at 400 pixels wide and 100 to
     * 300 pixels high, and keeps both in fields for the show-stack action.
     */
    private JScrollPane createMessageArea( String text ) {
        messageArea = new JTextArea() {

            @Override
            public boolean getScrollableTracksViewportWidth() {
                // While wrapping, the text follows the viewport width, so lines break instead of
                // scrolling sideways.
                return getLineWrap();
            }
        };
        messageArea.setLineWrap( true );
        messageArea.setWrapStyleWord( true );
        messageArea.setEditable( false );
        messageArea.setBackground( charcoal );
        messageArea.setForeground( paleGrey );
        messageArea.setBorder( BorderFactory.createEmptyBorder() );
        messageArea.setText( text );
        // Replaces the empty border set above with a 5-pixel inner margin.
        messageArea.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
        messageScroll = new JScrollPane( messageArea ) {

            /**
             * {@inheritDoc}
             */
            @Override
            public Dimension getPreferredSize() {
                Dimension size = super.getPreferredSize();
                // Clamps the height to 100..300: a one-line message asking for 20 pixels gets 100,
                // and a long stack asking for 900 gets 300 and scrolls.
                size.height = Math.min( 300, Math.max( size.height, 100 ) );
                size.width = 400;
                return size;
            }
        };
        // The viewport gets the same background as the text, so the area below short text matches
        // it.
        messageScroll.getViewport().setBackground( charcoal );

        messageScroll.setOpaque( false );
        messageScroll.setViewportBorder( BorderFactory.createEmptyBorder() );
        messageScroll.setBorder( BorderFactory.createEmptyBorder() );

        return messageScroll;
    }

    /**
     * Show or hide the contact support link
     * 
     * @param visible true if it must be visible
     */
    public void setSupportVisible( boolean visible ) {
        // supportLink is assigned only when support is enabled, which the two exception-data
        // constructors leave on.
        supportLink.setVisible( visible );
    }

    /**
     * Get the selected result
     * 
     * @return 0 for yes, 1 for no, 2 for cancel
     */
    public int getResult() {
        // Meant to be read after the modal setVisible(true) has returned; if no button was
        // pressed, it still holds the constructor's default.
        return result;
    }

}

/*
 * Asks for the password of one PDF source and checks it before closing. The OK action stores the
 * typed password in memory in the PasswordStore and lets the store read the first page; only on
 * success does it store the password again with the persist choice and close with OK_OPTION. A
 * PasswordException keeps the dialog open and sets passwordInvalid, which makes the password field
 * paint a red notice until its text is edited. Callers read getResult once the dialog returns; it
 * stays CANCEL_OPTION unless the check passed.
 */
package com.inet.pdfc.gui.password;

import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.gui.GUIUtils;
import com.inet.pdfc.gui.ThemedDialog;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.pdfc.ui.PDFCButtonUI;
import com.inet.pdfc.ui.PDFCPasswordFieldUI;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A dialog to input a PDF password
 */
public class PasswordDialog extends ThemedDialog {

    /**
     * Stays CANCEL_OPTION when the dialog is closed in any way other than a successful OK.
     */
    private int result = JOptionPane.CANCEL_OPTION;

    /**
     * Loaded once and shared by all dialogs; its width also sets the first column of the button
     * table.
     */
    private static ImageIcon icon = GUIUtils.getImageIcon( "password.png" );

    private JPasswordField passwordField;

    /**
     * Set by a failed read test and cleared by any insert or removal in the field; the field
     * paints the notice while it is true.
     */
    private boolean passwordInvalid = false;

    /**
     * Identifies the document both for storing the password and for the read test; its name is
     * filled into the message.
     */
    private PdfSource source;

    private JCheckBox persistCheckBox;

    /**
     * Keeps the passwords per source and performs the read test on OK.
     */
    private PasswordStore store;

    /**
     * create the password input field
     * 
     * @param owner the owner of this dialog
     * @param store the PasswordStore this dialog works on
     * @param source {@link PdfSource} used for to reference the password
     */
    public PasswordDialog( Window owner, PasswordStore store, PdfSource source ) {
        super( owner, Msg.getMsg( "Password.Title" ), true );
        this.store = store;
        this.source = source;

        // The content is built and packed first, because setLocationRelativeTo uses the dialog's
        // size.
        buildLayout2();
        setLocationRelativeTo( owner );
    }

    private void buildLayout2() {
        double TPREFERRED = TableLayout.PREFERRED;
        double TFILL = TableLayout.FILL;
        JPanel contentPane = new JPanel();
        contentPane.setBackground( coalGrey );
        contentPane.setOpaque( false );
        contentPane.setBorder( BorderFactory.createEmptyBorder( 20, 34, 20, 34 ) );

        JLabel iconLabel = new JLabel( icon );
        iconLabel.setOpaque( false );
        // The field is created before the message pane, because the pane's HTML takes the field's
        // font family and size.
        passwordField = createPasswordField();
        JTextPane messagePane = createMessagePane();
        JPanel passPanel = new JPanel( new BorderLayout() );
        passPanel.setOpaque( false );
        passPanel.setBorder( BorderFactory.createEmptyBorder( 0, 5, 5, 5 ) );
        passPanel.add( passwordField, BorderLayout.CENTER );
        JPanel textPanel = new JPanel( new BorderLayout( 5, 5 ) );
        textPanel.setOpaque( false );

        contentPane.setLayout( new BorderLayout( 5, 5 ) );

        contentPane.add( iconLabel, BorderLayout.WEST );
        contentPane.add( textPanel, BorderLayout.CENTER );

        textPanel.add( messagePane, BorderLayout.CENTER );
        textPanel.add( passPanel, BorderLayout.SOUTH );

        // Column 0 is as wide as the icon, so the check box in column 1 lines up with the message
        // text; column 1 fills, and columns 2 and 3 hold the buttons at their preferred widths.
        double size[][] = new double[][] { { iconLabel.getIcon().getIconWidth(), TFILL, TPREFERRED, TPREFERRED },
                                          { TPREFERRED } };

        TableLayout layout = new TableLayout( size[0], size[1] );
        layout.setHGap( 5 );
        layout.setVGap( 5 );
        JPanel buttonPanel = new JPanel();
        buttonPanel.setOpaque( false );
        buttonPanel.setLayout( layout );
        buttonPanel.setBorder( BorderFactory.createEmptyBorder( 5, 5, 0, 5 ) );
        contentPane.add( buttonPanel, BorderLayout.SOUTH );
        persistCheckBox = new JCheckBox( Msg.getMsg( "Password.Persist" ) );
        persistCheckBox.setForeground( paleGrey );
        // TableLayout constraints are column,row, so 1,0 is the filling column.
        buttonPanel.add( persistCheckBox, "1,0" );
        JButton okButton = createOkButton();
        // As the default button, OK is triggered by Enter in the password field.
        getRootPane().setDefaultButton( okButton );
        buttonPanel.add( createCancelButton(), "2,0" );
        buttonPanel.add( okButton, "3,0" );
        addToContentArea( contentPane );

        // pack sets the natural height first; the minimum width of 500 is then applied with that
        // height.
        pack();
        setMinimumSize( new Dimension( 500, getHeight() ) );

        // Focus is requested later on the event thread rather than while the dialog is still being
        // built.
        SwingUtilities.invokeLater( new Runnable() {

            @Override
            public void run() {
                passwordField.requestFocusInWindow();
            }
        } );
    }

    private JButton createCancelButton() {
        JButton cancelButton = new JButton( new AbstractAction( Msg.getMsg( "License.Gui.Cancel" ) ) {

            @Override
            public void actionPerformed( ActionEvent ev ) {
                result = JOptionPane.CANCEL_OPTION;
                close( ev );
            }
        } );
        cancelButton.setUI( new PDFCButtonUI() );
        cancelButton.setName( "btnCancel" );
        return cancelButton;
    }

    private JButton createOkButton() {

        JButton okButton = new JButton( new AbstractAction( "OK" ) {

            @Override
            public void actionPerformed( ActionEvent ev ) {
                String pass = new String( passwordField.getPassword() );
                try {
                    // cache the password in memory so that the read test uses it
                    store.storePassword( source, pass, false );
                    // readFirstPage throws PasswordException when the password does not open the
                    // document; other exceptions are not caught here and propagate out of the
                    // action.
                    store.readFirstPage( source );
                    // persist only after the read test was successful
                    store.storePassword( source, pass, persistCheckBox.isSelected() );
                    result = JOptionPane.OK_OPTION;
                    close( ev );
                } catch( DocumentFactory.PasswordException e ) {
                    // The dialog stays open: the notice is painted, focus returns to the field,
                    // and result keeps its value.
                    passwordInvalid = true;
                    passwordField.repaint();
                    passwordField.requestFocusInWindow();
                }
            }
        } );
        okButton.setUI( new PDFCButtonUI() );
        okButton.setName( "btnOK" );
        return okButton;
    }

    private JTextPane createMessagePane() {
        JTextPane errorPane = new JTextPane();
        errorPane.setContentType( "text/html" );
        errorPane.setForeground( paleGrey );
        // The message is HTML in the field's font family and size, with the source name filled
        // into the localized text.
        errorPane.setText( "<html><span style='color:#dadada;font-family:" + passwordField.getFont().getFamily()
                           + ";font-size:'" + passwordField.getFont().getSize() + "px>"
                           + Msg.getMsg( "Password.Message", source.getName() ) + "</span></html>" );
        errorPane.setEditable( false );
        errorPane.setOpaque( false );
        // A fixed width of 410 and a tall size are set first, so getPreferredSize reports the
        // height of the text wrapped at that width.
        int width = 410;
        errorPane.setSize( width, 400 );
        int height = errorPane.getPreferredSize().height;
        errorPane.setPreferredSize( new Dimension( width, height ) );
        return errorPane;
    }

    private JPasswordField createPasswordField() {
        JPasswordField passwordFld = new JPasswordField() {

            // Spacing in pixels around the notice; the notice ends 3 times this plus 2 pixels,
            // i.e. 11 pixels, before the right edge.
            private int padding = 3;

            @Override
            protected void paintComponent( Graphics g ) {
                super.paintComponent( g );
                if( passwordInvalid ) {
                    String errorMessage = Msg.getMsg( "Password.Invalid" );
                    Font font = getFont();
                    // The notice is drawn 3 points larger than the field font.
                    g.setFont( font.deriveFont( font.getSize2D() + 3 ) );
                    Rectangle2D rect = g.getFontMetrics().getStringBounds( errorMessage, g );
                    Rectangle stringSize = rect.getBounds();

                    // A nearly transparent black box is drawn behind the notice, from 6 pixels
                    // left of it to beyond the right edge of the field.
                    g.setColor( new Color( 0, 0, 0, 20 ) );
                    // The notice shares the baseline of the typed bullets.
                    int baseline = getBaseline( getWidth(), getHeight() );
                    Rectangle componentBounds = getBounds();
                    // Places the notice at the right end of the field; e.g. a 300 pixel field and
                    // a 100 pixel notice start it at 189.
                    int x = componentBounds.width - padding * 3 - stringSize.width - 2;
                    int y = baseline;
                    ((Graphics2D)g).setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
                    ((Graphics2D)g).fillRoundRect( x - padding * 2, 2, componentBounds.width + padding * 4, componentBounds.height - 4, 3,
                                                   3 );
                    g.setColor( Color.RED );
                    g.drawString( errorMessage, x, y );
                }
            }
        };
        passwordFld.setUI( new PDFCPasswordFieldUI() );
        // Editing after a failed attempt clears the flag; changedUpdate only reports attribute
        // changes and is ignored.
        passwordFld.getDocument().addDocumentListener( new DocumentListener() {

            @Override
            public void removeUpdate( DocumentEvent paramDocumentEvent ) {
                passwordInvalid = false;
            }

            @Override
            public void insertUpdate( DocumentEvent paramDocumentEvent ) {
                passwordInvalid = false;
            }

            @Override
            public void changedUpdate( DocumentEvent paramDocumentEvent ) {
            }
        } );
        passwordFld.setEchoChar( (char)0x2022 ); // bullet
        passwordFld.setFont( passwordFld.getFont().deriveFont( Font.BOLD ) );

        // A password the source already holds is prefilled; without one the field starts empty.
        if( source.getPassword() != null ) {
            passwordFld.setText( source.getPassword() );
        }
        return passwordFld;
    }

    /**
     * get the result of this dialog
     * 
     * @return the dialogs result
     */
    public int getResult() {
        // Meaningful after the modal dialog has closed; OK_OPTION means the password opened the
        // first page.
        return result;
    }
}

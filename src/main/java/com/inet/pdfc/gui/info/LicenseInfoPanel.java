/*
 * Shows the current license inside a LicenseDialog and lets the user type or paste a key. The
 * panel registers for the dialog's LICENSE_STATE property and, on each change, reads the license
 * from the dialog. It then shows either the key entry field or primView, a grid rebuilt for that
 * state with the licensee, key, message and any links. The key field's LicenseKeyFilter keeps only
 * letters in upper case, hands pastes of over 100 characters to the dialog as a complete key, and
 * toggles the dialog's submit mode when the field becomes non-empty or empty. Trial, sales and
 * manual-activation links call back into the dialog or into LicenseDialog2.sendMail.
 */
package com.inet.pdfc.gui.info;

import com.inet.pdfc.LicenseChecker;
import com.inet.pdfc.LicenseInfo;
import com.inet.pdfc.PDFC;
import com.inet.pdfc.gui.GuiUtils;
import com.inet.pdfc.gui.ShapedDialog;
import com.inet.pdfc.i18n.Messages;
import com.inet.pdfc.ui.PDFCTextFieldUI;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;
import javax.swing.text.PlainDocument;

/**
 * A panel that shows the LicenseInfo
 *
 */
@SuppressWarnings("serial")
class LicenseInfoPanel extends JPanel implements PropertyChangeListener {
    /**
     * Package-private because ManualActivateTask reads it to own its dialog. The panel reads and
     * changes license state only through this dialog.
     */
    LicenseDialog infoDialog;

    /**
     * Also sets the width of the left grid column, which the constructor measures from this text.
     */
    private String licensedTo = Messages.getMsg("License.Gui.LicensedTo");
    private ImageIcon warningIcon = GuiUtils.getImageIcon("warning_14.png");
    private ImageIcon errorIcon = GuiUtils.getImageIcon("error_14.png");

    /**
     * Created by createLicenseField with the letter filter and Enter handling attached, and shown
     * in place of primView while a key must be entered.
     */
    private LicenseCodeField licenseField;

    /**
     * Lines of the message shown for state -53. They are placed in rows 1 to 7, with
     * clickHereLabel as the fourth line.
     */
    private JLabel noConn1Label = new JLabel(Messages.getMsg("License.Gui.NoConn1"));
    private JLabel noConn2Label = new JLabel(Messages.getMsg("License.Gui.NoConn2"));
    private JLabel noConn3Label = new JLabel(Messages.getMsg("License.Gui.NoConn3"));
    private JLabel clickHereLabel;
    private JLabel noConn5Label = new JLabel(Messages.getMsg("License.Gui.NoConn5"));
    private JLabel noConn6Label = new JLabel(Messages.getMsg("License.Gui.NoConn6"));
    private JLabel noConn7Label = new JLabel(Messages.getMsg("License.Gui.NoConn7"));

    /**
     * Rebuilt by updateLicenseView on every state change. The labels below are reused across
     * rebuilds; only their text and color change.
     */
    private JPanel primView;
    private JLabel licensedToLabel = new JLabel(licensedTo);
    private JLabel productLabel = new JLabel();
    private JLabel expiryLabel = new JLabel();
    private JLabel messageLabel = new JLabel();
    /**
     * Holds messageLabel, a 5 px strut and an optional icon or link in one left-aligned row, and
     * is emptied and refilled on each rebuild.
     */
    private JPanel messagePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));

    /**
     * Clears the typed key, sets the dialog to state 47 and then asks it to fetch a license, in
     * that order.
     */
    private Runnable createTrialAction = new Runnable() {
        @Override
        public void run() {
            licenseField.setText("");
            infoDialog.setLicenseState(47);
            infoDialog.fetchLicense();
        }
    };

    /**
     * Composes the same upgrade mail as LicenseDialog2's sendMailUpgradeVersion, passing version,
     * host name and hardware key as message arguments. The dialog serves as owner of any mail
     * error dialog.
     */
    private Runnable contactSalesAction = new Runnable() {
        @Override
        public void run() {
            String version = PDFC.getVersion(false, false);
            String hwkey = LicenseChecker.getInstance().getHardwareKey();
            String uid = LicenseChecker.getHostName();
            LicenseDialog2.sendMail(infoDialog, "Mail.UpgradeVersion.subject", "Mail.UpgradeVersion.body", true,
                    version, uid, hwkey);
        }

    };

    /**
     * Creates and initializes the panel for the given dialog
     *
     * @param infoDialog the dialog that holds the license
     */
    public LicenseInfoPanel( LicenseDialog infoDialog ) {
        // The license field is added first, so the panel has content before any state event
        // arrives; propertyChange later swaps it for primView as needed.
        super( new BorderLayout() );
        this.infoDialog = infoDialog;
        add( createLicenseField(), BorderLayout.CENTER );

        primView = new JPanel();
        primView.setBackground( LicenseDialog.charcoal );
        Font controlFont = licensedToLabel.getFont();

        // -2 is TableLayout's preferred-size value, so those rows and the content column size
        // themselves to their components.
        double swidth = -2;
        double sGap = 20;
        double mGap = 50;
        // The left column is the caption's pixel width plus 20; for example, a caption measuring
        // 86 px gives a 106 px column. The measurement uses the label's default font, not the 13
        // pt bold font set below.
        int stringWidth = Toolkit.getDefaultToolkit().getFontMetrics(controlFont).stringWidth(licensedToLabel.getText());
        double leftWidth = stringWidth + sGap;
        // Columns are a 20 px gap, the caption column, a 20 px gap, the preferred-size content
        // column and a 20 px gap. Rows are a 50 px top gap, seven preferred rows numbered 1 to 7,
        // and a 50 px bottom gap.
        primView.setLayout(new TableLayout(new double[] {
                sGap, leftWidth, sGap, swidth, sGap
        }, new double[] {
                mGap, swidth, swidth, swidth, swidth, // license info; expiry date; message
                swidth, swidth, swidth,
                mGap
        }));

        noConn1Label.setForeground( Color.RED );
        noConn1Label.setFont( controlFont.deriveFont( 14.0f ) );

        noConn2Label.setForeground( Color.WHITE );
        noConn2Label.setFont( controlFont.deriveFont( 14.0f ) );

        noConn3Label.setForeground( Color.WHITE );
        noConn3Label.setFont( controlFont.deriveFont( 14.0f ) );

        // Runs ManualActivateTask on click, which opens the manual activation dialog later on the
        // event thread.
        clickHereLabel = ShapedDialog.createLinkWithAction( Messages.getMsg( "License.Gui.ClickHere" ), true,
                                                            Messages.getMsg( "License.Gui.ManualActivate" ),
                                                            new ManualActivateTask( this ) );
        clickHereLabel.setFont( controlFont.deriveFont( 14.0f ) );

        noConn5Label.setForeground( Color.WHITE );
        noConn5Label.setFont( controlFont.deriveFont( 14.0f ) );

        noConn6Label.setForeground( Color.WHITE );
        noConn6Label.setFont( controlFont.deriveFont( 14.0f ) );

        noConn7Label.setForeground( Color.WHITE );
        noConn7Label.setFont( controlFont.deriveFont( 14.0f ) );
        licensedToLabel.setForeground( Color.WHITE );
        licensedToLabel.setFont( controlFont.deriveFont( Font.BOLD, 13.0f ) );

        productLabel.setForeground( Color.WHITE );
        productLabel.setFont( controlFont.deriveFont( Font.BOLD, 24.0f ) );

        expiryLabel.setForeground( Color.WHITE );
        expiryLabel.setFont( controlFont.deriveFont( 18.0f ) );

        messageLabel.setForeground( Color.WHITE );
        messageLabel.setFont( controlFont.deriveFont( 13.0f ) );
        messageLabel.setName( "lblLicenseInfo" );
        messagePanel.setOpaque( false );

        // Registered last, once every label is styled, since each LICENSE_STATE change rebuilds
        // the view from these labels.
        infoDialog.addPropertyChangeListener( "LICENSE_STATE", this );
    }

    /**
     * Returns a white 13 pt label, bold or plain, used for the plain text pieces inside link rows.
     */
    private JLabel createInfoLabel( String text, boolean bold ) {
        JLabel label = new JLabel( text );
        label.setForeground( Color.WHITE );
        label.setFont( label.getFont().deriveFont( bold ? Font.BOLD : Font.PLAIN, 13f ) );
        return label;
    }

    private JTextField createLicenseField() {
        // The field is assigned before the filter and listener are installed, so the filter's
        // references to licenseField resolve to this instance.
        licenseField = new LicenseCodeField( this );
        ((PlainDocument)licenseField.getDocument()).setDocumentFilter( new LicenseKeyFilter() );
        licenseField.addActionListener( new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent actionEvent ) {
                // Enter installs an empty LicenseInfo on the dialog, asks the dialog to fetch a
                // license, and only after that sets state 47.
                LicenseInfo li = new LicenseInfo();

                // clear license info and set new state
                infoDialog.setLicense( li );
                infoDialog.fetchLicense();
                infoDialog.setLicenseState( 47 );
            }
        } );
        licenseField.setFont( licenseField.getFont().deriveFont( 20f ) );
        ((PDFCTextFieldUI)licenseField.getUI()).setBorderInsets( new Insets( 10, 10, 10, 10 ) );
        return licenseField;
    }

    /**
     * Filters key input: short input is reduced to upper-case letters, while long input is treated
     * as a complete pasted key.
     */
    private final class LicenseKeyFilter extends DocumentFilter {

        /**
         * Keeps only alphabetic characters, upper-cased: "ab-12c" becomes "ABC", and an all-digit
         * string becomes empty.
         */
        private String filterLetters( String string ) {
            StringBuilder build = new StringBuilder();
            for( int i = 0; i < string.length(); i++ ) {
                if( Character.isAlphabetic( string.charAt( i ) ) ) {
                    build.append( Character.toUpperCase( string.charAt( i ) ) );
                }
            }
            return build.toString();
        }

        @Override
        public void insertString( FilterBypass fb, int offset, String string, AttributeSet attr )
                                                                                                  throws BadLocationException {
            // Inserts only the filtered letters at the requested offset.
            String nString = filterLetters( string );
            Document doc = fb.getDocument();
            StringBuilder sb = new StringBuilder();
            sb.append( doc.getText( 0, doc.getLength() ) );
            sb.insert( offset, nString );
            super.insertString( fb, offset, nString, attr );
        }

        @Override
        public void replace( FilterBypass fb, int offset, int length, String text, AttributeSet attrs )
                                                                                                       throws BadLocationException {
            // Emptiness is captured before the edit, so the submit-mode switch below happens only
            // on the change from empty to non-empty.
            boolean areaNotEmpty = licenseField.getText().length() > 0;

            // given String is very long? Seems to be pasted license key if the
            // length is > 100
            if( text.length() > 100 ) {
                try {
                    infoDialog.applyLicenseKey( text );
                } catch( Exception e ) {
                    e.printStackTrace();
                    super.replace( fb, offset, length, "INVALID", attrs );
                }
            } else {
                // no license key: only filter non letter characters
                String string = filterLetters( text );

                Document doc = fb.getDocument();
                StringBuilder sb = new StringBuilder();
                sb.append( doc.getText( 0, doc.getLength() ) );
                sb.replace( offset, offset + length, string );
                super.replace( fb, offset, length, string, attrs );
                // activate the button after the first typed key
                if( !areaNotEmpty ) {
                    infoDialog.setSubmitMode( true );
                }
            }
        }

        @Override
        public void remove( FilterBypass fb, int offset, int length ) throws BadLocationException {
            // Emptiness is checked before and after the removal, so submit mode switches off
            // exactly when the last character is deleted.
            boolean areaNotEmpty = licenseField.getText().length() > 0;
            Document doc = fb.getDocument();
            StringBuilder sb = new StringBuilder();
            sb.append( doc.getText( 0, doc.getLength() ) );
            sb.delete( offset, offset + length );
            super.remove( fb, offset, length );
            // deactivate the button after the last key was deleted
            if( areaNotEmpty && licenseField.getText().length() == 0 ) {
                infoDialog.setSubmitMode( false );
            }
        }
    }

    private void updateLicenseView(int state ) {
        // Each rebuild starts from an empty grid and message row. messageLabel and the 5 px strut
        // are always re-added first, so icons and links follow the message text.
        primView.removeAll();
        messagePanel.removeAll();
        messagePanel.add( messageLabel );
        messagePanel.add( Box.createHorizontalStrut( 5 ) );

        // The state is read from the dialog's current license; states without a case leave
        // primView empty.
        switch( getLicenseInfo().getState() ) {
            case -12: {
                // The layout is shared by states -12, 61, 66 and 99: caption in column 1 row 1,
                // name in column 3 row 1, license key in row 2 and the message row in row 3.
                primView.add( licensedToLabel, "1,1" );

                productLabel.setText( getLicenseInfo().getName() );
                primView.add( productLabel, "3,1" );

                // expiryLabel shows the license key here, as it does in every branch that fills
                // it.
                expiryLabel.setText( getLicenseInfo().getLicenseKey() );
                primView.add( expiryLabel, "3,2" );

                messageLabel.setText( Messages.getMsg( "License.BetaExpiredNoLink" ) );
                messageLabel.setForeground( Color.RED );
                primView.add( messagePanel, "3,3" );

                // and the holding button should look like a link
                JLabel linkLabel = ShapedDialog.createLink( "www.vendor.example", true,
                                                            Messages.getMsg( "License.VendorWebsite" ) + " " );
                linkLabel.setFont( messageLabel.getFont() );
                linkLabel.setHorizontalTextPosition( SwingConstants.LEADING );
                linkLabel.setIcon( errorIcon );
                messagePanel.add( linkLabel );

                break;
            }
            case 61: {
                primView.add( licensedToLabel, "1,1" );

                productLabel.setText( getLicenseInfo().getName() );
                primView.add( productLabel, "3,1" );

                expiryLabel.setText( getLicenseInfo().getLicenseKey() );
                primView.add( expiryLabel, "3,2" );

                messageLabel.setText( getLicenseInfo().getDescription() );
                messageLabel.setForeground( Color.RED );
                // The error icon is appended after the strut, to the right of the red description.
                messagePanel.add( new JLabel( errorIcon ) );
                primView.add( messagePanel, "3,3" );

                // Row 4 reads as one sentence made of four pieces: the "to continue" text, the
                // create-trial link, the "or" text and the contact-sales link, with 16 px of space
                // above. The links run createTrialAction and contactSalesAction.
                JLabel label1 = createInfoLabel( Messages.getMsg( "License.Gui.ToContinue" ) + " ", false );
                JLabel label2 = ShapedDialog.createLinkWithAction(
                                                                  Messages.getMsg( "License.Gui.CreateTrial" ),
                                                                  true,
                                                                  Messages.getMsg( "License.Gui.CreateTrial.tooltip" ),
                                                                  createTrialAction );
                JLabel label3 = createInfoLabel( " " + Messages.getMsg( "License.Gui.Or" ) + " ", false );
                JLabel label4 = ShapedDialog.createLinkWithAction( Messages.getMsg( "License.Gui.ContactSales" ),
                                                                   true,
                                                                   Messages.getMsg( "License.Gui.ContactSales.tooltip" ),
                                                                   contactSalesAction );
                JPanel p = new JPanel( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
                p.setBorder( BorderFactory.createEmptyBorder( 16, 0, 0, 0 ) );
                p.setOpaque( false );

                p.add( label1 );
                p.add( label2 );
                p.add( label3 );
                p.add( label4 );
                primView.add( p, "3,4" );
                break;
            }
            case 66: {
                primView.add( licensedToLabel, "1,1" );

                productLabel.setText( getLicenseInfo().getName() );
                primView.add( productLabel, "3,1" );

                expiryLabel.setText( getLicenseInfo().getLicenseKey() );
                primView.add( expiryLabel, "3,2" );

                messageLabel.setText( getLicenseInfo().getDescription() );
                messageLabel.setForeground( Color.RED );
                primView.add( messagePanel, "3,3" );

                // The icon is added after the panel is placed and still appears, since the panel
                // is laid out later.
                messagePanel.add( new JLabel( errorIcon ) );
                break;
            }
            case -53: {
                // The error icon is right-aligned in the narrow caption column 1. Each message
                // line spans columns 2 to 3; for example, "2,1,3,1" runs from column 2 row 1 to
                // column 3 row 1.
                JPanel jp = new JPanel( new FlowLayout( FlowLayout.RIGHT, 5, 0 ) );
                jp.setOpaque( false );

                JLabel warnIconLabel = new JLabel( errorIcon );
                jp.add( warnIconLabel );
                primView.add( jp, "1,1,1,1" );

                primView.add( noConn1Label, "2,1,3,1" );
                primView.add( noConn2Label, "2,2,3,2" );
                primView.add( noConn3Label, "2,3,3,3" );
                primView.add( clickHereLabel, "2,4,3,4" );
                primView.add( noConn5Label, "2,5,3,5" );
                primView.add( noConn6Label, "2,6,3,6" );
                primView.add( noConn7Label, "2,7,3,7" );
                break;
            }
            /**
             * Valid license
             */
            case 99: {
                primView.add( licensedToLabel, "1,1" );

                productLabel.setText( getLicenseInfo().getName() );
                primView.add( productLabel, "3,1" );

                expiryLabel.setText( getLicenseInfo().getLicenseKey() );
                primView.add( expiryLabel, "3,2" );

                messageLabel.setText( getLicenseInfo().getDescription() );
                // Set to white explicitly because the other branches leave messageLabel red.
                messageLabel.setForeground( Color.WHITE );
                primView.add( messagePanel, "3,3" );

                /** Getting close to some days to expire? */
                if( getLicenseInfo().getDaysLeft() < 31 ) {
                    messagePanel.add( new JLabel( warningIcon ) );
                }
                break;
            }
        }
    }

    @Override
    public void propertyChange( PropertyChangeEvent evt ) {
        // The event's values are not used; the state is re-read from the dialog's license.
        // Everything is removed first so that only one view is shown.
        removeAll();

        LicenseInfo li = getLicenseInfo();

        // States -12, 99, 61, -53 and 66 show the rebuilt primView, and states 47, 15, 11 and 74
        // show the re-enabled key field. Any other state leaves the panel empty.
        switch( li.getState() ) {
            case -12:
            case 99:
            case 61:
            case -53:
            case 66: {
                // show the license view
                add( primView, BorderLayout.CENTER );
                updateLicenseView( getLicenseInfo().getState() );
                break;
            }
                // The user must enter the license.
                // Show the license field.
            case 47:
            case 15:
            case 11:
            case 74: {
                add( licenseField, BorderLayout.CENTER );
                licenseField.setEnabled( true );
                break;
            }
            default: {
                break;
            }
        }

        // Paints the field synchronously before the dialog is resized, then packs the dialog to
        // the new content and revalidates and repaints this panel. Finally it clamps the packed
        // bounds so the dialog stays on screen.
        licenseField.paintImmediately( 0, 0, licenseField.getSize().width, licenseField.getSize().height );
        infoDialog.pack();
        revalidate();
        repaint();
        Rectangle rect = infoDialog.getBounds();
        GuiUtils.clampToScreen( infoDialog, rect );
        infoDialog.setBounds( rect );
    }

    /**
     * Always asks the dialog, so every view reflects the license the dialog currently holds.
     */
    LicenseInfo getLicenseInfo() {
        return infoDialog.getLicense();
    }

    /**
     * @return the licenseField
     */
    public LicenseCodeField getLicenseField() {
        return licenseField;
    }

    /**
     * @param licenseField the licenseField to set
     */
    public void setLicenseField( LicenseCodeField licenseField ) {
        this.licenseField = licenseField;
    }
}

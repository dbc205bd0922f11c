/*
 * Shows a dialog that names a license problem, explains it and offers clickable remedies. A
 * LicenseProblem carries its ordered list of SolutionType values and builds the localized body
 * text. The constructor turns these into a headline, a wrapping text area and one link per
 * solution, each bound to a SolutionAction. Clicking a link opens a web page, composes a mail
 * through sendMail, or shows another license dialog and then re-reads the license. Closing through
 * the quit button or a successful remedy runs onClose, which keeps the application running only if
 * the license state is then 99 or 82 and otherwise calls System.exit.
 */
package com.inet.pdfc.gui.info;

import com.inet.pdfc.LicenseChecker;
import com.inet.pdfc.LicenseInfo;
import com.inet.pdfc.PDFC;
import com.inet.pdfc.gui.ErrorDialog;
import com.inet.pdfc.gui.GuiUtils;
import com.inet.pdfc.gui.ShapedDialog;
import com.inet.pdfc.i18n.Messages;
import com.inet.pdfc.ui.PDFCButtonUI;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

/**
 * A Dialog that shows license problems and possible solutions
 *
 *
 */
public class LicenseDialog2 extends ShapedDialog {

    /**
     * Evaluated once when the class loads and compares only the default locale's country with
     * Germany's. It decides which solutions Expired offers and what buyFromShop does; later
     * changes to the default locale are not seen.
     */
    private static final boolean isGermanLocale = Locale.GERMANY.getCountry().equals( Locale.getDefault().getCountry() );

    /**
     * Each constant is one remedy. Its name forms the message keys License.Gui.Solution.<name> and
     * License.Gui.Solution.<name>.tooltip for the link, and SolutionAction.run switches on it.
     */
    public enum SolutionType {
        manualActivate,
        requestNewAutoTrial,
        sendMailTrial,
        sendMailUpgradeVersion,
        sendMailExpired,
        sendMailBetaExpiredSupport,
        enterLicenseKey,
        buyFromShop,
        downloadNewVersion
    }

    /**
     * Each problem keeps its remedies in display order. The constant name also completes the keys
     * License.Gui.Header.<name> and License.Gui.Body.<name>.
     */
    public enum LicenseProblem {
        AutoActivatonError( SolutionType.manualActivate, SolutionType.enterLicenseKey,
                            SolutionType.sendMailTrial ),
        /**
         * With a German default country the list is buyFromShop then enterLicenseKey; elsewhere
         * sendMailExpired is appended as a third entry.
         */
        Expired( isGermanLocale ? new SolutionType[] { SolutionType.buyFromShop, SolutionType.enterLicenseKey }
                : new SolutionType[] { SolutionType.buyFromShop, SolutionType.enterLicenseKey,
                        SolutionType.sendMailExpired } ),
        ExpiredVersion( SolutionType.requestNewAutoTrial, SolutionType.buyFromShop,
                        SolutionType.enterLicenseKey, SolutionType.sendMailUpgradeVersion ),
        ExpiredBeta( SolutionType.downloadNewVersion, SolutionType.sendMailBetaExpiredSupport );

        /**
         * The array is handed to createContentPanel as it is, and its first entry is rendered bold
         * and larger as the main suggestion.
         */
        private SolutionType[] solutions;

        LicenseProblem(SolutionType... solutions) {
            this.solutions = solutions;
        }

        /**
         * Calculate the detailed problem description
         *
         * @param licenseInfo the license the description is built for
         * @return the localized description
         */
        public String getBodyText( LicenseInfo licenseInfo ) {
            // Only Expired and ExpiredVersion pass arguments into the message; every other problem
            // uses the bare body key.
            switch( this ) {
                case Expired: {
                    // Formats the expiry date in the default locale's medium style, so the same
                    // date reads differently per locale. The message receives the license type
                    // name first and the date second.
                    String date = DateFormat.getDateInstance( DateFormat.MEDIUM ).format( licenseInfo.getExpiryDate() );
                    String licenseTypeName = licenseInfo.getLicenseTypeName();
                    return Messages.getMsg( "License.Gui.Body." + this, licenseTypeName, date );
                }
                case ExpiredVersion: {
                    // client: <licenseType>
                    String licenseTypeName = licenseInfo.getLicenseTypeName();

                    // client: <licenseVersion>
                    String licenseVersion = Integer.toString( licenseInfo.getVersion() );

                    // client: <currentVersion>
                    String currentVersion = PDFC.getVersion( true, false );

                    // Argument order is license type name, licensed version number as a decimal
                    // string, then the running version string; for example, a version 12 license
                    // passes "12" as the second argument.
                    return Messages.getMsg( "License.Gui.Body." + this, licenseTypeName, licenseVersion, currentVersion );
                }
                default:
                    return Messages.getMsg( "License.Gui.Body." + this );
            }
        }

    }

    private ImageIcon errorIcon = GuiUtils.getImageIcon( "error_14.png" );

    private ImageIcon listItemIcon = GuiUtils.getImageIcon( "listItem.png" );

    /**
     * Created with the instance and reused: createContentPanel adds it to the button row, and
     * isContinueAvailable relabels it once the license state allows continuing. Its action goes
     * through onClose, so clicking it may end the application.
     */
    private JButton quitButton = new JButton( new AbstractAction( Messages.getMsg( "License.Gui.Quit" ) ) {

        @Override
        public void actionPerformed( ActionEvent e ) {
            onClose( e );
        }
    } );

    /**
     * Builds the body from the license with the problem's getBodyText and delegates to the other
     * constructor.
     */
    public LicenseDialog2( Window owner, String titleKey, LicenseInfo licenseInfo, LicenseProblem problem) {
        this( owner, titleKey, problem, problem.getBodyText( licenseInfo ) );
    }

    /**
     * Takes a ready body text, for callers that compose their own description.
     */
    public LicenseDialog2( Window owner, String titleKey, LicenseProblem problem, String body) {
        super( owner, Messages.getMsg( titleKey ), true );

        // The content is built before pack so that the packed size covers the headline, the text
        // and all solution links.
        addContent( createContentPanel( Messages.getMsg( "License.Gui.Header." + problem ), body, problem.solutions ) );
        pack();
        // Centering uses the packed size, which is why it runs after pack.
        setLocationRelativeTo( owner );
    }

    /**
     * Builds a one-column grid with these rows: headline, a 10 px gap, the wrapped body filling
     * the remaining height, a gap, the solutions caption, then one row per solution starting at
     * row 5. The quit button sits right-aligned below. A null solutions array leaves out the
     * caption and the links.
     */
    private Component createContentPanel( String headline,
                                          String body,
                                          SolutionType... solutions ) {
        // Recolors the dialog itself as well, not just the panel being built.
        setBackground( charcoal );

        int space = 10;

        JPanel jp = new JPanel( new BorderLayout() );
        jp.setBorder( BorderFactory.createEmptyBorder( space, space, 0, space ) );
        jp.setOpaque( false );

        double pref = TableLayout.PREFERRED;

        JPanel primView = new JPanel( new TableLayout( new double[] { pref },
                                                       new double[] { pref, space, TableLayout.FILL, space, pref, pref, pref, pref } ) );
        primView.setBackground( charcoal );
        primView.setBorder( BorderFactory.createEmptyBorder( space, space, space, space ) );

        JLabel headlineLabel = new JLabel( headline );
        Dimension preferredSize2 = headlineLabel.getPreferredSize();
        // Gives the headline at least 400 px of width: a 250 px headline becomes 400, a 520 px one
        // stays 520, so the dialog never packs narrower than that.
        preferredSize2.width = Math.max( 400, preferredSize2.width );
        headlineLabel.setPreferredSize( preferredSize2 );

        headlineLabel.setHorizontalTextPosition( SwingConstants.TRAILING );
        headlineLabel.setIcon( errorIcon );
        headlineLabel.setIconTextGap( 5 );
        headlineLabel.setForeground( Color.RED );
        primView.add( headlineLabel, "0,0" );

        JTextArea textArea = new JTextArea();
        textArea.setWrapStyleWord( true );
        textArea.setLineWrap( true );
        textArea.setForeground( Color.WHITE );
        textArea.setOpaque( false );
        textArea.setText( body );
        // With line wrapping on, giving the text area a 400 px width makes its preferred height
        // match the body wrapped at that width, which pack then uses.
        textArea.setSize( 400, 1000 );
        primView.add( textArea, "0,2" );

        if( solutions != null ) {
            JLabel solutionsLabel = new JLabel( Messages.getMsg( "License.Gui.Solutions" ) );
            solutionsLabel.setForeground( Color.WHITE );
            primView.add( solutionsLabel, "0,4" );

            for( int i = 0; i < solutions.length; i++ ) {
                SolutionType solution = solutions[i];
                // Each link shows the localized solution name with its tooltip and runs a new
                // SolutionAction for that solution when clicked.
                JLabel linkLabel = ShapedDialog.createLinkWithAction( Messages.getMsg( "License.Gui.Solution."
                                                                                       + solution ), true, Messages
                                                                                       .getMsg( "License.Gui.Solution."
                                                                                                + solution
                                                                                                +
                                                                                                ".tooltip" ),
                                                                      new SolutionAction( solution ) );
                linkLabel.setIcon( listItemIcon );
                // The first listed solution is the recommended one and is shown bold and 2.5
                // points larger; for example, a 12 pt font becomes 14.5 pt bold.
                if( i == 0 ) {
                    Font font = linkLabel.getFont();
                    linkLabel.setFont( font.deriveFont( java.awt.Font.BOLD ).deriveFont(
                                                                                         font.getSize2D() + 2.5f ) );
                }
                // Cell "0,n" means column 0, row n. Solution i goes to row 5 + i, so the first
                // link lands in row 5, right under the caption in row 4.
                primView.add( linkLabel, "0," + ( 5 + i ) );
            }
        }
        jp.add( primView, BorderLayout.CENTER );

        // add the button
        ///////////////////////////////////////////////////////////////////////
        JPanel buttonPanel = new JPanel( new FlowLayout( FlowLayout.RIGHT, 0, 0 ) );
        buttonPanel.setOpaque( false );
        buttonPanel.setBorder( BorderFactory.createEmptyBorder( space, 0, 5, 0 ) );

        // The button UI is set each time the panel is built, on the single shared button instance.
        quitButton.setUI( new PDFCButtonUI() );
        buttonPanel.add( quitButton );

        jp.add( buttonPanel, BorderLayout.SOUTH );

        return jp;
    }

    /**
     * Click handler for one solution link. As an inner class it reaches the enclosing dialog,
     * which it closes or uses as owner of mail error dialogs.
     */
    private class SolutionAction implements Runnable {

        private SolutionType solution;

        public SolutionAction(SolutionType solution) {
            this.solution = solution;
        }

        @Override
        public void run() {

            // Version, host name and hardware key are gathered on every click, whether or not the
            // chosen case uses them.
            String version = PDFC.getVersion( true, false );
            String uid = LicenseChecker.getHostName();
            String hwkey = LicenseChecker.getInstance().getHardwareKey();
            LicenseDialog2 owner = LicenseDialog2.this;
            switch( solution ) {
                case buyFromShop:
                    // With a German default country the sales mail is composed and the licensing
                    // page is opened; otherwise only the purchase page is opened.
                    if( isGermanLocale ) {
                        LicenseDialog2.sendMail( owner, "Mail.BuyFromShop.subject", "Mail.BuyFromShop.body",
                                                 true );
                        openUrl( "https://www.vendor.example/products/pdf-content-comparer#licensing" );
                    } else {
                        openUrl( "https://www.vendor.example/products/pdf-content-comparer/purchase" );
                    }
                    break;
                case manualActivate:
                    try {
                        // The hardware key is URL-encoded as UTF-8 so it can travel as the uid
                        // query parameter. An encoding failure is only printed, and no page opens.
                        openUrl( "https://www.vendor.example/products/pdf-content-comparer/activate?uid="
                                 + URLEncoder.encode( hwkey, "utf-8" ) );
                    } catch( UnsupportedEncodingException e ) {
                        e.printStackTrace();
                    }
                    break;
                case enterLicenseKey: {
                    // A fresh LicenseInfo in state 11 is handed to LicenseDialog.show. Afterwards
                    // the license is read again from LicenseChecker, not from this object, to see
                    // whether the entry succeeded.
                    LicenseInfo licenseInfo = new LicenseInfo();
                    licenseInfo.setState( 11 );

                    LicenseDialog.show( licenseInfo );

                    licenseInfo = LicenseChecker.getLicense();
                    // If the key led to state 99 or 82, this dialog closes through onClose, whose
                    // own state check then keeps the application alive.
                    if( licenseInfo != null
                        && ( licenseInfo.getState() == 99 || licenseInfo.getState() == 82 ) ) {
                        LicenseDialog2.this.onClose( null );
                    }
                    break;
                }
                case sendMailTrial:
                    LicenseDialog2.sendMail( owner, "Mail.Trial.subject", "Mail.Trial.body", false, version,
                                             uid, hwkey );
                    break;
                case sendMailUpgradeVersion:
                    LicenseDialog2.sendMail( owner, "Mail.UpgradeVersion.subject", "Mail.UpgradeVersion.body",
                                             true, version, uid, hwkey );
                    break;
                case sendMailExpired:
                    // The expired mail passes the current license's type name before the version,
                    // host name and hardware key.
                    String licenseType = LicenseChecker.getLicense().getLicenseTypeName();
                    LicenseDialog2.sendMail( owner, "Mail.Expired.subject", "Mail.Expired.body", true,
                                             licenseType, version, uid, hwkey );
                    break;
                case sendMailBetaExpiredSupport:
                    // The beta-expired mail uses the second mailbox and passes only the version
                    // and the operating system name.
                    LicenseDialog2.sendMail( owner, "Mail.BetaExpired.subject", "Mail.BetaExpired.body", false,
                                             version, System.getProperty( "os.name" ) );
                    break;
                case requestNewAutoTrial: {
                    // Lets the user request a new trial in the license info dialog, then applies
                    // the same state 99 or 82 check as after key entry to decide whether to close.
                    LicenseDialog.showInfoDialog();
                    LicenseInfo licenseInfo = LicenseChecker.getLicense();
                    if( licenseInfo != null
                        && ( licenseInfo.getState() == 99 || licenseInfo.getState() == 82 ) ) {
                        LicenseDialog2.this.onClose( null );
                    }
                    break;
                }
                case downloadNewVersion:
                    openUrl( "https://www.vendor.example/products/pdf-content-comparer" );
                    break;
            }
        }
    }

    /**
     * Opens the mail client with a localized subject and body.
     */
    public static void sendMail( Window window, String subjectKey, String body, boolean international,
                                 Object... args ) {
        // The international flag selects which of two mailbox local parts the mailto target uses.
        // The same string is shown in the error dialog if no mail client can be opened.
        String uriStr = "mailto:" + ( international ? "sales" : "pdfc" ) + "@vendor.example";
        try {
            // URLEncoder follows form encoding and turns spaces into '+', which a mail client
            // would show literally, so each '+' is replaced by %20. A real plus sign was already
            // encoded as %2B and is not touched. Example: "Order Request" becomes Order+Request,
            // then Order%20Request. Only the body message receives args.
            String encodedBody = URLEncoder
                    .encode( Messages.getMsg( body, args ), Charset.defaultCharset().name() )
                    .replace( "+", "%20" );
            String encodedSubject = URLEncoder.encode( Messages.getMsg( subjectKey ), Charset.defaultCharset()
                    .name() ).replace(
                                                                                                             "+",
                                                                                                             "%20" );
            // An IOException from opening the URI shows an error dialog naming the mailto target,
            // with its support link hidden. Encoding and URI syntax errors are only printed.
            GuiUtils.browseUri( new URI( uriStr + "?subject=" + encodedSubject + "&body=" + encodedBody ) );
        } catch( UnsupportedEncodingException e ) {
            e.printStackTrace();
        } catch( IOException e ) {
            ErrorDialog errorDialog = new ErrorDialog( window, Messages.getMsg( "Mail.SendError.title" ), Messages
                    .getMsg( "Mail.SendError.body", uriStr ), null, 0 );
            errorDialog.setSupportLinkVisible( false );
            errorDialog.setVisible( true );
        } catch( URISyntaxException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a fixed web address. Any failure is printed to standard error, and the click then does
     * nothing visible.
     */
    private void openUrl( String string ) {
        try {
            GuiUtils.browseUri( new URI( string ) );
        } catch( IOException e ) {
            e.printStackTrace();
        } catch( URISyntaxException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the live license from LicenseChecker. For state 99 or 82 it relabels the quit button
     * to Continue as a side effect and returns true; a null license or any other state returns
     * false.
     */
    private boolean isContinueAvailable() {
        LicenseInfo license = LicenseChecker.getLicense();
        if( license != null
            && ( license.getState() == 99 || license.getState() == 82 ) ) {
            quitButton.setText( Messages.getMsg( "License.Gui.Continue" ) );
            return true;
        }
        return false;
    }

    /**
     * @see com.inet.pdfc.gui.ShapedDialog#onClose(ActionEvent evt)
     */
    @Override
    protected void onClose( ActionEvent evt ) {
        // The dialog closes first, and the state check afterwards decides whether the whole
        // application ends. A user who dismisses the dialog without a license in state 99 or 82
        // therefore terminates the program.
        super.onClose( evt );
        if( !isContinueAvailable() ) {
            exitApplication();
        }
    }

    /**
     * Protected so a subclass can replace what happens when the dialog closes without a usable
     * license state; here it stops the JVM with exit status 0.
     */
    protected void exitApplication() {
        System.exit( 0 );
    }

}

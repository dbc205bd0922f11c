/*
 * Shows a modal dialog for a license problem and offers ways to fix it. A LicenseNotice supplies
 * the header and body message keys, builds the body text from the LicenseModel, and holds an
 * ordered list of LicenseAction remedies. createContentPanel turns each remedy into a clickable
 * link that runs a SolutionAction. A SolutionAction sends a mail through the system client, opens
 * a browser page, or reopens the license dialog and closes this one once the current license is
 * valid. Every close re-checks the current license: if it is not valid, exitApplication ends the
 * JVM.
 */
package com.inet.pdfc.gui.info;

import com.inet.lib.util.NetworkFunctions;
import com.inet.pdfc.LicenseModel;
import com.inet.pdfc.PDFC;
import com.inet.pdfc.PDFCLicenseChecker;
import com.inet.pdfc.gui.ErrorDialog;
import com.inet.pdfc.gui.GUIUtils;
import com.inet.pdfc.gui.MainWindow;
import com.inet.pdfc.gui.ThemedDialog;
import com.inet.pdfc.i18n.Msg;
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

/**
 * Dialog to show an overlaying modal window for showing license errors in PDFC
 */
public class LicenseErrorDialog extends ThemedDialog {

    /* True if the country of the default locale is Germany. */
    private static final boolean isGerman = Locale.GERMANY.getCountry().equals(Locale.getDefault().getCountry());

    /**
     * List of possible actions
     */
    public static enum LicenseAction {
        /**
         * Each constant name is appended to "License.Gui.Solution." to find the link label and
         * tooltip keys, and SolutionAction.run switches on it to pick the behaviour.
         */
        manualActivate, requestNewAutoTrial, sendMailTrial, sendMailUpgradeVersion, sendMailExpired, sendMailBetaExpiredSupport,
        enterLicenseKey, buyFromShop, downloadNewVersion
    }

    /**
     * Events for license errors
     */
    public static enum LicenseNotice {
        /**
         * The varargs list gives the remedies in display order, and the first one is drawn bold
         * and larger. The constant name also completes the "License.Gui.Header." and
         * "License.Gui.Body." message keys.
         */
        AutoActivatonError(LicenseAction.manualActivate, LicenseAction.enterLicenseKey, LicenseAction.sendMailTrial), //
        /**
         * When the default locale's country is Germany, the expired-license mail remedy is left
         * out; there, buyFromShop itself sends a sales mail and opens the licensing page.
         */
        Expired(isGerman ? new LicenseAction[]{LicenseAction.buyFromShop, LicenseAction.enterLicenseKey} : new LicenseAction[]{LicenseAction.buyFromShop, LicenseAction.enterLicenseKey, LicenseAction.sendMailExpired}), //
        ExpiredVersion(LicenseAction.requestNewAutoTrial, LicenseAction.buyFromShop, LicenseAction.enterLicenseKey, LicenseAction.sendMailUpgradeVersion), //
        ExpiredBeta(LicenseAction.downloadNewVersion, LicenseAction.sendMailBetaExpiredSupport), //
        NoPermisson(LicenseAction.enterLicenseKey, LicenseAction.buyFromShop);

        /**
         * Read directly by the enclosing dialog's constructor. It is never null, because varargs
         * always produces an array.
         */
        private LicenseAction[] solutions;

        private LicenseNotice(LicenseAction... solutions) {
            this.solutions = solutions;
        }

        /**
         * @param model the current {@link LicenseModel}
         * @return the message.
         */
        public String getMessage(LicenseModel model) {
            // Only Expired, ExpiredVersion and NoPermisson read the model, so for
            // AutoActivatonError and ExpiredBeta a null model is never touched. The message
            // arguments follow the order shown, and the translated texts must use their
            // placeholders in that order.
            switch (this) {
                case Expired: {
                    // Formatted in the default locale's medium date style and passed after the
                    // license type string.
                    String expirationDate = DateFormat.getDateInstance(DateFormat.MEDIUM).format(model.getExpirationDate());
                    String knownBodyKey = model.getLicenseTypeString();
                    return Msg.getMsg("License.Gui.Body." + this, knownBodyKey, expirationDate);
                }
                case ExpiredVersion: {
                    String knownBodyKey = model.getLicenseTypeString();
                    // The license's version number is passed as text, followed by the running
                    // program version, so the message can contrast the two.
                    String licversion = Integer.toString(model.getLicenseVersion());
                    String pdfcversion = PDFC.getVersion( true, false);
                    return Msg.getMsg("License.Gui.Body." + this, knownBodyKey, licversion, pdfcversion);
                }
                case NoPermisson:
                    String knownBodyKey = model.getLicenseTypeString();
                    return Msg.getMsg("License.Gui.Body." + this, knownBodyKey);
                default:
                    break;
            }
            // Reached for AutoActivatonError and ExpiredBeta, which use a fixed body without
            // arguments.
            return Msg.getMsg("License.Gui.Body." + this);
        }
    }

    /**
     * Shown to the left of the red header text.
     */
    private ImageIcon errorIcon = GUIUtils.getImageIcon("error_14.png");

    /**
     * Used as the bullet in front of every remedy link.
     */
    private ImageIcon listIcon = GUIUtils.getImageIcon("listItem.png");

    /**
     * Quitting goes through close, which ends the application unless a valid license exists by
     * then. hasValidLicense relabels this button to "Continue" when one does.
     */
    private JButton quitButton = new JButton(new AbstractAction(Msg.getMsg("License.Gui.Quit")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            close(e);
        }
    });

    /**
     * Owner window for the license dialog that SolutionAction opens.
     */
    private MainWindow parentWindow;

    /**
     * Create a new dialog
     * 
     * @param model {@link LicenseModel}
     * @param event {@link LicenseNotice}
     */
    public LicenseErrorDialog(MainWindow window, String errorHeaderMessage, LicenseModel model, LicenseNotice event) {
        // The body text is computed before delegating, so the model must be non-null for the
        // notices whose message reads it.
        this(window, errorHeaderMessage, event, event.getMessage(model));
    }

    /**
     * Create a new dialog
     * 
     * @param window a {@link MainWindow}
     * @param errorHeaderMessage String
     * @param event {@link LicenseNotice}
     * @param errorMessage the message to show
     */
    public LicenseErrorDialog(MainWindow window, String errorHeaderMessage, LicenseNotice event, String errorMessage) {
        // errorHeaderMessage is a message key, not display text: it is translated here to become
        // the window title.
        super(window, Msg.getMsg(errorHeaderMessage), true);
        this.parentWindow = window;
        // The header key is built from the notice name; for example, Expired gives
        // "License.Gui.Header.Expired".
        Component comp = createContentPanel(Msg.getMsg("License.Gui.Header." + event), errorMessage, event.solutions);
        addToContentArea(comp);
        // Packing after the content is added sizes the dialog to its components before it is
        // centred on the owner window.
        pack();
        setLocationRelativeTo(window);
    }

    /**
     * Lays out one column: the title in row 0, a 10 px gap, the wrapping message in the filling
     * row 2, another gap, the "solutions" caption in row 4, and then one remedy per row from row 5
     * on. The quit button sits right-aligned below this panel.
     */
    private Component createContentPanel(String header, String message, LicenseAction... sendMailSolutions) {
        setBackground(charcoal);
        int inset = 10;
        int gap = 10;
        JPanel content = new JPanel(new BorderLayout());
        content.setBorder(BorderFactory.createEmptyBorder(inset, inset, 0, inset));
        content.setOpaque(false);
        double p = TableLayout.PREFERRED;
        JPanel buttonPanel = new JPanel(new TableLayout(new double[]{p}, new double[]{p, gap, TableLayout.FILL, gap, p, p, p,
                TableLayout.PREFERRED}));
        buttonPanel.setBackground(charcoal);
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(inset, inset, inset, inset));
        JLabel title = new JLabel(header);
        Dimension preferredSize = title.getPreferredSize();
        // Forces a minimum width of 400 px, while a longer header keeps its own wider size. This
        // matches the 400 px given to the message area.
        preferredSize.width = Math.max(400, preferredSize.width);
        title.setPreferredSize(preferredSize);
        title.setHorizontalTextPosition(JLabel.TRAILING);
        title.setIcon(errorIcon);
        title.setIconTextGap(5);
        title.setForeground(Color.RED);
        buttonPanel.add(title, "0,0");
        JTextArea text = new JTextArea();
        text.setWrapStyleWord(true);
        text.setLineWrap(true);
        text.setForeground(Color.WHITE);
        text.setOpaque(false);
        text.setText(message);
        // Giving the wrapping text area a 400 px width before pack lets its preferred height
        // account for the wrapped lines.
        text.setSize(400, 1000);
        buttonPanel.add(text, "0,2");
        // With an empty array only the caption appears, with no links below it.
        if (sendMailSolutions != null) {
            JLabel postSolution = new JLabel(Msg.getMsg("License.Gui.Solutions"));
            postSolution.setForeground(Color.WHITE);
            buttonPanel.add(postSolution, "0,4");
            for (int i = 0; i < sendMailSolutions.length; i++) {
                LicenseAction int_solution = sendMailSolutions[i];
                // For example, buyFromShop reads "License.Gui.Solution.buyFromShop" and
                // "License.Gui.Solution.buyFromShop.tooltip". Clicking the link runs a
                // SolutionAction bound to that remedy.
                JLabel solutionLabel = createLinkWithAction(Msg.getMsg("License.Gui.Solution." + int_solution), true, Msg.getMsg("License.Gui.Solution."
                        + int_solution + ".tooltip"), new SolutionAction(int_solution));
                solutionLabel.setIcon(listIcon);
                // Only the first, preferred remedy is emphasised: bold and 2.5 points larger, so a
                // 12 pt label becomes 14.5 pt.
                if (i == 0) {
                    Font font = solutionLabel.getFont();
                    solutionLabel.setFont(font.deriveFont(Font.BOLD).deriveFont(font.getSize2D() + 2.5f));
                }
                // The row index follows the remedy's position; the third remedy (i = 2) goes into
                // cell "0,7".
                buttonPanel.add(solutionLabel, "0," + (5 + i));
            }
        }
        content.add(buttonPanel, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        buttons.setOpaque(false);
        buttons.setBorder(BorderFactory.createEmptyBorder(inset, 0, 5, 0));
        quitButton.setUI(new PDFCButtonUI());
        buttons.add(quitButton);
        content.add(buttons, BorderLayout.SOUTH);
        return content;
    }

    /**
     * Runnable to execute a solution action
     */
    private class SolutionAction implements Runnable {
        /**
         * The remedy this runnable performs, fixed when the link is built.
         */
        private LicenseAction action;

        public SolutionAction(LicenseAction action) {
            this.action = action;
        }

        @Override
        public void run() {
            // Version, host name and hashed hardware key are collected for every remedy. The mail
            // cases pass them as message arguments in a fixed order that the body texts rely on.
            String pdfcVersion = PDFC.getVersion( true, false);
            String hostname = NetworkFunctions.getLocalHostName();
            String sysID = PDFCLicenseChecker.getHashedHardwareKey();
            LicenseErrorDialog dialog = LicenseErrorDialog.this;
            switch (action) {
            // Mail solutions
                case sendMailTrial: {
                    sendMail(dialog, "Mail.Trial.subject", "Mail.Trial.body", false, pdfcVersion, hostname, sysID);
                    break;
                }
                case sendMailExpired: {
                    LicenseModel licenseModel = PDFCLicenseChecker.getCurrentLicenseModel();
                    String licenseType = licenseModel.getLicenseTypeString();
                    // The expired-license mail puts the license type first, ahead of the version,
                    // host and system ID, and goes to sales.
                    sendMail(dialog, "Mail.Expired.subject", "Mail.Expired.body", true, licenseType, pdfcVersion, hostname, sysID);
                    break;
                }
                case sendMailUpgradeVersion: {
                    sendMail(dialog, "Mail.UpgradeVersion.subject", "Mail.UpgradeVersion.body", true, pdfcVersion, hostname, sysID);
                    break;
                }
                case sendMailBetaExpiredSupport: {
                    // The beta support mail sends only the version and the operating system name,
                    // to the support address.
                    sendMail(dialog, "Mail.BetaExpired.subject", "Mail.BetaExpired.body", false, pdfcVersion, System.getProperty("os.name"));
                    break;
                }
                case enterLicenseKey: {
                    // Opens the license dialog with an empty model. After it returns, the current
                    // license is re-read, and if it is valid this dialog closes without exiting.
                    LicenseDialog.showLicenseDialog(new LicenseModel(null), parentWindow);
                    LicenseModel model = PDFCLicenseChecker.getCurrentLicenseModel();
                    if (model != null && model.isValid()) {
                        close(null);
                    }
                    break;
                }
                case requestNewAutoTrial: {
                    // Same as entering a key, except that the license dialog gets a null model.
                    LicenseDialog.showLicenseDialog(null, parentWindow);
                    LicenseModel model = PDFCLicenseChecker.getCurrentLicenseModel();
                    if (model != null && model.isValid()) {
                        close(null);
                    }
                    break;
                }
                case manualActivate: {
                    try {
                        // The activation page URL carries the hashed hardware key. An encoding
                        // failure is shown but does not stop the license dialog from opening next.
                        openUrl(GUIUtils.getActivationURL(sysID));
                    } catch (UnsupportedEncodingException e) {
                        ErrorDialog.showError(e, rootPane);
                    }
                    // afterwards let the user enter the license key
                    LicenseDialog.showLicenseDialog(new LicenseModel(null), parentWindow);
                    LicenseModel model = PDFCLicenseChecker.getCurrentLicenseModel();
                    if (model != null && model.isValid()) {
                        close(null);
                    }
                    break;
                }
                // Buy from shop
                case buyFromShop:
                    // With a German default locale, a sales mail without arguments is composed and
                    // the licensing page opened; other locales only open the purchase page.
                    if (isGerman) {
                        sendMail(dialog, "Mail.BuyFromShop.subject", "Mail.BuyFromShop.body", true);
                        openUrl("https://www.vendor.example/products/pdf-content-comparer#licensing");
                    } else {
                        openUrl("https://www.vendor.example/products/pdf-content-comparer/purchase");
                    }
                    break;
                // Update Software
                case downloadNewVersion:
                    openUrl("https://www.vendor.example/products/pdf-content-comparer");
                    break;
            }
        }
    };

    /**
     * Use the system mail client to send a mail to support
     * 
     * @param parent {@link Window}
     * @param subjectKey message key of the subject
     * @param bodyKey message key of the body
     * @param sales sales or support mail
     * @param bodyArguments arguments for the mail body
     */
    @SuppressWarnings("resource")
    public static void sendMail(Window parent, String subjectKey, String bodyKey, boolean sales, Object... bodyArguments) {
        // The sales flag chooses between the sales and the support mailbox.
        String mail = "mailto:" + (sales ? "sales" : "support") + "@vendor.example";
        try {
            // URLEncoder turns spaces into '+', which mail clients show literally in a mailto
            // link, so they are replaced with %20. For example, "Hello world" becomes
            // "Hello+world" and then "Hello%20world". A literal plus has already been encoded as
            // %2B, so it is unaffected.
            String body = URLEncoder.encode(Msg.getMsg(bodyKey, bodyArguments), Charset.defaultCharset().name());
            body = body.replace("+", "%20");
            String subject = URLEncoder.encode(Msg.getMsg(subjectKey), Charset.defaultCharset().name());
            subject = subject.replace("+", "%20");
            GUIUtils.openURI(new URI(mail + "?subject=" + subject + "&body=" + body));
        } catch (UnsupportedEncodingException e1) {
            ErrorDialog.showError(e1, null);
        } catch (IOException e) {
            // When the mail client cannot be opened, the error names the target address so the
            // user can write the mail by hand. The support option is hidden in that dialog.
            ErrorDialog dlg = new ErrorDialog(parent, Msg.getMsg("Mail.SendError.title"), Msg.getMsg("Mail.SendError.body", mail), null,
                    0);
            dlg.setSupportVisible(false);
            dlg.setVisible(true);
        } catch (URISyntaxException e) {
            ErrorDialog.showError(e, null);
        }
    }

    private void openUrl(String url) {
        try {
            GUIUtils.openURI(new URI(url));
        } catch (IOException ex) {
            // URL failures are reported relative to this dialog's root pane, and the dialog stays
            // open.
            ErrorDialog.showError(ex, rootPane);
        } catch (URISyntaxException ex) {
            ErrorDialog.showError(ex, rootPane);
        }
    }

    /**
     * Has a side effect besides the check: when the license is valid it relabels the quit button
     * to "Continue".
     */
    private boolean hasValidLicense() {
        LicenseModel model = PDFCLicenseChecker.getCurrentLicenseModel();
        if (model != null && model.isValid()) {
            quitButton.setText(Msg.getMsg("License.Gui.Continue"));
            return true;
        }
        return false;
    }

    @Override
    protected void close(ActionEvent event) {
        // The dialog is closed first, then the license is checked. This applies to the quit button
        // and to every remedy that closes the dialog.
        super.close(event);
        if (!hasValidLicense()) {
            exitApplication();
        }
    }

    /**
     * Close the application
     */
    protected void exitApplication() {
        // Ends the JVM with status 0. Being protected, it can be overridden to avoid a hard exit.
        System.exit(0);
    }

}

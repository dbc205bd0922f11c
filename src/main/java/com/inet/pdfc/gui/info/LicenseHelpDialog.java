/*
 * Builds a help dialog with three ways to get support for license activation. The first opens the
 * activation page for this machine's hashed hardware key. The second composes a support mail
 * filled in with the host name, system ID, activation key and version. The third saves those
 * details, plus the active license's entries, to a text file the user chooses. The mail text reads
 * the activation key only when clicked, so setActivationKey still takes effect after construction.
 * Failures in these actions are only logged, not shown to the user.
 */
package com.inet.pdfc.gui.info;

import com.inet.config.structure.core.CoreSystemStructureProvider;
import com.inet.config.structure.core.license.LicenseEntry;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.lib.util.NetworkFunctions;
import com.inet.pdfc.PDFC;
import com.inet.pdfc.PDFCLicenseChecker;
import com.inet.pdfc.Startup;
import com.inet.pdfc.gui.GUIUtils;
import com.inet.pdfc.gui.ThemedDialog;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.ui.PDFCButtonUI;
import com.inet.swing.LaF;
import com.inet.swing.factory.FileChooserDefintion;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Optional;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Dialog with help informations for license activation
 */
public class LicenseHelpDialog extends ThemedDialog {

    /**
     * Null when none was set or when it was blank. The mail action then inserts a placeholder
     * asking the user to type the key.
     */
    private String activationKey;

    /**
     * Create a help dialog
     *
     * @param window {@link Window}
     * @param title the dialog title
     * @param modal true if modal
     */
    public LicenseHelpDialog(Window window, String title, boolean modal) {
        // The panel is added before pack so that the dialog is sized to it.
        super(window, title, modal);
        addToContentArea(createButtonPanel());
        pack();
        setLocationRelativeTo(window);
    }

    /**
     * Create the help panel
     *
     * @return {@link Component} Help Panel
     */
    private Component createButtonPanel() {
        // Columns are side gap, button, 20 px gap, button, 20 px gap, button, side gap. Rows are
        // top gap, filling text row, 20 px gap, button row, bottom gap. The help text spans cells
        // 1 to 5 of row 1, and the three buttons sit in columns 1, 3 and 5 of row 3.
        setBackground(charcoal);

        double p = TableLayout.PREFERRED;
        double f = TableLayout.FILL;
        int ver_gap = 20;
        int hor_gap = 10;
        JPanel buttonPanel = new JPanel(new TableLayout(new double[]{hor_gap, p, ver_gap, p, ver_gap, p, hor_gap}, new double[]{hor_gap,
                f, ver_gap, p, hor_gap}));
        buttonPanel.setOpaque(false);

        JPanel text = new JPanel();
        text.setBackground(charcoal);
        JLabel helpText = new JLabel(
                "<html>" + Msg.getMsg("License.Gui.HelpMessage"));
        helpText.setPreferredSize(new Dimension(500, 130));
        helpText.setFont(helpText.getFont().deriveFont(14f));
        helpText.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        helpText.setForeground(Color.WHITE);
        text.add(helpText);
        buttonPanel.add(text, "1,1,5,1");

        JButton manualActivation = new JButton(Msg.getMsg("License.Gui.ManualActivation"));
        manualActivation.setUI(new PDFCButtonUI());
        // setAction also sets the button text from the action's name. The activation URL is built
        // from the hashed hardware key; an encoding or URI failure is only logged.
        manualActivation.setAction(new AbstractAction(Msg.getMsg("License.Gui.ManualActivation")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    GUIUtils.openURI(new URI(GUIUtils.getActivationURL(PDFCLicenseChecker.getHashedHardwareKey())));
                } catch (IOException | URISyntaxException e1) {
                    Startup.LOGGER_GUI.error(e1);
                }
            }
        });
        buttonPanel.add(manualActivation, "1,3");
        JButton sendMail = new JButton(Msg.getMsg("License.Gui.SendSupportMail"));
        sendMail.setAction(new AbstractAction(Msg.getMsg("License.Gui.SendSupportMail")) {
            @SuppressWarnings("resource")
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    String hostname = NetworkFunctions.getLocalHostName();
                    String sysID = PDFCLicenseChecker.getHashedHardwareKey();
                    // The prefilled text names the host, the system ID and either the stored
                    // activation key or a placeholder for it. It then leaves a placeholder for the
                    // user to describe the problem.
                    String body = "Hello support team,\n\nthe System-ID for my host system '" + hostname + "' is '" + sysID
                            + "' and my activation key is "
                            + (activationKey == null ? "<ENTER YOUR PDFC ACTIVATION KEY HERE IF YOU HAVE PURCHASED ONE>" : activationKey)
                            + ".\n\nMy problem with Acme PDFC " + PDFC.getVersion( true, false)
                            + " "
                            + "is: <ENTER YOUR PROBLEM HERE>\n\nThanks!";
                    // Encoded as UTF-8, with '+' turned into %20 so spaces read correctly in the
                    // mail client. The subject is already written percent-encoded in the link.
                    body = URLEncoder.encode(body, "UTF-8");
                    body = body.replace("+", "%20");
                    GUIUtils.openURI(new URI("mailto:" + "support" + "@vendor.example?subject=PDFC%20support%20required&body=" + body));
                } catch (IOException | URISyntaxException e1) {
                    Startup.LOGGER_GUI.error(e1);
                }
            }
        });
        sendMail.setUI(new PDFCButtonUI());
        buttonPanel.add(sendMail, "3,3");
        JButton saveInfo = new JButton(Msg.getMsg("License.Gui.SaveInfo"));
        saveInfo.setUI(new PDFCButtonUI());
        saveInfo.setAction(new AbstractAction(Msg.getMsg("License.Gui.SaveInfo")) {
            @SuppressWarnings("resource")
            @Override
            @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "SwingGui - no user input.")
            public void actionPerformed( ActionEvent event ) {
                // Asks for a single file to save into, suggesting InfoForSupport.txt below a "~"
                // folder. The chooser is anchored at the save button.
                FileChooserDefintion defintion = new FileChooserDefintion( Msg.getMsg("License.Gui.SaveInfo"), null );
                defintion.setSaveDialog( true );
                defintion.setFileAllowed( true );
                defintion.setDirectoryAllowed( false );
                defintion.setPosition( new File("~" + File.separator  + "InfoForSupport.txt") );
                defintion.setParent( saveInfo );
                // Runs when the chooser reports its result; a null file list means nothing is
                // written.
                LaF.FILECHOOSERFACTORY.openFileChooser( defintion, (files)-> {
                if(files  == null) {
                    return;
                }
                for ( File file : files ) {
                    if(file != null ) {
                        try {
                            // An existing file is deleted and created anew, and it is written only
                            // if createNewFile reports that the file was created.
                            if(file.exists()) {
                                file.delete();
                            }
                            if(file.createNewFile()) {
                                // No charset is given, so the text is written in the platform's
                                // default encoding.
                                OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file));
                                // Holds the hashed hardware key, which is written after the
                                // "System ID for host" label.
                                String hostname = PDFCLicenseChecker.getHashedHardwareKey();
                                String pdfcversion = "Version: " + PDFC.getVersion( true, false);
                                writer.write( pdfcversion );
                                writer.write( "\nSystem ID for host '" + NetworkFunctions.getLocalHostName() + "': " );
                                writer.write( hostname);
                                String publicDomain = CoreSystemStructureProvider.getPublicDomain();
                                writer.write("\nPublic domain: "+ (publicDomain != null ? publicDomain : "<not available>"));
                                List<LicenseEntry> licenses = PDFCLicenseChecker.getLicenseList();
                                // Only the first active license is described. Without one, just
                                // the count is written, for example "No active license. 2 licenses
                                // in total".
                                Optional<LicenseEntry> license = licenses.stream().filter((l)->l.isActive()).findFirst();
                                if(license.isEmpty()) {
                                    writer.write( "\n\nNo active license. " + licenses.size()+ " licenses in total\n" );
                                } else {
                                    LicenseEntry licEntry = license.get();
                                    writer.write("\n\nLicense details:\n");
                                    writer.write(licEntry.getDisplayName()+"\n");
                                    List<LocalizedKey> details = licEntry.getDetails();
                                    // Each license detail is written as one "key = display name"
                                    // line, followed by the license error if it has one.
                                    for ( LocalizedKey localizedKey : details ) {
                                        writer.write(localizedKey.getKey() + " = " + localizedKey.getDisplayName() + "\n");
                                    }
                                    if(licEntry.getError() != null) {
                                        writer.write( "License error = " + licEntry.getError() + "\n");
                                    }
                                }
                                writer.close();
                            }
                        } catch ( IOException e1 ) {
                            Startup.LOGGER_GUI.error(e1);
                        }
                    }
                }

                });
            }
        });
        // The save button takes the rightmost button cell of row 3.
        buttonPanel.add(saveInfo, "5,3");
        return buttonPanel;
    }

    /**
     * Set the customer specific activation key.
     *
     * @param key String
     */
    public void setActivationKey(String key) {
        // A null, empty or whitespace-only key is stored as null so the mail shows the
        // placeholder. Any other key is kept exactly as given, without trimming.
        this.activationKey = key == null || key.trim().isEmpty() ? null : key;

    }

}

/*
 * Builds a dialog for license problems: a help text above three buttons arranged with TableLayout.
 * One button opens the activation page in the browser with the hardware key, one composes a
 * support mail with the host name, hardware key, activation key and version, and one saves support
 * information through SaveInfoAction. Each constructor builds the content before pack, so the
 * dialog sizes itself to it. The mail text is composed on click, so setActivationKey takes effect
 * whenever it is called before the button is pressed.
 */
package com.inet.pdfc.gui;

import com.inet.pdfc.LicenseChecker;
import com.inet.pdfc.PDFC;
import com.inet.pdfc.i18n.Messages;
import com.inet.pdfc.ui.PDFCButtonUI;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Dialog showing the license help message with activation and support options.
 */
@SuppressWarnings("serial")
public class LicenseDialog extends ShapedDialog {

    /**
     * Null when unset or blank, in which case the support mail inserts a placeholder line instead.
     */
    private String activationKey;

    /**
     * Create a new instance of this class displaying the help message for an invalid license.
     * 
     * @param parent the parent frame
     * @param windowTitle dialog title
     * @param modal whether the dialog is modal
     */
    public LicenseDialog( Frame parent, String windowTitle, boolean modal ) {
        super( parent, windowTitle, modal );
        addContent( createContent() );
        // pack runs after the content is added so the dialog takes its preferred size, and the
        // dialog is then centred on its parent.
        pack();
        setLocationRelativeTo( parent );
    }

    /**
     * Create a new instance of this class displaying the help message for an invalid license.
     * 
     * @param parent the parent frame
     * @param windowTitle dialog title
     * @param modal whether the dialog is modal
     */
    public LicenseDialog( Window parent, String windowTitle, boolean modal ) {
        super( parent, windowTitle, modal );
        addContent( createContent() );
        pack();
        setLocationRelativeTo( parent );
    }

    /**
     * Creates the really content of this dialog.
     * 
     * @return the component
     */
    private Component createContent() {
        setBackground( charcoal );

        double FILL = TableLayout.FILL;
        double PREF = TableLayout.PREFERRED;
        int GAP = 20;
        int MARGIN = 10;
        // Columns are margin, three preferred-width button columns separated by 20 pixel gaps, and
        // margin; rows are margin, a fill row for the help text, gap, the button row and margin.
        // The constraint "1,1,5,1" spans the help panel from column 1 to column 5 in row 1.
        JPanel content = new JPanel( new TableLayout( new double[] { MARGIN, PREF, GAP, PREF, GAP, PREF, MARGIN }, new double[] { MARGIN, FILL,
                                                                                                                                   GAP, PREF, MARGIN } ) );
        content.setOpaque( false );

        JPanel helpPanel = new JPanel();
        helpPanel.setBackground( charcoal );
        JLabel label =
            new JLabel( "<html>" + Messages.getMsg( "License.Gui.HelpMessage" ) );
        label.setPreferredSize( new Dimension( 500, 130 ) );
        label.setFont( label.getFont().deriveFont( 14f ) );
        label.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
        label.setForeground( Color.WHITE );
        helpPanel.add( label );
        content.add( helpPanel, "1,1,5,1" );

        //=================== activate ===================================
        JButton activate = new JButton( Messages.getMsg( "License.Gui.ManualActivation" ) );
        activate.setUI( new PDFCButtonUI() );
        // setAction replaces the button text with the action's name, which is taken from the same
        // message key.
        activate.setAction( new AbstractAction( Messages.getMsg( "License.Gui.ManualActivation" ) ) {

            @Override
            public void actionPerformed( ActionEvent e ) {
                try {
                    // The hardware key is URL-encoded because it travels as a query parameter;
                    // failures are only printed.
                    GuiUtils.browseUri( new URI( "https://www.acme.example/products/pdf-content-comparer/activate?uid="
                                                 + URLEncoder.encode( LicenseChecker.getInstance().getHardwareKey(), "utf-8" ) ) );
                } catch( IOException e1 ) {
                    e1.printStackTrace();
                } catch( URISyntaxException e1 ) {
                    e1.printStackTrace();
                }
            }
        } );
        content.add( activate, "1,3" );

        //=================== send support mail ===================================
        JButton helplink = new JButton( Messages.getMsg( "License.Gui.SendSupportMail" ) );
        helplink.setAction( new AbstractAction( Messages.getMsg( "License.Gui.SendSupportMail" ) ) {

            @Override
            public void actionPerformed( ActionEvent e ) {
                try {
                    // URLEncoder turns spaces into "+", which mail clients would show literally,
                    // so every "+" becomes "%20"; a real plus sign is already encoded as "%2B" and
                    // is not affected.
                    String text =
                        URLEncoder.encode( "Hello support team,\n\n" + "the System-ID for my host system '" + LicenseChecker.getHostName()
                                           + "' is '" + LicenseChecker.getInstance().getHardwareKey() + "' and my activation key is "
                                           + ( activationKey == null ? "<ENTER YOUR PDFC ACTIVATION KEY HERE IF YOU HAVE PURCHASED ONE>"
                                                                     : activationKey ) + ".\n\n"
                                           + "My problem with Acme PDFC " + PDFC.getVersion( true, false ) + " is: "
                                           + "<ENTER YOUR PROBLEM HERE>" + "\n\nThanks!", "UTF-8" ).replace( "+", "%20" );
                    GuiUtils.browseUri( new URI( "mailto:pdfc@acme.example?subject=PDFC%20support%20required&body=" + text ) );
                } catch( UnsupportedEncodingException e1 ) {
                    e1.printStackTrace();
                } catch( IOException e1 ) {
                    e1.printStackTrace();
                } catch( URISyntaxException e1 ) {
                    e1.printStackTrace();
                }
            }
        } );
        helplink.setUI( new PDFCButtonUI() );
        content.add( helplink, "3,3" );
        //=================== save support information ===================================
        JButton button1 = new JButton( Messages.getMsg( "License.Gui.SaveInfo" ) );
        button1.setUI( new PDFCButtonUI() );
        // The dialog is passed on so the file chooser opens relative to it.
        button1.setAction( new SaveInfoAction( this, Messages.getMsg( "License.Gui.SaveInfo" ) ) );
        content.add( button1, "5,3" );

        return content;
    }

    /**
     * Set activation key for mail support
     * 
     * @param key The activation key
     */
    public void setActivationKey( String key ) {
        // Whitespace is trimmed only for the blank check; a non-blank key is stored as given.
        activationKey = key == null || key.trim().isEmpty() ? null : key;
    }
}

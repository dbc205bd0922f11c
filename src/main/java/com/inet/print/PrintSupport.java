/*
 * Shows a modal Swing dialog in which the user picks one of the print services that can print the
 * PRINTABLE flavor and sets chromaticity through ChromaticityPanel, which is given this object.
 * showPrintDialog blocks until the dialog closes, then sets the chosen service on the PrinterJob
 * and, for printerFormat 0, swaps in a similar default paper. The returned object carries the
 * service, which is null when there is no printer, the user canceled or the job rejected the
 * service. Texts come from a static bundle that initResource loads once; getMsg falls back to the
 * key, and the static helpers build buttons and grid entries for the panels.
 */
package com.inet.print;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

/**
 * The print dialog of the viewer: the choice of the printer and of the chromaticity and transparency of the
 * print. It changes the attributes of the print request and the print service of the printer job.
 */
public class PrintSupport {

    /**
     * Static and shared by all dialogs; null until loading succeeds.
     */
    private static ResourceBundle resources;

    /** The chosen print service, null until a printer is chosen. */
    PrintService printService;

    /** The attributes of the print request. */
    final HashPrintRequestAttributeSet attributes;

    /** The flavor of the printed document. */
    final DocFlavor docFlavor = DocFlavor.SERVICE_FORMATTED.PRINTABLE;

    /**
     * Set only by the OK action and read after setVisible returns, so closing the dialog any other
     * way counts as cancel.
     */
    private boolean approved;

    /**
     * Private, so instances come only from showPrintDialog.
     */
    private PrintSupport( HashPrintRequestAttributeSet attributes ) {
        this.attributes = attributes;
    }

    /**
     * Loads the texts of the print dialog.
     */
    public static void initResource() {
        // A failed load leaves resources null, so the next call tries again.
        if( resources == null ) {
            try {
                resources = ResourceBundle.getBundle( "com.inet.print.LanguageResources" );
            } catch( MissingResourceException e ) {
                // the keys are shown
            }
        }
    }

    /**
     * Shows the print dialog.
     * @param owner the component to show the dialog for
     * @param job the printer job that gets the chosen print service
     * @param attr the attributes of the print request that the dialog starts from and changes
     * @param printerFormat 0 to use the default paper of the printer if it is similar to the paper of the report, 1
     *            to use the paper of the report
     * @return the result of the dialog; its print service is null if the dialog was canceled
     */
    public static PrintSupport showPrintDialog( Component owner, final PrinterJob job, HashPrintRequestAttributeSet attr, int printerFormat ) {
        // Loaded first so that getMsg finds texts for the title and the buttons.
        initResource();
        final PrintSupport support = new PrintSupport( attr );
        // A null attribute set asks for every service that supports the flavor.
        final PrintService[] services = PrintServiceLookup.lookupPrintServices( support.docFlavor, null );
        if( services.length == 0 ) {
            // With no printer there is no dialog, and the returned print service stays null.
            return support;
        }
        // The job's current service is preferred; otherwise the first one found is chosen.
        support.printService = job.getPrintService() != null ? job.getPrintService() : services[0];

        Window window = owner == null ? null : SwingUtilities.getWindowAncestor( owner );
        // DEFAULT_MODALITY_TYPE is application modal, so setVisible below blocks until dispose is
        // called.
        final JDialog dialog = new JDialog( window, support.getMsg( "dialog.title" ), JDialog.DEFAULT_MODALITY_TYPE );
        final ChromaticityPanel chromaticity = new ChromaticityPanel( support );
        final JComboBox<String> printers = new JComboBox<String>();
        for( PrintService service : services ) {
            printers.addItem( service.getName() );
        }
        printers.setSelectedItem( support.printService.getName() );
        printers.addActionListener( e -> {
            // The combo index maps straight to the services array, which holds only because the
            // items were added in the same order as the array.
            support.printService = services[printers.getSelectedIndex()];
            chromaticity.updateInfo();
        } );
        // Called once before the dialog is shown, so the panel starts with the service chosen
        // above.
        chromaticity.updateInfo();

        JButton ok = new JButton( support.getMsg( "button.ok" ) );
        ok.addActionListener( e -> {
            // Called only on OK, before approval, so the chromaticity is settled only for a print
            // that goes ahead.
            chromaticity.ensureChromaticity();
            support.approved = true;
            dialog.dispose();
        } );
        JButton cancel = new JButton( support.getMsg( "button.cancel" ) );
        // Cancel only disposes the dialog, leaving approved false.
        cancel.addActionListener( e -> dialog.dispose() );
        JPanel buttons = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
        buttons.add( ok );
        buttons.add( cancel );

        dialog.getContentPane().add( printers, BorderLayout.NORTH );
        dialog.getContentPane().add( chromaticity, BorderLayout.CENTER );
        dialog.getContentPane().add( buttons, BorderLayout.SOUTH );
        // Pressing Enter triggers OK.
        dialog.getRootPane().setDefaultButton( ok );
        dialog.pack();
        dialog.setLocationRelativeTo( owner );
        // Blocks here until OK, Cancel or closing the window ends the dialog.
        dialog.setVisible( true );

        if( !support.approved ) {
            support.printService = null;
            return support;
        }
        try {
            // A PrinterException, thrown when the job cannot use this service, is handled like a
            // cancel and yields a null service.
            job.setPrintService( support.printService );
        } catch( PrinterException e ) {
            support.printService = null;
            return support;
        }
        // Only 0 adjusts the paper; any other value keeps the paper of the request unchanged.
        if( printerFormat == 0 ) {
            support.useSimilarDefaultMedia();
        }
        return support;
    }

    /**
     * Replaces the paper of the request by the default paper of the printer if both differ by less than a tenth in
     * width and height.
     */
    private void useSimilarDefaultMedia() {
        Object defaultMedia = printService.getDefaultAttributeValue( Media.class );
        Object media = attributes.get( Media.class );
        // Only named paper sizes are compared; a request without a Media attribute, or with a
        // Media that is not a MediaSizeName, keeps its paper.
        if( defaultMedia instanceof MediaSizeName && media instanceof MediaSizeName ) {
            MediaSize def = MediaSize.getMediaSizeForName( (MediaSizeName)defaultMedia );
            MediaSize req = MediaSize.getMediaSizeForName( (MediaSizeName)media );
            // Example: default Letter, 215.9 × 279.4 mm, against a requested A4, 210 × 297 mm,
            // gives |1.028 − 1| = 0.028 and |0.941 − 1| = 0.059, both below 0.1, so Letter is
            // used. An unknown size gives null and is left alone.
            if( def != null && req != null && Math.abs( def.getX( MediaSize.MM ) / req.getX( MediaSize.MM ) - 1 ) < 0.1
                && Math.abs( def.getY( MediaSize.MM ) / req.getY( MediaSize.MM ) - 1 ) < 0.1 ) {
                // Adding a MediaSizeName replaces the Media already in the set, because an
                // attribute set holds one value per category.
                attributes.add( (MediaSizeName)defaultMedia );
            }
        }
    }

    /**
     * @return the chosen print service, or null if the dialog was canceled
     */
    public PrintService getPrintService() {
        return printService;
    }

    /**
     * @param key the key of a text
     * @return the text of the print dialog, or the key if there is none
     */
    String getMsg( String key ) {
        try {
            // A missing key throws MissingResourceException, and a bundle that never loaded throws
            // NullPointerException; both are RuntimeExceptions and yield the key.
            return resources.getString( key );
        } catch( RuntimeException e ) {
            return key;
        }
    }

    /**
     * @param key the key of a mnemonic
     * @return the key code of the mnemonic, or 0 if there is none
     */
    int getMnemonic( String key ) {
        String mnemonic = getMsg( key );
        // Only a one-character text counts, upper-cased to its key code: "p" gives 'P', which is
        // 80 and equals KeyEvent.VK_P. A missing text comes back as the key itself, which is
        // longer than one character, so the result is 0.
        return mnemonic.length() == 1 ? Character.toUpperCase( mnemonic.charAt( 0 ) ) : 0;
    }

    /**
     * Creates a radio button.
     * @param name the name of the button
     * @param text the text
     * @param mnemonic the mnemonic key code
     * @param listener the action listener
     * @return the button
     */
    static JRadioButton createRadioButton( String name, String text, int mnemonic, ActionListener listener ) {
        return init( new JRadioButton( text ), name, mnemonic, listener );
    }

    /**
     * Creates a check box.
     * @param name the name of the check box
     * @param text the text
     * @param mnemonic the mnemonic key code
     * @param listener the action listener
     * @return the check box
     */
    static JCheckBox createCheckBox( String name, String text, int mnemonic, ActionListener listener ) {
        return init( new JCheckBox( text ), name, mnemonic, listener );
    }

    /**
     * Shared by both creators, so radio buttons and check boxes get their name, mnemonic and
     * listener the same way.
     */
    private static <T extends AbstractButton> T init( T button, String name, int mnemonic, ActionListener listener ) {
        button.setName( name );
        button.setMnemonic( mnemonic );
        button.addActionListener( listener );
        return button;
    }

    /**
     * Adds a component to a container with a grid bag layout.
     * @param component the component
     * @param container the container
     * @param layout the layout of the container
     * @param constraints the constraints of the component
     */
    static void addToGrid( Component component, Container container, GridBagLayout layout, GridBagConstraints constraints ) {
        // GridBagLayout stores a copy of the constraints, so the caller may change and reuse one
        // constraints object for the next component.
        layout.setConstraints( component, constraints );
        container.add( component );
    }
}

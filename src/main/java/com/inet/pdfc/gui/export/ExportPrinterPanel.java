/*
 * Holds the printer job and the print request attribute set used when the export goes to a
 * printer, and offers two buttons that open the printer properties dialog and the page setup
 * dialog. Choices from either dialog are written back into the one shared attribute set, and page
 * setup values are also saved to the profile settings. createPageFormat later rebuilds a page
 * format from those saved values. The printer combo and this panel stay in step: picking a printer
 * in the combo sets the job's print service, and a printer chosen in the dialog selects its combo
 * entry. createPrinter hands the job and attributes to the actual print run.
 */
package com.inet.pdfc.gui.export;

import com.inet.pdfc.Startup;
import com.inet.pdfc.gui.ErrorDialog;
import com.inet.pdfc.gui.config.ProfileManager;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.print.PrintToPrinter;
import com.inet.pdfc.ui.PDFCButtonUI;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;

import javax.print.PrintService;
import javax.print.attribute.Attribute;
import javax.print.attribute.EnumSyntax;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class ExportPrinterPanel extends JPanel {

    /**
     * Attribute that asks for the platform's native print dialog; it stays null when neither class
     * below can be loaded, and the constructor then skips adding it.
     */
    private static Attribute nativeDialogType;

    static {
        try {
            nativeDialogType =
                    (Attribute)Class.forName( "javax.print.attribute.standard.DialogTypeSelection" ).getDeclaredField(
                            "NATIVE" ).get( null );
        } catch( Throwable e ) {
            // Falls back to the internal class of the same name when the public one is not
            // available.
            try {
                nativeDialogType = (Attribute)Class.forName( "sun.print.DialogTypeSelection" ).getDeclaredField(
                        "NATIVE" ).get( null );
            } catch( Throwable e2 ) {
                // ignore
            }
        }
    }

    /**
     * Replaced on each resetPrinterJob call, so a cancelled printer dialog throws away any printer
     * switch made in it.
     */
    private PrinterJob printerJob;
    /**
     * The same set object is shared with the caller and with PrintToPrinter; it is refilled in
     * place and never swapped for another object.
     */
    private PrintRequestAttributeSet attributes;
    private JComboBox<ExportType> printerCombo;
    private ExportPanel exportContext;

    private JButton propertiesButton;
    private JButton pageLayoutButton;

    /**
     * Reported to the printer job through PrintablePages.
     */
    private int pageCount;

    /**
     * True while showPrinterDialog moves the combo selection itself, so the item listener does not
     * set the print service a second time.
     */
    private boolean updatingCombo;

    public ExportPrinterPanel(final PrintRequestAttributeSet attributes, final ExportPanel exportContext,
                              final JComboBox<ExportType> printerCombo) {
        this.exportContext = exportContext;
        this.printerCombo = printerCombo;
        // Must run after printerCombo is assigned, because resetPrinterJob reads the combo's
        // current selection; attributes is still null at this point, and resetPrinterJob does not
        // touch it.
        resetPrinterJob();
        this.attributes = attributes;
        if( nativeDialogType != null ) {
            attributes.add( nativeDialogType );
        }
        // The owning frame, or null if the export component is not inside a Frame, is used as the
        // owner of the print dialogs.
        Frame activeWindow = (Frame)SwingUtilities.getAncestorOfClass( Frame.class, exportContext.createComponent() );
        try {
            // dialog owner
            attributes.add( (Attribute)Class
                    .forName( "javax.print.attribute.standard.DialogOwner" )
                    .getConstructor( Window.class ).newInstance( activeWindow ) );
        } catch( Throwable e ) {
            // Fallback for runtimes without the public DialogOwner class; when both attempts fail,
            // the dialogs simply have no owner.
            try {
                attributes.add( (Attribute)Class.forName( "sun.print.DialogOwner" )
                        .getConstructor( Frame.class ).newInstance( activeWindow ) );
            } catch( Throwable e2 ) {
                // ignore
                // don't have owner
            }
        }

        buildButtons();
        printerCombo.addItemListener( event -> {
            if( updatingCombo ) {
                return;
            }
            // Only printer entries carry a print service; PDF, PNG and report entries return null
            // and leave the job unchanged.
            PrintService service = ((ExportType)printerCombo.getSelectedItem()).getPrintService();
            if( service != null ) {
                selectPrintService( service );
            }
        } );
    }

    private void buildButtons() {
        propertiesButton = new JButton( new AbstractAction( Msg.getMsg( "Export.printerDialog.buttonProperties" ) ) {
            @Override
            public void actionPerformed(ActionEvent e) {
                showPrinterDialog();
            }
        } );
        propertiesButton.setUI( new PDFCButtonUI() );

        pageLayoutButton =
                new JButton( new AbstractAction( Msg.getMsg( "Export.printerDialog.buttonPageLayout" ) ) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        showPageDialog();
                    }
                } );
        pageLayoutButton.setUI( new PDFCButtonUI() );

        setLayout( new GridBagLayout() );
        setOpaque( false );
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 1;
        constraints.insets = new Insets( 0, 0, 0, 5 );
        add( propertiesButton, constraints );
        constraints.gridx = 1;
        constraints.gridy = 0;
        constraints.insets = new Insets( 0, 5, 0, 0 );
        add( pageLayoutButton, constraints );
    }

    /**
     * Converts a page format from the page dialog into print attributes and stores the values in
     * the profile settings. Paper values are in points (1/72 inch), so each is divided by 72 to
     * get inches; US Letter at 612 × 792 points becomes 8.5 × 11 inches.
     */
    private void applyPageFormat(PageFormat format) {
        double x = format.getPaper().getImageableX() / 72;
        double y = format.getPaper().getImageableY() / 72;
        double w = format.getPaper().getImageableWidth() / 72;
        double h = format.getPaper().getImageableHeight() / 72;
        MediaPrintableArea margins = new MediaPrintableArea( (float)x, (float)y, (float)w, (float)h, MediaPrintableArea.INCH );
        attributes.add( margins );
        int orientation = format.getOrientation();
        // Any orientation other than the three listed falls back to portrait.
        switch( orientation ) {
            case PageFormat.LANDSCAPE:
                attributes.add( OrientationRequested.LANDSCAPE );
                break;
            case PageFormat.PORTRAIT:
                attributes.add( OrientationRequested.PORTRAIT );
                break;
            case PageFormat.REVERSE_LANDSCAPE:
                attributes.add( OrientationRequested.REVERSE_LANDSCAPE );
                break;
            default:
                attributes.add( OrientationRequested.PORTRAIT );
                break;
        }

        // get a best matching paper type
        double paperWidth = format.getPaper().getWidth() / 72;
        double paperHeight = format.getPaper().getHeight() / 72;
        // findMedia returns the standard size closest to the given inches, for example ISO A4 for
        // 8.27 × 11.69; when null is returned, no media attribute is added and the saved paper
        // format is left as it was.
        final MediaSizeName mediaSizeName = MediaSize.findMedia( (float)paperWidth, (float)paperHeight, MediaPrintableArea.INCH );
        if( mediaSizeName != null ) {
            attributes.add( mediaSizeName );
            // Stores the numeric enum value of the media name; createPageFormat and PaperSizeModel
            // read this same key back.
            ProfileManager.getSettings().put( "EXPORT_PAPERFORMAT", Integer.toString( mediaSizeName.getValue() ) );
        }
        ProfileManager.getSettings().put( "EXPORT_MEDIAPRINTAREAX", Double.toString( x ) );
        ProfileManager.getSettings().put( "EXPORT_MEDIAPRINTAREAY", Double.toString( y ) );
        ProfileManager.getSettings().put( "EXPORT_MEDIAPRINTAREAW", Double.toString( w ) );
        ProfileManager.getSettings().put( "EXPORT_MEDIAPRINTAREAH", Double.toString( h ) );
        // Stored as a boolean, so only LANDSCAPE saves true; reverse landscape is saved as false.
        ProfileManager.getSettings().put( "EXPORT_ORIENTATION", Boolean.toString( orientation == PageFormat.LANDSCAPE ) );
        try {
            ProfileManager.saveSettings();
        } catch( IOException e ) {
            Startup.LOGGER_GUI.warn( "Cann't store the gui properties" );
        }
    }

    private void showPrinterDialog() {
        // The dialog edits a copy, so cancelling leaves the shared attributes untouched.
        HashPrintRequestAttributeSet requestAttributeSet = new HashPrintRequestAttributeSet( attributes );
        if( printerJob.printDialog( requestAttributeSet ) ) {
            updatingCombo = true;
            // check with current printer type
            for( int i = 0; i < printerCombo.getItemCount(); i++ ) {
                ExportType current = printerCombo.getItemAt( i );
                if( printerJob.getPrintService().equals( current.getPrintService() ) ) {
                    printerCombo.setSelectedIndex( i );
                    break;
                }
            }
            updatingCombo = false;
            // The set is cleared and refilled instead of replaced, so holders of the set returned
            // by getAttributes see the new values.
            attributes.clear();
            attributes.addAll( requestAttributeSet );
            exportContext.refreshExport( true );
        } else {
            // On cancel a new job is created from the combo selection, discarding any printer
            // change made in the dialog.
            resetPrinterJob();
        }
    }

    private void showPageDialog() {
        PageFormat pageFormat = createPageFormat();
        // If the user cancels, the page dialog returns the passed format, and that format is still
        // applied and saved below.
        PageFormat format = printerJob.pageDialog( pageFormat );
        applyPageFormat( format );
        exportContext.refreshExport( true );
    }

    /**
     * Builds a page format from the saved settings, the job's current page size and the
     * orientation in the shared attributes. Margins are stored in inches and are multiplied by 72
     * here to get points; a saved X of 0.5 gives 36 points. Without saved values the imageable
     * area starts at 0, 0 and spans the whole paper.
     */
    PageFormat createPageFormat() {
        // store the paper to page format
        Paper paper = new Paper();
        double paperWidth = paper.getWidth() / 72;
        double paperHeight = paper.getHeight() / 72;
        // The default size comes from a new Paper; the job's page format for the current
        // attributes takes over when one is available.
        if( printerJob != null && attributes != null ) {
            PageFormat jobFormat = printerJob.getPageFormat( attributes );
            if( jobFormat != null ) {
                paperWidth = jobFormat.getWidth() / 72;
                paperHeight = jobFormat.getHeight() / 72;
            }
        }
        double mediaPrintableAreaX =
                72 * Double.parseDouble( ProfileManager.getSettings()
                        .getProperty( "EXPORT_MEDIAPRINTAREAX", Double.toString( 0 ) ) );
        double mediaPrintableAreaY =
                72 * Double.parseDouble( ProfileManager.getSettings()
                        .getProperty( "EXPORT_MEDIAPRINTAREAY", Double.toString( 0 ) ) );
        double mediaPrintableAreaW =
                72 * Double.parseDouble( ProfileManager.getSettings()
                        .getProperty( "EXPORT_MEDIAPRINTAREAW", Double.toString( paperWidth ) ) );
        double mediaPrintableAreaH =
                72 * Double.parseDouble( ProfileManager.getSettings()
                        .getProperty( "EXPORT_MEDIAPRINTAREAH", Double.toString( paperHeight ) ) );
        MediaPrintableArea printableArea = new MediaPrintableArea( (float)mediaPrintableAreaX, (float)mediaPrintableAreaY,
                (float)mediaPrintableAreaW, (float)mediaPrintableAreaH, MediaPrintableArea.INCH );
        // An attribute set keeps one value per category, so this replaces any printable area added
        // earlier.
        attributes.add( printableArea );
        PageFormat pageFormat = new PageFormat();
        // get paper
        int paperFormatOrdinal =
                Integer.parseInt( ProfileManager.getSettings()
                        .getProperty( "EXPORT_PAPERFORMAT", MediaSizeName.ISO_A4.getValue() + "" ) );
        MediaSizeName value = new PaperFormatLookup().findByValue( paperFormatOrdinal );
        if( value != null ) {
            MediaSize mediaSize = MediaSize.getMediaSizeForName( value );
            paper.setSize( mediaSize.getX( MediaPrintableArea.INCH ) * 72, mediaSize.getY( MediaPrintableArea.INCH ) * 72 );
        } else {
            // Used when the saved value matches no known media name: the printer's default media
            // is taken if it is a named size, and ISO A4 otherwise.
            MediaSize size = null;
            Media defaultValue = (Media)printerJob.getPrintService().getDefaultAttributeValue( Media.class );
            if( defaultValue instanceof MediaSizeName ) {
                size = MediaSize.getMediaSizeForName( (MediaSizeName)defaultValue );
            } else {
                size = MediaSize.getMediaSizeForName( MediaSizeName.ISO_A4 );
            }
            paper.setSize( size.getX( MediaPrintableArea.INCH ) * 72, size.getY( MediaPrintableArea.INCH ) * 72 );
        }
        paper.setImageableArea( mediaPrintableAreaX, mediaPrintableAreaY, mediaPrintableAreaW, mediaPrintableAreaH );
        pageFormat.setPaper( paper );
        // fill page format
        OrientationRequested orientationRequested = (OrientationRequested)attributes.get( OrientationRequested.class );
        // Without an orientation attribute the new PageFormat keeps its initial portrait
        // orientation; REVERSE_PORTRAIT is also mapped to portrait.
        if( orientationRequested == OrientationRequested.LANDSCAPE ) {
            pageFormat.setOrientation( PageFormat.LANDSCAPE );
        } else if( orientationRequested == OrientationRequested.PORTRAIT ) {
            pageFormat.setOrientation( PageFormat.PORTRAIT );
        } else if( orientationRequested == OrientationRequested.REVERSE_LANDSCAPE ) {
            pageFormat.setOrientation( PageFormat.REVERSE_LANDSCAPE );
        } else if( orientationRequested == OrientationRequested.REVERSE_PORTRAIT ) {
            pageFormat.setOrientation( PageFormat.PORTRAIT );
        }
        return pageFormat;
    }

    /**
     * Gives access to the table of known media size names to find one by its value.
     */
    private class PaperFormatLookup extends MediaSizeName {

        /**
         * Searches the value table of MediaSizeName, which is reachable only from a subclass, and
         * returns null for values that are in no table entry.
         */
        public MediaSizeName findByValue(int value) {
            for( EnumSyntax e : getEnumValueTable() ) {
                if( value == e.getValue() ) {
                    return (MediaSizeName)e;
                }
            }
            return null;
        }

        PaperFormatLookup() {
            // The value passed to the superclass only fills the constructor; the instance exists
            // just to reach the table.
            super( 0 );
        }

    }

    public PrintToPrinter createPrinter() {
        return new PrintToPrinter( exportContext.getPrintPainter(), printerJob, attributes );
    }

    /**
     * Gets a new job from the platform, gives it the page count through PrintablePages, and points
     * it at the printer selected in the combo, if there is one.
     */
    public void resetPrinterJob() {
        printerJob = PrinterJob.getPrinterJob();
        printerJob.setPageable( new PrintablePages() );
        ExportType selectedItem = (ExportType)printerCombo.getSelectedItem();
        if( selectedItem != null ) {
            PrintService printService = selectedItem.getPrintService();
            if( printService != null ) {
                selectPrintService( printService );
            }
        }
    }

    private void selectPrintService(PrintService printService) {
        try {
            printerJob.setPrintService( printService );
        } catch( PrinterException e ) {
            // On failure the job keeps its earlier print service, and the error is shown to the
            // user.
            ErrorDialog.showError( e, exportContext.createComponent() );
        }
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setEnabled(boolean enabled) {
        // JPanel does not pass the enabled state on to its children, so both buttons are set here.
        super.setEnabled( enabled );
        propertiesButton.setEnabled( enabled );
        pageLayoutButton.setEnabled( enabled );
    }

    /**
     * Lets other listeners on the same combo ignore selection changes that this panel makes
     * itself.
     */
    public boolean isUpdatingCombo() {
        return updatingCombo;
    }

    private class PrintablePages implements Pageable {

        @Override
        public int getNumberOfPages() {
            // Reads the panel's current page count on each call, so setPageCount takes effect
            // without a new job.
            return pageCount;
        }

        @Override
        public PageFormat getPageFormat(int pageIndex) throws IndexOutOfBoundsException {
            // Each page uses the job's default page format.
            return printerJob.defaultPage();
        }

        @Override
        public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException {
            return null;
        }

    }

    public PrintRequestAttributeSet getAttributes() {
        return attributes;
    }

}

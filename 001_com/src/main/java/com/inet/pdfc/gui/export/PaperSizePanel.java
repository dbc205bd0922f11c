/*
 * Lets the user pick the paper size for an export and keeps a shared print-attribute set and a
 * preview in step with that choice. The constructor builds a label and a combo box.
 * populatePaperSizes fills the box with a fixed list of standard media names and then prunes it
 * three times: names with no MediaSize definition, names with no text in the resource bundle, and,
 * when a default print service exists, names that service does not support. It then preselects the
 * size that matches the printer job's default page. The selected MediaSizeName is written into the
 * attribute set once at construction and again on every selection change, and each change also
 * asks the preview panel to refresh.
 */
package com.inet.pdfc.gui.export;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.print.PrintService;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Creates a panel in which the user selects the paper size of the export.
 * 
 */
public class PaperSizePanel extends JPanel {
    private static final String BUNDLE_NAME = "com.inet.viewer.print.LanguageResources"; //$NON-NLS-1$

    /**
     * Holds only the media names that passed every filter in populatePaperSizes; its selected item
     * is the value written into attributes.
     */
    private JComboBox<MediaSizeName> paperSizeBox;

    /**
     * Loaded by populatePaperSizes, which initComponents calls before it installs the renderer;
     * the renderer reads this bundle to show each name's localized text.
     */
    private ResourceBundle bundle;

    /**
     * Shared with the caller and changed in place; adding a MediaSizeName replaces the earlier
     * value because an attribute set keeps one value per category.
     */
    private PrintRequestAttributeSet attributes;

    /**
     * Receives refreshPreview(true) after every selection change.
     */
    private PreviewPanel listener;

    private JLabel paperSizeLabel;

    /**
     * constructor
     * 
     * @param attributes The PrintRequestAttributeSet to be modified with options
     *            from the panel
     * @param previewPanel The preview panel used for refreshing the preview when
     *            properties are modified.
     */
    public PaperSizePanel( PrintRequestAttributeSet attributes, PreviewPanel previewPanel ) {

        this.attributes = attributes; // to be modified with listeners
        this.listener = previewPanel;

        initComponents();

        // Stores the initial selection, so the attribute set holds a media size even if the user
        // never touches the box. That selection is the default-page match, or otherwise the entry
        // the model kept selected while items were added and removed.
        attributes.add( (MediaSizeName)this.paperSizeBox.getSelectedItem() );
    }

    private void initComponents() {
        paperSizeLabel = new JLabel( com.inet.pdfc.i18n.Msg.getMsg( "Export.exportPanel.exportType.pdf.paper" ) );
        paperSizeLabel.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 3));
        paperSizeBox = new JComboBox<>();
        populatePaperSizes( paperSizeBox );
        // The renderer looks up each MediaSizeName's toString() in the bundle. The second pruning
        // loop leaves only names that have a key, so getString does not throw for a listed item.
        paperSizeBox.setRenderer( new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent( javax.swing.JList<?> list, Object value, int index, boolean selected, boolean expanded ) {
                JLabel label = (JLabel)super.getListCellRendererComponent( list, value, index, selected, expanded );
                label.setText( PaperSizePanel.this.bundle.getString( value.toString() ) );
                return label;
            }
        } );

        setOpaque( false );
        this.setLayout( new GridBagLayout() );
        // The label sits in column 0 at its natural size. The box goes in column 1, fills
        // horizontally and takes the extra width through weightx.
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.NONE;;
        c.gridx = 0;
        c.gridy = 0;
        c.insets = new Insets( 0, 0, 5, 5 );

        this.add( paperSizeLabel, c );

        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 0.5;
        c.gridx = 1;
        c.gridy = 0;
        c.insets = new Insets( 0, 5, 0, 0 );

        this.add( paperSizeBox, c );

        // The listener is added only after populatePaperSizes, so the default-page preselection
        // does not trigger a refresh. It runs for both the deselect and the select event of a
        // change, and each run writes the item that is currently selected.
        this.paperSizeBox.addItemListener( new ItemListener() {
            public void itemStateChanged( ItemEvent e ) {
                PaperSizePanel.this.attributes.add( (MediaSizeName)PaperSizePanel.this.paperSizeBox.getSelectedItem() );
                PaperSizePanel.this.listener.refreshPreview( true );
            }
        } );
    }

    /*
     * popoulates the paper size combo box with known media sizes
     */
    private void populatePaperSizes( JComboBox<MediaSizeName> paperSizeBox ) {
        // getBundle throws MissingResourceException if the bundle cannot be found, and that
        // exception leaves the constructor.
        bundle = ResourceBundle.getBundle( "com.inet.viewer.print.LanguageResources" );

        // Fixed candidate list; after pruning, this order is the display order.
        paperSizeBox.addItem( MediaSizeName.A );
        paperSizeBox.addItem( MediaSizeName.B );
        paperSizeBox.addItem( MediaSizeName.C );
        paperSizeBox.addItem( MediaSizeName.D );
        paperSizeBox.addItem( MediaSizeName.E );
        paperSizeBox.addItem( MediaSizeName.EXECUTIVE );
        paperSizeBox.addItem( MediaSizeName.FOLIO );
        paperSizeBox.addItem( MediaSizeName.INVOICE );
        paperSizeBox.addItem( MediaSizeName.ISO_A0 );
        paperSizeBox.addItem( MediaSizeName.ISO_A1 );
        paperSizeBox.addItem( MediaSizeName.ISO_A10 );
        paperSizeBox.addItem( MediaSizeName.ISO_A2 );
        paperSizeBox.addItem( MediaSizeName.ISO_A3 );
        paperSizeBox.addItem( MediaSizeName.ISO_A4 );
        paperSizeBox.addItem( MediaSizeName.ISO_A5 );
        paperSizeBox.addItem( MediaSizeName.ISO_A6 );
        paperSizeBox.addItem( MediaSizeName.ISO_A7 );
        paperSizeBox.addItem( MediaSizeName.ISO_A8 );
        paperSizeBox.addItem( MediaSizeName.ISO_A9 );
        paperSizeBox.addItem( MediaSizeName.ISO_B0 );
        paperSizeBox.addItem( MediaSizeName.ISO_B1 );
        paperSizeBox.addItem( MediaSizeName.ISO_B10 );
        paperSizeBox.addItem( MediaSizeName.ISO_B2 );
        paperSizeBox.addItem( MediaSizeName.ISO_B3 );
        paperSizeBox.addItem( MediaSizeName.ISO_B4 );
        paperSizeBox.addItem( MediaSizeName.ISO_B5 );
        paperSizeBox.addItem( MediaSizeName.ISO_B6 );
        paperSizeBox.addItem( MediaSizeName.ISO_B7 );
        paperSizeBox.addItem( MediaSizeName.ISO_B8 );
        paperSizeBox.addItem( MediaSizeName.ISO_B9 );
        paperSizeBox.addItem( MediaSizeName.ISO_C0 );
        paperSizeBox.addItem( MediaSizeName.ISO_C1 );
        paperSizeBox.addItem( MediaSizeName.ISO_C2 );
        paperSizeBox.addItem( MediaSizeName.ISO_C3 );
        paperSizeBox.addItem( MediaSizeName.ISO_C4 );
        paperSizeBox.addItem( MediaSizeName.ISO_C5 );
        paperSizeBox.addItem( MediaSizeName.ISO_C6 );
        paperSizeBox.addItem( MediaSizeName.ISO_DESIGNATED_LONG );
        paperSizeBox.addItem( MediaSizeName.ITALY_ENVELOPE );
        paperSizeBox.addItem( MediaSizeName.JAPANESE_DOUBLE_POSTCARD );
        paperSizeBox.addItem( MediaSizeName.JAPANESE_POSTCARD );
        paperSizeBox.addItem( MediaSizeName.JIS_B0 );
        paperSizeBox.addItem( MediaSizeName.JIS_B1 );
        paperSizeBox.addItem( MediaSizeName.JIS_B10 );
        paperSizeBox.addItem( MediaSizeName.JIS_B2 );
        paperSizeBox.addItem( MediaSizeName.JIS_B3 );
        paperSizeBox.addItem( MediaSizeName.JIS_B4 );
        paperSizeBox.addItem( MediaSizeName.JIS_B5 );
        paperSizeBox.addItem( MediaSizeName.JIS_B6 );
        paperSizeBox.addItem( MediaSizeName.JIS_B7 );
        paperSizeBox.addItem( MediaSizeName.JIS_B8 );
        paperSizeBox.addItem( MediaSizeName.JIS_B9 );
        paperSizeBox.addItem( MediaSizeName.LEDGER );
        paperSizeBox.addItem( MediaSizeName.MONARCH_ENVELOPE );
        paperSizeBox.addItem( MediaSizeName.NA_10X13_ENVELOPE );
        paperSizeBox.addItem( MediaSizeName.NA_10X14_ENVELOPE );
        paperSizeBox.addItem( MediaSizeName.NA_10X15_ENVELOPE );
        paperSizeBox.addItem( MediaSizeName.NA_5X7 );
        paperSizeBox.addItem( MediaSizeName.NA_6X9_ENVELOPE );
        paperSizeBox.addItem( MediaSizeName.NA_7X9_ENVELOPE );
        paperSizeBox.addItem( MediaSizeName.NA_8X10 );
        paperSizeBox.addItem( MediaSizeName.NA_9X11_ENVELOPE );
        paperSizeBox.addItem( MediaSizeName.NA_9X12_ENVELOPE );
        paperSizeBox.addItem( MediaSizeName.NA_LEGAL );
        paperSizeBox.addItem( MediaSizeName.NA_LETTER );
        paperSizeBox.addItem( MediaSizeName.NA_NUMBER_10_ENVELOPE );
        paperSizeBox.addItem( MediaSizeName.NA_NUMBER_11_ENVELOPE );
        paperSizeBox.addItem( MediaSizeName.NA_NUMBER_12_ENVELOPE );
        paperSizeBox.addItem( MediaSizeName.NA_NUMBER_14_ENVELOPE );
        paperSizeBox.addItem( MediaSizeName.NA_NUMBER_9_ENVELOPE );
        paperSizeBox.addItem( MediaSizeName.PERSONAL_ENVELOPE );
        paperSizeBox.addItem( MediaSizeName.QUARTO );
        paperSizeBox.addItem( MediaSizeName.TABLOID );
        // Each loop advances i only when an item stays, because removeItemAt shifts the later
        // items down. For example, with [A, B, C] and B removed at i=1, C moves to index 1 and is
        // checked next without incrementing i.
        for( int i = 0; i < paperSizeBox.getItemCount(); ) {
            // Drops names for which MediaSize has no registered dimensions.
            if( MediaSize.getMediaSizeForName( paperSizeBox.getItemAt( i ) ) == null ) {
                paperSizeBox.removeItemAt( i );
            } else {
                i++;
            }
        }
        // Drops names that have no text in the bundle, so rendering never looks up a missing key.
        for( int i = 0; i < paperSizeBox.getItemCount(); ) {
            MediaSizeName management = paperSizeBox.getItemAt( i );
            try {
                bundle.getString( management.toString() );
                i++;
            } catch (MissingResourceException ex) {
                paperSizeBox.removeItemAt( i );
            }
        }

        // Remove the sizes that the default print service does not support.
        PrinterJob job = PrinterJob.getPrinterJob();
        PrintService service = job.getPrintService();

        // With no print service this filter is skipped, and every size left so far stays in the
        // list.
        if( service != null ) {
            for( int i = 0; i < paperSizeBox.getItemCount(); ) {
                // Passing a null flavor and null attributes asks whether the value is supported in
                // general.
                if( !service.isAttributeValueSupported( paperSizeBox.getItemAt( i ), null, null ) ) {
                    paperSizeBox.removeItemAt( i );
                } else {
                    i++;
                }
            }
        }

        // PageFormat sizes are in points (1/72 inch), so dividing by 72 gives inches. For example,
        // 612 x 792 points becomes 8.5 x 11 inches, and findMedia returns the closest standard
        // name, here NA_LETTER.
        PageFormat pf = job.defaultPage();
        MediaSizeName defaultPageFormat = MediaSize.findMedia( (float)( pf.getWidth() / 72 ), (float)( pf.getHeight() / 72 ), MediaSize.INCH );
        // If the match was pruned from the list, the selection stays as it was, because a
        // non-editable JComboBox ignores setSelectedItem for an item that is not in its model.
        if( defaultPageFormat != null ) {
            paperSizeBox.setSelectedItem( defaultPageFormat );
        }
    }

    /**
     * @param b boolean
     */
    @Override
    public void setEnabled( boolean b ) {
        // JPanel does not pass the enabled state on to its children, so the box and the label are
        // switched explicitly.
        super.setEnabled( b );

        this.paperSizeBox.setEnabled( b );
        this.paperSizeLabel.setEnabled( b );
    }

}

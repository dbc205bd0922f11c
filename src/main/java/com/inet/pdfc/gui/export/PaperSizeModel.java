/*
 * Combo box model listing the paper sizes of the default printer, with an automatic entry always
 * at index 0. The constructor keeps only media names that have a known physical size, sorts them,
 * and picks the initial selection from the automatic paper size setting, the default page and the
 * saved paper format. Listeners added with addSelectionListener are told of every selection
 * change, and the pixel size methods convert the selected format at 96 pixels per inch.
 */
package com.inet.pdfc.gui.export;

import com.inet.pdfc.Startup;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.config.UserSettings;
import com.inet.pdfc.gui.config.ProfileManager;
import com.inet.pdfc.i18n.Msg;

import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.print.PrintService;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.swing.DefaultComboBoxModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PaperSizeModel extends DefaultComboBoxModel<MediaSizeName> {

    /**
     * A set, so adding the same listener twice has no effect; listeners are called in no fixed
     * order.
     */
    private Set<ListSelectionListener> selectionListeners = new HashSet<>();

    public PaperSizeModel( UserSettings settings ) {
        super();
        PrinterJob lookupDefaults = PrinterJob.getPrinterJob();
        PrintService printService = lookupDefaults.getPrintService();
        List<MediaSizeName> mediaTypes = new ArrayList<MediaSizeName>();
        if( printService != null ) {
            try {
                // Sizes come from the default print service only, regardless of the printer chosen
                // elsewhere.
                Object obj = printService.getSupportedAttributeValues( Media.class, null, null );
                if( obj instanceof Media[] ) {
                    Media[] mediaList = (Media[])obj;
                    for( Media media : mediaList ) {
                        if( media instanceof MediaSizeName ) {
                            MediaSizeName mediaName = (MediaSizeName)media;
                            // test if more paper data exist
                            MediaSize mediaSize = MediaSize.getMediaSizeForName( mediaName );
                            if( mediaSize == null ) {
                                Startup.LOGGER_GUI.debug( "Removed " + media + " because no size or translate data found." );
                                continue;
                            }
                            mediaTypes.add( mediaName );
                        }
                    }
                }
            } catch( Throwable e ) {
                // just log here
                Startup.LOGGER_GUI.error( "Cann't store the gui properties\t" + e );
            }
        }
        // Sorts by class name first so media name subclasses stay grouped, then by enum value
        // inside each group.
        Collections.sort( mediaTypes, new Comparator() {

            public int compareMediaNames(MediaSizeName a, MediaSizeName b) {
                // first compare by class, then by value
                if( a.getClass() != b.getClass() ) {
                    return a.getClass().getName().compareTo( b.getClass().getName() );
                }
                return a.getValue() - b.getValue();
            }

            @Override
            public int compare(Object a, Object b) {
                return compareMediaNames( (MediaSizeName)a, (MediaSizeName)b );
            }
        } );

        // automatic paper size entry
        addElement( new AutoPaperSize() );

        for( MediaSizeName mediaSizeName : mediaTypes ) {
            addElement( mediaSizeName );
        }
        // A size of 1 means only the automatic entry was added, because the printer reported no
        // usable format.
        if( getSize() == 1 ) {
            // no paper size specified, use letter
            Startup.LOGGER_GUI.warn( "Printer has no paper formats!" );
            addElement( MediaSizeName.NA_LETTER );
            setSelectedItem( MediaSizeName.NA_LETTER );
        }
        // With the automatic paper size setting on, the automatic entry is selected and the saved
        // format is ignored.
        if( !settings.isEnabled( Settings.EXPORT.AUTOPAGESSIZE ) ) {
        // select the paper format of the default page
        PageFormat defaultPage = lookupDefaults.defaultPage();
        // findMedia throws IllegalArgumentException for a page with a non-positive width or
        // height; letter, then A4, then the first listed format is taken instead.
        try {
            MediaSizeName foundMediaSizeName =
                    MediaSize.findMedia( (float)(defaultPage.getWidth() / 72), (float)(defaultPage.getHeight() / 72),
                            MediaPrintableArea.INCH );
            if( foundMediaSizeName != null ) {
                setSelectedItem( foundMediaSizeName );
            }
        } catch( IllegalArgumentException e ) {
            // select letter, A4 or the first format
            if( mediaTypes.contains( MediaSizeName.NA_LETTER ) ) {
                setSelectedItem( MediaSizeName.NA_LETTER );
            } else if( mediaTypes.contains( MediaSizeName.ISO_A4 ) ) {
                setSelectedItem( MediaSizeName.ISO_A4 );
            } else {
                setSelectedItem( mediaTypes.get( 0 ) );
            }
        }

        // select the last saved paper format
        String lastPaperSize = ProfileManager.getSettings().getProperty( "EXPORT_PAPERFORMAT", "4" );
        int paperFormatOrdinal = lastPaperSize.matches( "[0-9]+" ) ? Integer.parseInt( lastPaperSize ) : -1;
        boolean set = false;
        for( int i = 0; i < getSize(); i++ ) {
            if( paperFormatOrdinal == getElementAt( i ).getValue() ) {
                setSelectedItem( getElementAt( i ) );
                set = true;
                break;
            }
        }
        // With no match, the entry at index 0 or 1 is selected according to the setting; index 1
        // is the first real format.
        if( !set ) {
            if( settings.isEnabled( Settings.EXPORT.AUTOPAGESSIZE ) ) {
                // select the automatic paper size
                setSelectedItem( getElementAt( 0 ) );
            } else {
                // select the first real paper format
                setSelectedItem( getElementAt( 1 ) );
            }
        }
        } else {
            setSelectedItem( getElementAt( 0 ) );
        }

        addListDataListener( new ListDataListener() {

            @Override
            public void intervalRemoved(ListDataEvent e) {
            }

            @Override
            public void intervalAdded(ListDataEvent e) {
            }

            /** @see ListDataListener#contentsChanged(ListDataEvent) */
            @Override
            public void contentsChanged(ListDataEvent e) {
                // setSelectedItem of DefaultComboBoxModel fires contentsChanged with both indices
                // at -1, so this test catches only selection changes and not edits to the list.
                if( e.getType() == ListDataEvent.CONTENTS_CHANGED && e.getIndex0() < 0 && e.getIndex1() < 0 ) {
                    // inform all ListSelectionListener about this change
                    int selectedIndex = getIndexOf( getSelectedItem() );
                    for( ListSelectionListener listener : selectionListeners ) {
                        listener.valueChanged( new ListSelectionEvent( PaperSizeModel.this, selectedIndex, selectedIndex,
                                false ) );
                    }
                }
            }
        } );
    }

    /**
     * Adds an ListSelectionListener to inform the listener if an new size is selected.
     *
     * @param setCustomizeIfResourceWasChanged listener
     */
    public void addSelectionListener( ListSelectionListener setCustomizeIfResourceWasChanged ) {
        selectionListeners.add( setCustomizeIfResourceWasChanged );
    }

    /**
     * A internal helper to implement a automatic selection of paper size.
     */
    public final static class AutoPaperSize extends MediaSizeName {

        /**
         * Create a instance of this paper size with a non standard size value as identifier
         */
        protected AutoPaperSize() {
            // 4711 is the value by which saved settings and lookups tell this entry apart;
            // MediaSize has no size for it, so the pixel size methods fall back to A4.
            super( 4711 );
        }

        /** @see Object#toString() */
        @Override
        public String toString() {
            return Msg.getMsg( "Export.exportPanel.paperformat.auto" );
        }

    }

    /**
     * Returns the width of the selected paper format.
     *
     * @return the width
     */
    public int getPaperWidthPx() {
        // The automatic entry and unknown names have no MediaSize, so A4 is used for them.
        MediaSize mediaSizeForName = MediaSize.getMediaSizeForName( (MediaSizeName)getSelectedItem() );
        if( mediaSizeForName == null ) {
            mediaSizeForName = MediaSize.ISO.A4;
        }
        // 3.7795275591 is 96 divided by 25.4, which gives pixels per millimetre at 96 DPI; A4's
        // 210 mm becomes 793 pixels after truncation.
        return (int)(mediaSizeForName.getX( MediaSize.MM ) * 3.7795275591);
    }

    /**
     * Returns the heigth of the selected paper format.
     *
     * @return the heigth
     */
    public int getPaperHeightPx() {
        MediaSize mediaSizeForName = MediaSize.getMediaSizeForName( (MediaSizeName)getSelectedItem() );
        if( mediaSizeForName == null ) {
            mediaSizeForName = MediaSize.ISO.A4;
        }
        // A4's 297 mm becomes 1122 pixels.
        return (int)(mediaSizeForName.getY( MediaSize.MM ) * 3.7795275591);
    }
}

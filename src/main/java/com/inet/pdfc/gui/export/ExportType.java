/*
 * Builds, once when the class loads, the fixed list of export targets shown in the export type
 * combo: PDF, report, PNG and one entry for each print service that can print a Printable. Printer
 * entries carry their PrintService and show the service name; the other entries show a translated
 * label. The icon is chosen by identity with the three shared constants.
 */
package com.inet.pdfc.gui.export;

import com.inet.pdfc.Startup;
import com.inet.pdfc.gui.GUIUtils;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.presenter.PrintToPDFFactory;

import java.util.ArrayList;
import java.util.List;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.swing.Icon;

public class ExportType {

    public static final List<ExportType> exportTypes;

    public static final ExportType PDF;
    public static final ExportType PNG;
    public static final ExportType REPORT;

    private static final Icon pdfIcon;
    private static final Icon pictureIcon;

    private static final Icon printerIcon;

    static {
        exportTypes = new ArrayList<>();
        PDF = new ExportType( Msg.getMsg( "Export.exportPanel.exportType.PDF" ) );

        PNG = new ExportType( Msg.getMsg( "Export.exportPanel.exportType.PNG" ) );

        REPORT = new ExportType( Msg.getMsg( "Export.exportPanel.exportType.report" ) );
        // PDF is listed only if the plugin manager can provide a PrintToPDFFactory; a
        // RuntimeException from that lookup leaves PDF out of the list.
        try {
            PluginManager.getSingleInstance( PrintToPDFFactory.class );
            exportTypes.add( PDF );
        } catch( RuntimeException e ) {
            Startup.LOGGER_GUI.info( "PDF export is disabled since the reporting plugin is not activate/present" );
        }
        exportTypes.add( REPORT );
        exportTypes.add( PNG );

        // Services are looked up once, at class load, so printers added later do not appear in the
        // list.
        for( PrintService printService : PrintServiceLookup
                .lookupPrintServices( DocFlavor.SERVICE_FORMATTED.PRINTABLE, new HashPrintRequestAttributeSet() ) ) {
            exportTypes.add( new ExportType( printService ) );
        }
        pdfIcon = GUIUtils.getImageIcon( "pdf.png" );
        pictureIcon = GUIUtils.getImageIcon( "picture.png" );
        printerIcon = GUIUtils.getImageIcon( "printer.png" );
    }

    private ExportType( PrintService printService ) {
        this.printService = printService;
        this.label = printService.getName();
    }

    private ExportType( String label ) {
        this.label = label;
    }

    private String label;
    private PrintService printService;

    /** @see Object#toString() */
    @Override
    public String toString() {
        return label;
    }

    public PrintService getPrintService() {
        return printService;
    }

    /**
     * Printer entries share one fixed key, while the other entries return their label text.
     */
    public String getLabelKey() {
        if( printService != null ) {
            return "Exporttype.print";
        } else {
            return label;
        }
    }

    /**
     * Compares by identity with the shared constants, so any other entry, which is a printer
     * entry, gets the printer icon.
     */
    public Icon getIcon() {
        if( this == PDF || this == REPORT ) {
            return pdfIcon;
        }
        if( this == PNG ) {
            return pictureIcon;
        }
        return printerIcon;
    }

}

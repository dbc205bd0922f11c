/*
 * Sends the rendered differences to a given print service once the comparison is done, skipping
 * the job entirely when no differences were found. It builds a PrintPainter from the shared export
 * settings, binds a PrinterJob to the service and lets PrinterExporter print.
 */
package com.inet.pdfc.presenter;

import com.inet.pdfc.i18n.Messages;
import com.inet.pdfc.print.PrintPainter;
import com.inet.pdfc.print.PrinterExporter;

import java.awt.print.PrinterJob;

import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;

import org.apache.log4j.Logger;

/**
 * Presenter for printing differences.
 */
public class DifferencesPrintPresenter extends ExportPresenter {

    private static final Logger LOG = Logger.getLogger( "Print Export" );

    private PrintService printService;

    private PrintRequestAttributeSet attributes;

    /**
     * Creates new instance which will print all pages to the specified {@link PrintService}.
     * 
     * @param printService the print service
     * @param attributes the print settings
     */
    public DifferencesPrintPresenter( PrintService printService, PrintRequestAttributeSet attributes ) {
        this.printService = printService;
        this.attributes = attributes;
    }

    @Override
    public void onComparisonDone() throws Exception {
        // No print job is created at all when there are no differences.
        if( getModel().getDifferencesCount( true ) == 0 ) {
            LOG.info( Messages.getMsg( "Export.doNothingNoDiffs", getModel().getComparisonParameters().getFirstFile()
                    .getName(), getModel().getComparisonParameters().getSecondFile().getName() ) );
            return;
        }

        PrintPainter printPainter = createAndSetupPrintPainter();
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintService( printService );
        // The attributes are copied into a new HashPrintRequestAttributeSet, so the exporter works
        // on its own set rather than on the caller's.
        PrinterExporter painter = new PrinterExporter( printPainter, job, new HashPrintRequestAttributeSet(
                attributes ) );
        painter.export();
    }
}

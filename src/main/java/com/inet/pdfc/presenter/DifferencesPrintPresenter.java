/*
 * Prints the comparison differences on a physical printer chosen through a Java print service. The
 * constructor stores the service and attributes; onComparisonDone builds a PrintPainter through
 * the shared ExportPresenter setup, binds a PrinterJob to the stored service and passes both to
 * PrintToPrinter for export. When the model reports no differences, only a log line is written.
 */
package com.inet.pdfc.presenter;

import com.inet.annotations.PublicApi;
import com.inet.pdfc.error.PdfcErrorCode;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.print.PrintPainter;
import com.inet.pdfc.print.PrintToPrinter;
import com.inet.pdfc.print.PrintToX;

import java.awt.print.PrinterJob;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;

/**
 *
 * Class for printing differences on physical printers.
 *
 */
@PublicApi
public class DifferencesPrintPresenter extends ExportPresenter {

    private PrintService printService;
    /**
     * Only read when a print runs, as the source of a new attribute set for that job.
     */
    private PrintRequestAttributeSet printAttributes;

    @Override
    public String getExtensionName() {
        return "Presenter_Print";
    }

    /**
     * Create a new DifferencesPrintPresenter that prints to the given printer.
     * @param service the print service to print to
     * @param attributes the print request attributes
     */
    public DifferencesPrintPresenter( @Nonnull PrintService service, PrintRequestAttributeSet attributes ) {
        this.printService = service;
        this.printAttributes = attributes;
        Objects.requireNonNull( service, "Service cannot be null" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onComparisonDone( ) throws Exception {

        // No ONLY_ON_DIFFERENCES setting is consulted here, so a comparison without differences is
        // never printed.
        if( getModel().getDifferencesCount( true) == 0 )
        {
            LOGGER.info( Msg.getMsg( "Export.doNothingNoDiffs", getModel().getComparisonParameters().getFirstFile().getName(), getModel().getComparisonParameters().getSecondFile().getName() ) );
            return;
        }

        PrintPainter painter = createAndSetupPrintPainter();

        PrinterJob printerJob = PrinterJob.getPrinterJob();
        // This call sits outside the try below, so its failures propagate unwrapped.
        printerJob.setPrintService( printService );
        PrintToX printer = new PrintToPrinter( painter, printerJob, new HashPrintRequestAttributeSet( printAttributes ) );

        try
        {
            printer.export();
        }
        catch( Exception e )
        {
            // Export failures surface as errorWhilePresenting with the cause attached.
            throw PdfcException.create( PdfcErrorCode.errorWhilePresenting, e );
        }
    }

    @Override
    public BasePresenter spawn( boolean spawnWithParent )
    {
        // This override assigns no fields of its own.
        return (DifferencesPrintPresenter)super.spawn( spawnWithParent );
    }
}

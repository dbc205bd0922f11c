/*
 * Prints the pages of a stored comparison in landscape through the task planner's print support.
 * The first print call looks up the comparison by its GUID, sets the model's
 * only-pages-with-differences visibility to the constructor flag, and wraps the painter of a print
 * presenter in a cached Printable that later calls reuse. When a page index past the end is asked
 * for, the visibility read before the override is written back; cleanup drops the cached Printable
 * so the next print builds it again.
 */
package com.inet.pdfc.taskplanner.result;

import com.inet.id.GUID;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.presenter.DifferencesPrintPresenter;
import com.inet.pdfc.print.PrintPainter;
import com.inet.pdfc.print.PrintToPrinter;
import com.inet.pdfc.results.ResultModel;
import com.inet.permissions.AccessDeniedException;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.result.PrintResult;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;

import javax.annotation.Nonnull;
import javax.print.PrintServiceLookup;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.OrientationRequested;

/**
 * {@link PrintResult} that will print out the compare presenter's pages
 */
public class ComparePrintResult implements PrintResult {

    /**
     * Built lazily by getPrintable and cleared by cleanup, so every page of one print run uses the
     * same painter.
     */
    private Printable printable;

    private GUID guid;

    private boolean showOnlyDiffs;

    /**
     * Holds the model's visibility from before the override, so print can put it back once the
     * last page has been passed.
     */
    private boolean originalVisible;

    /**
     * @param guid of the compare report
     * @param showOnlyDiffs true if only pages with differences should be displayed in the print view
     */
    public ComparePrintResult( GUID guid, boolean showOnlyDiffs )
    {
        this.guid = guid;
        this.showOnlyDiffs = showOnlyDiffs;
    }

    @Override
    public void cleanup() throws Exception
    {
        printable = null;
    }

    @Override
    public void updateAttributes( @Nonnull PrinterJob printerJob, @Nonnull PrintRequestAttributeSet requestedAttributeSet )
    {
        // Every print request is forced to landscape, whatever the caller had in the attribute
        // set.
        requestedAttributeSet.add( OrientationRequested.LANDSCAPE );
    }

    private Printable getPrintable() throws AccessDeniedException, IOException
    {
        // After the first call, the cached Printable is returned without touching the persistence
        // or the model again.
        if( printable != null )
        {
            return printable;
        }
        ComparePersistence persitence = com.inet.pdfc.taskplanner.job.ComparisonJob2.getPersistenceFactory().getPersistence( guid );
        if( persitence == null )
        {
            // With no stored comparison, print turns this null into NO_SUCH_PAGE, so the job ends
            // with no pages.
            return null;
        }
        ComparePrintPresenter printPresenter = new ComparePrintPresenter();
        ResultModel model = persitence.getResult();
        // The old value must be read before setVisible below overwrites it.
        originalVisible = model.isVisible( Settings.OPTION.ONLYPAGESWITHDIFFS );
        model.setVisible( showOnlyDiffs, Settings.OPTION.ONLYPAGESWITHDIFFS );
        printPresenter.setModel( model );
        PrintPainter painter = printPresenter.createAndSetupPrintPainter();
        printable = new PrintToPrinter( painter, null, null );
        return printable;
    }

    @Override
    public int print( final Graphics graphics, final PageFormat pageFormat, final int pageIndex ) throws PrinterException
    {
        try
        {
            Printable printable = getPrintable();
            if( printable == null )
            {
                return Printable.NO_SUCH_PAGE;
            }

            int state = printable.print( graphics, pageFormat, pageIndex );
            if( state == Printable.NO_SUCH_PAGE )
            {
                // Reaching NO_SUCH_PAGE means the page sequence is over, so the model gets back
                // the visibility it had before printing.
                com.inet.pdfc.taskplanner.job.ComparisonJob2.getPersistenceFactory().getPersistence( guid ).getResult().setVisible( originalVisible,
                                                                                                      Settings.OPTION.ONLYPAGESWITHDIFFS );
            }
            return state;
        }
        catch( AccessDeniedException | IOException e )
        {
            TaskPlannerServerPlugin.LOGGER.error( e );
            // Lookup and access failures are logged and rethrown as PrinterException, the only
            // checked exception print may throw.
            throw new PrinterException( e.getMessage() );
        }
    }

    private static class ComparePrintPresenter extends DifferencesPrintPresenter
    {

        public ComparePrintPresenter()
        {
            // Binds the presenter to the system's default print service, with no further settings.
            super( PrintServiceLookup.lookupDefaultPrintService(), null );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public PrintPainter createAndSetupPrintPainter()
        {
            return super.createAndSetupPrintPainter();
        }
    }

}

package com.inet.pdfc.print;

import com.inet.annotations.InternalApi;
import com.inet.logging.Logger;
import com.inet.pdfc.PDFCCore;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterAbortException;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;

import javax.print.PrintService;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.PageRanges;
import javax.print.attribute.standard.PrinterResolution;

/**
 * A printer that is using a PrinterJob to generate the selected PagePrinter for the PrinterJob
 *
 */
@InternalApi
public class PrintToPrinter extends PrintToX implements Printable
{
    private static final Logger LOGGER = PDFCCore.LOGGER_PRESENTER;

    /**
     * -1 means not yet computed. print computes it on its first call, because the page format is
     * only known then.
     */
    private int pageCount = -1;

    private int selectedPageCount;

    private int pageNumber;

    private int lastPageIndex;

    /**
     * the print attributes.
     */
    private PrintRequestAttributeSet printAttributes;

    private PrinterJob printerJob;

    /**
     * must create a printer job.
     *
     * @param printer the correct page printer.
     * @param printerJob the printer job.
     * @param printAttributes the print attribute set.
     */
    public PrintToPrinter( PrintPainter printer, PrinterJob printerJob, PrintRequestAttributeSet printAttributes )
    {
        super( printer );
        this.printerJob = printerJob;
        this.printAttributes = printAttributes;
        if( printerJob != null )
        {
            PrintService printService = printerJob.getPrintService();
            // A 600 dpi resolution is added only if the attributes set none, the printer supports
            // the category and has no default. The caller's attribute set is changed in place.
            if( printAttributes.get( PrinterResolution.class ) == null && printService.isAttributeCategorySupported( PrinterResolution.class )
                    && printService.getDefaultAttributeValue( PrinterResolution.class ) == null )
            {
                // use 600 dpi if no resolution is set and the printer has no default
                printAttributes.add( new PrinterResolution( 600, 600, PrinterResolution.DPI ) );
            }
        }
    }

    /**
     * {@inheritDoc}
     * @see com.inet.pdfc.print.PrintToX#export()
     */
    @Override
    public void export() throws IOException
    {
        printerJob.setPrintable( this );
        printerJob.setJobName( getResultDocumentName() );

        // if a page range was set, count the selected pages
        PageRanges pageRange = (PageRanges)printAttributes.get( PageRanges.class );
        if( pageRange != null )
        {
            // PageRanges.next returns the next selected page above pos, or -1, so this counts
            // every selected page. For example, ranges 1-3,5 give 4.
            selectedPageCount = 0;
            int pos = -1;
            while( ( pos = pageRange.next( pos ) ) != -1 )
            {
                selectedPageCount++;
            }
        }
        else
        {
            // -1 stands for "all pages". print replaces it with pageCount once that is known.
            selectedPageCount = -1;
        }
        // Both progress markers are reset for each export, so the first print call reports page 0.
        pageNumber = -1;
        lastPageIndex = -1;

        try
        {
            printerJob.print( printAttributes );
        }
        catch( PrinterAbortException ignore )
        {
            // the print job was aborted => ignore it
            return;
        }
        catch( PrinterException e )
        {
            throw new IOException( e );
        }
        // A cancelled job ends without fireFinish.
        if( printerJob.isCancelled() == false )
        {
            fireFinish();
        }
    }

    /**
     * {@inheritDoc}
     * @see java.awt.print.Printable#print(java.awt.Graphics, java.awt.print.PageFormat, int)
     */
    @Override
    public int print( Graphics graphics, PageFormat pageFromat, int pageIndex ) throws PrinterException
    {
        if( pageCount == -1 )
        {
            // The imageable size is truncated to int before the pages are counted.
            pageCount = getPainter().calculatePages( (int)pageFromat.getImageableWidth(), (int)pageFromat.getImageableHeight() );
            if( selectedPageCount == -1 )
            {
                selectedPageCount = pageCount;
            }
        }
        // NO_SUCH_PAGE tells the printer job that the document has ended.
        if( pageIndex >= pageCount )
        {
            return NO_SUCH_PAGE;
        }
        // The printing system can ask for the same page more than once. Progress is reported only
        // when the index changes, and pageNumber counts distinct pages from 0.
        if( pageIndex != lastPageIndex )// print may called several times
        {
            lastPageIndex = pageIndex;
            pageNumber++;
            fireNextPage( pageNumber, selectedPageCount, lastPageIndex, pageCount );
        }
        Graphics2D g = (Graphics2D)graphics;
        // Moves the origin to the imageable area so the painter draws from 0,0.
        g.translate( pageFromat.getImageableX(), pageFromat.getImageableY() );
        PrintPainter printer = getPainter();
        printer.print( g, pageIndex );
        return Printable.PAGE_EXISTS;
    }

    /**
     * {@inheritDoc}
     * @see com.inet.pdfc.print.PrintToX#cancel()
     */
    @Override
    public boolean cancel()
    {
        // The job stops asynchronously. export then sees isCancelled and skips fireFinish.
        printerJob.cancel();
        return true;
    }

}

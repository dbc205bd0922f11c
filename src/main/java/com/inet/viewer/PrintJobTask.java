/*
 * Runs printing as a Progress task and also serves as the job's Printable. run() sets the total to
 * the page count, registers this object with the PrinterJob and starts it, and the job then calls
 * print(Graphics, PageFormat, int) with rising indexes until it gets NO_SUCH_PAGE. Each page is
 * painted twice from the same page data: once without graphics to obtain its ViewerSettings for
 * the scale, then onto a copy of the printer graphics. The canceled flag is shared by cancel, run
 * and print, so a cancel ends at the next page and also stops run from reporting errors or setting
 * the finished status.
 */
package com.inet.viewer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;

import javax.print.attribute.PrintRequestAttributeSet;

import com.inet.print.TransparencyAttribute;

/**
 * Prints the pages of a report document with a printer job. Each page is painted from its page data, scaled to
 * the page format.
 */
public class PrintJobTask extends Progress implements Printable {

    private final PrinterJob job;

    private final PrintRequestAttributeSet attributes;

    private final ReportDocument document;

    /**
     * A value of -1 means the count has not been fetched yet; getPageCount() caches it on first
     * use.
     */
    private int pageCount = -1;

    /**
     * It is volatile so that a cancel made on another thread is seen by the thread running run()
     * and print().
     */
    private volatile boolean canceled;

    /**
     * @param viewer the viewer that prints, or null
     * @param job the printer job, or null if only {@link #print(Graphics, PageFormat, int)} is used
     * @param attributes the print request attributes; with a TransparencyAttribute no white page background is painted
     * @param document the report document to print
     */
    public PrintJobTask( ReportViewer2 viewer, PrinterJob job, PrintRequestAttributeSet attributes, ReportDocument document ) {
        super( viewer, TYPE_SECONDARY );
        this.job = job;
        this.attributes = attributes;
        this.document = document;
    }

    @Override
    public String getName() {
        return "Print";
    }

    @Override
    public void cancel() {
        canceled = true;
        // The job is null when only print(Graphics, PageFormat, int) is used, as the constructor
        // allows.
        if( job != null ) {
            job.cancel();
        }
        setStatus( STATUS_CANCELED );
    }

    @Override
    public void run() {
        try {
            // The total is counted in pages so that setProgress(pageIndex + 1) in print reaches it
            // on the last page.
            setTotal( getPageCount() );
            job.setPrintable( this );
            // While the job prints, it calls back print(Graphics, PageFormat, int) for each page.
            job.print( attributes );
            if( !canceled ) {
                setStatus( STATUS_FINISHED );
            }
        } catch( Throwable t ) {
            // Errors after a cancel, such as the exception the job may throw when aborted, are not
            // reported, and the canceled status stays.
            if( !canceled ) {
                onError( t );
            }
        } finally {
            cleanUp();
        }
    }

    /**
     * Called on an error of the printing.
     * @param t the error
     */
    public void onError( Throwable t ) {
        handleError( t );
    }

    /**
     * @return the page count of the document
     */
    private int getPageCount() {
        // The count is cached because the job may call print several times for the same index, and
        // each call checks the count.
        if( pageCount < 0 ) {
            pageCount = document.getPageCount();
        }
        return pageCount;
    }

    /**
     * Paints a page of the document, scaled from the page size of the report to the page format.
     * @param graphics the graphics to paint on
     * @param format the page format
     * @param pageIndex the page, starting with 0
     * @return PAGE_EXISTS, or NO_SUCH_PAGE after the last page or after a cancel
     */
    @Override
    public int print( Graphics graphics, PageFormat format, int pageIndex ) {
        // pageIndex starts at 0. With 3 pages, index 3 returns NO_SUCH_PAGE, which ends the job.
        if( canceled || pageIndex >= getPageCount() ) {
            return NO_SUCH_PAGE;
        }
        try {
            // Document pages are numbered from 1, so index 0 reads page 1.
            byte[] data = document.getPageData( pageIndex + 1 );
            // This first pass has no graphics; it only fills reader.settings from the page data
            // for the scale below.
            PageView.Painter reader = new PageView.Painter( document, null );
            reader.paint( data );
            ViewerSettings settings = reader.settings;
            // The scale maps the report page width onto the format width. For example, a format
            // width of 595 and a report page width of 11900 give 0.05. Without settings, the fixed
            // factor 1/15 is used.
            double scale = settings == null ? 1 / 15.0
                            : format.getWidth() / PageView.pageWidth( settings );
            // A copy is used so the scale and colour do not carry over to the job's graphics.
            Graphics2D g = (Graphics2D)graphics.create();
            // The fill runs before scaling, in format units, and rounds up so a fractional page
            // edge is still covered.
            if( attributes == null || attributes.get( TransparencyAttribute.class ) == null ) {
                g.setColor( Color.WHITE );
                g.fillRect( 0, 0, (int)Math.ceil( format.getWidth() ), (int)Math.ceil( format.getHeight() ) );
            }
            g.scale( scale, scale );
            new PageView.Painter( document, g ).paint( data );
            g.dispose();
            setProgress( pageIndex + 1 );
            return PAGE_EXISTS;
        } catch( Throwable t ) {
            // A failure is passed to onError and reported as a missing page, which ends the job.
            onError( t );
            return NO_SUCH_PAGE;
        }
    }
}

package com.inet.pdfc.print;

import com.inet.annotations.InternalApi;
import com.inet.logging.Logger;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.presenter.ExportFilePresenter;
import com.inet.pdfc.results.ResultPage;
import com.inet.pdfc.util.ImageNormalizer;
import com.inet.pdfc.util.Pair;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * The Image export. A single page is written as one PNG, multiple pages as a ZIP of PNG entries.
 *
 */
@InternalApi
public abstract class PrintToPng extends PrintToX implements ExportFilePresenter.HasPrintRange
{

    private static final Logger LOGGER = PDFCCore.LOGGER_PRESENTER;

    private int imageWidth = 1000;

    private int imageHeight = 1500;

    /**
     * -1 on either bound means open: from -1 starts at page 0, and to -1 runs to the last page.
     * Both are set only through setPrintRange.
     */
    private int rangeFrom = -1, rangeTo = -1;

    private boolean cancelled = false;

    /**
     * Upper bounds for setSize, taken from the page model in the constructor. Requested sizes
     * above them are clamped.
     */
    private int maxWidth = 0;

    private int maxHeight = 0;

    /**
     * @param printer a valid page printer.
     */
    public PrintToPng( PrintPainter printer )
    {
        super( printer );
        Pair<Integer> maxSize = ImageNormalizer.scaledPageSize( printer.getModel() );
        maxWidth = maxSize.get( true );
        maxHeight = maxSize.get( false );
    }

    @Override
    public void export() throws IOException
    {
        // Reset here so a cancel from an earlier run does not stop this export.
        cancelled = false;
        PrintPainter printer = getPainter();
        boolean autoSize = printer.isAutoSize();

        // The page count depends on the image size, so setSize must come before export.
        int pageCount = printer.calculatePages( imageWidth, imageHeight );
        checkPageRange( rangeFrom, rangeTo, pageCount );
        int start = rangeFrom == -1 ? 0 : rangeFrom;
        // end is exclusive. For example, from=2 and to=4 give start 2, end 5 and selectedPages 3.
        int end = rangeTo == -1 ? pageCount : rangeTo + 1;
        int selectedPages = end - start;
        ZipOutputStream out = null;
        try
        {
            // pos counts output images from 0, while i is the document page index.
            int pos = 0;
            ResultPage lastLeftPage = null;
            ResultPage lastRightPage = null;
            for( int i = start; i < end; i++, pos++ )
            {
                int width = imageWidth;
                int height = imageHeight;
                if( autoSize )
                {
                    Pair<ResultPage> pages = printer.getPages( i );
                    if( pages != null )
                    {
                        if( printer.isOneSideExport() )
                        {
                            // Takes the left page if present, else the right one. One of the two
                            // must be non-null.
                            ResultPage page = pages.get( true ) != null ? pages.get( true ) : pages.get( false );
                            width = page.getWidth();
                            height = page.getHeight() + printer.getHeaderAndFooterSize();
                        }
                        else
                        {
                            ResultPage leftPage = pages.get( true );
                            ResultPage rightPage = pages.get( false );

                            // if one of the pages is null, repeat the previous page of that side or use the other page
                            if( leftPage == null )
                                leftPage = lastLeftPage != null ? lastLeftPage : rightPage;
                            if( rightPage == null )
                                rightPage = lastRightPage != null ? lastRightPage : leftPage;

                            int pageHeigth = Math.max( leftPage.getHeight(), rightPage.getHeight() );
                            // For example, pages 600 and 595 wide and 842 high give 600+595+34 =
                            // 1229 wide, and 842 + header/footer + 2 high.
                            width = leftPage.getWidth() + rightPage.getWidth() + 30 + 4;
                            height = pageHeigth + printer.getHeaderAndFooterSize() + 2;
                            // Kept so a side missing on a later index repeats this page.
                            lastLeftPage = leftPage;
                            lastRightPage = rightPage;
                        }
                        // With auto size each image gets its own size, and the painter draws at
                        // scale 1 to fit it.
                        printer.setPageSize( width, height );
                        printer.setScale( 1 );
                    }
                }
                fireNextPage( pos, selectedPages, i, pageCount );
                // create the image to print to
                BufferedImage image = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
                Graphics2D g = image.createGraphics();

                // fill with page color
                Color pageColor = printer.getBackgroundColor();
                if( pageColor != null )
                {
                    g.setColor( pageColor );
                    g.fillRect( 0, 0, image.getWidth(), image.getHeight() );
                }

                printer.print( g, i );
                // Cancellation is seen only after a whole page is painted. Returning here skips
                // fireFinish, but the finally block still closes the zip.
                if( cancelled )
                {
                    return;
                }

                // write the png to the output stream
                if( selectedPages == 1 )// for a single page use only the png output
                {
                    OutputStream pngOut = getOutputStream();
                    ImageIO.write( image, "PNG", pngOut );
                    pngOut.close();
                }
                else
                {
                    // The zip stream is created on the first page and carried through the loop, so
                    // all entries go into one archive.
                    out = writePngEntry( image, pos, out );
                }
            }
        }
        finally
        {
            if( out != null )
            {
                out.close();
            }
        }
        fireFinish();
    }

    private ZipOutputStream writePngEntry( BufferedImage image, int pos, ZipOutputStream out ) throws IOException
    {
        // only for multiple pages use the zip entry
        if( out == null )
        {
            out = new ZipOutputStream( getOutputStream() );
        }
        String name = getResultDocumentName();
        // Entries are named name.png, name_1.png, name_2.png and so on. The suffix is the output
        // position, not the document page index.
        if( pos > 0 )
        {
            name += "_" + pos;
        }
        name += ".png";
        // write the png to the output stream
        out.putNextEntry( new ZipEntry( name ) );
        ImageIO.write( image, "PNG", out );
        out.closeEntry();
        return out;
    }

    /**
     * {@inheritDoc}
     * @see com.inet.pdfc.print.PrintToX#cancel()
     */
    @Override
    public boolean cancel()
    {
        // Only sets the flag. export checks it after the current page has been painted.
        cancelled = true;
        return true;
    }

    /**
     * Define the image size. Text parts are optimized for the image size. It is important that the size is set before the first {@link PrintToX#export()}.
     *
     * @param width the width of the image.
     * @param height the height of the image.
     */
    public void setSize( int width, int height )
    {
        // An oversize request is logged and clamped rather than rejected.
        if( width > maxWidth || height > maxHeight )
        {
            LOGGER.warn( Msg.getMsg( "Export.reachMaxSize", Integer.valueOf( maxWidth ), Integer.valueOf( maxHeight ) ) );
        }
        imageWidth = width > maxWidth ? maxWidth : width;
        imageHeight = height > maxHeight ? maxHeight : height;
    }

    /**
     * {@inheritDoc}
     * @see com.inet.pdfc.presenter.ExportFilePresenter.HasPrintRange#setPrintRange(int, int)
     */
    @Override
    public void setPrintRange( int from, int to )
    {
        rangeFrom = from;
        rangeTo = to;
    }

    /**
     * Return the output stream where the result of the export was written to.
     *
     * @return the output stream.
     * @throws IOException if the io access failed.
     */
    protected abstract OutputStream getOutputStream() throws IOException;

}

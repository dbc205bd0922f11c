/*
 * Renders each finished report page to an image, in a format chosen by name through ImageIO. For
 * the main report, initData builds a page format from the report settings and the optional zoom,
 * width or height properties, checks the pixel count, and picks a background. It then wraps the
 * engine's page store in a PageImageSink. That sink keeps each incoming page in a private cache
 * and prints it from there onto a BufferedImage, through a PrintJobTask fed by ImagePageData. It
 * then hands the encoded image bytes to the wrapped store under the same page number. pageFormat,
 * background and opaque are all set in initData before super.initData runs.
 */
package com.inet.report.imageexport;

import com.inet.lib.layout2.ColorUtils;
import com.inet.report.ReportEngine;
import com.inet.report.ReportEngine2;
import com.inet.report.ReportException2;
import com.inet.report.ReportExceptions;
import com.inet.report.ReportHelper;
import com.inet.report.ReportRendererJava2;
import com.inet.report.ReportSettings;
import com.inet.report.biff.OutputBuffer;
import com.inet.report.cache3.CachedPages;
import com.inet.report.cache3.PageStore;
import com.inet.report.error.ErrorCode;
import com.inet.viewer.PrintJobTask;
import com.inet.viewer.ReportDocument;
import com.inet.viewer.ReportException;
import com.inet.print.TransparencyAttribute;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.text.NumberFormat;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.print.attribute.HashPrintRequestAttributeSet;

/**
 * Create Images for all Pages.
 */
public class ImageExport extends ReportRendererJava2
{
    /**
     * Allow a maximum size of 2048x2048 images.
     **/
    private static final int MAX_IMAGE_PIXELS = 2048 * 2048 ;

    /**
     * Reads raw page and font data back out of the private cache for the print task; assigned only
     * when initData runs for the main report.
     */
    private transient ImagePageData dataSource ;

    /**
     * The image formats.
     * @see ImageIO#getWriterFormatNames()
     */
    private final String format ;

    /**
     * Page geometry used both by the size check in initData and by renderPage to size and print
     * every image; pixel dimensions are its width and height rounded to the nearest integer.
     */
    private transient PageFormat pageFormat ;

    /**
     * Fill colour painted under each page image; null means no fill, which initData replaces with
     * white for jpg, jpeg, bmp and gif.
     */
    private transient Color background ;

    /**
     * Selects the pixel type in renderPage: true gives TYPE_INT_ARGB, false gives TYPE_INT_RGB.
     */
    private transient boolean opaque ;

    /**
     * Create new instance of imag exporter.
     *
     * @param engine the report engine
     * @param format the format of the image.
     * @see ImageIO#getWriterFormatNames()
     */
    public ImageExport( ReportEngine engine, String format )
    {
        super( engine ) ;
        this.format = format ;
    }

    /**
     * Create virtual instance of image exporter.
     *
     * @param source the original renderer.
     */
    private ImageExport( ImageExport source )
    {
        // Only the format is carried over here; the transient fields of the new instance start at
        // their defaults until its own initData sets them.
        super( source ) ;
        this.format = source.format ;
    }

    /** {@inheritDoc} */
    @SuppressWarnings( "resource" )
    @Override
    protected ReportEngine2 newInstance()
    {
        return new ImageExport( this ) ;
    }

    /** {@inheritDoc} */
    @Override
    protected void initData() throws ReportException2
    {
        // Only the main report sets up the image pipeline; any other instance goes straight to
        // super.initData.
        if( isMainReport() )
        {
            // The engine's current store becomes the destination for encoded images, while the new
            // CachedPages holds the raw page data that ImagePageData reads back for printing.
            CachedPages store = new CachedPages() ;
            this.setPageStore( new PageImageSink( getPageStore(), store ) ) ;
            this.dataSource = new ImagePageData( store ) ;
            this.pageFormat = createPageFormat() ;
            // Rounds the page format size to whole pixels; renderPage uses the same rounding, so
            // the checked size is the size actually allocated.
            int width = (int)(pageFormat.getWidth() + 0.5) ;
            int height = (int)(pageFormat.getHeight() + 0.5) ;
            // The product is taken in long so that huge pages cannot overflow int: 50000 x 50000
            // gives 2,500,000,000, which is above Integer.MAX_VALUE but still compares correctly
            // against the limit of 4,194,304.
            long size = width * (long)height ;
            if( size > MAX_IMAGE_PIXELS )
            {
                throw ReportExceptions.create( ErrorCode.ImgToLarge, String.valueOf( MAX_IMAGE_PIXELS ),
                        String.valueOf( size ) ) ;
            }
            // Runs after the size test: a report page width below 15 at zoom 1, e.g. 14 / 15 = 0,
            // gives a size of 0, passes the first test and fails here.
            if( width <= 0 || height <= 0 )
            {
                throw ReportExceptions.create( ErrorCode.ImgIsZero ) ;
            }
            Properties props = getDocument().getProperties() ;
            if( props != null )
            {
                String background = props.getProperty( "background" ) ;
                if( background != null )
                {
                    // A leading # means hex digits; Color(int) ignores the top byte, so this form
                    // is always fully opaque, e.g. #FF8000 gives red 255, green 128, blue 0, alpha
                    // 255.
                    if( background.startsWith( "#" ) )
                    {
                        this.background = new Color( Integer.parseInt( background.substring( 1 ), 16 ) ) ;
                    }
                    else
                    {
                        int rgb ;
                        // A 0x prefix, in either case, is parsed through long, so eight hex digits
                        // with the top bit set, such as 0x80FF0000, wrap into a negative int
                        // instead of failing; any other text is read as a signed decimal, and both
                        // go to ColorUtils.fromPacked.
                        if( background.toLowerCase().startsWith( "0x" ) )
                        {
                            rgb = (int)Long.parseLong( background.substring( 2 ), 16 ) ;
                        }
                        else
                        {
                            rgb = Integer.parseInt( background ) ;
                        }
                        this.background = ColorUtils.fromPacked( rgb ) ;
                    }
                }
            }
            // Names matched here, case-sensitive, always get a background, white by default, and
            // opaque false; any other format gets opaque true when there is no background or its
            // alpha is 255, and false for a translucent one.
            if( format.equals( "jpg" ) || format.equals( "jpeg" ) || format.equals( "bmp" ) || format.equals( "gif" ) )
            {
                if( this.background == null )
                {
                    this.background = Color.WHITE ;
                }
                this.opaque = false ;
            }
            else
            {
                this.opaque = (this.background == null || this.background.getAlpha() == 255) ;
            }
        }
        // Runs for every instance, after the image state above is ready.
        super.initData() ;
    }

    /**
     * Create a PageFormat instance, with margins and orientation of the report.
     *
     * @return the page format.
     * @throws ReportException2 if report property is not accessible.
     */
    private PageFormat createPageFormat() throws ReportException2
    {
        PageFormat format = new PageFormat() ;
        ReportSettings settings = getDataContext() ;
        Paper paper = new Paper() ;
        // page size and margins of the report divided by 15
        int width = settings.getPageWidth() / 15 ;
        // Integer division truncates, e.g. 11906 / 15 = 793; the margins below are truncated the
        // same way.
        int height = settings.getPageHeight() / 15 ;
        int left = settings.getMarginLeft() / 15 ;
        int top = settings.getMarginTop() / 15 ;
        int right = settings.getMarginRight() / 15 ;
        int bottom = settings.getMarginBottom() / 15 ;
        // consider the zooming of the image-size
        Properties props = getDocument().getProperties() ;
        // Without document properties, the page is used unzoomed.
        if( props != null )
        {
            try
            {
                // Precedence is zoom, then width, then height; only one factor is derived, and it
                // scales the page and all four margins together.
                double zoom = 1 ;
                String arg = props.getProperty( "zoom" ) ;
                if( arg != null )
                {
                    try
                    {
                        // In a locale whose percent pattern is a plain % suffix, "150%" parses to
                        // 1.5; text the percent parser rejects, such as "1.5", falls back to
                        // Double.parseDouble, so both forms give the same factor.
                        zoom = NumberFormat.getPercentInstance().parse( arg.trim() ).doubleValue() ;
                    }
                    catch( Exception ex )
                    {
                        zoom = Double.parseDouble( arg ) ;
                    }
                }
                else
                {
                    arg = props.getProperty( "width" ) ;
                    if( arg != null )
                    {
                        // The factor is target pixels over the unzoomed page width, e.g. width
                        // 1586 on a 793-wide page gives zoom 2.0.
                        zoom = Integer.parseInt( arg ) / (double)width ;
                    }
                    else
                    {
                        arg = props.getProperty( "height" ) ;
                        if( arg != null )
                        {
                            // Used only when neither zoom nor width is given, as target pixels
                            // over the unzoomed page height.
                            zoom = Integer.parseInt( arg ) / (double)height ;
                        }
                    }
                }
                if( zoom != 1 )
                {
                    // Compound assignment casts each product back to int and drops the fraction:
                    // 793 x 1.5 = 1189.5 becomes 1189.
                    width *= zoom ;
                    height *= zoom ;
                    left *= zoom ;
                    top *= zoom ;
                    right *= zoom ;
                    bottom *= zoom ;
                }
            }
            catch( Throwable t )
            {
                // Any parse failure, such as non-numeric text, is logged and the page stays
                // unzoomed, since all parsing happens before the multiplications.
                ReportHelper.printStackTrace( t ) ;
            }
        }
        // Value 2 switches the format to LANDSCAPE. PageFormat then reports the paper height as
        // its width, so swapping the paper sides here makes getWidth and getHeight return the
        // computed width and height again. The image therefore keeps those dimensions.
        if( settings.getPageOrientation() == 2 )
        {
            format.setOrientation( PageFormat.LANDSCAPE ) ;
            // exchange width/height for optimize the image on landscape format
            int t = width ;
            width = height ;
            height = t ;
            // exchange margins as well, translate the image on horizontal format
            t = left ;
            left = top ;
            top = right ;
            right = bottom ;
            bottom = t ;
        }
        paper.setSize( width, height ) ;
        // The imageable size is what the margins leave, e.g. 793 wide with 50 on each side gives
        // 693.
        paper.setImageableArea( left, top, width - left - right, height - top - bottom ) ;
        format.setPaper( paper ) ;
        return format ;
    }

    /**
     * Store decorator installed by initData. Raw page, font and count calls go to the private
     * cache, while encoded images, the group tree slot, lifecycle calls and the limit check go to
     * the engine's original store.
     */
    private class PageImageSink implements PageStore
    {
        /**
         * The engine's original store; it receives image bytes, not raw page data.
         */
        private final PageStore imageSink ;

        /**
         * The private CachedPages, the same object ImagePageData reads from, so whatever is stored
         * here is what gets printed.
         */
        private final PageStore pageSink ;

        /**
         * Create new sink object, that writes to both storages the same time.
         *
         * @param third the third in the chain
         * @param second the second in the chain
         */
        PageImageSink( PageStore third, PageStore second )
        {
            this.imageSink = third ;
            this.pageSink = second ;
        }

        /**
         * Prints one page, indexed from zero as Printable page indices are, from the cache onto a
         * fresh image and returns the encoded bytes; every failure, including both checks below,
         * is rethrown through ReportExceptions.wrap.
         */
        private byte[] renderPage( int page ) throws ReportException2
        {
            try
            {
                int width = (int)(pageFormat.getWidth() + 0.5) ;
                int height = (int)(pageFormat.getHeight() + 0.5) ;
                int type = opaque ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB ;
                BufferedImage image = new BufferedImage( width, height, type ) ;
                Graphics g = image.getGraphics() ;
                // Without a background the pixels stay zero, which is fully transparent in an ARGB
                // image and black in an RGB one.
                if( background != null )
                {
                    g.setColor( background ) ;
                    g.fillRect( 0, 0, width, height ) ;
                }
                HashPrintRequestAttributeSet attr = new HashPrintRequestAttributeSet() ;
                attr.add( new TransparencyAttribute() ) ;
                // onError only logs; whether the page was drawn is judged separately from the
                // return value of print.
                PrintJobTask task = new PrintJobTask( null, null, attr, dataSource )
                {
                    /** {@inheritDoc} */
                    @Override
                    public void onError( Throwable t )
                    {
                        ReportHelper.printStackTrace( t );
                    }
                };
                int result = task.print( g, pageFormat, page ) ;
                g.dispose() ;
                // Any result other than PAGE_EXISTS, such as NO_SUCH_PAGE, aborts this page.
                if( result != Printable.PAGE_EXISTS )
                {
                    throw new IllegalStateException( "Page was not print to image." ) ;
                }
                OutputBuffer os = new OutputBuffer() ;
                // ImageIO.write returns false when no writer exists for the format name, and that
                // case is reported as ImgWrtNotFound.
                if( !ImageIO.write( image, format, os ) )
                {
                    throw ReportExceptions.create( ErrorCode.ImgWrtNotFound, format  ) ;
                }
                return os.toByteArray() ;
            }
            catch( Throwable e )
            {
                throw ReportExceptions.wrap( e ) ;
            }
        }

        /** {@inheritDoc} */
        @Override
        public void setGroupTree2( byte[] data ) throws IllegalStateException
        {
            // The tree goes to the cache first; the original store then gets, in place of the
            // tree, the image of the last cached page at index count - 1. ReportException2 is
            // rethrown unchecked because this override declares no checked exception.
            ReportException2 ex ;
            try
            {
                this.pageSink.setGroupTree2( data ) ;
                this.imageSink.setGroupTree2( renderPage( this.pageSink.getPageCount() - 1 ) ) ;
                return ;
            }
            catch( ReportException2 e )
            {
                ex = e ;
            }
            throw new IllegalStateException( ex ) ;
        }

        /** {@inheritDoc} */
        @Override
        public void setPageData2( byte[] data, int pageno ) throws IllegalStateException
        {
            // The raw page is stored first because renderPage prints it back out of the same
            // cache; pageno - 1 becomes the zero-based print index, while the image is stored
            // under the unchanged pageno.
            ReportException2 ex ;
            try
            {
                this.pageSink.setPageData2( data, pageno ) ;
                this.imageSink.setPageData2( renderPage( pageno - 1 ), pageno ) ;
                return ;
            }
            catch( ReportException2 e )
            {
                ex = e ;
            }
            throw new IllegalStateException( ex ) ;
        }

        /** {@inheritDoc} */
        @Override
        public byte[] getPageData( int pageno )
        {
            // Reads return the raw cached data, not the images.
            return this.pageSink.getPageData( pageno ) ;
        }

        /** {@inheritDoc} */
        @Override
        public int getPageCount()
        {
            return this.pageSink.getPageCount() ;
        }

        /** {@inheritDoc} */
        @Override
        public void addFont( byte[] data ) throws IllegalStateException
        {
            // Fonts are kept only in the cache, where ImagePageData.getFontData looks them up.
            this.pageSink.addFont( data ) ;
        }

        /** {@inheritDoc} */
        @Override
        public void clear()
        {
            // Besides the two setters above, this is the only call that reaches both stores.
            this.pageSink.clear();
            this.imageSink.clear();
        }

        /** {@inheritDoc} */
        @Override
        public int getFontCount()
        {
            return this.pageSink.getFontCount() ;
        }

        /** {@inheritDoc} */
        @Override
        public byte[] getFontData( int fid )
        {
            return this.pageSink.getFontData( fid ) ;
        }

        /** {@inheritDoc} */
        @Override
        public void setFontData2( byte[] data, int fid ) throws IllegalStateException
        {
            this.pageSink.setFontData2( data, fid ) ;
        }

        /** {@inheritDoc} */
        @Override
        public byte[] getGroupTree()
        {
            // Read from the original store, which received the bytes passed on in setGroupTree2.
            return this.imageSink.getGroupTree();
        }

        /** {@inheritDoc} */
        @Override
        public void addPage2( byte[] data ) throws IllegalStateException
        {
            // Bypasses the cache and rendering; the data goes straight to the original store.
            this.imageSink.addPage2( data ) ;
        }

        /** {@inheritDoc} */
        @Override
        public void setFontTree( byte[] data ) throws IllegalStateException
        {
            this.imageSink.setFontTree( data ) ;
        }

        /** {@inheritDoc} */
        @Override
        public void stop()
        {
            // Lifecycle calls and the limit check reach only the original store.
            this.imageSink.stop() ;
        }

        /** {@inheritDoc} */
        @Override
        public void finishPages()
        {
            this.imageSink.finishPages() ;
        }

        /** {@inheritDoc} */
        @Override
        public boolean isPageLimitExceeded()
        {
            return this.imageSink.isPageLimitExceeded() ;
        }

        /** {@inheritDoc} */
        @Override
        public void finishFonts()
        {
            this.imageSink.finishFonts() ;
        }

    }

    /**
     * A Report fassade, that redirects the page and font methods to the page store,
     * all other methods are not implemented.
     */
    private static class ImagePageData implements ReportDocument
    {

        /**
         * The private CachedPages shared with PageImageSink.
         */
        private final PageStore pages ;

        /**
         * Create new instance.
         */
        ImagePageData( PageStore pages )
        {
            this.pages = pages ;

        }

        /** {@inheritDoc} */
        @Override
        public byte[] getFontData( int fid )
        {
            // Shifts the requested id down by one before the store lookup, e.g. fid 1 reads entry
            // 0.
            return this.pages.getFontData( fid - 1 ) ;
        }

        /** {@inheritDoc} @throws ReportException */
        @Override
        public int getPageCount() throws ReportException
        {
            // Fixed at Integer.MAX_VALUE rather than the cache size, which keeps growing while
            // pages are rendered one by one.
            return Integer.MAX_VALUE ;
        }

        /** {@inheritDoc} */
        @Override
        public boolean isPageLimitExceeded()
        {
            return this.pages.isPageLimitExceeded() ;
        }

        /** {@inheritDoc} */
        @Override
        public byte[] getPageData( int pagenr ) throws ReportException
        {
            // Page numbers pass through unchanged, unlike font ids.
            return this.pages.getPageData( pagenr ) ;
        }

        /** {@inheritDoc} */
        @Override
        public ReportDocument getCopy()
        {
            // Every method from here on throws UnsupportedOperationException; only font data, page
            // data, page count and the limit flag are served.
            throw new UnsupportedOperationException() ;
        }

        /** {@inheritDoc} @throws ReportException */
        @Override
        public int getExportChunkCount( Properties exportParameters ) throws ReportException
        {
            throw new UnsupportedOperationException() ;
        }

        /** {@inheritDoc} @throws ReportException */
        @Override
        public byte[] getGroupTree() throws ReportException
        {
            throw new UnsupportedOperationException() ;
        }

        /** {@inheritDoc} @throws ReportException */
        @Override
        public byte[] getNextExportChunk() throws ReportException
        {
            throw new UnsupportedOperationException() ;
        }

        /** {@inheritDoc} */
        @Override
        public Properties getProperties()
        {
            throw new UnsupportedOperationException() ;
        }

        /** {@inheritDoc} */
        @Override
        public String getReportLocation()
        {
            throw new UnsupportedOperationException() ;
        }

        /** {@inheritDoc} */
        @Override
        public String getReportProperty( String name )
        {
            throw new UnsupportedOperationException() ;
        }

        /** {@inheritDoc} */
        @Override
        public String getReportTitle()
        {
            throw new UnsupportedOperationException() ;
        }

        /** {@inheritDoc} */
        @Override
        public boolean isPromptOnRefresh()
        {
            throw new UnsupportedOperationException() ;
        }

        /** {@inheritDoc} @throws ReportException */
        @Override
        public byte[] refreshPageData( int pageNo ) throws ReportException
        {
            throw new UnsupportedOperationException() ;
        }

        /** {@inheritDoc} */
        @Override
        public void resetServerCacheTimeout()
        {
            throw new UnsupportedOperationException() ;
        }

        /** {@inheritDoc} */
        @Override
        public byte[] search( String searchText, int findNext, int pageno )
        {
            throw new UnsupportedOperationException() ;
        }

        /** {@inheritDoc} */
        @Override
        public void setPromptOnRefresh( boolean promptOnRefresh )
        {
            throw new UnsupportedOperationException() ;
        }

        /** {@inheritDoc} */
        @Override
        public void setReportLocation( String reportLocation )
        {
            throw new UnsupportedOperationException() ;
        }

        /** {@inheritDoc} */
        @Override
        public void setReportProperty( String propertyName, String value )
        {
            throw new UnsupportedOperationException() ;
        }

        /** {@inheritDoc} */
        @Override
        public void setReportTitle( String reportTitle )
        {
            throw new UnsupportedOperationException() ;
        }

        /** {@inheritDoc} */
        @Override
        public void stop()
        {
            throw new UnsupportedOperationException() ;
        }

    }

}

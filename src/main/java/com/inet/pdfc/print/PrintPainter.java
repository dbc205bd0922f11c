package com.inet.pdfc.print;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.results.CollapsePagesModelData;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultPage;
import com.inet.pdfc.results.painter.DifferenceImageCache;
import com.inet.pdfc.results.painter.IViewInfoProvider;
import com.inet.pdfc.results.painter.MarkerManager;
import com.inet.pdfc.results.painter.Painter;
import com.inet.pdfc.results.painter.ScrollController;
import com.inet.pdfc.util.Pair;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Paint content for a print job.
 */
@InternalApi
public class PrintPainter
{

    /**
     * Bit flags: PAINT_BOTH equals PAINT_LEFT | PAINT_RIGHT, and updateLayoutMetrics tests them
     * with &.
     */
    public static final byte PAINT_LEFT = 1;

    public static final byte PAINT_RIGHT = 2;

    public static final byte PAINT_BOTH = 3;
    
    /** The model painter */
    private Painter painter;

    /** The internal marker manager */
    private MarkerManager markerManager;

    private ScrollController scrollController;

    /** Information about the current document layout. */
    private PrintViewInfo viewInfo;
    private DifferenceImageCache diffImageCache;
    private ResultModel model;

    /**
     * -1 marks stale layout metrics. setPaintSides, setPaintOverlap and a changed scale-to-height
     * flag reset it, and updateLayoutMetrics sets it.
     */
    private double totalHeight = -1;

    /** The scale applied to the printed content */
    private double scale;

    /** True if the component does an export PDF. */
    private boolean exporting = true;

    /** The height of the content area without header and footer. */
    private int pageAreaHeight;

    /** The width of the content area. */
    private int pageAreaWidth;

    /** The number of pages to export. */
    private int pageCount;

    /** The maximum page height. */
    private double maxPageHeight;

    /** The gap between pages in unscaled pixels. */
    public static final int GAP_BETWEEN_PAGES = 30;

    /** The header height of a printed page. */
    public static final int HEADER_HEIGHT = 25;

    /** The footer height of a printed page. */
    public static final int FOOTER_HEIGHT = 25;

    /** True if a header is printed. */
    private boolean headerEnabled = true;

    /** True if a footer is printed. */
    private boolean footerEnabled = true;

    /** True if the exported file should be scaled to fit the page height. */
    private boolean scaleToFitPageHeight = false;

    /** True if the exported file uses a custom page size. */
    private boolean autoPageSize = false;

    private Color backgroundColor = Color.white;

    private byte paintSides = PAINT_BOTH;

    private boolean paintOverlap = false;

    private float overlapAlpha = 0;

    /** The current page that is drawn for a row by row layout. */
    private int currentPage;

    /**
     * The rows to be rendered by the print job.
     */
    private List<PageRow> pageRows;

    /**
     * The width of the content in the pdf (without Header &amp; Footer).<br>
     * This can be different from the exported content when scaled to page
     * height.<br>
     * This is used as width in the export and is set in the
     * {@link #updateLayoutMetrics()} method.
     */
    private double contentWidth;

    /**
     * Creates a new instance.
     *
     * @param markerManager the marker manager used to paint the content
     * @param layerManager the scroller manager used to paint the content
     * @param model the model with the content and settings
     * @param diffImageCache the image cach for the diff image
     */
    public PrintPainter( MarkerManager markerManager, ScrollController layerManager, ResultModel model,
                         DifferenceImageCache diffImageCache )
    {
        this.markerManager = markerManager;
        this.scrollController = layerManager;
        this.model = model;
        this.diffImageCache = diffImageCache;

        // The painter is built with viewInfo, so viewInfo comes first. setSettings comes last
        // because it configures the painter.
        viewInfo = new PrintViewInfo();
        painter = new Painter( viewInfo, model, diffImageCache, markerManager, backgroundColor );

        setSettings( model.getSettings() );
    }

    /**
     * Sets the setting items for this component and updates the painter.
     *
     * @param settings Settings object which holds the settings
     */
    public void setSettings( Settings settings )
    {
        painter.setSettings( settings );
        // Re-reading the settings also turns header and footer back on after setPageSize has
        // turned them off.
        headerEnabled = settings.isEnabled( Settings.EXPORT.HEADER );
        footerEnabled = settings.isEnabled( Settings.EXPORT.FOOTER );
        scaleToFitPageHeight = settings.isEnabled( Settings.EXPORT.SCALETOPAGEHEIGHT );
        autoPageSize = settings.isEnabled( Settings.EXPORT.AUTOPAGESSIZE );
        // Auto page size always scales to page height, whatever the setting says.
        if( autoPageSize )
        {
            scaleToFitPageHeight = true;
        }
    }

    /**
     * Sets the scale to be used in auto size mode. It is ignored if no auto
     * page size is set.
     *
     * @param scale the scale to use
     */
    public void setScale( double scale )
    {
        // Only auto page size takes an external scale; otherwise calculatePages sets it.
        if( !autoPageSize )
        {
            PDFCCore.LOGGER_PRESENTER.debug( "WARNING: setScale() was called on an export instance while no 'scale to fit' was set. "
                + "This call is invalid and will be ignored." );
            return;
        }
        // recalculate the layout if the data has changed
        if( totalHeight < 0 )
        {
            viewInfo.recalculateLayout();
            updateLayoutMetrics();
        }
        this.scale = scale;
    }

    /**
     * Prints the page with the given page index
     *
     * @param g must be a {@code Graphics2D} compatible object
     * @param pageNr number of page to print (0-based)
     */
    public void print( Graphics2D g, int pageNr )
    {
        paint( g, pageNr, false );
    }

    /**
     * Paints the content for the page.
     *
     * @param g the graphics to print
     * @param pageNr the page index to print
     * @param fastScale true if the paint operation can be done quicker if in
     *            lower quality
     */
    public void paint( Graphics2D g, int pageNr, boolean fastScale )
    {
        // The calculatePages check is waived only when not exporting and the model is empty.
        // calculatePages returns 0 for an empty model without computing the layout.
        boolean empty = !exporting && model.isEmpty();
        if( totalHeight == -1 && !empty )
        {
            throw new IllegalStateException( "You must call calculatePages(int,int) before you can print!" );
        }

        // Resetting the painter's sides on every page undoes any restriction set by
        // paintOverlapPages.
        painter.setPaintSides( paintSides );
        markerManager.setHighlightedMarker( null );

        if( model.isEmpty() )
        {
            // An empty model paints one page-area slice at pageNr, without header, footer or
            // scaling.
            Rectangle r = new Rectangle( 0, pageAreaHeight * pageNr, pageAreaWidth, pageAreaHeight );
            painter.paintContent( g, r, true, false, fastScale );
            return;
        }

        currentPage = pageNr;
        if( !model.isEmpty() )
        {
            // Header and footer are drawn before the header translation, since both use
            // untranslated page coordinates.
            paintHeader( g );
            paintFooter( g, pageNr );

            if( headerEnabled )
            {
                g.translate( 0, HEADER_HEIGHT );
            }
        }

        // Overlap comes first. Both sides, or any mode that does not scale to page height, goes
        // through the column painter, which also handles one side. Only a single side scaled to
        // page height is painted page by page.
        if( paintOverlap || paintSides == PAINT_BOTH || !scaleToFitPageHeight )
        {
            if( paintOverlap )
            {
                paintOverlapPages( g, pageNr, scale, fastScale );
            }
            else
            {
                paintBothSides( g, pageNr, scale, fastScale );
            }
        }
        else
        {
            paintSingleSide( g, pageNr, scale, fastScale );
        }

        if( headerEnabled || footerEnabled )
        {
            g.translate( 0, -HEADER_HEIGHT / scale );
        }
    }

    /**
     * Gets a {@link Pair} of {@link ResultPage} that is used for the given
     * index. <br>
     * This is only available if page rows were calculated or a single side is
     * printed with auto page size, else null is returned. <br>
     * The pages can be null if there was no line up for a page, for example a
     * page was added or removed.
     *
     * @param printPageNr the page index to show
     * @return the Pair of pages used for the given page index or null
     */
    public Pair<ResultPage> getPages( int printPageNr )
    {
        if( pageRows == null )
        {
            // Without rows, only a single side with auto page size maps printed pages one to one;
            // a zero-height page gives null.
            if( !autoPageSize || paintSides == PAINT_BOTH )
            {
                // without page rows only a single side with auto paper size is supported
                return null;
            }

            // We have one side only and printed only this one
            boolean left = paintSides == PAINT_LEFT;
            ResultPage page = model.getPage( printPageNr, left );
            return page.getHeight() == 0 ? null : new Pair<>( left ? page : null, left ? null : page );
        }
        // find the row to be used for this page
        PageRow row = pageRows.get( printPageNr );
        return row != null ? new Pair<ResultPage>( row.leftPage, row.rightPage ) : null;
    }

    /**
     * Create the list of aligned pages with the new vertical coordinates
     * calculated.
     *
     * @return the list of the pages with the coordinates
     */
    private List<PageRow> buildPageRows()
    {
        // Rows exist only when scaling to page height with both sides. Every other mode returns
        // null, and getPages then falls back to single-side lookup.
        if( !scaleToFitPageHeight || paintSides != PAINT_BOTH )
        {
            return null;
        }
        List<PageRow> rows = new ArrayList<>();

        int yLeft = 0;
        int yRight = 0;
        int leftPageNr = 0;
        int rightPageNr = 0;
        int pageWidth = 0;

        int leftDocY = 0;
        int rightDocY = 0;

        // Each column keeps its own running y of page heights, plus the running gap of its next
        // page. Each pass emits one row: the left page alone if it ends before the right one
        // starts, the right page alone in the mirrored case, else both. The walk ends when neither
        // side has a page.
        while( true )
        {
            int yLeftGap = viewInfo.getPageGap( leftPageNr, true );
            int yRightGap = viewInfo.getPageGap( rightPageNr, false );

            int yLeftGapped = yLeft + yLeftGap;
            int yRightGapped = yRight + yRightGap;

            ResultPage leftPage = model.getPage( leftPageNr, true );
            ResultPage rightPage = model.getPage( rightPageNr, false );

            if( leftPage == null && rightPage == null )
            {
                // reached the end of the document
                break;
            }
            int h0 = leftPage != null ? leftPage.getHeight() : 0;
            int h1 = rightPage != null ? rightPage.getHeight() : 0;
            // When both pages have zero height no row is emitted, and only the indexes of existing
            // pages advance.
            if( h0 == 0 && h1 == 0 )
            {
                // skip collapsed page
                if( leftPage != null )
                {
                    leftPageNr++;
                }
                if( rightPage != null )
                {
                    rightPageNr++;
                }
                continue;
            }
            pageWidth = leftPage != null ? leftPage.getWidth() : pageWidth > 0 ? pageWidth : rightPage != null ? rightPage.getWidth() : 0;
            int yLeftBottom = yLeftGapped + h0;
            int yRightBottom = yRightGapped + h1;
            // put left page first if they do not overlap or the right page is skipped
            int rowHeight = Math.max( h0, h1 );
            if( (rightPage == null || (yLeftBottom <= yRightGapped && leftPage != null)) && leftPage != null )
            {
                // left page fits fully without overlapping with the right page
                leftDocY = yLeftGapped;
                rows.add( new PageRow( leftPage, null, leftDocY, rightDocY, rowHeight ) );
                yLeft = yLeft + h0;
                leftPageNr++;
            }
            // put right page first if they do not overlap or the left page is skipped
            else if( (leftPage == null || (yRightBottom <= yLeftGapped && rightPage != null)) && rightPage != null )
            {
                // right page fits fully without overlapping with the left page
                rightDocY = yRightGapped;
                rows.add( new PageRow( null, rightPage, leftDocY, rightDocY, rowHeight ) );
                yRight = yRight + h1;
                rightPageNr++;
            }
            else
            {
                // put pages together if they overlap
                leftDocY = yLeftGapped;
                rightDocY = yRightGapped;
                rows.add( new PageRow( leftPage, rightPage, leftDocY, rightDocY, rowHeight ) );
                yRight = yRight + h1;
                yLeft = yLeft + h0;
                leftPageNr++;
                rightPageNr++;
            }
            // Example: left pages of 100 and 100, one right page of 250, no gaps. Row 1 holds both
            // at offsets 0/0 with height 250. Row 2 holds the second left page alone at left
            // offset 100, right offset 250, height 100.
            leftDocY += rowHeight;
            rightDocY += rowHeight;
        }

        return rows;
    }

    /**
     * Paint the two pages next to each other in two columns.
     *
     * @param g the graphics to paint
     * @param pageNr the page index to paint
     * @param scale the scaling factor applied to the graphics
     * @param fastScale true if the paint operation can be done quicker if in
     *            lower quality
     */
    private void paintBothSides( Graphics2D g, int pageNr, double scale, boolean fastScale )
    {
        // Sides to paint, true meaning left; PAINT_RIGHT leaves only the right side.
        boolean[] paint;
        if( paintSides == PAINT_LEFT )
        {
            paint = new boolean[] { true };
        }
        else if( paintSides == PAINT_BOTH )
        {
            paint = new boolean[] { true, false };
        }
        else
        {
            paint = new boolean[] { false };
        }

        AffineTransform oldT = g.getTransform();
        for( boolean b : paint )
        {
            IViewInfoProvider.ViewInfo vi = viewInfo.computeCurrentViewPosition( b );
            g.translate( 0, -vi.y );

            // the inter-page gap is spread out on both pages
            int gapPixels = (int)Math.round( GAP_BETWEEN_PAGES * scale );
            // The scaled gap is split between the columns, the left getting the floor half and the
            // right the ceiling half, so both add up to gapPixels. Example: scale 0.5 gives 15
            // pixels, split 7 and 8.
            vi.width += (int)(b ? gapPixels / 2.0 : Math.ceil( gapPixels / 2.0 ));

            // The clip reaches 2 pixels beyond the view on every side.
            Rectangle r = new Rectangle( vi.x - 2, vi.y - 2, vi.width + 4, vi.height + 4 );

            // moving pages apart
            if( b || paintSides == PAINT_RIGHT )
            {
                // The left column, or a lone right column, is shifted by one pixel.
                g.translate( 1, 0 );
            }

            // intersecting the original clip
            Rectangle oldClip = g.getClipBounds();
            if( oldClip != null )
            {
                g.setClip( r.intersection( oldClip ) );
            }
            else
            {
                g.setClip( r );
            }

            // content drawing part
            painter.paintBackground( g, vi );
            painter.paintContent( g, vi, b, paintSides == PAINT_BOTH, fastScale, exporting, true );

            // restoring the graphics object for next iteration
            g.setClip( oldClip );
            // Undoes the vertical offset and moves on to the next column. The saved transform
            // restored after the loop undoes the horizontal moves and one-pixel shifts.
            g.translate( 0, vi.y );

            g.translate( vi.width, 0 );
        }
        g.setTransform( oldT );
    }

    /**
     * Paint only the page for a specific side.
     *
     * @param g the graphics to paint
     * @param pageNr the page index to paint
     * @param scale the scaling factor applied to the graphics
     * @param fastScale true if the paint operation can be done quicker if in
     *            lower quality
     */
    private void paintSingleSide( Graphics2D g, int pageNr, double scale, boolean fastScale )
    {
        // A single side uses the exact view rectangle, without the gap share or the one-pixel
        // shift used for columns.
        boolean b = paintSides == PAINT_LEFT;

        AffineTransform oldT = g.getTransform();

        IViewInfoProvider.ViewInfo vi = viewInfo.computeCurrentViewPosition( b );

        g.translate( 0, -vi.y );

        Rectangle r = new Rectangle( vi.x, vi.y, vi.width, vi.height );

        // intersecting the original clip
        Rectangle oldClip = g.getClipBounds();
        if( oldClip != null )
        {
            g.setClip( r.intersection( oldClip ) );
        }
        else
        {
            g.setClip( r );
        }

        // content drawing part
        painter.paintBackground( g, vi );
        painter.paintContent( g, vi, b, false, fastScale, exporting, usesSimpleLayout() );

        // restoring the graphics object
        g.setClip( oldClip );

        g.setTransform( oldT );
    }

    /**
     * Paint the header
     *
     * @param g the graphics to paint
     */
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "Path is only resolved to be printed to the output document in well formed form" )
    private void paintHeader( Graphics2D g )
    {
        if( headerEnabled )
        {
            g.setColor( Color.black );
            g.setFont( new Font( "Arial", Font.PLAIN, 10 ) );
            g.setStroke( new BasicStroke( 0.2f ) );

            String fileNameLeft;
            String fileNameRight;

            PdfSource left = model.getComparisonParameters().getFirstFile();
            PdfSource right = model.getComparisonParameters().getSecondFile();

            // If either source has no path, both sides use their source names.
            if( left.getPath() == null || right.getPath() == null )
            {
                // without paths we still need some file name
                String[] fileNames = new String[] { left.getName(), right.getName() };
                fileNameLeft = fileNames[0];
                fileNameRight = fileNames[1];
            }
            else
            {
                String[] fileNames = fileDisplayNames( new File( left.getPath() ), new File( right.getPath() ) );
                // only the file names are printed into the output document
                fileNameLeft = fileNames[0];
                fileNameRight = fileNames[1];
            }
            String fileNamesInfo = Msg.getMsg( "Export.file.header.right", fileNameLeft, fileNameRight );

            String leftItem = model.getComparisonParameters().getProfile().getString( "PROFIL_NAME" );
            String text;
            // A missing or empty profile name gives the default header text.
            if( leftItem != null && !leftItem.isEmpty() )
            {
                text = Msg.getMsg( "Export.file.header.left", leftItem );
            }
            else
            {
                text = Msg.getMsg( "Export.file.header.left.default" );
            }

            int xBorder = 2;
            double height = g.getFontMetrics().getStringBounds( text, g ).getHeight();
            g.drawString( text, xBorder, (int)height );
            fileNamesInfo = truncateToWidth( fileNamesInfo, g, xBorder, g.getFontMetrics().stringWidth( text ) );

            int infoSize = g.getFontMetrics().stringWidth( fileNamesInfo );
            int fontHeight = (int)g.getFontMetrics().getStringBounds( fileNamesInfo, g ).getHeight();
            // Right-aligned after truncation, so it does not run into the left text.
            g.drawString( fileNamesInfo, pageAreaWidth - xBorder - infoSize, fontHeight );

            g.drawLine( 0, fontHeight + 5, pageAreaWidth, fontHeight + 5 );
        }
    }

    /**
     * Truncate the text until the text even fits after printing another string
     * with the given size.
     *
     * @param fileNamesInfo the text to truncate
     * @param g the graphics used for painting
     * @param xBorder the border left and right of the text on the page
     *
     * @param otherSize the width of the other text to consider
     * @return the truncated text
     */
    private String truncateToWidth( String fileNamesInfo, Graphics2D g, int xBorder, int otherSize )
    {
        // Keeps 5 pixels between the two texts. Example: area 500, border 2 and other text 120
        // give maxWidth 371. One trailing character is removed per step, and an empty string is
        // returned if nothing fits.
        int maxWidth = pageAreaWidth - 2 * xBorder - otherSize - 5;
        int fileNamesInfoSize = g.getFontMetrics().stringWidth( fileNamesInfo );
        while( fileNamesInfoSize > maxWidth )
        {
            if( fileNamesInfo.isEmpty() )
            {
                return "";
            }
            fileNamesInfo = fileNamesInfo.substring( 0, fileNamesInfo.length() - 1 );
            fileNamesInfoSize = g.getFontMetrics().stringWidth( fileNamesInfo );
        }
        return fileNamesInfo;
    }

    /**
     * Compare 2 files and produce unambigous and concise names to display.
     */
    private static String[] fileDisplayNames( File left, File right )
    {
        // Names that differ are shown as they are. Equal names climb while parent directory names
        // match, then each is prefixed with the first differing directory, with "..." for skipped
        // levels. Example: /a/x/doc.pdf and /b/x/doc.pdf give a/.../doc.pdf and b/.../doc.pdf. If
        // either path runs out of parents, the plain names are returned.
        if( !left.getName().equals( right.getName() ) )
        {
            return new String[] { left.getName(), right.getName() };
        }

        int level = 0;
        File fileLeft = left.getParentFile();
        File fileRight = right.getParentFile();
        while( fileLeft != null && fileRight != null && fileLeft.getName().equals( fileRight.getName() ) )
        {
            fileLeft = fileLeft.getParentFile();
            fileRight = fileRight.getParentFile();
            level++;
        }
        if( fileLeft != null && fileRight != null )
        {
            String separator = File.separator;
            if( level > 0 )
            {
                separator = separator + "..." + separator;
            }
            return new String[] { fileLeft.getName() + separator + left.getName(),
                                  fileRight.getName() + separator + right.getName() };
        }
        return new String[] { left.getName(), right.getName() };
    }

    /**
     * Paint the footer
     *
     * @param g the graphics to paint
     * @param pageNr the page index to paint
     */
    private void paintFooter( Graphics2D g, int pageNr )
    {
        if( footerEnabled )
        {
            g.setColor( Color.black );
            g.setFont( new Font( "Serif", Font.PLAIN, 10 ) );
            g.setStroke( new BasicStroke( 0.2f ) );

            // g is not yet translated here, so with a header the line sits HEADER_HEIGHT + 5 = 30
            // below the content area, else 5 below.
            int y = pageAreaHeight + (headerEnabled ? 30 : 5);
            g.drawLine( 0, y, pageAreaWidth, y );

            // The page number is shown 1-based, with the total from the last calculatePages.
            String text = Msg.getMsg( "Export.file.footer.right", pageNr + 1, pageCount );
            int xBorder = 2;
            int pn0Size = g.getFontMetrics().stringWidth( text );
            double height = g.getFontMetrics().getStringBounds( text, g ).getHeight();
            g.drawString( text, pageAreaWidth - xBorder - pn0Size, (int)(y + height) );

            text = Msg.getMsg( "Export.file.footer.left", getPrintDate() );
            g.drawString( text, xBorder, (int)(y + height) );
        }
    }

    /**
     * The date used to print the export.
     *
     * @return current Date
     */
    protected Date getPrintDate()
    {
        // Subclasses can override this to print another date; here each call returns the time of
        // the call.
        return new Date();
    }

    /**
     * Calculate the page count and scale.
     *
     * @param pageWidth the current width of the page
     * @param pageHeight the current height of the page
     * @return the number of pages for this document
     */
    public int calculatePages( int pageWidth, int pageHeight )
    {
        if( model.isEmpty() )
        {
            return 0;
        }

        // setup the view layout
        viewInfo.recalculateLayout();
        updateLayoutMetrics();
        pageHeight = setPageSize( pageWidth, pageHeight );

        if( scaleToFitPageHeight )
        {
            // find the maximum height of a page (to be used to scale the document)
            float maxPage = 0;
            if( paintSides != PrintPainter.PAINT_BOTH && !paintOverlap )
            {
                // paint only one side
                for( int i = 0; i < model.getPageCount( paintSides == PrintPainter.PAINT_LEFT ); i++ )
                {
                    maxPage = Math.max( maxPage, model.getPage( i, paintSides == PrintPainter.PAINT_LEFT ).getHeight() );
                }
            }
            else
            {
                // paint both sides
                for( int i = 0; i < model.getPageCount( true ); i++ )
                {
                    maxPage = Math.max( maxPage, model.getPage( i, true ).getHeight() );
                }
                for( int i = 0; i < model.getPageCount( false ); i++ )
                {
                    maxPage = Math.max( maxPage, model.getPage( i, false ).getHeight() );
                }
            }

            // The simple layout computes the scale twice: the first result is added to maxPage,
            // which slightly shrinks the final scale. Example: pageHeight 750 and maxPage 1000
            // give 0.75, then 750 / 1000.75 ≈ 0.7494.
            if( usesSimpleLayout() )
            {
                scale = pageHeight / maxPage;
                maxPage += scale;
            }

            scale = pageHeight / maxPage;
            // Content that would be wider than the page falls back to fitting the width. Example:
            // contentWidth 1230 at scale 0.75 is 922.5 wide; with pageWidth 800 the scale becomes
            // 800 / 1230 ≈ 0.65.
            if( scale * contentWidth > pageWidth )
            {
                // if this is ensured content should then fit so scale to fit the width
                scale = pageWidth / contentWidth;
            }
        }
        else
        {
            // scale down to show both pages - we only know the width to do this
            scale = pageWidth / (contentWidth + 2);
        }

        if( usesSimpleLayout() )
        {
            // set the layout and calculate the page count
            pageRows = buildPageRows();
            if( scaleToFitPageHeight )
            {
                // Both values are unscaled layout heights, so each printed page holds one
                // maxPageHeight slice. Example: totalHeight 4999 and maxPageHeight 1000 give 5
                // pages.
                pageCount = (int)Math.ceil( totalHeight / maxPageHeight );
            }
            else
            {
                // pageHeight is the printed area height here, so totalHeight is scaled first.
                // Example: 5000 at scale 0.65 over 700 gives 4.64, so 5 pages.
                pageCount = (int)Math.ceil( scale * totalHeight / pageHeight );
            }
        }
        else
        {
            // one side scaled to the page height, every visible page is printed on its own page
            pageRows = null;

            boolean paintSide;
            if( paintSides != PAINT_BOTH )
            {
                paintSide = paintSides == PAINT_LEFT;
            }
            else
            {
                // In overlap with both sides, the side with the larger weight is counted: the left
                // one below 0.5.
                paintSide = overlapAlpha < 0.5;
            }

            // count the pages which are not collapsed
            int visiblePages = 0;
            // The index starts at the larger page count itself, one past the last page. The null
            // check skips indexes where a side has no page, and only pages higher than zero count.
            for( int i = Math.max( getModel().getPageCount( true ), getModel().getPageCount( false ) ); i >= 0; i-- )
            {
                ResultPage page = model.getPage( i, paintSide );
                if( page != null && page.getHeight() > 0 )
                {
                    visiblePages++;
                }
            }
            pageCount = visiblePages;
        }
        return pageCount;
    }

    /**
     * Setup the page height.
     *
     * @param pageWidth the current width of the page
     * @param pageHeight the current height of the page
     * @return the page height minus the header and footer
     */
    public int setPageSize( int pageWidth, int pageHeight )
    {
        // A page too short for the header or footer turns it off until setSettings reads the flags
        // again. Example: a height of 800 with both leaves 750.
        if( headerEnabled )
        {
            headerEnabled = pageHeight >= HEADER_HEIGHT;
        }
        if( footerEnabled )
        {
            footerEnabled = pageHeight >= FOOTER_HEIGHT;
        }
        pageHeight -= headerEnabled ? HEADER_HEIGHT : 0;
        pageHeight -= footerEnabled ? FOOTER_HEIGHT : 0;

        this.pageAreaHeight = pageHeight;
        this.pageAreaWidth = pageWidth;
        return pageHeight;
    }

    /**
     * Updates the layout metrics of this painter, the total height and the
     * content width.
     */
    private void updateLayoutMetrics()
    {
        byte paint = paintSides;
        if( paintOverlap )
        {
            // overlap uses the metrics of both sides
            paint = PAINT_BOTH;
        }

        if( model.isEmpty() )
        {
            return;
        }

        // A page count of -1 gives -2 here and is treated as index 0.
        int leftNr = model.getComparisonParameters().getFirstPageCount() - 1;
        int rightNr = model.getComparisonParameters().getSecondPageCount() - 1;

        int nLeftTotal = leftNr == -2 ? 0 : leftNr;
        int nRightTotal = rightNr == -2 ? 0 : rightNr;
        // A column's height is its draw height plus the running gap of its last page. With both
        // sides the taller column sets totalHeight; PAINT_LEFT uses the left column and anything
        // else the right.
        int leftBase = scrollController.getTotalDrawHeight( ScrollController.Column.first );
        int rightBase = scrollController.getTotalDrawHeight( ScrollController.Column.second );
        int leftBaseOffset = viewInfo.getPageGap( nLeftTotal, true );
        int rightBaseOffset = viewInfo.getPageGap( nRightTotal, false );

        if( (leftBase + leftBaseOffset > rightBase + rightBaseOffset && paint == PAINT_BOTH) || paint == PAINT_LEFT )
        {
            totalHeight = leftBase + leftBaseOffset + (scaleToFitPageHeight ? -1 : 0);
        }
        else
        {
            totalHeight = rightBase + rightBaseOffset + (scaleToFitPageHeight ? -1 : 0);
        }

        // use the max page width to scale it on that size
        double pdf0MaxWidth = 0;
        // PAINT_BOTH has the bits of both sides, so both loops run for it. Only visible pages
        // count toward the widest page.
        if( (paint & PAINT_LEFT) > 0 )
        {
            for( int i = 0; i < model.getComparisonParameters().getFirstPageCount(); i++ )
            {
                ResultPage page = model.getPage( i, true );
                if( page != null && page.getHeight() > 0 )
                {
                    float pageWidth = page.getWidth();
                    if( pageWidth > pdf0MaxWidth )
                    {
                        pdf0MaxWidth = pageWidth;
                    }
                }
            }
        }
        double pdf1MaxWidth = 0;
        if( (paint & PAINT_RIGHT) > 0 )
        {
            for( int i = 0; i < model.getComparisonParameters().getSecondPageCount(); i++ )
            {
                ResultPage page = model.getPage( i, false );
                if( page != null && page.getHeight() > 0 )
                {
                    float pageWidth = page.getWidth();
                    if( pageWidth > pdf1MaxWidth )
                    {
                        pdf1MaxWidth = pageWidth;
                    }
                }
            }
        }

        // Overlap stacks the pages, so the wider side sets the width. Otherwise the columns sit
        // side by side, plus the gap when both are shown. Example: 600 + 612 + 30 = 1242.
        if( paintOverlap )
        {
            contentWidth = Math.max( pdf0MaxWidth, pdf1MaxWidth );
        }
        else
        {
            contentWidth = pdf0MaxWidth + pdf1MaxWidth;
            if( paint == PAINT_BOTH )
            {
                contentWidth += GAP_BETWEEN_PAGES;
            }
        }
    }

    /**
     * Enable or disable if the pages should use the full print width (true) or
     * scale to the largest page height (false).
     *
     * @param scaleToPageHeight true if the pages should be scaled here
     */
    public void setScaleToFitPageHeight( boolean scaleToPageHeight )
    {
        // Only an actual change invalidates the metrics.
        if( scaleToFitPageHeight != scaleToPageHeight )
        {
            totalHeight = -1;
        }
        scaleToFitPageHeight = scaleToPageHeight;
    }

    /**
     * Set the background color of the content.
     *
     * @param backgroundColor the new background color
     */
    public void setBackgroundColor( Color backgroundColor )
    {
        this.backgroundColor = backgroundColor;
        painter.setPageAreaBG( backgroundColor );
    }

    /**
     * Get the background color of the content.
     *
     * @return the background color
     */
    public Color getBackgroundColor()
    {
        return backgroundColor;
    }

    /**
     * Enable or disable if the content should show the left/original file only,
     * the right/changed file only or for both at once.
     *
     * @param paintSides as PAINT_BOTH, PAINT_LEFT or PAINT_RIGHT
     */
    public void setPaintSides( byte paintSides )
    {
        if( this.paintSides != paintSides )
        {
            this.paintSides = paintSides;
        }
        // Invalidates the metrics even when the value is unchanged.
        totalHeight = -1;
    }

    /**
     * Enabled if both pages should be printed above each others.
     */
    public void setPaintOverlap( boolean overlap )
    {
        if( this.paintOverlap != overlap )
        {
            this.paintOverlap = overlap;
        }
        totalHeight = -1;
    }

    /**
     * Check if the data is changed to ensure that the changed data is
     * available. This data is usually set in the updateLayoutMetrics method
     * which is called at different times in the print flow.
     *
     * @return true if the data is changed
     */
    public boolean isDataChanged()
    {
        return totalHeight < 0;
    }

    /**
     * Get if a custom page size is used.
     *
     * @return true if custom page size is enabled.
     */
    public boolean isAutoSize()
    {
        return autoPageSize;
    }

    /**
     * Get if the pages should be scaled. (see
     * {@link #setScaleToFitPageHeight(boolean)})
     *
     * @return true if the pages should be scaled
     * @see #setScaleToFitPageHeight(boolean)
     */
    public boolean isScaleToFitPageHeight()
    {
        return scaleToFitPageHeight;
    }

    /**
     * Get the painter used to paint this print flow.
     *
     * @return the painter
     */
    public Painter getPainter()
    {
        return painter;
    }

    /**
     * Sets the transparency in percentage of the side 0 and respectively 100-x
     * the transparency of the side 1 expects value in [0.0, 1.0].
     */
    public void setOverlapAlpha( float alpha )
    {
        // Both bounds are inclusive.
        if( alpha > 1.0 || alpha < 0.0 )
        {
            throw new IllegalArgumentException( "OverlapAlpha must be between 0.0 and 1.0 but was " + alpha );
        }
        this.overlapAlpha = alpha;
    }

    /**
     * @return true if paintSides is not PAINT_BOTH or paintOverlap is enabled
     */
    public boolean isOneSideExport()
    {
        return paintOverlap || paintSides != PAINT_BOTH;
    }

    /**
     * Get the size of the header and footer. This space is reserved in the
     * pages to fit it in.
     *
     * @return the size of the header and footer
     */
    public int getHeaderAndFooterSize()
    {
        // Reflects setPageSize, which may have turned header or footer off.
        return (headerEnabled ? HEADER_HEIGHT : 0) + (footerEnabled ? FOOTER_HEIGHT : 0);
    }

    /**
     * Check if the continuous layout is used instead of one printed page per
     * document page of a single side.
     *
     * @return true if the continuous layout is used
     */
    private boolean usesSimpleLayout()
    {
        // overlap with both sides visible
        if( paintOverlap && overlapAlpha >= 0.1 && overlapAlpha <= 0.9 )
        {
            return true;
        }

        // both sides or no scaling to the page height
        return paintSides == PAINT_BOTH || !scaleToFitPageHeight;
    }

    /**
     * Print the overlap
     *
     * @param g the graphics to paint
     * @param pageNr the page number of the pages that should be paint
     * @param fastScale true if the paint operation can be done quicker if in
     *            lower quality
     * @param scale the scale at which the page is paint
     */
    private void paintOverlapPages( Graphics2D g, int pageNr, double scale, boolean fastScale )
    {
        // The view rectangle is the page-area slice of the current printed page, in printed units.
        Rectangle viewRect = new Rectangle( 0, pageAreaHeight * pageNr, pageAreaWidth, pageAreaHeight );
        g.translate( 0, -viewRect.y );

        // intersecting the original clip
        Rectangle oldClip = g.getClipBounds();
        g.setClip( oldClip == null ? viewRect : oldClip.intersection( viewRect ) );

        painter.paintBackground( g, viewRect );

        MasterAlphaGraphics gAlpha = new MasterAlphaGraphics( g );
        boolean simple = usesSimpleLayout();
        // The side with the larger weight is painted last. Below 0.5 the right side goes first at
        // overlapAlpha and the left over it at 1 - overlapAlpha; from 0.5 up the order and weights
        // swap. The first pass gets its alpha only when exporting, the second always.
        if( overlapAlpha < 0.5 )
        {
            if( exporting )
            {
                gAlpha.setMasterAlpha( overlapAlpha );
                // The same alpha goes to the wrapper and, as a SRC_OVER composite, to g itself.
                g.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, overlapAlpha ) );

                // Below 0.1 the painter is limited to the left side. paint() resets the painter's
                // sides at the start of every page, so this lasts only for the current page.
                if( overlapAlpha < 0.1 )
                {
                    painter.setPaintSides( PAINT_LEFT );
                }
            }

            painter.paintContent( gAlpha, viewRect, false, false, fastScale, exporting, simple );

            gAlpha.setMasterAlpha( 1 - overlapAlpha );
            g.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 1 - overlapAlpha ) );

            painter.paintContent( gAlpha, viewRect, true, false, fastScale, exporting, simple );
        }
        else
        {
            if( exporting )
            {
                gAlpha.setMasterAlpha( 1 - overlapAlpha );
                g.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 1 - overlapAlpha ) );

                // Above 0.9 the painter is limited to the right side, again only until the next
                // paint() call.
                if( overlapAlpha > 0.9 )
                {
                    painter.setPaintSides( PAINT_RIGHT );
                }
            }

            painter.paintContent( gAlpha, viewRect, true, false, fastScale, exporting, simple );

            gAlpha.setMasterAlpha( overlapAlpha );
            g.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, overlapAlpha ) );

            painter.paintContent( gAlpha, viewRect, false, false, fastScale, exporting, simple );
        }
        // restoring the translation
        g.translate( 0, viewRect.y );
    }

    /**
     * A rows in a pdf containing a left and a right page if set.
     */
    public static class PageRow
    {

        private ResultPage leftPage;

        private ResultPage rightPage;

        private int leftOffset;

        private int rightOffset;

        private int rowHeight;

        /**
         * Offsets are unscaled layout y values of each column, and either page may be null.
         * rowHeight is the larger page height.
         */
        public PageRow( ResultPage leftPage, ResultPage rightPage, int leftOffset, int rightOffset, int rowHeight )
        {
            this.leftPage = leftPage;
            this.rightPage = rightPage;
            this.leftOffset = leftOffset;
            this.rightOffset = rightOffset;
            this.rowHeight = rowHeight;
        }

        @Override
        public String toString()
        {
            return (leftPage != null ? "Page " + leftPage.getPageIndex() : "<none>") + " : "
                   + (rightPage != null ? "Page " + rightPage.getPageIndex() : "<none>") + " @ " + leftOffset + " : " + rightOffset;
        }
    }

    /**
     * Stores internal view layout information.
     */
    private class PrintViewInfo implements IViewInfoProvider
    {

        /** Additional page gaps. */
        private Pair<int[]> pageGaps;

        /** Start and end Y of each left page. */
        private int[] leftBounds;

        /** Start and end Y of each right page. */
        private int[] rightBounds;

        /** Width of content on left side. */
        private int maxLeftWidth = 0;

        /** Width of content on right side. */
        private int maxRightWidth = 0;

        /**
         * {@inheritDoc}
         */
        @Override
        public double getViewScale()
        {
            return scale;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ViewInfo computeCurrentViewPosition( boolean left )
        {
            // With both sides the column is the widest real page of that side, scaled; otherwise
            // it is the full page area width.
            int width = paintSides == PAINT_BOTH ? (int)((left ? maxLeftWidth : maxRightWidth) * scale) : pageAreaWidth;
            ViewInfo viewInfo;
            if( scaleToFitPageHeight )
            {
                if( autoPageSize && pageRows != null )
                {
                    // use the page rows
                    PageRow pageRow = pageRows.get( currentPage );
                    // currentPage is set by paint(), so this reads the row of the page being
                    // painted. Row offsets are unscaled; y is truncated after scaling while the
                    // height is rounded.
                    int y = left ? pageRow.leftOffset : pageRow.rightOffset;
                    ResultPage orders = left ? pageRow.leftPage : pageRow.rightPage;
                    // A row without a left page uses the right page's width for the left column.
                    if( orders == null && left )
                    {
                        orders = pageRow.rightPage;
                    }
                    if( orders != null )
                    {
                        width = (int)Math.round( orders.getWidth() * scale );
                    }

                    y = (int)(y * scale);
                    int heightScaled = (int)Math.round( pageRow.rowHeight * scale );
                    viewInfo = new ViewInfo( 0, y, width, heightScaled, 0, 0, 0f );
                }
                else
                {
                    int startY;
                    int endY;
                    // Auto page size uses the page's own bounds; otherwise the document is cut
                    // into equal slices of maxPageHeight. Example: maxPageHeight 1000, currentPage
                    // 2 and scale 0.7 give scaledY 1400 and height 700.
                    if( autoPageSize )
                    {
                        startY = left ? leftBounds[currentPage * 2] : rightBounds[currentPage * 2];
                        endY = left ? leftBounds[currentPage * 2 + 1] : rightBounds[currentPage * 2 + 1];
                    }
                    else
                    {
                        startY = (int)Math.round( maxPageHeight * currentPage );
                        endY = (int)Math.round( maxPageHeight * (1 + currentPage) );
                    }

                    // value relative to whole document
                    int pageOffset = (int)Math.round( (startY - adjustForGap( startY, left )) * scale );
                    int scaledY = (int)Math.round( startY * scale );
                    int h = (int)Math.round( (endY - startY) * scale );
                    viewInfo = new ViewInfo( 0, scaledY, width, h, pageOffset, 0f, 0f );
                }
            }
            else
            {
                // Without scaling to page height the slice is already in printed units: one page
                // area height per printed page.
                viewInfo = new ViewInfo( 0, pageAreaHeight * currentPage, width, pageAreaHeight, 0, 0f, 0f );
            }
            return viewInfo;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Rectangle computeCurrentDocumentPosition( boolean left )
        {
            // Each call returns a new ViewInfo, so unscaling its fields here changes nothing else.
            // Both edges are then mapped through the page bounds, and x and width stay 0.
            ViewInfo info = computeCurrentViewPosition( left );
            info.y = (int)(info.y / scale);
            info.height = (int)(info.height / scale);
            int startY = toDocumentY( info.y, left );
            int endY = toDocumentY( info.y + info.height, left );
            return new Rectangle( 0, startY, 0, endY - startY );
        }

        /**
         * Convert a Y coordinate of the print layout into a Y coordinate of the
         * document.
         *
         * @param y Y coordinate in the print layout
         * @param left true for the left side
         * @return the Y coordinate in the document
         */
        private int toDocumentY( int y, boolean left )
        {
            // Bounds hold a [start, end] pair per page index, and Arrays.binarySearch expects them
            // in ascending order. Example with bounds {0, 100, 130, 230}: y 150 lies inside page 1
            // at offset 20, y 115 lies in the gap and maps to the start of page 1, and y 100 hits
            // the end of page 0.
            int[] bounds = left ? leftBounds : rightBounds;
            int pos = Arrays.binarySearch( bounds, y );
            int inPageOffset = 0;
            boolean pageEnd = false;
            if( pos < 0 )
            {
                pos = -(pos + 1);
                if( pos % 2 == 1 )
                {
                    // inside of a page
                    inPageOffset = y - bounds[pos - 1];
                }
                else
                {
                    // between two pages, use the start of the next page
                    pos++;
                }
            }
            else if( pos % 2 == 1 )
            {
                pageEnd = true;
            }
            // Positions past the last pair are clamped to the last page of that side.
            int pageIndex = Math.min( pos / 2, model.getPageCount( left ) - 1 );
            ResultPage page = model.getPage( pageIndex, left );
            return page.getPageOffset() + (pageEnd ? page.getHeight() : 0) + inPageOffset;
        }

        /**
         * Adjust a Y coordinate based on the pages above to leave placeholders
         * from other side without visible pages out.
         *
         * @param y unadjusted Y coordinate
         * @param left true if only left side is selected
         * @return adjusted Y coordinate if needed
         */
        private int adjustForGap( int y, boolean left )
        {
            // only when Print both sides Y coordinate on pages changing
            if( paintSides != PAINT_BOTH && !paintOverlap )
            {
                return y;
            }
            int[] bounds = left ? leftBounds : rightBounds;
            int pos = Arrays.binarySearch( bounds, y );
            int index = pos;
            // An exact hit on the first bound (0) or a position before it (-1) maps to 0.
            if( pos <= 0 )
            {
                if( pos >= -1 )
                {
                    // before or at the start of the first page
                    return 0;
                }
                index = -(pos + 1);
            }
            int cutSidePageIndex = Math.min( index / 2, pageGaps.get( left ).length - 1 );

            // An even insertion point means y lies between two pages. It moves to the end of the
            // page above plus the running gap of the next page. Example: pos -3 is insertion point
            // 2, giving the end of page 0 plus pageGaps[1].
            if( pos < 0 && (index % 2 == 0) && !scaleToFitPageHeight )
            {
                cutSidePageIndex = Math.min( cutSidePageIndex - 1, bounds.length / 2 - 1 );

                // Y is less area on page for cut side
                ResultPage page = model.getPage( cutSidePageIndex, left );
                if( page != null )
                {
                    int maxPageHeight = page.getHeight();
                    int maxPageOffset = page.getPageOffset();

                    // y position is outside of page, skip to next page
                    return maxPageHeight + maxPageOffset + pageGaps.get( left )[cutSidePageIndex + 1];
                }
            }
            return y;
        }

        @Override
        public int getPageGap( int pageIndex, boolean left )
        {
            // return additional spacing above the pending page
            int[] gaps = pageGaps.get( left );
            // Pages beyond the arrays have no gap. The values are running sums, not the gap of one
            // page.
            return pageIndex < gaps.length ? gaps[pageIndex] : 0;
        }

        /**
         * recalculate the whole internal layout.
         */
        private void recalculateLayout()
        {
            // This local hides the field of the same name. It is the larger page count of both
            // sides and sizes every gap and bound array, so the shorter side keeps zero entries at
            // the end.
            int pageCount = Math.max( model.getPageCount( true ), model.getPageCount( false ) );

            pageGaps = new Pair<>( new int[pageCount], new int[pageCount] );
            // maxPageHeight covers both sides, placeholders included, and stays -1 if the model
            // has no pages. The widths count only real pages.
            maxPageHeight = -1;
            maxLeftWidth = 0;
            maxRightWidth = 0;
            for( int i = 0; i < model.getPageCount( true ); i++ )
            {
                ResultPage page = model.getPage( i, true );
                maxPageHeight = Math.max( maxPageHeight, page.getHeight() );
                if( CollapsePagesModelData.isRealPage( page ) )
                {
                    maxLeftWidth = Math.max( maxLeftWidth, page.getWidth() );
                }
            }
            for( int i = 0; i < model.getPageCount( false ); i++ )
            {
                ResultPage page = model.getPage( i, false );
                maxPageHeight = Math.max( maxPageHeight, page.getHeight() );
                if( CollapsePagesModelData.isRealPage( page ) )
                {
                    maxRightWidth = Math.max( maxRightWidth, page.getWidth() );
                }
            }

            // index on both sides
            int indexLeft = 0;
            int indexRight = 0;

            // lastEndX and docX are the ends of the left and right pages (in document coordinates)
            int docX = 0;
            int lastEndX = 0;
            Pair<int[]> pageOffsets;
            // Only PAINT_BOTH aligns the two sides against each other; any other value uses zero
            // offsets.
            if( paintSides == PAINT_BOTH )
            {
                // calculate offset of pages
                PageOffsetAligner pageOffsetAligner = new PageOffsetAligner( model );
                pageOffsets = pageOffsetAligner.align();
                // now update the calculated page offsets to have good calculated positions
                // if one page is finished move the other one
                // if one page is collapsed move the other one
                int docEndX = 0;
                int docEndY = 0;
                while( indexLeft < model.getPageCount( true ) && indexRight < model.getPageCount( false ) )
                {
                    // counters of how often to move the left or right index
                    int moveLeft = 0;
                    int moveRight = 0;
                    int pdf0Offset = pageOffsets.get( true )[indexLeft];
                    int pdf1Offset = pageOffsets.get( false )[indexRight];
                    ResultPage page0 = model.getPage( indexLeft, true );
                    ResultPage page1 = model.getPage( indexRight, false );
                    int pdf0H = CollapsePagesModelData.isRealPage( page0 ) && page0.getHeight() > 0 ? page0.getHeight() : 0;
                    int pdf1H = CollapsePagesModelData.isRealPage( page1 ) && page1.getHeight() > 0 ? page1.getHeight() : 0;
                    // docEndY is the running end of the left column and docEndX that of the right
                    // one. If both next starts lie beyond the other column's end, the smaller
                    // offset is taken off the larger one. The side that had the smaller offset
                    // advances and the remainder stays on the other side. Example: offsets 50 and
                    // 20 become 30 and 0, and the right index advances.
                    if( docEndY < docEndX + pdf1Offset && docEndX < docEndY + pdf0Offset )
                    {
                        if( pdf0Offset > 0 && pdf0Offset >= pdf1Offset )
                        {
                            pdf0Offset -= pdf1Offset;
                            pdf1Offset = 0;
                            moveRight++;
                        }
                        else if( pdf1Offset > 0 && pdf1Offset >= pdf0Offset )
                        {
                            pdf1Offset -= pdf0Offset;
                            pdf0Offset = 0;
                            moveLeft++;
                        }
                        else
                        {
                            // no offset left on either side, move both to the next page
                            moveLeft++;
                            moveRight++;
                        }
                        // update page gap if needed
                        pageOffsets.get( true )[indexLeft] = pdf0Offset;
                        pageOffsets.get( false )[indexRight] = pdf1Offset;
                    }
                    else
                    {
                        // Otherwise the column that ends higher advances, and both advance when
                        // they end at the same y.
                        if( docEndY == docEndX )
                        {
                            // both sides end at the same position, move both to the next page
                            moveLeft++;
                            moveRight++;
                        }
                        else if( docEndY < docEndX )
                        {
                            // move only left index, so page shown is the next one
                            moveLeft++;
                        }
                        else
                        {
                            // move only right index, so page shows the next one
                            moveRight++;
                        }
                    }

                    // An advance adds the height of a real, visible page plus its remaining
                    // offset, so placeholders and collapsed pages count as zero. The loop stops
                    // once either side runs out of pages, and later offsets stay as aligned.
                    if( moveLeft > 0 )
                    {
                        docEndY += (pdf0H + pdf0Offset);
                        indexLeft++;
                    }
                    if( moveRight > 0 )
                    {
                        docEndX += (pdf1H + pdf1Offset);
                        indexRight++;
                    }
                }

                if( scaleToFitPageHeight )
                {
                    leftBounds = new int[pageCount * 2];
                    rightBounds = new int[pageCount * 2];
                    // calculate view pages to reduce calculation complexity
                    int[] leftViewBound = { lastEndX };
                    int[] rightViewBound = { docX };
                    for( int i = 0; i < pageCount; i++ )
                    {
                        ResultPage pdf0P = model.getPage( i, true );
                        ResultPage pdf1P = model.getPage( i, false );
                        if( pdf0P != null )
                        {
                            int start = leftViewBound[0] + pageOffsets.get( true )[i];
                            leftBounds[i * 2] = start;
                            leftViewBound[0] = start + Math.max( 0, pdf0P.getHeight() );
                            leftBounds[i * 2 + 1] = leftViewBound[0];
                        }
                        if( pdf1P != null )
                        {
                            int start = rightViewBound[0] + pageOffsets.get( false )[i];
                            rightBounds[i * 2] = start;
                            rightViewBound[0] = start + Math.max( 0, pdf1P.getHeight() );
                            rightBounds[i * 2 + 1] = rightViewBound[0];
                        }
                    }

                    // we need to adjust the offset for overlapping views
                    indexLeft = 0;
                    indexRight = 0;
                    // From here on pageOffsets holds only the downward pushes made by this walk.
                    // The aligned offsets computed above feed only the bounds compared below and
                    // are then dropped.
                    pageOffsets = new Pair<int[]>( new int[pageCount], new int[pageCount] );
                    int min = Math.min( model.getPageCount( true ), model.getPageCount( false ) );
                    // Every branch advances at least one index in a do-while, so the walk ends.
                    // Indexes past the last page are covered by the null checks in the loop
                    // conditions and in isPlaceholderPage.
                    while( indexLeft < min && indexRight < min )
                    {
                        // needs to be checked if pdf object are overlapping
                        int startLeft = leftBounds[2 * indexLeft];
                        int endLeft = leftBounds[2 * indexLeft + 1];
                        int startRight = rightBounds[2 * indexRight];
                        int endRight = rightBounds[2 * indexRight + 1];
                        ResultPage leftPage = model.getPage( indexLeft, true );
                        ResultPage rightPage = model.getPage( indexRight, false );
                        // Two pages share a row when one starts no earlier than the other and ends
                        // within 1.75 heights of the other's start, or when both are placeholders.
                        // Example: left spans 0..100 and right 20..150, so 150 <= 175 and they
                        // pair; a right span of 20..200 would not.
                        if( (startRight >= startLeft && endRight - startLeft <= 1.75f * (endLeft - startLeft))
                            || (startLeft >= startRight && endLeft - startRight <= 1.75f * (endRight - startRight))
                            || (isPlaceholderPage( leftPage ) && isPlaceholderPage( rightPage )) )
                        {
                            // A left placeholder followed by a right placeholder pushes the left
                            // page down by maxPageHeight, and only the right index moves on past
                            // zero-height pages.
                            if( isPlaceholderPage( leftPage ) && isPlaceholderPage( model.getPage( indexRight + 1, false ) ) )
                            {
                                // move right side
                                pageOffsets.get( true )[indexLeft] = (int)(pageOffsets.get( true )[indexLeft] + maxPageHeight);
                                do
                                {
                                    indexRight++;
                                    rightPage = model.getPage( indexRight, false );
                                }
                                while( rightPage != null && rightPage.getHeight() == 0 );
                            }
                            else if( isPlaceholderPage( rightPage ) && isPlaceholderPage( model.getPage( indexLeft + 1, true ) ) )
                            {
                                // move left side
                                pageOffsets.get( false )[indexRight] = (int)(pageOffsets.get( false )[indexRight] + maxPageHeight);
                                do
                                {
                                    indexLeft++;
                                    leftPage = model.getPage( indexLeft, true );
                                }
                                while( leftPage != null && leftPage.getHeight() == 0 );
                            }
                            else
                            {
                                // move both sides
                                do
                                {
                                    indexLeft++;
                                    leftPage = model.getPage( indexLeft, true );
                                }
                                while( leftPage != null && leftPage.getHeight() == 0 );
                                do
                                {
                                    indexRight++;
                                    rightPage = model.getPage( indexRight, false );
                                }
                                while( rightPage != null && rightPage.getHeight() == 0 );

                            }
                        }
                        else if( startRight > startLeft )
                        {
                            // move left side
                            pageOffsets.get( false )[indexRight] = (int)(pageOffsets.get( false )[indexRight] + maxPageHeight);
                            do
                            {
                                indexLeft++;
                                leftPage = model.getPage( indexLeft, true );
                            }
                            while( leftPage != null && leftPage.getHeight() == 0 );
                        }
                        else
                        {
                            // move right side
                            pageOffsets.get( true )[indexLeft] = (int)(pageOffsets.get( true )[indexLeft] + maxPageHeight);
                            do
                            {
                                indexRight++;
                                rightPage = model.getPage( indexRight, false );
                            }
                            while( rightPage != null && rightPage.getHeight() == 0 );
                        }
                    }
                }
            }
            else
            {
                // All offsets are zero here. The arrays are twice pageCount long, so the next-page
                // length checks below always pass.
                int size = 2 * pageCount;
                int[] offsetArray = new int[size];
                int[] offsetArray1 = new int[size];
                pageOffsets = new Pair<int[]>( offsetArray, offsetArray1 );
            }

            // use calculated offset to assign manual page gap
            int pdf0Offset = 0;
            int pdf1Offset = 0;
            docX = 0;
            lastEndX = 0;
            leftBounds = new int[pageCount * 2];
            rightBounds = new int[pageCount * 2];
            for( int i = 0; i < pageCount; i++ )
            {
                // Set the page gaps
                int pdf0NextOffset = pageOffsets.get( true )[i];
                int pdf1NextOffset = pageOffsets.get( false )[i];

                // single page size can be smaller than the canvas size so the position to draw needs to be adjusted
                int leftSizeAdjustment = 0;
                int rightSizeAdjustment = 0;
                // When scaling to page height every page gets a slot of maxPageHeight. The
                // shortfall of a shorter page is added to the next page's offset and also shifts
                // this page's bounds, so the page sits at the bottom of its slot. Example:
                // maxPageHeight 1000 and a page of 800 give an adjustment of 200. A single side
                // with auto page size skips this.
                if( scaleToFitPageHeight && (!autoPageSize || paintSides == PAINT_BOTH) )
                {
                    ResultPage page0 = model.getPage( i, true );
                    ResultPage page1 = model.getPage( i, false );
                    int leftHeight = page0 != null ? page0.getHeight() : 0;
                    int rightHeigth = page1 != null ? page1.getHeight() : 0;

                    if( leftHeight > 0 )
                    {
                        leftSizeAdjustment = (int)Math.ceil( maxPageHeight - leftHeight );
                        if( pageOffsets.get( true ).length > i + 1 )
                        {
                            pageOffsets.get( true )[i + 1] += leftSizeAdjustment;
                        }
                    }

                    if( rightHeigth > 0 )
                    {
                        rightSizeAdjustment = (int)Math.ceil( maxPageHeight - rightHeigth );
                        if( pageOffsets.get( false ).length > i + 1 )
                        {
                            pageOffsets.get( false )[i + 1] += rightSizeAdjustment;
                        }
                    }
                }

                // Gaps are running sums, so pageGaps[i] is the total shift of page i. It includes
                // the size adjustments of all earlier pages.
                pdf0Offset += pdf0NextOffset;
                pdf1Offset += pdf1NextOffset;
                // one extra pixel for the simple layout
                pageGaps.get( true )[i] = pdf0Offset + (usesSimpleLayout() ? 1 : 0);
                pageGaps.get( false )[i] = pdf1Offset + (usesSimpleLayout() ? 1 : 0);

                // calculate view pages to reduce calculation complexity
                ResultPage pdf0P = model.getPage( i, true );
                int start = lastEndX + pdf0NextOffset;
                int start1 = docX + pdf1NextOffset;
                leftBounds[2 * i] = start + leftSizeAdjustment;
                lastEndX = start + Math.max( 0, pdf0P == null ? 0 : pdf0P.getHeight() );
                leftBounds[2 * i + 1] = lastEndX + leftSizeAdjustment;

                ResultPage pdf1P = model.getPage( i, false );
                rightBounds[2 * i] = start1 + rightSizeAdjustment;
                docX = start1 + Math.max( 0, pdf1P == null ? 0 : pdf1P.getHeight() );
                rightBounds[2 * i + 1] = docX + rightSizeAdjustment;

            }
        }

        /**
         * null is never a placeholder; a placeholder is a page that is not real and has a positive
         * height.
         */
        protected boolean isPlaceholderPage( ResultPage page )
        {
            return page != null && !CollapsePagesModelData.isRealPage( page ) && page.getHeight() > 0;
        }

        @Override
        public Rectangle updateMarkerRect( Rectangle markerRect, boolean left )
        {
            if( markerRect == null )
            {
                return null;
            }
            // getBounds returns a copy, so the caller's rectangle stays unchanged.
            markerRect = markerRect.getBounds();
            int startY = markerRect.y;
            int endY = markerRect.y + markerRect.height;

            int startIndex = model.getPageAt( new Point( 1, startY ), left ).getPageIndex();
            // Ensures that an empty rectangle stays in one page.
            int endIndex = markerRect.height > 0 ? model.getPageAt( new Point( 1, endY ), left ).getPageIndex() : startIndex;
            int startY2 = getPageGap( startIndex, left );
            int endY2 = endIndex != startIndex ? getPageGap( endIndex, left ) : startY2;

            markerRect.y += startY2;
            markerRect.height += endY2 - startY2;

            if( scale != 1 )
            {
                markerRect.x = (int)Math.round( markerRect.x * scale );
                markerRect.y = (int)Math.round( markerRect.y * scale );
                markerRect.width = (int)Math.round( markerRect.width * scale );
                markerRect.height = (int)Math.round( markerRect.height * scale );
            }

            return markerRect;
        }

        @Override
        public int getCenterOffset( int pageIndex, boolean left, boolean vertical )
        {
            if( vertical || pageIndex < 0 )
            {
                return 0;
            }
            if( paintSides != PAINT_BOTH && !paintOverlap )
            {
                return 0;
            }

            if( scaleToFitPageHeight && autoPageSize )
            {
                // 15 is half of GAP_BETWEEN_PAGES.
                return left ? 0 : 15;
            }

            // Centers a narrower page in its column; negative results clamp to 0. Example (right):
            // maxRightWidth 600, page 500, scale 0.5 give (50 + 30) / 2 = 40.
            double pageWidth = model.getPage( pageIndex, left ).getWidth();
            double sideOffset;
            if( left )
            {
                sideOffset = (maxLeftWidth - pageWidth) * scale / 2;
            }
            else
            {
                sideOffset = ((maxRightWidth - pageWidth) * scale + GAP_BETWEEN_PAGES) / 2;
            }

            return Math.max( 0, (int)sideOffset );
        }
    }

    /**
     * Get the model of this painter.
     *
     * @return the model
     */
    public ResultModel getModel()
    {
        return model;
    }

    /**
     * Setup for exporting content.
     *
     * @param isExport the exporting flag to set
     */
    public void setExport( boolean isExport )
    {
        this.exporting = isExport;
    }
}

package com.inet.pdfc.print;

import com.inet.pdfc.i18n.Messages;
import com.inet.pdfc.results.PageLayout;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultPage;
import com.inet.pdfc.results.painter.DiffBlockModel;
import com.inet.pdfc.results.painter.DiffLayoutMapper;
import com.inet.pdfc.results.painter.DiffOverlayPainter;
import com.inet.pdfc.results.painter.PagePainter;
import com.inet.pdfc.results.painter.ViewLayout;
import com.inet.pdfc.util.Pair;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.util.Arrays;
import java.util.Date;

/**
 * Provides functionality to paint a comparison result to the printer.
 */
public class PrintPainter
{
    /**
     * Indicator for paint left page on page sides paint mode.
     */
    public static final byte PAINT_LEFT = 1;

    /**
     * Indicator for paint right page on page sides paint mode.
     */
    public static final byte PAINT_RIGHT = 1 << 1;

    /**
     * Indicator for paint left and right page on page sides paint mode.
     */
    public static final byte PAINT_BOTH = PAINT_LEFT | PAINT_RIGHT;

    private DiffOverlayPainter pagePainter;

    private DiffBlockModel groupModel;

    private DiffLayoutMapper layoutMetrics;

    private PageMapper pageMapper;

    private PagePainter pageRenderer;

    private ResultModel resultModel;

    /**
     * The height of the content in pixel, e.g. the accumulated height of all pages on the longer side. Is negative when
     * it has to be recalculated because for example the data model or paint configuration changed.
     */
    private double requiredHeight = -1;

    /**
     * The width of the content in pixel, e.g. the sum of both sides. Is only valid when calculatePages() has been
     * called and the painting parameters did not change afterwards!
     */
    private double contentWidth;

    /**
     * The scale the result has to have, so that the comparison result can be pasted at the correct size on the printer
     * with the selected page size. Is only valid when calculatePages() has been called and the painting parameters did
     * not change afterwards!
     */
    private double scale;

    /**
     * Indicates if the model is painted on export context or not.
     * <ul>
     * <li>{@code true}: Export mode
     * <li>{@code false}: Print mode
     * <li>{@code default}: True
     * </ul>
     */
    private boolean exportMode = true;

    /**
     * The usable height of a hardcopy page in pixel.
     */
    private int pageHeight;

    /**
     * The width of a hardcopy page in pixel.
     */
    private int pageWidth;

    /**
     * The current amount of pages required for the grouped content.
     */
    private int pageCount;

    private static final int SIDE_GAP = 20;

    // the dimensions for the header and the footer
    private static final int HEADER_HEIGHT = 25;

    private static final int FOOTER_HEIGHT = 25;

    private boolean addHeaderFooter = true;

    private boolean scaleToFitPageHeight = false;

    private Color backgroundColor = Color.white;

    /**
     * Which sides are painted, see PAINT_LEFT, PAINT_RIGHT and PAINT_BOTH.
     */
    private byte paintSides = PAINT_BOTH;

    /**
     * Indicates if the pages are overlapping or side-by-side.
     */
    private boolean paintOverlap = false;

    private float overlapAlpha = 0.0f;

    /**
     * Set while paint(g,pageIndex,exportMode) is called and used inside the page mapper to determine the current page.
     */
    private int currentPage;

    /**
     * Creates a new instance.
     *
     * @param model The grouped data model.
     * @param mapper The layout metrics.
     * @param result The comparison result.
     * @param renderer The page renderer.
     */
    public PrintPainter( DiffBlockModel model, DiffLayoutMapper mapper, ResultModel result, PagePainter renderer )
    {
        groupModel = model;
        layoutMetrics = mapper;
        resultModel = result;
        pageRenderer = renderer;
        pageMapper = new PageMapper();
        pageMapper.setup();
    }

    /**
     * Paints a certain page from the grouped data model to the passed graphics context.
     *
     * @param g The graphics context.
     * @param pageIndex The page to paint, zero based.
     */
    public void print( Graphics2D g, int pageIndex )
    {
        paint( g, pageIndex, false );
    }

    /**
     * Paints a certain page from the grouped data model to the passed graphics context.
     *
     * @param g The graphics context.
     * @param pageIndex The page to paint, zero based.
     * @param exportMode a flag that is passed on to the page painter.
     */
    public void paint( Graphics2D g, int pageIndex, boolean exportMode )
    {
        // In print mode an empty result may be painted without calculatePages(), since
        // calculatePages() returns 0 for an empty model before computing any totals; every other
        // case needs the totals.
        boolean resultIsEmpty = !this.exportMode && resultModel.isEmpty();
        if( requiredHeight == -1 && !resultIsEmpty )
        {
            throw new IllegalStateException( "You must call calculatePages(int,int) before you can print!" );
        }

        // prepare painter for the current configuration
        pagePainter = new DiffOverlayPainter( pageMapper, resultModel, pageRenderer, groupModel, backgroundColor );
        // The selection is cleared on the shared group model, so it stays cleared after this call
        // returns.
        groupModel.setSelectedBlock( null );

        // For an empty result the region is one hardcopy page high at y = pageHeight * pageIndex,
        // and no header, footer or side handling applies.
        if( resultModel.isEmpty() )
        {
            // Result is empty -> paint empty page
            Rectangle region = new Rectangle( 0, pageHeight * pageIndex, pageWidth, pageHeight );
            pagePainter.paint( g, region, true, false, exportMode );
            return;
        }
        // PageMapper.getPageBounds() reads currentPage, so it must be set before any of the paint
        // variants below run.
        this.currentPage = pageIndex;

        // The footer is drawn before the header shift, so its y of pageHeight + HEADER_HEIGHT + 5
        // is relative to the physical page top.
        if( addHeaderFooter && !resultModel.isEmpty() )
        {
            paintFileHeader( g );
            paintFileFooter( g, pageIndex );
            // Moves the content below the header; the content clip and all page regions below are
            // relative to this origin.
            g.translate( 0, HEADER_HEIGHT );
        }

        // Scale-to-fit with one side and no overlap prints exactly one document page per hardcopy
        // page, which matches the page count from calculatePages().
        if( !paintOverlap && paintSides != PAINT_BOTH && scaleToFitPageHeight )
        {
            paintScaledPage( g, pageIndex, scale, exportMode );
        }
        else if( paintOverlap )
        {
            paintOverlapped( g, pageIndex, scale, exportMode );
        }
        else
        {
            paintSeparateSides( g, pageIndex, scale, exportMode );
        }

        if( addHeaderFooter )
        {
            g.translate( 0, -HEADER_HEIGHT / scale );
        }
    }

    private void paintOverlapped( Graphics2D g, int pageIndex, double scale, boolean exportMode )
    {
        // Hardcopy page k covers content rows k * pageHeight up to (k + 1) * pageHeight; with
        // pageHeight 750 and pageIndex 2 that is y 1500 to 2250.
        Rectangle pageBounds = new Rectangle( 0, pageHeight * pageIndex, pageWidth, pageHeight );
        g.translate( 0, -pageBounds.y );
        Rectangle clip = g.getClipBounds();
        // Any clip already set by the caller is kept and narrowed to this page.
        g.setClip( clip == null ? pageBounds : clip.intersection( pageBounds ) );
        if( backgroundColor != null )
        {
            pagePainter.fillBackground( g, pageBounds );
        }
        AlphaGraphics g2d = new AlphaGraphics( g );
        // The side with the smaller weight is painted first and the other one on top of it. With
        // alpha 0.2 the right side gets 0.2 and the left side 0.8. In print mode the first layer
        // stays opaque and only the second one is blended.
        if( overlapAlpha < 0.5f )
        {
            if( this.exportMode )
            {
                g2d.setMasterAlpha( overlapAlpha );
                // Both the AlphaGraphics master alpha and the composite of the underlying context
                // are set, so both carry the same weight.
                g.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, overlapAlpha ) );
            }
            pagePainter.paintOverlays( g2d, pageBounds, false, false, exportMode, this.exportMode );
            g2d.setMasterAlpha( 1 - overlapAlpha );
            g.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 1 - overlapAlpha ) );
            pagePainter.paintOverlays( g2d, pageBounds, true, false, exportMode, this.exportMode );
        }
        else
        {
            if( this.exportMode )
            {
                g2d.setMasterAlpha( 1 - overlapAlpha );
                g.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 1 - overlapAlpha ) );
            }
            pagePainter.paintOverlays( g2d, pageBounds, true, false, exportMode, this.exportMode );
            g2d.setMasterAlpha( overlapAlpha );
            g.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, overlapAlpha ) );
            pagePainter.paintOverlays( g2d, pageBounds, false, false, exportMode, this.exportMode );
        }
        // Undoes the page translation from the start of this method.
        g.translate( 0, pageBounds.y );
    }

    private void paintSeparateSides( Graphics2D g, int pageIndex, double scale, boolean exportMode )
    {
        // The left side is always painted first when both sides are painted. The x translation at
        // the end of each pass places the next side.
        boolean[] paintSideArr;
        if( paintSides == PAINT_LEFT )
        {
            paintSideArr = new boolean[]{ true };
        }
        else if( paintSides == PAINT_BOTH )
        {
            paintSideArr = new boolean[]{ true, false };
        }
        else
        {
            paintSideArr = new boolean[]{ false };
        }
        AffineTransform oldTransform = g.getTransform();
        for( boolean paintOnLeftSide : paintSideArr )
        {
            // Widest page of this side. The scan stops at the first missing or zero-width page.
            int pageWidth = 0;
            for( int pageNo = 0; pageNo < (paintOnLeftSide ? resultModel.getComparisonParameters()
                .getFirstTotalPageNumber()
                : resultModel.getComparisonParameters().getSecondTotalPageNumber()); ++pageNo )
            {
                ResultPage page = resultModel.getPage( pageNo, paintOnLeftSide );
                if( page == null || page.getWidth() <= 0 )
                {
                    break;
                }
                int currentWidth = page.getWidth();
                if( currentWidth > pageWidth )
                {
                    pageWidth = currentWidth;
                }
            }

            // Width is scaled, but y and height are already in scaled hardcopy units. For example,
            // width 600 at scale 0.5 gives 300.
            Rectangle visibleArea = new Rectangle( 0,
                                                   (int)this.pageHeight * pageIndex,
                                                   (int)Math.round( (double)pageWidth * scale ),
                                                   (int)this.pageHeight );
            g.translate( 0, -visibleArea.y );

            // The unscaled SIDE_GAP of 20 becomes 10 pixels at scale 0.5.
            int sideGap = (int)Math.round( SIDE_GAP * scale );
            visibleArea.width += sideGap; // add the side gap to the visible width

            // The clip extends one pixel past each horizontal edge of the visible area.
            Rectangle clip = new Rectangle( visibleArea.x - 1, visibleArea.y, visibleArea.width + 2, visibleArea.height );
            // Only the first painted side is shifted one pixel right. Advancing by width - 1 below
            // then starts the second side exactly at the first side's scaled width plus gap; with
            // 300 + 10 the second side starts at x 310.
            if( paintOnLeftSide || paintSides == PAINT_RIGHT )
            {
                g.translate( 1, 0 );
            }
            Rectangle clipOld = g.getClipBounds();
            if( clipOld != null )
            {
                g.setClip( clip.intersection( clipOld ) );
            }
            else
            {
                g.setClip( clip );
            }
            if( backgroundColor != null )
            {
                pagePainter.fillBackground( g, visibleArea );
            }
            pagePainter.paintOverlays( g, visibleArea, paintOnLeftSide, paintSides == PAINT_BOTH, exportMode, this.exportMode );
            // Restores the caller's clip, which may be null.
            g.setClip( clipOld );

            // move on to the position of the next side
            g.translate( 0, visibleArea.y );
            g.translate( visibleArea.width - 1, 0 );
        }
        // Drops all translations of both passes, so the caller's transform is unchanged.
        g.setTransform( oldTransform );
    }

    private void paintScaledPage( Graphics2D g, int pageIndex, double scale, boolean exportMode )
    {
        boolean paintOnLeftSide = paintSides == PAINT_LEFT;
        AffineTransform oldTransform = g.getTransform();

        // locate the analog page
        int i = 0;
        // Maps the hardcopy index to a document page index by skipping pages with zero height.
        // With heights [500, 0, 400], hardcopy page 1 becomes document page 2.
        for( int pageNo = 0; pageNo < resultModel.getMaxPageCount(); pageNo++ )
        {
            ResultPage page = resultModel.getPage( pageNo, paintOnLeftSide );
            if( page.getHeight() > 0 )
                i++;
            if( i == pageIndex + 1 )
            {
                pageIndex = pageNo;
                break;
            }
        }

        // calculate the start
        int pageWidth = 0;
        // Unscaled sum of the heights of all document pages before the target page. It is scaled
        // when the visible area is built.
        double top = 0;
        for( int pageNo = 0; pageNo < (paintOnLeftSide ? resultModel.getComparisonParameters()
            .getFirstTotalPageNumber()
            : resultModel.getComparisonParameters().getSecondTotalPageNumber()); ++pageNo )
        {
            ResultPage page = resultModel.getPage( pageNo, paintOnLeftSide );
            int currentWidth = page.getWidth();
            if( currentWidth > pageWidth )
            {
                pageWidth = currentWidth;
            }
            if( pageNo < pageIndex )
            {
                top += page.getHeight();
            }
        }

        ResultPage page = resultModel.getPage( pageIndex, paintOnLeftSide );
        Rectangle visibleArea = new Rectangle( 0, (int)(top * scale), (int)(pageWidth * scale),
                                               (int)(page.getHeight() * scale) );
        // Shifts the target page's top to y 1 and its left edge to x 1.
        g.translate( 1, -visibleArea.y + 1 );

        Rectangle clip = new Rectangle( visibleArea.x, visibleArea.y, visibleArea.width, visibleArea.height );
        Rectangle clipOld = g.getClipBounds();
        if( clipOld != null )
        {
            g.setClip( clip.intersection( clipOld ) );
        }
        else
        {
            g.setClip( clip );
        }
        if( backgroundColor != null )
        {
            pagePainter.fillBackground( g, visibleArea );
        }
        pagePainter.paintOverlays( g, visibleArea, paintOnLeftSide, false, exportMode, this.exportMode );
        g.setClip( clipOld );
        // Restores the transform from the start, which also undoes the shift above.
        g.setTransform( oldTransform );
    }

    private void paintFileHeader( Graphics2D g )
    {
        // set font and styles
        g.setColor( Color.black );
        g.setFont( new Font( "Arial", Font.PLAIN, 10 ) );
        g.setStroke( new BasicStroke( 0.2f ) );

        // draw the right part
        String rightString = Messages.getMsg( "Export.file.header.right",
                                              resultModel.getComparisonParameters().getFirstFile().getName(),
                                              resultModel.getComparisonParameters().getSecondFile().getName() );
        int width = g.getFontMetrics().stringWidth( rightString );
        int h = (int)g.getFontMetrics().getStringBounds( rightString, g ).getHeight();
        // Right-aligned with a 2 pixel margin. The string bounds height is used as the baseline,
        // and the rule is drawn 5 pixels below it.
        g.drawString( rightString, this.pageWidth - 2 - width, h );

        // draw the line
        g.drawLine( 0, h + 5, pageWidth, h + 5 );
    }

    private void paintFileFooter( Graphics2D g, int pageIndex )
    {
        // set font and styles
        g.setColor( Color.black );
        g.setFont( new Font( "Serif", Font.PLAIN, 10 ) );
        g.setStroke( new BasicStroke( 0.2f ) );

        // draw the line
        int h = this.pageHeight + HEADER_HEIGHT + 5;
        // pageHeight is the usable height after subtracting header and footer, so a physical
        // height of 800 puts this line at 750 + 25 + 5 = 780.
        g.drawLine( 0, h, pageWidth, h );

        // draw the right part with the page number
        String leftString = Messages.getMsg( "Export.file.footer.right",
                                             Integer.valueOf( pageIndex + 1 ),
                                             Integer.valueOf( pageCount ) );
        int width = g.getFontMetrics().stringWidth( leftString );
        // The baseline is one text height below the footer line. The page number text is
        // right-aligned and the date text is left-aligned on the same baseline.
        h += g.getFontMetrics().getStringBounds( leftString, g ).getHeight();
        g.drawString( leftString, this.pageWidth - 2 - width, h );

        // draw the left part with the date
        String rightString = Messages.getMsg( "Export.file.footer.left", new Date() );
        g.drawString( rightString, 2, h );
    }

    /**
     * Calculates the amount of hardcopy pages required for a certain paper size. If the page height is smaller than
     * the header and footer height together, no header and footer are added.
     *
     * @param pageWidth The width of a hardcopy page in pixel.
     * @param pageHeight The height of a hardcopy page in pixel.
     * @return The pages required for displaying the grouped table.
     */
    public int calculatePages( int pageWidth, int pageHeight )
    {
        // An empty model returns before requiredHeight, scale and contentWidth are set, so they
        // keep their previous values.
        if( resultModel.isEmpty() )
        {
            return 0;
        }

        // The page mapper must be rebuilt before updateTotals(), which reads its page offsets.
        pageMapper.setup();
        updateTotals();
        // Header and footer are switched off permanently: a later call with a larger page does not
        // turn them back on; only setAddHeaderFooter(true) does. A height of 40 is below the 50
        // needed.
        if( pageHeight < FOOTER_HEIGHT + HEADER_HEIGHT )
        {
            addHeaderFooter = false;
        }
        if( addHeaderFooter )
        {
            // A physical height of 842 leaves 792 usable pixels.
            pageHeight -= HEADER_HEIGHT;
            pageHeight -= FOOTER_HEIGHT;
        }
        this.pageHeight = pageHeight;
        this.pageWidth = pageWidth;

        // Scale-to-fit bases the scale on one reference page height and then limits it by the
        // width. Otherwise the scale only fits contentWidth plus 2 into the page width; 600 /
        // (1240 + 2) gives about 0.483.
        if( scaleToFitPageHeight )
        {
            float minimumPageHeight = 0.0f;
            // Side by side, the reference is page 0 of the side with the smaller page 0 offset. A
            // single side uses its tallest page; overlap uses the tallest page of either side.
            if( paintSides == PAINT_BOTH && !paintOverlap )
            {
                // find the shorter side and get the first page of it
                float left1;
                if( (paintSides & PAINT_LEFT) > 0 )
                {
                    left1 = this.pageMapper.getPageOffset2( 0, true );
                }
                else
                {
                    left1 = Float.MAX_VALUE;
                }
                float left2;
                if( (paintSides & PAINT_RIGHT) > 0 )
                {
                    left2 = this.pageMapper.getPageOffset2( 0, false );
                }
                else
                {
                    left2 = Float.MAX_VALUE;
                }
                if( left1 > left2 )
                {
                    minimumPageHeight = this.resultModel.getPage( 0, false ).getHeight();
                }
                else
                {
                    minimumPageHeight = this.resultModel.getPage( 0, true ).getHeight();
                }
            }
            else if( !paintOverlap )
            { // find the longest page of the painted side
                for( int i = 0; i < this.resultModel.getMaxPageCount(); i++ )
                {
                    ResultPage right = this.resultModel.getPage( i, paintSides == PAINT_LEFT );
                    minimumPageHeight = Math.max( minimumPageHeight, right.getHeight() );
                }
            }
            else
            {
                for( int i = 0; i < this.resultModel.getMaxPageCount(); i++ )
                {
                    ResultPage left = this.resultModel.getPage( i, true );
                    ResultPage right = this.resultModel.getPage( i, false );
                    minimumPageHeight = Math.max( minimumPageHeight, left.getHeight() );
                    minimumPageHeight = Math.max( minimumPageHeight, right.getHeight() );
                }
            }

            // The first quotient is reused as an extra allowance in the second. With pageHeight
            // 750 and a reference height of 1000, the steps give 0.75 and then 750 / 1000.75,
            // about 0.7494.
            scale = pageHeight / minimumPageHeight;
            scale = (float)pageHeight / (float)(minimumPageHeight + scale * 1.0);
            // limit the scale so that the content fits into the page width
            double sideScale = pageWidth / contentWidth;
            // Content 1240 wide at scale 0.75 would need 930 pixels, so on a 600 pixel page the
            // scale drops to 600 / 1240, about 0.484.
            if( scale * contentWidth > pageWidth )
            {
                scale = sideScale;
            }
        }
        else
        {
            // since we do not scale by height we can ignore the smaller side and use the width
            scale = pageWidth / (contentWidth + 2);
        }

        // return exact calculation
        if( scaleToFitPageHeight && paintSides != PAINT_BOTH && !paintOverlap )
        {
            // Counts the pages of the painted side with positive height, because each one gets its
            // own hardcopy page in paintScaledPage().
            int j = 0;
            for( int pageNo = resultModel.getMaxPageCount(); pageNo >= 0; pageNo-- )
            {
                ResultPage page = resultModel.getPage( pageNo, paintSides == PAINT_LEFT );
                if( page != null && page.getHeight() > 0 )
                {
                    j++;
                }
            }
            pageCount = j;
        }
        else
        {
            // A scaled content height split into page heights and rounded up: 0.5 * 5000 / 750 =
            // 3.33, giving 4 pages.
            pageCount = (int)Math.ceil( scale * requiredHeight / pageHeight );
        }
        return pageCount;
    }

    /**
     * Updates totals for requiredHeight and contentWidth.
     */
    private void updateTotals()
    {
        // Overlap mode measures as if both sides were painted.
        byte paintSides = this.paintSides;
        if( paintOverlap )
        {
            paintSides = PAINT_BOTH;
        }
        if( resultModel.isEmpty() )
        {
            return;
        }

        // last page of each side since comparison can reach as far as its end
        int lastPageNoLeft = resultModel.getComparisonParameters().getFirstTotalPageNumber() - 1;
        int lastPageNoRight = resultModel.getComparisonParameters().getSecondTotalPageNumber() - 1;

        // abolute height of both sides
        int absoluteHeightLeft = layoutMetrics.getDocumentHeight( true );
        int absoluteHeightRight = layoutMetrics.getDocumentHeight( false );
        // absolute page offset of both sides
        int absolutePageOffsetLeft = pageMapper.getPageOffset2( lastPageNoLeft, true );
        // A side's height is its document height plus the extra shift of its last page, because
        // the comparison can reach up to that page's end.
        int absolutePageOffsetRight = pageMapper.getPageOffset2( lastPageNoRight, false );

        // if both sides in regarded we take the longer one so it fits!
        // and if only one side in regarded we use it since the other is hidden
        if( (absoluteHeightLeft + absolutePageOffsetLeft > absoluteHeightRight + absolutePageOffsetRight && paintSides == PAINT_BOTH)
            || paintSides == PAINT_LEFT )
        {
            // Both sides use the longer one. PAINT_LEFT uses the left side, and any other value
            // uses the right side.
            requiredHeight = absoluteHeightLeft + absolutePageOffsetLeft;
        }
        else
        {
            requiredHeight = absoluteHeightRight + absolutePageOffsetRight;
        }

        // get the maximum page width of each painted side
        double contentWidthLeft = 0.d;
        if( (paintSides & PAINT_LEFT) > 0 )
        {
            for( int pageNumber = 0; pageNumber < resultModel.getComparisonParameters().getFirstTotalPageNumber(); pageNumber++ )
            {
                ResultPage page = resultModel.getPage( pageNumber, true );
                // Missing pages and pages without height do not count toward the width.
                if( page == null || page.getHeight() <= 0 )
                {
                    continue;
                }
                float pageWidth = page.getWidth();
                if( pageWidth > contentWidthLeft )
                {
                    contentWidthLeft = pageWidth;
                }
            }
        }
        double contentWidthRight = 0.d;
        if( (paintSides & PAINT_RIGHT) > 0 )
        {
            for( int pageNumber = 0; pageNumber < resultModel.getComparisonParameters()
                .getSecondTotalPageNumber(); pageNumber++ )
            {
                ResultPage page = resultModel.getPage( pageNumber, false );
                if( page == null || page.getHeight() <= 0 )
                {
                    continue;
                }
                float pageWidth = page.getWidth();
                if( pageWidth > contentWidthRight )
                {
                    contentWidthRight = pageWidth;
                }
            }
        }

        // Overlapped sides share one column, so the wider side decides. Side by side, the widths
        // add up and the gap is added only when both sides are shown: 600 + 620 + 20 = 1240.
        if( paintOverlap )
        {
            contentWidth = Math.max( contentWidthLeft, contentWidthRight );
        }
        else
        {
            // sum
            contentWidth = contentWidthLeft + contentWidthRight;

            if( paintSides == PAINT_BOTH )
            {
                contentWidth += SIDE_GAP;
            }
        }
    }

    /**
     * Enables or disables if the header/footer should be printed on page. When set to true it is required to call
     * calculatePages() after that to take its height into affect.
     *
     * @param addHeaderFooter true when pages paint header and footer.
     */
    public void setAddHeaderFooter( boolean addHeaderFooter )
    {
        // Only an actual change invalidates the totals, unlike setPaintSides() and
        // setPaintOverlap(), which always invalidate them.
        if( this.addHeaderFooter != addHeaderFooter )
        {
            requiredHeight = -1;
        }
        this.addHeaderFooter = addHeaderFooter;
    }

    /**
     * Enables or disables if the painted page should be scaled to fit the page height. When set to true it is required
     * to call calculatePages() after that to adjust it to the new scale value.
     *
     * @param scaleToFitPageHeight tru when pages get scaled to fit page height.
     */
    public void setScaleToFitPageHeight( boolean scaleToFitPageHeight )
    {
        if( this.scaleToFitPageHeight != scaleToFitPageHeight )
        {
            requiredHeight = -1;
        }
        this.scaleToFitPageHeight = scaleToFitPageHeight;
    }

    /**
     * Sets the background color of the content to print. When set to null it does not fill the printing area with a
     * color.
     *
     * @param backgroundColor The color to use, null for no background.
     */
    public void setBackgroundColor( Color backgroundColor )
    {
        // This needs no recalculation because the painter is rebuilt with the current color on
        // every paint call.
        this.backgroundColor = backgroundColor;
    }

    /**
     * Sets which pages to print, e.g. which pages of PDF documents. When set to the other value it also requires to set
     * calculatePages() again, since the page layout changed.
     *
     * @param paintSides sets the side.
     * @see #PAINT_BOTH
     * @see #PAINT_LEFT
     * @see #PAINT_RIGHT
     */
    public void setPaintSides( byte paintSides )
    {
        if( this.paintSides != paintSides )
        {
            this.paintSides = paintSides;
        }
        requiredHeight = -1;
    }

    /**
     * Sets the method of arrangement.
     *
     * @param paintOverlap whether paint overlap
     */
    public void setPaintOverlap( boolean paintOverlap )
    {
        if( this.paintOverlap != paintOverlap )
        {
            this.paintOverlap = paintOverlap;
        }
        requiredHeight = -1;
    }

    /**
     * Method status of the data model.
     *
     * @return true if the the data model has changed. {@link #calculatePages(int, int)} must be called in this case.
     */
    public boolean isDataChanged()
    {
        // Every setter that invalidates the layout sets requiredHeight to -1.
        return requiredHeight < 0;
    }

    /**
     * Sets the alpha value used in overlap mode.
     *
     * @param alpha value between 0.0 and 1.0.
     */
    public void setOverlapAlpha( float alpha )
    {
        // Both 0.0 and 1.0 are accepted.
        if( alpha > 1 || alpha < 0 )
            throw new IllegalArgumentException( "OverlapAlpha must be between 0.0 and 1.0 but was " + alpha );

        this.overlapAlpha = alpha;
    }

    /**
     * Returns whether one or two documents are displayed in a print/image.
     *
     * @return True if only one document is displayed.
     */
    public boolean isOneSideExport()
    {
        return paintOverlap || paintSides != PAINT_BOTH;
    }

    /**
     * Supplies the painter with the hardcopy view: the zoom is the print scale, and page offsets
     * align pages of both sides when they are painted together.
     */
    private class PageMapper implements ViewLayout
    {
        private Pair<int[]> pageOffsets;

        /**
         * Per page i, index 2i holds the start and 2i + 1 the end of the page in shifted
         * coordinates. The array must stay ascending for the binary search in toPageOffset().
         */
        private int[] firstBounds;

        private int[] secondBounds;

        @Override
        public double getZoom()
        {
            return scale;
        }

        @Override
        public OffsetRectangle getPageBounds( boolean firstFile )
        {
            // scale to 100% to compare with absolute height
            int startOffset = (int)( pageHeight * currentPage / scale );
            // Converts the current hardcopy page to unscaled rows. With pageHeight 750, page 2 and
            // scale 0.5, this gives rows 3000 to 4500.
            int endOffset = (int)( ( ( pageHeight * currentPage ) + pageHeight ) / scale );
            // returns the offset within the page, subtracts the offsets of the other pages
            int start = (int)( toPageOffset( startOffset, firstFile ) * scale );
            int end = (int)( toPageOffset( endOffset, firstFile ) * scale );
            return new OffsetRectangle( 0, start, pageWidth, end - start, 0 );
        }

        private int toPageOffset( int absoluteOffset, boolean firstFile )
        {
            // when painting the side separately they do not have to be mapped to the other side
            if( paintSides != PAINT_BOTH && !paintOverlap )
            {
                return absoluteOffset;
            }

            int[] bounds = firstFile ? firstBounds : secondBounds;
            // go through whole bounds array and find the bounds we do not fall into
            int index = Arrays.binarySearch( bounds, absoluteOffset );
            // An offset before or exactly at the first bound maps to 0.
            if( index <= 0 )
            {
                if( index < -1 )
                {
                    index = -( index + 1 );
                }
                else
                {
                    return 0;
                }
            }
            // An even position means the offset lies at or before a page start, i.e. in a filler
            // gap. With bounds [0, 800, 900, 1700], the offset 850 gets position 2 and uses page
            // 1, while 1000 gets position 3 and lies inside page 1.
            boolean isFillPage = index % 2 == 0;
            index = index / 2;
            if( isFillPage )
            {
                // have to handle actually viewing in between 2 pages -> use less height and pix offset
                index = Math.min( index, bounds.length / 2 - 1 );
                // Positions past the last page are clamped to the last page.
                ResultPage page = resultModel.getPage( index, firstFile );
                return page.getPageOffset() + page.getHeight();
            }
            else
            {
                // offset of bound rectangle minus the pixel-shift caused by real pages
                return absoluteOffset - pageOffsets.get( firstFile )[index];
            }
        }

        @Override
        public int getPageOffset2( int pageNumber, boolean firstFile )
        {
            // when painting the side separately they do not have to be mapped to the other side
            if( (paintSides != PAINT_BOTH) && !paintOverlap )
            {
                return 0;
            }

            // make sure we are not out of bounds on the reverse case
            int[] offsets = pageOffsets.get( firstFile );
            // return the pixel shift of this page number
            return (pageNumber < offsets.length) ? offsets[pageNumber] : 0;
        }

        /**
         * Builds the per-page shifts that line up both sides and stores them as cumulative offsets
         * and as start/end bounds. It must run again whenever the model or the layout metrics
         * change.
         */
        private void setup()
        {
            int offset1 = 0;
            int offset2 = 0;
            int pageCount = resultModel.getMaxPageCount();
            Pair<int[]> bounds = new Pair<>( new int[pageCount], new int[pageCount] );
            pageOffsets = new Pair<>( new int[pageCount], new int[pageCount] );

            // map the end of each page into the coordinate system of the layout metrics
            for( int pageNumber = 0; pageNumber < pageCount; pageNumber++ )
            {
                // get the page instances
                ResultPage leftPage = resultModel.getPage( pageNumber, true );
                ResultPage rightPage = resultModel.getPage( pageNumber, false );
                // get the absolutePageRegion once during the loop calculation
                int absolutePageRegion1 = leftPage.getPageOffset() + leftPage.getHeight();
                int absolutePageRegion2 = rightPage.getPageOffset() + rightPage.getHeight();
                // calculate the shifted position of the absolute page end in the layout metrics coordinate system
                int shiftedPosition1 = layoutMetrics.mapPosition( absolutePageRegion1 + offset1, true, 1.0 );
                int shiftedPosition2 = layoutMetrics.mapPosition( absolutePageRegion2 + offset2, false, 1.0 );
                // set the accumulated offset
                pageOffsets.get( true )[pageNumber] = shiftedPosition1;
                pageOffsets.get( false )[pageNumber] = shiftedPosition2;
                // we calculate how much we shifted instead of setting the absolute shift or using incremental shifting
                int pageOffset1 = (PageLayout.isRealPage( leftPage ) && leftPage.getHeight() > 0) ? (shiftedPosition1 - offset1)
                    : 0;
                // Pages that are not real pages, or that have no height, add no shift.
                int pageOffset2 = (PageLayout.isRealPage( rightPage ) && rightPage.getHeight() > 0) ? (shiftedPosition2 - offset2)
                    : 0;
                bounds.get( true )[pageNumber] = pageOffset1;
                bounds.get( false )[pageNumber] = pageOffset2;
                offset1 += pageOffset1;
                offset2 += pageOffset2;
            }

            int current1 = 0; // current row, incrementing for each page global offset
            int current2 = 0;
            int page1 = 0;
            int page2 = 0;
            // Aligns the shifts of both sides. Where two pages overlap in rows, the smaller shift
            // is removed from the larger so only the remaining difference stays as a gap.
            // Otherwise the side that is behind advances. The loop stops when either side runs
            // out, and later entries keep the shifts from the first pass.
            while( page1 < pageCount && page2 < pageCount )
            {
                int pixelOffset1 = bounds.get( true )[page1];
                int pixelOffset2 = bounds.get( false )[page2];

                int incPage1 = 0;
                int incPage2 = 0;

                boolean inPageBound = (current1 < (current2 + pixelOffset2)) && (current2 < (current1 + pixelOffset1));

                if( inPageBound )
                {
                    if( pixelOffset1 > 0 && pixelOffset1 >= pixelOffset2 )
                    {
                        // remove the pixel offset of the other side so that only the remaining gap is shown
                        pixelOffset1 -= pixelOffset2;
                        pixelOffset2 = 0;
                        incPage2++;
                    }
                    else if( pixelOffset2 > 0 && pixelOffset2 >= pixelOffset1 )
                    {
                        pixelOffset2 -= pixelOffset1;
                        pixelOffset1 = 0;
                        incPage1++;
                    }
                    else
                    {
                        incPage1++;
                        incPage2++;
                    }
                }
                else
                {
                    // no same range
                    if( current1 < current2 )
                    {
                        incPage1++;
                    }
                    else
                    {
                        incPage2++;
                    }
                }
                bounds.get( true )[page1] = pixelOffset1;
                bounds.get( false )[page2] = pixelOffset2;
                // A side advances by its page height plus its remaining shift.
                if( incPage1 > 0 )
                {
                    current1 += resultModel.getPage( page1, true ).getHeight();
                    current1 += pixelOffset1;
                    page1++;
                }
                if( incPage2 > 0 )
                {
                    current2 += resultModel.getPage( page2, false ).getHeight();
                    current2 += pixelOffset2;
                    page2++;
                }
            }

            // accumulate the page offsets and the start and end of each page for both sides
            int offset = 0;
            // The final pass turns per-page shifts into running totals. Negative page heights
            // count as 0 for the bounds.
            offset2 = 0;
            int offset1old = 0;
            int offset2old = 0;
            firstBounds = new int[pageCount * 2];
            secondBounds = new int[pageCount * 2];
            for( int i = 0; i < pageCount; i++ )
            {
                int b = bounds.get( true )[i];
                offset += b;
                int b2 = bounds.get( false )[i];
                offset2 += b2;

                this.pageOffsets.get( true )[i] = offset;
                this.pageOffsets.get( false )[i] = offset2;

                ResultPage page = resultModel.getPage( i, true );
                offset1old += b;
                offset2old += b2;
                firstBounds[i * 2] = offset1old;
                offset1old += Math.max( 0, page.getHeight() );
                firstBounds[(i * 2) + 1] = offset1old;

                page = resultModel.getPage( i, false );
                secondBounds[i * 2] = offset2old;
                offset2old += Math.max( 0, page.getHeight() );
                secondBounds[(i * 2) + 1] = offset2old;

            }
        }

        @Override
        public void setVisibleArea( Rectangle viewRect, boolean firstFile )
        {
            int pageIndex = 0;
            // Finds the page containing the top of the view in unscaled rows, then moves the view
            // down by that page's shift at the current zoom.
            int top = (int)( viewRect.y / getZoom() );

            while( pageIndex + 1 < resultModel.getMaxPageCount()
                && resultModel.getPage( pageIndex + 1, firstFile ).getPageOffset() < top )
            {
                pageIndex++;
            }

            int bottom = (int)( ( viewRect.y + viewRect.height ) / getZoom() );
            viewRect.y += getPageOffset2( pageIndex, firstFile ) * getZoom();
            // Every further page starting above the bottom enlarges the view by the difference of
            // consecutive shifts. Shifts 0 and 40 at zoom 0.5 add 20.
            while( pageIndex + 1 < resultModel.getMaxPageCount()
                && resultModel.getPage( pageIndex + 1, firstFile ).getPageOffset() < bottom )
            {
                pageIndex++;
                int offset1 = (int)( getPageOffset2( pageIndex, firstFile ) * getZoom() );
                double offset2 = getPageOffset2( pageIndex - 1, firstFile ) * getZoom();
                int diff = (int)( offset1 - offset2 );
                viewRect.height += diff;
            }
        }

        @Override
        public int findPageIndex( int yOffset, boolean firstFile, boolean down )
        {
            return 0;
        }
    }

    /**
     * Returns the comparison model.
     *
     * @return the comparison model. Not null.
     */
    public ResultModel getModel()
    {
        return resultModel;
    }

    /**
     * Marks the model as rendering context of an export action.
     *
     * @param export {@code true} when we are exporting, otherwise {@code false}.
     */
    public void setExport( boolean export )
    {
        this.exportMode = export;
    }

}

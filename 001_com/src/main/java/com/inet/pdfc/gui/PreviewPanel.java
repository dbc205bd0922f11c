/*
 * Shows the comparison result as a vertical stack of print pages scaled by the view's zoom. Each
 * page is drawn by the shared PrintPainter on a white sheet with a drop shadow, a gray frame and a
 * diagonal watermark. The page count comes from the painter and is recalculated when the model
 * reports INIT, INCREMENTAL or COMPLETED, or when updatePageCount gets a new page size or changed
 * data. Each recount is followed by revalidate, so getPreferredSize resizes the scroll area. An
 * optional 1-based page range limits which pages are laid out and painted.
 */
package com.inet.pdfc.gui;

import com.inet.pdfc.config.Repository;
import com.inet.pdfc.i18n.Messages;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.print.PrintPainter;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.painter.DiffLayoutMapper;
import com.inet.pdfc.ui.GaussShadow;
import com.inet.pdfc.util.RectangleUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import javax.swing.JPanel;

public class PreviewPanel extends JPanel
{

    /**
     * Alpha 0x11 (17 of 255) on black keeps the watermark text faint.
     */
    private static final Color PREVIEW_TEXT_COLOR = new Color( 0x11000000, true );

    private static final Font PREVIEW_FONT = new Font( "Arial", Font.PLAIN, 36 );

    private ComparisonView scrollView;

    private PrintPainter printPainter;

    /**
     * Unzoomed page size in pixels; this default stays in use until updatePageCount supplies real
     * bounds, including for recounts triggered by the model listener.
     */
    private Dimension pageSize = new Dimension( 800, 600 );

    /**
     * Stays 0 until the painter has counted pages; getStartPage and getEndPage clamp against it.
     */
    private int pageCount = 0;

    /**
     * Unzoomed vertical space above the first page and between consecutive pages.
     */
    private int gap = 20;

    private DiffLayoutMapper pageLayout;

    private GaussShadow pageShadow = new GaussShadow();

    /**
     * 1-based; values below 1 mean "from the first page" here and "up to the last page" for
     * endPage.
     */
    private int startPage = -1;

    private int endPage = -1;

    /**
     * Constructor
     *
     * @param scrollView the view with access to the model
     * @param painter the painter for preview
     * @param pageLayout the gap width provider
     */
    public PreviewPanel( ComparisonView scrollView, PrintPainter painter, DiffLayoutMapper pageLayout )
    {
        // No layout manager: the panel has no children and only paints.
        super( null );
        this.scrollView = scrollView;
        this.printPainter = painter;

        setBackground( GuiConstants.gray167 );
        painter.setBackgroundColor( null );
        painter.setExport( false );
        this.pageLayout = pageLayout;

        scrollView.getModel().addChangeListener( new ResultModel.ResultModelChangeListener()
        {
            @Override
            public void modelChanged( ResultModel.ChangeInfo info )
            {
                ResultModel.STATE_CHANGE_TYPE type = info.getType();
                if( type == ResultModel.STATE_CHANGE_TYPE.COMPLETED || type == ResultModel.STATE_CHANGE_TYPE.INIT
                    || type == ResultModel.STATE_CHANGE_TYPE.INCREMENTAL )
                {
                    // Uses whatever pageSize is current, which is still 800x600 if updatePageCount
                    // was never called.
                    pageCount = PreviewPanel.this.printPainter.calculatePages( pageSize.width, pageSize.height );
                    revalidate();
                }
            }

            @Override
            public void errorOcurred( Throwable error, boolean fatal, BasePresenter.ERROR_SOURCE src )
            {
                // we do not need to react to this, so just ignore it
            }
        } );
    }

    /**
     * Update the number of pages required for print/export/preview
     * @param dimension the current page bounds in pixel
     * @return the number of pages
     */
    public int updatePageCount( Dimension dimension )
    {
        // The painter recounts only when the size differs or its data changed, but revalidate runs
        // every time so a zoom change still updates the preferred size.
        if( !pageSize.equals( dimension ) || printPainter.isDataChanged() )
        {
            this.pageSize = dimension;
            pageCount = printPainter.calculatePages( dimension.width, dimension.height );
        }
        revalidate();
        return pageCount;
    }

    /**
     * Restricts the pages that can be printed
     *
     * @param start first page
     * @param end last page or less than start for the last
     */
    public void setPageRange( int start, int end )
    {
        // Values are not checked here; they are clamped on every use, and no revalidate or repaint
        // is triggered.
        startPage = start;
        endPage = end;
    }

    /**
     * Controls the overlay alpha for differences.
     *
     * @param alpha 0..1
     */
    public void setOverlapAlpha( float alpha )
    {
        // Repaints only once the panel is in a container.
        this.printPainter.setOverlapAlpha( alpha );
        if( getParent() != null )
            repaint();
    }

    @Override
    public void paint( Graphics g )
    {
        // Skips the border and children painting of JComponent.paint and draws the pages directly.
        paintComponent( g );
    }

    @Override
    protected void paintComponent( Graphics g )
    {
        super.paintComponent( g );
        // The caller's transform is saved and restored at the end, so the zoom scaling does not
        // leak out.
        AffineTransform at = ( (Graphics2D)g ).getTransform();
        ( (Graphics2D)g ).scale( scrollView.getZoom(), scrollView.getZoom() );

        Rectangle visibleRectangle = getVisibleRect();
        // The visible area in unzoomed page coordinates, used to clip the shadow and each page.
        Rectangle unZoomedClippingRectangle = RectangleUtils.scale( 1 / scrollView.getZoom(), visibleRectangle );

        int scaledPageWidth = (int)Math.round( pageSize.width * scrollView.getZoom() );
        // Centres the pages horizontally in unzoomed units; e.g. panel 1000 wide, zoom 1, page 800
        // gives offset 100.
        int offset = getWidth() > scaledPageWidth ? (int)( getWidth() / scrollView.getZoom() - pageSize.width ) / 2 : 0;

        Rectangle clip = g.getClipBounds();
        // The clamped 1-based start becomes the 0-based index base handed to the painter.
        int startPage = getStartPage() - 1; // getStartPage constraints the input
        int count = getEndPage() - getStartPage() + 1;
        // Negative when the clamped end lies before the start; an empty model then still gets one
        // blank page, otherwise the loop draws nothing.
        if( count < 0 ) // may occur if there are no pages
        {
            if( scrollView.getModel().isEmpty() )
                count = 1; // at least draw an empty page
        }
        for( int i = 0; i < count; i++ )
        {
            // y = gap + i * (height + gap); with height 600 and gap 20, page 0 starts at 20 and
            // page 1 at 640.
            int y = pageSize.height * i + ( i > 0 ? gap * i : 0 ) + gap;
            // The clip is in the scaled user space, so pages entirely above or below it are
            // skipped.
            if( y + pageSize.height < clip.y || y > clip.y + clip.height )
            {
                continue;
            }

            // just use gauss shadow as drop shadow without anything else
            Rectangle r = new Rectangle( offset, y, pageSize.width, pageSize.height );
            pageShadow.paintShadow( r, unZoomedClippingRectangle, (Graphics2D)g, false );
            Rectangle intersection = r.intersection( unZoomedClippingRectangle );

            // The child graphics is clipped to the visible part of the page; the translate below
            // moves its origin back to the page's top-left corner.
            Graphics2D g2d = (Graphics2D)g.create( intersection.x, intersection.y, intersection.width,
                                                   intersection.height );
            g2d.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
            g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

            g2d.translate( offset - intersection.x, y - intersection.y );
            g2d.setColor( Color.WHITE );
            g2d.fillRect( 0, 0, pageSize.width, pageSize.height );
            // Saved so the frame and watermark are drawn from the page origin whatever transform
            // the painter leaves behind.
            AffineTransform transform = g2d.getTransform();

            // The painter receives the absolute 0-based page index.
            printPainter.paint( g2d, i + startPage, Repository.get( AnimatedFrame.class ).isHandlerBusy() );

            g2d.setTransform( transform );
            g2d.setStroke( new BasicStroke( 2 ) );
            g2d.setColor( Color.GRAY );
            g2d.drawRect( 0, 0, pageSize.width, pageSize.height );
            drawPreviewWatermark( g2d );
            g2d.dispose();
        }
        ( (Graphics2D)g ).setTransform( at );
    }

    /**
     * Draws the two line preview watermark diagonally across the page
     */
    private void drawPreviewWatermark( Graphics2D g )
    {
        String string2 = Messages.getMsg( "Export.exportPanel.previewString.line2" );
        String string1 = Messages.getMsg( "Export.exportPanel.previewString.line1" );

        g.setFont( PREVIEW_FONT );
        g.setColor( PREVIEW_TEXT_COLOR );

        Rectangle2D size1 = PREVIEW_FONT.getStringBounds( string1, g.getFontRenderContext() );
        Rectangle2D size2 = PREVIEW_FONT.getStringBounds( string2, g.getFontRenderContext() );
        Rectangle2D size = new Rectangle2D.Double( 0, 0, Math.max( size1.getWidth(), size2.getWidth() ),
                                                   size1.getHeight() + size2.getHeight() );
        // With an 800x600 page the diagonal is 1000; a 500 wide text block gives scaleW
        // 1000/500*0.66 = 1.32, capping the text at about two thirds of the diagonal.
        double diag = Math.hypot( pageSize.width, pageSize.height );
        double scaleW = diag / size.getWidth() * 0.66;
        // Rotating by atan2(height, width) lays the text along the diagonal from top-left to
        // bottom-right.
        g.rotate( Math.atan2( pageSize.height, pageSize.width ) );
        AffineTransform at = new AffineTransform();
        at.rotate( Math.atan2( pageSize.height, pageSize.width ) );
        // The bounds of the rotated text block give the extra limits that keep it inside the page
        // width and height.
        Shape turned = at.createTransformedShape( size );
        Rectangle2D bounds = turned.getBounds2D();
        double scale = Math.min( pageSize.width / bounds.getWidth(),
                                 Math.min( scaleW, pageSize.height / bounds.getHeight() ) );
        g.scale( scale, scale );
        // diag / scale is the diagonal length in scaled units, so the shift centres the block
        // along the diagonal.
        g.translate( ( diag / scale - size.getWidth() ) / 2.0, 0.0 );
        g.drawString( string1, 0, 0 );
        // The second line is centred under the first and its baseline is lowered by the first
        // line's height.
        g.drawString( string2, (int)( ( size1.getWidth() - size2.getWidth() ) / 2.0 ),
                      (int)Math.ceil( size1.getHeight() ) );
    }

    /**
     * Difference between the mapped positions of both sides at the upper third of the viewport
     *
     * @return number of pixel
     */
    public int getVisibleSpan()
    {
        int po = scrollView.getScrollPane( false ).getVerticalScrollBar().getValue();
        int h = scrollView.getViewportHeight();
        // Reference point one third down the viewport, mapped for each side.
        int y1 = po + h / 3;
        int p = pageLayout.mapPosition( y1, true, scrollView.getZoom() );
        // If more than getScaledWidth(true) separates the viewport's bottom from p, p is raised to
        // po + h minus that value; otherwise any p beyond the scroll position is capped to po.
        if( po + h - p > scrollView.getScaledWidth( true ) )
        {
            p = Math.max( p, po + h - scrollView.getScaledWidth( true ) );
        }
        else if( po < p )
        {
            // position before the start
            p = po;
        }

        int l = pageLayout.mapPosition( y1, false, scrollView.getZoom() );
        if( po + h - l > scrollView.getScaledWidth( false ) )
        {
            l = Math.max( l, po + h - scrollView.getScaledWidth( false ) );
        }
        else if( po < l )
        {
            // position before the start
            l = po;
        }
        // Positive when the true side maps further down than the false side.
        return p - l;
    }

    @Override
    public Dimension getPreferredSize()
    {
        int count = getEndPage() - getStartPage() + 1;
        // pages * (height + gap) + gap, then zoomed; e.g. 3 pages of 600, gap 20, zoom 0.5 give
        // 1880 * 0.5 = 940. Math.max turns a negative count into height 0.
        Dimension result = new Dimension( pageSize.width, Math.max( 0, (pageSize.height + gap) * count + gap ) );
        result.width = (int)Math.round( result.width * scrollView.getZoom() );
        result.height = (int)Math.round( result.height * scrollView.getZoom() );
        return result;
    }

    private int getStartPage()
    {
        // With pageCount 0 and a start of 1 or more this returns 0.
        return startPage < 1 ? 1 : Math.min( startPage, pageCount );
    }

    private int getEndPage()
    {
        return endPage < 1 ? pageCount : Math.min( endPage, pageCount );
    }

    public PrintPainter getPrintPainter()
    {
        return printPainter;
    }

    public Dimension getPageSize()
    {
        return pageSize;
    }

    public int getGap()
    {
        return gap;
    }
}

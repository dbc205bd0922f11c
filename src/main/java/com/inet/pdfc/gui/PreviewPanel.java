/*
 * Paints the comparison report as a column of pages scaled by the viewer's view scale, with a
 * two-line watermark drawn diagonally across each page. When the panel is disabled it instead
 * paints one cached image from the Preview plugin, shrunk to fit the visible area. A persistence
 * observer drops that cached image on every event and recounts pages on reset or progress.
 * applyViewSize loads the viewer's settings and sets pageCount and pageSize; setPageRange limits
 * the 1-based page range; getPreferredSize and paintComponent walk the same page pairs with the
 * same skipping of missing pages, so the reported size matches what is painted.
 */
package com.inet.pdfc.gui;

import com.inet.pdfc.Startup;
import com.inet.pdfc.error.ExceptionDataFactory;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.persistence.PersistenceObserver;
import com.inet.pdfc.presenter.Preview;
import com.inet.pdfc.print.PrintPainter;
import com.inet.pdfc.results.CollapsePagesModelData;
import com.inet.pdfc.results.ResultPage;
import com.inet.pdfc.ui.GaussShadow;
import com.inet.pdfc.util.LocationUtils;
import com.inet.pdfc.util.Pair;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Shows Preview of PDF
 *
 */
public class PreviewPanel extends JPanel
{

    /**
     * The true flag makes the constructor take the alpha bits of the int as well as the colour
     * bits.
     */
    private static final Color overlayColor = new Color( 285212672, true );

    private static final Font overlayFont = new Font( "Arial", Font.PLAIN, 36 );

    private ComparePanel viewer;

    private PrintPainter printPainter;

    /**
     * Cached preview for the disabled state; built on first paint and set to null by the observer
     * so that the next paint rebuilds it.
     */
    private BufferedImage previewImage = null;

    /**
     * Fixed size of one page (or page pair) in unscaled units; replaced by applyViewSize, and
     * overwritten by the disabled-state paint with the shown image size.
     */
    private Dimension pageSize = new Dimension( 800, 600 );

    private int pageCount = 0;

    private int pageGap = 20;

    private GaussShadow shadow = new GaussShadow();

    /**
     * Values below 1 mean no limit; see getFirstPageIndex and getLastPageIndex.
     */
    private int firstPageSetting = -1;

    private int lastPageSetting = -1;

    /**
     * Time of the last error dialog, used to show at most one dialog per 10 seconds; -1 until the
     * first error.
     */
    private long lastErrorTime = -1;

    private MainWindow context;

    /**
     * Constructor
     *
     * @param viewer the viewer to use
     * @param context the running context to query the busy state
     * @param printPainter the {@link PrintPainter} to print with
     */
    public PreviewPanel( ComparePanel viewer, MainWindow context, PrintPainter printPainter )
    {
        // No layout manager: the panel adds no children and paints everything itself.
        super( null );

        this.viewer = viewer;
        this.context = context;
        this.printPainter = printPainter;

        setBackground( Palette.silverGrey );
        printPainter.setBackgroundColor( null );
        // Export stays off until paintComponent switches it on just before painting pages.
        printPainter.setExport( false );

        // add observer
        viewer.getPersistence().addObserver( new PersistenceObserver()
        {
            @Override
            public boolean isValid()
            {
                // Reports itself valid at all times.
                return true;
            }
            
            @Override
            public <T> void changed( EventType<T> event, T data, boolean isInWorkerThread )
            {
                // reset view
                previewImage = null;

                // Not shown yet, so nothing needs a recount; the cached image is still dropped
                // above.
                if( getParent() == null )
                {
                    return;
                }

                // repaint
                if( event == EventType.COMPARISON_RESET || event == EventType.PROGRESS )
                {
                    // Recounts with the current pageSize; revalidate makes the parent ask
                    // getPreferredSize again.
                    pageCount = PreviewPanel.this.printPainter.calculatePages( pageSize.width, pageSize.height );
                    revalidate();
                }
            }
        } );
    }

    /**
     * Set pageCount and if pageSize should be adjusted.
     *
     * @param viewSize the size of the pane
     * @return pageCount
     */
    public int applyViewSize( Dimension viewSize )
    {
        // Settings go in first so that isAutoSize and calculatePages below use the viewer's
        // current settings.
        printPainter.setSettings( viewer.getUserSettings() );

        // isAutoSize is read before calculatePages, as both branches did before.
        boolean autoSize = printPainter.isAutoSize();
        // pageCount must be set before calculatePageSize, because that method's page range is
        // clamped to pageCount.
        pageCount = printPainter.calculatePages( viewSize.width, viewSize.height );
        if( autoSize )
        {
            pageSize = calculatePageSize();
        }
        else
        {
            pageSize = viewSize;
        }

        revalidate();
        return pageCount;
    }

    /**
     * Set the range of pages to draw
     *
     * @param firstPage first page which should be drawed
     * @param lastPage last page which should be drawed
     */
    public void setPageRange( int firstPage, int lastPage )
    {
        // Both are 1-based and inclusive. This only stores them; the caller must revalidate or
        // repaint.
        this.firstPageSetting = firstPage;
        this.lastPageSetting = lastPage;
    }

    /**
     * Set the painting of the overlap annotations
     *
     * @param alpha new color for the overlap annotations
     */
    public void setOverlapAlpha( float alpha )
    {
        printPainter.setOverlapAlpha( alpha );
        // Only repaints once the panel is in a component hierarchy.
        if( getParent() != null )
        {
            repaint();
        }
    }

    @Override
    public void paint( Graphics g )
    {
        // Calling paintComponent directly skips JComponent's painting of the border and of
        // children.
        paintComponent( g );
    }

    @Override
    protected void paintComponent( Graphics g0 )
    {
        super.paintComponent( g0 );

        // A disabled panel shows the single report preview image instead of the pages.
        if( !isEnabled() )
        {

            try
            {
                // create the preview image once
                if( previewImage == null )
                {
                    // show information about report
                    Preview preview = PluginManager.getSingleInstance( Preview.class );
                    // With either input file missing there is nothing to preview, so nothing is
                    // painted.
                    if( printPainter.getModel().getComparisonParameters().getFirstFile() == null || printPainter.getModel().getComparisonParameters().getSecondFile() == null )
                    {
                        return;
                    }
                    previewImage = preview.getPreview( printPainter.getModel(), false );
                }
                BufferedImage info = previewImage;
                Graphics2D g = (Graphics2D)g0;
                Rectangle rect = getVisibleRect();

                // scale image if it is too big
                double scale = 1;
                int pad = 10;
                // Fits the width, and separately the height including 10 px of padding above and
                // below; the smaller factor wins and the image is never enlarged. Example: visible
                // 400x300, image 800x500 gives 0.5 for width and 300/520, about 0.58, for height,
                // so the image is drawn at 400x250.
                if( rect.getWidth() < info.getWidth() )
                {
                    scale = Math.min( scale, rect.getWidth() * 1.0 / info.getWidth() );
                }
                if( rect.getHeight() < info.getHeight() + pad * 2 )
                {
                    scale = Math.min( scale, rect.getHeight() * 1.0 / ( info.getHeight() + pad * 2 ) );
                }

                // paint image
                int x = 0;
                int y = 0;
                Image image = info.getScaledInstance( (int)( info.getWidth() * scale ), (int)( info.getHeight() * scale ), Image.SCALE_SMOOTH );
                // Centres the image horizontally when it is narrower than the visible area.
                if( image.getWidth( null ) < rect.width )
                {
                    x = ( rect.width - image.getWidth( null ) ) / 2;
                }
                g.translate( x, -y );
                g.setColor( Color.WHITE );
                g.fillRect( 0, pad, image.getWidth( null ), image.getHeight( null ) );
                g.drawImage( image, 0, pad, null );
                // The watermark uses pageSize for its diagonal, so pageSize takes the size of the
                // drawn image.
                pageSize.width = image.getWidth( null );
                pageSize.height = image.getHeight( null );
                g.translate( (int)( image.getWidth( null ) * 0.1 ), 0 );
                drawPreviewWatermark( g, pageSize.width, pageSize.height );
                return;
            }
            catch( Exception e )
            {
                // Within 10 seconds of the last dialog the error is dropped silently, so repeated
                // paints don't open one dialog per paint.
                if( lastErrorTime != -1 && System.currentTimeMillis() - lastErrorTime <= 10000 )
                {
                    return;
                }
                lastErrorTime = System.currentTimeMillis();
                Startup.LOGGER_GUI.error( e );
                String msg = Msg.getMsg( "Gui.preview.error" );
                ErrorDialog dialog = new ErrorDialog( null, "Error", msg, ExceptionDataFactory.createExceptionData( e ), JOptionPane.ERROR_MESSAGE );
                dialog.setVisible( true );
                return;
            }
        }


        Graphics2D g2d = (Graphics2D)g0;
        AffineTransform oldTrans = g2d.getTransform();
        // From here on all page layout is in unscaled page units; the graphics scale maps them to
        // screen pixels.
        g2d.scale( viewer.getViewScale(), viewer.getViewScale() );

        // calculate variables
        Rectangle visibleRect = getVisibleRect();
        int pageHeight = pageSize.height;
        int pageWidth = pageSize.width;

        // Visible area converted into the same unscaled units as the page rectangles.
        Rectangle rect = LocationUtils.scaleRect( 1.0 / viewer.getViewScale(), visibleRect );
        // Page width in screen pixels, compared with the pane width below to decide on centring.
        int maxWidth = (int)Math.round( pageWidth * viewer.getViewScale() );

        // Read after scaling, so the clip is in unscaled units as well.
        Rectangle r = g0.getClipBounds();
        // fromPage is the 0-based index of the first page; toPage is the number of pages in the
        // range. Example: range 3..5 gives fromPage 2 and toPage 3, painting indices 2, 3 and 4.
        int fromPage = getFirstPageIndex() - 1;
        int toPage = getLastPageIndex() - getFirstPageIndex() + 1;

        // one page has to be exported. Otherwise, on start, no page at all was exported.
        if( toPage < 0 && viewer.getPageCount( true ) == 0 && viewer.getPageCount( false ) == 0 )
        {
            toPage = 1;
        }

        ResultPage oldPage1 = null;
        ResultPage oldPage2 = null;
        int y = pageGap;
        printPainter.setExport( true );
        int ignorePages = 0;
        // upper bound for skipping missing pages
        int count = Math.max( printPainter.getModel().getPageCount( true ), printPainter.getModel().getPageCount( false ) );

        for( int i = 0; i < toPage; i++ )
        {
            // Fixed-size layout: top of page i is gap + i * (height + gap); with height 600 and
            // gap 20, pages start at 20, 640 and 1260. Auto-size replaces this with the running y.
            int pageHeightTmp = pageHeight * i + ( i > 0 ? pageGap * i : 0 ) + pageGap;

            Pair pages = printPainter.getPages( i + fromPage + ignorePages );
            // In auto-size mode, indices with no page pair are skipped. ignorePages keeps growing
            // across iterations, so every later page shifts by the same amount; getPreferredSize
            // uses the same bound.
            while( pages == null && printPainter.isAutoSize() && i + ignorePages + fromPage + 1 < count )
            {
                pages = printPainter.getPages( i + fromPage + ++ignorePages );
            }

            if( pages != null && printPainter.isAutoSize() )
            {
                // get real pages
                ResultPage page1 = (ResultPage)pages.get( true );
                ResultPage page2 = (ResultPage)pages.get( false );

                // Auto-size stacks pairs of varying height, so the top is the running y and not
                // the fixed formula.
                pageHeightTmp = y;

                if( printPainter.isOneSideExport() )
                {
                    page1 = pages.get( true ) != null ? (ResultPage)pages.get( true ) : (ResultPage)pages.get( false );
                    pageWidth = page1.getWidth();
                    pageHeight = page1.getHeight() + printPainter.getHeaderAndFooterSize();
                }
                else
                {
                    // A side with zero height counts as missing.
                    if( page1 != null && page1.getHeight() == 0 )
                    {
                        page1 = null;
                    }
                    if( page2 != null && page2.getHeight() == 0 )
                    {
                        page2 = null;
                    }

                    if( page1 == null )
                    {
                        if( page2 == null )
                        {
                            // Neither side has a page: nothing is drawn and y does not advance, so
                            // the pair takes no space.
                            continue;
                        }
                        // A missing side borrows the last real page of that side, or else the
                        // other side's page, so the pair still has both dimensions.
                        page1 = oldPage1 != null ? oldPage1 : page2;
                    }
                    if( page2 == null )
                    {
                        page2 = oldPage2 != null ? oldPage2 : page1;
                    }

                    pageHeight = Math.max( page1.getHeight(), page2.getHeight() );
                    // Two-sided width is both page widths plus a fixed gap between them.
                    pageWidth = page1.getWidth() + page2.getWidth() + 30 + 4;
                    pageHeight += 2 + printPainter.getHeaderAndFooterSize();
                    // Only real pages are remembered as fallbacks for later pairs.
                    if( CollapsePagesModelData.isRealPage( page1 ) )
                    {
                        oldPage1 = page1;
                    }
                    if( CollapsePagesModelData.isRealPage( page2 ) )
                    {
                        oldPage2 = page2;
                    }
                }
                y += pageHeight + pageGap; // add gap afterwards

                // The painter draws this pair at its own size, unscaled; the view scale is already
                // on the graphics.
                printPainter.setPageSize( pageWidth, pageHeight );
                printPainter.setScale( 1.0 );
            }
            // check if page in visible range
            if( pageHeightTmp + pageHeight < r.y )
            {
                // do not draw, it is above
                continue;
            }
            if( pageHeightTmp > r.y + r.height )
            {
                // do not draw, it is below
                continue;
            }

            // calculate position of page
            int paneWidth = getWidth();
            int xPos = 0;
            // Centres the page in unscaled units. Example: pane 1000 px, scale 0.5, page 800:
            // maxWidth 400 is smaller than 1000, so xPos = (2000 - 800) / 2 = 600.
            if( paneWidth > maxWidth )
            {
                xPos = (int)( paneWidth / viewer.getViewScale() - pageWidth ) / 2;
            }

            // draw shadow
            Rectangle pageRect = new Rectangle( xPos, pageHeightTmp, pageWidth, pageHeight );
            shadow.paintShadow( pageRect, rect, (Graphics2D)g0, false );

            // paint if clipRect contains page
            Rectangle pageClip = pageRect.intersection( rect );

            // Child graphics clipped to the visible part of the page, then translated so the
            // page's top-left corner is at 0,0.
            Graphics2D g = (Graphics2D)g0.create( pageClip.x, pageClip.y, pageClip.width, pageClip.height );
            g.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
            g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            g.translate( xPos - pageClip.x, pageHeightTmp - pageClip.y );

            // page background
            g.setColor( Color.WHITE );
            g.fillRect( 0, 0, pageWidth, pageHeight );
            // The painter may change the transform, so it is saved here and restored before the
            // border and the watermark are drawn.
            AffineTransform saveTrans = g.getTransform();

            // paint page
            try
            {
                printPainter.paint( g, i + fromPage + ignorePages, context.isBusy() );
            }
            catch( Throwable e )
            {
                Startup.LOGGER_GUI.error( e );
            }

            g.setTransform( saveTrans );
            g.setStroke( new BasicStroke( 2.0f ) );
            g.setColor( Color.GRAY );
            g.drawRect( 0, 0, pageWidth, pageHeight );

            // draw preview image on page
            drawPreviewWatermark( g, pageWidth, pageHeight );

            g.dispose();
        }

        // Undoes the view scale applied above.
        g2d.setTransform( oldTrans );
    }

    private void drawPreviewWatermark( Graphics2D g, int pageWidth, int pageHeight )
    {
        // When disabled, fixed texts replace the messages.
        String line2 = Msg.getMsg( "Export.exportPanel.previewString.line2" );
        String line1 = Msg.getMsg( "Export.exportPanel.previewString.line1" );
        // In the disabled state fixed texts replace the localized lines.
        if( !isEnabled() )
        {
            line1 = "REPORT";
            line2 = "PREVIEW";
        }

        g.setFont( overlayFont );
        g.setColor( overlayColor );

        // calculate bounds of text
        Rectangle2D strBounds1 = overlayFont.getStringBounds( line1, g.getFontRenderContext() );
        Rectangle2D strBounds2 = overlayFont.getStringBounds( line2, g.getFontRenderContext() );

        // create transform to map str bounds to page bounds
        Rectangle2D strBounds = new Rectangle2D.Double( 0, 0, Math.max( strBounds1.getWidth(), strBounds2.getWidth() ), strBounds1.getHeight() + strBounds2.getHeight() );
        // Length is capped at 66% of the diagonal of the pageSize field; that field also sets the
        // rotation of the measured box below.
        double diffPageS = Math.hypot( pageSize.width, pageSize.height );
        double maxWidthPageS = diffPageS / strBounds.getWidth();
        maxWidthPageS *= 0.66;

        // calculate bounds after rotation
        g.rotate( Math.atan2( pageHeight, pageWidth ) );
        AffineTransform transform2 = new AffineTransform();
        transform2.rotate( Math.atan2( pageSize.height, pageSize.width ) );
        Rectangle2D rotatedStrBound = transform2.createTransformedShape( strBounds ).getBounds2D();

        // scale to safe bounds to page bounds
        double scaleStr = Math.min( pageWidth / rotatedStrBound.getWidth(), Math.min( maxWidthPageS, pageHeight / rotatedStrBound.getHeight() ) );
        g.scale( scaleStr, scaleStr );
        // Centres the text along the diagonal in scaled units. Example: diagonal 1000, scale 2,
        // text width 300 gives (500 - 300) / 2 = 100, which is 200 px after scaling.
        g.translate( ( ( diffPageS / scaleStr ) - strBounds.getWidth() ) / 2.0, 0 );

        // draw preview info
        g.drawString( line1, 0, 0 );
        // Second line is centred under the first, with its baseline one first-line height lower.
        g.drawString( line2, (int)( ( strBounds1.getWidth() - strBounds2.getWidth() ) / 2.0 ), (int)Math.ceil( strBounds1.getHeight() ) );
    }

    @Override
    public Dimension getPreferredSize()
    {
        double scale = viewer.getViewScale();
        // Repeats paintComponent's auto-size walk so the preferred height matches the painted
        // layout: one gap above, then each pair's height plus a gap.
        if( printPainter.isAutoSize() )
        {
            int y = 0;
            int maxX = 0;
            ResultPage oldPage1 = null;
            ResultPage oldPage2 = null;
            int ignorePages = 0;
            // upper bound for skipping missing pages
            int count = Math.max( printPainter.getModel().getPageCount( true ), printPainter.getModel().getPageCount( false ) );
            for( int i = getFirstPageIndex(); i <= getLastPageIndex(); i++ )
            {
                Pair pages = printPainter.getPages( i - 1 + ignorePages );
                while( pages == null && i + ignorePages < count )
                {
                    pages = printPainter.getPages( i - 1 + ++ignorePages );
                }

                if( pages == null )
                {
                    continue;
                }

                // get real pages
                ResultPage page1 = (ResultPage)pages.get( true );
                ResultPage page2 = (ResultPage)pages.get( false );

                if( printPainter.isOneSideExport() )
                {
                    page1 = pages.get( true ) != null ? (ResultPage)pages.get( true ) : (ResultPage)pages.get( false );
                    y += page1.getHeight() + pageGap + printPainter.getHeaderAndFooterSize();
                    maxX = Math.max( maxX, page1.getWidth() );
                }
                else
                {
                    if( page1 == null )
                    {
                        page1 = oldPage1 != null ? oldPage1 : page2;
                    }
                    if( page2 == null )
                    {
                        page2 = oldPage2 != null ? oldPage2 : page1;
                    }
                    int pageHeight = Math.max( page1.getHeight(), page2.getHeight() );
                    // Pairs with no height take no space, as in paintComponent.
                    if( pageHeight != 0 )
                    {
                        y += pageHeight + pageGap + 2 + printPainter.getHeaderAndFooterSize();
                        maxX = Math.max( maxX, page1.getWidth() + page2.getWidth() + 30 + 4 );
                        oldPage1 = page1;
                        oldPage2 = page2;
                    }
                }
            }
            // Closing gap below the last page.
            y += pageGap;

            // return preferred size
            Dimension d = new Dimension();
            d.width = (int)Math.round( maxX * scale );
            d.height = (int)Math.round( y * scale );
            return d;
        }

        // Fixed layout: n pages plus n + 1 gaps, clamped at 0. Example: 3 pages of 600 with gap 20
        // give 1800 + 80 = 1880.
        int pageCount = getLastPageIndex() - getFirstPageIndex() + 1;
        Dimension ps = new Dimension( pageSize.width, Math.max( 0, pageSize.height * pageCount + pageGap * ( pageCount + 1 ) ) );
        ps.width = (int)Math.round( ps.width * scale );
        ps.height = (int)Math.round( ps.height * scale );
        return ps;
    }

    private int getFirstPageIndex()
    {
        // 1-based; an unset value means page 1, otherwise the value is clamped to pageCount.
        return firstPageSetting < 1 ? 1 : Math.min( firstPageSetting, pageCount );
    }

    private int getLastPageIndex()
    {
        // An unset value means the last page, otherwise the value is clamped to pageCount.
        return lastPageSetting < 1 ? pageCount : Math.min( lastPageSetting, pageCount );
    }

    /**
     * Get the painter to draw this panel
     *
     * @return the painter that paints a page
     */
    public PrintPainter getPrintPainter()
    {
        return printPainter;
    }

    /**
     * Get the page size
     *
     * @return the size (in points) of one page. This is single pages for single sided doc and two pages when the doc is two-sided
     */
    public Dimension getPageSize()
    {
        // Returns the field itself, so changes made by the caller or by paint are shared.
        return pageSize;
    }

    /**
     * Largest page, or page pair, in the current range, used as the fixed page size in auto-size
     * mode. Unlike the paint walk, indices with no pair are ignored and not skipped, and fallbacks
     * remember every pair, not only real pages.
     */
    private Dimension calculatePageSize()
    {
        int maxHeight = 0;
        int maxW = 0;
        ResultPage oldPage1 = null;
        ResultPage oldPage2 = null;
        for( int i = getFirstPageIndex(); i <= getLastPageIndex(); i++ )
        {
            Pair pages = printPainter.getPages( i - 1 );
            if( pages != null )
            {

                // get real pages
                ResultPage page1 = (ResultPage)pages.get( true );
                ResultPage page2 = (ResultPage)pages.get( false );

                if( printPainter.isOneSideExport() )
                {
                    page1 = pages.get( true ) != null ? (ResultPage)pages.get( true ) : (ResultPage)pages.get( false );
                    maxHeight = Math.max( maxHeight, page1.getHeight() + printPainter.getHeaderAndFooterSize() );
                    maxW = Math.max( maxW, page1.getWidth() );
                }
                else
                {
                    if( page1 == null )
                    {
                        page1 = oldPage1 != null ? oldPage1 : page2;
                    }
                    if( page2 == null )
                    {
                        page2 = oldPage2 != null ? oldPage2 : page1;
                    }
                    int pageHeight = Math.max( page1.getHeight(), page2.getHeight() );
                    pageHeight += 2 + printPainter.getHeaderAndFooterSize();
                    maxHeight = Math.max( maxHeight, pageHeight );
                    // Same pair width as in paintComponent: both widths plus the fixed gap between
                    // them.
                    maxW = Math.max( maxW, page1.getWidth() + page2.getWidth() + 30 + 4 );
                    oldPage1 = page1;
                    oldPage2 = page2;
                }
            }
        }
        return new Dimension( maxW, maxHeight );
    }

    /**
     * @return gap between pages
     */
    public int getPageGap()
    {
        // Gap in unscaled units, used above the first page, between pages and below the last.
        return pageGap;
    }
}

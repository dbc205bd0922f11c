package com.inet.pdfc.results;

import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.message.PageTextMetrics;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.i18n.Messages;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.textselection.PdfTextSelection;

import inet.elements.PagedElement;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class wraps the pages from results model. The purpose is to update
 * all page offsets and dimensions (especially height).
 */
public class PageLayout implements ResultModel.ResultModelChangeListener
{
    // height of a placeholder page
    private static final int PAGE_LABEL_HEIGHT = 35;

    /**
     * Label text is drawn at 20 points inside a label strip of PAGE_LABEL_HEIGHT (35) points.
     */
    private static final Font LABEL_FONT = new Font( "Arial", Font.PLAIN, 20 );

    private ResultModel model;

    private List<PagePlaceholder> leftPages;

    private List<PagePlaceholder> rightPages;

    /**
     * While false, real placeholders report their own label size instead of the wrapped page's
     * size.
     */
    private boolean completed = false;

    /**
     * Visibility of OnlyPagesWithDiffs at the previous change event, kept to detect a toggle.
     */
    private boolean lastTypeVisible;

    /**
     * make new page layout with base data source.
     * 
     * @param model the base data model for this layout
     */
    public PageLayout( ResultModel model )
    {
        this.model = model;
    }

    /**
     * Update offsets and height of all pages
     */
    public void update()
    {
        // Both lists are rebuilt on every call. getPage, getOffset and getPageAt need update() to
        // have run at least once.
        leftPages = new ArrayList<PagePlaceholder>();
        rightPages = new ArrayList<PagePlaceholder>();

        Set<Integer> placeholderLeft = new HashSet<Integer>();
        Set<Integer> placeholderRight = new HashSet<Integer>();

        // Stays false while difference pages are collected, so placeholders report label sizes
        // until it is set back.
        completed = false;
        for( DiffGroup group : model.getDifferences( true ) )
        {
            // Sync groups add no pages.
            if( group.getType() == DiffGroup.GroupType.Sync )
            {
                // don't check unreal elements
                continue;
            }
            // Added elements belong to the second document and removed ones to the first. Every
            // page they touch becomes a real page.
            collectPageIndices( group.getBounds( false ), group.getAddedElements(), placeholderRight, false );
            collectPageIndices( group.getBounds( true ), group.getRemovedElements(), placeholderLeft, true );
        }
        completed = true;

        int sum1 = 0, sum2 = 0;
        PagePlaceholder last1 = null, last2 = null;
        // True when CONTINUOUS_COMPARE is off. Both sides then advance by the taller page, so
        // equal indices start at the same offset.
        boolean continuous = !model.getComparisonParameters().getConfiguration().getBool(
                        PDFCProperty.CONTINUOUS_COMPARE );

        for( int i = 0; i < model.getMaxPageCount(); i++ )
        {
            ResultPage page1 = model.getPageUnfiltered( i, true );
            ResultPage page2 = model.getPageUnfiltered( i, false );

            // Each placeholder gets the previous one on its side, so a run of hidden pages can
            // fold into a single label.
            last1 = new PagePlaceholder( page1, sum1, placeholderLeft.contains( i ), last1 );
            last2 = new PagePlaceholder( page2, sum2, placeholderRight.contains( i ), last2 );

            leftPages.add( last1 );
            rightPages.add( last2 );
            // E.g. heights 842 and 35 move both sums by 842. Otherwise the left sum grows by 842
            // and the right sum by 35.
            if( continuous )
            {
                sum1 += Math.max( last1.getHeight(), last2.getHeight() );
                sum2 += Math.max( last1.getHeight(), last2.getHeight() );
            }
            else
            {
                sum1 += last1.getHeight();
                sum2 += last2.getHeight();
            }
        }
        // Runs only after all offsets are known.
        model.refreshBounds();
    }

    /**
     * collect page numbers occurring in given list and bounds
     * 
     * @param bounds differences bounds (if list is empty)
     * @param differences list of elements
     * @param pages the result
     * @param removed true if that check has to be made for left document
     */
    public void collectPageIndices( Rectangle bounds, List<PagedElement> differences, Set<Integer> pages,
                                    boolean removed )
    {
        // last only skips repeats of the previous element's page; the set removes the other
        // duplicates anyway.
        int last = -1;
        int lasty = 0;
        // Elements decide the pages when present. Bounds are used only for an empty list.
        if( differences.size() > 0 )
        {
            for( PagedElement p : differences )
            {
                int index = p.getPageIndex();
                if( index != last && !pages.contains( index ) )
                {
                    pages.add( index );
                }
                last = index;
            }
        }
        else if( bounds != null )
        {
            // Only y matters here. The pages at the top and bottom edges of the bounds give the
            // range.
            ResultPage p = model.getPageAt( new Point( 10, bounds.y ), removed );
            ResultPage p1 = model.getPageAt( new Point( 10, bounds.y + bounds.height ), removed );

            // A page that cannot be found maps to getMaxPageCount(), one past the last index. E.g.
            // top on page 2 and bottom on page 4 add 2, 3 and 4. If the top is not found but the
            // bottom is, nothing is added.
            int start = p == null ? model.getMaxPageCount() : p.getPageIndex();
            int end = p1 == null ? model.getMaxPageCount() : p1.getPageIndex();

            for( int i = start; i <= end; i++ )
            {
                pages.add( i );
            }

        }
    }

    /**
     * Get page object with given index
     * 
     * @param index the page index
     * @param left true if page of original document has to be used
     * @return the page
     */
    public PagePlaceholder getPage( int index, boolean left )
    {
        // Out-of-range indices give null rather than throwing.
        if( index >= 0 && index < model.getMaxPageCount() )
        {
            if( left )
            {
                return leftPages.get( index );
            }
            return rightPages.get( index );
        }
        return null;
    }

    /**
     * get the associated offset (position of the page in document)
     * of given page index.
     * 
     * @param index the page index
     * @param left true if page of original document has to be used
     * @return offset value of page, taken from the other document if given page does not exist
     */
    public float getOffset( int index, boolean left )
    {
        // Falls back to the other side's list when the index is beyond this side's list.
        if( left )
        {
            if( index < leftPages.size() )
            {
                return leftPages.get( index ).getPageOffset();
            }
            return rightPages.get( index ).getPageOffset();
        }
        if( index < rightPages.size() )
        {
            return rightPages.get( index ).getPageOffset();
        }
        return leftPages.get( index ).getPageOffset();
    }

    /**
     * get PagePlaceholder instance at given location if exists.
     * 
     * @param location the point in document
     * @param left true if left document must be checked, false otherwise
     * @return the page at given location or null
     */
    public ResultPage getPageAt( Point location, boolean left )
    {
        // Returns the first page whose bottom lies below the point, so pages must be in offset
        // order. E.g. offsets 0 and 842 with height 842: y 900 gives 900 - 842 = 58 < 842, the
        // second page. A point above the first page also yields the first page; a point past the
        // last page yields null.
        List<PagePlaceholder> pagesMax = left ? leftPages : rightPages;
        for( PagePlaceholder page : pagesMax )
        {
            float offset = page.getPageOffset();
            if( location.y - offset < page.getHeight() )
            {
                return page;
            }
        }
        return null;
    }

    /**
     * the pageplaceholder is a wrapper of the existing ResultPage and
     * is obtained by the model to create a relayout of all pages.
     */
    class PagePlaceholder extends ResultPage
    {
        private ResultPage basePage;

        private int offset;

        private boolean real;

        private boolean blank;

        private int width = 0;

        private int height = 0;

        /**
         * default constructor for PagePlaceholder
         * 
         * @param basePage the page to wrap around
         * @param offset its offset in the relayout
         * @param real true if the wrapped page is shown, false if it is just a placeholder
         * @param previous the previous page for create the placeholder
         */
        protected PagePlaceholder( ResultPage basePage, int offset, boolean real, PagePlaceholder previous )
        {
            this.basePage = basePage;
            this.offset = offset;
            this.real = real;

            // Both sizes at zero or less mark the page blank. Width and height stay 0, so it takes
            // no space.
            if( basePage.getHeight() <= 0 && basePage.getWidth() <= 0 )
            {
                // the page has no size in original document
                this.blank = true;
            }
            else
            {
                // A hidden page after another hidden page gets height 0, so only the first page of
                // a run shows a label. Real pages also get the label size, which they use until
                // completed is set.
                if( !real && previous != null && !previous.real )
                {
                    // multiple hidden pages are composed into one
                    width = basePage.getWidth();
                }
                else
                {
                    width = basePage.getWidth();
                    height = PAGE_LABEL_HEIGHT;
                }
            }
        }

        /**
         * get height of this page
         * 
         * @return height
         */
        @Override
        public int getHeight()
        {
            // Real pages switch to the wrapped page's size only once the layout is completed.
            if( real && completed )
            {
                return basePage.getHeight();
            }
            return height;
        }

        /**
         * get the width of the page
         * 
         * @return width
         */
        @Override
        public int getWidth()
        {
            if( real && completed )
            {
                return basePage.getWidth();
            }
            return width;
        }

        @Override
        public Dimension getSize()
        {
            if( real && completed )
            {
                return basePage.getSize();
            }
            return new Dimension( Math.round( width ), Math.round( height ) );
        }

        @Override
        public List<HighlightData.Highlight> getHighlights()
        {
            return basePage.getHighlights();
        }

        @Override
        public int getPageIndex()
        {
            return basePage.getPageIndex();
        }

        @Override
        public BufferedImage getPageImage( double zoomX, double zoomY )
        {
            // Pages with zero height (blank, or folded into an earlier label) use the wrapped
            // page's image. Otherwise a label image is made, e.g. width 595 at zoom 2 gives 1190
            // by 70.
            if( ( real && completed ) || height <= 0 )
            {
                return basePage.getPageImage( zoomX, zoomY );
            }
            BufferedImage im =
                            new BufferedImage( (int)Math.round( width * zoomX ), (int)Math.round( height * zoomY ),
                                               BufferedImage.TYPE_INT_ARGB );
            Graphics2D g = im.createGraphics();
            drawPlaceholder( g, zoomX, zoomY );
            return im;
        }

        @Override
        public int getPageOffset()
        {
            return offset;
        }

        @Override
        protected void setPageOffset( int pageOffset )
        {
            // Offsets are fixed at construction; update() builds new placeholders instead.
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean hasPageImage()
        {
            return basePage.hasPageImage();
        }

        @Override
        public void renderPage( double zoom, Graphics2D g )
        {
            if( real && completed )
            {
                basePage.renderPage( zoom, g );
            }
            else
            {
                drawPlaceholder( g, zoom, zoom );
            }
        }

        @Override
        protected List<PdfTextSelection> getTextInfos()
        {
            return PageTextInfos.collectTextInfos( basePage );
        }

        @Override
        protected void setData( PageTextMetrics textData )
        {
            // Placeholders take no text data of their own.
            throw new UnsupportedOperationException();
        }

        private void drawPlaceholder( Graphics2D g, double zoomX, double zoomY )
        {
            if( height < 1 || width < 1 )
            {
                // nothing to draw
                return;
            }

            // Finds the last page of the hidden run this label stands for. A real or blank page
            // ends the run.
            int end = getPageIndex();
            for( int i = getPageIndex() + 1; i < model.getMaxPageCount(); i++ )
            {
                // The cast requires model.getPage to return this layout's placeholders. Any other
                // page type throws ClassCastException.
                PagePlaceholder p = (PagePlaceholder)model.getPage( i, basePage.isLeft() );
                if( p.real || p.blank )
                {
                    break;
                }
                end = i;
            }

            g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF );
            g.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
            g.setRenderingHint( RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON );
            // Scaling first lets the fill and the text use unzoomed page units.
            g.scale( zoomX, zoomY );
            g.setColor( Color.white );
            g.fillRect( 0, 0, width, height );
            g.setColor( Color.black );
            Font labelFont = LABEL_FONT;
            g.setFont( labelFont );
            String txt;
            // Labels show 1-based page numbers, e.g. indices 3 to 5 read as pages 4 to 6.
            if( end > getPageIndex() )
            {
                txt = Messages.getMsg( "Settings.OnlyPagesWithDiffs.pageLabel.multi", getPageIndex() + 1, end + 1 );
            }
            else
            {
                txt = Messages.getMsg( "Settings.OnlyPagesWithDiffs.pageLabel", getPageIndex() + 1 );
            }
            Rectangle2D bounds = labelFont.getStringBounds( txt, g.getFontRenderContext() );
            // Centres the text: half the free width goes to the left, and the baseline sits at the
            // top of the centred box plus the ascent.
            g.drawString( txt, (float)( ( width - bounds.getWidth() ) / 2 ),
                          (float)( ( height - bounds.getHeight() ) / 2 + g.getFontMetrics().getAscent() ) );
        }
    }

    /**
     * This implementation does capsulate all needed calls to layout by handling the change events of the model.
     */
    @Override
    public void modelChanged( ResultModel.ChangeInfo changeInfo )
    {
        // Read before the event is handled and stored as lastTypeVisible at the end.
        boolean isTypeVisible = model.isTypeVisible( DiffGroup.GroupType.OnlyPagesWithDiffs );
        switch( changeInfo.getType() )
        {
            case CLEARED:
                completed = false;
                break;
            case COMPLETED:
                // Layout and text offsets are rebuilt here only when OnlyPagesWithDiffs is
                // visible; completed is set either way.
                if( isTypeVisible )
                {
                    update();
                    updateTextOffsets( isTypeVisible );
                }
                completed = true;
                break;
            case FILTER_CHANGE:
                boolean wasVisible = model.isTypeVisible( DiffGroup.GroupType.OnlyPagesWithDiffs );
                // The layout is rebuilt before the text offsets, so they read the new placeholder
                // offsets.
                update();
                // Text offsets change when the visibility toggled or while the type stays visible.
                // They are left alone while it stays hidden.
                if( lastTypeVisible != isTypeVisible )
                {
                    updateTextOffsets( wasVisible );
                }
                else if( isTypeVisible )
                {
                    updateTextOffsets( wasVisible );
                }
                break;
            default:
        }
        lastTypeVisible = isTypeVisible;
    }

    private void updateTextOffsets( boolean placeholders )
    {
        for( int i = 0; i < model.getMaxPageCount(); i++ )
        {
            updatePageTextOffsets( i, true, placeholders );
            updatePageTextOffsets( i, false, placeholders );
        }
    }

    /**
     * update offsets for contained text selections
     * 
     * @param pageNumber the page index
     * @param left true if left document has to be used
     * @param layout true if the pages of this layout have to be used
     */
    public void updatePageTextOffsets( int pageNumber, boolean left, boolean layout )
    {
        // With layout true, the placeholders are used, which are null outside the page range;
        // otherwise the unfiltered model page is used. Every selection gets the chosen page's y
        // offset.
        ResultPage page = layout ? getPage( pageNumber, left ) : model.getPageUnfiltered( pageNumber, left );
        if( page != null )
        {
            int pageOffset = page.getPageOffset();
            for( PdfTextSelection sel : page.getTextInfos() )
            {
                sel.withYOffset( pageOffset );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void errorOcurred( Throwable error, boolean isFatal, BasePresenter.ERROR_SOURCE source )
    {
        // nothing to do
    }

    /**
     * 
     * @return Returns true if all pages are loaded and height are computed.
     */
    public boolean isCompleted()
    {
        return completed;
    }

    /**
     * 
     * @param page the page to check
     * @return Returns true if this page is a real page.
     */
    public static boolean isRealPage( ResultPage page )
    {
        // A placeholder reports its real flag, any other page counts as real, and null does not.
        if( page instanceof PagePlaceholder )
        {
            return ( (PagePlaceholder)page ).real;
        }
        return page != null;
    }
}

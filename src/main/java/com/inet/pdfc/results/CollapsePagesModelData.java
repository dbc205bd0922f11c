package com.inet.pdfc.results;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.message.InfoData;
import com.inet.pdfc.generator.message.PageData;
import com.inet.pdfc.generator.message.ProgressState;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.model.MutableDiffGroup;
import com.inet.pdfc.generator.rendercache.PageImageCache;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.textselection.TextInfo;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.pdfc.util.Pair;
import com.inet.thread.SessionLocator;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * The CollapsePagesModelData eliminates every text and image from pages, where no difference was detected and instead has a
 * small section with a text that has the page number. All pages are reachable and the view scrolls through the whole document,
 * but only pages with differences take their full space, pages without differences only take a small section of text.
 */
@InternalApi
public class CollapsePagesModelData extends ResultModelData implements Serializable {

    /**
     * Used for the page label on collapsed sections. Sizes are in unscaled page units because
     * paintLabel scales the graphics first.
     */
    private final static Font labelFont = new Font("Arial", Font.PLAIN, 20);

    /**
     * This enum indicates if a page contains diffs or not
     */
    private enum PageDiffState {
        /** no calculation was yet done for this page */
        undefined,
        /** a change on this page was detected */
        yes,
        /** no change on this page was detected, the page is collapsed */
        no;
    }

    /**
     * Page that wraps the given {@link #sourcePage}. If no difference was detected on it, it is collapsed to a small section
     * with a page label.
     */
    private class CollapsedPage extends ResultPage {

        private ResultPage sourcePage;

        private int pageOffset;

        private PageDiffState diffState;

        private CollapsedPage previousPage;

        protected CollapsedPage( ResultPage sourcePage, int pageOffset, CollapsedPage previousPage ) {
            this.sourcePage = sourcePage;
            // The passed offset is used only for the first page. Later pages chain to their
            // predecessor, e.g. offset 1000 plus height 35 gives 1035.
            this.pageOffset = previousPage != null ? previousPage.getPageOffset() + previousPage.getHeight() : pageOffset;
            this.diffState = PageDiffState.undefined;
            this.previousPage = previousPage;
        }

        private boolean isShown() {
            return diffState != PageDiffState.no;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isLeft() {
            return sourcePage.isLeft();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getHeight() {
            // Shown pages keep their source height. The first collapsed page of a run takes 35,
            // and each later collapsed page takes 0, so a whole run of collapsed pages shares one
            // 35 high label.
            return isShown() ? sourcePage.getHeight() : previousPage != null && !previousPage.isShown() ? 0 : 35;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getWidth() {
            return sourcePage.getWidth();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Dimension getSize() {
            // Undefined pages count as shown, so they keep full size until they are marked as no.
            return isShown() ? sourcePage.getSize() : new Dimension( getWidth(), getHeight() );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public List<HighlightData.Highlight> getHighlights() {
            // A collapsed page has no highlights and returns null, not an empty list.
            return isShown() ? sourcePage.getHighlights() : null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getPageIndex() {
            return sourcePage.getPageIndex();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public BufferedImage getPageImage( double sx, double sy ) {
            if (isShown()) {
                return sourcePage.getPageImage(sx, sy);
            }
            // The collapsed size is scaled, e.g. 35 * 0.5 gives 17.5, which rounds to 18.
            int width = (int) Math.round( getWidth() * sx );
            int height = (int) Math.round( getHeight() * sy );
            // Pages after the first in a collapsed run have height 0. A BufferedImage cannot have
            // a zero size, so these return null.
            if (width > 0 && height > 0) {
                BufferedImage pageImage = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
                paintLabel( pageImage.createGraphics(), sx, sy );
                return pageImage;
            }
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getPageOffset() {
            return pageOffset;
        }

        @Override
        protected void setPageOffset( int offset ) {
            this.pageOffset = offset;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean hasPageImage() {
            return sourcePage.hasPageImage();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void renderPage( double scale, Graphics2D graphics ) {
            if (isShown()) {
                sourcePage.renderPage( scale, graphics );
            } else {
                paintLabel( graphics, scale, scale );
            }
        }

        @Override
        protected List<TextInfo> getTextInfos() {
            // A collapsed page has no selectable text, so it returns a new empty list.
            return isShown() ? TextSelectionUtil.getTextInfos( sourcePage ) : new ArrayList<>();
        }

        @Override
        protected void setData( PageData pageData ) {
            // This wrapper only takes its data from sourcePage and cannot be filled directly.
            throw new UnsupportedOperationException();
        }

        @Override
        public String toString() {
            return "CPage #" + getPageIndex() + ", diffs=" + diffState + ", size=" + getWidth() + "x" + getHeight();
        }

        private void paintLabel( Graphics2D graphics, double sx, double sy ) {
            final int pheight = getHeight();
            // Pages of height 0 inside a collapsed run draw nothing. The first page of the run
            // draws the label for the whole range.
            if (pheight < 1.0) {
                return;
            }
            final int pwidth = getWidth();
            int end = getPageIndex();
            // This scans forward on the same side for the end of the run of consecutive collapsed
            // pages.
            for (int i = getPageIndex() + 1; i < CollapsePagesModelData.this.getPageCount( sourcePage.isLeft() ); i++) {
                if (!CollapsePagesModelData.this.getPage( i, sourcePage.isLeft() ).isShown()) {
                    end = i;
                } else {
                    break;
                }
            }
            graphics.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF );
            graphics.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
            graphics.setRenderingHint( RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON );
            // The graphics are scaled before painting so the fill and text use unscaled page
            // coordinates.
            graphics.scale( sx, sy );
            graphics.setColor( Color.white );
            graphics.fillRect( 0, 0, pwidth, pheight );
            graphics.setColor( Color.black );
            graphics.setFont( labelFont );
            final String message;
            // Labels are 1-based. For example, indexes 3 to 5 read as pages 4 to 6.
            if (end > getPageIndex()) {
                message = Msg.getMsg( "Settings.onlypageswithdiffs.pageLabel.multi", getPageIndex() + 1, end + 1 );
            } else {
                message = Msg.getMsg( "Settings.onlypageswithdiffs.pageLabel", getPageIndex() + 1 );
            }
            Rectangle2D bounds = labelFont.getStringBounds( message, graphics.getFontRenderContext() );
            // The text is centred horizontally. For the vertical centre the ascent is added,
            // because the y value of drawString is the baseline.
            graphics.drawString( message, (float) ( ( pwidth - bounds.getWidth() ) / 2.0 ),
                                 (float) ( ( pheight - Math.abs( bounds.getHeight() ) ) / 2.0
                                         + graphics.getFontMetrics().getAscent() ) );
        }
    }

    /**
     * Check whether the given page represents a real page from the original document or just an empty dummy.
     *
     * @param page page to check
     * @return true, if this page represents a real page
     */
    public static boolean isRealPage( ResultPage page ) {
        // A collapsed page is real only while it is shown. Any other non-null page is real, and
        // null is not.
        if (page instanceof CollapsedPage) {
            return ( (CollapsedPage) page ).isShown();
        }
        return page != null;
    }

    /**
     * Diff group whose bounds are mapped onto the pages of the {@link CollapsePagesModelData}. The bounds are replaced with
     * {@link PageBounds} which are updated every time {@link #getBounds(boolean)} is called.
     */
    private static class CollapsedDiffGroup extends CompareDiffGroup {

        /**
         * @param diff the original diff which shall be mimicked, used modifications and original bounds
         * @param oldData original results model data, used to find the {@link ResultPage}s of the original bounds
         * @param newData new results model data, used to get the new copies of these {@link ResultPage}s
         */
        public CollapsedDiffGroup( CompareDiffGroup diff, ResultModelData oldData, ResultModelData newData ) {
            super(diff.getModifications(), diff.getBeforeFirst(), diff.getBeforeSecond(), diff.getAfterFirst(),
                diff.getAfterSecond(), diff.getType());
            // The bounds of each side are re-anchored to pages as PageBounds, and a missing side
            // stays null.
            super.setBounds( diff.getBounds( true ) != null ? new PageBounds( diff.getBounds( true ), oldData, newData, true )
                    : null, true );
            super.setBounds( diff.getBounds( false ) != null ? new PageBounds( diff.getBounds( false ), oldData, newData, false )
                    : null, false );
        }

        /**
         * @param left true to get previous version, false for current version
         * @return the bounds as read from this diff object and immediately adapted to the current first and last page
         */
        public PageBounds getUpdatedBounds( boolean left ) {
            PageBounds bounds = (PageBounds) super.getBounds( left );
            if (bounds != null) {
                bounds.update();
            }
            return bounds;
        }

        @Override
        public void setBounds( Rectangle bounds, boolean left ) {
            // Bounds cannot be replaced after construction, because every reader casts them to
            // PageBounds. The constructor uses super.setBounds.
            throw new IllegalStateException();
        }

        /**
         * @param left true to get previous version, false for current version
         * @return index of the first page, where this diff is present
         */
        private int getFirstPageIndex( boolean left ) {
            // This requires bounds on this side. collectChangedPages checks getUpdatedBounds for
            // null before calling it.
            return ( (PageBounds) super.getBounds( left ) ).firstPage.getPageIndex();
        }

        /**
         * @param left true to get previous version, false for current version
         * @return index of the last page, where this diff is present
         */
        private int getLastPageIndex( boolean left ) {
            return ( (PageBounds) super.getBounds( left ) ).lastPage.getPageIndex();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Rectangle getBounds( boolean left ) {
            // always update bounds before returning them
            return getUpdatedBounds( left );
        }
    }

    /**
     * Bounds that are stored relative to their first and last page and recalculated from the current offsets and heights
     * of these pages.
     */
    private static class PageBounds extends Rectangle {

        private ResultPage firstPage;

        private ResultPage lastPage;

        private int firstOffset;

        private int lastOffset;

        public PageBounds( Rectangle origBounds, ResultModelData oldData, ResultModelData newData, boolean left ) {
            super( origBounds );
            // The original y refers to offsets in oldData, so the pages are looked up there.
            ResultPage tFirstPage = oldData.getPageAt( origBounds.y, left );
            if (tFirstPage == null) {
                // When no page holds y, a negative y anchors to the first page and any other y
                // anchors to the last page.
                if (origBounds.y < 0) {
                    tFirstPage = oldData.getPage( 0, left );
                } else {
                    tFirstPage = oldData.getPage( oldData.getPageCount( left ) - 1, left );
                }
            }
            // The - 1 selects the page of the last covered pixel. For y=0 and height=1000 on a
            // page spanning 0..999, that is page 0, not the next page.
            ResultPage tLastPage = oldData.getPageAt( origBounds.y + origBounds.height - 1, left );
            if (tLastPage == null) {
                tLastPage = oldData.getPage( oldData.getPageCount( left ) - 1, left );
            }
            // Both offsets are relative to their page. lastOffset points at the bottom edge, not
            // at the last pixel.
            firstOffset = origBounds.y - tFirstPage.getPageOffset();
            lastOffset = origBounds.y + origBounds.height - tLastPage.getPageOffset();
            // Only the index carries over, so the bounds follow the page of the same index in
            // newData.
            firstPage = newData.getPage( tFirstPage.getPageIndex(), left );
            lastPage = newData.getPage( tLastPage.getPageIndex(), left );
            update();
        }

        private void update() {
            // Offsets are clamped to the current page height. For example, firstOffset 400 on a
            // collapsed page of height 35 at offset 2000 gives y = 2035, which lands on the label.
            y = Math.min( firstPage.getHeight(), firstOffset ) + firstPage.getPageOffset();
            height = Math.min( lastOffset, lastPage.getHeight() ) + lastPage.getPageOffset() - y;
        }
    }

    private ResultModelData originalData;

    /**
     * This holds the index of the last page marked yes on each side. It is the start index when a
     * batch brings no changed pages.
     */
    private Pair<Integer> lastDiffIndex = new Pair<>( 0, 0 );

    /**
     * @param originalData the model data of the unchanged comparison
     */
    public CollapsePagesModelData( ResultModelData originalData ) {
        this.originalData = originalData;
        initPages();
    }

    void initPages() {
        super.setInfo( originalData.getInfo() );
        super.setPageImageCache( originalData.getPageImageCache() );
        CollapsedPage last = null; // import note: don't copy pages directly, we need offsets from first to last page
        for (int i = 0; i < originalData.getPageCount( true ); i++) {
            ResultPage basePage = originalData.getPage( i, true );
            // The offset passed here only matters for the first page; later pages chain to last.
            last = new CollapsedPage( basePage, basePage.getPageOffset(), last );
            super.addPage( last, true );
        }
        last = null;
        for (int i = 0; i < originalData.getPageCount( false ); i++) {
            ResultPage basePage = originalData.getPage( i, false );
            last = new CollapsedPage( basePage, basePage.getPageOffset(), last );
            super.addPage( last, false );
        }
        super.addDiffs( (List<? extends MutableDiffGroup>) (List) originalData.getDiffs( true, true ) );
        if (originalData.getProgress().getId() == State.FINISHED) {
            // finalize states if scan & calculation are already complete
            finalizeDiffStates( true );
            finalizeDiffStates( false );
        }
        // The cast below relies on hasSession confirming a PdfcSession.
        if (PdfcSession.hasSession()) {
            PdfcSession session = (PdfcSession) SessionLocator.getCurrent();
            session.getStoreMap().initFontMap();
        }
    }

    /**
     * @return the original data to which links have been stored
     */
    public ResultModelData getOriginalData() {
        return originalData;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<? extends MutableDiffGroup> addDiffs( List<? extends MutableDiffGroup> diffs ) {
        // The original data is kept in sync, and the caller gets the list of wrapped diffs.
        originalData.addDiffs( diffs );
        return super.addDiffs( diffs );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    synchronized boolean setVisibleTypes( Set<DiffGroup.GroupType> types ) {
        // Visibility depends on which diff types are shown, so every page goes back to undefined
        // and all diffs are replayed from the original data.
        originalData.setVisibleTypes( types );
        for (int i = 0; i < originalData.getPageCount( true ); i++) {
            getPage( i, true ).diffState = PageDiffState.undefined;
        }
        for (int i = 0; i < originalData.getPageCount( false ); i++) {
            getPage( i, false ).diffState = PageDiffState.undefined;
        }
        clearDiffs();
        // This resets lastDiffIndex so that marking restarts from page 0.
        lastDiffIndex.set( true, 0 );
        lastDiffIndex.set( false, 0 );
        List<? extends DiffGroup> diffs = originalData.getDiffs( true, true );
        super.addDiffs( (List<? extends MutableDiffGroup>) (List) diffs );
        if (originalData.getProgress().getId() == State.FINISHED) {
            // finalize states if scan & calculation are already complete
            finalizeDiffStates( true );
            finalizeDiffStates( false );
        }
        return super.setVisibleTypes( types );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    boolean setDifferencesLimit( int differencesLimit ) {
        boolean result = originalData.setDifferencesLimit( differencesLimit );
        super.setDifferencesLimit( differencesLimit );
        // Only a changed limit triggers a rebuild. Pages start as no here, so only pages of the
        // remaining diffs become yes again.
        if (result) {
            for (int i = 0; i < getPageCount( true ); i++) {
                getPage( i, true ).diffState = PageDiffState.no;
            }
            for (int i = 0; i < getPageCount( false ); i++) {
                getPage( i, false ).diffState = PageDiffState.no;
            }
            List<? extends DiffGroup> diffs = getDiffs( true, true );
            updateDiffBounds( (List<? extends MutableDiffGroup>) (List) diffs );
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<? extends MutableDiffGroup> updateDiffBounds( List<? extends MutableDiffGroup> updateDiffs ) {
        // Each side collects its changed page indexes in its own set.
        Set<Integer> changedPagesSet1 = new HashSet<>();
        Set<Integer> changedPagesSet2 = new HashSet<>();

        List<CollapsedDiffGroup> diffs = new ArrayList<>();
        // Diffs that are already wrapped are reused, and all others are wrapped against
        // originalData.
        for (DiffGroup obj : updateDiffs) {
            // we wrap all incoming diffs with a CollapsedDiffGroup
            CollapsedDiffGroup diff = obj instanceof CollapsedDiffGroup ? (CollapsedDiffGroup) obj
                    : new CollapsedDiffGroup( (CompareDiffGroup) obj, originalData, this );
            diffs.add( diff );
            // Sync groups are still wrapped and returned.
            if (obj.getType() == DiffGroup.GroupType.Sync) {
                // sync groups do not mark any page as changed
                continue;
            }
            collectChangedPages( diff, changedPagesSet1, true );
            collectChangedPages( diff, changedPagesSet2, false );
        }
        // diffs were collected for the complete document
        markVisiblePages( changedPagesSet1, true );
        markVisiblePages( changedPagesSet2, false );
        // pages without diffs have been set as "not-visible"
        updatePageOffsets( changedPagesSet1, true );
        updatePageOffsets( changedPagesSet2, false );
        return diffs;
    }

    /**
     * Collects changed pages per diff, beginning from the first page and add all pages, where modifications are located
     *
     * @param diff the diff, where the pages should be collected
     * @param changedPages the changed pages set where all pages should be added
     * @param left true, get from left side
     */
    private void collectChangedPages( CollapsedDiffGroup diff, Set<Integer> changedPages, boolean left ) {
        // A side without bounds adds no pages.
        if (diff.getUpdatedBounds( left ) != null) {
            int firstIndex = diff.getFirstPageIndex( left );
            changedPages.add( firstIndex );
            int lastIndex = diff.getLastPageIndex( left );
            if (lastIndex != firstIndex) {
                // For two adjacent pages there are no pages in between to check.
                if (lastIndex == firstIndex + 1) {
                    changedPages.add( lastIndex );
                } else {
                    changedPages.add( lastIndex );
                    int currentIndex = firstIndex;
                    // For longer spans, only the pages in between that hold affected elements are
                    // added, so pages in between without them can collapse. currentIndex only
                    // moves forward, so elements on earlier pages are skipped.
                    for (Modification m : diff.getModifications()) {
                        List<PagedElement> elements = m.getAffectedElements( left );
                        if (elements != null && elements.size() != 0) {
                            // add the pages between the first and the last page that hold affected elements
                            for (PagedElement e : elements) {
                                if (e.getPageIndex() > currentIndex) {
                                    currentIndex = e.getPageIndex();
                                    if (currentIndex >= lastIndex) {
                                        // The last page is already in the set, so the scan stops
                                        // on reaching it.
                                        return;
                                    }
                                    changedPages.add( currentIndex );
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Update the states of the pages by marking them as "not-visible" or "visible"
     * <p>
     * {@link #lastDiffIndex} holds the index of the last page that was marked as changed. It is used as start index if no
     * changed pages are given. Undefined pages before the start index are marked as "not-visible".
     * <p>
     * It is worth to mention that at this time we only store if the pages shall be visible, but not calculate the y offset.
     *
     * @param changedPages changed pages - may be empty
     * @param left the result side
     */
    private void markVisiblePages( Set<Integer> changedPages, boolean left ) {
        // get the lowest index where we can expect changes
        int from = changedPages.stream().min( Integer::compare ).orElse( lastDiffIndex.get( left ) ).intValue();
        // Undefined pages before the first expected change become no. Pages already marked yes
        // keep that state.
        for (int i = 0; i < Math.min( from, getPageCount( left ) ); i++) {
            CollapsedPage page = getPage( i, left );
            if (page.diffState == PageDiffState.undefined) {
                page.diffState = PageDiffState.no;
            }
        }
        if (from >= getPageCount( left )) {
            // index is out of bounds, nothing to mark
            return;
        }
        int count = getPageCount( left );
        boolean strictcompare = "STRICT"
                .equalsIgnoreCase( originalData.getInfo().getProfile().getString( PDFCProperty.CONTINUOUS_COMPARE ) );
        // Pages that have not changed are left as they are. Undefined pages after from still count
        // as shown at full height until finish sets them to no.
        for (int i = 0; i < count; i++) {
            CollapsedPage collapsedPage = getPage( i, left );
            if (changedPages.contains( collapsedPage.getPageIndex() )) {
                collapsedPage.diffState = PageDiffState.yes;
                if (strictcompare) {
                    // if strict continuous compare is on, the page of the other side is marked too
                    collapsedPage = getPage( i, !left );
                    if (collapsedPage != null) {
                        collapsedPage.diffState = PageDiffState.yes;
                    }
                }
            }
        }
    }

    /**
     * Updates the y offsets of all pages, so they are calculated without the "not-visible" pages and stores the index
     * of the last changed page (see {@link #lastDiffIndex}).
     *
     * @param changedPages changed pages - may be empty
     * @param left left or right side
     */
    private void updatePageOffsets( Set<Integer> changedPages, boolean left ) {
        // get the lowest index where we can expect changes
        int from = changedPages.stream().min( Integer::compare ).orElse( lastDiffIndex.get( left ) ).intValue();
        if (from >= getPageCount( left )) {
            // index is out of bounds, nothing to update
            return;
        }
        int count = getPageCount( left );
        boolean strictcompare = "STRICT"
                .equalsIgnoreCase( originalData.getInfo().getProfile().getString( PDFCProperty.CONTINUOUS_COMPARE ) );
        // Offsets are always recomputed from page 0, whatever from is.
        int offset = 0;
        int lastChangedIndex = -1;
        for (int i = 0; i < count; i++) {
            CollapsedPage collapsedPage = getPage( i, left );
            collapsedPage.pageOffset = offset;
            if (collapsedPage.diffState == PageDiffState.yes) {
                lastChangedIndex = i;
            }
            if (strictcompare) {
                // if strict continuous compare is on, the page of the other side is taken into account too
                CollapsedPage otherPage = getPage( i, !left );
                if (otherPage != null) {
                    // add the bigger height
                    offset += Math.max( collapsedPage.getHeight(), otherPage.getHeight() );
                } else {
                    // use our own offset
                    offset += collapsedPage.getHeight();
                }
            } else {
                // add only own height to offset
                offset += collapsedPage.getHeight();
            }
        }
        // When no page is marked yes, the previous lastDiffIndex is kept.
        if (lastChangedIndex >= 0) {
            // remember the last changed page
            lastDiffIndex.set( left, lastChangedIndex );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void addPage( ResultPage page, boolean left ) {
        // add to original data
        originalData.addPage( page, left );
        // add copy of page to this object (with offset taken from earlier page)
        super.addPage( new CollapsedPage( page, page.getPageOffset(), getPage( page.getPageIndex() - 1, left ) ), left );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addHighlight( String id, HighlightData highlight ) {
        // add to original data only
        originalData.addHighlight( id, highlight );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LinkedHashMap<String, HighlightData> getHighlights() {
        // get from original data only
        return originalData.getHighlights();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void updateOffset( ResultPage page ) {
        // do nothing, offsets are calculated by this class itself
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear() {
        super.clear();
        originalData.clear();
        // This restarts the marking start index for both sides.
        lastDiffIndex.set( true, 0 );
        lastDiffIndex.set( false, 0 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setInfo( InfoData info ) {
        super.setInfo( info );
        originalData.setInfo( info );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setProgress( ProgressState progress ) {
        super.setProgress( progress );
        originalData.setProgress( progress );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GUID getComparisonID() {
        return originalData.getComparisonID();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void finish() {
        finalizeDiffStates( true );
        finalizeDiffStates( false );
    }

    private void finalizeDiffStates( boolean left ) {
        // This is the final pass. Every remaining undefined state is resolved, and all offsets are
        // rebuilt from 0.
        int offset = 0;
        boolean strictcompare = "STRICT"
                .equalsIgnoreCase( originalData.getInfo().getProfile().getString( PDFCProperty.CONTINUOUS_COMPARE ) );
        for (int i = 0; i < getPageCount( left ); i++) {
            CollapsedPage collapsedPage = getPage( i, left );
            collapsedPage.pageOffset = offset;
            final CollapsedPage otherPage;
            // With strict continuous compare, both pages of a row get the same state: yes when
            // either is yes, otherwise no. A missing page on the other side falls back to the
            // non-strict branch.
            if (strictcompare && ( otherPage = getPage( i, !left ) ) != null) {
                // if strict continuous compare is on, set states also on other pages
                if (otherPage.diffState == PageDiffState.yes || collapsedPage.diffState == PageDiffState.yes) {
                    collapsedPage.diffState = PageDiffState.yes;
                    otherPage.diffState = PageDiffState.yes;
                } else {
                    collapsedPage.diffState = PageDiffState.no;
                    otherPage.diffState = PageDiffState.no;
                }
                // add the bigger height
                offset += Math.max( collapsedPage.getHeight(), otherPage.getHeight() );
            } else {
                if (collapsedPage.diffState == PageDiffState.undefined) {
                    collapsedPage.diffState = PageDiffState.no;
                }
                offset += collapsedPage.getHeight();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void setPageImageCache( PageImageCache pageImageCache ) {
        super.setPageImageCache( pageImageCache );
        originalData.setPageImageCache( pageImageCache );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setModel( ResultModel model ) {
        super.setModel( model );
        originalData.setModel( model );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CollapsedPage getPage( int index, boolean left ) {
        ResultPage page = super.getPage( index, left );
        // A page that is not yet wrapped is wrapped through addPage, and the stored wrapper is
        // returned.
        if (page == null || page instanceof CollapsedPage) {
            return (CollapsedPage) page;
        }
        addPage( page, left );
        return (CollapsedPage) super.getPage( index, left );
    }
}

package com.inet.pdfc.filter.headerfooter;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.comparator.ElementComparatorFactory;
import com.inet.pdfc.generator.comparator.IElementComparator;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.filter.SortFilterBase;
import com.inet.pdfc.generator.filter.headerfooter.ISingleDocumentHFDetector;
import com.inet.pdfc.generator.message.BasicHighlightDataImpl;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.plugin.ProfileHighlighter;
import com.inet.pdfc.results.ResultModelData;
import com.inet.pdfc.results.ResultPage;
import com.inet.pdfc.util.LocationUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * This is a filter that sort the elements for a page. It detect repeating header and footer.
 */
@InternalApi
public class HeaderFooterFilter extends SortFilterBase implements ProfileHighlighter
{
    /**
     * The name of the filter used in the profile.
     */
    public static final String FILTER_NAME = "HEADERFOOTER";

    /**
     * The minimum autodetect pages before the filter run. But only it the header and footer is auto calculated. If
     * static values are defined then the filter can run from the start.
     */
    public static final int MIN_PAGES_BEFORE_RUN = 15;

    /**
     * Used for {@link #firstFooterY} / {@link #secondFooterY} if it was impossible to calculate the footer position.
     */
    public static final int INVALID = -1;

    /**
     * Used for {@link #firstFooterY} / {@link #secondFooterY} if the footer start of the detector is used.
     */
    public static final int INHERIT_FOOTER = -2;

    private int fixedHeaderSize;

    private int fixedFooterSize;

    /**
     * Calculated offset of the footers for both documents. May be {@link #INVALID} or {@link #INHERIT_FOOTER} as well,
     * see the constants for details. A normal value describes the y-offset of the first footer elements.
     * <p>
     * Usually this is calculated by page zero and only used for the first page.
     */
    private double firstFooterY = INVALID;

    private double secondFooterY = INVALID;

    private ISingleDocumentHFDetector firstDetector;

    private ISingleDocumentHFDetector secondDetector;

    private IElementComparator comparator;

    // cached page sizes for both documents as provided in analyze().
    private List<Dimension> firstPageSizes = new ArrayList<>();

    private List<Dimension> secondPageSizes = new ArrayList<>();

    /**
     * Holds the page-zero elements of whichever document is analyzed first, until the other one
     * arrives. Guarded by this.
     */
    private List<DrawableElement> pendingPageZero;
    // page size belonging to pendingPageZero. Guarded by this.
    private Dimension pendingPageZeroSize;
    private boolean pageZeroDone = false;

    // set to true as soon as runDetector() was called the first time for a specific document
    private boolean firstDetectorRun = false;
    private boolean secondDetectorRun = false;

    private HeaderFooterHighlights highlightProvider;

    // highlights are only updated if the filter is activated in the profile
    private boolean filterEnabled = false;

    /**
     * Constructor
     */
    public HeaderFooterFilter()
    {
        super( FILTER_NAME );
        highlightProvider = new HeaderFooterHighlights( getExtensionName() );
    }

    @Override
    public HeaderFooterFilter setProfile( IProfile profile )
    {
        // Enabled when the filter list contains the extension name, matched case-insensitively as
        // a substring.
        filterEnabled = profile.getString( PDFCProperty.FILTERS ).toLowerCase().contains( getExtensionName().toLowerCase() );
        fixedHeaderSize = profile.getInt( PDFCProperty.FIXED_HEADER_SIZE );
        fixedFooterSize = profile.getInt( PDFCProperty.FIXED_FOOTER_SIZE );
        // A negative fixed footer size means auto-detection. The offsets then stay INVALID until
        // the two page zeros have been compared.
        firstFooterY = fixedFooterSize >= 0 ? fixedFooterSize : INVALID;
        secondFooterY = firstFooterY;
        comparator = ElementComparatorFactory.createComparator( profile );

        // The detectors must be created after the fixed sizes are read, because
        // getLookAheadWindowSize depends on them.
        firstDetector = new HeaderFooterDetector( fixedHeaderSize, fixedFooterSize, getLookAheadWindowSize(), comparator );
        secondDetector = new HeaderFooterDetector( fixedHeaderSize, fixedFooterSize, getLookAheadWindowSize(), comparator );
        return this;
    }

    @Override
    public void reInit(IProfile iProfile) {
        // Only the comparator is re-initialised; the fixed sizes and the detectors keep their
        // state.
        comparator.init(iProfile);
    }

    @Override
    public void setTotalPages( int totalPages, boolean firstDocument )
    {
        ISingleDocumentHFDetector detector = firstDocument ? firstDetector : secondDetector;
        detector.setPageCount( totalPages );
    }

    @Override
    public void analyze( int pageNo, Dimension pageSize, List<DrawableElement> elements, boolean firstDocument )
    {
        ISingleDocumentHFDetector detector = firstDocument ? firstDetector : secondDetector;
        if (pageNo == 0) {
            synchronized (this) {
                if (pendingPageZero == null) {
                    pendingPageZero = elements;
                    pendingPageZeroSize = pageSize;
                } else {
                    if (fixedFooterSize < 0) {
                        // The second page zero to arrive is compared with the stored one.
                        // footers[0] belongs to the stored page's document and footers[1] to this
                        // call's document, so the indices swap depending on which side arrived
                        // last.
                        double[] footers = computeHeaderFooterOffsets(pendingPageZero, elements);
                        if (footers != null) {
                            firstFooterY = firstDocument ? footers[1] : footers[0];
                            secondFooterY = firstDocument ? footers[0] : footers[1];
                        }
                    } else {
                        // fixed footer size from the profile
                        firstFooterY = Math.max(0, (firstDocument ? pageSize : pendingPageZeroSize).height - fixedFooterSize);
                        secondFooterY = Math.max(0, (firstDocument ? pendingPageZeroSize : pageSize).height - fixedFooterSize);
                    }

                    // Clearing the stored page and setting pageZeroDone wakes the threads waiting
                    // in sortOrFilterPage.
                    pendingPageZero = null;
                    pageZeroDone = true;
                    this.notifyAll();
                }

            }
        }
        // cache the page size for the highlights
        if (firstDocument) {
            firstPageSizes.add(pageSize);
        } else {
            secondPageSizes.add(pageSize);
        }

        detector.analyze(pageNo, pageSize, elements );

        // once a header/footer detector has run and has enough pages, the highlights are updated
        if ((firstDetectorRun && firstDetector.hasEnoughPages()) || (secondDetectorRun && secondDetector.hasEnoughPages())) {
            highlightProvider.updateHighlights(this, firstDetectorRun && firstDetector.hasEnoughPages(), secondDetectorRun && secondDetector.hasEnoughPages());
        }
    }

    @Override
    public List<DrawableElement> sortOrFilterPage(int pageNo, List<DrawableElement> elements, boolean firstDocument, List<CompareDiffGroup> diffGroups )
    {
        // Double-checked wait of at most 15 seconds for page zero of the other document. After a
        // timeout or an interrupt, processing continues with whatever footer values are already
        // set.
        if (!pageZeroDone) {
            synchronized (this) {
                if (!pageZeroDone) {
                    try {
                        this.wait(1000 * 15);
                    } catch (InterruptedException ignored) {}
                }
            }
        }

        // only execute the header/footer detection once
        if(firstDocument && !firstDetectorRun) {
            synchronized (this) {
                if(firstDocument && !firstDetectorRun) {
                    firstDetector.runDetector();
                    firstDetectorRun = true;

                    // only update the highlights if there is something to show
                    if (firstDetector.hasEnoughPages() || firstFooterY != INVALID) {
                        highlightProvider.updateHighlights(this, true, false);
                    }
                }
            }
        }
        if(!firstDocument && !secondDetectorRun) {
            synchronized (this) {
                if(!firstDocument && !secondDetectorRun) {
                    secondDetector.runDetector();
                    secondDetectorRun = true;
                    if (secondDetector.hasEnoughPages() || secondFooterY != INVALID) {
                        highlightProvider.updateHighlights(this, false, true);
                    }
                }
            }
        }

        double pageFooterY = firstDocument ? firstFooterY : secondFooterY;
        ISingleDocumentHFDetector detector = firstDocument ? firstDetector : secondDetector;
        // Filtering applies once a fixed size is set, once the detector has seen enough pages, or
        // on page zero when a cross-document footer is known. Otherwise pages pass through
        // unchanged.
        if( fixedHeaderSize >= 0 || fixedFooterSize >= 0 || detector.hasEnoughPages() || (pageNo <= 0 && pageFooterY != INVALID) ) {
            // Page zero is cut only by the offset from comparing both documents. All later pages
            // go through this document's detector.
            if( pageNo == 0 ) {
                if(  pageFooterY != INVALID ) {
                    return filterElements( getFooterOffset( firstDocument ), elements );
                }
                return elements;
            }

            return detector.sortOrFilterPage( pageNo, elements );
        }
        return elements; // not enough pages yet
    }

    /**
     * Filter all element below a specific height.
     *
     * @param headerFooterY The y position of the footer in the page.
     * @param elements the elements to filter
     * @return the elements on the page.
     */
    private List<DrawableElement> filterElements( double headerFooterY, List<DrawableElement> elements )
    {
        // A negative offset (INVALID, or a negative footer start from the detector) leaves the
        // list unchanged.
        if( headerFooterY < 0 )
        {
            return elements;
        }
        List<DrawableElement> elementsNew = new ArrayList<>( elements.size() );
        for( DrawableElement element : elements )
        {
            if( element.getType().isStructuralType() )
            {
                // Structure elements are filtered recursively. A partly filtered element is
                // changed in place: its children are replaced and its bounds and position are
                // recomputed. An element left with no children is dropped.
                final StructureElement structureElement = (StructureElement)element;
                List<DrawableElement> children = filterElements( headerFooterY, structureElement.getChildren() );
                if( children.size() > 0 )
                {
                    Rectangle2D joinedBounds;
                    if( children.size() != structureElement.getChildren().size() )
                    {
                        joinedBounds = LocationUtils.getJoinedBounds( children );
                        structureElement.getChildren().clear();
                        structureElement.getChildren().addAll( children );
                        structureElement.setBounds( joinedBounds );
                        structureElement.setX( joinedBounds.getX() );
                        structureElement.setY( joinedBounds.getY() );
                    }
                    elementsNew.add( element );
                }
            }
            else
            {
                // non structural elements
                double y = element.getY();
                // bigger than header
                if( y < headerFooterY && ( fixedHeaderSize <= 0 || y >= fixedHeaderSize ) )
                {
                    elementsNew.add( element );
                }
            }
        }
        return elementsNew;
    }

    /**
     * Compute the footer offsets for both documents by comparing page 0 from both documents.
     *
     * @param elementsPageA The elements of page 0 of the document analyzed first
     * @param elementsPageB The elements of page 0 of the document analyzed second
     * @return [0]: offset for the document of elementsPageA, [1]: offset for the document of elementsPageB,
     *         {@link #INHERIT_FOOTER} for both if no differing element was found, or {@code null} if the detection has failed
     */
    private double[] computeHeaderFooterOffsets( List<DrawableElement> elementsPageA, List<DrawableElement> elementsPageB )
    {
        // Both lists are aligned at their tails. With 10 and 8 elements, offA = 2 and offB = 0, so
        // A[9] is paired with B[7] and the walk runs backwards from there.
        int min = Math.min(elementsPageA.size(), elementsPageB.size());
        int offA = elementsPageA.size() - min;
        int offB = elementsPageB.size() - min;

        boolean atLeastOne = false;
        for (int i = min - 1; i >= 0; i--) {
            DrawableElement a = elementsPageA.get(i + offA);
            DrawableElement b = elementsPageB.get(i + offB);
            // Positions may differ by up to 1 unit. Rotated text always counts as a difference, so
            // it can never become part of a common footer.
            if (Math.abs(a.getY() - b.getY()) > 1
                    || Math.abs(a.getX() - b.getX()) > 1
                    || !comparator.isEqual(a, b)
                    || getTextRotation( a )!=0.0
                    || getTextRotation( b )!=0.0
            ) {
                // The boundary is the first differing element seen from the end, plus 0.01. That
                // element then still passes the y < footer test and is kept. For example, a.y =
                // 700 gives 700.01. If the very last elements already differ, there is no common
                // footer and null is returned.
                return atLeastOne ? new double[]{a.getY() + 0.01, b.getY() + 0.01} : null;
            }
            atLeastOne = true;
        }
        // Every paired element matched, which includes two empty pages. Each document then takes
        // its footer start from its own detector.
        return new double[]{INHERIT_FOOTER, INHERIT_FOOTER};
    }

    private double getTextRotation( DrawableElement element )
    {
        // Only text types are treated as carrying rotation; every other type counts as unrotated.
        switch( element.getType() )
        {
            case TextWord:
            case TextLine:
            case Paragraph:
            case Text:
                return element.getRotation();
        }
        return 0.0;
    }

    /**
     * Return the offset of the footer in the page or {@code -1} if it was not found.
     *
     * @param firstDocument
     *            if the first document should be processed
     * @return the offset of the footer
     */
    private double getFooterOffset( boolean firstDocument )
    {
        double offset = firstDocument ? firstFooterY : secondFooterY;
        if( offset >= 0 ) // return the offset if it is valid
        {
            return firstDocument ? firstFooterY : secondFooterY;
        }
        // INHERIT_FOOTER is resolved here, so callers only see a real offset, the detector's
        // footer start, or INVALID.
        if( offset == INHERIT_FOOTER ) // take the footer start from the detector of this document
        {
            ISingleDocumentHFDetector detector = firstDocument ? firstDetector : secondDetector;
            return detector.getFooterStart();
        }
        return INVALID; // the footer was not detected.
    }

    /**
     * Return the end of a header in the page or {@code -1} if there is no header.
     *
     * @param firstDocument
     *            if the first document should be processed
     * @return the header end offset
     */
    private int getHeaderEnd2( boolean firstDocument )
    {
        ISingleDocumentHFDetector detector = firstDocument ? firstDetector : secondDetector;
        return detector.getHeaderEnd();
    }

    /**
     * Return the larger of the detected footer start and header end.
     *
     * @param firstDocument
     *            if the first document should be processed
     * @return the maximum of footer start and header end
     */
    private int getContentStart( boolean firstDocument )
    {
        // This maximum is what the highlights use as the footer offset for pages after page zero.
        int headerEnd = getHeaderEnd2( firstDocument );
        ISingleDocumentHFDetector detector = firstDocument ? firstDetector : secondDetector;
        return Math.max( detector.getFooterStart(), headerEnd );
    }

    @Override
    public HeaderFooterHighlights getHighlightProvider()
    {
        return highlightProvider;
    }

    /**
     * Return the size of the analyze looks ahead window size: 5 pages if fixed header and footer sizes are set, else
     * {@link #MIN_PAGES_BEFORE_RUN}.
     *
     * @return the size of the analyze looks ahead window size.
     */
    public int getLookAheadWindowSize()
    {
        // A look-ahead of 5 pages is used only when both a fixed header and a fixed footer are set
        // (both >= 0).
        return fixedHeaderSize >= 0 && fixedFooterSize >= 0 ? 5 : MIN_PAGES_BEFORE_RUN;
    }

    @Override
    public HighlightData getPageHighlight( IProfile profile, Object resultData )
    {
        boolean filtersContainsKey = profile.getString( PDFCProperty.FILTERS ).toLowerCase().contains(
                getFilterKey().toLowerCase() );
        int headerSize = profile.getInt( PDFCProperty.FIXED_HEADER_SIZE );
        int footerSize = profile.getInt( PDFCProperty.FIXED_FOOTER_SIZE );
        return new PageHighlightData( getExtensionName(), footerSize, headerSize, resultData, filtersContainsKey );
    }

    @Override
    public String getFilterKey()
    {
        return getExtensionName();
    }

    private static class PageHighlightData extends BasicHighlightDataImpl
    {

        private final int footerSize;

        private final int headerSize;

        private final Object resultData;

        private final boolean showHighlights;

        private PageHighlightData( String extensionName, int footerSize, int headerSize, Object resultData, boolean showHighlights )
        {
            super( extensionName );
            this.footerSize = footerSize;
            this.headerSize = headerSize;
            this.resultData = resultData;
            this.showHighlights = showHighlights;
        }

        @Override
        public List<Highlight> getPageHighlights( int pageno, boolean firstDocument )
        {
            // resultData must be a ResultModelData.
            ResultPage resultPage = ( (ResultModelData)resultData ).getPage( pageno, firstDocument );
            List<Highlight> result = new ArrayList<>();
            // -1 means the profile sets no fixed header or footer.
            if( headerSize != -1 )
            {
                result.add( new Highlight( 0, 0, resultPage.getSize().width, headerSize, "Custom Header", Highlight.Appearance.FILLED_RECTANGLE, Color.RED ) );
            }
            if( footerSize != -1 )
            {
                // The rectangle spans from height - footerSize to the bottom. A height of 842 with
                // a footer of 50 gives y = 792 and a height of 50.
                result.add( new Highlight( 0, resultPage.getSize().height - footerSize, resultPage.getSize().width, footerSize, "Custom Footer",
                        Highlight.Appearance.FILLED_RECTANGLE, Color.RED ) );
            }
            // The rectangles are built even when hidden; only the returned list depends on the
            // filter being active in the profile.
            return showHighlights ? result : new ArrayList<Highlight>();
        }

    }

    /**
     * {@link HighlightData} provider for the highlights of this filter.
     */
    public static class HeaderFooterHighlights extends BasicHighlightDataImpl
    {

        /**
         * Constructor
         *
         * @param extensionName the name of this extension
         */
        public HeaderFooterHighlights( String extensionName )
        {
            super( extensionName );
        }

        /**
         * Recompute highlights if new data is available.
         *
         * @param headerFooterFilter the filter to get the header/footer info from
         * @param updateFirstDocument if the header/footer detectors on left side have run and should be reflected by visualization
         * @param updateSecondDocument if the header/footer detectors on right side have run and should be reflected by visualization
         */
        private synchronized void updateHighlights(
                HeaderFooterFilter headerFooterFilter,
                boolean updateFirstDocument, boolean updateSecondDocument )
        {
            if (!headerFooterFilter.filterEnabled) return;

            if (updateFirstDocument) {
                // Highlights are built incrementally, starting after the pages already written.
                // Processing stops at the first page size not yet known.
                for( int i = getFirst().size(); i < headerFooterFilter.firstPageSizes.size(); i++ )
                {
                    Dimension pageSize = headerFooterFilter.firstPageSizes.get( i );
                    // no page size known at this position - don't add highlight data yet
                    if (pageSize == null)
                    {
                        break;
                    }

                    // Page zero of the other side is rebuilt from the now known page-zero footer,
                    // with no header rectangle.
                    if (i == 0 && getSecond().size() > 0) {
                        // update non-updated second doc
                        getSecond().put(0, buildHighlights(headerFooterFilter.secondPageSizes.get(i), -1, headerFooterFilter.getFooterOffset(false)));
                    }

                    // can't display any highlights before the detector has enough pages
                    if( !headerFooterFilter.firstDetector.hasEnoughPages() ) return;

                    // Page zero gets no header and uses the cross-document footer. Later pages use
                    // the detector's values.
                    int headerEnd = i == 0 ? -1 : headerFooterFilter.getHeaderEnd2( true );
                    double footerSize = (i==0) ? headerFooterFilter.getFooterOffset( true ) : headerFooterFilter.getContentStart( true );
                    getFirst().put( i, buildHighlights(pageSize, headerEnd, footerSize) );
                }
            }

            // recompute highlights for right side
            if( headerFooterFilter.secondPageSizes != null) {
                int writtenPages = getSecond().size();
                if( updateSecondDocument ) {
                    for( int i = writtenPages; i < headerFooterFilter.secondPageSizes.size(); i++ )
                    {
                        if (i == 0 && getFirst().size() > 0) {
                            // update non-updated first doc
                            getFirst().put(0, buildHighlights(headerFooterFilter.firstPageSizes.get(i), -1, headerFooterFilter.getFooterOffset(true)));
                        }

                        // can't display any highlights before the detector has enough pages
                        if( !headerFooterFilter.secondDetector.hasEnoughPages() ) return;

                        Dimension pageSize = headerFooterFilter.secondPageSizes.get( i );
                        // no page size known at this position - don't add highlight data yet
                        if( pageSize == null)
                        {
                            break;
                        }

                        int headerEnd = i == 0 ? -1 : headerFooterFilter.getHeaderEnd2( false );
                        double footerSize = (i==0) ? headerFooterFilter.getFooterOffset( false ) : headerFooterFilter.getContentStart( false );
                        getSecond().put( i, buildHighlights(pageSize, headerEnd, footerSize) );
                    }
                }
            }
        }

        /**
         * Builds the rectangles representing header/footer for a given page size and header/footer heights
         *
         * @param pageSize      the page size as given by the detector
         * @param headerHeight  the header height as given by the detector, or -1
         * @param footerOffset  the footer offset as given by the detector, or -1
         * @return highlight data for the UI usage
         */
        private static List<Highlight> buildHighlights(Dimension pageSize, int headerHeight, double footerOffset)
        {
            List<Highlight> result = new ArrayList<>();
            // A value of -1 means the area is absent. The footer rectangle runs from the truncated
            // offset to the page bottom, so 700.01 becomes 700.
            if (headerHeight != -1) {
                // fill header rectangle
                result.add(new Highlight( 0, 0, pageSize.width, headerHeight, "Header", Highlight.Appearance.FILLED_RECTANGLE, Color.GRAY ) );
            }
            if (footerOffset != -1) {
                // fill footer rectangle
                result.add(new Highlight( 0, (int) footerOffset, pageSize.width, pageSize.height - (int) footerOffset, "Footer", Highlight.Appearance.FILLED_RECTANGLE, Color.GRAY ) );
            }
            // An empty list is returned as null.
            return result.isEmpty() ? null : result; // return null if no highlights in this page
        }
    }
}

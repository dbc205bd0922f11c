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
 * Sorts out the content that belongs to the header or to the footer of a page. Headers and footers are detected
 * separately for each of the two documents, either from the fixed header and footer sizes of the profile or
 * dynamically by a detector.
 *
 * <p>
 * The first page is cropped by the positions found when comparing the first pages of both documents, all further
 * pages are filtered by the detector of the respective document.
 *
 * @see HeaderFooterDetector The detector class.
 */
@InternalApi
public class HeaderFooterFilter extends SortFilterBase implements ProfileHighlighter
{
    public static final String FILTER_NAME = "HEADERFOOTER";

    public static final int MIN_PAGES_BEFORE_RUN = 15;

    /**
     * Header/footer settings that are not known
     */
    public static final int INVALID = -1;

    /**
     * The footer start is taken from the detector
     */
    public static final int INHERIT_FOOTER = -2;

    /**
     * Fixed header/footer size
     */
    private int headerSize, footerSize;

    /**
     * Cutoffs found on page 0: headerCutoff holds the first document's and footerCutoff the
     * second's, as getCutoff reads them. Each is a y coordinate (0 or more), INVALID, or
     * INHERIT_FOOTER.
     */
    private int headerCutoff = INVALID, footerCutoff = INVALID;

    /**
     * Header/footer detectors
     */
    private ISingleDocumentHFDetector firstDetector, secondDetector;

    private IElementComparator elementComparator;

    private List<Dimension> firstSizes = new ArrayList<>(), secondSizes = new ArrayList<>();
    // elements of page 0 of the document that arrived first, until page 0 of the other document is analyzed
    private List<DrawableElement> pendingElements;
    private boolean pageZeroAnalyzed = false;

    /**
     * Flags at which point detectors are run
     */
    private boolean firstDetectorRun = false, secondDetectorRun = false;

    private HeaderFooterHighlights highlightProvider;

    private boolean enabled = false;
    // was activated in the profile;

    /**
     * Creates a new filter with a default name
     */
    public HeaderFooterFilter()
    {
        super( HeaderFooterFilter.FILTER_NAME );
        this.highlightProvider = new HeaderFooterHighlights( getExtensionName() );

    }

    @Override
    public HeaderFooterFilter setProfile( IProfile profile )
    {
        // Case-insensitive substring test on the filter list, so any entry containing this name
        // enables highlights.
        enabled = profile.getString( PDFCProperty.FILTERS ).toLowerCase().contains( getExtensionName().toLowerCase() );

        headerSize = profile.getInt( PDFCProperty.FIXED_HEADER_SIZE );
        footerSize = profile.getInt( PDFCProperty.FIXED_FOOTER_SIZE );

        // A non-negative fixed footer size seeds both cutoffs. Otherwise both stay INVALID until
        // page 0 is compared.
        this.headerCutoff = footerSize >= 0 ? footerSize : INVALID;
        this.footerCutoff = headerCutoff;

        this.elementComparator = ElementComparatorFactory.createComparator( profile );

        // getLookAheadWindowSize reads headerSize and footerSize, so they must be assigned before
        // the detectors are created.
        firstDetector = new HeaderFooterDetector( headerSize,
                footerSize, getLookAheadWindowSize(), elementComparator );
        secondDetector = new HeaderFooterDetector( headerSize,
                footerSize, getLookAheadWindowSize(), elementComparator );
        return this;
    }

    /**
     * Only the comparator is re-initialized. Sizes, cutoffs and detectors keep their values.
     */
    public void reInit( IProfile profile )
    {
        elementComparator.init( profile );
    }

    /**
     * Sets the page count of one of the documents
     *
     * @param total the count
     * @param firstDocument if the first document count should be set (or the second)
     */
    public void setTotalPages( int total, boolean firstDocument )
    {
        (firstDocument ? firstDetector : secondDetector).setPageCount( total );
    }

    public void analyze( int index, Dimension size, List<DrawableElement> elements, boolean firstDocument )
    {
        ISingleDocumentHFDetector detector = firstDocument ? firstDetector : secondDetector;
        // Page-0 handshake: the thread whose document delivers page 0 first only stores its
        // elements; the thread that arrives second computes both cutoffs and wakes threads waiting
        // in sortOrFilterPage.
        if( index == 0 )
        {
            synchronized( this )
            {
                // The stored list is the caller's own reference, so its contents must stay
                // unchanged until the other page 0 arrives.
                if( pendingElements == null )
                {
                    // store elements from page 0 until page 0 of the other document arrives
                    pendingElements = elements;
                }
                else
                {
                    if( footerSize < 0 )
                    {
                        // pendingElements belongs to the other document, so dyn[0] is the other
                        // document's offset and dyn[1] this document's. The assignments below sort
                        // them back into first/second order.
                        int[] dyn = findBoundaryOffsets( pendingElements, elements );
                        if( dyn != null )
                        {
                            headerCutoff = firstDocument ? dyn[1] : dyn[0];
                            footerCutoff = firstDocument ? dyn[0] : dyn[1];
                        }
                    }
                    else
                    {
                        // With a fixed footer, page 0 is cut at page height minus footer size,
                        // clamped to 0. Example: height 842, footerSize 50 gives 792.
                        headerCutoff = Math.max( 0, size.height - footerSize );
                        footerCutoff = Math.max( 0, size.height - footerSize );
                    }
                    pendingElements = null;
                    pageZeroAnalyzed = true;
                    this.notifyAll();
                }
            }
        }
        if( firstDocument )
        {
            // updateHighlights reads these lists by page index.
            firstSizes.add( size );
        }
        else
        {
            secondSizes.add( size );
        }
        // in case detection was run before this page arrived
        detector.analyze( index, size, elements );

        // update the highlights of the documents whose detector has already run
        if( (firstDetectorRun && firstDetector.hasEnoughPages()) || (secondDetectorRun && secondDetector.hasEnoughPages()) )
        {
            highlightProvider.updateHighlights( this, firstDetectorRun && firstDetector.hasEnoughPages(),
                    secondDetectorRun && secondDetector.hasEnoughPages() );
        }
    }

    public List<DrawableElement> sortOrFilterPage( int index, List<DrawableElement> elements,
            boolean firstDocument, List<CompareDiffGroup> unions )
    {
        // wait for the detector to run/finish running as needed
        if( !pageZeroAnalyzed )
        {
            synchronized( this )
            {
                if( !pageZeroAnalyzed )
                {
                    try
                    {
                        // Waits at most 15 seconds for the other document's page 0. After a
                        // timeout or interrupt, processing continues with whatever cutoffs are
                        // set, possibly still INVALID.
                        this.wait( 15 * 1000 );

                    }
                    catch( InterruptedException e )
                    {
                        // resume processing the document anyway
                    }
                }
            }
        }

        // run the detector of each document once, when its first page is requested
        if( firstDocument && !firstDetectorRun )
        {
            synchronized( this )
            {
                // The flag is re-checked under the lock so each detector runs exactly once, on the
                // first page requested for its document. Pages analyzed before that point are
                // included in the run.
                if( firstDocument && !firstDetectorRun )
                {
                    firstDetector.runDetector();
                    firstDetectorRun = true;
                    if( firstDetector.hasEnoughPages() || headerCutoff != INVALID )
                    {
                        highlightProvider.updateHighlights( this, true, false );
                    }
                }
            }
        }
        if( !firstDocument && !secondDetectorRun )
        {
            synchronized( this )
            {
                if( !firstDocument && !secondDetectorRun )
                {
                    secondDetector.runDetector();
                    secondDetectorRun = true;
                    if( secondDetector.hasEnoughPages() || footerCutoff != INVALID )
                    {
                        highlightProvider.updateHighlights( this, false, true );
                    }
                }
            }
        }

        // depending on the detection outcome, if no analysis made, or if it failed to find header/footer, or
        // there is not enough pages in document, a document is left as is.
        int cutoff = firstDocument ? headerCutoff : footerCutoff;
        ISingleDocumentHFDetector detector = firstDocument ? firstDetector : secondDetector;
        // Filtering applies when any fixed size is set, when the detector saw enough pages, or on
        // page 0 when a cutoff is known. Otherwise the page is returned unchanged.
        if( (headerSize >= 0 || footerSize >= 0) || detector.hasEnoughPages() ||
                (index <= 0 && cutoff != INVALID) )
        {
            if( index == 0 )
            {
                // instead of detection results, just crop the page as the errors are decided from fixed positions
                return cutoff != INVALID ? cropElements( getCutoff( firstDocument ), elements ) : elements;
            }
            else
            {
                return detector.sortOrFilterPage( index, elements );
            }
        }
        return elements;
    }

    /**
     * Crops elements according the points, recursively in the structural elements
     *
     * @param pageEnd the maximum page y coordinate
     * @param elements the elements to be filtered. Note that some structural elements may be modified (see implementation
     *                 comments for more details)
     * @return the cropped elements
     */
    private List<DrawableElement> cropElements( int pageEnd, List<DrawableElement> elements )
    {
        // A negative end means no cutoff, so nothing is removed.
        if( pageEnd < 0 )
        {
            return elements;
        }
        List<DrawableElement> cropped = new ArrayList<DrawableElement>( elements.size() );
        // traverse the structural elements tree structure
        for( DrawableElement el : elements )
        {
            if( el.getType().isStructuralType() )
            {
                StructureElement group = (StructureElement)el;
                // Groups are cropped recursively. A group left with no children is dropped
                // entirely.
                List<DrawableElement> croppedChildren = cropElements( pageEnd, group.getChildren() );
                if( croppedChildren.size() > 0 )
                {
                    // the group is modified in place to hold only the kept children and their joined bounds
                    if( croppedChildren.size() != group.getChildren().size() )
                    {
                        Rectangle2D newBounds = LocationUtils.getJoinedBounds( croppedChildren );
                        group.getChildren().clear();
                        group.getChildren().addAll( croppedChildren );
                        group.setBounds( newBounds );
                        group.setX( newBounds.getX() );
                        group.setY( newBounds.getY() );
                    }
                    cropped.add( el );
                }
            }
            else
            {
                double y = el.getY();
                // only elements inside horizontal divisors are left
                // elements above a positive fixed header size are dropped as well
                if( y < pageEnd && (headerSize <= 0 || y >= headerSize) )
                {
                    cropped.add( el );
                }
            }
        }
        return cropped;
    }

    /**
     * Compares the first pages of both documents from the page end up, and finds the first element that does not
     * match. Because we only check the first page, it's pretty much safe to stop as soon as we don't match.
     */
    private int[] findBoundaryOffsets( List<DrawableElement> f, List<DrawableElement> s )
    {
        // Both lists are aligned at their tails. Example: sizes 10 and 8 give len 8, fo 2, so 0,
        // and f[9] is compared with s[7] first.
        final int len = Math.min( f.size(), s.size() );
        int fo = f.size() - len;
        int so = s.size() - len;
        boolean contentFit = false;
        for( int i = len - 1; i >= 0; i-- )
        {
            // check shared footer features: position, content, rotation
            DrawableElement fel = f.get( i + fo );
            DrawableElement sel = s.get( i + so );
            // A pair matches when positions differ by at most 1 on each axis, the comparator
            // reports them equal, and neither is rotated text.
            if( Math.abs( fel.getY() - sel.getY() ) <= 1 && Math.abs( fel.getX() - sel.getX() ) <= 1 &&
                    elementComparator.isEqual( fel, sel ) && getTextRotation( fel ) == 0 &&
                    getTextRotation( sel ) == 0 )
            {
                contentFit = true;
            }
            else if( contentFit )
            {
                // make it start a little below the element that doesn't match
                return new int[]{
                        (int)Math.ceil( fel.getY() + 0.01 ),
                        (int)Math.ceil( sel.getY() + 0.01 ) };
            }
            else
            {
                // first element that does not fit
                return null;
            }
        }
        // reached the screen end without a need to cut anything
        return new int[]{ INHERIT_FOOTER, INHERIT_FOOTER };
    }

    private double getTextRotation( DrawableElement el )
    {
        switch( el.getType() )
        {
            case Text :
            case TextLine :
            case TextWord :
            case Paragraph :
                // rotated text is not treated as a part of header or footer
                return el.getRotation();
            // Non-text elements always count as unrotated.
            default :
                return 0;
        }
    }

    private int getCutoff( boolean firstDoc )
    {
        int cutoff = firstDoc ? headerCutoff : footerCutoff;
        // Only a non-negative cutoff is a real coordinate. INHERIT_FOOTER defers to the detector,
        // and anything else maps to INVALID.
        if( cutoff >= 0 )
        {
            return firstDoc ? headerCutoff : footerCutoff;
        }
        if( cutoff == INHERIT_FOOTER )
        {
            return (firstDoc ? firstDetector : secondDetector).getFooterStart();
        }
        return INVALID;
    }

    /**
     * Returns the header end y coordinate
     *
     * @param firstDoc {@code true} for first document, {@code false} for second
     */
    private int getDetectorHeaderEnd( boolean firstDoc )
    {
        ISingleDocumentHFDetector detector = firstDoc ? firstDetector : secondDetector;
        return detector.getHeaderEnd();
    }

    /**
     * Returns the footer start y coordinate, never above the header end
     *
     * @param firstDoc {@code true} for first document, {@code false} for second
     */
    private int getContentStart( boolean firstDoc )
    {
        int headerEnd = getDetectorHeaderEnd( firstDoc );
        // Example: header end 80 and footer start 60 give 80, so the footer never starts above the
        // header.
        return Math.max( (firstDoc ? firstDetector : secondDetector).getFooterStart(), headerEnd );
    }

    /**
     * @return the highlight provider
     */
    @Override
    public HeaderFooterHighlights getHighlightProvider()
    {
        return highlightProvider;
    }

    /**
     * Dynamic detection of headers/footers needs more elementes ahead to give better results.
     *
     * @return the amount of elements that should be processed by the detector ahead
     */
    public int getLookAheadWindowSize()
    {
        if( headerSize >= 0 && footerSize >= 0 )
        {
            // all information about header/footer is known, nothing is recomputed
            return 5;
        }
        else
        {
            return 15;
        }
    }

    /**
     * Reads the profile directly and leaves this instance's fields alone, so it works on an
     * instance whose setProfile was never called.
     */
    public HighlightData getPageHighlight( IProfile profile, Object result )
    {
        boolean enabled = profile.getString( PDFCProperty.FILTERS ).toLowerCase().contains(
                getFilterKey().toLowerCase() );
        int headerSize = profile.getInt( PDFCProperty.FIXED_HEADER_SIZE );
        int footerSize = profile.getInt( PDFCProperty.FIXED_FOOTER_SIZE );
        return new CustomHighlightData( getExtensionName(), footerSize, headerSize, result, enabled );
    }

    public String getFilterKey()
    {
        return getExtensionName();
    }


    private static class CustomHighlightData extends BasicHighlightDataImpl
    {

        private final int footerHeight;

        private final int headerHeight;

        private final Object result;

        private final boolean showHighlights;


        private CustomHighlightData( String name, int footerHeight, int headerHeight, Object result,
                boolean showHighlights )
        {
            super( name );
            this.footerHeight = footerHeight;
            this.headerHeight = headerHeight;
            this.result = result;
            this.showHighlights = showHighlights;
        }

        public List<Highlight> getPageHighlights( int printPosition, boolean firstDocument )
        {
            ResultPage page = ((ResultModelData)this.result).getPage( printPosition, firstDocument );
            List<Highlight> highlights = new ArrayList<>();
            // A size equal to INVALID produces no rectangle. When highlights are disabled, an
            // empty list is returned rather than null.
            if( headerHeight != INVALID )
            {
                highlights.add( new Highlight( 0, 0, page.getSize().width, headerHeight, "Custom Header",
                        Highlight.Appearance.FILLED_RECTANGLE, Color.RED ) );
            }
            if( footerHeight != INVALID )
            {
                highlights.add( new Highlight( 0, page.getSize().height - footerHeight, page.getSize().width,
                        footerHeight, "Custom Footer", Highlight.Appearance.FILLED_RECTANGLE, Color.RED ) );
            }
            return showHighlights ? highlights : new ArrayList<Highlight>();
        }
    }

    public static class HeaderFooterHighlights extends BasicHighlightDataImpl
    {

        public HeaderFooterHighlights( String name )
        {
            super( name );
        }

        /**
         * Updates the internal maps of page highlights on the next detector run
         */
        private synchronized void updateHighlights( HeaderFooterFilter fooFilter, boolean first, boolean second )
        {
            if( !fooFilter.enabled )
            {
                return;
            }
            if( first )
            {
                // Starts at the number of pages that already have highlights, so only newly
                // arrived pages are built. A null size stops the loop.
                int pages = this.getFirst().size();
                for( int i = pages; i < fooFilter.firstSizes.size(); i++ )
                {
                    Dimension pageSize = fooFilter.firstSizes.get( i );
                    if( pageSize == null )
                    {
                        break;
                    }
                    // update header highlights left for the second document
                    if( i == 0 )
                    {
                        int fHeaderStart = -1;
                        // Page 0 of the other document is rebuilt only if it already has an entry,
                        // using its page-0 cutoff as footer start and no header.
                        if( getSecond().size() > 0 ) // prevent unnecessary re-creation of highlights
                        {
                            getSecond().put( 0,
                                    buildHighlights( fooFilter.secondSizes.get( i ), fHeaderStart,
                                            fooFilter.getCutoff( false ) ) );
                        }
                    }
                    // Stops before building detector-based highlights until the detector has
                    // enough pages.
                    if( !fooFilter.firstDetector.hasEnoughPages() )
                    {
                        // if this is happened during 0th page,
                        // highlights meant for detections will not disappear
                        return;
                    }

                    // Page 0 has no header highlight, and its footer comes from the page-0 cutoff
                    // rather than the detector.
                    int headerStart = i == 0 ? -1 : fooFilter.getDetectorHeaderEnd( true );
                    int footerStart = i == 0 ? fooFilter.getCutoff( true ) : fooFilter.getContentStart( true );

                    // set the new highlights
                    getFirst().put( i, buildHighlights( pageSize, headerStart, footerStart ) );
                }
            }
            if( fooFilter.secondSizes != null )
            {
                // update highlights of the second document
                int k = getSecond().size();
                if( second )
                {
                    for( int i = k; i < fooFilter.secondSizes.size(); i++ )
                    {
                        if( i == 0 )
                        {
                            int sHeaderStart = -1;
                            if( getFirst().size() > 0 ) // prevent unnecessary re-creation of highlights
                            {
                                getFirst().put( 0,
                                        buildHighlights( fooFilter.firstSizes.get( i ), sHeaderStart,
                                                fooFilter.getCutoff( true ) ) );
                            }
                        }
                        if( !fooFilter.secondDetector.hasEnoughPages() )
                        {
                            return;
                        }
                        Dimension pageSize = fooFilter.secondSizes.get( i );
                        if( pageSize == null )
                        {
                            break;
                        }
                        int headerStart = i == 0 ? -1 : fooFilter.getDetectorHeaderEnd( false );
                        int footerStart = i == 0 ? fooFilter.getCutoff( false ) : fooFilter.getContentStart( false );

                        // set new highlights
                        getSecond().put( i, buildHighlights( pageSize, headerStart, footerStart ) );
                    }
                    // Returns after the second document, so it is never handled twice.
                    return;
                }
            }
        }

        private static List<Highlight> buildHighlights( Dimension pageSize, int headerStart, int footerStart )
        {
            List<Highlight> r = new ArrayList<>();
            // -1 means the band is omitted. Example: footerStart 792 on height 842 gives a band 50
            // high.
            if( headerStart != -1 )
            {
                r.add( new Highlight( 0, 0, pageSize.width, headerStart, "Header",
                        Highlight.Appearance.FILLED_RECTANGLE, Color.GRAY ) );
            }
            if( footerStart != -1 )
            {
                r.add( new Highlight( 0, footerStart, pageSize.width, pageSize.height - footerStart, "Footer",
                        Highlight.Appearance.FILLED_RECTANGLE, Color.GRAY ) );
            }
            // Returns null instead of an empty list when neither band applies.
            return r.isEmpty() ? null : r;
        }
    }
}

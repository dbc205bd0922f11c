package com.inet.pdfc.filter.headerfooter;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.comparator.FullElementComparator;
import com.inet.pdfc.generator.comparator.IElementComparator;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.filter.SortFilterBase;
import com.inet.pdfc.generator.filter.headerfooter.ISingleDocumentHFDetector;
import com.inet.pdfc.generator.message.BasicHighlightDataImpl;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.plugin.ProfileHighlighter;
import com.inet.pdfc.results.ResultModelData;
import com.inet.pdfc.results.ResultPage;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.pdfc.util.LocationUtils;
import com.inet.thread.SessionLocator;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link SortFilterBase} which removes headers and footers from pages.
 */
@InternalApi
public class HeaderFooterFilter extends SortFilterBase implements ProfileHighlighter
{

    public static final String FILTER_NAME = "HEADERFOOTER";

    /**
     * Minimum number of pages before the detector runs.
     */
    public static final int MIN_PAGES_BEFORE_RUN = 15;

    /**
     * Constant for an invalid footer
     */
    public static final int INVALID = -1;

    /**
     * Dynamic (unknown) footer line that will be set when analyzing pages.
     */
    public static final int INHERIT_FOOTER = -2;

    private int fixedHeaderSize;

    private int fixedFooterSize;

    private double firstFooterLine = INVALID;

    private double secondFooterLine = INVALID;

    private ISingleDocumentHFDetector firstDetector;

    private ISingleDocumentHFDetector secondDetector;

    private IElementComparator elementComparator;

    /**
     * Pending page elements for the 2-page footer detection
     */
    private List<DrawableElement> pendingPageElements;

    /**
     * Page size belonging to pendingPageElements
     */
    private Dimension pendingPageSize;

    /**
     * If true the first document analysis is done
     */
    private boolean firstReady = false;

    /**
     * If true the second document analysis is done
     */
    private boolean secondReady = false;

    /**
     * If the first document detector is called
     */
    private boolean firstDetectorRun = false;

    /**
     * If the second document detector is called
     */
    private boolean secondDetectorRun = false;

    private HeaderFooterDetectionResult detectionResult;

    private boolean filterActive = false;

    private final RecommendationState firstRecommendationState = new RecommendationState();

    private final RecommendationState secondRecommendationState = new RecommendationState();

    /**
     * Creates a new instance
     */
    public HeaderFooterFilter()
    {
        super( FILTER_NAME );
        detectionResult = new HeaderFooterDetectionResult( getExtensionName() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HeaderFooterFilter setProfile( IProfile profile )
    {
        // A case-insensitive substring test on the configured filter list; it only affects the
        // highlight results.
        filterActive = profile.getString( PDFCProperty.FILTERS ).toLowerCase().contains( getExtensionName().toLowerCase() );
        fixedHeaderSize = profile.getInt( PDFCProperty.FIXED_HEADER_SIZE );
        fixedFooterSize = profile.getInt( PDFCProperty.FIXED_FOOTER_SIZE );
        // A negative fixed footer means detection: the line stays INVALID until the page 0
        // exchange sets it.
        firstFooterLine = fixedFooterSize >= 0 ? fixedFooterSize : INVALID;
        secondFooterLine = firstFooterLine;

        elementComparator = new FullElementComparator( profile );
        // Each side gets its own detector because headers and footers are detected per document.
        firstDetector = new HeaderFooterDetector( fixedHeaderSize, fixedFooterSize, getLookAheadWindowSize(), elementComparator );
        secondDetector = new HeaderFooterDetector( fixedHeaderSize, fixedFooterSize, getLookAheadWindowSize(), elementComparator );
        resetRecommendations();
        return this;
    }

    /**
     * Detectors and footer lines are kept; only the comparator and the recommendation state are
     * refreshed.
     */
    public void reInit( IProfile profile )
    {
        elementComparator.init( profile );
        resetRecommendations();
    }

    public void setTotalPages( int totalCount, boolean base )
    {
        (base ? firstDetector : secondDetector).setPageCount( totalCount );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void analyze( int pageNumber, @Nonnull Dimension size, @Nonnull List<DrawableElement> pageModelData, boolean base )
    {
        super.analyze( pageNumber, size, pageModelData, base );
        ISingleDocumentHFDetector detector = base ? firstDetector : secondDetector;
        // Page 0 of both documents is exchanged here: whichever side arrives first parks its
        // elements in pendingPageElements, and the later side compares both first pages and wakes
        // any waiting sortOrFilterPage calls.
        if( pageNumber == 0 )
        {
            synchronized( this )
            {
                if( pendingPageElements == null )
                {
                    pendingPageElements = pageModelData;
                    pendingPageSize = size;
                    if( base )
                    {
                        firstReady = true;
                    }
                    else
                    {
                        secondReady = true;
                    }
                }
                else
                {
                    if( fixedFooterSize < 0 )
                    {
                        // The footer detection needs the first two pages to be able to compare both sites to determine the footer area of both
                        // documents.
                        double[] separatorLines = findSeparatorLines( pendingPageElements, pageModelData );
                        if( separatorLines != null )
                        {
                            // The pending elements belong to the other document, so the result is
                            // [pending side, current side]; when the current call is the base
                            // side, its line is index 1.
                            firstFooterLine = base ? separatorLines[1] : separatorLines[0];
                            secondFooterLine = base ? separatorLines[0] : separatorLines[1];
                        }
                    }
                    else
                    {
                        // With a fixed footer each line is measured from the bottom of its own
                        // first page, for example height 842 and footer 50 gives 792, clamped at 0
                        // for oversized footers.
                        firstFooterLine = Math.max( 0, (base ? size : pendingPageSize).height - fixedFooterSize );
                        secondFooterLine = Math.max( 0, (base ? pendingPageSize : size).height - fixedFooterSize );
                    }
                    pendingPageElements = null;
                    if( base )
                    {
                        firstReady = true;
                    }
                    else
                    {
                        secondReady = true;
                    }
                    this.notifyAll();
                }
            }
        }
        else
        {
            if( base )
            {
                firstReady = true;
            }
            else
            {
                secondReady = true;
            }
        }
        detector.analyze( pageNumber, size, pageModelData );
        analyzeProfileRecommendation( pageNumber, size, pageModelData, base );

        // Highlights are extended after each analyzed page, but only for sides whose detector has
        // run with enough pages.
        if( firstDetectorRun && firstDetector.hasEnoughPages() || secondDetectorRun && secondDetector.hasEnoughPages() )
        {
            detectionResult.update( this, firstDetectorRun && firstDetector.hasEnoughPages(),
                                    secondDetectorRun && secondDetector.hasEnoughPages() );
        }
    }

    /**
     * {@inheritDoc}
     */
    public List<DrawableElement> sortOrFilterPage( int pageNumber, @Nonnull List<DrawableElement> pageModelData, boolean base,
                                                   List<CompareDiffGroup> diffGroups )
    {

        // Filtering must not start before the page 0 exchange has set the footer lines; after 15
        // seconds, or on interrupt, it goes on with whatever line is set, possibly INVALID.
        if( !firstReady || !secondReady )
        {
            synchronized( this )
            {
                if( !firstReady || !secondReady )
                {
                    try
                    {
                        // Wait for the footer detection to finish.
                        // To prevent deadlock situations the wait times out
                        this.wait( 15000 );
                    }
                    catch( InterruptedException e )
                    {
                        // Not important
                    }
                }
            }
        }

        // Each detector runs once, on the first filter call for its side, so that it sees all
        // pages analyzed so far; the check is repeated inside the lock so two threads cannot both
        // run it.
        if( base && !firstDetectorRun )
        {
            synchronized( this )
            {
                if( base && !firstDetectorRun )
                {
                    // run the detector
                    firstDetector.runDetector();
                    firstDetectorRun = true;

                    if( firstDetector.hasEnoughPages() || firstFooterLine != INVALID )
                    {
                        // trigger the update of the first side when it is valid
                        detectionResult.update( this, true, false );
                    }
                }
            }
        }

        if( !base && !secondDetectorRun )
        {
            synchronized( this )
            {
                if( !base && !secondDetectorRun )
                {
                    // run the detector
                    secondDetector.runDetector();
                    secondDetectorRun = true;

                    if( secondDetector.hasEnoughPages() || secondFooterLine != INVALID )
                    {
                        // trigger the update
                        detectionResult.update( this, false, true );
                    }
                }
            }
        }

        double line = base ? firstFooterLine : secondFooterLine;
        ISingleDocumentHFDetector detector = base ? firstDetector : secondDetector;
        // Without fixed sizes and without enough pages for the detector, only page 0 can be
        // filtered, and only if the two first pages gave a footer line.
        if( fixedHeaderSize < 0 && fixedFooterSize < 0 && !detector.hasEnoughPages() && (pageNumber > 0 || line == INVALID) )
        {
            return pageModelData;
        }

        if( pageNumber == 0 )
        {
            // The page size of a document had only filtered if the footer had detected or the user configured a footer line
            boolean hasEnoughPages = base ? firstDetector.hasEnoughPages() : secondDetector.hasEnoughPages();
            // Page 0 is cut by the line from the two-document comparison, not by the detector,
            // because a first page often has its own layout.
            if( line == INVALID || (fixedFooterSize < 0 && fixedHeaderSize < 0 && !hasEnoughPages) )
            {
                return pageModelData;
            }
            return filterElementsByLine( getFooterLine( base ), pageModelData );
        }
        return detector.sortOrFilterPage( pageNumber, pageModelData );
    }

    /**
     * Prevents that structure elements are split apart. When some children are filter, also the root in parent elements is refreshed.
     *
     * @param footerLine the footer line
     * @param elements the list of elements to filter
     * @return the possible filtered list of elements
     */
    private @Nonnull List<DrawableElement> filterElementsByLine( double footerLine, @Nonnull List<DrawableElement> elements )
    {
        // A negative line, either INVALID or an unresolved INHERIT_FOOTER, disables filtering for
        // the page.
        if( footerLine < 0 )
        {
            //no footer filtering
            return elements;
        }

        List<DrawableElement> list = new ArrayList<>( elements.size() );
        for( DrawableElement element : elements )
        {
            // if the content is a structure, we check for children elements
            if( !element.getType().isStructuralType() || !(element instanceof StructureElement) || ((StructureElement)element).getChildren().isEmpty() )
            {
                // In this case, the element is either a structure (but with no children left) or a drawing element
                double y = element.getY();
                // Only the top edge is tested: elements starting above the footer line are kept,
                // and with a positive fixed header they must also start at or below it.
                if( y < footerLine && (fixedHeaderSize <= 0 || y >= fixedHeaderSize) )
                {
                    list.add( element );
                }
            }
            else
            { // In this case, the element is a structure with existing children
                List<DrawableElement> children = filterElementsByLine( footerLine, ((StructureElement)element).getChildren() );
                if( children.size() > 0 )
                {
                    // Parent bounds are rebuilt only when children were removed; a structure whose
                    // children were all removed is dropped entirely; the element is changed in
                    // place.
                    if( children.size() != ((StructureElement)element).getChildren().size() )
                    {
                        // Only in a parent structure should it be adjusted, so that it does not jump around when children are missing
                        Rectangle2D rect = LocationUtils.getJoinedBounds( children );
                        ((StructureElement)element).getChildren().clear();
                        ((StructureElement)element).getChildren().addAll( children );
                        ((StructureElement)element).setBounds( rect );
                        ((StructureElement)element).setX( rect.getX() );
                        ((StructureElement)element).setY( rect.getY() );
                    }
                    // Item is entered in the list for the case
                    // that a document has been completely processed by the filter
                    list.add( element );
                }
            }
        }
        return list;
    }

    public List<DrawableElement> analyzeProfileRecommendation( int pageNumber, @Nonnull Dimension pageSize,
                                                                        @Nonnull List<DrawableElement> pageModelData, boolean base )
    {
        getRecommendationState( base ).analyzePage( pageNumber, pageSize.getWidth(), pageSize.getHeight(), pageModelData );
        return pageModelData;
    }

    private RecommendationState getRecommendationState( boolean base )
    {
        return base ? firstRecommendationState : secondRecommendationState;
    }

    private void resetRecommendations()
    {
        firstRecommendationState.reset();
        secondRecommendationState.reset();
    }

    private static @Nullable String createSignature( @Nonnull DrawableElement element, double pageWidth, double pageHeight, double headerLimit,
                                                     double footerLimit )
    {
        Rectangle2D rect = element.getBounds();
        // Header elements must lie wholly inside the top band, while footer elements only need to
        // start inside the bottom band.
        boolean inHeader = rect.getMaxY() <= headerLimit;
        boolean inFooter = rect.getY() >= footerLimit;
        if( !inHeader && !inFooter )
        {
            return null;
        }

        ElementType type = element.getType();
        if( type == ElementType.Text || type == ElementType.TextWord )
        {
            String label = normalizeLabel( element.getLabel() );
            if( label.isBlank() )
            {
                return null;
            }
            // Position is quantized so that small shifts still give the same key, for example y 20
            // on a height of 842 gives round(23.75) = 24.
            return (inHeader ? "H" : "F") + "|T|" + quantize( rect.getY(), pageHeight, 1000 ) + "|"
                + quantize( rect.getCenterX(), pageWidth, 100 ) + "|" + label;
        }
        if( type == ElementType.LineHorizontal )
        {
            // Horizontal rules are keyed by position and by a width in twentieths of the page,
            // because they have no label.
            return (inHeader ? "H" : "F") + "|L|" + quantize( rect.getY(), pageHeight, 1000 ) + "|"
                + quantize( rect.getCenterX(), pageWidth, 100 ) + "|" + quantize( rect.getWidth(), pageWidth, 20 );
        }
        return null;
    }

    private static @Nonnull String normalizeLabel( String label )
    {
        if( label == null )
        {
            return "";
        }
        // Digits are collapsed to '#', so "Page 3" and "Page 4" produce the same signature.
        return label.toLowerCase().replaceAll( "\\d+", "#" ).replaceAll( "\\s+", " " ).trim();
    }

    private static int quantize( double value, double size, int factor )
    {
        if( size <= 0 )
        {
            return 0;
        }
        // Example: value 421, size 842, factor 1000 gives 500; a non-positive size gives 0 instead
        // of dividing by zero.
        return (int)Math.round( value / size * factor );
    }

    private static double relativeDifference( double left, double right )
    {
        // Example: 595 and 612 give 17 / 612, about 0.028, which is within the 5% tolerance.
        return Math.abs( left - right ) / Math.max( left, right );
    }

    public boolean isRunInProfileRecommendationPrefetch()
    {
        return true;
    }

    public boolean isProfileRecommendationFinished( boolean base )
    {
        return getRecommendationState( base ).isFinished();
    }

    public void finishProfileRecommendation( boolean base )
    {
        getRecommendationState( base ).finishAnalysis();
    }

    /**
     * Returns null while the analysis is running, an empty map when nothing repeats, and otherwise
     * a FILTERS value holding this filter's name alone.
     */
    public @Nullable Map<PDFCProperty<?>, String> getRecommendedProfileValues( boolean base )
    {
        RecommendationState state = getRecommendationState( base );
        if( !state.isFinished() )
        {
            return null;
        }
        if( !state.isRecommended() )
        {
            return Collections.emptyMap();
        }
        return Collections.singletonMap( PDFCProperty.FILTERS, FILTER_NAME );
    }

    /**
     * Estimates the y coordinate of the first element from the footer for both documents.
     *
     * @param firstPage the drawing content of the first page of the first document
     * @param secondPage the drawing content of the first page of the second document
     * @return null or an array with two elements with independent coordinates of footer for first and second document
     */
    @SuppressWarnings("unchecked")
    private double[] findSeparatorLines( @Nonnull List<DrawableElement> firstPage, @Nonnull List<DrawableElement> secondPage )
    {
        // check if the drawing content of both are equal
        List<DrawableElement> list1 = StructureElement.unpack( firstPage );
        List<DrawableElement> list2 = StructureElement.unpack( secondPage );

        // ignore empty elements on the end of the lists
        int size1 = list1.size();
        int size2 = list2.size();
        // count from last element to previous until it hits the first element which is not a markup element
        for( int i = size1 - 1; i >= 0; i-- )
        {
            if( list1.get( i ).getType() == ElementType.InternalMarkup )
            { // Business as usual - markup is ignored
                size1--;
            }
            else
            { // No markup, the end is reached
                break;
            }
        }
        // count from last element to previous until it hits the first element which is not a markup element
        for( int i = size2 - 1; i >= 0; i-- )
        {
            if( list2.get( i ).getType() == ElementType.InternalMarkup )
            { // Markup ignored
                size2--;
            }
            else
            { // No markup, the end is reached
                break;
            }
        }
        // number of elements to compare
        int len = Math.min( size1, size2 );

        // offset to start the comparison to compare only the foot of the pages
        // (because otherwise many more elements could pull away from the end,
        // if the footer has advanced, e.g. when footnotes were added)
        int offset1 = size1 - len;
        int offset2 = size2 - len;

        // When the footer of the document has moved away, a line must have appeared in the list.
        // Accordingly, compare the files in reverse order:
        // The first element without a line is looked for.
        // Then the element before this is determined and the footer calculated accordingly.
        boolean foundFirst = false;
        // At the moment all the elements are compared, can already differ Lines,
        // contents or the 'remaining page contents'.
        // For this reason, the move must first have two identifiable, corresponding elements
        // found, then this is the preliminary end.
        // To prevent a possible error in the middle
        // is therefore a simple, consistently comparative search sufficient.
        for( int i = len - 1; i >= 0; i-- )
        {
            DrawableElement d1 = list1.get( i + offset1 );
            DrawableElement d2 = list2.get( i + offset2 );
            // Text words must also sit within 1 unit in x and y to count as equal; other element
            // types rely on the comparator alone.
            if( (d1.getType() != ElementType.TextWord || d2.getType() != ElementType.TextWord || Math.abs( d1.getY() - d2.getY() ) <= 1
                && Math.abs( d1.getX() - d2.getX() ) <= 1) && elementComparator.isEqual( d1, d2 ) )
            {
                // if the elements match, we did not found a footer
                foundFirst = true;
            }
            else if( foundFirst )
            {
                // elements are different
                if( i != len - 1 )
                {
                    // the next element is the first modified element in the line
                    // and since the elements were not the same in the previous step, there is a line.
                    DrawableElement d1before = list1.get( i + 1 + offset1 );
                    DrawableElement d2before = list2.get( i + 1 + offset2 );
                    // If the first differing element shares its y with the matching element after
                    // it, the line goes just below it; otherwise just above the matching element,
                    // for example y 780 gives 779.99.
                    double line1 = d1.getY() == d1before.getY() ? d1.getY() + 0.01 : d1before.getY() - 0.01;
                    double line2 = d2.getY() == d2before.getY() ? d2.getY() + 0.01 : d2before.getY() - 0.01;
                    return new double[] { line1, line2 };
                }
                // only valid if the single difference is the very last line.
                // NOTE:
                // I am not sure if it will work if two elements are interchanged,
                // as it is possible that a footnote in an article
                // is shifted within the footer ....
                return new double[] { d1.getY() + 0.01, d2.getY() + 0.01 };
            }
            else
            {
                // the last elements already differ, no common footer
                return null;
            }
        }
        // if all elements are equal we return unknown footer lines
        return new double[] { INHERIT_FOOTER, INHERIT_FOOTER };
    }

    /**
     * Check if the user decide in the compare gui to skip the footer filtering for this run.
     *
     * @param base the side of the document, true for the left list, false for the right list
     * @return true if the footer should be skipped even if a footer was detected
     */
    private boolean isFooterSkipped( boolean base )
    {
        // The session property is only consulted when the footer is detected rather than fixed.
        return fixedFooterSize < 0 && SessionLocator.exists()
            && Boolean.parseBoolean( PdfcSession.getSession().getSessionProperties().getProperty( "SkipFirstPageFooter_" + (base ? "First" : "Second") ) );
    }

    private double getFooterLine( boolean base )
    {
        double footer = base ? firstFooterLine : secondFooterLine;
        final boolean skipped = isFooterSkipped( base );
        if( footer < 0 || skipped )
        {
            // An inherited line, or the choice to skip it, falls back to the detector's footer
            // start for page 0.
            if( footer == INHERIT_FOOTER || skipped )
            {
                return (base ? firstDetector : secondDetector).getFooterStart( 0 );
            }
            return INVALID;
        }
        return base ? firstFooterLine : secondFooterLine;
    }

    private int getHeaderEndForPage( boolean base, int pageNumber )
    {
        return (base ? firstDetector : secondDetector).getHeaderEnd( pageNumber );
    }

    private int getFooterStartForPage( boolean base, int pageNumber )
    {
        int headerEnd = getHeaderEndForPage( base, pageNumber );
        // The footer start is never allowed above the header end, so the two highlighted areas
        // cannot overlap.
        return Math.max( (base ? firstDetector : secondDetector).getFooterStart( pageNumber ), headerEnd );
    }

    @Override
    public HeaderFooterDetectionResult getHighlightProvider()
    {
        return detectionResult;
    }

    /**
     * Get the lookahead window size for the HeaderFooter Detector
     *
     * @return the window size
     */
    public int getLookAheadWindowSize()
    {
        // Both fixed sizes need only a short look-ahead of 5 pages; otherwise detection waits for
        // MIN_PAGES_BEFORE_RUN pages.
        return fixedHeaderSize >= 0 && fixedFooterSize >= 0 ? 5 : MIN_PAGES_BEFORE_RUN;
    }

    /**
     * Get the page highlight data provider for the given profile and model data.
     *
     * @param profile the profile which includes the fixed header and footer values
     * @param modelData the result model data
     * @return the highlight data with the fixed header and footer areas
     */
    public HighlightData getPageHighlight( IProfile profile, Object modelData )
    {
        boolean activate = profile.getString( PDFCProperty.FILTERS ).toLowerCase().contains( getFilterKey().toLowerCase() );

        int fixedHeader = profile.getInt( PDFCProperty.FIXED_HEADER_SIZE );
        int fixedFooter = profile.getInt( PDFCProperty.FIXED_FOOTER_SIZE );

        return new HeaderFooterHighlightData( getExtensionName(), fixedFooter, fixedHeader, modelData, activate );
    }

    public String getFilterKey()
    {
        return getExtensionName();
    }

    @JsonData
    private static class HeaderFooterHighlightData extends BasicHighlightDataImpl
    {
        private final int fixedFooter;

        private final int fixedHeader;

        private final Object value;

        private final boolean activate;

        private HeaderFooterHighlightData( String name, int fixedFooter, int fixedHeader, Object value, boolean activate )
        {
            super( name );
            this.fixedFooter = fixedFooter;
            this.fixedHeader = fixedHeader;
            this.value = value;
            this.activate = activate;
        }

        /**
         * Fixed profile areas are drawn in red, the header from the top edge and the footer up
         * from the bottom; an inactive filter yields an empty list.
         */
        public List<Highlight> getPageHighlights( int pageNumber, boolean base )
        {
            ResultPage resultPage = ((ResultModelData)value).getPage( pageNumber, base );
            List<HighlightData.Highlight> highlights = new ArrayList<>();

            // Only INVALID suppresses an area, so other values are drawn as given.
            if( fixedHeader != INVALID )
            {
                highlights.add( new HighlightData.Highlight( 0, 0, resultPage.getSize().width, fixedHeader, "Custom Header",
                                                             HighlightData.Highlight.Appearance.FILLED_RECTANGLE, Color.RED ) );
            }
            if( fixedFooter != INVALID )
            {
                highlights.add( new HighlightData.Highlight( 0, resultPage.getSize().height - fixedFooter, resultPage.getSize().width, fixedFooter,
                                                             "Custom Footer", HighlightData.Highlight.Appearance.FILLED_RECTANGLE, Color.RED ) );
            }

            return activate ? highlights : new ArrayList<>();
        }
    }

    private static class RecommendationState implements Serializable
    {
        private final Map<String, PageHitSet> signatureHits = new HashMap<>();

        private int pageCount;

        private double referenceWidth = -1;

        private double referenceHeight = -1;

        private boolean analysisFinished;

        private boolean recommended;

        private void reset()
        {
            signatureHits.clear();
            pageCount = 0;
            referenceWidth = -1;
            referenceHeight = -1;
            analysisFinished = false;
            recommended = false;
        }

        private void analyzePage( int pageNumber, double pageWidth, double pageHeight, @Nonnull List<DrawableElement> pageData )
        {
            if( analysisFinished )
            {
                return;
            }

            // The highest page number seen is kept, so pages may arrive out of order.
            pageCount = Math.max( pageCount, pageNumber + 1 );
            // Pages from MIN_PAGES_BEFORE_RUN on are never examined; the decision is made from the
            // first pages only.
            if( pageNumber >= MIN_PAGES_BEFORE_RUN )
            {
                finishAnalysis();
                return;
            }
            // Pages with no size, or more than 5% away from the first sized page, are skipped but
            // still count toward the page limit.
            if( !isConsistentWithReference( pageWidth, pageHeight ) )
            {
                if( pageNumber + 1 >= MIN_PAGES_BEFORE_RUN )
                {
                    finishAnalysis();
                }
                return;
            }

            // header and footer areas are each a quarter of the page height
            double tHeader = pageHeight - pageHeight * 0.5;
            double headerLimit = tHeader / 2;
            double footerLimit = pageHeight - headerLimit;

            for( DrawableElement element : pageData )
            {
                String signature = createSignature( element, pageWidth, pageHeight, headerLimit, footerLimit );
                if( signature != null )
                {
                    signatureHits.computeIfAbsent( signature, key -> new PageHitSet() ).addPage( pageNumber );
                }
            }

            // Analysis ends early once page 3 has been seen and a signature already repeats;
            // otherwise it ends at the last page below MIN_PAGES_BEFORE_RUN.
            if( pageNumber >= 3 && hasRepeatedSignatures() || pageNumber + 1 >= MIN_PAGES_BEFORE_RUN )
            {
                finishAnalysis();
            }
        }

        private boolean isConsistentWithReference( double pageWidth, double pageHeight )
        {
            if( pageWidth <= 0 || pageHeight <= 0 )
            {
                return false;
            }
            if( referenceWidth < 0 )
            {
                referenceWidth = pageWidth;
                referenceHeight = pageHeight;
                return true;
            }
            return relativeDifference( referenceWidth, pageWidth ) <= 0.05
                && relativeDifference( referenceHeight, pageHeight ) <= 0.05;
        }

        private void finishAnalysis()
        {
            recommended = hasRepeatedSignatures();
            analysisFinished = true;
        }

        private boolean hasRepeatedSignatures()
        {
            // With more than 3 pages, page 0 is left out, for example 4 pages gives start 1 and 3
            // checked pages; a signature must appear on at least 3 checked pages.
            int start = pageCount > 3 ? 1 : 0;
            int checkedPageCount = pageCount - start;
            if( checkedPageCount < 3 )
            {
                return false;
            }
            for( PageHitSet pageHitSet : signatureHits.values() )
            {
                if( pageHitSet.countPagesFrom( start ) >= 3 )
                {
                    return true;
                }
            }
            return false;
        }

        private boolean isFinished()
        {
            return analysisFinished;
        }

        private boolean isRecommended()
        {
            return recommended;
        }
    }

    private static class PageHitSet implements Serializable
    {
        /**
         * A set, so a signature found several times on one page counts that page once.
         */
        private final Set<Integer> pages = new HashSet<>();

        private void addPage( int pageNumber )
        {
            pages.add( pageNumber );
        }

        private int countPagesFrom( int start )
        {
            int count = 0;
            for( Integer page : pages )
            {
                if( page >= start )
                {
                    count++;
                }
            }
            return count;
        }
    }

    @JsonData
    public static class HeaderFooterDetectionResult extends BasicHighlightDataImpl
    {

        /**
         * Creates a new instance
         *
         * @param name the filter name
         */
        public HeaderFooterDetectionResult( String name )
        {
            super( name );
        }

        /**
         * Highlights are appended from the current map size, so each call only adds pages analyzed
         * since the last one.
         */
        private synchronized void update( HeaderFooterFilter filter, boolean base, boolean second )
        {
            if( !filter.filterActive )
            {
                return;
            }

            if( base )
            {
                for( int i = getFirst().size(); i < filter.getAnalyzedPagesCount( true ); i++ )
                {
                    Dimension pageSize = filter.getPageSize( i, true );
                    if( pageSize == null )
                    {
                        break;
                    }

                    if( i == 0 )
                    {
                        // Page 0 of the other side is written again, because its footer line can
                        // change once both first pages have been compared.
                        if( getSecond().size() > 0 )
                        {
                            getSecond().put( 0, createHighlight( filter.getPageSize( i, false ), INVALID, filter.getFooterLine( false ) ) );
                        }
                        if( !filter.firstDetector.hasEnoughPages() && filter.fixedHeaderSize == -1 && filter.fixedFooterSize == -1 )
                        {
                            return;
                        }
                    }
                    else if( !filter.firstDetector.hasEnoughPages() )
                    {
                        return;
                    }

                    // Page 0 never gets a header area and uses the line from the first-page
                    // comparison as its footer.
                    int headerLine = i == 0 ? INVALID : filter.getHeaderEndForPage( true, i );
                    double footerLine = i == 0 ? filter.getFooterLine( true ) : filter.getFooterStartForPage( true, i );

                    getFirst().put( i, createHighlight( pageSize, headerLine, footerLine ) );
                }
            }
            // Nothing to add for the second side until at least one of its pages has been
            // analyzed.
            if( filter.getAnalyzedPagesCount( false ) <= 0 )
            {
                return;
            }
            int startPage = getSecond().size();
            if( second )
            {
                for( int i = startPage; i < filter.getAnalyzedPagesCount( false ); i++ )
                {
                    if( i == 0 && getFirst().size() > 0 )
                    {
                        getFirst().put( 0, createHighlight( filter.getPageSize( i, true ), INVALID, filter.getFooterLine( true ) ) );
                    }
                    if( i == 0 && !filter.secondDetector.hasEnoughPages() && filter.fixedHeaderSize == -1 && filter.fixedFooterSize == -1
                        || !filter.secondDetector.hasEnoughPages() && i > 0 )
                    {
                        return;
                    }

                    Dimension pageSize = filter.getPageSize( i, false );
                    if( pageSize == null )
                    {
                        break;
                    }

                    int headerLine = i == 0 ? INVALID : filter.getHeaderEndForPage( false, i );
                    double footerLine = i == 0 ? filter.getFooterLine( false ) : filter.getFooterStartForPage( false, i );

                    getSecond().put( i, createHighlight( pageSize, headerLine, footerLine ) );
                }
            }
        }

        /**
         * Returns null when neither area is set, so pages without areas carry no highlight list.
         */
        private static List<Highlight> createHighlight( Dimension pageSize, int headerLine, double footerLine )
        {
            List<HighlightData.Highlight> line = new ArrayList<>();

            if( headerLine != INVALID )
            {
                line.add( new HighlightData.Highlight( 0, 0, pageSize.width, headerLine, "Header",
                                                       HighlightData.Highlight.Appearance.FILLED_RECTANGLE, Color.GRAY ) );
            }
            if( footerLine != INVALID )
            {
                line.add( new HighlightData.Highlight( 0, (int)footerLine, pageSize.width, pageSize.height - (int)footerLine, "Footer",
                                                       HighlightData.Highlight.Appearance.FILLED_RECTANGLE, Color.GRAY ) );
            }
            if( line.isEmpty() )
            {
                return null;
            }
            return line;
        }
    }
}

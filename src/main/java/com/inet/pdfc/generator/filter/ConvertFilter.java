/*
 * Converts one page's raw drawable elements into the comparison model. Text runs become words,
 * shapes become line and curve segments, images may be merged, annotations are recorded as
 * highlights, and horizontal lines are matched against nearby words to mark those words underlined
 * or struck through. The constructor reads every switch from the profile once. analyze passes each
 * page to the base class and to the line combiner, which sortOrFilterPage later uses to combine
 * lines. sortOrFilterPage runs the steps in a fixed order: style statistics, rotated-text split,
 * image merge, sort, convert, line combine, underline detection, annotation fitting, final sort
 * and insertion of rotated text lines. Highlights gathered per page and file go into one store
 * that getHighlightProvider returns, and finalizeFilterPage is a separate pass that drops filled
 * lines with no visible effect.
 */
package com.inet.pdfc.generator.filter;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.PDFCCorePlugin;
import com.inet.pdfc.config.CompareType;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.TextStyleType;
import com.inet.pdfc.generator.analysis.FeatureKey;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.filter.convert.ImageMerger;
import com.inet.pdfc.generator.filter.convert.TextGroup;
import com.inet.pdfc.generator.filter.line.LineCombineSorter;
import com.inet.pdfc.generator.filter.line.LineCombineSorterOld;
import com.inet.pdfc.generator.message.AnnotationHighlight;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.forms.CubicCurveShape;
import com.inet.pdfc.generator.model.forms.GeomShape;
import com.inet.pdfc.generator.model.forms.LineShape;
import com.inet.pdfc.generator.model.forms.QuadCurveShape;
import com.inet.pdfc.generator.model.forms.TwoSidedPaint;
import com.inet.pdfc.generator.model.text.TextModuleUtils;
import com.inet.pdfc.generator.model.text.TextStyle;
import com.inet.pdfc.generator.model.text.WordElement;
import com.inet.pdfc.generator.postcompare.PaintComparator;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.model.AdditionalBoundsInfo;
import com.inet.pdfc.model.AnnotationElement;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.ImageElement;
import com.inet.pdfc.model.ShapeElement;
import com.inet.pdfc.model.TextElement;
import com.inet.pdfc.ocr.LanguageManager;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.pdfc.util.ElementCluster;
import com.inet.pdfc.util.ElementSearch;
import com.inet.pdfc.util.ElementSorter;
import com.inet.pdfc.util.EnumParser;
import com.inet.pdfc.util.LocationUtils;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.utils.UmlautsUtils;
import com.inet.thread.SessionLocator;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Reads the stream of elements and converts them to the available model types
 */
@InternalApi
public class ConvertFilter extends SortFilterBase {

    /** the name of the filter */
    public static final String FILTER_NAME = "convert";

    /** the name of the annotation filter */
    public static final String ANNOTATIONS_KEY = "ANNOTATION";

    /** Tolerance for Double comparison. */
    public static final double DOUBLE_TOLERANCE = 0.05;

    /**
     * Horizontal slack, in page units, used when matching line ends to word edges and when sizing
     * the search area around a line. It is read from TOLERANCE_LINE_SIZE.
     */
    private double lineTolerance;

    /**
     * Ratio passed to ElementSorter.alignAndSort for both sorting passes of a page.
     */
    private double textAlignRatio;

    /**
     * Sorter chosen in the constructor. It receives every page through analyze and combines line
     * segments in sortOrFilterPage, but only when underlineDetection is on.
     */
    private LineCombineSorter lineCombiner;

    /**
     * True only when CONTINUOUS_COMPARE is "STRICT", ignoring case. It decides whether a detected
     * underline is kept as a line element or removed once its word style has been set.
     */
    private boolean strictContinuous;

    /**
     * Highlight store shared by all pages and both files. It is filled in sortOrFilterPage and
     * handed out by getHighlightProvider.
     */
    private AnnotationHighlightData annotationHighlights = new AnnotationHighlightData();

    /**
     * May be null. It is replaced by init, and it is only read when rendering merged images and
     * custom annotation appearances.
     */
    private transient PdfcRenderCache renderCache;

    /**
     * Inverse of COMPARE_TEXT_CASE_SENSITIVE. When set, convertElements lowercases compare words
     * and replaces umlauts.
     */
    private boolean caseInsensitive;

    /**
     * Set when IMAGE is among the compare types. Together with recommendationsMode it decides
     * whether images are merged.
     */
    private boolean compareImages;

    /**
     * Enables shape-to-line conversion and the line combiner. It is on for line comparison, for
     * text comparison with styles, or when the BASELINETABLE filter is listed.
     */
    private boolean underlineDetection;

    /**
     * Set when ANNOTATION is a compare type. Linked annotations are fitted to words only when this
     * is set.
     */
    private boolean compareAnnotations;

    /**
     * True only if the invisible-elements plugin is loaded and INVISIBLEELEMENTS appears in the
     * filter string.
     */
    private boolean removeInvisibleLines;

    /**
     * Only affects the final alignAndSort call in sortOrFilterPage. The first sort always passes
     * true.
     */
    private boolean textSelectionMode;

    /**
     * Without LINE in the compare types, finalizeFilterPage returns its input list unchanged.
     */
    private boolean compareLines;

    /**
     * Once set, sortOrFilterPage skips mergeImages, so images stay as separate elements.
     */
    private boolean recommendationsMode;

    /**
     * Creates a new {@link ConvertFilter}.
     *
     * @param config the configured values
     * @param renderCache cache for custom annotation renderings, can be null
     */
    public ConvertFilter( IProfile config, PdfcRenderCache renderCache )
    {
        // Registers the filter under its name with the base class before any field is read from
        // the profile.
        super( FILTER_NAME );
        this.renderCache = renderCache;

        lineTolerance = config.getDouble( PDFCProperty.TOLERANCE_LINE_SIZE );
        textAlignRatio = config.getDouble( PDFCProperty.TEXT_ALIGN_RATIO );

        String sContinuous = config.getString( PDFCProperty.CONTINUOUS_COMPARE );
        // Any value other than "STRICT", including a null string, leaves strict mode off.
        strictContinuous = "STRICT".equalsIgnoreCase( sContinuous );

        caseInsensitive = !config.getBool( PDFCProperty.COMPARE_TEXT_CASE_SENSITIVE );

        List<CompareType> compareTypeList = EnumParser.getConfiguredValues( config, PDFCProperty.COMPARE_TYPES, CompareType.class );
        List<TextStyleType> textStyleList = EnumParser.getConfiguredValues( config, PDFCProperty.COMPARE_TEXT_STYLES, TextStyleType.class );

        // Each compare flag is true only if its type appears in the configured list.
        compareImages = compareTypeList.contains( CompareType.IMAGE );
        compareLines = compareTypeList.contains( CompareType.LINE );
        compareAnnotations = compareTypeList.contains( CompareType.ANNOTATION );
        // Underline detection needs line elements. It is therefore switched on for line
        // comparison, for text comparison that includes styles, or when the baseline-table filter
        // will run.
        underlineDetection = compareTypeList.contains( CompareType.LINE ) || //
                ( textStyleList.contains( TextStyleType.STYLES ) && compareTypeList.contains( CompareType.TEXT ) ) || //
                config.getString( PDFCProperty.FILTERS ).contains( "BASELINETABLE" );

        // The plugin check comes first. The &= below can then only turn the flag off, never on.
        removeInvisibleLines = ServerPluginManager.getInstance().isPluginLoaded( "filter.invisibleelements" );
        removeInvisibleLines &= config.getString( PDFCProperty.FILTERS ).contains( "INVISIBLEELEMENTS" );

        // A raw profile key selects the older combiner when its value is exactly "old". Any other
        // value, including none, uses the current one.
        if( "old".equals( config.getString( "LineCombineSorter" ) ) )
        {
            lineCombiner = new LineCombineSorterOld();
        }
        else
        {
            lineCombiner = new LineCombineSorter();
        }
        // Filled shapes are left alone by the combiner, so only stroked segments are joined.
        lineCombiner.setCombineFilledShapes( false );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<FeatureKey> getAcceptedPreAnalyzeFeatures()
    {
        // Language detection is requested only when the language analysis plugin is loaded.
        // Otherwise the list is empty.
        List<FeatureKey> list = new ArrayList<>();
        if( ServerPluginManager.getInstance().isPluginLoaded( "analysis.language" ) )
        {
            list.add( PDFCCorePlugin.FEATURE_LANGUAGE_DETECTION );
        }
        return list;
    }

    /**
     * Activates the text selection mode, meaning that elements only sort with their y-coordinate.
     */
    public void setTextSelectionMode()
    {
        // One-way switch. There is no method to turn it off again.
        textSelectionMode = true;
    }

    /**
     * Activates the recommendations mode for analyzing pages without a render cache: images are not merged.
     */
    public void setRecommendationsMode()
    {
        // One-way switch that bypasses image merging in sortOrFilterPage.
        recommendationsMode = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void analyze( int page, Dimension size, List<DrawableElement> elements, boolean firstFile )
    {
        // The base class and the line combiner both see the same page data. The combiner gets it
        // so its later sortOrFilterPage call can use it.
        super.analyze( page, size, elements, firstFile );
        lineCombiner.analyze( page, size, elements, firstFile );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<DrawableElement> sortOrFilterPage( int page, List<DrawableElement> list, boolean firstFile,
                                                   List<CompareDiffGroup> diffGroups )
    {

        // calculate kerning and spaces per text style
        Map<TextStyle, List<TextElement>> textStyleMap = new HashMap<>();
        // Groups raw text runs by their TextStyle so kerning and space width are computed from all
        // runs of one style on the page, not from single runs.
        list.stream().filter( e -> e.getType() == ElementType.Text ).forEach( e -> {
            TextElement te = (TextElement)e;
            List<TextElement> textList = textStyleMap.get( te.getStyle() );
            if( textList == null )
            {
                textList = new ArrayList<>();
                textStyleMap.put( te.getStyle(), textList );
            }
            textList.add( te );
        } );
        // These helpers are called for their effect on each style group. Their results are not
        // read here but are used by the later kerning split and text conversion.
        textStyleMap.forEach( ( s,l ) -> {
            TextModuleUtils.calculateAverageKerning( l );
            TextModuleUtils.calculateActualSpaceWidth( l );
        } );

        // split text (rotated text groups) and collect annotations
        List<DrawableElement> textElements = new ArrayList<>( list.size() );
        // Keyed by the exact rotation value. Runs with the same angle share one TextGroup and are
        // later rebuilt as rotated text lines.
        Map<Double, TextGroup> rotatedText = new HashMap<>();
        List<AnnotationHighlight> annotationHighlightList = null;
        for( DrawableElement element : list )
        {
            double rotation = element.getRotation();
            if( element.getType() == ElementType.Text )
            {
                // Angles that are multiples of pi count as unrotated. For rotation pi, (pi + pi) %
                // pi is 0, so the text stays in the normal flow. For pi/2 the result is pi/2,
                // above 0.01, so the run goes into a rotated group. For -pi/2, (-pi/2 + pi) % pi
                // is pi/2, so it is grouped too.
                if( rotation != 0 && Math.abs( ( rotation + Math.PI ) % Math.PI ) > 0.01 && element instanceof TextElement )
                {
                    TextGroup textGroup = rotatedText.get( rotation );
                    if( textGroup == null )
                    {
                        textGroup = new TextGroup( (TextElement)element );
                        rotatedText.put( rotation, textGroup );
                    }
                    else
                    {
                        textGroup.add( (TextElement)element );
                    }
                }
                else if( element instanceof TextElement )
                {
                    // A null result means the run needs no split, so the original element is added
                    // unchanged.
                    List<TextElement> list2 = TextModuleUtils.splitByKerning( (TextElement)element );

                    if( list2 != null )
                    {
                        textElements.addAll( list2 );
                    }
                    else
                    {
                        textElements.add( element );
                    }
                }
                else
                {
                    textElements.add( element );
                }
            }
            else
            {
                textElements.add( element );
            }

            // Runs for every element, not just text. The annotation has already been added to the
            // element list above, so the checks here only control whether a highlight is recorded.
            if( element instanceof AnnotationElement )
            {
                AnnotationElement annotation = (AnnotationElement)element;
                HighlightData.Highlight.Appearance appearance = getHighlightAppearance( annotation );
                // Popup annotations and subtypes without a supported appearance still stay on the
                // page, but no highlight is created for them.
                if( "Popup".equals( annotation.getSubtype() ) || appearance == null )
                {
                    continue;
                }

                Rectangle bounds = LocationUtils.getOutline( element );
                AnnotationHighlight highlight = new AnnotationHighlight( bounds, annotation );
                highlight.setType( annotation.getSubtype() );

                // The list is created lazily so pages without annotations add nothing to the
                // highlight store.
                if( annotationHighlightList == null )
                {
                    annotationHighlightList = new ArrayList<>();
                }
                // A custom appearance is stored as a render-cache page only when the annotation
                // carries its own appearance and a cache exists. The highlight then refers to it
                // by key.
                if( appearance == HighlightData.Highlight.Appearance.CUSTOM && annotation.hasAppearance() && renderCache != null )
                {
                    highlight.setRenderCacheKey( renderCache.putCustomPage( annotation.getAppearance() ).keyValue() );
                }
                annotationHighlightList.add( highlight );
            }
        }
        if( annotationHighlightList != null )
        {
            // Stored per page and per file so the two documents keep separate highlight lists.
            annotationHighlights.put( page, firstFile, annotationHighlightList );
        }

        List<DrawableElement> elements = textElements;
        // Merging needs the render cache to draw combined images, which is why recommendations
        // mode skips it.
        if( compareImages && !recommendationsMode )
        {
            elements = mergeImages( elements );
        }

        // The first sort always uses the value true, so text conversion sees runs in reading order
        // before convertText joins neighbours.
        ElementSorter.alignAndSort( elements, textAlignRatio, true );

        boolean createBreakIterator = true;
        // A session property can turn off the break iterator used when splitting text into words.
        // A missing property leaves it on.
        if( SessionLocator.exists() && SessionLocator.getCurrent() instanceof PdfcSession )
        {
            String val = PdfcSession.getSession().getSessionProperties().getProperty( "filter.nobreakiterator" );
            if( val != null )
            {
                createBreakIterator = !Boolean.valueOf( val );
            }
        }

        // Converted elements replace the raw list. From here on, text is in word form and shapes
        // are lines or curves when underline detection is on.
        elements = convertElements( elements, page, firstFile, createBreakIterator );

        // Line combining only makes sense when shapes were turned into line segments during
        // conversion.
        if( underlineDetection )
        {
            // On pages with over a million elements, tiny lines are removed before combining so
            // the combiner has less work. Smaller pages skip this first pass.
            if( elements.size() > 1_000_000 && removeInvisibleLines )
            {
                // remove tiny lines first on very large pages
                elements = removeTinyLines( elements );
            }
            // A null diff group list is passed because the combiner is used here only to join
            // segments.
            elements = lineCombiner.sortOrFilterPage( page, elements, firstFile, null );
            if( elements.size() > 0 && removeInvisibleLines )
            {
                // remove tiny lines again after combining the lines
                elements = removeTinyLines( elements );
            }
        }
        // Runs whatever the underlineDetection flag says. Without horizontal lines it returns the
        // list at once.
        elements = detectUnderlines( elements );
        // Must run after underline detection because it searches for words with their final bounds
        // in the sorted list.
        elements = attachLinkedAnnotations( elements );

        // Second sort over the fully converted list, now honouring text selection mode.
        ElementSorter.alignAndSort( elements, textAlignRatio, textSelectionMode );

        // Rotated lines are inserted last by binary search, which requires the list to be sorted
        // with the same comparator.
        if( rotatedText.size() > 0 )
        {
            addRotatedTextLines( rotatedText, elements, page, firstFile, createBreakIterator );
        }

        return elements;
    }

    /**
     * Removes lines without a visible stroke whose fill paint is the same on both sides.
     *
     * @param page the page index
     * @param list the elements of the page
     * @param firstfile true for the first document
     * @return the remaining elements
     */
    public List<DrawableElement> finalizeFilterPage( int page, List<DrawableElement> list, boolean firstfile )
    {
        // When lines are not compared, all elements pass through untouched.
        if( !compareLines )
        {
            return list;
        }
        List<DrawableElement> newElements = new ArrayList<>( list.size() );
        for( DrawableElement element : list )
        {
            switch( element.getType() )
            {
                case Line:
                case LineHorizontal:
                case LineVertical:
                case Curve:
                    GeomShape lineShape = (GeomShape)element;
                    // Only lines without a visible stroke are candidates. A stroked line is always
                    // kept.
                    if( lineShape.getStroke() == null || lineShape.getStrokePaint() == null )
                    {
                        if( lineShape.getFillPaint() instanceof TwoSidedPaint )
                        {
                            TwoSidedPaint splitPaint = (TwoSidedPaint)lineShape.getFillPaint();
                            Paint forpaint = splitPaint.getPaint( true );
                            Paint backpaint = splitPaint.getPaint( false );
                            // When both sides of the fill carry the same paint, the boundary makes
                            // no visible colour change. Such a line is dropped. Lines whose fill
                            // is not a TwoSidedPaint are kept.
                            if( forpaint != null && backpaint != null && forpaint.equals( backpaint ) )
                            {
                                continue;
                            }
                        }
                    }
                    break;
                default:
            }
            newElements.add( element );
        }
        return newElements;
    }

    /**
     * Moves each annotation that is linked to text onto the words it marks. It scans the sorted
     * list backwards from the annotation. Words inside the slightly grown annotation area decide
     * whether the annotation is cut to one line or split into parts per line. The list itself is
     * returned unchanged in size; only annotation bounds change.
     */
    private List<DrawableElement> attachLinkedAnnotations( List<DrawableElement> list )
    {
        // Annotation fitting is skipped entirely when annotations are not compared.
        if( !compareAnnotations )
        {
            return list;
        }

        // The spatial cluster is built at most once per call and only when a tall annotation needs
        // it, since building it indexes the whole list.
        ElementCluster cluster = null;
        for( int i = 0; i < list.size(); i++ )
        {
            DrawableElement element = list.get( i );
            // Structures are processed recursively so annotations inside paragraphs or lines are
            // fitted too. The structure itself then falls through to the type check below and is
            // skipped.
            if( element.getType().isStructuralType() )
            {
                attachLinkedAnnotations( ( (StructureElement)element ).getChildren() );
            }
            if( element.getType() != ElementType.Annotation )
            {
                continue;
            }
            AnnotationElement annotation = (AnnotationElement)element;
            if( !annotation.isLinkedToText() )
            {
                continue;
            }
            Rectangle2D annoBounds = LocationUtils.getNormedBounds( annotation );
            // The search area is the annotation area resized by an eighth of its height, so words
            // at its border still count. For a height of 16 that is a margin of 2.
            Rectangle2D searchBounds = LocationUtils.resize( annoBounds, annoBounds.getHeight() / 8 );
            double minY = searchBounds.getY();
            // The list is sorted, so the scan runs back toward earlier elements and stops at the
            // first word lying wholly before minY.
            for( int j = i - 1; j >= 0; j-- )
            {
                DrawableElement subelement = list.get( j );
                if( subelement.getType() == ElementType.TextWord )
                {
                    Rectangle2D bounds = LocationUtils.getNormedBounds( subelement.getBounds() );
                    if( bounds.getMaxY() < minY )
                    {
                        break;
                    }
                    if( searchBounds.contains( bounds ) )
                    {
                        // An annotation more than twice as tall as the word is taken to span
                        // several lines. It is fitted line by line. A lower one is clipped to a
                        // single line ending at the word's bottom edge.
                        if( annoBounds.getHeight() > 2 * bounds.getHeight() )
                        {
                            if( cluster == null )
                            {
                                cluster = new ElementCluster( list, true );
                            }
                            fitAnnotationToWords( cluster, annotation, annoBounds );
                        }
                        else
                        {
                            // Height is negative, running from the word bottom up to the
                            // annotation top. For annotation y 100 and word maxY 112 this gives y
                            // 112 and height -12. The x is moved left by 0.05.
                            annotation.setBounds(
                                    new Rectangle2D.Double( annoBounds.getX() - DOUBLE_TOLERANCE, bounds.getMaxY(),
                                                            annoBounds.getWidth(), -( bounds.getMaxY() - annoBounds.getY() ) ) );
                        }
                        // Only the first matching word is used for each annotation.
                        break;
                    }
                }
            }
        }
        return list;
    }

    /**
     * text words can be very long, create multiple parts of the annotation depending on its height.
     */
    private void fitAnnotationToWords( ElementCluster cluster, AnnotationElement annotation, Rectangle2D bounds2 )
    {
        // Collects words and images that lie mostly inside the annotation. It groups them into
        // line boxes in y-then-x order. With more than one box, the first becomes the annotation
        // bounds and the rest become additional bounds. With one box, the annotation is clipped to
        // end at that box's bottom.
        List<DrawableElement> others = cluster.getElementsInArea( bounds2, false );
        Collections.sort( others, ElementSorter.YX_COMPARATOR );
        Rectangle2D last = null;
        List<Rectangle2D> parts = new ArrayList<>( 2 );
        for( DrawableElement element : others )
        {
            if( element.getType() == ElementType.TextWord || element.getType() == ElementType.Image )
            {
                Rectangle2D bounds = element.getBounds();
                // Elements that overlap the annotation by 80 percent of their area or less are not
                // part of it.
                if( !mostlyContains( bounds2, bounds ) )
                {
                    continue;
                }
                // A following element whose bottom does not go below the current box is joined
                // into the same line box.
                if( last == null )
                {
                    last = bounds;
                }
                else if( LocationUtils.getMaxY( last ) >= LocationUtils.getMaxY( bounds ) )
                {
                    // descender
                    last = LocationUtils.union( bounds, last );
                }
                else
                {
                    // new line
                    parts.add( last );
                    last = bounds;
                }
            }
        }
        if( last != null )
        {
            parts.add( last );
        }

        // No word or image was found inside the annotation, so its bounds stay as they were.
        if( parts.isEmpty() )
        {
            return;
        }

        if( parts.size() > 1 )
        {
            annotation.setBounds( parts.get( 0 ) );
            // The 0.05 shift to the left matches the one used for single-line annotations in
            // attachLinkedAnnotations.
            annotation.setX( annotation.getX() - DOUBLE_TOLERANCE );
            // Each further line box becomes an additional bounds entry with the second argument 0.
            annotation.setAdditionalBounds( parts.subList( 1, parts.size() ).stream().map( r -> {
                return new AdditionalBoundsInfo( LocationUtils.getDoubleBounds( r ), 0 );
            } ).toArray( AdditionalBoundsInfo[]::new ) );
        }
        else
        {
            // For a single line the annotation keeps its x, width and top. Only its bottom moves
            // to the bottom of the line box.
            Rectangle2D bounds = LocationUtils.getNormedBounds( annotation );
            double maxY = LocationUtils.getMaxY( parts.get( 0 ) );
            annotation.setBounds( new Rectangle2D.Double( bounds.getX() - DOUBLE_TOLERANCE, maxY, bounds.getWidth(),
                                                          -( maxY - bounds.getY() ) ) );
        }
    }

    /**
     * True when the outer rectangle fully contains the inner one, or when their intersection
     * covers more than 80 percent of the inner area. Rectangles with negative height are
     * normalised first. Example: a 10 by 10 inner box with a 9 by 10 overlap gives 90, which is
     * above 80, so the result is true.
     */
    private boolean mostlyContains( Rectangle2D boundsOuter, Rectangle2D boundsInner )
    {
        // make bounds normed
        if( boundsOuter.getHeight() < 0 )
        {
            boundsOuter = LocationUtils.getNormedBounds( boundsOuter );
        }
        if( boundsInner.getHeight() < 0 )
        {
            boundsInner = LocationUtils.getNormedBounds( boundsInner );
        }
        if( boundsOuter.contains( boundsInner ) )
        {
            return true;
        }
        Rectangle2D.Double intersection = new Rectangle2D.Double();
        Rectangle2D.intersect( boundsOuter, boundsInner, intersection );
        return intersection.getWidth() * intersection.getHeight() > boundsInner.getWidth() * boundsInner.getHeight() * 0.8;
    }

    /**
     * Removes lines and curves whose extent, including the stroke width, is tiny.
     */
    protected List<DrawableElement> removeTinyLines( List<DrawableElement> list )
    {
        // The copy is created only once the first element to remove is found. Until then the input
        // list is returned as is.
        List<DrawableElement> filtered = null;
        for( int i = 0; i < list.size(); i++ )
        {
            DrawableElement element = list.get( i );
            if( element.getType() == ElementType.Curve || element.getType().getBaseType() == ElementType.Line )
            {
                Rectangle2D bounds = LocationUtils.getNormedBounds( element );
                double width = bounds.getWidth();
                double height = bounds.getHeight();
                // The diagonal of the bounds must be at most 0.75 to be tiny. Stroke width is then
                // added to both sides. Example: a 0.3 by 0.3 line with a 0.5 stroke grows to 0.8
                // by 0.8, a diagonal of about 1.13, so it is kept.
                if( Math.sqrt( width * width + height * height ) <= 0.75 )
                {
                    GeomShape shape = (GeomShape)element;
                    // A line without stroke or stroke paint counts with width 0, so a tiny
                    // unstroked line is always removed.
                    double linewidth = shape.getStroke() == null || shape.getStrokePaint() == null ? 0
                            : shape.getStroke().getLineWidth();
                    width += linewidth;
                    height += linewidth;
                    if( Math.sqrt( width * width + height * height ) > 0.75 )
                    {
                        if( filtered != null )
                        {
                            filtered.add( element );
                        }
                        continue;
                    }

                    if( filtered == null )
                    {
                        // The elements seen before the first removed one are copied in so the
                        // result keeps their order.
                        filtered = new ArrayList<>( list.size() - 1 );
                        if( i > 0 )
                        {
                            filtered.addAll( list.subList( 0, i ) );
                        }
                    }
                }
                else
                {
                    if( filtered != null )
                    {
                        filtered.add( element );
                    }
                    continue;
                }
            }
            else if( filtered != null )
            {
                filtered.add( element );
            }
        }
        if( filtered != null )
        {
            list = filtered;
        }
        return list;
    }

    /**
     * collect and eventually merge images
     */
    private List<DrawableElement> mergeImages( List<DrawableElement> list )
    {
        // Images are taken out of the list and collected here. All other elements keep their order
        // in the copy.
        List<ImageElement> images = new ArrayList<>( 64 );
        List<DrawableElement> filtered = null;
        for( int i = 0; i < list.size(); i++ )
        {
            DrawableElement element = list.get( i );
            if( element instanceof ImageElement )
            {
                // The copy starts at the first image, with every earlier element copied in. A page
                // without images returns the input list.
                if( filtered == null )
                {
                    // first image found
                    filtered = new ArrayList<>( list.size() );
                    filtered.addAll( list.subList( 0, i ) );
                }
                images.add( (ImageElement)element );
            }
            else if( filtered != null )
            {
                filtered.add( element );
            }
        }

        if( filtered == null )
        {
            return list;
        }
        // Merged or single images are rendered and appended at the end of the copy. The later sort
        // puts them back in position.
        mergeImageGroups( images, filtered );

        return filtered;
    }

    /**
     * Merges adjacent images into larger groups, one orientation after another. Each orientation
     * repeats until a full pass merges nothing. Merged entries are set to null in place and only
     * compacted when many are gone. Every remaining group is then rendered through the render
     * cache and the resulting image is appended to elements.
     */
    private void mergeImageGroups( List<ImageElement> list, List<DrawableElement> elements )
    {
        // Sorting in y-then-x order lets the horizontal pass stop at the first non-mergeable
        // neighbour.
        Collections.sort( list, ElementSorter.YX_COMPARATOR );
        List<ImageMerger> imageMerger = list.stream()
                .map( ( e ) -> new ImageMerger( e ) )
                .collect( Collectors.toList() );

        for( ImageMerger.RectOrientation orientation : ImageMerger.RectOrientation.values() )
        {
            int merges;
            do
            {
                merges = 0;
                for( int i = 0; i < imageMerger.size(); i++ )
                {
                    ImageMerger merger = imageMerger.get( i );
                    if( merger == null )
                    {
                        continue;
                    }
                    for( int j = i + 1; j < imageMerger.size(); j++ )
                    {
                        ImageMerger merge = imageMerger.get( j );
                        if( merge != null && merge.canMerge( merger, orientation ) )
                        {
                            // merge
                            merger.merge( merge );
                            // Nulling keeps the indices stable while the inner loops are still
                            // running.
                            imageMerger.set( j, null );
                            merges++;
                        }
                        else if( orientation == ImageMerger.RectOrientation.hRect && merge != null )
                        {
                            // In the hRect pass the scan for this group stops at the first other
                            // group it cannot merge with, so only direct neighbours in sort order
                            // are merged.
                            break; // can not merge image groups which are separated by a third group because of the order.
                        }
                    }
                }
                // remove merged elements from list
                if( merges > ( imageMerger.size() * 2 / 3 ) )
                {
                    List<ImageMerger> newList = new ArrayList<>( imageMerger.size() - merges );
                    for( int i = 0; i < imageMerger.size(); i++ )
                    {
                        ImageMerger e = imageMerger.get( i );
                        if( e != null )
                        {
                            newList.add( e );
                        }
                    }
                    imageMerger = newList;
                }
            }
            while( merges > 0 );
        }

        // render images
        for( ImageMerger merger : imageMerger )
        {
            if( merger == null )
            {
                continue;
            }
            // Rendering can return null, in which case that group adds nothing to the page.
            ImageElement newImage = merger.render( renderCache );
            if( newImage != null )
            {
                elements.add( newImage );
            }
        }
    }

    /**
     * Convert the generic elements to more specific ones
     */
    private List<DrawableElement> convertElements( List<DrawableElement> list, int page, boolean firstFile, boolean createBreakIterator )
    {
        // Converts the raw list into model elements. Clip shapes are dropped, other shapes go
        // through addConvertedElement, consecutive text runs are turned into words by
        // TextModuleUtils.convertText, and structures are converted recursively with their bounds
        // recomputed. A final pass fixes the compare text of the words.
        List<DrawableElement> convertedElements = new ArrayList<>( list.size() );

        if( list.size() < 1 )
        {
            return convertedElements;
        }
        // The country of the language for this file is passed to word conversion.
        String country = LanguageManager.getInstance().getLanguage( firstFile ).getCountry();

        // One style state carries over from one text run to the next within this list.
        TextModuleUtils.StyleState activeStyle = new TextModuleUtils.StyleState();
        for( int i = 0; i < list.size(); i++ )
        {
            DrawableElement element = list.get( i );
            switch( element.getType() )
            {
                case Shape:
                    ShapeElement shape = (ShapeElement)element;
                    if( shape.getIsClip() )
                    {
                        // Clip shapes never appear in the converted output.
                        continue;
                    }
                    // Shapes become line and curve shapes only when underline detection is on.
                    // Otherwise they are kept as shape elements.
                    addConvertedElement( element, underlineDetection, getPageSize( page, firstFile ), convertedElements );
                    break;
                case Text:
                    // call convert text, which will return the text size converted
                    int offsetStart = TextModuleUtils.convertText( i, list, convertedElements, activeStyle, country, createBreakIterator );
                    // -1 because incrementing is happening automatically by for loop too
                    i += offsetStart - 1;
                    break;
                default:
                    if( element.getType().isStructuralType() )
                    {
                        StructureElement se = (StructureElement)element;
                        List<DrawableElement> convertChildren = convertElements( se.getChildren(), element.getPageIndex(),
                                                                                 firstFile, createBreakIterator );
                        Rectangle2D se_bounds = element.getBounds();
                        // A structure without bounds is dropped, together with its converted
                        // children.
                        if( se_bounds == null )
                        {
                            break;
                        }
                        // Paragraphs and text lines that held raw text get their bounds from the
                        // converted words. If conversion produced no children, the structure is
                        // dropped.
                        if( element.getType() == ElementType.Paragraph || element.getType() == ElementType.TextLine )
                        {
                            if( ( (StructureElement)element ).getChildren()
                                    .stream()
                                    .filter( e -> e.getType() == ElementType.Text )
                                    .findAny()
                                    .isPresent() )
                            {
                                if( convertChildren.size() == 0 )
                                {
                                    break;
                                }
                                se_bounds = LocationUtils.getJoinedBounds( convertChildren );
                            }
                        }

                        convertedElements
                                .add( new StructureElement( element.getType(), se_bounds, convertChildren, element.getPageIndex(),
                                                            element.getElementID() ) );
                    }
                    else
                    {
                        convertedElements.add( element );
                    }
            }
        }

        // Only top-level words are handled here. Words inside structures went through this loop in
        // the recursive call.
        for( DrawableElement e : convertedElements )
        {
            if( e.getType() == ElementType.TextWord )
            {
                String str = e.getLabel();
                // The soft hyphen U+00AD is replaced with a plain hyphen in the compare word.
                if( str.indexOf( '\u00AD' ) >= 0 )
                {
                    WordElement word = (WordElement)e;
                    word.setWord( word.getCompareWord().replace( '\u00AD', '-' ), true );
                }
                if( caseInsensitive )
                {
                    WordElement word = (WordElement)e;
                    // replace umlauts and convert to lowercase
                    String lowercase = UmlautsUtils.replaceUmlauts( word.getCompareWord() ).toLowerCase();
                    // The word is only rewritten when lowercasing and umlaut replacement actually
                    // change it.
                    if( !lowercase.equals( word.getCompareWord() ) )
                    {
                        word.setWord( lowercase, true );
                    }
                }
            }
        }

        return convertedElements;
    }

    /**
     * Cheap pre-check for detectUnderlines. It looks for any horizontal line wider than 3,
     * descending into structure children.
     */
    private boolean hasHorizontalRule( List<DrawableElement> convertedElements )
    {
        for( DrawableElement element : convertedElements )
        {
            if( element.getType() == ElementType.LineHorizontal && element.getBounds().getWidth() > 3 )
            {
                return true;
            }
            else if( element.getType().isStructuralType() && element instanceof StructureElement )
            {
                if( hasHorizontalRule( ( (StructureElement)element ).getChildren() ) )
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Find all horizontal lines and underline texts
     */
    private List<DrawableElement> detectUnderlines( List<DrawableElement> convertedElements )
    {
        // Pages without a wide horizontal line skip the costly search setup.
        if( !hasHorizontalRule( convertedElements ) )
        {
            return convertedElements;
        }

        List<DrawableElement> unpacked = convertedElements;
        // Structures are flattened so lines and words inside them can be searched together.
        // Removal later works on the original nested list.
        if( StructureElement.hasStructures( convertedElements ) )
        {
            unpacked = StructureElement.unpack( convertedElements );
        }

        List<LineShape> lines = new ArrayList<>();
        // vertical lines to detect frame lines
        List<LineShape> vLines = unpacked.stream().filter( e -> e.getType() == ElementType.LineVertical ).map( e -> (LineShape)e )
                .collect( Collectors.toList() );
        // Vertical lines are indexed only if any exist. A null search means no line can touch a
        // frame edge.
        ElementSearch<LineShape> vSearch = vLines.isEmpty() ? null
                : new ElementSearch<LineShape>( LocationUtils.getJoinedBounds( vLines ) ).addAll( vLines );

        List<DrawableElement> words = new ArrayList<>();
        // new Line elements to remove
        Set<DrawableElement> exclude = new HashSet<>();
        for( DrawableElement element : unpacked )
        {
            switch( element.getType() )
            {
                case Line:
                    Rectangle2D bounds = element.getBounds();
                    // Zero-size lines are marked for removal and are never tested as underline
                    // partners.
                    if( bounds.getWidth() == 0 && bounds.getHeight() == 0 )
                    {
                        exclude.add( element );
                    }
                    break;
                case LineHorizontal:
                    // Horizontal lines wider than 2 are added to the searchable set along with
                    // words. This lets parallel lines be found when candidates are checked.
                    if( element.getBounds().getWidth() > 2 )
                    {
                        LineShape line = (LineShape)element;
                        words.add( element );
                        // A line with no stroke whose fill has no paint on the side chosen by its
                        // direction draws nothing. It stays searchable but is not a candidate.
                        if( ( line.getStroke() == null || line.getStrokePaint() == null ) && line.getFillPaint() instanceof TwoSidedPaint
                                && ( (TwoSidedPaint)line.getFillPaint() ).getPaint( line.getLine().getX1() > line.getLine().getX2() ) == null )
                        {
                            continue;
                        }
                        // A line with a vertical line at either end is treated as a border, not an
                        // underline.
                        if( vSearch == null || ( !hasVerticalLineNear( line.getLine().getP1(), vSearch ) //
                                && !hasVerticalLineNear( line.getLine().getP2(), vSearch ) ) )
                        {
                            lines.add( line );
                        }
                    }
                    break;
                case TextWord:
                    words.add( element );
                    break;
                default:
                    break;
            }
        }

        if( lines.isEmpty() )
        {
            return convertedElements;
        }

        // One spatial index over words and searchable horizontal lines is used for both the
        // candidate pass and the styling pass.
        ElementSearch<DrawableElement> search = new ElementSearch<DrawableElement>( LocationUtils.getJoinedBounds( words ) );
        search.addAll( words );

        List<UnderlineCandidate> candidates = new ArrayList<>();
        Set<LineShape> underlineFilter = new HashSet<>();
        // Built lazily with zero colour tolerance, so only exactly equal paints count as equal.
        PaintComparator pComparator = null;

        for( LineShape line : lines )
        {
            if( underlineFilter.contains( line ) )
            {
                continue;
            }
            Rectangle2D bb = line.getBounds();
            // The search area reaches 6 units above and below the line's y and lineTolerance past
            // each end.
            List<DrawableElement> nearby = search.getElementsInAreaAsList(
                                                                          new Rectangle2D.Double( bb.getMinX() - lineTolerance,
                                                                                                  bb.getY() - 6,
                                                                                                  bb.getWidth() + 2 * lineTolerance,
                                                                                                  12 ),
                                                                          true );
            boolean fLeft = false, fRight = false, strikeStyle = false, belowLine = false, startsAtWordEnd = false;
            for( DrawableElement e : nearby )
            {
                if( e == line )
                {
                    continue;
                }
                if( e.getType() == ElementType.LineHorizontal )
                {
                    Rectangle2D bb2 = e.getBounds();
                    // Another horizontal line with the same ends within lineTolerance and less
                    // than 6 units away is a twin. Twins with equal paints are ignored. Twins with
                    // different paints put both lines in the filter, and neither becomes an
                    // underline.
                    if( Math.abs( bb2.getMinX() - bb.getMinX() ) < lineTolerance && Math.abs( bb2.getMaxX() - bb.getMaxX() ) < lineTolerance
                            && Math.abs( bb2.getY() - bb.getY() ) < 6 )
                    {
                        // lines with equal colors are ignored, otherwise neither of the lines is an underline
                        if( pComparator == null )
                        {
                            DefaultProfile profile = new DefaultProfile();
                            profile.putValue( PDFCProperty.TOLERANCE_COLOR, "0" );
                            pComparator = new PaintComparator( profile );
                        }
                        LineShape line2 = (LineShape)e;
                        if( !( pComparator.isEqual( line.getFillPaint(), line2.getFillPaint() )
                                && pComparator.isEqual( line.getStrokePaint(), line2.getStrokePaint() ) ) )
                        {
                            if( !strikeStyle )
                            {
                                underlineFilter.add( line );
                            }
                            underlineFilter.add( line2 );
                            strikeStyle = true;
                        }
                    }
                    continue;
                }
                // Once both ends are matched, or a twin line was found, the other nearby elements
                // are no longer evaluated.
                if( exclude.contains( e ) || strikeStyle || ( fLeft && fRight ) )
                {
                    continue;
                }
                Rectangle2D bb2 = e.getBounds();
                // Positive distance means the line lies beyond the word's bottom edge. The extra
                // 0.001 lets a line touching the edge count as below.
                double distance = bb.getY() - LocationUtils.getMaxY( bb2 ) + 0.001;
                double wordHeight = Math.abs( bb2.getHeight() );
                // For a word height of 12, a distance from 0 up to 4 marks the line as below the
                // word. A distance between -8.4 and -3 marks it as running through the word. Any
                // other distance ignores the word.
                if( distance >= 0.0 && distance < wordHeight / 3 )
                {
                    belowLine = true;
                }
                else if( distance < -wordHeight * 0.25D && distance > -0.7 * wordHeight )
                {
                    belowLine = false;
                }
                else
                {
                    continue;
                }

                if( !fLeft )
                {
                    // The left end matches when the line starts where the word starts, within
                    // lineTolerance.
                    if( Math.abs( bb.getMinX() - bb2.getMinX() ) < lineTolerance )
                    {
                        fLeft = true;
                    }
                    else
                    {
                        // the line may start at the right edge of the word
                        double wsWidth = ( (WordElement)e ).getStyle().getWsWidthScaled();

                        // Otherwise a short line, under two space widths, that starts at the
                        // word's right edge within min(lineTolerance, 3) also matches. The
                        // right-end check then measures from the line start.
                        if( Math.abs( bb.getMinX() - bb2.getMaxX() ) < Math.min( lineTolerance, 3 ) && bb.getWidth() < wsWidth * 2 )
                        {
                            fLeft = true;
                            startsAtWordEnd = true;
                        }
                    }
                }
                if( fLeft && !fRight )
                {
                    // The right-end tolerance is the larger of the word's scaled space width and
                    // lineTolerance.
                    double tolerance = ( (WordElement)e ).getStyle().getWsWidthScaled();
                    tolerance = Math.max( tolerance, lineTolerance );
                    double minX = startsAtWordEnd ? bb.getMinX() : bb.getMaxX();
                    double rightX = minX - wordHeight / 2 - tolerance;
                    double leftX = bb.getMaxX() + wordHeight / 2 + tolerance;

                    double endX = bb2.getMaxX();
                    // The word must end inside an open window around the line end. For a line from
                    // 100 to 200, word height 10 and tolerance 3, the window runs from 192 to 208
                    // exclusive.
                    if( rightX < endX && leftX > endX )
                    {
                        fRight = true;
                    }
                }
            }
            if( fLeft && fRight )
            {
                if( !strikeStyle )
                {
                    line.setUnderline( true );
                    // Each candidate remembers whether the last word checked had the line below
                    // it. This decides underline versus strikethrough later.
                    candidates.add( new UnderlineCandidate( line, belowLine ) );
                }
            }
        }

        // Second pass over candidates. It checks for frames, decides which lines are removed, and
        // restyles the words the line marks.
        nextCandidate: for( UnderlineCandidate candidate : candidates )
        {
            LineShape line = candidate.line;
            if( !line.isUnderline() )
            {
                continue;
            }
            // Lines already marked for exclusion or filtered as twins are skipped, though they
            // keep their underline flag.
            boolean mergeRemove = exclude.contains( line ) || underlineFilter.contains( line );
            if( !mergeRemove )
            {
                double wrd_height = 0;
                // check for surrounding line
                List<LineShape> frame = findFrameLines( line, lines, vLines );
                if( frame != null )
                {
                    for( LineShape frameLine : frame )
                    {
                        wrd_height = Math.max( wrd_height, frameLine.getBounds().getHeight() );

                        // check if the y coordinate of the underline is bigger than the y coordinate of the frame lines.
                        double lineY = line.getBounds().getMinY();
                        double frameBoxY = frameLine.getBounds().getMinY();
                        // A frame line starting before the candidate's y rejects the candidate.
                        if( frameBoxY < lineY )
                        {
                            line.setUnderline( false );
                            continue nextCandidate;
                        }
                    }
                    // The whole frame is removed from the output. In strict mode the candidate
                    // line itself stays.
                    exclude.addAll( frame );
                    if( strictContinuous )
                    {
                        exclude.remove( line );
                    }
                }
                else
                {
                    // Without a frame, only lines with a visible stroke can underline. Their
                    // stroke width is then used as the thickness limit for words.
                    if( line.getStrokePaint() == null || line.getStroke() == null )
                    {
                        line.setUnderline( false );
                        continue;
                    }
                    wrd_height = line.getStroke().getLineWidth();
                    // In non-strict mode the underline is removed because its meaning now lives in
                    // the word style.
                    if( !strictContinuous )
                    {
                        exclude.add( line );
                    }
                }
                Rectangle2D bb = line.getBounds();
                Collection<DrawableElement> others = search.getElementsInArea(
                                                                              new Rectangle2D.Double( bb.getMinX() - lineTolerance,
                                                                                                      bb.getY() - 6,
                                                                                                      bb.getWidth() + 2 * lineTolerance,
                                                                                                      12 ),
                                                                              false );
                TextStyle strikeStyle = null;
                TextStyle lastStyle = null;
                for( DrawableElement wrd : others )
                {
                    if( wrd.getType() != ElementType.TextWord )
                    {
                        continue;
                    }
                    Rectangle2D bounds2 = LocationUtils.getNormedBounds( wrd );
                    double wordHeight = Math.abs( bounds2.getHeight() );
                    double distance = bb.getY() - LocationUtils.getMaxY( bounds2 );
                    // A word qualifies when it passes the same vertical-distance test as in the
                    // first pass, without the 0.001 bias. The line thickness must be at most half
                    // the word height, and the word must lie within the line span plus
                    // lineTolerance on each side.
                    if( !( //
                    ( distance >= 0.0 && distance < wordHeight / 3 ) //
                            || ( distance < -wordHeight * 0.25D && distance > -0.7 * wordHeight ) //
                    ) || ( wrd_height > bounds2.getHeight() / 2 ) //
                            || !( bounds2.getMinX() > bb.getMinX() - lineTolerance && bounds2.getMaxX() < bb.getMaxX() + lineTolerance ) )
                    {
                        continue;
                    }
                    WordElement word = (WordElement)wrd;
                    TextStyle style = word.getStyle();
                    // A new style copy is made only when the style or its colours change.
                    // Consecutive words with the same style share one copy.
                    if( !style.equalsWithColors( lastStyle ) || strikeStyle == null )
                    {
                        strikeStyle = new TextStyle( style );
                        // Lines below the text, and any superscript word, give underline. Lines
                        // through the text give strikethrough.
                        if( candidate.preferUnderline || style.isSuperscript() )
                        {
                            strikeStyle.setUnderlined();
                        }
                        else
                        {
                            strikeStyle.setStrikethrough();
                        }
                    }
                    word.setStyle( strikeStyle );
                    lastStyle = style;
                }
                // If no word was restyled, the line loses its underline mark.
                if( strikeStyle == null )
                {
                    line.setUnderline( false );
                }
            }
        }

        if( exclude.size() == 0 )
        {
            return convertedElements;
        }

        // remove the excluded lines from the list
        List<DrawableElement> filtered = new ArrayList<>( Math.max( 16, convertedElements.size() - exclude.size() ) );
        for( DrawableElement element : convertedElements )
        {
            if( exclude.contains( element ) )
            {
                continue;
            }
            if( element.getType().isStructuralType() )
            {
                if( removeFromStructure( (StructureElement)element, exclude ) )
                {
                    filtered.add( element );
                }
            }
            else
            {
                filtered.add( element );
            }
        }
        return filtered;
    }

    /**
     * Looks in a 4 by 4 box around the point for a vertical line taller than 6. An unstroked line
     * counts anywhere in the box. A stroked one must have its x within 0.6 of its stroke width
     * from the point.
     */
    private boolean hasVerticalLineNear( Point2D point2d, ElementSearch<? extends DrawableElement> search )
    {
        // The tolerance is set to 0 on the shared search object before each query, so the box is
        // searched exactly.
        search.setSearchAreaTolerance( 0 );
        for( DrawableElement e : search.getElementsInArea( new Rectangle2D.Double( point2d.getX() - 2, point2d.getY() - 2, 4, 4 ) ) )
        {
            if( e.getType() == ElementType.LineVertical && e.getBounds().getHeight() > 6 )
            {
                LineShape line = (LineShape)e;
                if( line.getStroke() == null || line.getStrokePaint() == null //
                        || Math.abs( point2d.getX() - line.getX() ) <= //
                                line.getStroke().getLineWidth() * 0.6 )
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Pairs a line that reached both word ends with the vertical placement found for it.
     * preferUnderline is true when the line sat below the last word checked.
     */
    private static class UnderlineCandidate
    {

        private LineShape line;

        private boolean preferUnderline;

        /**
         * New instance
         *
         * @param line potential underline line
         * @param preferUnderline {@code true} if the line should be used as an underline
         */
        public UnderlineCandidate( LineShape line, boolean preferUnderline )
        {
            this.line = line;
            this.preferUnderline = preferUnderline;
        }
    }

    /**
     * Removes excluded elements from the direct children of a structure, changing its child list
     * in place. Nested structures are not searched. It returns true when the structure should
     * stay: either nothing was removed or some children remain.
     */
    private boolean removeFromStructure( StructureElement element, Set<DrawableElement> exclude )
    {
        List<DrawableElement> children = element.getChildren();
        if( !children.stream().filter( c -> exclude.contains( c ) ).findAny().isPresent() )
        {
            return true; // do nothing if structure does not contain excluded elements
        }
        List<DrawableElement> newChildren = children.stream().filter( c -> !exclude.contains( c ) ).collect( Collectors.toList() );
        children.clear();
        children.addAll( newChildren );
        return children.size() > 0;
    }

    /**
     * Find two vertical and one more horizontal line that build a frame together with the given line.
     */
    private List<LineShape> findFrameLines( LineShape line, List<LineShape> lines, List<LineShape> vLines )
    {
        // Builds a frame from the given line, two vertical lines whose ends meet the line's ends,
        // and a second horizontal line across their opposite ends. It returns null when any part
        // is missing or the verticals differ in height. The order is the line at the verticals'
        // minimum-y end, then left, then the opposite line, then right.
        LineShape left = null;
        LineShape right = null;
        boolean top = false;
        Rectangle2D bb = line.getBounds();
        double minX = bb.getMinX();
        double maxX = bb.getMaxX();
        double y = bb.getY();
        for( LineShape candidate : vLines )
        {
            bb = candidate.getBounds();
            boolean candidateTop;
            // candidateTop is true when the vertical line's minimum y meets the horizontal line.
            // top then holds this for the last vertical matched.
            if( isSimilar( LocationUtils.getMinY( bb ), y, candidate, line ) )
            {
                candidateTop = true;
            }
            else if( isSimilar( LocationUtils.getMaxY( bb ), y, candidate, line ) )
            {
                candidateTop = false;
            }
            else
            {
                continue; // no match -> check next candidate
            }
            if( isSimilar( bb.getX(), minX, candidate, line ) )
            {
                left = candidate;
                top = candidateTop;
                if( right == null )
                {
                    continue; // find right line next
                }
                break; // left & right found
            }
            if( isSimilar( bb.getX(), maxX, candidate, line ) )
            {
                right = candidate;
                top = candidateTop;
                if( left == null )
                {
                    continue; // find left line next
                }
                break; // left & right found
            }
            // no match -> check next candidate
        }
        if( left == null || right == null )
        {
            return null;
        }
        bb = left.getBounds();
        // Both verticals must have similar heights, using the stroke-based tolerance of isSimilar.
        if( !isSimilar( bb.getHeight(), right.getBounds().getHeight(), left, right ) )
        {
            return null; // should be of equal height
        }

        double tbY;
        // The opposite horizontal line is looked for at the far end of the left vertical.
        if( top )
        {
            tbY = LocationUtils.getMaxY( bb );
        }
        else
        {
            tbY = LocationUtils.getMinY( bb );
        }
        for( LineShape candidate : lines )
        {
            bb = candidate.getBounds();
            if( candidate != line && isSimilar( bb.getMinX(), minX, candidate, line ) && isSimilar( bb.getMaxX(), maxX, candidate, line )
                    && isSimilar( bb.getY(), tbY, candidate, line ) )
            {
                List<LineShape> frame = new ArrayList<>();
                frame.add( top ? line : candidate );
                frame.add( left );
                frame.add( top ? candidate : line );
                frame.add( right );
                return frame;
            }
        }
        return null;
    }

    /**
     * Compares with a tolerance of 1.5 times the larger of 0.05 and both stroke widths. With
     * strokes of 1 and 2 the allowed difference is 3. Lines without a stroke add nothing.
     */
    public static boolean isSimilar( double d, double d1, LineShape line, LineShape candidate )
    {
        double tolerance = DOUBLE_TOLERANCE;
        if( line.getStroke() != null )
        {
            tolerance = Math.max( tolerance, line.getStroke().getLineWidth() );
        }
        if( candidate.getStroke() != null )
        {
            tolerance = Math.max( tolerance, candidate.getStroke().getLineWidth() );
        }
        return Math.abs( d - d1 ) <= tolerance * 1.5;
    }

    /**
     * Fixed comparison within 0.05, with no stroke widths involved.
     */
    public static boolean isSimilar( double d, double d1 )
    {
        return Math.abs( d - d1 ) <= DOUBLE_TOLERANCE;
    }

    /**
     * Adds an element to the list. Also, checks for the size of the elements.
     *
     * @param filteredElements The list in which the element must be included
     */
    private void addConvertedElement( DrawableElement drawableElement, boolean convertShape, Dimension pageSize,
                                      List<DrawableElement> filteredElements )
    {
        // Images are kept only when their integer bounds have positive width and height.
        if( drawableElement instanceof ImageElement )
        {
            ImageElement imgElement = (ImageElement)drawableElement;
            Rectangle rect = LocationUtils.getBounds( imgElement );
            if( rect.width > 0 && rect.height > 0 )
            {
                filteredElements.add( imgElement );
            }
        }
        else if( drawableElement instanceof ShapeElement )
        {
            ShapeElement shape = (ShapeElement)drawableElement;
            if( shape.getIsClip() )
            {
                return;
            }
            // A white-filled shape covering the whole page is a background and is dropped.
            if( pageSize != null && Color.WHITE.equals( shape.getFillPaint() )
                    && shape.getBounds().getBounds().contains( 0, 0, pageSize.width, pageSize.height ) )
            {
                return;
            }
            Shape baseShape = shape.getShape();
            boolean fill = shape.getFillPaint() != null;
            // Shapes made of several separate sub-paths are split so each gets its own element and
            // a descendant id by index.
            if( isCompoundPath( baseShape, fill ) )
            {
                List<Shape> shapes = splitSubPaths( baseShape, fill );
                for( int i = 0; i < shapes.size(); i++ )
                {
                    Shape subShape = shapes.get( i );
                    Rectangle2D bounds2D = subShape.getBounds2D();
                    Point2D.Double translatedPosition = new Point2D.Double( bounds2D.getX(), bounds2D.getY() );
                    ShapeElement shapeElement = new ShapeElement( false, shape.getPageIndex(), //
                                                                  translatedPosition,
                                                                  subShape, //
                                                                  shape.getStroke(), shape.getStrokePaint(), //
                                                                  shape.getFillPaint(), drawableElement.getElementID().getDescendant( i ) );
                    if( convertShape )
                    {
                        filteredElements.addAll( toLineShapes( shapeElement ) );
                    }
                    else
                    {
                        filteredElements.add( shapeElement );
                    }
                }
            }
            else if( convertShape )
            {
                filteredElements.addAll( toLineShapes( shape ) );
            }
            else
            {
                filteredElements.add( shape );
            }
        }
    }

    List<DrawableElement> toLineShapes( ShapeElement shape )
    {
        Paint strokePaint = shape.getStrokePaint();
        Paint fillPaint = shape.getFillPaint();
        // The stroke is used only when a stroke paint exists, so a stroke without paint counts as
        // no stroke.
        BasicStroke stroke = strokePaint == null ? null : shape.getStroke();
        // Without a visible stroke the shape is handled as a fill. A fill with no paint produces
        // nothing.
        boolean fill = strokePaint == null || stroke == null;
        if( fill )
        {
            if( fillPaint == null )
            {
                return new ArrayList<>();
            }
            Rectangle2D bb = shape.getBounds();
            double width = bb.getWidth();
            double height = bb.getHeight();
            if( width == 0 && height == 0 )
            {
                return new ArrayList<>();
            }
            // A filled shape with zero width or height becomes one line along its bounds, painted
            // with the fill paint and a zero-width stroke. Bounds at (10, 20) with width 0 and
            // height 5 give the line from (10, 20) to (10, 25).
            if( width == 0 || height == 0 )
            {
                Line2D.Double line = new Line2D.Double( bb.getX(), bb.getY(), bb.getX() + width, bb.getY() + height );
                List<DrawableElement> list = new ArrayList<>( 1 );
                list.add( new LineShape( line, fillPaint, null, new BasicStroke( 0f ), shape.getPageIndex(),
                                         shape.getElementID().getDescendant() ) );
                return list;
            }
        }
        List<?> rawSegments = shape.getShapeSegments();
        if( rawSegments == null )
        {
            return new ArrayList<>();
        }
        List<DrawableElement> elementList = new ArrayList<>( rawSegments.size() );

        // Vertex list of the current closed sub-path, kept only for filled shapes so a
        // TwoSidedPaint can be assigned when the path closes.
        List<Point2D> fillVerticles = null;
        Point2D fillStart = null;
        Point2D lastPoint = null;
        // Stays true only while every segment is a straight line. Curves switch it off and skip
        // rectangle collapsing.
        boolean fixedTolerance = true;
        LineShape last = null;
        int pageIndex = shape.getPageIndex();
        ElementID eId = shape.getElementID();
        int fillStartIndex = 0;
        if( fillPaint != null )
        {
            fillVerticles = new ArrayList<>( rawSegments.size() + 2 );
        }
        for( Object segment : rawSegments )
        {
            // The child id uses the current element count. A merged line replaces the last element
            // and reuses the next index.
            ElementID childID = eId.getDescendant( elementList.size() );
            GeomShape shape2 = null;
            if( segment instanceof Line2D )
            {
                Line2D line = (Line2D)segment;
                shape2 = new LineShape( line, strokePaint, fillPaint, stroke, pageIndex, childID );
                if( fillStart == null )
                {
                    fillStart = line.getP1();
                    if( fillVerticles != null )
                    {
                        fillVerticles.add( fillStart );
                    }
                    else
                    {
                        fillStartIndex = elementList.size();
                    }
                }
                lastPoint = line.getP2();

                // check for line combine
                if( last != null && last.getLine().getP2().equals( line.getP1() ) && last.canMergeByAngle( (LineShape)shape2, true ) )
                {
                    elementList.remove( elementList.size() - 1 );
                    if( fillVerticles != null )
                    {
                        fillVerticles.remove( fillVerticles.size() - 1 );
                    }
                    shape2 = new LineShape( new Line2D.Double( last.getLine().getP1(), line.getP2() ), strokePaint, fillPaint,
                                            stroke, pageIndex, childID );
                }
                else
                {
                    last = (LineShape)shape2;
                }
            }
            else if( segment instanceof CubicCurve2D )
            {
                CubicCurve2D curve = (CubicCurve2D)segment;
                shape2 = new CubicCurveShape( curve, strokePaint, fillPaint, stroke, pageIndex, childID );
                if( fillStart == null )
                {
                    fillStart = curve.getP1();
                    if( fillVerticles != null )
                    {
                        fillVerticles.add( fillStart );
                    }
                    else
                    {
                        fillStartIndex = elementList.size();
                    }
                }
                lastPoint = curve.getP2();
                fixedTolerance = false;
                // Curves break the chain, so the next line is never merged across a curve.
                last = null;
            }
            else if( segment instanceof QuadCurve2D )
            {
                QuadCurve2D curve = (QuadCurve2D)segment;
                shape2 = new QuadCurveShape( curve, strokePaint, fillPaint, stroke, pageIndex, childID );
                if( fillStart == null )
                {
                    fillStart = curve.getP1();
                    if( fillVerticles != null )
                    {
                        fillVerticles.add( fillStart );
                    }
                    else
                    {
                        fillStartIndex = elementList.size();
                    }
                }
                lastPoint = curve.getP2();
                fixedTolerance = false;
                last = null;
            }
            if( shape2 != null )
            {
                elementList.add( shape2 );
                if( fillVerticles != null )
                {
                    // When the sub-path closes, all segments added since the previous closed
                    // sub-path get a shared TwoSidedPaint. The backward walk stops at the first
                    // segment that already has one.
                    if( fillStart.equals( lastPoint ) )
                    {
                        fillVerticles.add( lastPoint );
                        boolean hasDeviation = hasAngularDeviation( fillVerticles );
                        TwoSidedPaint twoSidePaint = new TwoSidedPaint( fillPaint, childID, hasDeviation );
                        for( int i = elementList.size() - 1; i >= 0; i-- )
                        {
                            GeomShape e = (GeomShape)elementList.get( i );
                            if( e.getFillPaint() instanceof TwoSidedPaint )
                            {
                                break;
                            }
                            e.setFillPaint( twoSidePaint );
                        }
                        fillStart = null;
                        fillVerticles.clear();
                    }
                    else
                    {
                        fillVerticles.add( lastPoint );
                    }
                }
                else if( fillStart.equals( lastPoint ) && fillStartIndex < elementList.size() - 1 )
                {
                    // check for line combine of the first and the last line of a closed path
                    DrawableElement e1 = elementList.get( fillStartIndex );
                    DrawableElement e2 = elementList.get( elementList.size() - 1 );
                    if( e1 instanceof LineShape && e2 instanceof LineShape )
                    {
                        LineShape l1 = (LineShape)e1;
                        LineShape l2 = (LineShape)e2;
                        if( l1.canMergeByAngle( l2, true ) )
                        {
                            // The first line is extended back to the start of the last line, which
                            // is then removed.
                            l1.getLine().setLine( l2.getLine().getP1(), l1.getLine().getP2() );
                            elementList.remove( elementList.size() - 1 );
                        }
                    }
                    fillStart = null;
                }
            }
        }
        // Only paths made of straight lines can be thin rectangles that collapse into a single
        // line.
        if( fixedTolerance )
        {
            elementList = collapseRectangleLines( shape, elementList );
        }

        return elementList;
    }

    /**
     * Checks whether the angles of the closed polygon differ from the angle sum of a simple polygon.
     */
    private boolean hasAngularDeviation( List<Point2D> fl )
    {
        // Expects a closed vertex list whose last point equals the first. It sums the angles at
        // each distinct vertex and compares the sum with (n - 2) times pi for n vertices. For a
        // square the list has 5 points, the target is 2 pi, and four right angles match it. With
        // the opposite winding each angle becomes 2 pi minus itself, so the flag is true.
        double sumAngle = 0;
        for( int i = 0; i < fl.size() - 2; i++ )
        {
            sumAngle += angleBetween( fl.get( i ), fl.get( i + 1 ), fl.get( i + 2 ) );
        }
        sumAngle += angleBetween( fl.get( fl.size() - 2 ), fl.get( 0 ), fl.get( 1 ) );
        double target = Math.PI * ( fl.size() - 3 );
        return Math.abs( target - sumAngle ) > DOUBLE_TOLERANCE;
    }

    /**
     * determine angle in rad between two points and a fixed middle point
     */
    static double angleBetween( Point2D p1, Point2D mid, Point2D p2 )
    {
        // eq is the dot product and det the cross product of the two vectors from mid. acos gives
        // 0 to pi, and a positive det maps the angle onto the far side. For p1 (1,0), mid (0,0)
        // and p2 (0,1), det is 1, so the result is 3 pi / 2. With p2 (0,-1) it is pi / 2. A point
        // equal to mid gives NaN.
        double eq = ( ( p1.getX() - mid.getX() ) * ( p2.getX() - mid.getX() ) + ( p1.getY() - mid.getY() ) * ( p2.getY() - mid.getY() ) );
        double det = ( ( p1.getX() - mid.getX() ) * ( p2.getY() - mid.getY() ) - ( p2.getX() - mid.getX() ) * ( p1.getY() - mid.getY() ) );
        double dist1 = p1.distance( mid );
        double dist2 = p2.distance( mid );

        double angle = Math.acos( eq / ( dist1 * dist2 ) );
        if( det > 0 )
        {
            angle = ( 2 * Math.PI ) - angle;
        }
        return angle % ( 2 * Math.PI );
    }

    /**
     * Splits a path into sub-paths. A close always ends the current sub-path. A move ends it only
     * for stroked shapes, so filled shapes keep holes and inner contours in one path. A segment
     * after a close without a new move restarts at the last move point.
     */
    private List<Shape> splitSubPaths( Shape baseShape, boolean fill )
    {
        List<Shape> shapes = new ArrayList<>();
        PathIterator pathIterator = baseShape.getPathIterator( new AffineTransform() );
        double[] d = new double[6];
        boolean hasSegments = false;
        GeneralPath path = new GeneralPath( pathIterator.getWindingRule() );
        Point2D.Double start = null;
        boolean hadMove = false;
        while( !pathIterator.isDone() )
        {
            int action = pathIterator.currentSegment( d );
            switch( action )
            {
                case PathIterator.SEG_CLOSE :
                    if( hasSegments )
                    {
                        path.closePath();
                        shapes.add( path );
                        path = new GeneralPath( pathIterator.getWindingRule() );
                        hasSegments = false;
                        hadMove = false;
                    }
                    break;
                case PathIterator.SEG_MOVETO :
                    if( hasSegments && !fill )
                    {
                        path.closePath();
                        shapes.add( path );
                        path = new GeneralPath( pathIterator.getWindingRule() );
                        hasSegments = false;
                    }
                    path.moveTo( d[0], d[1] );
                    start = new Point2D.Double( d[0], d[1] );
                    hadMove = true;
                    break;
                case PathIterator.SEG_LINETO :
                    if( !hadMove && start != null )
                    {
                        path.moveTo( start.getX(), start.getY() );
                        hadMove = true;
                    }
                    hasSegments = true;
                    path.lineTo( d[0], d[1] );
                    break;
                case PathIterator.SEG_QUADTO :
                    if( !hadMove && start != null )
                    {
                        path.moveTo( start.getX(), start.getY() );
                        hadMove = true;
                    }
                    hasSegments = true;
                    path.quadTo( d[0], d[1], d[2], d[3] );
                    break;
                case PathIterator.SEG_CUBICTO :
                    if( !hadMove && start != null )
                    {
                        path.moveTo( start.getX(), start.getY() );
                        hadMove = true;
                    }
                    hasSegments = true;
                    path.curveTo( d[0], d[1], d[2], d[3], d[4], d[5] );
                    break;
                default :
                    break;
            }
            pathIterator.next();
        }
        if( hasSegments )
        {
            shapes.add( path );
        }
        return shapes;
    }

    /**
     * True when drawing resumes after a sub-path has ended. For filled shapes only a close ends a
     * sub-path, since moves are ignored. Two rectangles that each end with a close are a compound
     * path. One rectangle, or a fill whose contours are joined only by moves, is not.
     */
    private boolean isCompoundPath( Shape baseShape, boolean fill )
    {
        PathIterator pathIterator = baseShape.getPathIterator( new AffineTransform() );
        double[] d = new double[6];
        boolean subpath = false;
        boolean finished = false;
        while( !pathIterator.isDone() )
        {
            int action = pathIterator.currentSegment( d );
            pathIterator.next();
            if( fill && action == PathIterator.SEG_MOVETO )
            {
                continue;
            }
            if( action == PathIterator.SEG_CLOSE || action == PathIterator.SEG_MOVETO )
            {
                if( subpath )
                {
                    finished = true;
                }
            }
            else
            {
                if( finished )
                {
                    return true;
                }
                subpath = true;
            }
        }
        return false;
    }

    private List<DrawableElement> collapseRectangleLines( ShapeElement shape, List<DrawableElement> elementList )
    {
        // Only four-segment paths that are filled or stroked, but not both, are candidates.
        if( elementList.size() != 4 || ( shape.getFillPaint() != null && shape.getStrokePaint() != null ) )
        {
            return elementList;
        }
        Rectangle2D bounds = shape.getBounds();
        double width = bounds.getWidth();
        double height = bounds.getHeight();
        // The list stays as is when both sides exceed 5, or when neither side is at least ten
        // times the other. A 100 by 2 shape passes on.
        if( height > 5 && width > 5 || height / width < 10 && width / height < 10 )
        {
            return elementList;
        }
        boolean fill;
        if( shape.getFillPaint() != null )
        {
            fill = true;
        }
        else if( shape.getStrokePaint() != null && shape.getStroke() != null && shape.getStroke().getDashArray() == null )
        {
            // stroked rectangle that still draws a box
            float lineWidth = shape.getStroke().getLineWidth();
            // A stroked box is collapsed only when the stroke is at least as wide as one side, so
            // the box draws as a solid bar.
            if( lineWidth < width && lineWidth < height )
            {
                // not a huge line
                return elementList;
            }
            fill = false;
        }
        else
        {
            return elementList;
        }

        boolean bottom = false;
        boolean top = false;
        boolean left = false;
        boolean right = false;
        // Every segment must be a horizontal line spanning the width or a vertical line spanning
        // the height. Anything else returns the input unchanged.
        for( DrawableElement element : elementList )
        {
            if( !( element instanceof LineShape ) )
            {
                return elementList;
            }
            LineShape line = (LineShape)element;
            Line2D line2d = line.getLine();
            switch( element.getType() )
            {
                case LineHorizontal :
                    if( !isSimilar( Math.abs( line2d.getX1() - line2d.getX2() ), width ) )
                    {
                        return elementList;
                    }
                    if( !isSimilar( line2d.getY1(), bounds.getMinY() ) )
                    {
                        bottom = true;
                    }
                    else if( !isSimilar( line2d.getY1(), bounds.getMaxY() ) )
                    {
                        top = true;
                    }
                    else
                    {
                        return elementList;
                    }
                    break;
                case LineVertical :
                    if( !isSimilar( Math.abs( line2d.getY1() - line2d.getY2() ), height ) )
                    {
                        return elementList;
                    }
                    if( !isSimilar( line2d.getX1(), bounds.getMinX() ) )
                    {
                        left = true;
                    }
                    else if( !isSimilar( line2d.getX1(), bounds.getMaxX() ) )
                    {
                        right = true;
                    }
                    else
                    {
                        return elementList;
                    }
                    break;
                default :
                    return elementList;
            }
        }
        if( !( bottom && top && left && right ) )
        {
            return elementList; // this is not a rectangle
        }

        // this is a rectangle
        elementList = new ArrayList<>();
        if( !fill )
        {
            // For stroked boxes the line covers the outline including the stroke, so the bounds
            // grow by the stroke.
            bounds = shape.getStroke().createStrokedShape( bounds ).getBounds2D();
            width = bounds.getWidth();
            height = bounds.getHeight();
        }
        Line2D.Double line2d;
        BasicStroke stroke;
        // One line along the long side through the center, its stroke as wide as the short side,
        // painted with the shape's fill or stroke paint; bounds 0,0,100,2 give a line from (0,1) to (100,1)
        // with width 2.
        if( width > height )
        {
            line2d = new Line2D.Double( bounds.getMinX(), bounds.getCenterY(), bounds.getMaxX(), bounds.getCenterY() );
            stroke = new BasicStroke( (float)height );
        }
        else
        {
            line2d = new Line2D.Double( bounds.getCenterX(), bounds.getMinY(), bounds.getCenterX(), bounds.getMaxY() );
            stroke = new BasicStroke( (float)width );
        }
        // The single line takes the fill paint for fills and the stroke paint for stroked boxes,
        // with no fill of its own.
        elementList.add( new LineShape( line2d, fill ? shape.getFillPaint() : shape.getStrokePaint(), null, stroke, shape.getPageIndex(),
                                        shape.getElementID().getDescendant() ) );
        return elementList;
    }

    /**
     * Get the appearance for the current annotation
     *
     * @param anno the annotation element
     * @return the appearance or null if not supported
     */
    private static HighlightData.Highlight.Appearance getHighlightAppearance( AnnotationElement anno )
    {
        // Annotations with empty bounds get no appearance and are skipped in sortOrFilterPage.
        if( LocationUtils.getNormedBounds( anno ).isEmpty() )
        {
            return null; // no position no output
        }

        String subtype = anno.getSubtype();
        if( subtype.equals( "Highlight" ) )
        {
            return HighlightData.Highlight.Appearance.FILLED_RECTANGLE;
        }
        if( subtype.equals( "StrikeOut" ) )
        {
            return HighlightData.Highlight.Appearance.STRIKEOUT;
        }
        if( subtype.equals( "Underline" ) )
        {
            return HighlightData.Highlight.Appearance.UNDERLINE;
        }

        // These subtypes have no built-in style and are drawn from their own appearance when a
        // render cache exists. Any subtype not listed returns null.
        if( subtype.equals( "Text" ) || //
                subtype.equals( "FreeText" ) || //
                subtype.equals( "Line" ) || //
                subtype.equals( "Circle" ) || //
                subtype.equals( "Square" ) || //
                subtype.equals( "Polygon" ) || //
                subtype.equals( "Caret" ) || //
                subtype.equals( "Stamp" ) || //
                subtype.equals( "Ink" ) || //
                subtype.equals( "PolyLine" ) || //
                subtype.equals( "Squiggly" ) )
        {
            return HighlightData.Highlight.Appearance.CUSTOM;
        }

        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AnnotationHighlightData getHighlightProvider()
    {
        return annotationHighlights;
    }

    private void addRotatedTextLines( Map<Double, TextGroup> rotatedText, List<DrawableElement> elements, int page,
                                      boolean isFirstFile, boolean createBreakIterator )
    {
        // If the page also holds unrotated text, rotated runs are joined into one line only when
        // the gaps between them are small.
        boolean textOnly = true;
        for( DrawableElement element : elements )
        {
            if( ( element.getType() == ElementType.Text || element.getType() == ElementType.TextWord ) //
                    && element.getRotation() == 0 )
            {
                textOnly = false;
                break;
            }
        }
        for( Map.Entry<Double, TextGroup> entry : rotatedText.entrySet() )
        {
            new AffineTransform().rotate( entry.getKey() );
            List<DrawableElement> list = entry.getValue().getElements();

            for( DrawableElement element : list )
            {
                TextElement text = (TextElement)element;
                // Each run's bounds are recomputed from a baseline-aligned copy of its matrix
                // before the runs are sorted and split into lines.
                AffineTransform transform2 = new AffineTransform( text.getTransformMatrix() );
                alignToBaseline( transform2 );
                text.calculateBounds( transform2, text.getTextWidth(), text.getTextHeight() );
            }
            ElementSorter.alignAndSort( list, 0.15, true, true );

            // sort list with independet of one axis
            Collections.sort( list, ElementSorter.YX_COMPARATOR );

            // split text lines
            TextElement last = null;
            List<DrawableElement> buffer = new ArrayList<>();
            List<StructureElement> textLines = new ArrayList<>();
            for( DrawableElement element : list )
            {
                TextElement text = (TextElement)element;
                // A run that does not continue the previous one starts a new line, and the
                // collected buffer becomes a text line.
                if( last != null && !isSameTextLine( last, text, !textOnly ) )
                {
                    // new line
                    StructureElement line = buildTextLine( buffer, page, isFirstFile, createBreakIterator );
                    if( line != null )
                    {
                        textLines.add( line );
                    }
                    buffer = new ArrayList<>();
                }
                buffer.add( element );
                last = text;
            }
            // Flushes the runs still in the buffer as the last line.
            StructureElement line = buildTextLine( buffer, page, isFirstFile, createBreakIterator );
            if( line != null )
            {
                textLines.add( line );
            }

            // insert all lines at correct position of the list
            for( int i = 0; i < textLines.size(); i++ )
            {
                line = textLines.get( i );
                // A negative binary search result encodes the insertion point as -1 - idx.
                int idx = Collections.binarySearch( elements, line, ElementSorter.YX_COMPARATOR );
                if( idx < 0 )
                {
                    idx = -1 - idx;
                }
                // insert behind the text lines that were already added
                for( ; idx < elements.size(); idx++ )
                {
                    DrawableElement insert = elements.get( idx );
                    if( insert.getType().isStructuralType() )
                    {
                        if( textLines.indexOf( insert ) >= 0 )
                        {
                            continue;
                        }
                    }
                    break;
                }
                elements.add( idx, line );
            }

        }

    }

    /**
     * Checks whether the text follows the last text in the same line.
     *
     * @param last the previous text
     * @param text the current text
     * @param forceWordEnd true if the space between the texts must be small
     * @return true if both texts belong to the same line
     */
    private boolean isSameTextLine( TextElement last, TextElement text, boolean forceWordEnd )
    {
        // Runs must share exactly the same y and must not move backwards in x.
        if( last.getY() != text.getY() || last.getX() > text.getX() )
        {
            return false;
        }
        if( !forceWordEnd )
        {
            // rotated text can be a word in multiple lines in this case no space exists between the words given.
            return true;
        }

        // check spacing between last and current
        double space = //
                ( last.getStyle().getWsWidthScaled() + text.getStyle().getWsWidthScaled() ) / 2;
        // The gap must be under 2.5 times the average scaled space width. With widths 4 and 6 the
        // average is 5, so gaps up to 12.5 are allowed.
        double spaceBetween = text.getX() - last.getBounds().getMaxX();
        return spaceBetween < space * 2.5;
    }

    /**
     * Converts the rotated texts of one line to words and builds a text line structure from them.
     *
     * @param buffer the texts of the line
     * @param page the page index
     * @param isFirstFile true for the first document
     * @param createBreakIterator whether a break iterator is used to split words
     * @return the text line or null if no word exists
     */
    private StructureElement buildTextLine( List<DrawableElement> buffer, int page, boolean isFirstFile, boolean createBreakIterator )
    {
        if( buffer.size() == 0 )
        {
            return null;
        }
        // The first run's original matrix is kept to map word bounds back into the rotated frame.
        AffineTransform transform = new AffineTransform( ( (TextElement)buffer.get( 0 ) ).getTransformMatrix() );

        // Original matrices are saved here because each run is changed for conversion and must be
        // restored afterwards.
        Map<DrawableElement, double[]> backup = new HashMap<>( buffer.size() );
        for( DrawableElement element : buffer )
        {
            TextElement text = (TextElement)element;
            // create text bounds relative to baseline and calculate the word bounds as child element too
            double[] matrix = text.getTransformMatrix();
            backup.put( element, matrix );

            // zoomX is the length of the matrix's first column, the run's scale without its
            // rotation.
            double zoomX = Math.sqrt( matrix[0] * matrix[0] + matrix[2] * matrix[2] );
            text.setClip( null );
            // Each run gets an unrotated matrix with a flipped y axis at its own position, and its
            // clip is cleared. Word conversion then works as for horizontal text.
            text.setTransformMatrix( new double[] { zoomX, 0, 0, -zoomX, element.getX(), element.getY() } );
        }
        List<DrawableElement> words = convertElements( buffer, page, isFirstFile, createBreakIterator );

        if( words.size() == 0 )
        {
            return null; // no text
        }

        TextElement first = (TextElement)buffer.get( 0 );
        TextElement last = (TextElement)buffer.get( buffer.size() - 1 );
        // The scale is divided out, leaving only rotation and translation to map baseline-relative
        // word boxes onto the page.
        double zoomX = Math.sqrt( transform.getScaleX() * transform.getScaleX() + transform.getShearX() * transform.getShearX() );
        transform.scale( 1d / zoomX, 1d / zoomX );
        Rectangle2D textLineBounds = last.getBounds();
        // The line width runs from the first run's left edge to the last run's right edge.
        double textLineWidth = textLineBounds.getMaxX() - first.getBounds().getMinX();
        // A single word is given the whole line box: full line width and the first run's text
        // height times zoomX, mapped through the transform.
        if( words.size() == 1 )
        {
            // single word -> the word bounds are equals to the textline bounds.
            TextElement text = (TextElement)buffer.get( 0 );
            WordElement word = (WordElement)words.get( 0 );
            word.setBounds(
                    LocationUtils.createTransformedBounds( transform, new Rectangle2D.Double( 0, 0, textLineWidth, text.getTextHeight() * zoomX ) ) );
            word.setStartPointX( new Point2D.Double( transform.getTranslateX(), transform.getTranslateY() ) );

            // restore state
            restoreTextMatrices( buffer, backup );
            return new StructureElement( ElementType.TextLine, LocationUtils.getNormedBounds( word ), words,
                                         words.get( 0 ).getPageIndex(), words.get( 0 ).getElementID().getDescendant() );
        }

        // get heights
        double maxHeight = 0;
        Rectangle2D base = first.getBounds();
        // update bounds of all elements (word)
        for( DrawableElement dword : words )
        {
            WordElement element = (WordElement)dword;
            Rectangle2D.Double bounds = element.getBounds();
            double height = bounds.getHeight();
            maxHeight = Math.max( maxHeight, Math.abs( height ) );

            // change bounds relative to baseline
            double totalX = bounds.getMinX() - base.getMinX();
            double totalY = -( bounds.getY() - base.getY() );

            bounds = new Rectangle2D.Double( totalX, totalY, bounds.getWidth(), -bounds.getHeight() );
            element.setBounds( LocationUtils.createTransformedBounds( transform, bounds ) );

            Point2D.Double startPointX = new Point2D.Double( totalX, totalY );
            element.setStartPointX( transform.transform( startPointX, startPointX ) );
        }

        // The line box spans the full width and the tallest word height, anchored at the baseline
        // before mapping.
        Rectangle2D.Double bounds = new Rectangle2D.Double( 0, maxHeight, textLineWidth, -maxHeight );
        bounds = LocationUtils.createTransformedBounds( transform, bounds );
        // restore state
        restoreTextMatrices( buffer, backup );
        return new StructureElement( ElementType.TextLine, bounds, words, words.get( 0 ).getPageIndex(),
                                     words.get( 0 ).getElementID().getDescendant() );
    }

    /**
     * Puts back each run's saved matrix and recomputes its bounds from that matrix and its text
     * size.
     */
    private void restoreTextMatrices( List<DrawableElement> list, Map<DrawableElement, double[]> backup )
    {
        for( DrawableElement element : list )
        {
            TextElement text = (TextElement)element;
            double[] matrix = backup.get( element );
            text.setTransformMatrix( matrix );
            text.calculateBounds( new AffineTransform( matrix ), text.getTextWidth(), text.getTextHeight() );
        }
    }

    /**
     * Replaces the transform by one without rotation. The angle is read from the matrix's first
     * column, the translation is turned by that angle, and only the scale is kept. Example: first
     * column (1, -1) gives dx 1 and dy 1, a direction of 1, and an angle of pi / 4.
     */
    private static void alignToBaseline( AffineTransform tf )
    {
        double[] p = new double[6];
        tf.getMatrix( p );
        double dx = p[0];
        double dy = -p[1]; // korrigieren, um mit PDF konsistent zu bleiben

        // Richtung des Winkels bestimmen. Hier ist kein atan2 zu gebrauchen, da die Höhe immer positiv / oben orientiert ist.
        double direction;
        if( dx != 0 )
        {
            direction = dy / dx;
        }
        else
        {
            if( dy < 0 && dx > 0 || dy > 0 && dx < 0 )
            {
                direction = Double.NEGATIVE_INFINITY;
            }
            else
            {
                direction = Double.POSITIVE_INFINITY;
            }
        }

        // Winkel bestimmen
        double angle = Math.atan( direction );
        // atan sieht nur Winkel bis 90° Neigung (pi/2). Kompensieren:
        if( dx < 0 || ( dx == 0 && dy < 0 ) )
        {
            angle += Math.PI;
        }

        // Translation vorerst raustun
        double tx = tf.getTranslateX();
        double ty = tf.getTranslateY();
        // Turning back by the angle leaves the scale factors on the diagonal, where getScaleX and
        // getScaleY read them.
        tf.rotate( -angle );

        double sx = tf.getScaleX();
        double sy = tf.getScaleY();

        // Translation wieder reinbringen (dabei mit gedrehtem Vektor)
        AffineTransform tfa = new AffineTransform();
        tfa.rotate( angle );
        Point2D p2 = tfa.transform( new Point2D.Double( tx, ty ), null );
        // The result is a pure translation then scale, with no rotation, so bounds computed from
        // it are axis-aligned.
        tf.setToTranslation( p2.getX(), p2.getY() );
        tf.scale( sx, sy );
    }

    /**
     * Sets the render cache used for merged images and custom annotation renderings.
     *
     * @param cache the render cache
     */
    public void init( PdfcRenderCache cache )
    {
        // Replaces the cache set in the constructor. Later image merges and custom annotation
        // renderings use the new one.
        renderCache = cache;
    }
}

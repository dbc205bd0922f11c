/*
 * Runs OCR on each page that holds anything besides text, and merges the recognized words into the
 * page's drawable elements. analyze must first record the page size for each page and document
 * side in pageSizes. sortOrFilterPage then decides whether OCR is needed and builds a
 * NormalizationPage, which supplies the stored page image without its text elements. applyOcr
 * takes the recognized words from the session's document cache or runs the OCR engine and caches
 * the result. It turns each new word into a text element, removes shapes the word covers, and
 * sorts the combined list. Each processed page also gets a whole-page highlight showing the image
 * and word counts. setProfile sets ignoreCase, which makes the recognized words lowercase.
 */
package com.inet.pdfc.filter.ocr;

import com.inet.annotations.InternalApi;
import com.inet.cache.PersistenceKey;
import com.inet.config.ConfigKey;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.PDFCCorePlugin;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.ValidValueProvider;
import com.inet.pdfc.filter.ocr.persistence.OcrPageData;
import com.inet.pdfc.generator.analysis.FeatureKey;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.filter.ISortFilter;
import com.inet.pdfc.generator.message.BasicHighlightDataImpl;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.forms.GeomShape;
import com.inet.pdfc.generator.model.text.TextModuleUtils;
import com.inet.pdfc.generator.model.text.WordElement;
import com.inet.pdfc.model.AWTFontInfo;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.model.ShapeElement;
import com.inet.pdfc.model.TextElement;
import com.inet.pdfc.ocr.Language;
import com.inet.pdfc.ocr.LanguageManager;
import com.inet.pdfc.ocr.OcrAnalyseFilterBase;
import com.inet.pdfc.ocr.OcrUsage;
import com.inet.pdfc.ocr.OcrWord;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.pdfc.util.ElementSorter;
import com.inet.pdfc.util.FilteredGraphics;
import com.inet.pdfc.util.OCRGraphicsFilter;
import com.inet.pdfc.util.Pair;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.utils.UmlautsUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Filter that recognizes the text of pages with OCR and adds it as text elements.
 */
@InternalApi
public class OCRFilter extends OcrAnalyseFilterBase {

    /**
     * Holds, for each side, a map from page index to that page's highlight list; getHighlights
     * fills it.
     */
    private BasicHighlightDataImpl highlightData = new BasicHighlightDataImpl( "OCR" );

    /**
     * Distance in page units added on every side of a word's box before searching for elements
     * that overlap it.
     */
    private static int padding = 2;

    /**
     * The list index is the page index; each pair holds the size for the first document (true) and
     * the second (false).
     */
    private List<Pair<Dimension>> pageSizes = new ArrayList<>();

    /**
     * True when the profile compares text case-insensitively; recognized words then get umlauts
     * replaced and are lowercased.
     */
    private boolean ignoreCase;

    /**
     * The profile values are "0" to "3", with "1" as the default; 0 turns off the normalization
     * replacements.
     */
    public static final PDFCProperty<String> NORMALIZATION_LEVEL =
            new PDFCProperty<>( "NORMALIZATION_LEVEL", "1", new ValidValueProvider( Arrays.asList(
                                                                                                  new NormalizationValue( 0 ),
                                                                                                  new NormalizationValue( 1 ),
                                                                                                  new NormalizationValue( 2 ),
                                                                                                  new NormalizationValue( 3 ) ) ) );

    /**
     * Uses the same default as the profile property but is typed as Integer.
     */
    public static final ConfigKey NORMALIZATION_LEVEL_KEY =
            new ConfigKey( "pdfc.filter.NORMALIZATION_LEVEL.WEBGUI", NORMALIZATION_LEVEL.getDefaultValue(),
                                           Integer.class );

    @Override
    public ISortFilter setProfile( IProfile profile )
    {
        // The property is set for the whole session before the base class takes the profile.
        PdfcSession.getSession().getSessionProperties().setProperty( "filter.nobreakiterator", "true" );
        this.ignoreCase = !profile.getBool( PDFCProperty.COMPARE_TEXT_CASE_SENSITIVE );
        return super.setProfile( profile );
    }

    @Override
    public void setTotalPages( int pages, boolean first )
    {
        //ignore
    }

    @Override
    public void analyze( int pageIndex, Dimension pageSize, List<DrawableElement> pageElements, boolean first )
    {
        synchronized( this )
        {
            // The list grows until the index exists: with an empty list, pageIndex 3 adds four
            // empty pairs. Only this growth is done under the lock.
            while( pageIndex >= pageSizes.size() )
            {
                pageSizes.add( new Pair<>() );
            }
        }
        pageSizes.get( pageIndex ).set( first, pageSize );
    }

    @Override
    public List<DrawableElement> sortOrFilterPage( int pageIndex, List<DrawableElement> pageElements, boolean first,
                                                   @Nullable List<CompareDiffGroup> diffGroups )
    {
        if( !isActive() )
        {
            return pageElements;
        }
        // An empty page starts with allText false, so OCR still runs on it. A page with a Text and
        // an Image element also ends with allText false.
        boolean allText = pageElements.size() > 0;
        for( DrawableElement elem : pageElements )
        {
            switch( elem.getType() )
            {
                case Text:
                case TextWord:
                case Annotation:
                    break;
                default:
                    allText = false;
                    break;
            }
        }

        if( allText )
        {
            // the page contains only text, no OCR needed
            return pageElements;
        }
        // analyze must already have stored a size for this page and side.
        Dimension pageSize = pageSizes.get( pageIndex ).get( first );
        // Any earlier highlight list for this page and side is replaced by a new empty one.
        List<HighlightData.Highlight> highlights = getHighlights( pageIndex, first );

        // The copy is needed because the caller's list is cleared and refilled in place with the
        // OCR result.
        final List<DrawableElement> pageElementsCopy = new ArrayList<>( pageElements );
        Pair<Integer> count = new Pair<>();
        // The true slot holds the image count and the false slot the word count, which applyOcr
        // sets; both appear in the highlight text.
        count.set( true, countImages( pageElementsCopy, 0 ) );
        Page ocrPage = new NormalizationPage( pageIndex, pageSize.width, pageSize.height, 0, first );
        pageElements.clear();
        pageElements.addAll( applyOcr( ocrPage, pageElementsCopy, pageIndex, first, count ) );
        String text = OCRPlugin.MSG.getMsg( "pdfc.filter.OCR.hightlight", pageSize.getWidth() + "x" + pageSize.getHeight(),
                                  count.get( true ), count.get( false ) );
        // The highlight is a filled rectangle covering the whole page.
        highlights.add( new HighlightData.Highlight( 0, 0, (int)pageSize.getWidth(), (int)pageSize.getHeight(),
                                                     text, HighlightData.Highlight.Appearance.FILLED_RECTANGLE,
                                                     new Color( 0, 100, 255 ) ) );
        return pageElements;
    }

    /**
     * Adds to the running total passed in and recurses into structural elements: two top-level
     * images plus one inside a structure give 3.
     */
    private int countImages( List<DrawableElement> elements, int size )
    {
        for( DrawableElement element : elements )
        {
            if( element.getType() == ElementType.Image )
            {
                size++;
            }
            else if( element.getType().isStructuralType() )
            {
                size = countImages( ( (StructureElement)element ).getChildren(), size );
            }
        }
        return size;
    }

    private List<DrawableElement> applyOcr( @Nonnull Page page, List<DrawableElement> oldElements, int pageIndex,
                                            boolean first, Pair<Integer> count )
    {
        try
        {
            // This also sets the OCR language; the returned country is later passed to the text
            // conversion.
            final String lang = applyOCRLanguage( first );
            List<OcrWord> words = null;
            if( PdfcSession.hasSession() )
            {
                // The cache key joins the page index and side, so page 2 of the second document
                // uses "ocr2false".
                Object ocrPageOld = PdfcSession.getSession().getDocumentCache().getFilterContent( getExtensionName(),
                                                                                                  PersistenceKey.create(
                                                                                                                         "ocr" + pageIndex
                                                                                                                                 + first ) );
                if( ocrPageOld instanceof OcrPageData )
                {
                    try
                    {
                        // If decoding fails, words stays null and OCR runs again below.
                        words = ( (OcrPageData)ocrPageOld ).toWords();
                    }
                    catch( Exception e )
                    {
                        // the cached data could not be decoded, the OCR runs again
                        PDFCCore.LOGGER_CORE.debug( e );
                    }
                }
            }
            if( words == null )
            {
                // The graphics filter blocks text, so only the page's non-text content is
                // recognized.
                words = getOcrUsage().getWords( page, new OCRGraphicsFilter().blockText(), first );
                if( PdfcSession.hasSession() )
                {
                    // The result is stored under the same key, so the next call for this page and
                    // side reads it from the cache.
                    PdfcSession.getSession().getDocumentCache().putFilterData( getExtensionName(),
                                                                               PersistenceKey.create(
                                                                                                      "ocr" + pageIndex
                                                                                                              + first ),
                                                                               new OcrPageData( words ) );
                }
            }
            count.set( false, words.size() );
            // With no recognized words, the existing elements are returned as they are; an empty
            // page goes on and ends as an empty sorted list.
            if( words.size() == 0 && oldElements.size() > 0 )
            {
                return oldElements;
            }

            List<DrawableElement> texts = new ArrayList<>();
            List<DrawableElement> newElements = new ArrayList<>( oldElements );
            // The gray image is never drawn to; it only supplies a Graphics object for measuring
            // string bounds.
            BufferedImage image = new BufferedImage( (int)page.getWidth(), (int)page.getHeight(), BufferedImage.TYPE_BYTE_GRAY );
            final Graphics g = image.getGraphics();
            // The first ID combines the page index and size; each new text element takes the next
            // ID.
            ElementID elementID = new ElementID( new int[]{ pageIndex, (int)page.getWidth(), (int)page.getHeight(), 0 } );
            // The label lets the duplicate check below skip straight to the next word.
            done:
            for( OcrWord word : words )
            {
                Rectangle area = word.getArea();
                if( word.getText().trim().isEmpty()
                        // ignore words without a font size
                        || word.getFont().getSize() == 0 )
                {
                    continue;
                }
                // ignore single characters with a large height
                if( area.height > 50 && word.getText().length() == 1 )
                {
                    continue;
                }
                // expand the area by the padding to find nearby elements; the area is flipped (negative height)
                Rectangle2D box = normalize( area );
                List<DrawableElement> overlapping =
                        findOverlapping( new Rectangle2D.Double( box.getX() - padding, box.getY() - padding, box.getWidth() + 2 * padding,
                                                                 box.getHeight() + 2 * padding ),
                                         newElements );
                final String text = word.getText();
                if( text.trim().length() == 0 )
                {
                    continue;
                }
                // If an existing TextWord overlapping the box has the same label, the word is
                // already present and is skipped without removing anything.
                for( DrawableElement el : overlapping )
                {
                    if( el.getType() == ElementType.TextWord && text.equals( el.getLabel() ) )
                    {
                        // the same word already exists, no change
                        continue done;
                    }
                }
                // Shapes that the word's box covers for at least half of their own area are
                // removed; the recognized text takes their place.
                for( DrawableElement el : overlapping )
                {
                    // remove overlapping shapes, keep everything else
                    if( el instanceof ShapeElement || el instanceof GeomShape )
                    {
                        newElements.remove( el );
                    }
                }

                final Font font = word.getFont();
                AWTFontInfo awtFontInfo = new AWTFontInfo( font );
                Color color = Color.BLACK;
                Color color2 = Color.WHITE;
                // The width of each character is measured from the font metrics and later scaled
                // so the widths add up to the box width: widths 6, 6 and 8 (total 20) in a 30-wide
                // box scale by 1.5 to 9, 9 and 12.
                double[] widths = new double[text.length()];
                FontMetrics metrics = awtFontInfo.getMetrics( word.getFont().getSize() );
                double totalWidth = 0;
                for( int i = 0; i < widths.length; i++ )
                {
                    widths[i] = metrics.charWidth( text.charAt( i ) );
                    totalWidth += widths[i];
                }

                Rectangle2D bounds =
                        new Rectangle2D.Double( area.x, area.y, area.width, area.height );
                // A box more than twice the font's line height is treated as implausible and its
                // size is replaced by the measured string bounds of the text at the word's position.
                if( metrics.getHeight() * 2 < Math.abs( bounds.getHeight() ) )
                {
                    Rectangle2D stringBounds = metrics.getStringBounds( text, g );
                    bounds = new Rectangle2D.Double( area.x, area.y, stringBounds.getWidth(),
                                                     Math.copySign( stringBounds.getHeight(), area.height ) );
                    OCRPlugin.LOGGER.warn( "The bounds for " + text + " was corrected" );
                }
                double scale = bounds.getWidth() / totalWidth;
                for( int i = 0; i < widths.length; i++ )
                {
                    widths[i] = widths[i] * scale;
                }
                // The matrix mirrors the y axis and puts the baseline three quarters of the box
                // height from the box's y; the font size is also three quarters of the box height.
                final AffineTransform matrix =
                        new AffineTransform( 1, 0, 0, -1, bounds.getX(), bounds.getY() + bounds.getHeight() * 0.75 );

                final TextElement textElement = new TextElement( awtFontInfo, (float)( bounds.getHeight() * 0.75 ), matrix,
                                                                 text, color, color2, widths, null, false, true, elementID );
                elementID = elementID.getNext();
                textElement.setPageIndex( pageIndex );
                texts.add( textElement );
                List<DrawableElement> converted = new ArrayList<>();
                // Each word is converted on its own: convertText returns how many elements it
                // consumed, and the -1 and the i++ cancel out, so i advances by exactly that
                // count.
                for( int i = 0; i < texts.size(); )
                {
                    i += TextModuleUtils.convertText( i, texts, converted, null, lang,
                                                                                         false ) - 1;
                    i++;
                }
                newElements.addAll( converted );
                // Clearing texts keeps each word's conversion separate from the next word's.
                texts.clear();
            }

            // normalize the words for a case insensitive comparison
            if( ignoreCase )
            {
                for( DrawableElement el : newElements )
                {
                    if( el.getType() == ElementType.TextWord )
                    {
                        WordElement word = (WordElement)el;
                        // The label is set again only when the umlaut replacement or lowercasing
                        // changed it.
                        String normalizedText = UmlautsUtils.replaceUmlauts( word.getLabel() ).toLowerCase();
                        if( !normalizedText.equals( word.getLabel() ) )
                        {
                            word.setWord( normalizedText, true );
                        }
                    }
                }
            }

            // The old and new elements are aligned and sorted together as one list.
            ElementSorter.alignAndSort( newElements, 0.5d, true, false, true );
            return newElements;

        }
        catch( IOException e )
        {
            // A read failure from the OCR engine is logged with an extra message, and the original
            // elements are returned.
            OCRPlugin.LOGGER.error( e );
            OCRPlugin.LOGGER.error( OCRPlugin.MSG.getMsg( "pdfc.filter.OCR.function.tesseract" ) );
        }
        catch( Error e )
        {
            // Errors are rethrown as IllegalStateException with a 1-based page number: page index
            // 4 is reported as page 5.
            throw new IllegalStateException( "OCR Filter, page " + ( pageIndex + 1 ) + ": " + e.getMessage(), e );
        }
        return oldElements;
    }

    /**
     * Returns null and leaves the OCR language unchanged when no language is known for the side or
     * no OCR usage exists.
     */
    protected String applyOCRLanguage( boolean first )
    {
        Language language = LanguageManager.getInstance().getLanguage( first );
        final OcrUsage ocrUsage = getOcrUsage();
        if( language != null && ocrUsage != null )
        {
            ocrUsage.setLanguage( language );
            return language.getCountry();
        }
        return null;
    }

    /**
     * Apply an overlap Ratio filter to the given list.
     *
     * @param box the reference rect or shape
     * @param elements the list to be filtered
     * @return List with the elements overlapping the given rectangle by at least half
     */
    private List<DrawableElement> findOverlapping( Rectangle2D box, List<DrawableElement> elements )
    {
        List<DrawableElement> overlap = new ArrayList<>();
        // reference object
        final Rectangle2D r2 = normalize( box );
        for( final DrawableElement el : elements )
        {
            if( el.getBounds() != null )
            {
                Rectangle2D r = normalize( el.getBounds() );
                // use a minimum size of 1 for comparison
                if( r.getHeight() == 0 )
                {
                    r.setRect( r.getX(), r.getY(), r.getWidth(), 1 );
                }
                if( r.getWidth() == 0 )
                {
                    r.setRect( r.getX(), r.getY(), 1, r.getHeight() );
                }
                if( overlapRatio( r, r2 ) >= 0.5 )
                {
                    overlap.add( el );
                }
            }
        }
        return overlap;
    }

    /**
     * Calculates the overlapping ratio of two rectangles.
     */
    private double overlapRatio( Rectangle2D r, Rectangle2D r2 )
    {
        // fully contained
        if( r.contains( r2 ) )
        {
            return 1;
        }
        Rectangle2D overlap = r.createIntersection( r2 );
        if( overlap.getHeight() < 0 )
        {
            return 0;
        }
        if( overlap.getWidth() < 0 )
        {
            return 0;
        }

        double foverlap = ( overlap.getWidth() * overlap.getHeight() );
        double fr = ( r.getWidth() * r.getHeight() );

        return foverlap / fr;
    }

    /**
     * Both overloads return a new rectangle and leave the argument unchanged.
     */
    private Rectangle2D normalize( Rectangle2D bounds )
    {
        return normalize( bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight() );
    }

    /**
     * Normalize the rect if there is any negative dimension.
     *
     * @return a new {@link Rectangle2D} with same position and positive dimension
     */
    private Rectangle2D normalize( double ax, double ay, double width, double height )
    {
        double x = ax;
        double y = ay;

        if( width < 0 )
        {
            x += width;
            width *= -1;
        }
        if( height < 0 )
        {
            y += height;
            height *= -1;
        }
        return new Rectangle2D.Double( x, y, width, height );
    }

    /**
     * Each call stores a new empty list for the page and side and returns it for the caller to
     * fill.
     */
    private List<HighlightData.Highlight> getHighlights( int pageIndex, boolean first )
    {
        List<HighlightData.Highlight> highlights = new ArrayList<>();
        if( first )
        {
            highlightData.getFirst().put( pageIndex, highlights );
        }
        else
        {
            highlightData.getSecond().put( pageIndex, highlights );
        }
        return highlights;
    }

    @Override
    public HighlightData getHighlightProvider()
    {
        return highlightData;
    }

    @Override
    public int getLookAheadWindowSize()
    {
        // The filter looks ahead one page.
        return 1;
    }

    @Override
    public void setCurrentSyncOffset( int offset )
    {
        // nothing to do here
    }

    @Override
    public void reInit( IProfile profile )
    {
        // nothing to reinit on changes
    }

    @Override
    public @Nonnull String getExtensionName()
    {
        return OCRPlugin.EXTENSION_NAME;
    }

    @Override
    public List<FeatureKey> getAcceptedPreAnalyzeFeatures()
    {
        // Language detection is requested only when the analysis.language plugin is loaded; if its
        // classes are still missing, the base class's features are used.
        if( ServerPluginManager.getInstance().isPluginLoaded( "analysis.language" ) )
        {
            try
            {
                // use a language detection preprocessor to find the right language
                return Arrays.asList( PDFCCorePlugin.FEATURE_LANGUAGE_DETECTION );
            }
            catch( NoClassDefFoundError e )
            {
                // ignore
            }
        }
        return super.getAcceptedPreAnalyzeFeatures();
    }

    /**
     * A page whose image is the session's stored render of that page and side, drawn without text
     * elements, so OCR sees only non-text content.
     */
    private static class NormalizationPage
        extends Page
    {

        private final boolean first;

        private NormalizationPage( int pagenumber, float width, float height, int rotate, boolean first )
        {
            super( pagenumber, width, height, rotate );
            this.first = first;
        }

        @Override
        public void releaseResources()
        {
            // nothing to release
        }

        @Override
        public Exception getRecentError()
        {
            return null;
        }

        @Override
        public BufferedImage getImage( int width, int height, Rectangle2D pageBounds, boolean isTempl, boolean ignoreColors )
        {
            // The zoom is the average of the horizontal and vertical scale: a 600 by 800 page
            // requested at 1200 by 1600 gives 2.0. A session must exist.
            double zoom = ( ( (double)width / (double)getWidth() + (double)height / (double)getHeight() ) / 2 );
            return PdfcSession.getSession().getStoreMap().getPageImage( first, getPageIndex(), zoom, zoom,
                                                                        FilteredGraphics.FILTERTYPES.NO_TEXTELEMENTS );
        }
    }

    /**
     * One selectable normalization level: the profile value is the level number, and the display
     * text comes from the matching message key.
     */
    private static class NormalizationValue
        implements ValidValueProvider.ValidValue
    {
        private int level;

        /**
         * @param i the normalization level
         */
        public NormalizationValue( int i )
        {
            this.level = i;
        }

        @Override
        public String getProfileValue()
        {
            return Integer.toString( level );
        }

        @Override
        public String getDisplayString()
        {
            return OCRPlugin.MSG.getMsg( "pdfc.filter.NORMALIZATION_LEVEL." + level );
        }

    }

}

/*
 * Prepares one page side for comparison in two steps. First, supported annotation elements become
 * Highlight objects that are stored per page and side in a PageHighlights instance, which collects
 * results across calls and is returned by getHighlightData. Second, the elements are sorted, clip
 * shapes are dropped, shapes and images are converted into line, curve and image elements, and
 * text runs are grouped into words by WordBuilder. The result then passes through LineMergeFilter
 * and removeUnderlines, which marks horizontal lines under words as underlines and removes
 * cell-border lines or underlines depending on the continuous-compare setting. The list is sorted
 * again at the end.
 */
package com.inet.pdfc.generator.filter;

import com.inet.pdfc.config.FilterType;
import com.inet.pdfc.config.IConfiguration;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.message.HighlightData.Highlight;
import com.inet.pdfc.generator.model.DiffGroupImpl;
import com.inet.pdfc.generator.model.forms.CubicCurveElement;
import com.inet.pdfc.generator.model.forms.ImageElement;
import com.inet.pdfc.generator.model.forms.LineElement;
import com.inet.pdfc.generator.model.forms.QuadCurveElement;
import com.inet.pdfc.generator.model.text.PdfWord;
import com.inet.pdfc.generator.model.text.WordBuilder;
import com.inet.pdfc.generator.filter.line.LineMergeFilter;
import com.inet.pdfc.generator.rendercache.RenderCache;
import com.inet.pdfc.util.ElementSorter;
import com.inet.pdfc.util.RectangleUtils;

import inet.elements.AnnotationElement;
import inet.elements.DrawableElement;
import inet.elements.ElementType;
import inet.elements.ImagePDF;
import inet.elements.PDFShape;

import java.awt.BasicStroke;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Line2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Searching for underlined text based on text and horizontal lines
 */
public class HighlightFilter extends AbstractPageFilter
{
    /**
     * Subtracted from a line's Y when computing the lower search index, so elements somewhat above
     * the line fall into the scanned range.
     */
    private static final double UNDERLINE_SEARCH_DISTANCE = 6;

    /**
     * The tolerance used to match lines together
     */
    public static final double ALIGN_TOLERANCE = 0.05;

    /**
     * The implementation for the highlights
     */
    public static class PageHighlights implements HighlightData
    {
        /**
         * Indexed by page; entries are null for pages padded in by setPageHighlights but never
         * set.
         */
        private ArrayList<List<Highlight>> sideAHighlights = new ArrayList<>();

        private ArrayList<List<Highlight>> sideBHighlights = new ArrayList<>();

        /**
        * {@inheritDoc}
        */
        @Override
        public List<Highlight> getPageHighlights( int pageIndex, boolean sideA )
        {
            // Gives null both for pages beyond the list and for padded pages.
            return pageIndex < (sideA ? sideAHighlights : sideBHighlights).size()
                    ? (sideA ? sideAHighlights : sideBHighlights).get( pageIndex ) : null;
        }

        /**
        * {@inheritDoc}
        */
        @Override
        public FilterType getTypeKey()
        {
            return FilterType.ANNOTATION;
        }

        /**
         * Set the highlights for this page
         * 
         * @param pageIndex the page
         * @param sideA the side
         * @param highlights the highlight
         */
        public void setPageHighlights( int pageIndex, boolean sideA, List<Highlight> highlights )
        {
            ArrayList<List<Highlight>> pageHighlights = sideA ? sideAHighlights : sideBHighlights;
            // Pads with nulls so that set works at any index, e.g. an empty list with pageIndex 2
            // receives three nulls, then index 2 is replaced.
            while( pageIndex >= pageHighlights.size() )
                pageHighlights.add( null );
            pageHighlights.set( pageIndex, highlights );
        }
    }

    /**
     * Static, so loaded images are shared by every instance; keyed by resource name.
     */
    private static HashMap<String, Image> imageCache = new HashMap<>();

    private double lineTolerance;

    private LineMergeFilter lineFilter;

    private boolean nonContinuous;

    private PageHighlights highlightData = new PageHighlights();

    private double textAlignRatio;

    private RenderCache renderCache;

    /**
     * The constructor
     * 
     * @param configuration the configuration
     * @param renderCache the server cache
     */
    public HighlightFilter( final IConfiguration configuration, final RenderCache renderCache )
    {
        this.lineFilter = new LineMergeFilter();
        this.renderCache = renderCache;
        this.lineTolerance = configuration.getDouble( PDFCProperty.TOLERANCE_LINE_SIZE );
        this.textAlignRatio = configuration.getDouble( PDFCProperty.TEXT_ALIGN_RATIO );
        // True when continuous compare is off; removeUnderlines uses it to decide whether a
        // detected underline stays in the output.
        this.nonContinuous = !configuration.getBool( PDFCProperty.CONTINUOUS_COMPARE );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<DrawableElement> filter( int pageIndex, List<DrawableElement> elements, boolean sideA,
                                         List<DiffGroupImpl> diffGroups )
    {
        // step one, create annotations
        List<Highlight> highlights = null;
        for( DrawableElement e : elements )
        {
            if( e instanceof AnnotationElement )
            {
                AnnotationElement ae = (AnnotationElement)e;
                Highlight.Appearance appearance = getAnnotationAppearance( ae );
                // Null means empty bounds or an unsupported subtype, and the annotation is
                // skipped.
                if( appearance != null )
                {
                    Rectangle rect = RectangleUtils.getDrawBounds( e );
                    // The draw bounds are truncated to int for the highlight rectangle.
                    Highlight highlight = new Highlight( (int)rect.getX(), (int)rect.getY(), (int)rect.getWidth(),
                                                         (int)rect.getHeight(), ae.getLabel(), appearance,
                                                         ae.getColor() );
                    highlight.setAnnotation( true );
                    highlight.setType( ae.getSubtype() );
                    if( appearance == Highlight.Appearance.FILLED_RECTANGLE )
                    {
                        highlight.setImage( loadImage( "AnnotationHighlight.png" ) );
                    }
                    // Created lazily, so a page without supported annotations never calls
                    // setPageHighlights and keeps any entry stored earlier.
                    if( highlights == null )
                    {
                        highlights = new ArrayList<>();
                    }
                    // A custom annotation with an XObject page stores that page in the render
                    // cache; the side prefix keeps the A and B keys apart for the same XObject id.
                    // On IOException the highlight is still added, only without a cache key.
                    if( appearance == Highlight.Appearance.CUSTOM && ae.getXObjPage() != null )
                    {
                        try
                        {
                            String key =
                                (sideA ? "annoA" : "annoB") + ae.getXObjId(); //$NON-NLS-1$ //$NON-NLS-2$
                            renderCache.putPage( key, ae.getXObjPage() );
                            highlight.setRenderCacheKey( key );
                        }
                        catch( IOException ex )
                        {
                            ex.printStackTrace();
                        }
                    }
                    highlights.add( highlight );
                }
            }
        }
        if( highlights != null )
        {
            highlightData.setPageHighlights( pageIndex, sideA, highlights );
        }
        // step two, line and shape
        List<DrawableElement> filteredElements = new ArrayList<>( elements.size() );
        // Sorted before grouping because collectWordRun works on consecutive elements starting at
        // i.
        ElementSorter.sortElements( elements, textAlignRatio, true );
        WordBuilder.StyleHolder styleHolder = new WordBuilder.StyleHolder();
        for( int i = 0; i < elements.size(); i++ )
        {
            DrawableElement e = elements.get( i );
            switch( e.getType() )
            {
                // Clip shapes are dropped; other shapes fall through to the Image case and are
                // converted.
                case Shape:
                    if( ((PDFShape)e).getIsClip() )
                    {
                        break;
                    }
                case Image:
                    filteredElements.addAll( convertElement( e, true ) );
                    break;
                case Text:
                    // collectWordRun returns how many elements it consumed; adding wordCount - 1
                    // plus the loop's increment skips them, e.g. a run of 4 starting at i = 10
                    // makes the next index 14.
                    int wordCount = WordBuilder.collectWordRun( i, elements, filteredElements, styleHolder );
                    i += wordCount - 1;
                    break;
                default:
                    // Every other element type passes through unchanged.
                    filteredElements.add( e );
                    break;
            }
        }
        // removeUnderlines works on the output of LineMergeFilter, so it sees the merged lines
        // rather than the raw segments.
        filteredElements = removeUnderlines( lineFilter.filter( pageIndex, filteredElements, sideA, null ) );
        ElementSorter.sortElements( filteredElements, textAlignRatio, false );
        return filteredElements;
    }

    /**
     * Returns the elements without zero-size Line elements and, depending on nonContinuous,
     * without underlines and cell-border lines. Words sitting on a confirmed underline are marked
     * consumed. The input list is returned unchanged when nothing is removed.
     */
    private List<DrawableElement> removeUnderlines( List<DrawableElement> elements )
    {
        List<LineElement> underlineCandidates = new ArrayList<>();
        List<LineElement> verticalLines = new ArrayList<>();
        Set<DrawableElement> removed = new HashSet<>();
        for( DrawableElement elem : elements )
        {
            switch( elem.getType() )
            {
                case LineHorizontal:
                    underlineCandidates.add( (LineElement)elem );
                    break;
                case LineVertical:
                    verticalLines.add( (LineElement)elem );
                    break;
                case Line:
                    Rectangle2D b = elem.getBounds();
                    // A Line element with zero width and height is always dropped.
                    if( b.getWidth() == 0 && b.getHeight() == 0 )
                    {
                        removed.add( elem );
                    }
                    break;
                default:
            }
        }

        // horizontal lines with matching text
        for( LineElement line : underlineCandidates )
        {
            // find text with similar bounds
            Rectangle2D bl = line.getBounds();
            // The search range runs from a tolerance left of the line and slightly above it to a
            // tolerance right of its end; the upper index is clamped to the last element.
            int lowerIndex =
                ElementSearch.findIndex( bl.getMinX() - lineTolerance, bl.getY() - UNDERLINE_SEARCH_DISTANCE, elements,
                                         false );
            int upperIndex =
                Math.min(
                          ElementSearch.findIndex( bl.getMaxX() + lineTolerance, bl.getY(), elements, true ),
                          elements.size() - 1 );

            boolean matchLeft = false;
            boolean matchRight = false;
            boolean underline = false;

            for( int index = lowerIndex; index <= upperIndex; index++ )
            {
                DrawableElement elem = elements.get( index );
                if( elem.getType() == ElementType.TextWord )
                {
                    Rectangle2D bw = elem.getBounds();
                    // It is possible to underline just part of a word. -> the rectangle has to intersect with the text
                    double deltaY = bl.getY() - RectangleUtils.getMaxYOrY( bw ) + 0.001;
                    if( deltaY < 0 || deltaY >= Math.abs( bw.getHeight() ) / 3 )
                    {
                        continue;
                    }
                    // The left match is either the line starting at a word's left edge, or
                    // starting at a word's right edge; the second case also sets matchRight.
                    if( !matchLeft )
                    {
                        if( Math.abs( bl.getMinX() - bw.getMinX() ) < lineTolerance )
                        {
                            matchLeft = true;
                        }
                        else if( Math.abs( bl.getMinX() - bw.getMaxX() ) < lineTolerance )
                        {
                            matchLeft = matchRight = true;
                        }
                    }
                    if( matchLeft )
                    {
                        double half = Math.abs( bw.getHeight() / 2 );
                        // The line is an underline once a matched word's right edge falls in this
                        // window. E.g. line from 100 to 200, word height 10, tolerance 1: the
                        // window is 194 to 206 normally, or 94 to 206 when matchRight is set, so a
                        // word ending at 198 qualifies.
                        double lowerX = (matchRight ? bl.getMinX() : bl.getMaxX()) - half - lineTolerance;
                        double upperX = bl.getMaxX() + half + lineTolerance;
                        double halfWay = bw.getMaxX();
                        if( lowerX < halfWay && upperX > halfWay )
                        {
                            underline = true;
                            break;
                        }
                    }
                }
            }

            if( matchLeft && underline )
            {
                line.setUnderline( true );
            }
        }
        // check the color and thickness
        lineLoop: for( LineElement line : underlineCandidates )
        {
            if( line.isUnderline() && !removed.contains( line ) )
            {
                List<LineElement> ccsLines = findCellBorder( line, underlineCandidates, verticalLines );
                if( ccsLines != null )
                {
                    for( LineElement l : ccsLines )
                    {
                        // If any of the four lines starts higher than the candidate, the candidate
                        // is the bottom edge of the cell, so it loses its underline mark and none
                        // of the four lines is removed.
                        if( line.getBounds().getMinY() > l.getBounds().getMinY() )
                        {
                            line.setUnderline( false );
                            continue lineLoop;
                        }
                    }
                    // All four border lines are removed; in non-continuous mode the underline
                    // itself is put back.
                    removed.addAll( ccsLines );
                    if( nonContinuous )
                    {
                        removed.remove( line );
                    }
                }
                else
                {
                    // An underline without stroke paint or stroke is not treated as an underline.
                    if( line.getStrokePaint() == null || line.getStroke() == null )
                    {
                        line.setUnderline( false );
                        continue lineLoop;
                    }
                    // In continuous mode a plain underline is removed from the output.
                    if( !nonContinuous )
                    {
                        removed.add( line );
                    }
                }
                // mark the words above the line

                Rectangle2D bl = line.getBounds();
                // Same search range as in the first pass.
                int lowerIndex =
                    ElementSearch.findIndex( bl.getMinX() - lineTolerance, bl.getY() - UNDERLINE_SEARCH_DISTANCE,
                                             elements, false );
                int upperIndex =
                    Math.min(
                              ElementSearch.findIndex( bl.getMaxX() + lineTolerance, bl.getY(), elements, true ),
                              elements.size() - 1 );
                for( int i = lowerIndex; i <= upperIndex; i++ )
                {
                    DrawableElement elem = elements.get( i );
                    if( elem.getType() == ElementType.TextWord )
                    {
                        Rectangle2D bw = elem.getBounds();
                        // Unlike the first pass there is no offset here, so a word whose bottom
                        // lies a rounding step below the line is skipped.
                        double deltaY = bl.getY() - RectangleUtils.getMaxYOrY( bw );
                        if( deltaY < 0 || deltaY >= Math.abs( bw.getHeight() ) / 3 )
                        {// not in using range of the line
                            continue;
                        }
                        // Only words lying within the line's horizontal extent, widened by the
                        // tolerance on each side, are marked consumed.
                        if( bw.getMinX() > bl.getMinX() - lineTolerance && bw.getMaxX() < bl.getMaxX() + lineTolerance )
                        {
                            ((PdfWord)elem).markConsumed();
                        }
                    }
                }
            }
        }
        // Returns the original list instance when nothing was removed.
        if( removed.size() == 0 )
        {
            return elements;
        }
        PdfWord lastWord = null;
        DrawableElement lastElement = null;
        List<DrawableElement> newElements = new ArrayList<DrawableElement>( elements.size() - removed.size() );
        // Removal uses the set, so each removed element drops out wherever it occurs.
        for( DrawableElement e : elements )
        {
            if( !removed.contains( e ) )
            {
                newElements.add( e );
            }
        }
        return newElements;
    }

    /**
     * returns a list of four lines if the underline belongs to a 0 size common
     * cell border or null otherwise
     * 
     * @param underline a line candidate for a underline
     * @param horizontalLines all horizontal lines
     * @param verticalLines all vertical lines
     * @return null or a list of lines
     */
    private List<LineElement> findCellBorder( LineElement underline, List<LineElement> horizontalLines,
                                   List<LineElement> verticalLines )
    {
        LineElement left = null;
        LineElement right = null;
        boolean upperSide = false;
        // The candidate's left end, right end and Y are the reference points for the vertical and
        // horizontal border lines.
        Rectangle2D bulb = underline.getBounds();
        double leftX = bulb.getMinX();
        double rightX = bulb.getMaxX();
        double upperY = bulb.getY();
        for( LineElement vertLine : verticalLines )
        {
            Rectangle2D b = vertLine.getBounds();
            boolean vertUpper = false;
            // A vertical qualifies only if its top or its bottom meets the candidate's Y;
            // vertUpper records whether it hangs down from the candidate.
            if( isWithinTolerance( RectangleUtils.getMinY( b ), upperY ) )
            {
                vertUpper = true;
            }
            else if( isWithinTolerance( RectangleUtils.getMaxYOrY( b ), upperY ) )
            {
                vertUpper = false;
            }
            else
            {
                continue;
            }
            // The vertical must also sit at the candidate's left or right end. upperSide takes the
            // value of whichever side matched last, and the loop stops once both sides are found.
            if( isWithinTolerance( b.getX(), leftX ) )
            {
                left = vertLine;
                upperSide = vertUpper;
                if( right != null )
                {
                    break;
                }
            }
            else if( isWithinTolerance( b.getX(), rightX ) )
            {
                right = vertLine;
                upperSide = vertUpper;
                if( left != null )
                {
                    break;
                }
            }
        }
        // Both verticals must exist and have heights equal within ALIGN_TOLERANCE.
        if( left == null || right == null || !isWithinTolerance( left.getBounds().getHeight(),
                                                                 right.getBounds().getHeight() ) )
        {
            return null;
        }
        double topYLine = RectangleUtils.getMinY( left.getBounds() );
        double bottomYLine = RectangleUtils.getMaxYOrY( left.getBounds() );
        // If the verticals hang below the candidate, the opposite edge is searched at their
        // bottom; otherwise it is searched at their top.
        double searchedY = upperSide ? bottomYLine : topYLine;
        for( LineElement hl : horizontalLines )
        {
            Rectangle2D b = hl.getBounds();
            // The opposite edge must span the same X range at that Y, have zero height and be a
            // different line than the candidate.
            if( isWithinTolerance( b.getMinX(), leftX )
                && isWithinTolerance( b.getMaxX(), rightX )
                && isWithinTolerance( b.getY(), searchedY )
                && isWithinTolerance( b.getHeight(), 0 ) && hl != underline )
            {
                // The list is ordered top edge, left, bottom edge, right.
                List<LineElement> l = new ArrayList<LineElement>();
                l.add( upperSide ? underline : hl );
                l.add( left );
                l.add( upperSide ? hl : underline );
                l.add( right );
                return l;
            }
        }
        return null;
    }

    /**
     * An tolerance check used to match lines together
     * 
     * @param first the first value
     * @param second the second value
     * @return true if it is within the tolerance else false
     */
    public static boolean isWithinTolerance( double first, double second )
    {
        // Inclusive bound, so a difference of exactly 0.05 still matches.
        return Math.abs( first - second ) <= ALIGN_TOLERANCE;
    }

    private List<DrawableElement> convertElement( DrawableElement elem, boolean forceAsLine )
    {
        ArrayList<DrawableElement> result = new ArrayList<>();
        if( elem instanceof ImagePDF )
        {
            ImagePDF img = (ImagePDF)elem;
            ImageElement image = new ImageElement( img, renderCache );
            // Images with zero width or height are dropped.
            if( image.getBounds().width > 0 && image.getBounds().height > 0 )
            {
                result.add( image );
            }
        }
        else if( elem instanceof PDFShape )
        {
            PDFShape shape = (PDFShape)elem;
            List<Object> segments = shape.getShapeSegments();
            if( segments == null )
            {
                return result;
            }
            for( Object obj : segments )
            {
                Paint stroke = shape.getStrokePaint();
                Paint fill = shape.getFillPaint();

                // The stroke is read only when stroke paint exists, so the skip below comes down
                // to having neither stroke paint nor fill.
                BasicStroke strokeStoke = null;
                if( stroke != null )
                {
                    strokeStoke = shape.getStroke();
                }
                if( stroke == null && strokeStoke == null && fill == null )
                {
                    continue;
                }
                // Only Line2D, CubicCurve2D and QuadCurve2D segments produce elements; any other
                // segment type is ignored.
                if( obj instanceof Line2D )
                {
                    result.add( new LineElement( (Line2D)obj, stroke, fill, strokeStoke, elem.getPageIndex() ) );
                }
                if( obj instanceof CubicCurve2D )
                {
                    result.add( new CubicCurveElement( (CubicCurve2D)obj, stroke, fill, strokeStoke, elem.getPageIndex() ) );
                }
                if( obj instanceof QuadCurve2D )
                {
                    result.add( new QuadCurveElement( (QuadCurve2D)obj, stroke, fill, strokeStoke, elem.getPageIndex() ) );
                }
            }
        }
        return result;
    }

    private static Highlight.Appearance getAnnotationAppearance( AnnotationElement anno )
    {
        // Annotations with empty bounds get no highlight.
        if( anno.getBounds().isEmpty() )
        {
            return null;
        }
        String subtype = anno.getSubtype();
        if( subtype.equals( "Highlight" ) )
        {
            return Highlight.Appearance.FILLED_RECTANGLE;
        }
        if( subtype.equals( "StrikeOut" ) )
        {
            return Highlight.Appearance.STRIKEOUT;
        }
        if( subtype.equals( "Underline" ) )
        {
            return Highlight.Appearance.UNDERLINE;
        }
        // These subtypes map to CUSTOM; any subtype not listed in this method returns null.
        if( subtype.equals( "Text" ) || subtype.equals( "FreeText" ) || subtype.equals( "Line" )
            || subtype.equals( "Circle" ) || subtype.equals( "Square" ) || subtype.equals( "Polygon" )
            || subtype.equals( "Caret" ) || subtype.equals( "Stamp" ) || subtype.equals( "Ink" ) || subtype.equals( "PolyLine" )
            || subtype.equals( "Squiggly" ) )
        {
            return Highlight.Appearance.CUSTOM;
        }
        return null;
    }

    private static Image loadImage( String name )
    {
        // The first request reads the resource relative to this class and caches it; a read
        // failure surfaces as IllegalArgumentException.
        Image image = imageCache.get( name );
        if( image == null )
        {
            try
            {
                image = ImageIO.read( HighlightFilter.class.getResourceAsStream( name ) );
                imageCache.put( name, image );
            }
            catch( IOException e )
            {
                throw new IllegalArgumentException( e );
            }
        }
        return image;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HighlightData getHighlightData()
    {
        // Returns the same instance on every call, so it reflects every page filtered so far.
        return highlightData;
    }
}

/*
 * Drops drawable elements that are unlikely to be seen and records an outline highlight for each
 * dropped one. analyze must first store each page's media box per side; sortOrFilterPage then
 * clears that side's clip area and walks the page list in order. The walk removes consecutive
 * content duplicates, passes the rest through per-type visibility checks in filterElement, and
 * recurses into structural elements. A clip shape met during the walk narrows the area that later
 * elements must intersect, so results depend on element order. Duplicate detection uses fixed
 * comparators that do not depend on the user's profile.
 */
package com.inet.pdfc.filter.invisibleelements;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.TextStyleType;
import com.inet.pdfc.generator.comparator.ElementComparatorFactory;
import com.inet.pdfc.generator.comparator.IElementComparator;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.filter.ISortFilter;
import com.inet.pdfc.generator.filter.SortFilterBase;
import com.inet.pdfc.generator.message.BasicHighlightDataImpl;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementComparator;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.ShapeElement;
import com.inet.pdfc.util.LocationUtils;
import com.inet.pdfc.util.Pair;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This filter removes all elements which are most likely not visible for the user. E.g. it checks the paint and location
 * of elements and removes elements which are outside the page or the current clip area, as well as consecutive duplicates.
 */
@InternalApi
public class InvisibleObjectsFilter extends SortFilterBase
{
    /**
     * Semi-transparent blue, alpha 128 of 255.
     */
    public static final Color OUTLINE = new Color( 0, 0, 192, 128 );

    /**
     * Collects the outlines of removed elements by page and side; returned by
     * getHighlightProvider.
     */
    private InvisibleHighlightProvider highlightProvider = new InvisibleHighlightProvider();

    /**
     * Current clip rectangle per side; null means no clip has been seen yet on this page, which
     * lets every element pass the clip test.
     */
    private Pair<Rectangle> clipBounds = new Pair<>();

    /**
     * Media box per page index and side, filled by analyze and read by sortOrFilterPage; the map
     * itself is only accessed while holding its lock.
     */
    private Map<Integer, Pair<Rectangle>> pageBounds = new HashMap<>();

    /**
     * Strict comparator for element types that isSameContent does not list; null until setProfile
     * or deserialization calls initComparator.
     */
    private IElementComparator comparator;

    public InvisibleObjectsFilter()
    {
        super( "INVISIBLEELEMENTS" );
    }

    /**
     * The passed profile is ignored; only the fixed comparator is built, so filtering behaves the
     * same for every profile.
     */
    @Override
    public ISortFilter setProfile( IProfile profile )
    {
        initComparator();
        return this;
    }

    /**
     * Deserialization hook: after the default fields are read, the comparator is created again, so
     * a deserialized filter can compare without a setProfile call.
     */
    private void readObject( ObjectInputStream in ) throws ClassNotFoundException, IOException
    {
        in.defaultReadObject();
        initComparator();
    }

    /**
     * Tolerances are 0, 1 or 0.01, and text comparison is case sensitive and checks font, size,
     * styles and colour, so only near-identical elements count as equal.
     */
    private void initComparator()
    {
        DefaultProfile comparatorProfile = new DefaultProfile();
        comparatorProfile.putValue( PDFCProperty.CONTINUOUS_COMPARE, "STRICT" );
        comparatorProfile.putValue( PDFCProperty.TOLERANCE_TEXT_LOCATION, "1" );
        comparatorProfile.putValue( PDFCProperty.TOLERANCE_LINE_POSITION, "1" );
        comparatorProfile.putValue( PDFCProperty.TOLERANCE_LINE_SIZE, "0" );
        comparatorProfile.putValue( PDFCProperty.TOLERANCE_IMAGE_SIZE, "1" );
        comparatorProfile.putValue( PDFCProperty.TOLERANCE_IMAGE_PIXEL_VALUE, "0.01" );
        comparatorProfile.putValue( PDFCProperty.COMPARE_TEXT_CASE_SENSITIVE, "true" );
        comparatorProfile.putValue( PDFCProperty.COMPARE_TEXT_STYLES, textStyleKey );
        comparatorProfile.putValue( PDFCProperty.COMPARE_LINE_STYLES, "true" );
        comparatorProfile.putValue( PDFCProperty.TOLERANCE_COLOR, "0" );
        comparator = ElementComparatorFactory.createComparator( comparatorProfile );
    }

    /**
     * analyze must already have stored this page's media box; the lookup under the lock reads it
     * for the requested side.
     */
    @Override
    public List<DrawableElement> sortOrFilterPage( int pageIndex, List<DrawableElement> pageElements,
                                                   boolean isCorrectSide, List<CompareDiffGroup> groups )
    {
        // Clip state from an earlier page must not carry over, so each page starts with no clip on
        // this side.
        clipBounds.set( isCorrectSide, null );
        Rectangle MediaBox;
        synchronized( pageBounds )
        {
            MediaBox = pageBounds.get( pageIndex ).get( isCorrectSide );
        }
        return filter( pageIndex, pageElements, isCorrectSide, MediaBox );
    }

    /**
     * Returns a new list of kept elements, sized for the case where none are dropped. It is also
     * called recursively for structure children, and those calls share the same clip state.
     */
    protected List<DrawableElement> filter( int pageIndex, List<DrawableElement> pageElements, boolean isCorrectSide,
                                            Rectangle MediaBox )
    {
        List<DrawableElement> elements = new ArrayList<>( pageElements.size() );
        DrawableElement lastElement = null;
        DrawableElement filtered;
        for( DrawableElement element : pageElements )
        {
            // A duplicate is dropped but still becomes the comparison reference. So in a run of
            // three identical elements only the first is kept: the second matches the first, and
            // the third matches the second.
            if( isDuplicate( element, lastElement ) )
            {
                highlightProvider.addHighlight( element, pageIndex, isCorrectSide );
                lastElement = element;
            }
            else if( (filtered = filterElement( element, MediaBox, isCorrectSide )) != null )
            {
                // filterElement may return a rebuilt structure element, so that result is added,
                // while the original element stays the reference for the next duplicate check.
                elements.add( filtered );
                lastElement = element;
            }
            else
            {
                highlightProvider.addHighlight( element, pageIndex, isCorrectSide );
                // Clearing the reference means an element equal to a dropped one is checked on its
                // own and can still be kept.
                lastElement = null;
            }
        }
        return elements;
    }

    /**
     * Check if this element is a content duplicate, e.g., this is a duplicate of previous element in pageElements list
     * 
     * @param element the current element to check
     * @param lastElement the previous element in the original list 
     * @return true if it is a content duplicate.
     */
    private boolean isDuplicate( DrawableElement element, DrawableElement lastElement )
    {
        // The first element and the one after a dropped element have no reference, differing types
        // never match, and images are never duplicates.
        if( lastElement == null || element.getType() != lastElement.getType()
            || lastElement.getType() == ElementType.Image )
        {
            return false;
        }

        // quick check of the compare hash
        if( (lastElement.getCompareHash() != element.getCompareHash()) )
        {
            return false;
        }
        // Precedence reads this as: content differs, or (bounds differ and type is not Text). So
        // two equal Text elements at different positions are still duplicates, while two equal
        // Shapes offset by one unit are not.
        if( !isSameContent( lastElement, element ) || !element.getBounds().equals( lastElement.getBounds() )
            && element.getType() != ElementType.Text )
        {
            return false;
        }
        return true;
    }

    /**
     * Comma-separated list of the four text style aspects the strict comparator compares.
     */
    private static final String textStyleKey = TextStyleType.FONT + "," + //
            TextStyleType.SIZE + "," + //
            TextStyleType.STYLES + "," + //
            TextStyleType.COLOR;

    /**
     * Images never match; the listed shape, text, annotation and control types use the non-logging
     * element comparator, and every other type uses the strict comparator.
     */
    private boolean isSameContent( DrawableElement element1, DrawableElement element2 )
    {
        if( element1 == null || element2 == null || element1.getType() != element2.getType() )
        {
            return false;
        }
        switch( element1.getType() )
        {
            case Image:
                return false;
            case Shape:
            case Text:
            case Annotation:
            case ControlCheckBox:
            case ControlList:
            case ControlSignature:
            case ControlText:
                return ElementComparator.NOLOG_COMPARATOR.isSame( element1, element2 );
            default:
                return comparator.isEqual( element1, element2 );
        }
    }

    /**
     * Stores the page size for the given side as a new rectangle at origin 0,0, creating the
     * per-page pair on first use.
     */
    @Override
    public void analyze( int pageIndex, Dimension MediaBox, List<DrawableElement> elements, boolean isCorrectSide )
    {
        Pair<Rectangle> pageData;
        synchronized( pageBounds )
        {
            pageData = pageBounds.get( pageIndex );
            if( pageData == null )
            {
                pageData = new Pair<>();
                pageBounds.put( pageIndex, pageData );
            }
        }
        pageData.set( isCorrectSide, new Rectangle( MediaBox ) );
    }

    /**
     * Returns the element to keep, possibly a rebuilt structure, or null to drop it; doHighlight
     * is the side flag and selects which clip rectangle applies.
     */
    private DrawableElement filterElement( DrawableElement e, Rectangle MediaBox, boolean doHighlight )
    {
        Rectangle elementBounds = LocationUtils.getBounds( e );
        // An element passes the clip test if no clip is set, it overlaps the clip, or it is itself
        // a clip shape; anything else reaches the final return null.
        if( clipBounds.get( doHighlight ) == null || elementBounds.intersects( clipBounds.get( doHighlight ) )
            || e.getType() == ElementType.Shape && ((ShapeElement)e).getIsClip() )
        {
            // Annotations that pass the clip test are kept even when they lie outside the media
            // box.
            if( e.getType() == ElementType.Annotation )
            {
                return e;
            }
            // Elements that do not overlap the media box lie off the page.
            if( !LocationUtils.intersects( MediaBox, elementBounds ) )
            {
                return null;
            }
            // Only if some children survive is a new element built with the same type, bounds,
            // page and id; otherwise the whole structure is dropped.
            if( e.getType().isStructuralType() )
            {
                List<DrawableElement> children =
                    filter( e.getPageIndex(), ((StructureElement)e).getChildren(), doHighlight, MediaBox );
                if( children.size() > 0 )
                {
                    // new StructureElement with only the remaining children
                    return new StructureElement( e.getType(), e.getBounds(), children, e.getPageIndex(), e.getElementID() );
                }
                else
                {
                    return null;
                }
            }
            switch( e.getType() )
            {
                case Image:
                    // An image with zero or negative width or height in its integer bounds has no
                    // area to show.
                    if( elementBounds.getWidth() <= 0 || elementBounds.getHeight() <= 0 )
                    {
                        return null;
                    }
                    return e;
                case TextWord:
                case Text:
                    if( e.getFillPaint() == null && e.getStrokePaint() == null )
                    {
                        return null;
                    }
                    return e;
                case Shape:
                    ShapeElement shape = (ShapeElement)e;
                    // A clip shape is kept and sets the clip for the following elements on this
                    // side, replacing any earlier clip rather than intersecting with it.
                    if( shape.getIsClip() )
                    {
                        clipBounds.set( doHighlight, elementBounds );
                        return shape;
                    }
                    // Drops shapes that are at most one unit in both directions, except exactly
                    // 1x1: 0x0, 1x0 and 0x1 are dropped, while 1x1 goes on to the next checks.
                    if( elementBounds.width <= 1 && elementBounds.height <= 1
                        && !(elementBounds.width == 1 && elementBounds.height == 1) )
                    {
                        // point or line
                        return null;
                    }
                    // A stroke counts only with stroke paint, a stroke object and a positive line
                    // width.
                    boolean isStroke = shape.getStrokePaint() != null && shape.getStroke() != null
                        && shape.getStroke().getLineWidth() > 0;
                    // For a shape one unit thin, the exact bounds decide: a zero width or height
                    // there means a flat line, which is dropped unless stroked.
                    if( elementBounds.width == 1 || elementBounds.height == 1 )
                    {
                        Rectangle2D bounds = e.getBounds();
                        if( (bounds.getWidth() == 0 || bounds.getHeight() == 0) && !isStroke )
                        {
                            // a line which has bounds width or height of 0 without visible stroke is invisible
                            return null;
                        }
                    }
                    if( isVisiblePaint( e.getFillPaint() ) || isStroke )
                    {
                        return e;
                    }
                    return null;
                case ControlCheckBox:
                case ControlSignature:
                case ControlText:
                    // controls are always kept
                    return e;
                default:
                    // Other types need a visible fill paint or a visible stroke paint.
                    Paint fillPaint = e.getFillPaint();
                    Paint strokePaint = e.getStrokePaint();
                    if( !isVisiblePaint( fillPaint ) && !isVisiblePaint( strokePaint ) )
                    {
                        return null;
                    }
                    return e;
            }
        }
        return null;
    }

    /**
     * A Color with alpha below 5 of 255, opaque white or a null paint is invisible, and any other
     * paint counts as visible. Color.equals compares alpha too, so white at alpha 128 stays
     * visible.
     */
    private boolean isVisiblePaint( Paint paint )
    {
        if( paint instanceof Color )
        {
            Color c = (Color)paint;
            if( c.getAlpha() < 5 )
            {
                return false;
            }
        }

        if( paint instanceof Color && Color.WHITE.equals( paint ) || paint == null )
        {
            // white or missing paint counts as invisible
            return false;
        }

        return true;
    }

    @Override
    public InvisibleHighlightProvider getHighlightProvider()
    {
        return highlightProvider;
    }

    /**
     * Stores highlights in the base class's per-side maps: the first map for the side flag true,
     * the second for false.
     */
    static class InvisibleHighlightProvider extends BasicHighlightDataImpl
    {
        public InvisibleHighlightProvider()
        {
            super( "INVISIBLEELEMENTS" );
        }

        public void addHighlight( DrawableElement element, int pageIndex, boolean original )
        {
            // The outline grows by one unit on every side, e.g. position 10,20 with size 5x5
            // becomes 9,19 with size 7x7, so the highlight frames the element.
            Rectangle bounds = LocationUtils.getOutline( element );
            HighlightData.Highlight h = new HighlightData.Highlight( bounds.x - 1, bounds.y - 1, bounds.width + 2, bounds.height + 2, //
                    element.getType().name(), HighlightData.Highlight.Appearance.FILLED_RECTANGLE, OUTLINE );
            Map<Integer, List<HighlightData.Highlight>> list = original ? getFirst() : getSecond();
            List<HighlightData.Highlight> light = list.get( pageIndex );
            // The page's highlight list is created on its first highlight.
            if( light == null )
            {
                light = new ArrayList<HighlightData.Highlight>();
                list.put( pageIndex, light );
            }
            light.add( h );
        }
    }
}

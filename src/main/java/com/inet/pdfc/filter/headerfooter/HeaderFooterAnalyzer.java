package com.inet.pdfc.filter.headerfooter;

import com.inet.pdfc.generator.comparator.IElementComparator;
import com.inet.pdfc.generator.filter.SorterUtils;
import com.inet.pdfc.generator.model.forms.LineShape;
import com.inet.pdfc.generator.model.text.TextStyle;
import com.inet.pdfc.generator.model.text.WordElement;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.util.ElementSearch;
import com.inet.pdfc.util.ElementSorter;
import com.inet.pdfc.util.LocationUtils;
import com.inet.pdfc.util.Pair;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Search for repeating text in the top and bottom of the page. 
 *
 */
public class HeaderFooterAnalyzer implements Serializable {
    
    public enum PageParity {
        Odd,
        Even,
        Both
    }

    private final IElementComparator comparator;
    
    private PointSpanMap oddTop;
    
    private PointSpanMap evenTop;
    
    private PointSpanMap oddBottom;
    
    private PointSpanMap evenBottom;
    
    private boolean skipFirstPage;
    
    private int minWideLineWidth = 300;
    

    /**
     * New instance with the given comparator.
     * @param comparator For matching equal elements of different pages.
     */
    public HeaderFooterAnalyzer(IElementComparator comparator) {
        this.comparator = comparator;
    }

    /**
     * Analyze given page elements.
     * @param pageNr The page number (0 based).
     * @param size The page size.
     * @param pageElements The page's elements.
     */
    public void analyze(int pageNr, Dimension size, List<DrawableElement> pageElements) {
        if (skipFirstPage && pageNr == 0) {
            return;
        }

        // The top band ends a quarter of the page height down and the bottom band starts a quarter
        // up. For example, height 842 gives percentage 421, top 210 and bottom 632.
        int percentage = (int) Math.round(size.height * 0.5);
        int top = (size.height - percentage) / 2;
        int bottom = size.height - top;

        // A background image must cover at least 90% of the page width. For example, width 595
        // gives 535.
        int minImageWidth = size.width * 9 / 10;
        
        // Pages are 0 based, so the first page goes to the "even" maps. Odd and even pages are
        // tracked apart because their headers and footers may differ.
        if (pageNr % 2 == 0) {
            @SuppressWarnings("unchecked")
            Pair<PointSpanMap> pair =  collectCandidates(pageElements, top, bottom, minImageWidth, evenTop, evenBottom, evenTop == null, size);
            evenTop = pair.get(true);
            evenBottom = pair.get(false);
            
        } else {
            @SuppressWarnings("unchecked")
            Pair<PointSpanMap> pair =  collectCandidates(pageElements, top, bottom, minImageWidth, oddTop, oddBottom, oddTop == null, size);
            oddTop = pair.get(true);
            oddBottom = pair.get(false);
            
        }
    }

    /**
     * Collects all found candidates of page element for top and bottom while removing all candidates that not appear on every page.
     * @param pageElements All elements on this page.
     * @param top The maximum y coordinate for the top view.
     * @param bottom The minimum y coordinate for the bottom view.
     * @param minImageWidth The minimum width that a background image must have. 
     * @param prevTop The top map from a previous page.
     * @param prevBottom The bottom map from a previous page.
     * @param create True to create new entries for all elements, false to keep only entries that match the previous maps.
     * @param pageSize The current page size.
     * @return A pair first is the new top map and second the new bottom map.
     */
    @SuppressWarnings("unchecked")
    private Pair<PointSpanMap> collectCandidates(List<DrawableElement> pageElements, int top, int bottom, int minImageWidth, PointSpanMap prevTop, PointSpanMap prevBottom, boolean create, Dimension pageSize) {
        // After the first page the result can only shrink, so half the previous size is enough.
        // The first page is sized from the element count instead.
        PointSpanMap topResult = new PointSpanMap(prevTop !=null ? prevTop.size()/2 : pageElements.size()/16);
        PointSpanMap bottomResult = new PointSpanMap(prevBottom !=null ? prevBottom.size()/2 : pageElements.size()/16);
        
        // The vertical line index is only built when a horizontal line's span is first measured.
        VerticalLineIndexHolder index = new VerticalLineIndexHolder(pageElements, pageSize);
        
        for(DrawableElement element : pageElements) {
            Rectangle2D box = element.getBounds();
            // A markup or structural element drops the points already collected inside its bounds.
            // It only affects elements handled before it in list order. Markup itself can still be
            // collected below.
            if (element.getType() == ElementType.InternalMarkup || element.getType().isStructuralType()) {
                // remove all points already collected inside the bounds of a markup or structural element
                Rectangle2D elementBox = element.getBounds();
                for (Iterator<Point> iter = topResult.keySet().iterator(); iter.hasNext();) {
                    Point point = iter.next();
                    if (elementBox.contains(point)) {
                        iter.remove();
                    }
                }
                for (Iterator<Point> iter = bottomResult.keySet().iterator(); iter.hasNext();) {
                    Point point = iter.next();
                    if (elementBox.contains(point)) {
                        iter.remove();
                    }
                }
            }
            // include only elements in the defined areas.
            PointSpanMap previous;
            PointSpanMap result;
            // An element must lie wholly above top or wholly below bottom. Elements crossing
            // either limit are ignored.
            if (LocationUtils.getMaxY(box) <= top) {
                result = topResult;
                previous = prevTop;
            } else if (LocationUtils.getMinY(box) >= bottom) {
                result = bottomResult;
                previous = prevBottom;
            } else {
                continue;
            }
            
            // Only words, horizontal lines, markup and images of at least minImageWidth are
            // candidates.
            switch (element.getType()) {
                case TextWord:
                case LineHorizontal:
                case InternalMarkup:
                    break;
                case Image:
                    if (element.getBounds().getWidth() < minImageWidth) {
                        continue;
                    }
                    break;
                default:
                    continue;
            }
            Point[] allPoints = getSamplePoints(box, element);
            for (Point sample : allPoints) {
                if (create) {
                    result.addElement(sample, element, measureLineSpan(index, element, pageSize));
                } else {
                    // previous is non-null here because the top and bottom maps are always
                    // assigned together with create false.
                    Set<DrawableElement> prevElements = previous.get(sample);
                    if (prevElements == null) {
                        continue;
                    }
                    double span = Double.NaN;
                    for (DrawableElement prev : prevElements) {
                        // The element from the earlier page is stored, not the current one. The
                        // maps therefore keep the elements of the seeding page. The span is
                        // measured at most once per sample.
                        if (comparator.isEqual(prev, element)) {
                            if (Double.isNaN(span)) {
                                span = measureLineSpan(index, element, pageSize);
                            }
                            // This removes the whole point if the new span's direction differs
                            // from the stored one.
                            result.addElement(sample, prev, span);
                            break;
                        }
                    }
                }
            }
        }
        return new Pair<PointSpanMap>(topResult, bottomResult);
    }
    
    /**
     * Check if the given elements matches a repeating style from a header or footer.
     * 
     * @param element An line or text element.
     * @param pageSize The current page size.
     * @param pageNr The current page number (0 based).
     * @return True if at one of the element's points all collected elements are text with the same style.
     */
    public boolean isRepeatingStyle(DrawableElement element, Dimension pageSize, int pageNr) {
        Rectangle2D bounds = element.getBounds();
        // top or bottom half of the page
        boolean isTop = bounds.getY() < pageSize.height / 2;
        // odd is true for 0-based even page numbers and then selects the even maps.
        boolean odd = pageNr % 2 == 0;
        Point[] points = getSamplePoints(bounds, element);
        
        PointSpanMap current;
        if (isTop) {
            current = odd ?  evenTop : oddTop; 
        } else {
            current = odd? evenBottom : oddBottom;
        }
        allPoints: for (Point point : points) {
            SpanElementSet set = current.get(point);
            // A point needs at least two collected elements to count as repeating.
            if (set == null || set.size() <= 1) {
                continue;
            }
            // there may be multiple elements per point e.g. if text and background image match
            TextStyle compare = null;
            // Every element at the point must be a word and all must share one style. Otherwise
            // the next point is tried.
            for (DrawableElement currElement : set) {
                if (currElement.getType() != ElementType.TextWord) {
                    // Stop at first non text element
                    continue allPoints;
                }
                TextStyle style = ((WordElement) currElement).getStyle();
                if (compare == null) {
                    compare = style;
                } else if (!compare.equals(style)){
                    continue allPoints;
                }
            }
            return true;
        }
        
        return false;
    }

    /**
     * Measures the length of a vertical line that touches the given horizontal line. 
     * @param index The line search index. 
     * @param element The current horizontal line,
     * @param pageSize The page size.
     * @return The span length in the page's y axis.
     */
    private double measureLineSpan(VerticalLineIndexHolder index, DrawableElement element, Dimension pageSize) {
        // Only horizontal lines have a span. Everything else gets 0, as do pages without vertical
        // lines.
        if (element.getType() != ElementType.LineHorizontal) {
            return 0;
        }
        ElementSearch<LineShape> elementSearch = index.getLineIndex();
        if (elementSearch == null) {
            return 0;
        }
        Rectangle2D bounds = element.getBounds();
        // tolerance depends on stroke
        BasicStroke stroke = ((LineShape)element).getStroke();
        if (stroke != null) {
            // The search tolerance is half the stroke width plus 0.1. For example, width 2 gives
            // 1.1.
            elementSearch.setSearchAreaTolerance(stroke.getLineWidth() / 2 + 0.1);
        } else {
            elementSearch.setSearchAreaTolerance(0.5);
        }
        for (LineShape line : elementSearch.getElementsInArea(bounds)) {
            Rectangle2D lineBounds = line.getBounds();
            
            // Only the first vertical line found counts. In the top half the span runs down to
            // that line's bottom and is positive. In the bottom half it runs up to the line's top
            // and is negative.
            if (element.getY() < pageSize.height / 2) {
                return lineBounds.getMaxY() - element.getY();
            } else {
                return lineBounds.getY() - element.getY();
            }
        }
        return 0;
    }

    /**
     * Get the y position of a boundary (header to page-content or page-content to footer)
     * that existing on all pages.
     * <p>
     * For header: get the bottom position.
     * For footer: get the top position.
     * </p>.
     * @param parity The pages whose view should be used; Both uses the elements that odd and even pages share.
     * @param top true if the search should be based on the top.
     * @param down true if the top/bottom should be the upper side. If header is top so be false to get the lower border.
     * @param yLimit The vertical limit. If down than only text top lower than the limit is valid and 
     * if not down then only positions over the limit are valid.
     * @return A negtive value if no matching boundary was found.
     */
    @SuppressWarnings("unchecked")
    public double findBoundary(PageParity parity, boolean top, boolean down, double yLimit){
        PointSpanMap current;
        switch (parity) {
            case Odd:
                current = top ? oddTop : oddBottom;
                break;
            case Even:
                current = top ? evenTop : evenBottom;
                break;
            default:
                PointSpanMap oddPage = top ? oddTop : oddBottom;
                PointSpanMap even = top ? evenTop : evenBottom;
                if (oddPage == null || even == null) {
                    return -1;
                }
                current = new PointSpanMap();
                // For Both, a point is kept only if odd and even pages have it with the same span
                // direction and equal elements. The odd page's element is stored.
                for (Map.Entry<Point, SpanElementSet> entry : oddPage.entrySet()) {
                    SpanElementSet evens = even.get(entry.getKey());
                    if (evens == null) {
                        continue;
                    }
                    SpanElementSet odds = entry.getValue();
                    if (Math.signum(odds.span) != Math.signum(evens.span)) {
                        continue;
                    }
                    // The longer span wins. For example, -12 and -20 give -20, and 5 and 8 give 8.
                    double spanLenght = odds.span < 0 ? Math.min(odds.span, evens.span) : Math.max(odds.span, evens.span);
                    for (DrawableElement oddEle : odds) {
                        for (DrawableElement evenEle : evens) {
                            if (comparator.isEqual(oddEle, evenEle)) {
                                current.addElement(entry.getKey(), oddEle, spanLenght);
                                break;
                            }
                        }
                    }
                }
                break;
        }
        // No shared point means no boundary.
        if (current == null || current.size() == 0) {
            return -1;
        }

        // When top equals down, only horizontal lines wider than minWideLineWidth (300) are
        // considered.
        boolean allowWide = top == down; // for Header/top : allow wide for up; find wide for footer/bottom : down
        
        Map<DrawableElement, Boolean> borderTop = new HashMap<DrawableElement, Boolean>();

        List<DrawableElement> sortable = new ArrayList<DrawableElement>();
        for (SpanElementSet allElements : current.values()) {
            for (DrawableElement element : allElements) {
                if (allowWide) {
                    if (element.getType() != ElementType.LineHorizontal || !(element.getBounds().getWidth() > minWideLineWidth)){
                        continue; // allow only wide lines
                    }
                }
                sortable.add(element);
                // A horizontal line whose span points into the page (downward for the top, upward
                // for the bottom) is marked FALSE. This flips the side the result is moved to.
                if (element.getType() == ElementType.LineHorizontal 
                        && (top && allElements.span > 0 || !top && allElements.span < 0)) {
                    borderTop.put(element, Boolean.FALSE);
                } else {
                    borderTop.put(element, Boolean.TRUE);
                }
            }
        }
        
        Collections.sort(sortable, ElementSorter.YX_COMPARATOR);
        
        
        int index = SorterUtils.findIndex(down ? 10000 : -1, yLimit, sortable, down);
        // An index past the end means no element satisfies the limit.
        if (index >= sortable.size()) {
            return -1;
        }
        DrawableElement elementFound = sortable.get(index);
        // The normalized top y of the element is the base of the result.
        double startPosition = LocationUtils.getNormedBounds(elementFound).getY();
        
        Boolean boundaryTop = borderTop.get(elementFound);
        boolean top1;
        // Unflagged elements move the result toward the page content: +1 for the top, -1 for the
        // bottom. Flagged lines move it the other way.
        if (boundaryTop != null && boundaryTop) {
            top1 = top;
        } else {
            top1 = !top;
        }
        // the found position must be on the valid side of the limit
        if (down ? startPosition < yLimit : startPosition > yLimit) {
            return -1;
        }
        // move the position by one away from the found element
        return startPosition + (top1 ? 1 : -1); 

    }

    /**
     * Get some points of an area.
     * @param bounds The bounds of and element.
     * @param element The element to get the points for.
     * @return The points to match for a partial check for repeating elements.
     */
    private Point[] getSamplePoints(Rectangle2D bounds, DrawableElement element) {
        // Elements lying fully above the page give no points.
        if (bounds.getY() < 0 && bounds.getMaxY() < 0) {
            return new Point[0];
        }
        // All points share the rounded top y. For example, x 10.4 to 50.6 at y 20.5 gives (51,21),
        // (10,21) and, for text, the center (31,21).
        int height = (int) Math.round(bounds.getY());
        Point[] allPoints;
        switch(element.getType()) {
            case TextWord:
            case Text:
                allPoints = new Point[3];
                allPoints[2] = new Point((int) Math.round(bounds.getCenterX()), height);
                break;
            default:
                allPoints = new Point[2];
        }
        allPoints[1] = new Point((int) Math.round(bounds.getMinX()), height);
        allPoints[0] = new Point((int) Math.round(bounds.getMaxX()), height);
        return allPoints;
    }

    /**
     * Set the number of pages.
     * @param pageCount The number of pages.
     */
    public void setPageCount(int pageCount) {
        // This must be called before analyze. With more than three pages, page 0 is left out of
        // the comparison.
        this.skipFirstPage = pageCount > 3;
    }

    /**
     * Map a point/position to a set of elements with the same span.
     */
    private static class PointSpanMap extends HashMap<Point, SpanElementSet> {

        public PointSpanMap() {
            super();
        }

        public PointSpanMap(int capacity) {
            super(capacity);
        }

        public Set<DrawableElement> addElement(Point point, DrawableElement element, double spanLenght) {
            SpanElementSet entry = get(point);
            if (entry == null) {
                entry = new SpanElementSet();
                entry.span = spanLenght;
                put(point, entry);
            } else {

                // Opposite span directions at one point remove the point and return null. A later
                // add at the same point starts it again.
                if (Math.signum(spanLenght) != Math.signum(entry.span)) {
                    remove(point);
                    return null;
                } else {
                    // The span of largest magnitude is kept. For example, -5 and -8 give -8.
                    entry.span = spanLenght > 0 ? Math.max(entry.span, spanLenght) : Math.min(entry.span, spanLenght);
                }
            }
            entry.add(element);
            return entry;
        }
    }

    /**
     * Set of elements that are at the same place on a page.
     */
    private static class SpanElementSet extends HashSet<DrawableElement> {
        
        /**
         * Length of the span (negative is upwards, positive downwards).
         */
        private double span = 0;

        @Override
        public String toString() {
            return super.toString() + ", SPAN=" + span;
        }
    }
    
    /**
     * Provides an index for vertical lines, if vertical lines are present on the page, otherwise no index is build.
     */
    private static class VerticalLineIndexHolder {


        private ElementSearch<LineShape> index = null;
        private boolean indexed = false;
        private List<DrawableElement> pageElements;
        private Dimension pageSize;

        /**
         * New instance using the tested elements.
         * @param pageElements The tested elements to create an index from.
         * @param pageSize The size of the page.
         */
        public VerticalLineIndexHolder(List<DrawableElement> pageElements, Dimension pageSize) {
            this.pageElements = pageElements;
            this.pageSize = pageSize;
        }
        
        /**
         * Get the index for the page.
         * @return The element search for vertical lines
         */
        public ElementSearch<LineShape> getLineIndex() {
            // The page is scanned once even if it has no vertical lines. In that case the index
            // stays null.
            if (indexed) {
                return index;
            }
            for (DrawableElement element : pageElements) {
                if (element.getType() != ElementType.LineVertical){
                    continue;
                }
                if (index == null) {
                    index = new ElementSearch<LineShape>(new Rectangle(pageSize));
                }
                index.add((LineShape) element);
            }
            indexed = true;
            return index;
        }
        
    }
}

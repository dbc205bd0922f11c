package com.inet.pdfc.filter.headerfooter;

import com.inet.pdfc.generator.comparator.IElementComparator;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.filter.headerfooter.ISingleDocumentHFDetector;
import com.inet.pdfc.model.AnnotationElement;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.ShapeElement;
import com.inet.pdfc.util.LocationUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Detects the header and footer areas of a single document.
 */
public class HeaderFooterDetector implements ISingleDocumentHFDetector {

    /** the fixed y-position of the header end; negative if not set */
    private int fixedHeaderEnd;

    /** the fixed distance of the footer start; negative if not set */
    private int fixedFooterStart;

    /** page count for this document */
    private int pageCount;

    /** tracks the elements located at the top and bottom edges of the pages */
    private EdgeElementTracker edgeTracker;

    /** detected region of the even pages */
    private Rectangle headerRegion;

    /** the detected regions reserved for the header; not necessarily the header field itself (but almost). */
    private List<Rectangle> headerRegions = new ArrayList<Rectangle>();

    /** detected region of the odd pages */
    private Rectangle footerRegion;

    /** the detected regions reserved for the footer; not necessarily the footer field itself (but almost). */
    private List<Rectangle> footerRegions = new ArrayList<Rectangle>();

    /**
     * Set by checkEdgeCoverage once the detected region reaches the top of some page's central
     * band, or by a fixed header end. Filtering and getHeaderEnd depend on it.
     */
    private boolean headerFound = false;

    /**
     * This is the bottom-edge counterpart of headerFound. It is also set by a fixed footer start.
     */
    private boolean footerFound = false;

    /** false while headerRegion and footerRegion are not final yet. */
    private boolean detectionDone = false;

    /** Contains the vertical bounds of the central area of each analyzed page. */
    private List<Point> edgePoints = new ArrayList<Point>();

    /**
     * The pageSizes of all pages to detect header and footer of.
     * This is not limited to the pageCount actually used to determine header and footer.
     */
    private List<Dimension> pageSizes = new ArrayList<Dimension>();

    /** Collects the remaining page elements of each analyzed page. */
    private List<List<DrawableElement>> pageElementLists = Collections.synchronizedList(new ArrayList<List<DrawableElement>>());

    /** the list of elements of the first page */
    private List<DrawableElement> firstPageElements;

    /** should this filter also be applied to the first page? */
    private boolean applyHeaderToFirstPage;

    /** should this filter also be applied to the first page? */
    private boolean applyFooterToFirstPage;

    /** how many pages are to be compared? (max.) */
    private int analysisLimit;

    /** Number of pages that have enough contents to be considered stable and are within the analysisLimit. */
    private int matchedPageCount = 0;

    /** Used to find the areas that are merged into the header and footer region. */
    private HeaderFooterFinder boundsCollector = new HeaderFooterFinder();

    /**
     * Constructs a reusable HeaderFooter removal module for one set of pages
     * @param headerEnd the fixed header end or a negative value
     * @param footerStart the fixed footer start or a negative value
     * @param analysisLimit
     * @param elemCmp
     */
    public HeaderFooterDetector(int headerEnd, int footerStart, int analysisLimit, IElementComparator elemCmp)
    {
        fixedHeaderEnd = headerEnd;
        fixedFooterStart = footerStart;
        // With both fixed values there is nothing to detect, so analyze skips every page and the
        // detector is ready at once.
        if(headerEnd >= 0 && footerStart >= 0)
            detectionDone = true;
        this.analysisLimit = analysisLimit;
        edgeTracker = new EdgeElementTracker(elemCmp);
    }

    /**
     * Analyzes the passed page elements to determine header and footer regions.
     * @param pageNr the unique page number (0-based)
     * @param pageSize the size of the page
     * @param pageElem the elements on the page
     */
    @Override
    public void analyze(int pageNr, Dimension pageSize, List<DrawableElement> pageElem) {
        // The size is recorded before any early return, so per-page size lookups in
        // sortOrFilterPage work for every page passed in.
        pageSizes.add(pageSize);

        // Analysis stops once three times analysisLimit pages have matched. Later pages only
        // contribute their size.
        if (matchedPageCount >= analysisLimit*3)
            return;

        if (fixedHeaderEnd >= 0 && fixedFooterStart >= 0)
            return;

        synchronized (this) {
            recordEdgePoint(pageNr, pageSize.height);

            // With more than three pages the first page is treated as a title page. It counts as
            // matched, but it gets an empty placeholder list so pageElementLists stays indexed by
            // page number. setPageCount must be called before this page for the check to apply.
            if (pageNr == 0) {
                firstPageElements = pageElem;   // for later compensation
                if (pageCount > 3) {
                    matchedPageCount++; //ignore first page
                    pageElementLists.add(new ArrayList<DrawableElement>());    // this page's elements aren't removed
                    boundsCollector.findHeaderFooterAreas(pageElem);
                    return;
                }
            }

            List<Rectangle2D> horzBounds = this.boundsCollector.findHeaderFooterAreas(pageElem);

            edgeTracker.analyze(pageNr, pageSize, pageElem);

            // Even pages refine headerRegion and odd pages footerRegion. Each region is the body
            // area, with its top as the header end and its bottom as the footer start.
            Rectangle refRect = (pageNr % 2 == 0) ? headerRegion : footerRegion;

            // The first guess is a centered box of half the page height and 85% of its width. For
            // a 600x800 page that is x 45, y 200, 510 wide and 400 high.
            if (refRect == null) {
                int height = (int) Math.round(pageSize.height * 0.5);
                int width = (int) Math.round(pageSize.width * 0.85);
                refRect = new Rectangle((pageSize.width - width) / 2, (pageSize.height - height) / 2, width, height);
            }

            List<DrawableElement> ser = new LinkedList<DrawableElement>();
            new StructureElement(ElementType.Unknown, new Rectangle(pageSize), pageElem, pageNr, ElementID.DUMMY).serialize(ser);
            // Elements fully inside the region are dropped, and the rest stay in ser as candidates
            // for growing the region. anyIntersects only records whether any content reaches the
            // region.
            boolean anyIntersects = false;
            ListIterator<DrawableElement> it = ser.listIterator();
            while (it.hasNext()) {
                DrawableElement e = it.next();
                Rectangle elementBounds = getElementArea(e);
                if (!anyIntersects)
                    anyIntersects |= refRect.intersects(elementBounds);
                if (refRect.contains(elementBounds)) {
                    it.remove();
                }
            }

            // A region change after detection finished invalidates the result, so detection is
            // reset and run again.
            boolean changed = refineRegion(pageNr, refRect, ser, pageSize, horzBounds);

            if (changed) {
                anyIntersects = true;
                if (detectionDone) {
                    // run the detection again with the changed region
                    detectionDone = false;
                    runDetector();
                }
            }

            // Only pages whose content reaches the region count toward matchedPageCount.
            if (anyIntersects)
                matchedPageCount++;

            pageElementLists.add(ser);

            // Detection starts by itself when the 15th matched page arrives. The equality check
            // means this happens only once.
            if(matchedPageCount == 15 && !detectionDone) {
                runDetector();
            }

            // Once detection is done, both region lists are padded up to this page with copies of
            // the current regions.
            if (detectionDone) {
                setRegionAt(headerRegion, true, pageNr);
                setRegionAt(footerRegion, false, pageNr);
            }
        }
    }

    /**
     * Records the vertical bounds of the central area of the page.
     */
    private void recordEdgePoint(int pageNr, int pageHeight) {
        // The central band covers the middle half of the page. For height 800, x holds its top 200
        // and y its bottom 600.
        int height = (int) Math.round(pageHeight * 0.5);

        Point p1 = new Point((pageHeight - height) / 2, 0);
        p1.y = pageHeight - p1.x;
        edgePoints.add(p1);
    }

    /** Modifies the guess {@code refRect} for a more complete header/footer area based on distinct elements in the header/footer.
     *
     * @param pageNr   the current page number (0-based)
     * @param refRect  the initial guess for header/footer, not-null.
     * @param elements the remaining elements on the page. Elements absorbed into the region are removed from this list.
     * @param pageSize the size of the page
     * @param extraEdgeElements additional bounds to merge into the region; may be null
     * @return true: header or footer region is changed; false: reference rectangle unchanged
     */
    private boolean refineRegion(int pageNr, Rectangle refRect, List<DrawableElement> elements, Dimension pageSize, List<Rectangle2D> extraEdgeElements) {
        boolean changed = false;
        // Absorbing one element widens the region, which can make further elements intersect.
        // Absorption therefore repeats until a pass moves nothing.
        while (absorbElements(refRect, elements, pageSize) > 0) {
            changed = true;
        }

        // Extra bounds are merged only when they straddle the region edge. Bounds fully inside or
        // fully outside are ignored.
        if(extraEdgeElements != null && extraEdgeElements.size() > 0) {
            for (Rectangle2D elemRect : extraEdgeElements) {
                Rectangle elemBounds = elemRect.getBounds();
                if(refRect.contains(elemBounds) || !refRect.intersects(elemBounds))
                    continue;
                refRect.setBounds(refRect.union(elemBounds));
                changed = true;
            }
        }

        // The grown rectangle is stored back by parity, so later pages of the same parity start
        // from it.
        if((pageNr % 2) == 0)
            headerRegion = refRect;
        else footerRegion = refRect;

        return changed;
    }

    /**
     * Grows refRect by every element that intersects it without being contained, and removes those
     * elements from the list. Nested structure children are handled recursively and included in
     * the returned count.
     */
    private int absorbElements(Rectangle refRect, List<DrawableElement> elements, Dimension pageSize) {
        int moved = 0;

        Iterator<DrawableElement> it = elements.iterator();
        while (it.hasNext()) {
            DrawableElement e = it.next();
            if(e.getType() == ElementType.Annotation && ((AnnotationElement)e).getAppearance() == null)
                continue;   //ignore annotations without an appearance stream

            if(e.getType().isStructuralType()) {
                moved += absorbElements(refRect, ((StructureElement)e).getChildren(), pageSize);
                continue;
            }

            Rectangle elementBounds = getElementArea(e);
            // Near full-height images and vertical lines, and lines running past the page edge,
            // are skipped because they would stretch the region across the page. Each clause
            // checks pageSize itself because && binds tighter than ||.
            if(pageSize != null && (e.getType() == ElementType.Image || e.getType() == ElementType.LineVertical) &&
                    elementBounds.getHeight() > pageSize.height * 0.9 ||
                pageSize != null && (e.getType() == ElementType.LineVertical) &&
                        (elementBounds.x < 0 || elementBounds.getMaxX() > pageSize.width) ||
                pageSize != null && (e.getType() == ElementType.LineHorizontal) &&
                        (elementBounds.y < 0 || elementBounds.getMaxY() > pageSize.height)) {
                continue;
            }

            // White-stroked outlines are not used to widen the region.
            if(e instanceof ShapeElement && Color.WHITE.equals(((ShapeElement)e).getStrokePaint())
                    && ((ShapeElement)e).getStroke() != null) {
                continue;
            }

            if (!refRect.contains(elementBounds) &&
                    refRect.intersects(elementBounds)) {
                moved++;
                it.remove();
                refRect.setBounds(refRect.union(elementBounds));
            }
        }
        return moved;
    }

    private Rectangle getElementArea(DrawableElement e) {
        Rectangle elementBounds = LocationUtils.getBounds(e);
        // Growing by one unit on every side lets elements that merely touch the region count as
        // intersecting.
        elementBounds.grow(1,1);   //let elements touching each other count

        // Text and images are stretched vertically by a share of their height, capped at 12. For
        // example, an original height of 9 (11 after grow) gives h 9, which moves the top up 3 and
        // adds 6 to the height.
        if (e.getType() == ElementType.TextWord || e.getType() == ElementType.Image) {
            // compensate font data inset for glyphs without much descent
            int h = Math.min(12, elementBounds.height - 2);
            elementBounds.y -= (int) Math.round(h * 0.333);
            elementBounds.height += (int) Math.round(h * 0.667);
        }

        return elementBounds;
    }

    /** call this at least once to set the page count.
     *
     */
    @Override
    public void setPageCount(int docPageCount) {
        // The stored count never decreases, so a later call with a smaller count keeps the larger
        // one.
        docPageCount = Math.max(docPageCount, this.pageCount);  // count upwards in any case
        this.pageCount = docPageCount;
        edgeTracker.setPageCount(docPageCount);
    }

    /** Removes identified header or footer elements.
     *
     * @param pageNr   the page number, 0-based.
     * @param pageElem a list of all elements on the page to search for header/footer elements to remove
     * @return the remaining elements
     */
    @Override
    public List<DrawableElement> sortOrFilterPage(int pageNr, List<DrawableElement> pageElem) {
        // Filtering requires finished detection, either from runDetector or from analyze reaching
        // 15 matched pages.
        if (!detectionDone)
            throw new IllegalStateException("HFDetector cannot be used before runDetector() has been called!");

        // Without detected regions and without a positive fixed value, the page list itself is
        // returned unchanged.
        if ((footerRegion == null || headerRegion == null || (!headerFound && !footerFound)) && (fixedHeaderEnd <= 0 && fixedFooterStart <= 0)) {
            // no header/footer detected
            return pageElem;
        }

        double hfY, hfX, hfWidth, hfHeight;
        synchronized (this) {
            List<DrawableElement> result = new ArrayList<DrawableElement>(pageElem.size());
            Rectangle hfRect = getRegion(pageNr);
            if (hfRect != null) {
                hfY = hfRect.getY();
                hfX = hfRect.getX();
                hfWidth = hfRect.getWidth();
                hfHeight = hfRect.getHeight();
            } else {
                // no header and no footer detected, but maybe at least the exact values were supplied
                hfY = 0;
                hfX = 0;
                hfWidth = Integer.MAX_VALUE;
                hfHeight = pageSizes.get(pageNr).height;
            }

            // A fixed header end moves the top edge to that value while the bottom stays where it
            // was.
            if (fixedHeaderEnd >= 0) {
                hfHeight += hfY - fixedHeaderEnd;
                hfY = fixedHeaderEnd;
                // keep fixed footer
            }
            // fixedFooterStart is a distance from the page bottom. For page height 800, top 50 and
            // distance 60, the height is 690 and the region ends at 740.
            if (fixedFooterStart >= 0) {
                hfHeight = pageSizes.get(pageNr).height - hfY - fixedFooterStart;
            }
            // A negative height leaves no body area, so every element is filtered out.
            if (hfHeight < 0) {
                return result;
            }

            // Only elements completely inside the region are kept. Structural elements that
            // straddle it are trimmed in place to their inside children and kept if any remain.
            for (DrawableElement e : pageElem) {
                Rectangle2D elemBounds = e.getBounds();
                double elementX = elemBounds.getX();
                double elementY = elemBounds.getY();
                if (hfX <= elementX && hfY <= elementY && hfX + hfWidth >= elementX + elemBounds.getWidth() && hfY + hfHeight >= elementY + elemBounds.getHeight()) {
                    result.add(e);
                } else if (e.getType().isStructuralType()) {
                    // keep the structural element with its children inside the region
                    StructureElement stuElem = (StructureElement) e;
                    trimToRegion(stuElem, hfX, hfY, hfWidth, hfHeight);
                    if (stuElem.getChildren().size() > 0)
                        result.add(e);
                }
            }
            // The first page's elements are only needed until that page has been filtered.
            if(pageNr == 0)
                firstPageElements = null; //no reference needed anymore
            return result;
        }
    }

    /** recursively reduces the given StructureElement to children inside the region. */
    private void trimToRegion(StructureElement elem, double hfX, double hfY, double hfWidth, double hfHeight) {
        // Modifies elem and its nested structures in place.
        List<DrawableElement> delem = new ArrayList<DrawableElement>(elem.getChildren().size() / 2);
        for (DrawableElement e : elem.getChildren()) {
            Rectangle2D elemBounds = e.getBounds();
            double x = elemBounds.getX();
            double y = elemBounds.getY();
            if (hfX <= x && hfY <= y && hfX + hfWidth >= x + elemBounds.getWidth() && hfY + hfHeight >= y + elemBounds.getHeight()) {
                delem.add(e);
            } else if (e.getType().isStructuralType()) {
                StructureElement stuElem = (StructureElement) e;
                trimToRegion(stuElem, hfX, hfY, hfWidth, hfHeight);
                if (stuElem.getChildren().size() > 0)
                    delem.add(e);
            }
        }

        elem.getChildren().clear();
        elem.getChildren().addAll(delem);
        // The bounds shrink to the kept children, and the old bounds stay when there are no joined
        // bounds. The position moves to the trimmed top-left only when it falls outside.
        Rectangle2D trimmedBounds = LocationUtils.getJoinedBounds(delem);
        if(trimmedBounds != null) {
            elem.setBounds(trimmedBounds);
            if(!trimmedBounds.contains(elem.getX(), elem.getY())) {
                elem.setX(trimmedBounds.getX());
                elem.setY(trimmedBounds.getY());
            }
        }
    }

    public boolean applyFooterToFirstPage() {
        return applyFooterToFirstPage;
    }

    /**
     * Calculates header and footer region positions for all pages. The List&lt;DrawableElement&gt; passed to {@link #analyze(int, java.awt.Dimension, java.util.List)}
     * may no longer be modified. After calling this method, a reference to the list may be removed.
     */
    @Override
    public void runDetector() {
        // Missing regions or a finished run mark detection as done without refinement.
        // sortOrFilterPage then passes pages through unless fixed values exist.
        if (footerRegion == null || headerRegion == null || detectionDone) {
            detectionDone = true;
            return;
        }

        // Fewer than three matched pages end detection with the unrefined regions.
        if(!hasEnoughPages()) {
            detectionDone = true;
            return;
        }

        synchronized (this) {
            //synchronized: either this method or a direct access by sortOrFilterPage() will be called first

            if(detectionDone)
                return;

            // Regions are later assigned up to the last page with a recorded size, including pages
            // beyond the analysis limit.
            int lastPageNr = pageSizes.size() - 1;
            detectionDone = true;

            boolean changed;
            do {
                changed = false;
                // Refinement repeats over all pages until no page grows a region, because growth
                // from one page can make elements on another page intersect. The title page is
                // skipped.
                for (int pageNr = pageCount > 3 ? 1 : 0; pageNr < pageElementLists.size(); pageNr++) {
                    List<DrawableElement> pageElem = pageElementLists.get(pageNr);
                    changed |= refineRegion(pageNr, (pageNr % 2 == 0) ? headerRegion : footerRegion, pageElem, pageSizes.get(pageNr), null);
                }
            } while (changed);

            //do header and footer coordinates match?
            Rectangle union = headerRegion.union(footerRegion);

            // The regions count as aligned when their x values differ by less than 1% of the union
            // width. For width 500 that means under 5, using integer division.
            boolean alignedLeft =
                    pageCount <= 3 ||   // uncertain, set both coords to the same
                            Math.abs(headerRegion.x - footerRegion.x) < union.width / 100;

            // Aligned regions share the union. Otherwise each keeps its own horizontal extent, but
            // both take the union's vertical extent.
            if (alignedLeft) {
                headerRegion = union;
                footerRegion = union;
            } else {
                // coordinates aren't quite on the same line
                headerRegion.setBounds(headerRegion.x, union.y, headerRegion.width, union.height);
                footerRegion.setBounds(footerRegion.x, union.y, footerRegion.width, union.height);
            }

            // The merged regions are larger than before, so refinement runs again until stable.
            do {
                changed = false;
                for (int pageNr = pageCount > 3 ? 1 : 0; pageNr < pageElementLists.size(); pageNr++) {
                    List<DrawableElement> pageElem = pageElementLists.get(pageNr);
                    changed |= refineRegion(pageNr, (pageNr % 2 == 0) ? headerRegion : footerRegion, pageElem, pageSizes.get(pageNr), null);
                }
            } while (changed);

            // Coverage is checked before snapping so that the found flags steer the edge search.
            // It is checked again afterwards for the snapped bounds.
            checkEdgeCoverage();

            // Aligned layouts snap to edge elements shared by odd and even pages. Otherwise each
            // region snaps to the elements of its own parity.
            if (alignedLeft) {
                snapToEdges(EdgeElementTracker.PageParity.Both, headerRegion);
            } else {
                snapToEdges(EdgeElementTracker.PageParity.Even, headerRegion);
                snapToEdges(EdgeElementTracker.PageParity.Odd, footerRegion);
            }

            checkEdgeCoverage();

            // A fixed header end replaces the detected top of both regions while keeping their
            // bottoms, and it marks the header as found.
            if (fixedHeaderEnd >= 0) {
                headerRegion.height = headerRegion.height - (fixedHeaderEnd - headerRegion.y);
                headerRegion.y = fixedHeaderEnd;
                footerRegion.height = footerRegion.height - (fixedHeaderEnd - footerRegion.y);
                footerRegion.y = fixedHeaderEnd;
                headerFound = true;
            }
            if (fixedFooterStart >= 0) {
                headerRegion.height = pageSizes.get(0).height - headerRegion.y - fixedFooterStart;
                footerRegion.height = pageSizes.get(0).height - footerRegion.y - fixedFooterStart;
                footerFound = true;
            }

            updateFirstPageFlags();

            // The retained page elements are released once detection is done.
            pageElementLists.clear();

            // Fills both region lists for every page seen so far.
            setRegionAt(headerRegion, true, lastPageNr);
            setRegionAt(footerRegion, false, lastPageNr);
        }
    }

    /**
     * Decides whether the regions also apply to the first page. Its elements outside the union are
     * offered to absorbElements, and an edge that stays in place means nothing on that page
     * crosses it.
     */
    private void updateFirstPageFlags() {
        if (firstPageElements == null || (!headerFound && !footerFound)) {
            applyHeaderToFirstPage = applyFooterToFirstPage = false;
            return;
        }
        Rectangle hf = headerRegion.union(footerRegion);

        //would this filter also work with using this hf as detected on page 2?
        List<DrawableElement> shortend = new LinkedList<DrawableElement>();
        for(DrawableElement ed : firstPageElements) {
            Rectangle bounds1 = LocationUtils.getBounds(ed);
            if(!hf.contains(bounds1))
                shortend.add(ed);
        }

        Rectangle hfClone = new Rectangle(hf);
        // absorbElements grows hf in place, so hfClone keeps the original bounds for comparison.
        absorbElements(hf, shortend, pageSizes.get(0));

        if(hfClone.y == hf.y)
            //this is only meaningful if absorbElements didn't change the header's height
            applyHeaderToFirstPage = headerFound;

        if(hf.getMaxY() == hfClone.getMaxY())
            applyFooterToFirstPage = footerFound;
    }

    /** makes sure if at least one of headerFound and footerFound has not been confirmed, that headers or footers
     * crossing the header/footer center line will result in both headerFound and footerFound being set to true.
     */
    private void checkEdgeCoverage() {
        // Despite their names, these hold the region's top and bottom y.
        int headerHeight = headerRegion.y;
        int footerHeight = headerRegion.y + headerRegion.height;

        // The header counts as found when, on some page, the central band starts at or below the
        // region top. The footer counts as found when the band ends at or above the region bottom.
        // Non-positive edges are not tested.
        for(int pageNr = pageCount > 3 ? 1 : 0; pageNr < edgePoints.size(); pageNr++) {
            Point p = edgePoints.get(pageNr);
            if (headerHeight > 0)
                headerFound |= p.x >= headerHeight;
            if (footerHeight > 0)
                footerFound |= p.y <= footerHeight;

            if(headerFound && footerFound)
                return;
        }
    }

    /**
     * Moves the region top to a repeated top-edge element and its bottom to a repeated bottom-edge
     * element, keeping the opposite edge in place.
     */
    private void snapToEdges(EdgeElementTracker.PageParity pageParity, Rectangle refRect) {
        int headerEdge = edgeTracker.findEdgeY(pageParity, true, headerFound, refRect.y);

        // Without a confirmed header, the top is moved even when no edge was found, which sets it
        // to -1.
        if (headerEdge > 0 || !headerFound) {
            refRect.height = refRect.height - (headerEdge - refRect.y);
            refRect.y = headerEdge;
        }
        int footerEdge = edgeTracker.findEdgeY(pageParity, false, !footerFound, refRect.y + refRect.height);
        if (footerEdge > 0) {
            refRect.height = footerEdge - refRect.y;
        } else if (!footerFound) {
            // With no footer edge and no confirmed footer, the height becomes -1, and
            // getFooterStart reports that as -1.
            refRect.height = -1;
        }
    }

    /**
     * Pads the list up to pageNr with one shared copy of refRect. Existing entries are not
     * replaced, and a null region pads with nulls.
     */
    private void setRegionAt(Rectangle refRect, boolean header, int pageNr) {
        List<Rectangle> whichList = header ? headerRegions : footerRegions;

        Rectangle refClone = refRect != null ? refRect.getBounds() : null;
        while(whichList.size() <= pageNr)
            whichList.add(refClone);
    }

    private Rectangle getRegion(int pageNr) {
        // Even pages read the header list and odd pages the footer list. Pages past the end reuse
        // the last entry, and an empty list yields null.
        List<Rectangle> whichList = ((pageNr % 2) == 0) ? headerRegions : footerRegions;
        if(whichList.size() == 0)
            return null;

        Rectangle rect = whichList.get(Math.min(pageNr, whichList.size() - 1));

        return rect;
    }

    @Override
    public boolean hasEnoughPages() {
        // Unless both fixed values are given, this needs at least three matched pages and a header
        // region.
        if(fixedHeaderEnd >= 0 && fixedFooterStart >= 0)
            return true;  //exact header and footer have been set. No need to search for them.

        return matchedPageCount >= 3 && headerRegion != null;
    }

    /**
     * Has no effect.
     * @param headerEnd
     */
    public void setHeaderEnd(int headerEnd) {
    }

    @Override
    public int getHeaderEnd() {
        // Returns the fixed value, which may be negative, when no header was found or a fixed end
        // exists.
        if(this.headerRegion == null || !headerFound || fixedHeaderEnd >= 0)
            return fixedHeaderEnd;

        return headerRegion.y;
    }

    /**
     * Has no effect.
     * @param footerStart
     */
    public void setFooterStart(int footerStart) {
    }

    @Override
    public int getFooterStart() {
        // A fixed footer distance becomes a y position on the first page, clamped at 0; height 800
        // and distance 60 give 740. With no footer found, the full first-page height is returned.
        if (headerRegion == null || !footerFound || fixedFooterStart >= 0)
            return fixedFooterStart >= 0 ? Math.max(0, pageSizes.get(0).height - fixedFooterStart) : pageSizes.get(0).height;

        // A negative height comes from snapToEdges when no footer edge exists.
        if (headerRegion.height < 0)
            return -1;

        return headerRegion.y + headerRegion.height;
    }

    public boolean applyHeaderToFirstPage() {
        return applyHeaderToFirstPage;
    }

}

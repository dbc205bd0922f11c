package com.inet.pdfc.filter.headerfooter;

import com.inet.pdfc.generator.comparator.IElementComparator;
import com.inet.pdfc.generator.filter.SorterUtils;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.util.ElementSorter;
import com.inet.pdfc.util.LocationUtils;
import com.inet.pdfc.util.Pair;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Counts page elements at the edges of the page using strict comparison rules.
 */
public class EdgeElementTracker implements Serializable {
    private final IElementComparator comparator;
    private Map<Point, DrawableElement> oddPageTop;
    private Map<Point, DrawableElement> evenPageTop;
    private Map<Point, DrawableElement> oddPageBottom;
    private Map<Point, DrawableElement> evenPageBottom;
    /**
     * True for more than three pages, in which case the first page is excluded as in
     * HeaderFooterDetector.
     */
    private boolean manyPages;

    public enum PageParity {
        Odd,
        Even,
        Both
    }

    /** Absolute minimum length for horizontal lines between header and footer that are considered "real" */
    private int minLineWidth = 300;

    public EdgeElementTracker(IElementComparator comparator) {
        this.comparator = comparator;
    }

    /**
     * Checks a page for any elements at the edges, keeping track of any element that also appears on another page.
     */
    public void analyze(int pageNr, Dimension pageSize, List<DrawableElement> pageElem) {
        if(manyPages && pageNr == 0)
            return;

        // This is the same central band as in HeaderFooterDetector. For height 800, top is 200 and
        // bottom 600.
        int height = (int) Math.round(pageSize.height * 0.5);
        int top = (pageSize.height - height) / 2;
        int bottom = pageSize.height - top;

        Pair<Map<Point, DrawableElement>> pair;
        // Odd and even pages are tracked separately, and PageParity.Both intersects the two later.
        if(pageNr % 2 == 0) {
            // The first page of each parity seeds the maps, and every later page keeps only
            // matching entries.
            pair = collectEdgeElements(pageElem, top, bottom, evenPageTop, evenPageBottom, evenPageTop == null);
            evenPageTop = pair.get(true);
            evenPageBottom = pair.get(false);
        } else {
            pair = collectEdgeElements(pageElem, top, bottom, oddPageTop, oddPageBottom, oddPageTop == null);
            oddPageTop = pair.get(true);
            oddPageBottom = pair.get(false);
        }
    }

    /** performs the core tracking of equivalent elements */
    private Pair<Map<Point, DrawableElement>> collectEdgeElements(List<DrawableElement> pageElem, int top, int bottom, Map<Point, DrawableElement> oldTop, Map<Point, DrawableElement> oldBottom, boolean first) {
        // The sizes are capacity hints only.
        Map<Point, DrawableElement> newTop = new HashMap<>(oldTop != null ? oldTop.size() / 2 : pageElem.size() / 16);
        Map<Point, DrawableElement> newBottom = new HashMap<>(oldBottom != null ? oldBottom.size() / 2 : pageElem.size() / 16);

        for (DrawableElement e : pageElem) {
            Map<Point, DrawableElement> oldMap;
            Map<Point, DrawableElement> newMap;
            Rectangle2D positionBounds = e.getBounds();

            // Elements entirely above the band go to the top map and those entirely below go to
            // the bottom map. Elements reaching into the band are ignored.
            if(LocationUtils.getMaxY(positionBounds) <= top) {
                oldMap = oldTop;
                newMap = newTop;
            } else if (LocationUtils.getMinY(positionBounds) >= bottom) {
                oldMap = oldBottom;
                newMap = newBottom;
            } else continue;

            // After seeding, only words and horizontal lines are compared, so other types drop out
            // of the maps.
            if(!first && e.getType() != ElementType.TextWord && e.getType() != ElementType.LineHorizontal)
                continue;

            Point[] pList = toEdgePoints(positionBounds, e);
            for (Point p : pList) {
                // The first page stores every element, even duplicates at one point, where the
                // last one wins.
                if (first) {
                    //as long as we can't do anything about potential duplicates, the first element should be included already
                    newMap.put(p, e);
                } else {
                    DrawableElement oldElem = oldMap.get(p);
                    if (oldElem != null && comparator.isEqual(oldElem, e)) {
                        // An entry survives only if an equal element sits at the same point. The
                        // maps therefore shrink to elements repeated on every analyzed page of
                        // that parity, and the earliest instance is kept.
                        newMap.put(p, oldElem); //copy from previous page; this element may also be on other pages
                    }
                }
            }
        }

        return new Pair<>(newTop, newBottom);
    }


    /**
     * Use this to find the y-axis coordinate of a likely header or footer for the page's parity
     * @param pageParity select the set of pages to count.
     * @param isHeader whether the TOP or the BOTTOM area of the page is considered now.
     * @param ignoreAvailLines the search direction; if equal to isHeader, only long horizontal lines are considered.
     * @return the y-location of the found element or -1.
     */
    public int findEdgeY(PageParity pageParity, boolean isHeader, boolean ignoreAvailLines, int refLocation) {
        Map<Point, DrawableElement> source;

        switch(pageParity) {
            case Odd: source = isHeader ? oddPageTop : oddPageBottom; break;
            case Even: source = isHeader ? evenPageTop : evenPageBottom; break;
            default:
                Map<Point, DrawableElement> odd = isHeader ? oddPageTop : oddPageBottom;
                Map<Point, DrawableElement> even = isHeader ? evenPageTop : evenPageBottom;
                if(odd == null || even == null)
                    return -1;
                source = new HashMap<>();
                // Only points whose odd and even elements compare equal are kept.
                for(Map.Entry<Point, DrawableElement> oe : odd.entrySet()) {
                    DrawableElement evenE = even.get(oe.getKey());
                    if(evenE != null && comparator.isEqual(evenE, oe.getValue()))
                        source.put(oe.getKey(), oe.getValue());
                }
        }

        if(source == null || source.size() == 0)
            return -1;

        List<DrawableElement> list;
        // When isHeader equals ignoreAvailLines, only horizontal lines longer than minLineWidth
        // are candidates.
        if (isHeader == ignoreAvailLines) {
            list = new ArrayList<>();
            for (DrawableElement e : source.values()) {
                if (e.getType() != ElementType.LineHorizontal || e.getBounds().getWidth() <= minLineWidth)
                    continue;
                list.add(e);
            }
        } else {
            list = new ArrayList<>(source.values());
        }

        Collections.sort(list, ElementSorter.YX_COMPARATOR);

        int i = SorterUtils.findIndex(ignoreAvailLines ? 10000.0 : -1.0, refLocation, list, ignoreAvailLines);
        if (i >= list.size())
            return -1;

        double edge = list.get(i).getBounds().getY();
        // A result on the wrong side of refLocation is rejected. With ignoreAvailLines it must not
        // lie above refLocation; otherwise it must not lie below.
        if (ignoreAvailLines ? edge < refLocation : edge > refLocation)
            return -1; //not on the right side

        return (int) edge;
    }

    private Point[] toEdgePoints(Rectangle2D position, DrawableElement e) {
        // Elements lying completely above the page produce no keys.
        if(position.getY() < 0 && position.getMaxY() < 0) {
            return new Point[0];
        }

        int y = (int) Math.round(position.getY());
        Point[] pList;
        // Keys are the rounded top-right and top-left points, plus top-center for text. A word
        // from x 100 to 160 at y 20.4 yields (160,20), (100,20) and (130,20), so one shared anchor
        // is enough for a match.
        switch (e.getType()) {
            case Text:
            case TextWord:
                pList = new Point[3];
                pList[2] = new Point((int) Math.round(position.getCenterX()), y);
                break;
            default:
                pList = new Point[2];
        }
        pList[1] = new Point((int) Math.round(position.getMinX()), y);
        pList[0] = new Point((int) Math.round(position.getMaxX()), y);
        return pList;
    }

    public void setPageCount(int pageCount) {
        this.manyPages = pageCount > 3;
    }
}

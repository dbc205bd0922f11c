package com.inet.pdfc.generator.filter.line;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.generator.filter.SorterUtils;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.forms.LineShape;
import com.inet.pdfc.generator.postcompare.PaintComparator;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.util.ElementSorter;

import java.awt.BasicStroke;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Combines lines into a more efficient representation for comparison. Lines that are compatible to each other are
 * represented by a single line leaving there common bounding box for comparison.
 *
 */
@InternalApi
public class LineCombineSorterOld extends LineCombineSorter {

    /**
     * The result of comparing an earlier line (first) with the current one (second). none keeps
     * both. voidFirst and voidSecond mean that line lies inside the other and is dropped. merge
     * joins both into one line over their bounds.
     */
    private enum OverlapResult {
        none,
        voidFirst,
        voidSecond,
        merge
    }

    private static class SortEntry {
        private DrawableElement element;
        /**
         * The position of the element in the page list, so a merged-away entry can be nulled
         * there.
         */
        private int index;

        public SortEntry(DrawableElement element, int index) {
            super();
            this.element = element;
            this.index = index;
        }

        @Override
        public String toString() {
            return element.toString();
        }
    }

    private static final Comparator<SortEntry> ENTRY_COMPARATOR = (o1, o2) -> ElementSorter.YX_COMPARATOR.compare(o1.element, o2.element);

    /**
     * These fields hide the ones of LineCombineSorter. The overridden setters write only these,
     * and only these are read here. The parent's filled-shape and direction options have no effect
     * in this class.
     */
    private boolean ignoreStyles = false;

    private double toleranceLateral = 0.05;
    private double toleranceDistance = 0.95;

    /**
     * Ignore style of the lines.
     * 
     * @param ignoreStyles true, then ignore line or detail infos, only compare location
     * @return this
     */
    @Override
    public LineCombineSorter setIgnoreStyles(boolean ignoreStyles) {
        this.ignoreStyles = ignoreStyles;
        return this;
    }

    /**
     * Allowed overlapping distance. To some degrees this will allow to merge lines with small gaps. The value will be
     * set as a percentage of the distance of two lines. Often a the same line is very near drawn and have proper
     * overlapping, but do not have exact equal start or ends. 0 will turn this feature off, 1 needs the same start or end
     * points and 0.95 allow 5% overlapping without a full draw of both lines.
     * 
     * @param toleranceDistance 0 to 1;
     * @return this
     */
    @Override
    public LineCombineSorter setToleranceDistance(double toleranceDistance) {
        this.toleranceDistance = toleranceDistance;
        return this;
    }

    /**
     * Allowed position change of horizontal or vertical lines. A value of 0.1 will allow position changes of 10%.
     * 
     * @param toleranceLateral 0 to 1
     * @return this
     */
    @Override
    public LineCombineSorter setToleranceLateral(double toleranceLateral) {
        this.toleranceLateral = toleranceLateral;
        return this;
    }

    /**
     * Sorts the given list in place and nulls merged-away slots in it, so the list must be mutable
     * and is changed for the caller. The returned list is a new one without those nulls.
     */
    @Override
    public List<DrawableElement> sortOrFilterPage(int pageNr, List<DrawableElement> pageElements, boolean fixed,
            List<CompareDiffGroup> diffGroups) {
        Collections.sort(pageElements, ElementSorter.YX_COMPARATOR_RASTERED);

        List<SortEntry> horizontalLines = new ArrayList<>();
        List<SortEntry> verticalLines = new ArrayList<>();

        int index, deleteIndex;
        int mergeCount = 0;
        Map<DrawableElement, Rectangle2D> drawWithStrokeLines = new HashMap<>();
        nextElement: for (int i = 0; i < pageElements.size(); i++) {
            DrawableElement element = pageElements.get(i);
            if (element.getType() != ElementType.LineHorizontal && element.getType() != ElementType.LineVertical) {
                continue;
            }

            Rectangle2D bounds = element.getBounds();
            List<SortEntry> lines = element.getType() == ElementType.LineHorizontal ? horizontalLines : verticalLines;
            // Along the line the distance tolerance applies, and across it twice the lateral
            // tolerance. For vertical lines the two swap.
            double tolDist = element.getType() == ElementType.LineHorizontal ? toleranceDistance : toleranceLateral * 2;
            double tolLat = element.getType() == ElementType.LineHorizontal ? toleranceLateral * 2 : toleranceDistance;
            // Scan earlier lines from the start up to the last entry sorted at or before the far
            // corner grown by the tolerances. Math.min keeps the bound inside the list and ends
            // the loop at once when the list is empty.
            for (index = findSortedIndex(bounds.getMaxX() + tolDist, bounds.getMaxY() + tolLat, lines), deleteIndex = 0; deleteIndex <= Math.min(index, lines.size() - 1); deleteIndex++) {
                SortEntry sortEntry = lines.get(deleteIndex);
                switch (compareElements(sortEntry.element, element, drawWithStrokeLines)) {
                // The earlier line lies inside the current one. The current line takes the
                // length-weighted position, so its cached search bounds are stale and are dropped,
                // and the earlier entry is removed. deleteIndex-- revisits the slot that moved up.
                case voidFirst:
                    mergeInto((LineShape) element, (LineShape) sortEntry.element);
                    drawWithStrokeLines.remove(element);
                    pageElements.set(sortEntry.index, null); // remove lined
                    lines.remove(deleteIndex);
                    deleteIndex--;
                    mergeCount++;
                    break;
                // The current line lies inside an earlier one, which absorbs it. The current line
                // is never inserted.
                case voidSecond:
                    mergeInto((LineShape) sortEntry.element, (LineShape) element);
                    drawWithStrokeLines.remove(sortEntry.element);
                    pageElements.set(i, null); // remove lined
                    mergeCount++;
                    continue nextElement;
                // The joined line keeps the earlier entry's style. Its larger bounds can reach
                // more entries, so the scan limit is recomputed with them.
                case merge:
                    element = mergeLines(sortEntry.element.getBounds(), element.getBounds(), (LineShape) sortEntry.element);
                    // check for more mergeable lines
                    bounds = element.getBounds();

                    pageElements.set(sortEntry.index, null); // remove lined
                    lines.remove(deleteIndex);
                    index = findSortedIndex(bounds.getMaxX() + tolDist, bounds.getMaxY() + tolLat, lines);
                    deleteIndex--;
                    mergeCount++;
                    break;
                default:
                    break; // and continue loop
                }
            }
            // The surviving, possibly replaced element is registered under slot i, which also
            // receives the new shape.
            insertSorted(lines, new SortEntry(element, i));
            pageElements.set(i, element);// replace wrong bound element
        }

        List<DrawableElement> toReturn = new ArrayList<>(pageElements.size() - mergeCount);
        for (DrawableElement element : pageElements) {
            if (element != null) {
                toReturn.add(element);
            }
        }
        return toReturn;
    }

    /**
     * Returns the index of the last entry not after the probe point. A miss returns -(insertion
     * point) - 1, and -(index + 2) turns that into insertion point - 1, for example -4 becomes 2.
     * A probe before all entries gives -1 and is clamped to 0.
     */
    private static int findSortedIndex(double maxX, double maxY, List<SortEntry> lines) {
        int index = Collections.binarySearch(lines, new SortEntry(new SorterUtils.PointElement(maxX, maxY), 0), ENTRY_COMPARATOR);
        if (index < 0) {
            index = Math.max(0, -(index + 2));
        }
        return index;
    }

    /**
     * Merge the second line into the first line. The position value is adapted. This is a mutual operation and do not
     * create any copies. The second line is not changed and may be used further.
     * 
     * @param into the resulting line
     * @param line2 the merging line
     */
    private void mergeInto(LineShape into, LineShape line2) {
        // Length-weighted position: horizontal lines at y 10 (width 30) and y 12 (width 10) give
        // (300 + 120) / 40 = 10.5. Only the cross position of into changes, not its length.
        if (into.getType() != line2.getType()) {
            throw new IllegalArgumentException("Cannot optimize lines of different types");
        }
        Rectangle2D bounds1 = into.getBounds();
        Rectangle2D bounds2 = line2.getBounds();
        switch (into.getType()) {
        case LineHorizontal:
            into.setY((bounds1.getY() * bounds1.getWidth() + bounds2.getY() * bounds2.getWidth()) / (bounds1.getWidth() + bounds2.getWidth()));
            break;
        case LineVertical:
            into.setX((bounds1.getX() * bounds1.getHeight() + bounds2.getX() * bounds2.getHeight()) / (bounds1.getHeight() + bounds2.getHeight()));
            break;
        default:
        }
    }

    /**
     * Builds a new shape over the joined bounds, centred across the line. Example: horizontal
     * bounds from y 10 to 12 give y 11. Paints, stroke, page and element ID come from orgShape.
     */
    private LineShape mergeLines(Rectangle2D btmLeftLineBounds, Rectangle2D topRightLineBounds, LineShape orgShape) {
        double left = Math.min(btmLeftLineBounds.getMinX(), topRightLineBounds.getMinX());
        double btm = Math.min(btmLeftLineBounds.getMinY(), topRightLineBounds.getMinY());
        double right = Math.max(btmLeftLineBounds.getMaxX(), topRightLineBounds.getMaxX());
        double top = Math.max(btmLeftLineBounds.getMaxY(), topRightLineBounds.getMaxY());
        Line2D newLine;
        if (orgShape.getType() == ElementType.LineHorizontal) {
            double y = (btm + top) / 2f;
            newLine = new Line2D.Double(left, y, right, y);
        } else {
            double x = (left + right) / 2f;
            newLine = new Line2D.Double(x, btm, x, top);
        }

        return new LineShape(newLine, orgShape.getStrokePaint(), orgShape.getFillPaint(), orgShape.getStroke(), orgShape.getPageIndex(), orgShape.getElementID());
    }

    private void insertSorted(List<SortEntry> lines, SortEntry sortEntry) {
        // Fast path: an entry not before the last one is appended without a search.
        if (lines.size() > 0) {
            if (ENTRY_COMPARATOR.compare(sortEntry, lines.get(lines.size() - 1)) >= 0) {
                lines.add(sortEntry);
                return;
            }
        }

        final int index = Collections.binarySearch(lines, sortEntry, ENTRY_COMPARATOR);
        // On an equal key, the new entry goes before the found one.
        int insertIndex = index < 0 ? -index - 1 : index;
        if (insertIndex >= lines.size()) {
            lines.add(sortEntry);
        } else {
            lines.add(insertIndex, sortEntry);
        }
    }

    private OverlapResult compareElements(DrawableElement line1, DrawableElement line2, Map<DrawableElement, Rectangle2D> drawWithStrokeLines) {
        if (line1.getType() != line2.getType()) {
            return OverlapResult.none;
        }
        // Only if fill and stroke paint are equal merging is possible
        if (!ignoreStyles && !PaintComparator.DEFAULT.isEqual(line1.getFillPaint(), line2.getFillPaint())) {
            return OverlapResult.none;
        }
        if (!ignoreStyles && !PaintComparator.DEFAULT.isEqual(line1.getStrokePaint(), line2.getStrokePaint())) {
            return OverlapResult.none;
        }

        LineShape ls1 = (LineShape) line1;
        LineShape ls2 = (LineShape) line2;
        // Stroke details are compared only when the first line has a stroke paint and a stroke.
        // Line widths may differ by up to toleranceLateral.
        if (!ignoreStyles && ls1.getStrokePaint() != null && ls1.getStroke() != null) {
            BasicStroke stroke1 = ls1.getStroke();
            BasicStroke stroke2 = ls2.getStroke();

            if (Math.abs(stroke1.getLineWidth() - stroke2.getLineWidth()) > toleranceLateral) {
                return OverlapResult.none;
            }
            if (stroke1.getLineJoin() != stroke2.getLineJoin()) {
                return OverlapResult.none;
            }
            if (stroke1.getEndCap() != stroke2.getEndCap()) {
                return OverlapResult.none;
            }
            if (stroke1.getMiterLimit() != stroke2.getMiterLimit()) {
                return OverlapResult.none;
            }
            if (stroke1.getDashArray() != null) {
                if (!Arrays.equals(stroke1.getDashArray(), stroke2.getDashArray())) {
                    return OverlapResult.none;
                }
            } else if (stroke2.getDashArray() != null) {
                return OverlapResult.none;
            }
        }

        // This reversed end point match requires an equal fill even with ignoreStyles set. Example
        // with toleranceLateral 0.05: lengths 100 and 102 pass the ratio test (1.02 < 1.05), and
        // the tolerance 101 × 0.05 = 5.05 is capped to 3.
        if (ls1.getType() == ls2.getType() & ls1.getRotation() == ls2.getRotation() && ls1.getStrokePaint() == null && ls2.getStrokePaint() == null) {
            // lines without stroke paint of nearly the same length are merged if their end points meet in reversed
            // direction and the fill is equal

            double length1 = ls1.getLine().getP1().distance(ls1.getLine().getP2());
            double length2 = ls2.getLine().getP1().distance(ls2.getLine().getP2());
            double toleranceLength = toleranceLateral;
            if (Math.max(length1, length2) / Math.min(length1, length2) < 1 + toleranceLength) {
                // tolerance relative to the average length
                double tolerance = Math.max((length1 + length2) / 2f * toleranceLength, toleranceLateral);
                // just don't allow large tolerance
                tolerance = Math.min(3f, tolerance);

                if (isNear(ls1.getLine().getP1(), ls2.getLine().getP2(), tolerance) && isNear(ls1.getLine().getP2(), ls2.getLine().getP1(), tolerance)) {
                    if (PaintComparator.DEFAULT.isEqual(line1.getFillPaint(), line2.getFillPaint())) {
                        return OverlapResult.merge;
                    }
                }
            }
        }

        // Otherwise the stroke-grown bounds of both lines decide.
        Rectangle2D bounds1 = getSearchBounds(line1, drawWithStrokeLines);
        Rectangle2D bounds2 = getSearchBounds(line2, drawWithStrokeLines);

        return compareBounds(bounds1, bounds2, line1.getType() == ElementType.LineHorizontal);
    }

    /**
     * Strict: a difference equal to the tolerance is not near.
     */
    private boolean isNear(Point2D point1, Point2D point2, double tolerance) {
        return Math.abs(point1.getX() - point2.getX()) < tolerance && Math.abs(point1.getY() - point2.getY()) < tolerance;
    }

    /**
     * Cross-axis edges must match within toleranceLateral. With ignoreStyles it is enough that the
     * cross ranges touch or overlap. Containment is exact and checked first. Otherwise the first
     * range is widened by min(toleranceDistance, 10% of the longer line), and an end of the second
     * must fall inside it. Example: lengths 20 and 5 with toleranceDistance 0.95 widen by
     * min(0.95, 2.0) = 0.95.
     */
    private OverlapResult compareBounds(Rectangle2D bounds1, Rectangle2D bounds2, boolean horizontal) {
        double toleranceMax = toleranceDistance;
        double toleranceDist = 0.1;
        if (horizontal) {
            double height = Math.max(bounds1.getWidth(), bounds2.getWidth());
            if (Math.abs(bounds1.getMinY() - bounds2.getMinY()) > toleranceLateral || Math.abs(bounds1.getMaxY() - bounds2.getMaxY()) > toleranceLateral) {
                if (!ignoreStyles) {
                    return OverlapResult.none;
                }
                // just be sure, they are on the same level. The lines may have different stroke height, taken from another element
                if (Math.min(bounds1.getMaxY(), bounds2.getMaxY()) - Math.max(bounds1.getMinY(), bounds2.getMinY()) < 0) {
                    return OverlapResult.none;
                }
            }
            double x1Min = bounds1.getMinX();
            double x1Max = bounds1.getMaxX();
            double x2Min = bounds2.getMinX();
            double x2Max = bounds2.getMaxX();

            if (x2Min >= x1Min && x2Max <= x1Max) {
                // second line is void
                return OverlapResult.voidSecond;
            } else if (x1Min >= x2Min && x1Max <= x2Max) {
                // first line is void
                return OverlapResult.voidFirst;
            } else {
                // check if near
                double tol = Math.min(toleranceMax, height * toleranceDist);
                x1Min -= tol;
                x1Max += tol;
                // A second-line end equal to the widened maximum does not count as inside.
                if (x1Min <= x2Min && x1Max > x2Min || x1Min <= x2Max && x1Max > x2Max) {
                    return OverlapResult.merge;
                }
            }
        } else {
            double width = Math.max(bounds1.getHeight(), bounds2.getHeight());
            if (Math.abs(bounds1.getMinX() - bounds2.getMinX()) > toleranceLateral || Math.abs(bounds1.getMaxX() - bounds2.getMaxX()) > toleranceLateral) {
                if (!ignoreStyles) {
                    return OverlapResult.none;
                }
                // just be sure, they are on the same level. The lines may have different stroke height, taken from another element
                if (Math.min(bounds1.getMaxX(), bounds2.getMaxX()) - Math.max(bounds1.getMinX(), bounds2.getMinX()) < 0) {
                    return OverlapResult.none;
                }
            }

            double y1Min = bounds1.getMinY();
            double y1Max = bounds1.getMaxY();
            double y2Min = bounds2.getMinY();
            double y2Max = bounds2.getMaxY();

            if (y2Min >= y1Min && y2Max <= y1Max) {
                // second line is void
                return OverlapResult.voidSecond;
            } else if (y1Min >= y2Min && y1Max <= y2Max) {
                // first line is void
                return OverlapResult.voidFirst;
            } else {
                // check if near
                double tol = Math.min(toleranceMax, width * toleranceDist);
                y1Min -= tol;
                y1Max += tol;
                if (y1Min <= y2Min && y1Max > y2Min || y1Min <= y2Max && y1Max > y2Max) {
                    return OverlapResult.merge;
                }
            }
        }
        return OverlapResult.none;
    }

    /**
     * Get the bounds for search of the nearest element.
     * 
     * @param element the drawable element
     * @param drawWithStrokeLines buffer of bounds grown by stroke length to reuse the calculation
     * @return the search bounds
     */
    private static Rectangle2D getSearchBounds(DrawableElement element, Map<DrawableElement, Rectangle2D> drawWithStrokeLines) {
        switch (element.getType()) {
        case Annotation:
        case LineHorizontal:
        case LineVertical: {
            // reuse already calculated bounds
            Rectangle2D lineBounds = drawWithStrokeLines.get(element);
            if (lineBounds != null) {
                return lineBounds;
            }
            LineShape ls = (LineShape) element;
            Rectangle2D bounds = element.getBounds();
            if (ls.getStrokePaint() != null && ls.getStroke() != null && ls.getStroke().getLineWidth() > 0) {
                BasicStroke stroke = ls.getStroke();
                boolean vertical = element.getType() == ElementType.LineVertical;
                float halfMiterLength = stroke.getLineWidth() / 2f;

                float grow, height;
                // butt caps of horizontal lines do not extend the line in its direction
                boolean butt = stroke.getEndCap() == BasicStroke.CAP_BUTT && element.getType() == ElementType.LineHorizontal;
                grow = (vertical ? halfMiterLength : butt ? 0 : halfMiterLength);
                height = (vertical ? butt ? 0 : halfMiterLength : halfMiterLength);

                // include the line width
                bounds = new Rectangle2D.Float((float) bounds.getMinX() - grow, (float) bounds.getMinY() - height, (float) bounds.getWidth() + grow * 2f,
                        (float) bounds.getHeight() + height * 2f);
            }
            drawWithStrokeLines.put(element, bounds);
            return bounds;
        }
        default:
        }
        return element.getBounds();
    }

}

package com.inet.pdfc.generator.filter.line;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.generator.filter.SortFilterBase;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.forms.LineShape;
import com.inet.pdfc.generator.model.forms.LineShapeSegmented;
import com.inet.pdfc.generator.model.forms.TwoSidedPaint;
import com.inet.pdfc.generator.postcompare.PaintComparator;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.util.ElementSearch;
import com.inet.pdfc.util.ElementSorter;
import com.inet.pdfc.util.LocationUtils;

import java.awt.Dimension;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Combines lines into a more efficient representation for comparison by merging the line data into a single
 * {@link LineShapeSegmented} instance.
 */
@InternalApi
public class LineCombineSorter extends SortFilterBase {

    private boolean ignoreStyles = false;

    private double toleranceLateral = 0.05;
    private double toleranceDistance = 0.95;
    private boolean combineFilledShapes = false;
    private boolean normalizeDirection = false;

    /**
     * Create a new instance of {@link LineCombineSorter}.
     */
    public LineCombineSorter() {
        super("linecombine ");
    }

    /**
     * Ignore style of the lines.
     * 
     * @param ignoreStyles true, then ignore line or detail infos, only compare location
     * @return this
     */
    public LineCombineSorter setIgnoreStyles(boolean ignoreStyles) {
        this.ignoreStyles = ignoreStyles;
        return this;
    }

    /**
     * Normalize the line direction of lines with direction. A rectangle can be represented with a counter clockwise or clockwise line
     * direction of the path. This can result in different style too. This option try to normalize both background as
     * TwoSidePaint.
     * 
     * @param normalizeDirection true, to normalize the direction
     * @return this
     */
    public LineCombineSorter setNormalizeDirection(boolean normalizeDirection) {
        this.normalizeDirection = normalizeDirection;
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
    public LineCombineSorter setToleranceLateral(double toleranceLateral) {
        this.toleranceLateral = toleranceLateral;
        return this;
    }

    /**
     * Remove any unnecessary filled regions without a stroke line.
     * @param combine true enable removal of filled regions.
     * @return this
     */
    public LineCombineSorter setCombineFilledShapes(boolean combine) {
        this.combineFilledShapes = combine;
        return this;
    }

    @Override
    public void analyze(int pageNr, Dimension pageSize, List<DrawableElement> pageElements, boolean fixed) {
        // no additional analyzing required
        super.analyze(pageNr, pageSize, pageElements, fixed);
    }

    @Override
    public List<DrawableElement> sortOrFilterPage(int pageNr, List<DrawableElement> pageElements, boolean fixed,
            List<CompareDiffGroup> groups) {
        if (pageElements.size() == 0) {
            return pageElements;
        }

        Rectangle pageBounds;
        // Prefer the size recorded by analyze for this page. Pages beyond the analyzed count fall
        // back to the joined bounds of the elements, or to 1000 x 1000 when there are none.
        if (getAnalyzedPagesCount(fixed) > pageNr) {
            pageBounds = new Rectangle(getPageSize(pageNr, fixed));
        } else {
            Rectangle2D bounds = LocationUtils.getJoinedBounds(pageElements);
            pageBounds = bounds != null ? bounds.getBounds() : new Rectangle(1000, 1000);
        }

        List<LineShape> lines = pageElements.stream()
                .filter(e -> e instanceof LineShape)
                .map(e -> (LineShape) e)
                .filter(LineCombineSorter::hasLength)
                .collect(Collectors.toList());
        if (lines.size() == 0) {
            return pageElements;
        }

        // sort lines Y X to combine lines that are shifted by X, too.
        Collections.sort(lines, ElementSorter.YX_COMPARATOR);

        List<DrawableElement> modifiedLines = combineLines(lines, pageBounds);
        // combineLines keeps the input order when no line merges, so equal lists mean nothing
        // changed and the original page list is returned as it is, in its original order.
        if (modifiedLines.equals(lines)) {
            return pageElements;
        }

        // just insert all compareable elements in their order, the result is sorted afterwards
        List<DrawableElement> mergedList = new ArrayList<>(pageElements.size());
        // All LineShape elements with a length come from modifiedLines below; zero-length lines
        // are taken from pageElements.
        for (DrawableElement el : pageElements) {
            if (!(el instanceof LineShape) || !hasLength((LineShape) el)) {
                mergedList.add(el);
            }
        }
        for (DrawableElement el : modifiedLines) {
            if (el instanceof LineShapeSegmented) {
                LineShapeSegmented line = (LineShapeSegmented) el;
                // The whole segmented group collapses into one shape that uses the group's line,
                // paints, stroke and element ID.
                if (ignoreStyles) {
                    // style is ignored, use only a simple line
                    LineShape lineShape = new LineShape(line.getLine(), line.getStrokePaint(), line.getFillPaint(), line.getStroke(), pageNr, line.getElementID());
                    if (combineFilledShapes && isRedundantFill(lineShape)) {
                        continue;
                    }

                    if (normalizeDirection) {
                        lineShape.normalizeDirection();
                    }
                    mergedList.add(lineShape);
                } else {
                    // do not merge fill with background, but try to remove any unnecessary filled area
                    List<LineShape> segments = line.toLines();
                    // With both options off, the segments pass through unchanged.
                    if (combineFilledShapes || normalizeDirection) {
                        for (LineShape shape : segments) {
                            if (normalizeDirection) {
                                shape.normalizeDirection();
                            }
                            if (combineFilledShapes) {
                                if (isRedundantFill(shape)) {
                                    continue;
                                }
                            }
                            mergedList.add(shape);
                        }
                    } else {
                        mergedList.addAll(segments);
                    }
                }
            } else {
                // Lines that merged with nothing pass through as they are. Direction normalization
                // and fill removal apply only to merged groups.
                mergedList.add(el);
            }
        }

        Collections.sort(mergedList, ElementSorter.YX_COMPARATOR);
        return mergedList;
    }

    /**
     * Check if this shape is just a filled area without any stroke line. This is removable if the shape is also not seen
     * through.
     * 
     * @param shape to check
     * @return true, the fill is not needed
     */
    private boolean isRedundantFill(LineShape shape) {
        // A visible stroke needs both a stroke and a stroke paint. Such a shape is always kept.
        if (shape.getStroke() != null && shape.getStrokePaint() != null) {
            return false;
        }

        Paint fill = shape.getFillPaint();
        // With neither a stroke nor a fill, the shape paints nothing.
        if (fill == null) {
            return true;
        }

        // A plain fill is visible, so the shape is kept.
        if (!(fill instanceof TwoSidedPaint)) {
            return false;
        }

        TwoSidedPaint twoSidedPaint = (TwoSidedPaint) fill;
        Paint top = twoSidedPaint.getPaint(true);
        Paint bottom = twoSidedPaint.getPaint(false);

        // Removable only when both sides of the two-sided paint compare equal.
        return PaintComparator.DEFAULT.isEqual(top, bottom);
    }

    /**
     * The comparison is exact: a line takes part in merging only if its end points differ in at
     * least one coordinate.
     */
    private static boolean hasLength(LineShape element) {
        return element.getLine().getX1() != element.getLine().getX2()
                || element.getLine().getY1() != element.getLine().getY2();
    }

    /**
     * Combine the given lines to a reduced set of lines.
     * 
     * @param entries lines
     * @param pageBounds bounds of the page
     * @return new list with combine lines
     */
    private List<DrawableElement> combineLines(List<LineShape> entries, Rectangle2D pageBounds) {
        List<DrawableElement> newLines = new ArrayList<>();
        if (entries.size() == 0) {
            return newLines;
        }

        ElementSearch<DrawableElement> previousElements = new ElementSearch<>(pageBounds);
        // The area search uses the larger of both tolerances, so every candidate that either test
        // may accept is found.
        previousElements.setSearchAreaTolerance(Math.max(toleranceDistance, toleranceLateral));

        // Invariant: every element in previousElements is also in newLines, and each merge result
        // replaces its parts in both.
        for (LineShape currentLine : entries) {
            Collection<DrawableElement> foundAreas = previousElements.getElementsInArea(LocationUtils.getNormedBounds(currentLine));

            LineShapeSegmented newLine = null;
            int foundIndex = -1;
            for (DrawableElement previous : foundAreas) {
                // Only LineShape instances, segmented or not, are ever added to previousElements,
                // so this cast holds.
                LineShape prevLine = (LineShape) previous;
                double mergeTolerance = getMergeTolerance(currentLine, prevLine);
                if (prevLine.canMerge(currentLine, mergeTolerance, toleranceDistance)) {
                    boolean prevElementIsSegmented = prevLine instanceof LineShapeSegmented;
                    // remove the previous element and apppend a segmented
                    previousElements.remove(prevLine);
                    // The merged result takes the list slot of the first matched line. Later
                    // matched lines are removed from newLines, and foundIndex moves down when a
                    // removed slot lay before it. Example: slots 2 and then 1 match, so slot 1 is
                    // removed and foundIndex 2 becomes 1.
                    if (foundIndex < 0) {
                        foundIndex = newLines.indexOf(prevLine);
                    } else {
                        int index = newLines.indexOf(prevLine);
                        newLines.remove(index);
                        if (index < foundIndex) {
                            foundIndex--;
                        }
                    }
                    if (newLine == null) {
                        // TODO check with single merges the additional search area still fits the old areas.
                        if (prevLine.getLineLength() >= currentLine.getLineLength() || prevLine.isParallel(currentLine)) {
                            newLine = prevElementIsSegmented ? (LineShapeSegmented) prevLine : prevLine.toSegmented();
                            newLine.add(currentLine);
                        } else {
                            newLine = currentLine.toSegmented();
                            newLine.add(prevLine);
                        }
                    } else {
                        // A further match joins the running result the same way. When that match
                        // is longer and not parallel, it becomes the new base.
                        if (newLine.getLineLength() >= prevLine.getLineLength() || newLine.isParallel(prevLine)) {
                            newLine.add(prevLine);
                        } else {
                            LineShapeSegmented longerLine = prevElementIsSegmented ? (LineShapeSegmented) prevLine : prevLine.toSegmented();
                            longerLine.add(newLine);
                            newLine = longerLine;
                        }
                    }
                }
            }

            if (newLine != null) {
                // foundIndex is always set when newLine is, since both are assigned on the first
                // successful merge.
                newLines.set(foundIndex, newLine);
                previousElements.add(newLine);
            } else {
                previousElements.add(currentLine);
                newLines.add(currentLine);
            }
        }
        return newLines;
    }

    /**
     * The lateral tolerance is widened to half the width plus 0.05 of any line that has both a
     * stroke and a stroke paint. Example: toleranceLateral 0.05 and a 2.0 wide stroke give 1.05.
     */
    private double getMergeTolerance(LineShape line1, LineShape line2) {
        double mergeTolerance = toleranceLateral;
        if (line1.getStroke() != null && line1.getStrokePaint() != null) {
            // enlarge by half line width
            mergeTolerance = Math.max(mergeTolerance, line1.getStroke().getLineWidth() / 2f + 0.05);
        }
        if (line2.getStroke() != null && line2.getStrokePaint() != null) {
            // enlarge by half line width
            mergeTolerance = Math.max(mergeTolerance, line2.getStroke().getLineWidth() / 2f + 0.05);
        }
        return mergeTolerance;
    }

}

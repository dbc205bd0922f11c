package com.inet.pdfc.generator.filter.table;

import com.inet.pdfc.config.FilterType;
import com.inet.pdfc.config.IConfiguration;
import com.inet.pdfc.generator.continuous.structure.ElementGroup;
import com.inet.pdfc.generator.filter.AbstractPageFilter;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.model.DiffGroupImpl;
import com.inet.pdfc.generator.model.forms.LineElement;
import com.inet.pdfc.util.ElementSorter;
import com.inet.pdfc.util.RectangleUtils;

import inet.elements.DrawableElement;
import inet.elements.ElementType;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This filter detects tables made of horizontal and vertical lines on a page and groups all elements that belong to
 * each table.
 */
public class TableFilter extends AbstractPageFilter {

    /**
     * Tolerance within which positions are considered to be equal.
     */
    private static final double tolerance = 1;

    /**
     * The visible horizontal and vertical lines of the current page. The key is the integer y coordinate of the top of
     * the lines, the value is the list of lines with this y coordinate. Lines are removed when they have been used for
     * a table.
     */
    private Map<Integer, List<DrawableElement>> rowsByY = new LinkedHashMap<>();

    /**
     * Each filter call appends one list per side, so the index in these lists is the order of the
     * calls, not pageIndex.
     */
    private final List<List<Rectangle>> tablesPrimary = new ArrayList<>();
    private final List<List<Rectangle>> tablesSecondary = new ArrayList<>();

    /**
     * Create a new filter.
     */
    public TableFilter() {
    }

    /**
     * Create a new filter with the given configuration.
     *
     * @param configuration the configuration to use for the filter.
     */
    public TableFilter(IConfiguration configuration) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<DrawableElement> filter(int pageIndex, List<DrawableElement> elements, boolean primary,
                                        List<DiffGroupImpl> diffGroups) {
        // Cleared for every page so that lines from an earlier page are never matched.
        rowsByY.clear();
        Collections.sort(elements, ElementSorter.READING_ORDER);

        for (DrawableElement e : elements) {
            if (e.getType() == ElementType.LineHorizontal || e.getType() == ElementType.LineVertical) {
                Rectangle2D boundary = e.getBounds();
                // Lines no bigger than tolerance in both directions are treated as invisible and
                // never index a row.
                if (boundary.getWidth() <= tolerance && boundary.getHeight() <= tolerance) {
                    continue;
                }
                // The key is the truncated top y. findLineAt therefore checks keys y - 1 to y + 1, so
                // that a line at 10.9 is still found from a point at 11.2.
                Integer y = (int)e.getBounds().getMinY();
                List<DrawableElement> row = rowsByY.get(y);
                if (row == null) {
                    row = new ArrayList<>();
                    rowsByY.put(y, row);
                }
                row.add(e);
            }
        }
        List<Rectangle> tables = new ArrayList<>();
        for (List<DrawableElement> row : rowsByY.values()) {
            for (int i = 0; i < row.size(); i++) {
                DrawableElement line = row.get(i);
                Point2D point0 = new Point2D.Double(line.getBounds().getMinX(), line.getBounds().getMinY());
                // Searching the line's own top-left point with its own type returns the longest
                // line that starts there, which may be this line itself. line3 must start at the
                // same corner with the other orientation, so line2 and line3 form a top-left
                // corner.
                DrawableElement line2 = findLineAt(point0, line.getType(), true);
                if (line2 == null) {
                    continue;
                }
                Point2D point1 =
                        new Point2D.Double(line2.getBounds().getMinX(),
                                line2.getBounds().getMinY());
                DrawableElement line3 = findLineAt(point1, oppositeLineType(line2), true);
                if (line3 == null) {
                    continue;
                }

                TableGrid grid = buildGrid(line2, line3);
                if (grid == null) {
                    continue;
                }
                List<DrawableElement> newElements = buildTable(elements, elements.indexOf(line), grid, pageIndex);
                elements = newElements;

                // The outline is truncated to whole units for the highlight. The group bounds keep
                // the exact values.
                tables.add(new Rectangle(grid.colLines.get(0).intValue(), grid.rowLines.get(0).intValue(),
                        grid.colLines.get(grid.colLines.size() - 1).intValue()- grid.colLines.get(0).intValue(),
                        grid.rowLines.get(grid.rowLines.size() - 1).intValue() - grid.rowLines.get(0).intValue()));

            }
        }

        (primary ? tablesPrimary : tablesSecondary).add(tables);
        return elements;
    }

    /**
     * Creates a new element list where the detected table is replaced by a group. The table lines, its child lines and
     * all elements within the table are replaced by the group.
     *
     * @param elements     the elements that contain the leading line for the table.
     * @param i            the index of the leading line of the table.
     * @param grid         the grid of the table.
     * @param pageIndex    the index of the page on which the table is located.
     * @return a new list with elements where the table is replaced by a group.
     */
    private List<DrawableElement> buildTable(List<DrawableElement> elements, int i, TableGrid grid, int pageIndex) {
        double minX = grid.colLines.get(0);
        double minY = grid.rowLines.get(0);
        double maxX = grid.colLines.get(grid.colLines.size() - 1);
        double maxY = grid.rowLines.get(grid.rowLines.size() - 1);
        Rectangle2D bounds = new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);

        System.out.println("TABLE @ " + bounds);
        // CellSpan does not override equals or hashCode, so this map is keyed by instance. All
        // cells of a span share one instance, so they get exactly one group, and insertion order
        // keeps the groups in row-major order of each span's top-left cell.
        Map<CellSpan, ElementGroup> cellGroups = new LinkedHashMap<>();
        int rowCount = grid.cells.length;
        for (int row = 0; row < rowCount; row++) {
            CellSpan[] cellSpans = grid.cells[row];
            for (CellSpan span : cellSpans) {
                if (!cellGroups.containsKey(span)) {
                    double x0 = grid.colLines.get(span.col);
                    double y0 = grid.rowLines.get(span.row);
                    double x1 = grid.colLines.get(span.col + span.colSpan);
                    double y1 = grid.rowLines.get(span.row + span.rowSpan);
                    Rectangle2D cellBounds = new Rectangle2D.Double(x0, y0, x1 - x0, y1 - y0);
                    cellGroups.put(span,
                            new ElementGroup(ElementType.TableCell, cellBounds, new ArrayList<>(), pageIndex));
                }
            }
        }
        int removed = 0;
        // Only elements from index i on are checked. Elements before the leading line stay
        // unchanged even if they lie within the table.
        for (int j = i; j < elements.size(); j++) {
            DrawableElement e = elements.get(j);
            if (isInside(e, bounds)) {
                // A line that was split at grid lines is assigned piece by piece, so each piece
                // lands in the cell it borders. The original line is still removed from the
                // element list below.
                List<DrawableElement> splitsLines = grid.cellElements.get(e);
                if (splitsLines != null) {
                    for (DrawableElement splitLine : splitsLines) {
                        assignToCell(grid, cellGroups, splitLine);
                    }
                } else {
                    assignToCell(grid, cellGroups, e);
                }
                if (e.getType() == ElementType.LineHorizontal || e.getType() == ElementType.LineVertical) {
                    // Used lines leave rowsByY so later corners on this page cannot reuse them.
                    // The key is truncated the same way it was when the line was inserted.
                    List<DrawableElement> lineRow = rowsByY.get((int)e.getBounds().getMinY());
                    if (lineRow != null) {
                        lineRow.remove(e);
                    }
                }
                // Removed entries are set to null instead of being deleted, so index j stays valid
                // during the scan. The list is compacted below.
                elements.set(j, null);
                removed++;
            }
        }
        for (ElementGroup cellGroup : cellGroups.values()) {
            Collections.sort(cellGroup.getChildren(), ElementSorter.READING_ORDER);
        }
        ElementGroup tableGroup = new ElementGroup(ElementType.Table, bounds, new ArrayList<>(cellGroups.values()), pageIndex);

        List<DrawableElement> newElements = new ArrayList<>(elements.size() - removed + 1);
        for (int j = 0; j < elements.size(); j++) {
            // The table group takes position i, and elements before i are copied unchanged. The
            // list stays in reading order at the place of the leading line.
            if (j < i) {
                newElements.add(elements.get(j));
            } else if (i == j) {
                newElements.add(tableGroup);
            } else {
                DrawableElement e = elements.get(j);
                if (e != null) {
                    newElements.add(e);
                }
            }
        }
        return newElements;
    }

    /**
     * Set {@code element} as a child of the cell where the top left point can be found.
     *
     * @param grid       the grid description of the table.
     * @param cellGroups the elements within the cell.
     * @param element    the element to add to the cell group.
     */
    private void assignToCell(TableGrid grid, Map<CellSpan, ElementGroup> cellGroups, DrawableElement element) {
        int row = findCellIndex(grid.rowLines, element.getBounds().getMinY());
        int col = findCellIndex(grid.colLines, element.getBounds().getMinX());

        ElementGroup group = cellGroups.get(grid.cells[row][col]);
        group.getChildren().add(element);
    }

    /**
     * Determines if the given element is inside the bounds of {@code table}.
     *
     * @param e     the element to test for containment.
     * @param table the bounds of the table.
     * @return true if the element is inside the bounds of the table.
     */
    private boolean isInside(DrawableElement e, Rectangle2D table) {
        Rectangle2D q = e.getBounds();
        // The comparisons are inclusive, so the border lines of the table count as inside.
        return q.getMinX() >= table.getMinX() && q.getMinY() >= table.getMinY() && q.getMaxX() <= table.getMaxX()
                && q.getMaxY() <= table.getMaxY();
    }

    /**
     * Builds a basic grid for a table made of 4 lines. The two given lines form one corner of the table, the opposite
     * corner is found by following both lines to their ends.
     *
     * @param line0 the first horizontal or vertical line.
     * @param line1 the second horizontal or vertical line.
     * @return a description of the grid for the table, or null if no table was found.
     */
    private TableGrid buildGrid(DrawableElement line0, DrawableElement line1) {
        // point0 is the far right end of the horizontal side and point1 is the far bottom end of
        // the vertical side. The order of line0 and line1 does not matter.
        Point2D point0 = snapToLineEnd(line0.getType() == ElementType.LineHorizontal ? line0 : line1);
        Point2D point1 = snapToLineEnd(line0.getType() == ElementType.LineVertical ? line0 : line1);

        // The right side must start at the end of the top side, and the bottom side must start at
        // the end of the left side.
        DrawableElement line2 = findLineAt(point0, ElementType.LineVertical, true);
        DrawableElement line3 = findLineAt(point1, ElementType.LineHorizontal, true);

        if (line2 == null || line3 == null) {
            return null;
        }
        Point2D point2 = snapToLineEnd(line2);
        Point2D point3 = snapToLineEnd(line3);
        // The ends of the right and bottom sides must meet within tolerance to close the
        // rectangle. Otherwise there is no table.
        if (point2.distance(point3) > tolerance) {
            return null;
        }

        Rectangle2D bounds = new Rectangle2D.Double();
        Rectangle2D.union(line0.getBounds(), line1.getBounds(), bounds);
        bounds.add(point2);
        bounds.add(point3);

        TableGrid data = new TableGrid();
        List<DrawableElement> elements = collectTableElements(bounds, data.rowLines, data.colLines);

        System.out.println("COLS : " + (data.colLines.size() - 1) + " = " + data.colLines);
        System.out.println("ROWS : " + (data.rowLines.size() - 1) + " = " + data.rowLines);

        if (data.colLines.size() == 0 || data.rowLines.size() == 0) {
            return null;
        }

        EdgeFlags[][] edges = markEdges(data.rowLines, data.colLines, elements, data.cellElements);
        data.cells = buildCellSpans(data.rowLines, data.colLines, edges);

        return data;
    }

    /**
     * Based on the flags in {@code edges} the spanning of cells is detected and returned as a 2d array. Each cell is
     * set to the same span instance in case of spanning. So one expand operation is enough. We first detect a cell
     * which is not set yet, then expand and fill the cells of the span.
     *
     * @param rowLines the description of every row in the table.
     * @param colLines the description of every column in the table.
     * @param edges    the flags where cells are divided by a line.
     * @return a 2d arrays of the same size as the number of rows/columns with spans.
     */
    private CellSpan[][] buildCellSpans(List<Double> rowLines, List<Double> colLines, EdgeFlags[][] edges) {
        int rows = rowLines.size() - 1;
        int cols = colLines.size() - 1;
        CellSpan[][] cellSpans = new CellSpan[rows][];
        for (int i = 0; i < rows; i++) {
            cellSpans[i] = new CellSpan[cols];
        }
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                if (cellSpans[row][col] == null) {
                    CellSpan data = new CellSpan(row, col);
                    int colSpan = 1;
                    // A span grows to the right while the next cell has no left edge. Example:
                    // edges[0][1].leftEdge is false and edges[0][2].leftEdge is true, so colSpan
                    // becomes 2. Only the span's first row is checked for this.
                    while (colSpan < cols - col && !edges[row][col + colSpan].leftEdge) {
                        colSpan++;
                    }
                    int rowSpan = 1;
                    // A span grows downward while the next cell has no top edge. Only the span's
                    // first column is checked; the whole rectangle of rowSpan x colSpan cells is
                    // then filled.
                    while (rowSpan < rows - row && !edges[row + rowSpan][col].topEdge) {
                        rowSpan++;
                    }
                    data.colSpan = colSpan;
                    data.rowSpan = rowSpan;
                    // A 1x1 cell is stored directly. Larger spans store one shared instance in
                    // every covered cell, so the fill loop runs only once per span.
                    if (colSpan <= 1 && rowSpan <= 1) {
                        cellSpans[row][col] = data;
                    } else {
                        for (int r = row; r < row + rowSpan; r++) {
                            for (int c = col; c < col + colSpan; c++) {
                                cellSpans[r][c] = data;
                            }
                        }
                    }
                }
            }
        }
        return cellSpans;
    }

    /**
     * For each line that goes trough the grid we set the top/left edge flag. And if a line doesn't match the complete
     * cell exact, we create new lines from the given line with the exact match.
     *
     * @param rowLines     the description of every row in the table.
     * @param colLines     the description of every column in the table.
     * @param elements     a list of elements that are part of the table.
     * @param cellElements receives the split lines for each line that spans more than one cell.
     * @return a description of each cell in the table.
     */
    private EdgeFlags[][] markEdges(List<Double> rowLines, List<Double> colLines, List<DrawableElement> elements,
            Map<DrawableElement, List<DrawableElement>> cellElements) {
        EdgeFlags[][] edgesSplit = new EdgeFlags[rowLines.size() - 1][];
        for (int i = 0; i < edgesSplit.length; i++) {
            EdgeFlags[] row = new EdgeFlags[colLines.size() - 1];
            edgesSplit[i] = row;
            for (int j = 0; j < row.length; j++) {
                row[j] = new EdgeFlags();
            }
        }
        for (DrawableElement e : elements) {
            Rectangle2D bounds = e.getBounds();
            double x0 = bounds.getMinX();
            double y0 = bounds.getMinY();
            int colStart = findGridIndex(colLines, x0);
            int rowStart = findGridIndex(rowLines, y0);
            if (colStart < 0 || rowStart < 0) {
                continue;
            }

            if (e.getType() == ElementType.LineHorizontal) {
                int colEnd = findGridIndex(colLines, bounds.getMaxX());
                if (colEnd < 0 || rowStart == 0 || rowStart == rowLines.size() - 1) {
                    // Line is not attached to a grid (on the side) or it is fully on the edge.
                    continue;
                }
                // A line crossing more than one cell is cut at every grid line it passes. Example:
                // colStart 1 and colEnd 3 give two pieces, and topEdge is set on the cells in
                // columns 1 and 2.
                if (colEnd - colStart > 1) {
                    List<DrawableElement> splitLines = new ArrayList<>(colEnd - colStart - 1);
                    for (int i = colStart; i < colEnd; i++) {
                        Line2D.Double line = new Line2D.Double(colLines.get(i), y0, colLines.get(i + 1), y0);
                        // The cast requires every element of a line type to be a LineElement.
                        splitLines.add(new LineElement(line, e.getStrokePaint(), e.getFillPaint(),
                                ((LineElement)e).getStroke(), e.getPageIndex()));
                        edgesSplit[rowStart][i].topEdge = true;
                    }
                    cellElements.put(e, splitLines);
                } else {
                    edgesSplit[rowStart][colStart].topEdge = true;
                }
            } else {
                int rowEnd = findGridIndex(rowLines, RectangleUtils.getMaxYOrY(bounds));
                if (rowEnd < 0 || colStart == 0 || colStart == colLines.size() - 1) {
                    // Line is not attached to a grid (on the side) or it is fully on the edge.
                    continue;
                }
                if (rowEnd - rowStart > 1) {
                    List<DrawableElement> splitLines = new ArrayList<>(rowEnd - rowStart - 1);
                    for (int i = rowStart; i < rowEnd; i++) {
                        Line2D.Double line = new Line2D.Double(x0, rowLines.get(i), x0, rowLines.get(i + 1));
                        splitLines.add(new LineElement(line, e.getStrokePaint(), e.getFillPaint(),
                                ((LineElement)e).getStroke(), e.getPageIndex()));
                        edgesSplit[i][colStart].leftEdge = true;
                    }
                    cellElements.put(e, splitLines);
                } else {
                    edgesSplit[rowStart][colStart].leftEdge = true;
                }
            }
        }
        return edgesSplit;
    }

    /**
     * This method finds each line of the page that lies within the bounds of the table. Lines touching the border of
     * the table add a grid line to the rows or columns.
     *
     * @param bounds   the bounds of the main table rectangle.
     * @param rowLines where grid points are added for each line.
     * @param colLines where grid points are added for each line.
     * @return all elements that are part of this table.
     */
    private List<DrawableElement> collectTableElements(Rectangle2D bounds, List<Double> rowLines, List<Double> colLines) {
        List<DrawableElement> elements = new ArrayList<>();
        // here we add the elements from our map inside our rectangle
        for (Map.Entry<Integer, List<DrawableElement>> p : rowsByY.entrySet()) {
            int y = p.getKey();
            // The key is truncated, so it is compared with the truncated top. A line at 9.6 (key
            // 9) still belongs to a table whose top is 9.2.
            if (y < (int)bounds.getMinY()) {
                continue;
            }
            if (y > bounds.getMaxY()) {
                continue;
            }
            for (DrawableElement elem : p.getValue()) {
                Rectangle2D eBounds = elem.getBounds();
                // A line left of the table is skipped. Hitting any other line out of bounds skips
                // the rest of this row.
                if (eBounds.getMinX() < bounds.getMinX()) {
                    continue;
                }
                if (eBounds.getMinY() < bounds.getMinY()) {
                    break;
                }
                if (eBounds.getMaxX() > bounds.getMaxX()) {
                    break;
                }
                if (eBounds.getMaxY() > bounds.getMaxY()) {
                    break;
                }

                elements.add(elem);
                if (elem.getType() == ElementType.LineHorizontal) {
                    // Only a horizontal line touching the left or right border within tolerance
                    // creates a row boundary. Example: in a table spanning x 0..100, a line from
                    // 0.5 to 60 adds a row, but a line from 20 to 80 does not. A line that creates
                    // no boundary is still collected.
                    if (eBounds.getMinX() - bounds.getMinX() < tolerance || bounds.getMaxX() - eBounds.getMaxX() < tolerance) {
                        addGridLine(rowLines, eBounds.getMinY());
                    }
                } else {
                    // A vertical line creates a column boundary only when it touches the top or
                    // bottom border within tolerance.
                    if (eBounds.getMinY() - bounds.getMinY() < tolerance || bounds.getMaxY() - eBounds.getMaxY() < tolerance) {
                        addGridLine(colLines, eBounds.getMinX());
                    }
                }
            }
        }
        return elements;
    }

    /**
     * Would add a grid line to the given list. But if we already have another line which could describe the same, we
     * will ignore it.
     *
     * @param lines the list of rows/columns to add the line to.
     * @param pos   the position of the line.
     */
    private void addGridLine(List<Double> lines, double pos) {
        Double pos2 = Double.valueOf(pos);
        // The list is kept sorted ascending, which binarySearch requires. A position within
        // tolerance of a neighbour is dropped: with [10.0], 10.6 is ignored and 11.2 is inserted.
        int rowIndex = Collections.binarySearch(lines, pos2);
        if (rowIndex < 0) {
            rowIndex = -rowIndex - 1;
            if (rowIndex > 0 && Math.abs(lines.get(rowIndex - 1) - pos) < tolerance) {
                return;
            }
            if (rowIndex < lines.size() && Math.abs(lines.get(rowIndex) - pos) < tolerance) {
                return;
            }
            lines.add(rowIndex, pos2);
        }
    }

    /**
     * Finds the row or column that fits the requested position. If their is no exact line on this position we search
     * for one which is a tolerance away.
     *
     * @param lines the list of positions in the table.
     * @param value the position to find in the table.
     * @return the row/column that we found at this position. -1 if not found.
     */
    private int findGridIndex(List<Double> lines, double value) {
        // The result is an exact match or the neighbour within tolerance, with the lower neighbour
        // checked first. Example: with [0, 50, 100], 49.5 gives 1 and 75 gives -1.
        int rowIndex = Collections.binarySearch(lines, Double.valueOf(value));
        if (rowIndex < 0) {
            rowIndex = -rowIndex - 1;
            if (rowIndex > 0 && Math.abs(lines.get(rowIndex - 1) - value) < tolerance) {
                rowIndex--;
            } else if (rowIndex < lines.size() && Math.abs(lines.get(rowIndex) - value) < tolerance) {
                // Nothing to do.
            } else {
                return -1;
            }
        }
        return rowIndex;
    }

    /**
     * Finds the row/column where the given position can be placed within the cell. Within the cell means 0 <= result <
     * size - 1.
     *
     * @param lines the list of grid points in the table.
     * @param value the position to find.
     * @return the index of the cell.
     */
    private int findCellIndex(List<Double> lines, double value) {
        int rowIndex = Collections.binarySearch(lines, Double.valueOf(value));
        if (rowIndex < 0) {
            rowIndex = -rowIndex - 1;
            if (rowIndex > 0 && (rowIndex == lines.size() || lines.get(rowIndex) - value >= tolerance)) {
                rowIndex--;
            }
        }
        // A position on the last grid line is moved to the last cell, so the result is never size
        // - 1 for it.
        if (rowIndex == lines.size() - 1) {
            rowIndex--;
        }
        return rowIndex;
    }

    /**
     * Tells the opposite line type of the given line. For line types other than LineHorizontal and LineVertical the
     * result is LineHorizontal.
     *
     * @param line the line to return the opposite type.
     * @return the opposite type of the line.
     */
    private ElementType oppositeLineType(DrawableElement line) {
        return line.getType() == ElementType.LineHorizontal ? ElementType.LineVertical : ElementType.LineHorizontal;
    }

    /**
     * Returns the table locations of all pages filtered by {@link #filter(int, List, boolean, List)}.
     *
     * @return the filter result for the filtered pages.
     */
    public TableHighlights getHighlights() {
        return new TableHighlights(tablesPrimary, tablesSecondary);
    }

    /**
     * This method moves a given point to the end of the line.
     *
     * A line can be a continuous line splitted in pieces. So it may not be enough to test a single line. The search
     * stops when the same line is found again.
     *
     * @param element the line to follow.
     * @return the end point of the line.
     */
    private Point2D snapToLineEnd(DrawableElement element) {
        ElementType type = element.getType();
        Point2D point = new Point2D.Double(RectangleUtils.getMaxXOrX(element.getBounds()),
                RectangleUtils.getMaxYOrY(element.getBounds()));
        DrawableElement elem2 = findLineAt(point, type, true);
        while (elem2 != null) {
            point = new Point2D.Double(RectangleUtils.getMaxXOrX(elem2.getBounds()),
                    RectangleUtils.getMaxYOrY(elem2.getBounds()));
            DrawableElement elem1 = elem2;
            elem2 = findLineAt(point, type, true);
            // Stops when the search returns the same piece again, for example when a piece starts
            // where it ends.
            if (elem2 == elem1) {
                break;
            }
        }

        return point;
    }

    /**
     * Finds the longest line starting at the given point.
     *
     * @param p            the coordinate to where the line must be located.
     * @param type         the type of the searched line.
     * @param visibleLines if set only visible lines a returned.
     * @return the found line, or null if none was found.
     */
    private DrawableElement findLineAt(Point2D p, ElementType type, boolean visibleLines) {
        int y = (int)p.getY();
        double lengthMax = -1;
        DrawableElement elementMax = null;
        // The keys are truncated, so a point within tolerance can sit in the previous or next
        // integer row as well.
        for (int i = y - 1; i <= y + 1; i++) {
            List<DrawableElement> elems = rowsByY.get(i);
            if (elems == null) {
                continue;
            }

            for (int j = 0; j < elems.size(); j++) {
                DrawableElement e = elems.get(j);
                if (e.getType() == type) {
                    Rectangle2D eBounds = e.getBounds();
                    if (visibleLines && (eBounds.getWidth() <= tolerance && eBounds.getHeight() <= tolerance)) {
                        // Ignore invisible lines.
                        continue;
                    }
                    // Only the top-left corner of a line is matched. Among matches the longest
                    // wins, and on equal length the first one found is kept.
                    if (p.distance(eBounds.getX(), eBounds.getY()) < tolerance) {
                        double length = type == ElementType.LineHorizontal ? eBounds.getWidth() : eBounds.getHeight();
                        if (length > lengthMax) {
                            elementMax = e;
                            lengthMax = length;
                        }
                    }
                }
            }
        }
        return elementMax;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPriority() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HighlightData getHighlightData() {
        return getHighlights();
    }

    /**
     * Marks a line running along the top or left side of a cell inside the table. Lines on the
     * outer border are never marked; those borders come from the array limits.
     */
    private static class EdgeFlags {
        private boolean topEdge;
        private boolean leftEdge;

        @Override
        public String toString() {
            return "top:" + topEdge + " left:" + leftEdge;
        }
    }

    /**
     * The grid of a detected table.
     */
    private static class TableGrid {
        /**
         * Grid positions are in ascending order. n positions give n - 1 rows or columns, and
         * cells[row][col] is indexed by these.
         */
        private List<Double> rowLines = new ArrayList<>();
        private List<Double> colLines = new ArrayList<>();
        private CellSpan[][] cells;
        private Map<DrawableElement, List<DrawableElement>> cellElements = new HashMap<>();
    }

    /**
     * The position and span of a cell in the grid.
     */
    private static class CellSpan {

        /**
         * The span values are set after construction by buildCellSpans. With them, row + rowSpan
         * and col + colSpan index the closing grid line.
         */
        private int row, col;
        private int rowSpan, colSpan;

        /**
         * @param row the row index of the cell
         * @param col the column index of the cell
         */
        public CellSpan(int row, int col) {
            this.row = row;
            this.col = col;
        }
    }

    /**
     * Returns all table locations for the filtered pages.
     */
    private static class TableHighlights implements HighlightData {

        private final List<List<Highlight>> primaryHighlights = new ArrayList<>();

        private final List<List<Highlight>> secondaryHighlights;

        public TableHighlights(List<List<Rectangle>> primary, List<List<Rectangle>> secondary) {
            for (List<Rectangle> rects : primary) {
                List<Highlight> high = new ArrayList<>();
                if (rects != null) {
                    // Table numbering restarts at 1 on every page.
                    int n = 1;
                    for (Rectangle r : rects) {
                        high.add(new Highlight(r.x, r.y, r.width, r.height, "Table " + n++,
                                Highlight.Appearance.RECTANGLE, Color.DARK_GRAY));
                    }
                }
                primaryHighlights.add(high);
            }
            secondaryHighlights = new ArrayList<>();
            for (List<Rectangle> rects : secondary) {
                List<Highlight> high = new ArrayList<>();
                if (rects != null) {
                    int n = 1;
                    for (Rectangle r : rects) {
                        high.add(new Highlight(r.x, r.y, r.width, r.height, "Table " + n++,
                                Highlight.Appearance.RECTANGLE, Color.DARK_GRAY));
                    }
                }
                secondaryHighlights.add(high);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public FilterType getTypeKey() {
            return FilterType.TABLE;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public List<Highlight> getPageHighlights(int pageIndex, boolean primary) {
            // pageIndex is used as a list index, so filter must have been called once per page for
            // that side, in page order.
            return primary ? primaryHighlights.get(pageIndex) : secondaryHighlights.get(pageIndex);
        }

    }

}

package com.inet.pdfc.filter.baselinetable.model.scan;

import com.inet.config.ConfigKey;
import com.inet.pdfc.filter.baselinetable.BaselineTableFilter;
import com.inet.pdfc.filter.baselinetable.BaselineTablePlugin;
import com.inet.pdfc.filter.baselinetable.layout.GridLayout;
import com.inet.pdfc.filter.baselinetable.layout.LayoutStrategy;
import com.inet.pdfc.filter.baselinetable.layout.TableLayoutRows;
import com.inet.pdfc.filter.baselinetable.model.scan.CellBorders.Side;
import com.inet.pdfc.filter.baselinetable.model.scan.score.BorderScore;
import com.inet.pdfc.filter.baselinetable.utils.PositionKey;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.filter.line.LineCombineSorter;
import com.inet.pdfc.generator.model.forms.LineShape;
import com.inet.pdfc.generator.model.forms.TwoSidedPaint;
import com.inet.pdfc.generator.postcompare.PaintComparator;
import com.inet.pdfc.model.AnnotationElement;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.model.ShapeElement;
import com.inet.pdfc.util.ElementSearch;
import com.inet.pdfc.util.ElementSorter;
import com.inet.pdfc.util.LocationUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Detects tables formed by horizontal and vertical lines on a page and builds table models from them.
 */
public class BaselineTableBuilder implements TableModelBuilder {
    /** Configuration switch for baseline tables. */
    @Nonnull
    public static final ConfigKey configKey = new ConfigKey("builder.table.base", "true", Boolean.class);

    /** A special {@link LineShape} marking a missing cell border at a flagged grid line. */
    public static final LineShape emptyLine = new LineShape(new Line2D.Double(),
            new ShapeElement(0, null, new Line2D.Double(), new BasicStroke(1), Color.WHITE, null, ElementID.DUMMY), ElementID.DUMMY);

    /** The postprocessing strategies to build the table cells. */
    private List<LayoutStrategy> layoutSteps = new ArrayList<>();

    /**
     * Creates a new builder. Registers the default postprocessing strategies.
     */
    public BaselineTableBuilder() {
        layoutSteps.add(new TableLayoutRows());
        layoutSteps.add(new GridLayout());
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getExtensionName() {
        return "base";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConfigKey getConfigKey() {
        return configKey;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAlwaysActive() {
        return true;
    }

    /**
     * @param pageNr the page number
     * @param filtered the generation pass
     * @param pageElements the elements on the page
     * @param pageSize the size of the page
     * @param registry used to skip elements that are already covered
     * @return the {@link List} of {@link TableModel TableModels} on the page or <code>null</code> when none was found
     */
    @Override
    public List<TableModel> buildTableModels(int pageNr,
                                             boolean filtered,
                                             @Nonnull List<@Nonnull DrawableElement> pageElements,
                                             Dimension pageSize,
                                             @Nonnull TableRegistry registry) {
        // The packed list keeps the structure tree for findSmallestTable. The unpacked, uncovered
        // elements are what gets scanned.
        List<@Nonnull DrawableElement> originalElements = pageElements;
        pageElements = StructureElement.unpack(pageElements);
        pageElements = pageElements.stream().filter(e -> !registry.isCovered(e)).collect(Collectors.toList());

        // Fewer than five remaining elements give null. Two horizontal and two vertical lines
        // alone already make four.
        if (pageElements.size() < 5) {
            return null;
        }
        // create mapping from converted lines to the original
        Map<LineShape, LineShape> originalLineMap =
                pageElements.stream().filter(e -> e.getType() == ElementType.LineHorizontal
                                               || e.getType() == ElementType.LineVertical)
                        .collect(Collectors.toMap(e -> ((LineShape)e).getOriginalLine(), e -> ((LineShape)e)));

        // Keys of originalLineMap are the original lines and the values are the page elements, so
        // these lists hold originals. Collectors.toMap throws IllegalStateException if two page
        // elements return the same original line.
        @Nonnull
        List<@Nonnull LineShape> horizontalLines =
                originalLineMap.keySet().stream().filter(l -> isUsableLine(l, pageSize, ElementType.LineHorizontal)).collect(Collectors.toList());
        if (horizontalLines.size() < 2) {
            return null;
        }

        @Nonnull
        List<@Nonnull LineShape> verticalLines =
                originalLineMap.keySet().stream().filter(l -> isUsableLine(l, pageSize, ElementType.LineVertical)).collect(Collectors.toList());
        if (verticalLines.size() < 2) {
            return null;
        }
        // analyze sees all page elements before sortOrFilterPage runs. Copies are passed because
        // the sorter gets its own lists.
        LineCombineSorter filter = createLineSorter(pageNr, pageElements, filtered, pageSize);
        List<LineShape> filteredHorizontal = filter.sortOrFilterPage(pageNr, new ArrayList<>(horizontalLines), filtered, null);
        List<LineShape> filteredVertical = filter.sortOrFilterPage(pageNr, new ArrayList<>(verticalLines), filtered, null);

        if (LocationUtils.getJoinedBounds(pageElements) == null) {
            return null;
        }

        // The limits of more than 10 wide and more than 5 high match rebuildGrid and the skip
        // limits in buildTable. Changing one alone lets lines pass here that are ignored later.
        @Nonnull
        List<@Nonnull LineShape> strongHorizontal = horizontalLines.stream().filter(e -> e.getBounds().getWidth() > 10).collect(Collectors.toList());
        if (horizontalLines.size() < 2) {
            return null;
        }

        List<LineShape> strongFilteredHorizontal = filteredHorizontal.stream().filter(e -> e.getBounds().getWidth() > 10).collect(Collectors.toList());

        @Nonnull
        List<@Nonnull LineShape> strongVertical = verticalLines.stream().filter(e -> e.getBounds().getHeight() > 5).collect(Collectors.toList());
        if (verticalLines.size() < 2) {
            return null;
        }

        List<LineShape> strongFilteredVertical = filteredVertical.stream().filter(e -> e.getBounds().getHeight() > 5).collect(Collectors.toList());

        if (strongFilteredVertical.size() < 2 || strongFilteredHorizontal.size() < 2) {
            return null;
        }

        if (strongHorizontal.size() < 2 || strongVertical.size() < 2) {
            return null;
        }

        // Lines and images enter the content index only when usable. Since isUsableLine gets the
        // element's own type, only its paint and page checks apply.
        ElementSearch<DrawableElement> elementSearch = new ElementSearch<>(new Rectangle(pageSize));
        for (DrawableElement drawableElement : pageElements) {
            switch (drawableElement.getType()) {
                case Line:
                case Image:
                case LineHorizontal:
                case LineVertical:
                    if (isUsableLine(drawableElement, pageSize, drawableElement.getType())) {
                        elementSearch.add(drawableElement);
                    }
                    break;
                default:
                    elementSearch.add(drawableElement);
                    break;
            }
        }

        // Sorting must come before buildTables and trimTableEdges. findElementsInRange
        // binary-searches these lists, and trimTableEdges reads the last horizontal line as the
        // lowest.
        Collections.sort(strongHorizontal, ElementSorter.YX_COMPARATOR_PAGED);
        Collections.sort(strongVertical, ElementSorter.YX_COMPARATOR_PAGED);
        Collections.sort(strongFilteredHorizontal, ElementSorter.YX_COMPARATOR_PAGED);
        Collections.sort(strongFilteredVertical, ElementSorter.YX_COMPARATOR_PAGED);

        // This runs after elementSearch was filled, so the index still holds the lines.
        // flattenTables later reads the stripped child lists.
        pageElements.forEach(e -> stripLineChildren(e));

        @Nonnull
        List<LineGrid> tables =
                buildTables(pageNr, strongFilteredHorizontal, strongFilteredVertical, strongHorizontal, strongVertical);

        if (tables.isEmpty()) {
            return null;
        }

        // Trimming can grow, shrink or drop grids, so it runs before the border and overlap checks
        // that compare their bounds.
        trimTableEdges(pageNr, elementSearch, tables, strongHorizontal, strongVertical, strongFilteredHorizontal, strongFilteredVertical);
        removeBorderTables(tables, pageSize);

        // keep only one of each pair of overlapping tables
        removeOverlappingTables(tables);

        if (tables.isEmpty()) {
            return null;
        }
        if (BaselineTablePlugin.LOGGER.isDebug()) {
            BaselineTablePlugin.LOGGER.debug("TABLE: Found " + tables.size() + " tables on page " + pageNr + ", "
                                             + (filtered ? "FIRST" : "SECOND"));
            for (int i = 0; i < tables.size(); i++) {
                LineGrid lineGrid = tables.get(i);
                BaselineTablePlugin.LOGGER
                        .debug("TABLE #" + (i) + ": Rows=" + (lineGrid.rowAxis.size() - 1) + ", Cols=" + (lineGrid.columnAxis.size() - 1));
            }
        }

        // buildTable sets each grid's table, which the final filter reads through getTable.
        tables.forEach(t -> {
            TableModel table = t.buildTable(pageNr, filtered, originalLineMap);
            table.setElements(flattenTables(t.getElementsInside(elementSearch)));
            table.setFiltered(false);
            DrawableElement smallestTable = findSmallestTable(table, originalElements);
            if (smallestTable != null) {
                // The matching structure table is put first in the element list, which must accept
                // insertion.
                table.getElements().add(0, smallestTable);
            }
        });

        // Strategies run in registration order, TableLayoutRows before GridLayout.
        for (LayoutStrategy layoutStrategy : layoutSteps) {
            layoutStrategy.apply(tables, elementSearch, pageSize);
        }

        // keep only tables with more than one column and some content
        List<TableModel> result =
                tables.stream().filter(t -> t.getColumnCount() > 1 && t.getTable().hasContent()).map(LineGrid::getTable).collect(Collectors.toList());
        // The result is null, never an empty list.
        return result.isEmpty() ? null : result;
    }

    /** Holds the best candidate while searching the structure tree for tables. */
    private static class TableSearchState {
        /** The smallest table found that contains the target area. */
        private DrawableElement containingTable;
        /** The area of the smallest containing table (initially infinite). */
        private double containingArea = Double.MAX_VALUE;
        /** The smallest table that only intersects the target area. */
        private DrawableElement nearestTable;
        /** The area of the smallest intersecting table (initially infinite). */
        private double nearestDistance = Double.MAX_VALUE;
    }

    /**
     * Finds the table structure element that belongs to the given {@link TableModel}. Prefers the smallest table inside the model's bounds, otherwise
     * chooses the smallest table intersecting them.
     *
     * @param table the {@link TableModel} to compare with
     * @param elements the elements to search
     * @return the matching table element or <code>null</code>
     */
    private static @Nullable DrawableElement findSmallestTable(@Nonnull TableModel table, @Nonnull List<@Nonnull DrawableElement> elements) {
        // A containing table is preferred over an intersecting one regardless of size.
        Rectangle2D bounds = table.getBounds();
        TableSearchState searchState = new TableSearchState();
        collectTableCandidates(bounds, elements, searchState);
        return searchState.containingTable != null ? searchState.containingTable : searchState.nearestTable;
    }

    /**
     * Searches a list of {@link DrawableElement DrawableElements} and its {@link StructureElement StructureElements} for {@link ElementType#Table tables}
     * that are either inside or intersecting the target area. If a fitting element is found, the search state is updated.
     *
     * @param areaBounds the target area
     * @param elements the list of {@link DrawableElement DrawableElements} to search
     * @param searchState tracks found {@link DrawableElement DrawableElements}
     */
    private static void collectTableCandidates(@Nonnull Rectangle2D areaBounds, @Nonnull List<@Nonnull DrawableElement> elements, @Nonnull TableSearchState searchState) {
        for (DrawableElement element : elements) {
            if (element.getType() == ElementType.Table && element instanceof StructureElement) {
                Rectangle2D elementBounds = LocationUtils.getNormedBounds(element);
                if (elementBounds != null) {
                    // Only a strictly smaller area replaces a candidate, so on equal areas the
                    // first one found in depth-first list order stays.
                    double area = elementBounds.getWidth() * elementBounds.getHeight();
                    if (BaselineTableFilter.overlaps(elementBounds, areaBounds)) {
                        if (area < searchState.containingArea) {
                            searchState.containingTable = element;
                            searchState.containingArea = area;
                        }
                    } else if (area < searchState.nearestDistance && LocationUtils.intersects(elementBounds, areaBounds)) {
                        // nearestDistance holds an area, compared the same way as containingArea.
                        searchState.nearestTable = element;
                        searchState.nearestDistance = area;
                    }
                }
            }

            // Recursion into every structural StructureElement finds tables nested in other
            // structures.
            if (element.getType().isStructuralType() && element instanceof StructureElement) {
                collectTableCandidates(areaBounds, ((StructureElement)element).getChildren(), searchState);
            }
        }
    }

    /**
     * Adds elements within all {@link ElementType#Table Tables} to one list.
     *
     * @param elements the list of elements to flatten
     * @return either the unchanged list, if no elements in it where Tables, or a new one that includes all non-Table elements 
     *          and all Table's children (recursive)
     */
    private @Nonnull List<@Nonnull DrawableElement> flattenTables(@Nonnull List<@Nonnull DrawableElement> elements) {
        // The first pass avoids copying. Without a Table the caller gets the same list instance
        // back.
        boolean foundTables = false;
        for (DrawableElement e : elements) {
            if (e.getType() == ElementType.Table) {
                foundTables = true;
            }
        }
        if (!foundTables) {
            return elements;
        }
        List<@Nonnull DrawableElement> result = new ArrayList<>(elements.size() * 2);

        for (DrawableElement e : elements) {
            // A Table that is not a StructureElement is kept as one element.
            if (e.getType() == ElementType.Table && e instanceof StructureElement) {
                flattenTableRows((StructureElement)e, result);
            } else {
                result.add(e);
            }
        }
        return result;
    }

    /**
     * Adds all non-{@link ElementType#TableRow TableRow}/{@link ElementType#TableCell TableCell} children of a given element to the result list.
     *
     * <p>Recursively calls itself for <code>TableRow</code>/<code>TableCell</code> structure children.
     *
     * @param tableElement the Table {@link StructureElement} to parse
     * @param result the list of found children
     */
    private void flattenTableRows(@Nonnull StructureElement tableElement, @Nonnull List<@Nonnull DrawableElement> result) {
        for (DrawableElement child : tableElement.getChildren()) {
            // Only rows and cells are opened. Other children, nested structures included, are
            // added as they are.
            if ((child.getType() == ElementType.TableRow || child.getType() == ElementType.TableCell) && child instanceof StructureElement) {
                flattenTableRows((StructureElement)child, result);
            } else {
                result.add(child);
            }
        }
    }

    /**
     * Removes tables that intersect each other.
     *
     * <p>Of two intersecting tables the one with the larger area is kept. A table with more cells that a single-cell table encloses is kept instead of it.
     *
     * @param lineGrids collected {@link LineGrid LineGrids} that may be tables
     */
    private static void removeOverlappingTables(@Nonnull List<@Nonnull LineGrid> lineGrids) {
        // Each pair is compared once and the loser is removed in place, so the list shrinks while
        // it is walked. On equal areas table2 wins, because table1 is kept only when area1 is
        // strictly larger.
        for (int i = 0; i < lineGrids.size() - 1; i++) {
            LineGrid table1 = lineGrids.get(i);
            for (int k = i + 1; k < lineGrids.size(); k++) {
                LineGrid table2 = lineGrids.get(k);
                Rectangle2D bounds1 = table1.getBounds();
                Rectangle2D bounds2 = table2.getBounds();
                if (bounds1.intersects(bounds2)) {
                    int cellCount1 = table1.getColumnCount() * table1.getRowCount();
                    int cellCount2 = table2.getColumnCount() * table2.getRowCount();
                    double area1 = getTableArea(table1);
                    double area2 = getTableArea(table2);
                    // Raising the enclosed table's area to one above the single-cell table's area
                    // makes the enclosed table win the comparison below.
                    if (cellCount1 == 1 && cellCount2 > 1 && bounds1.contains(bounds2)) {
                        // a table with a single cell, is allowed to enclose larger tables
                        area2 = area1 + 1;
                    } else if (cellCount2 == 1 && cellCount1 > 1 && bounds2.contains(bounds1)) {
                        // a table with a single cell, is allowed to enclose larger tables
                        area1 = area2 + 1;
                    }
                    // Slot k is always removed. When table2 wins, it is moved into slot i instead
                    // of staying at k.
                    lineGrids.remove(k);
                    if (area1 > area2) {
                        // Step back so that k++ lands on the grid that slid into slot k.
                        k--;
                    } else {
                        // The winner now sits in slot i, and k = i restarts the inner loop at i +
                        // 1, because grids already checked against the old table1 may overlap the
                        // new one. For example, with grids A, B, C where B beats A, B moves to
                        // slot 0 and is then compared with C.
                        lineGrids.set(i, table2);
                        table1 = table2;
                        k = i;
                    }
                }
            }
        }
    }

    /**
     * Checks whether a {@link DrawableElement} can be used for detecting tables.
     *
     * <p>To be used, an element has to:
     *
     * <ul>
     * <li>have a type matching the given {@link ElementType} </li>
     * <li>be either not white, or overlap the given bounds</li>
     * </ul>
     *
     * @param element the {@link DrawableElement} to check
     * @param pageSize the size of the page on which the given {@link DrawableElement element} resides
     * @param type the type of {@link ElementType}
     * @return whether the {@link DrawableElement} can be used
     */
    private boolean isUsableLine(@Nonnull DrawableElement element, @Nonnull Dimension pageSize, @Nonnull ElementType type) {
        if (element.getType() != type) {
            return false;
        }

        // For a TwoSidedPaint only one side is compared with white.
        Paint fillPaint = element.getFillPaint();
        if (fillPaint instanceof TwoSidedPaint) {
            fillPaint = ((TwoSidedPaint)fillPaint).getAny();
        }

        // A non-white element is always usable. A white one must meet the page rectangle.
        if (!Color.WHITE.equals(fillPaint)) {
            return true;
        }
        Rectangle2D bounds = element.getBounds();
        if (bounds.getY() < 0 && bounds.getMinY() > pageSize.height) {
            return false;
        }
        return LocationUtils.intersects(bounds, new Rectangle(pageSize));
    }

    /**
     * Creates and configures a {@link LineCombineSorter} to be used for filtering the found lines.
     *
     * @param pageNr the page number
     * @param pageElements the elements on a page
     * @param filtered the filtered generation pass
     * @param pageSize the size of the page on which <code>elements</code> reside
     * @return the sorter
     */
    private LineCombineSorter createLineSorter(int pageNr,
                                               @Nonnull List<@Nonnull DrawableElement> pageElements,
                                               boolean filtered,
                                               @Nonnull Dimension pageSize) {

        // These tolerances (0.25 lateral, 1.5 distance) are much tighter than the 2.5 used in
        // buildTable. analyze must run before sortOrFilterPage.
        LineCombineSorter filter =
                new LineCombineSorter().setIgnoreStyles(true).setCombineFilledShapes(false).setToleranceLateral(.25).setToleranceDistance(1.5)
                        .setNormalizeDirection(true);

        filter.setCombineFilledShapes(false);
        filter.setIgnoreStyles(true);
        filter.analyze(pageNr, pageSize, pageElements, filtered);
        return filter;
    }

    /**
     * Removes horizontal and vertical lines from layout groups, recursing into tables.
     *
     * @param element the {@link DrawableElement} to strip
     */
    private static void stripLineChildren(DrawableElement element) {
        if (!element.getType().isStructuralType()) {
            return;
        }
        @Nonnull
        List<DrawableElement> children = ((StructureElement)element).getChildren();
        // Tables are only descended into, so LayoutGroups inside tables lose their lines too.
        // Other structural types stay untouched.
        if (element.getType() == ElementType.Table) {
            children.forEach(e -> stripLineChildren(e));
        } else if (element.getType() == ElementType.LayoutGroup) {
            // strip lines from layout containers
            @Nonnull
            List<@Nonnull DrawableElement> filtered =
                    children.stream().filter(s -> s.getType() != ElementType.LineHorizontal && s.getType() != ElementType.LineVertical)
                            .collect(Collectors.toList());
            // clear and addAll keep the same list object, so the StructureElement sees the change.
            // The child list must be mutable.
            children.clear();
            children.addAll(filtered);
        }
    }

    /**
     * Builds possible tables by grouping lines next to each other and producing a {@link LineGrid} from them.
     * 
     * <p>The grouping is done via a 2-dimensional breadth-first search.
     *
     * <p>Potential tables have:
     *
     * <ul>
     * <li>at least two horizontal lines</li>
     * <li>at least two vertical lines</li>
     * <li>a width of at least 20 units</li>
     * <li>a height of at least 5 units</li>
     * </ul>
     *
     * @param pageNr the page number
     * @param filteredHorizontal horizontal lines combined by the line sorter
     * @param filteredVertical vertical lines combined by the line sorter
     * @param horizontalExtended all usable horizontal lines of the page
     * @param verticalExtended all usable vertical lines of the page
     */
    private static @Nonnull List<@Nonnull LineGrid> buildTables(int pageNr,
                                                                @Nonnull List<@Nonnull LineShape> filteredHorizontal,
                                                                @Nonnull List<@Nonnull LineShape> filteredVertical,
                                                                @Nonnull List<@Nonnull LineShape> horizontalExtended,
                                                                @Nonnull List<@Nonnull LineShape> verticalExtended) {
        final List<LineGrid> result = new ArrayList<>(10);
        if (filteredHorizontal.isEmpty() || filteredVertical.isEmpty()) {
            return result;
        }

        Rectangle2D unionBounds = unionBounds(filteredHorizontal, filteredVertical);
        if (unionBounds == null) {
            return result;
        }
        // The grouping is a flood fill: every line reached adds all lines of both indexes found in
        // its bounds, searched with a 1.1 area tolerance.
        ElementSearch<LineShape> horizontalSearch = new ElementSearch<>(unionBounds);
        horizontalSearch.addAll(filteredHorizontal);
        horizontalSearch.setSearchAreaTolerance(1.1);
        ElementSearch<LineShape> verticalSearch = new ElementSearch<>(unionBounds);
        verticalSearch.addAll(filteredVertical);
        verticalSearch.setSearchAreaTolerance(1.1);

        // allLines is a separate copy, so removing claimed lines from the filtered lists does not
        // disturb this loop. The used set makes it skip those lines.
        List<LineShape> allLines = new ArrayList<>(filteredHorizontal.size() + filteredVertical.size());
        allLines.addAll(filteredHorizontal);
        allLines.addAll(filteredVertical);
        Collection<LineShape> nearLines;
        Set<@Nonnull LineShape> used = new HashSet<>();
        for (LineShape pLine : allLines) {
            if (used.contains(pLine)) {
                continue;
            }
            Set<@Nonnull LineShape> horizontal = new HashSet<>();
            Set<@Nonnull LineShape> vertical = new HashSet<>();
            LinkedList<LineShape> queue = new LinkedList<>();
            queue.add(pLine);
            if (pLine.getType() == ElementType.LineHorizontal) {
                horizontal.add(pLine);
            } else {
                vertical.add(pLine);
            }
            LineShape loopLine = null;
            while (!queue.isEmpty()) {
                loopLine = queue.poll();
                Rectangle2D bounds = loopLine.getBounds();
                nearLines = horizontalSearch.getElementsInArea(bounds);
                for (LineShape nLine : nearLines) {
                    // HashSet.add returns false for lines already collected, so each line is
                    // queued at most once per seed and the fill ends.
                    if (!used.contains(nLine) && horizontal.add(nLine)) {
                        queue.add(nLine);
                    }
                }
                nearLines = verticalSearch.getElementsInArea(bounds);
                for (LineShape nLine : nearLines) {
                    if (!used.contains(nLine) && vertical.add(nLine)) {
                        queue.add(nLine);
                    }
                }
            }
            // Lines of a rejected group are not marked used. They stay available as seeds and as
            // members of later groups.
            if (horizontal.size() < 2 || vertical.size() < 2) {
                continue;
            }

            Rectangle2D bounds = unionBounds(horizontal, vertical);
            if (bounds == null || bounds.getWidth() < 20 || bounds.getHeight() < 5) {
                continue;
            }
            // setLines picks lines from the full lists by position, so the grid may hold lines
            // outside the flood-filled group.
            LineGrid table = new LineGrid(bounds);
            table.setLines(horizontalExtended, verticalExtended, filteredHorizontal, filteredVertical);
            if (!table.getHorizontalLines().isEmpty() && !table.getVerticalLines().isEmpty()) {
                if (table.getBounds().getWidth() >= 20 || table.getBounds().getHeight() >= 5) {
                    table.rebuildGrid();
                    // A grid without at least one cell is dropped, and its lines stay unclaimed.
                    if (table.getRowCount() * table.getColumnCount() < 1) {
                        // nothing to do for us here...
                        continue;
                    }
                    // After this, the claimed lines are removed from the caller's lists in place.
                    // Later steps that receive these lists see only lines no table claimed.
                    result.add(table);

                    //remove already used lines
                    removeElements(filteredHorizontal, horizontal);
                    removeElements(filteredVertical, vertical);
                    // remove from outer loop too
                    used.addAll(horizontal);
                    used.addAll(vertical);
                }
            }
        }
        return result;
    }

    /**
     * Removes specific elements from a {@link List}.
     *
     * @param <T> the type to remove
     * @param toTrim the list to change
     * @param toRemove the elements to remove from <code>toTrim</code>
     */
    private static <T extends DrawableElement> void removeElements(List<T> toTrim, Set<? extends DrawableElement> toRemove) {
        // The list is rebuilt and copied back so the caller's list object changes in place. Order
        // is kept.
        List<T> trimmed = new ArrayList<>(toTrim.size());
        for (DrawableElement line1 : toTrim) {
            if (!toRemove.contains(line1)) {
                trimmed.add((T)line1);
            }
        }
        toTrim.clear();
        toTrim.addAll(trimmed);
    }

    /**
     * Checks the elements that intersect the edges of each table.
     *
     * <ul>
     * <li>A line ending at the table edge that connects to the table via other lines extends the table by a cutout area.</li>
     * <li>Other elements starting above the last horizontal line cut the table off above them.</li>
     * <li>Otherwise the table is dropped.</li>
     * </ul>
     * 
     * @param pageNr the page number
     * @param elementSearch searchable collection of unfiltered {@link DrawableElement DrawableElements}
     * @param tables the collected tables
     * @param horizontalExtended all usable horizontal lines of the page
     * @param verticalExtended all usable vertical lines of the page
     * @param filteredHorizontal horizontal lines combined by the line sorter
     * @param filteredVertical vertical lines combined by the line sorter
     */
    private static void trimTableEdges(int pageNr,
                                       ElementSearch<DrawableElement> elementSearch,
                                       @Nonnull List<@Nonnull LineGrid> tables,
                                       @Nonnull List<@Nonnull LineShape> horizontalExtended,
                                       @Nonnull List<@Nonnull LineShape> verticalExtended,
                                       @Nonnull List<LineShape> filteredHorizontal,
                                       @Nonnull List<LineShape> filteredVertical) {
        // findNearbyLines with around set to true binary-searches verticalExtended and
        // horizontalExtended, so these lists must already be sorted when this runs.
        ListIterator<LineGrid> iter = tables.listIterator();
        while (iter.hasNext()) {
            LineGrid table = iter.next();
            // Elements are collected against searchBounds, which is bounds grown by 1.1 on every
            // side.
            List<@Nonnull DrawableElement> others = elementSearch.getElementsInAreaAsList(table.searchBounds, true);
            for (DrawableElement oEle : others) {
                if (oEle.getType().isStructuralType() || isAnnotationWithAppearance(oEle)) {
                    continue; // usually frame or some other structure around the table
                }
                // Page lines are compared by their original geometry, the same lines the grid axes
                // were built from.
                if (oEle instanceof LineShape && ((LineShape)oEle).getOriginalLine() != null) {
                    oEle = ((LineShape)oEle).getOriginalLine();
                }
                if (table.intersectsTable(oEle)) {
                    Point2D end = getBottomRight(oEle);
                    // A horizontal line whose right end is within 1.1 of the table's left edge is
                    // followed along a path: first to the longest vertical line at its left end,
                    // then to the longest horizontal line at that vertical's bottom. If that last
                    // line ends at the left or right table edge, the three lines frame an area
                    // attached to the table. Example: a line from x 40 to 100 at y 80, a table at
                    // x 100, a vertical at x 40 down to y 200 and a line at y 200 ending at x 100
                    // give the cutout (40, 80, 60, 120).
                    if (oEle.getType() == ElementType.LineHorizontal &&Math.abs(end.getX() - table.getBounds().getX()) < 1.1) {
                        LineShape start = (LineShape)oEle;
                        float strokeSize = (start.getStroke() != null) ? start.getStroke().getLineWidth() : 0;
                        Point2D startP = getTopLeft(oEle);
                        List<LineShape> nearLineShapes = findNearbyLines(startP, verticalExtended, pageNr, strokeSize, true);
                        start = findLargestElement(nearLineShapes);
                        if (start != null) {
                            nearLineShapes = findNearbyLines(getBottomRight(start), horizontalExtended, pageNr, strokeSize, false);
                            LineShape end2 = findLargestElement(nearLineShapes);
                            if (end2 != null) {
                                end = getBottomRight(end2);
                                if (Math.abs(end.getX() - table.getBounds().getX()) < 1.1 || Math.abs(end.getX() - table.getBounds().getMaxX()) < 1.1) {
                                    table.addCutoutArea(horizontalExtended, verticalExtended, filteredHorizontal, filteredVertical,
                                            new Rectangle2D.Double(startP.getX(), startP.getY(), table.getBounds().getX() - startP.getX(), end.getY()
                                                                                                                                         - startP.getY()));
                                    // previous() makes the next next() return the same table, so
                                    // its grown bounds are checked again against all elements. The
                                    // break leaves the element loop because others was collected
                                    // for the old bounds.
                                    iter.previous();
                                    break;
                                }
                            }
                        }

                    } else if (oEle.getType() == ElementType.LineVertical && Math.abs(end.getY() - table.getBounds().getY()) < 1.1) {
                        // This is the mirror case for a vertical line ending within 1.1 of the
                        // table top. The path runs vertical, horizontal, vertical, and the last
                        // line must end at the top or bottom table edge.
                        LineShape start = (LineShape)oEle;
                        float strokeSize = (start.getStroke() != null) ? start.getStroke().getLineWidth() : 0;
                        Point2D startP = getTopLeft(oEle);
                        List<LineShape> nearLineShapes = findNearbyLines(startP, horizontalExtended, pageNr, strokeSize, true);
                        start = findLargestElement(nearLineShapes);
                        if (start != null) {
                            nearLineShapes = findNearbyLines(getBottomRight(start), verticalExtended, pageNr, strokeSize, false);
                            LineShape end2 = findLargestElement(nearLineShapes);
                            if (end2 != null) {
                                end = getBottomRight(end2);
                                if (Math.abs(end.getY() - table.getBounds().getY()) < 1.1 || Math.abs(end.getY() - table.getBounds().getMaxY()) < 1.1) {
                                    table.addCutoutArea(horizontalExtended, verticalExtended, filteredHorizontal, filteredVertical,
                                            new Rectangle2D.Double(startP.getX(), startP.getY(), end.getX() - startP.getX(), table.getBounds().getY()
                                                                                                                             - startP.getY()));
                                    iter.previous();
                                    break;
                                }
                            }
                        }

                    } else {
                        // we hit some text, maybe a heading, so let's try restricting the table!
                        Rectangle2D bounds = LocationUtils.getNormedBounds(oEle);
                        // getMinY is the element's top edge. A top at or below the table's bottom
                        // edge cannot cut the table.
                        double textBottom = bounds.getMinY();
                        Rectangle2D currentBounds = table.bounds;
                        if (textBottom >= currentBounds.getMaxY()) {
                            // the element starts below the table
                            continue;
                        }
                        // The horizontal lists were sorted before buildTables, and filtering keeps
                        // that order, so the last entry is the lowest line. Example: a table top
                        // at y 100 and an element top at 300 leave a height of 300 - 100 - 1.1 =
                        // 198.9.
                        if (textBottom > table.horizontalLines.get(table.horizontalLines.size() - 1).getY() + 1.1) {
                            // the element starts below the last horizontal line, so cut the table off above it
                            currentBounds.setFrame(currentBounds.getX(), currentBounds.getY(), currentBounds.getWidth(),
                                    textBottom - currentBounds.getY() - 1.1);
                            // Only bounds shrink here. searchBounds, the axes and the lines keep
                            // their values.
                            continue;
                        }
                    }
                    // Any other intersecting element drops the table. That covers a line that
                    // leads to no cutout, and content starting at or above the last horizontal
                    // line plus 1.1.
                    iter.remove();
                    break;
                }
            }
        }
    }

    /**
     * @param oEle the element to check
     * @return whether or not the given {@link DrawableElement} is an {@link ElementType#Annotation} with an appeareance
     */
    private static boolean isAnnotationWithAppearance(DrawableElement oEle) {
        if (oEle.getType() != ElementType.Annotation) {
            return false;
        }
        return ((AnnotationElement)(Object)oEle).hasAppearance();
    }

    /**
     * @param oEle the element to transform
     * @return the top left position of the given {@link DrawableElement}
     */
    private static Point2D getTopLeft(DrawableElement oEle) {
        return new Point2D.Double(oEle.getX(), oEle.getY());
    }

    /**
     * Returns the bottom right position of the given {@link DrawableElement}.
     *
     * @param oEle the element to transform
     * @return the bottom right position of the given {@link DrawableElement}
     */
    private static Point2D getBottomRight(DrawableElement oEle) {
        Rectangle2D bounds = oEle.getBounds();
        return new Point2D.Double(bounds.getMaxX(), bounds.getMaxY());
    }

    /**
     * Finds {@link DrawableElement DrawableElements} near the position of the given {@link Point2D}.
     * 
     * <p>The allowed distance is twice the line width, but at least 1.1 units.
     *
     * @param <T> the type of the {@link DrawableElement}
     * @param startP the {@link Point2D} to check
     * @param lines the {@link DrawableElement DrawableElements} to compare
     * @param pageNr the pageNumber
     * @param lineWidth the stroke width of the line to connect
     * @param around if true, look around the point instead of expecting it to be in the area of the {@link DrawableElement DrawableElements}
     * @return the {@link List} of {@link DrawableElement DrawableElements} found
     */
    private static <T extends DrawableElement> @Nonnull List<@Nonnull T> findNearbyLines(Point2D startP,
                                                                                         @Nonnull List<@Nonnull T> lines,
                                                                                         int pageNr,
                                                                                         double lineWidth,
                                                                                         boolean around) {
        // For example, a 0.3 wide stroke gives 1.1 and a 2 wide stroke gives 4.
        double dist = Math.max(1.1, lineWidth * 2);
        if (around) {
            // This branch goes through findElementsInRange and needs lines sorted by
            // YX_COMPARATOR_PAGED. The linear scan below needs no order.
            return findElementsInRange(startP.getX() - dist, startP.getY() - dist, startP.getX() + dist, startP.getY() + dist, lines, pageNr);
        } else {
            List<@Nonnull T> result = new ArrayList<>();
            for (DrawableElement line : lines) {
                Rectangle bounds = LocationUtils.getBounds(line);
                // Rectangle is integer based, and setRect stores the smallest integer rectangle
                // enclosing the grown box. The real margin can therefore exceed dist by up to one
                // unit.
                bounds.setRect(bounds.getX() - dist, bounds.getY() - dist, bounds.getWidth() + 2 * dist, bounds.getHeight() + 2 * dist);
                if (bounds.contains(startP)) {
                    result.add((T)line);
                }
            }
            return result;
        }
    }

    /**
     * Returns the {@link List} of {@link DrawableElement DrawableElements} within the given rectangle.
     *
     * <p>Expects <code>lines</code> to be sorted as by {@link ElementSorter#YX_COMPARATOR_PAGED} and uses a binary search to find the positions of the
     * top left and the bottom right corner.
     *
     * <p>Of all elements between these two indexes, those whose x position lies between <code>aX</code> and <code>bX</code> are returned.
     *
     * @param <T> the type of the {@link DrawableElement}
     * @param aX the left area boundary
     * @param aY the top area boundary
     * @param bX the right area boundary
     * @param bY the bottom area boundary
     * @param lines the {@link DrawableElement DrawableElements} to search in
     * @param pageNr the page number
     * @return the {@link List} of {@link DrawableElement DrawableElements} found
     */
    private static <T extends DrawableElement> @Nonnull List<@Nonnull T> findElementsInRange(double aX,
                                                                                                double aY,
                                                                                                double bX,
                                                                                                double bY,
                                                                                                List<T> lines,
                                                                                                int pageNr) {
        List<@Nonnull T> result = new ArrayList<>();
        if (lines.isEmpty()) {
            return result;
        }
        // All keys use the page of the first element. The list must hold one page and be sorted by
        // YX_COMPARATOR_PAGED, or the binary search returns meaningless indexes.
        int pageIndex = lines.get(0).getPageIndex();
        PositionKey posA = new PositionKey(aX, aY, pageIndex);
        PositionKey posB = new PositionKey(bX, bY, pageIndex);
        int startIndex = Collections.binarySearch(lines, posA, ElementSorter.YX_COMPARATOR_PAGED);
        int endIndex = Collections.binarySearch(lines, posB, ElementSorter.YX_COMPARATOR_PAGED);
        // A miss returns -(insertion point) - 1, so a result of -4 becomes index 3, the first
        // element not before posA.
        if (startIndex < 0) {
            startIndex = -(startIndex + 1);
        }
        if (endIndex < 0) {
            endIndex = -(endIndex + 1);
        } else {
            // An exact hit on posB is included by moving the exclusive end one past it, capped at
            // the list size.
            endIndex = Math.min(endIndex + 1, lines.size());
        }
        // The index range only bounds the YX order. Rows between aY and bY may lie anywhere
        // horizontally, so x is checked separately.
        for (int i = startIndex; i < endIndex; i++) {
            T element = lines.get(i);
            if (element != null && !(element.getX() < aX)) {
                if (!(element.getX() > bX)) {
                    result.add(element);
                }
            }
        }
        return result;
    }

    /**
     * Finds in a given list the {@link DrawableElement} with the longest diagonal.
     *
     * @param <T> the type of the {@link DrawableElement}
     * @param lines list to search through
     * @return the {@link DrawableElement} with the longest diagonal
     */
    private static <T extends DrawableElement> @Nullable T findLargestElement(@Nonnull List<@Nonnull T> lines) {
        // The squared diagonal orders the same as the diagonal, so no sqrt is needed. Starting at
        // -1 lets a zero-size element be picked. Ties keep the first, and an empty list gives
        // null.
        double largest = -1;
        DrawableElement result = null;
        for (DrawableElement line : lines) {
            Rectangle2D bounds = line.getBounds();
            double area = bounds.getWidth() * bounds.getWidth() + bounds.getHeight() * bounds.getHeight();
            if (area > largest) {
                largest = area;
                result = line;
            }
        }
        return (T)result;
    }

    /**
     * Builds a {@link Rectangle2D} from the maxima and minima of the given parameters.
     *
     * @param filteredHorizontal list to search in
     * @param filteredVertical list to search in
     * @return a bounding which includes all elements of the two collections or <code>null</code> if both collections are empty
     */
    private static @Nullable Rectangle2D unionBounds(@Nonnull Collection<@Nonnull ? extends LineShape> filteredHorizontal,
                                                     @Nonnull Collection<@Nonnull ? extends LineShape> filteredVertical) {
        Rectangle2D unionBounds;
        // The sentinels make the first bounds win every min and max. With no lines, min stays
        // above max.
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (LineShape line : filteredHorizontal) {
            Rectangle2D bounds = line.getBounds();
            minX = Math.min(minX, bounds.getMinX());
            minY = Math.min(minY, bounds.getMinY());
            maxX = Math.max(maxX, bounds.getMaxX());
            maxY = Math.max(maxY, bounds.getMaxY());
        }
        for (LineShape line : filteredVertical) {
            Rectangle2D bounds = line.getBounds();
            minX = Math.min(minX, bounds.getMinX());
            minY = Math.min(minY, bounds.getMinY());
            maxX = Math.max(maxX, bounds.getMaxX());
            maxY = Math.max(maxY, bounds.getMaxY());
        }
        // Example: one line from (10, 20) to (110, 20) gives (10, 20, 100, 0); no lines give null.
        if (minX > maxX || minY > maxY) {
            // no lines at all
            return null;
        }
        unionBounds = new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
        return unionBounds;
    }

    /**
     * Removes {@link LineGrid LineGrids} that lie at the border of or outside the page.
     * 
     * <p>Removed are grids ending less than 5 units below the top or 10 units right of the left page edge, and grids starting less than 5 units above
     * the bottom or 10 units left of the right page edge.
     * 
     * @param lineGrids the {@link LineGrid LineGrids} to check
     * @param pageSize the size of the page the {@link LineGrid LineGrids} exist on
     */
    private static void removeBorderTables(@Nonnull List<@Nonnull LineGrid> lineGrids, Dimension pageSize) {
        ListIterator<LineGrid> iterator = lineGrids.listIterator();
        while (iterator.hasNext()) {
            final LineGrid lineGrid = iterator.next();
            final Rectangle2D bounds = lineGrid.bounds;
            // Example: on a 595 x 842 page, grids with minY above 837 or minX above 585 are
            // removed.
            if (bounds.getMaxY() < 5 || bounds.getMaxX() < 10 || bounds.getMinY() > pageSize.height - 5 || bounds.getMinX() > pageSize.width - 10) {
                iterator.remove();
            }
        }
    }

    /**
     * Returns the size of a {@link LineGrid}.
     *
     * @param table the {@link LineGrid} to check
     * @return the area of the {@link LineGrid}
     */
    private static double getTableArea(LineGrid table) {
        return table.getBounds().getWidth() * table.getBounds().getHeight();
    }

    /**
     * A grid model of horizontal and vertical lines.
     *
     * <p>Represents a single table detected on a page.
     */
    public static class LineGrid {

        /** The horizontal line shapes used as cell borders. */
        private List<LineShape> horizontalLines;

        /** The vertical line shapes used as cell borders. */
        private List<LineShape> verticalLines;

        /** The horizontal line shapes used to build the grid axes. */
        private List<LineShape> horizontalBorders;

        /** The vertical line shapes used to build the grid axes. */
        private List<LineShape> verticalBorders;

        /** The weighted value list representing the row axis positions. */
        private WeightedValueList rowAxis = new WeightedValueList(5.0);

        /** The weighted value list representing the column axis positions. */
        private WeightedValueList columnAxis = new WeightedValueList(4.0);

        /** The bounding rectangle of the table. */
        private Rectangle2D bounds;

        /** The search bounds, expanded slightly beyond {@link #bounds} for containment checks. */
        private Rectangle2D searchBounds;

        /** An optional area combining the cutout areas added to the table. */
        private Area clipArea;

        /** The resulting {@link TableModel} once {@link #buildTable(int, boolean, Map)} has been called. */
        private TableModel table;

        /**
         * {@inheritDoc}
         */
        @Override
        public @Nonnull String toString() {
            return "cols=" + (columnAxis.size() - 1) + " rows=" + (rowAxis.size() - 1) + " area=" + bounds.getBounds().toString().substring(31);
        }

        /**
         * @return the number of columns in the table
         */
        public int getColumnCount() {
            return columnAxis.size() - 1;
        }

        /**
         * @return the number of rows in the table
         */
        public int getRowCount() {
            return rowAxis.size() - 1;
        }

        /**
         * Creates a new table with clearly set {@link #bounds}.
         *
         * @param bounds the bounds of the table
         */
        public LineGrid(@Nonnull Rectangle2D bounds) {
            initBounds(bounds);
        }

        /**
         * Creates a new LineGrid from an existing {@link TableModel}, taking over its bounds and axes.
         *
         * @param table the {@link TableModel} to use
         */
        public LineGrid(@Nonnull TableModel table) {
            this.table = table;
            initBounds(table.getBounds());
            rowAxis = table.getRowAxis();
            columnAxis = table.getColumnAxis();
            // Empty lists let code that reads the line lists work on a grid built from a model.
            horizontalLines = new ArrayList<>();
            verticalLines = new ArrayList<>();
            horizontalBorders = new ArrayList<>();
            verticalBorders = new ArrayList<>();
        }

        /**
         * Returns the horizontal line shapes used as cell borders of this grid.
         *
         * @return the {@link List} of horizontal {@link LineShape LineShapes}
         */
        public List<LineShape> getHorizontalLines() {
            return horizontalLines;
        }

        /**
         * Returns the column axis of this grid.
         *
         * @return the {@link WeightedValueList} representing the column x-positions
         */
        public WeightedValueList getColumnAxis() {
            return columnAxis;
        }

        /**
         * Returns the vertical line shapes used as cell borders of this grid.
         *
         * @return the {@link List} of vertical {@link LineShape LineShapes}
         */
        public List<LineShape> getVerticalLines() {
            return verticalLines;
        }

        /**
         * Returns the bounding {@link Rectangle2D} of this grid.
         *
         * @return the bounding rectangle
         */
        public Rectangle2D getBounds() {
            return bounds;
        }

        /**
         * Uses previously parsed lines to calculate the cell and grid positions and builds the table model.
         *
         * @param pageNr the current pageNumber
         * @param firstStage where we are in the generation process
         * @param shapesByOriginal map from the original lines to the lines of the page
         * @return the populated table model
         */
        public @Nonnull TableModel buildTable(int pageNr, boolean firstStage, Map<LineShape, LineShape> shapesByOriginal) {
            // This sorter uses looser tolerances of 2.5 to merge pieces of one border before they
            // are laid onto cells.
            LineCombineSorter sorter = new LineCombineSorter();

            sorter.setToleranceDistance(2.5).setToleranceLateral(2.5);
            horizontalLines = sorter.sortOrFilterPage(pageNr, horizontalLines, firstStage, null);
            verticalLines = sorter.sortOrFilterPage(pageNr, verticalLines, firstStage, null);
            List<List<CellBorders>> lines = new ArrayList<>();
            int rows, columns;
            boolean hasNoCrossingLines = false;
            // Each pass lays all lines onto a fresh cell matrix. refineGridLines returns false
            // after deleting axis positions, which forces another pass on the smaller grid. Passes
            // are bounded: each removes at least one inner position, and refinement stops once
            // either axis has three or fewer positions.
            do {
                // add lines
                lines.clear();
                rows = rowAxis.size() - 1;
                columns = columnAxis.size() - 1;
                for (int i = 0; i < rows; i++) {
                    List<CellBorders> row = new ArrayList<>();
                    for (int k = 0; k < columns; k++) {
                        row.add(new CellBorders());
                    }
                    lines.add(row);
                }
                double columnTolerance = columnAxis.getTolerance();
                double rowTolerance = rowAxis.getTolerance();
                Rectangle2D bounds;
                for (DrawableElement element : horizontalLines) {
                    bounds = element.getBounds();
                    if (bounds.getWidth() < 10) {
                        continue;
                    }
                    LineShape line = (LineShape)element;
                    BasicStroke stroke = line.getStroke();
                    // y is a row boundary index from 0 to rows. With 4 row positions (3 rows),
                    // index 0 sets only the top of row 0 and index 3 only the bottom of row 2.
                    int y = rowAxis.indexNear(bounds.getY());
                    // Example: a stroke of 3 gives a tolerance of 6 instead of the column axis's
                    // 4.
                    double localTolerance = Math.max(columnTolerance, stroke != null ? stroke.getLineWidth() * 2 : columnTolerance);
                    int startX = columnAxis.indexWithin(bounds.getX(), localTolerance);
                    int endX = columnAxis.indexWithin(bounds.getMaxX(), localTolerance);
                    if (y >= 0 && startX >= 0 && endX >= 0 && y <= lines.size()) {
                        List<CellBorders> upperRow = y > 0 ? lines.get(y - 1) : null;
                        List<CellBorders> lowerRow = y < lines.size() ? lines.get(y) : null;
                        // Cells from startX to endX - 1 lie between the line's ends. A line with
                        // both ends on one position covers no cell.
                        for (int i = startX; i < endX; i++) {
                            if (upperRow != null) {
                                upperRow.get(i).setBorder(Side.bottom, line);
                            }
                            if (lowerRow != null) {
                                lowerRow.get(i).setBorder(Side.top, line);
                            }
                        }
                    }
                }
                int startY;
                int endY;
                for (DrawableElement element : verticalLines) {
                    bounds = element.getBounds();
                    if (bounds.getHeight() < 5) {
                        continue;
                    }
                    LineShape line = (LineShape)element;
                    BasicStroke stroke = line.getStroke();
                    double localTolerance = Math.max(rowTolerance, stroke != null ? stroke.getLineWidth() * 2 : rowTolerance);
                    startY = rowAxis.indexWithin(bounds.getY(), localTolerance);
                    endY = rowAxis.indexWithin(bounds.getMaxY(), localTolerance);
                    // The vertical pass works the same way, with x as the column boundary index
                    // from 0 to columns.
                    int x = columnAxis.indexNear(bounds.getX());
                    if (startY >= 0 && x >= 0 && endY >= 0 && x <= lines.get(0).size()) {
                        for (int i = startY; i < endY; i++) {
                            List<CellBorders> row = lines.get(i);
                            if (x > 0) {
                                row.get(x - 1).setBorder(Side.right, line);
                            }
                            if (x < row.size()) {
                                row.get(x).setBorder(Side.left, line);
                            }
                        }
                    }
                }
                // Missing edges are marked after all real lines are placed, because only empty
                // sides get emptyLine.
                markMissingEdges(lines);

                // When a row has no stroked vertical border, refinement is skipped and populate
                // receives the flag.
                hasNoCrossingLines = hasNoCrossingLines(lines, rows, columns);
                if (hasNoCrossingLines) {
                    break;
                }

            } while (!refineGridLines(lines));

            rows = rowAxis.size() - 1;
            columns = columnAxis.size() - 1;

            // bounds here is the grid's field. The local variable ended with the do block.
            table = new TableModel(bounds, new BorderScore());
            table.setAxes(columnAxis, rowAxis);
            table.setSize(rows, columns);

            for (List<CellBorders> row : lines) {
                for (CellBorders cell : row) {
                    for (Side side : CellBorders.Side.values()) {
                        LineShape line = cell.getBorder(side);
                        if (line != null) {
                            // Borders are swapped for the page element whose original line they
                            // are. Lines merged by the sorter into new shapes, and emptyLine, have
                            // no entry and stay.
                            LineShape originalChild = shapesByOriginal.get(line);
                            if (originalChild != null) {
                                cell.setBorder(side, originalChild);
                            }
                        }
                    }

                }
            }

            table.populate(lines, rows, columns, false, hasNoCrossingLines);

            return table;
        }

        /**
         * @return the {@link TableModel}
         */
        public TableModel getTable() {
            return table;
        }

        /**
         * Checks whether there is a row in which no cell has a stroked left or right border.
         *
         * @param lines the lines forming cells
         * @param rowCount the number of cells in vertical direction
         * @param columnCount the number of cells in horizontal direction
         * @return true when such a row exists, false otherwise
         */
        private boolean hasNoCrossingLines(List<List<CellBorders>> lines, int rowCount, int columnCount) {
            boolean result = false;
            searchLoop:
            for (int i = 0; i < rowCount; i++) {
                List<CellBorders> row = lines.get(i);
                for (int k = 0; k < columnCount; k++) {
                    CellBorders cellBorders = row.get(k);
                    LineShape line = cellBorders.getBorder(Side.left);
                    // A border counts only with a stroke paint and a stroke width above zero.
                    if (line != null && line.getStrokePaint() != null && line.getStroke() != null && line.getStroke().getLineWidth() > 0) {
                        continue searchLoop;
                    }
                    line = cellBorders.getBorder(Side.right);
                    if (line != null && line.getStrokePaint() != null && line.getStroke() != null && line.getStroke().getLineWidth() > 0) {
                        continue searchLoop;
                    }
                }
                result = true;
                break;
            }
            return result;
        }

        /**
         * Sets {@link BaselineTableBuilder#emptyLine} as missing border at flagged inner grid lines.
         *
         * @param lines the lines forming cells
         */
        private void markMissingEdges(List<List<CellBorders>> lines) {
            // Only inner positions are checked, so outer edges never get emptyLine. A flagged row
            // i fills the bottom of row i - 1. Real lines take precedence because only null sides
            // are set.
            for (int i = 1; i < rowAxis.size() - 1; i++) {
                if (rowAxis.get(i).isFlagged()) {
                    List<CellBorders> upperRow = lines.get(i - 1);
                    for (CellBorders cellBorders : upperRow) {
                        if (cellBorders.getBorder(Side.bottom) == null) {
                            cellBorders.setBorder(Side.bottom, emptyLine);
                        }
                    }
                }
            }
            // A flagged column k fills only the right side of column k - 1, not the left side of
            // column k.
            for (int k = 1; k < columnAxis.size() - 1; k++) {
                if (columnAxis.get(k).isFlagged()) {
                    for (List<CellBorders> row : lines) {
                        CellBorders cellBorders = row.get(k - 1);
                        if (cellBorders.getBorder(Side.right) == null) {
                            cellBorders.setBorder(Side.right, emptyLine);
                        }
                    }
                }
            }
        }

        /**
         * Adds the given area to the {@link #clipArea}, updates the bounds and lines and rebuilds the grid.
         *
         * @param horizontalLines a list of the horizontal lines
         * @param verticalLines a list of the vertical lines
         * @param horizontalBorders the on the page found horizontal lines
         * @param verticalBorders the on the page found vertical lines
         * @param area the area to add
         */
        private void addCutoutArea(List<LineShape> horizontalLines,
                                   List<LineShape> verticalLines,
                                   List<LineShape> horizontalBorders,
                                   List<LineShape> verticalBorders,
                                   Rectangle2D area) {
            if (clipArea == null) {
                clipArea = new Area(area);
            }
            clipArea.add(new Area(area));
            // bounds become the clip area's bounding box, so a cutout beside the table widens it.
            initBounds(clipArea.getBounds2D());
            // Lines are refiltered from the full lists, so lines outside the old bounds can join.
            setLines(horizontalLines, verticalLines, horizontalBorders, verticalBorders);
            rebuildGrid();
        }

        /**
         * Searches for elements inside this grid.
         *
         * <p>The {@link #searchBounds} are used to create the initial area around
         * the grid. If {@link #clipArea} contains something that is not rectangular
         * the list of found elements is filtered based on the clip area outline.
         *
         * @param elementSearch the search index including all page elements to search through
         * @return the list of elements located inside this grid
         * @see #addCutoutArea(List, List, List, List, Rectangle2D)
         */
        public @Nonnull List<@Nonnull DrawableElement> getElementsInside(ElementSearch<@Nonnull DrawableElement> elementSearch) {
            // The total margin is 1.1 + 0.275 = 1.375, so bounds at x 100 are searched from
            // 98.625. filterLinesInside uses the same margin.
            double x = searchBounds.getX() - 0.275;
            double y = searchBounds.getY() - 0.275;
            @Nonnull
            List<@Nonnull DrawableElement> elements =
                    elementSearch.getElementsInAreaAsList(x, y, searchBounds.getMaxX() + 0.275 - x, searchBounds.getMaxY() + 0.275 - y, true,
                            true);
            // A rectangular clip area needs no filter. A non-rectangular one keeps only elements
            // whose whole outline lies inside.
            if (clipArea != null && !clipArea.isRectangular()) {
                @Nonnull
                List<@Nonnull DrawableElement> filtered =
                        elements.stream().filter(e -> clipArea.contains(LocationUtils.getOutline(e))).collect(Collectors.toList());
                elements = filtered;
            }
            return elements;
        }

        /**
         * Analyzes cell edges and removes inner columns / rows whose edges have neither a stroked line nor a matching background paint.
         *
         * @param lines the line shapes
         * @return true when no lines were removed, false otherwise
         */
        private boolean refineGridLines(List<List<CellBorders>> lines) {
            // if <= 2 columns and rows there is nothing left to trim
            if (rowAxis.size() > 3 && columnAxis.size() > 3) {
                // There is one flag per column position, columns + 1 in all. Index i is the left
                // edge of column i.
                boolean[] keptColums = new boolean[lines.get(0).size() + 1];
                columnsLoop:
                for (List<CellBorders> row : lines) {
                    // Paints form a stack, pushed on a left side and popped on a right side. When
                    // an equal paint pops and empties the stack, both outer edges of that filled
                    // run are kept.
                    LinkedList<Paint> paints = new LinkedList<>();
                    int paintStart = 0;
                    for (int i = 0; i < row.size(); i++) {
                        CellBorders cellBorders = row.get(i);
                        LineShape line = cellBorders.getBorder(Side.left);
                        if (line != null) {
                            if (line.getStroke() != null && line.getStrokePaint() != null) {
                                keptColums[i] = true;
                            }
                            Paint paint = cellBorders.getSidePaint(Side.left);
                            if (paint != null) {
                                if (paints.isEmpty()) {
                                    paintStart = i;
                                }
                                paints.push(paint);
                            }

                        }
                        line = cellBorders.getBorder(Side.right);
                        if (line != null) {
                            // keep lines
                            if (line.getStroke() != null && line.getStrokePaint() != null) {
                                keptColums[i + 1] = true;
                            }
                            // keep background paint
                            Paint paint = cellBorders.getSidePaint(Side.right);
                            if (paint != null && !paints.isEmpty()) {
                                Paint lastPaint = paints.poll();
                                if (PaintComparator.DEFAULT.isEqual(paint, lastPaint)) {
                                    if (paints.isEmpty()) {
                                        keptColums[paintStart] = true;
                                        keptColums[i + 1] = true;
                                    }
                                }
                            }
                        }
                    }
                    // Rows are scanned until every position is kept. Flags add up across rows, so
                    // a position kept in any scanned row survives.
                    for (boolean b : keptColums) {
                        if (!b) {
                            continue columnsLoop;
                        }
                    }
                    break;
                }
                boolean[] keptRows = new boolean[lines.size() + 1];
                boolean[] columns = keptColums;
                // For each column, rows are scanned the same way. columns.length - 1 is the column
                // count.
                rowsLoop:
                for (int h = 0; h < columns.length - 1; h++) {
                    LinkedList<Paint> paints = new LinkedList<>();
                    int paintStart = 0;
                    for (int i = 0; i < lines.size(); i++) {
                        CellBorders cellBorders = lines.get(i).get(h);
                        LineShape line = cellBorders.getBorder(Side.top);
                        if (line != null) {
                            // keep lines
                            if (line.getStroke() != null && line.getStrokePaint() != null) {
                                keptRows[i] = true;
                            }
                            // keep background paint
                            Paint paint = cellBorders.getSidePaint(Side.top);
                            if (paint != null) {
                                if (paints.isEmpty()) {
                                    paintStart = i;
                                }
                                paints.push(paint);
                            }
                        }
                        line = cellBorders.getBorder(Side.bottom);
                        if (line != null) {
                            // keep lines
                            if (line.getStroke() != null && line.getStrokePaint() != null) {
                                keptRows[i + 1] = true;
                            }
                            // keep background paint
                            Paint paint = cellBorders.getSidePaint(Side.bottom);
                            if (paint != null && !paints.isEmpty()) {
                                Paint lastPaint = paints.poll();
                                if (PaintComparator.DEFAULT.isEqual(paint, lastPaint)) {
                                    if (paints.isEmpty()) {
                                        keptRows[paintStart] = true;
                                        keptRows[i + 1] = true;
                                    }
                                }
                            }
                        }
                    }
                    for (boolean b : keptRows) {
                        if (!b) {
                            continue rowsLoop;
                        }
                    }
                    break;
                }
                boolean noLinesRemoved = true;
                // Removing from the highest index down keeps lower indexes valid. Index 0 and the
                // last index are never removed, so the outer edges stay.
                for (int i = keptColums.length - 2; i >= 1; i--) {
                    if (!keptColums[i]) {
                        columnAxis.removeAt(i);
                        noLinesRemoved = false;
                    }
                }
                for (int i = keptRows.length - 2; i >= 1; i--) {
                    if (!keptRows[i]) {
                        rowAxis.removeAt(i);
                        noLinesRemoved = false;
                    }
                }
                return noLinesRemoved;
            }
            return true;
        }

        /**
         * Rebuilds the {@link #rowAxis} and {@link #columnAxis} from the grid's edges and the lines belonging to the table.
         */
        public void rebuildGrid() {
            // Fresh axes hold only the outer edges, weighted by the span and marked, which
            // belongsToTable accepts as line ends.
            rowAxis = new WeightedValueList(5.0);
            columnAxis = new WeightedValueList(4.0);
            // start with the outer edges only
            rowAxis.add(bounds.getY(), bounds.getWidth()).setMarked(true);
            rowAxis.add(bounds.getMaxY(), bounds.getWidth()).setMarked(true);
            columnAxis.add(bounds.getX(), bounds.getHeight()).setMarked(true);
            columnAxis.add(bounds.getMaxX(), bounds.getHeight()).setMarked(true);
            // Fresh filtered copies are passed because addEdgeLines clears and refills the lists
            // it gets. The border fields stay untouched.
            collectEdges(horizontalBorders.stream().filter(e -> e.getBounds().getWidth() > 10).collect(Collectors.toList()),
                    verticalBorders.stream().filter(e -> e.getBounds().getHeight() > 5).collect(Collectors.toList()), true);
        }

        /**
         * Adds the lines belonging to the table to the grid axes using an {@link EdgeTracker}. The
         * {@link #addEdgeLines(List, List, EdgeTracker)} call is done thrice: first for lines whose ends lie on the grid, then as final pass (
         * {@link EdgeTracker#setFinalPass(boolean)} is set to <code>true</code>) for lines crossing at least two used lines, which also applies the
         * collected extra positions ({@link EdgeTracker#applyExtraLines()}), and last again for lines whose ends lie on the grid.
         *
         * @param horizontalLines the lines to check
         * @param verticalLines the lines to check
         * @param mergeAll not evaluated
         */
        private void collectEdges(List<LineShape> horizontalLines, List<LineShape> verticalLines, boolean mergeAll) {
            // The tracker must be created after the outer edges are on the axes, because its
            // constructor pre-marks lines lying on existing positions.
            EdgeTracker edgeTracker = new EdgeTracker();
            addEdgeLines(horizontalLines, verticalLines, edgeTracker);
            // The final pass adds crossing lines and collects their loose end positions, which
            // applyExtraLines then adds to the axes.
            edgeTracker.setFinalPass(true);
            addEdgeLines(horizontalLines, verticalLines, edgeTracker);
            edgeTracker.setFinalPass(false);
            // The third pass lets lines whose ends meet the newly added positions join.
            addEdgeLines(horizontalLines, verticalLines, edgeTracker);
        }

        /**
         * For each {@link LineShape} of <code>horizontalLines</code> and <code>verticalLines</code> checks whether it belongs to the grid and adds it.
         *
         * @param horizontalLines the horizontal lines to add
         * @param verticalLines the vertical lines to add
         * @param edgeTracker tracks which lines are added
         */
        private void addEdgeLines(List<LineShape> horizontalLines, List<LineShape> verticalLines, EdgeTracker edgeTracker) {
            if (horizontalLines.isEmpty() && verticalLines.isEmpty()) {
                return;
            }
            boolean changed;
            // Sweeps repeat until one adds nothing, since each added line can put new positions on
            // the axes. Added lines leave the lists, so none is added twice.
            do {
                List<LineShape> newHorizontal = new ArrayList<>(horizontalLines.size());
                List<LineShape> newVertical = new ArrayList<>(verticalLines.size());
                changed = false;
                for (LineShape line : horizontalLines) {
                    if (belongsToTable(line, edgeTracker)) {
                        edgeTracker.addLine(line);
                        changed = true;
                    } else {
                        newHorizontal.add(line);
                    }
                }
                for (LineShape line : verticalLines) {
                    if (belongsToTable(line, edgeTracker)) {
                        edgeTracker.addLine(line);
                        changed = true;
                    } else {
                        newVertical.add(line);
                    }
                }
                horizontalLines.clear();
                horizontalLines.addAll(newHorizontal);
                verticalLines.clear();
                verticalLines.addAll(newVertical);
            } while (changed && !(horizontalLines.isEmpty() && verticalLines.isEmpty()));
            // Extra positions are applied only at the end of the final pass.
            if (edgeTracker.isFinalPass()) {
                edgeTracker.applyExtraLines();
            }
        }

        /**
         * Tracks the lines already used for the grid and extra grid positions found in the final pass.
         */
        private class EdgeTracker {
            private WeightedValueList extraColumns = new WeightedValueList(4.0);
            private WeightedValueList extraRows = new WeightedValueList(4.0);
            private ElementSearch<@Nonnull LineShape> horizontal = null;
            private ElementSearch<@Nonnull LineShape> vertical = null;
            private boolean finalPass = false;
            private Set<LineShape> usedShapes = new HashSet<>();

            public EdgeTracker() {
                // These are the grid's cell border lists, not the lists given to addEdgeLines.
                for (LineShape line : horizontalLines) {
                    if (rowAxis.findNear(line.getY()) != null) {
                        usedShapes.add(line);
                    } else if (columnAxis.findNear(line.getX1()) != null && columnAxis.findNear(line.getX2()) != null) {
                        // both ends sit on column lines
                        usedShapes.add(line);
                    }
                }
                for (LineShape line : verticalLines) {
                    if (columnAxis.findNear(line.getX()) != null) {
                        usedShapes.add(line);
                    } else if (rowAxis.findNear(line.getY1()) != null && rowAxis.findNear(line.getY2()) != null) {
                        // both ends sit on row lines
                        usedShapes.add(line);
                    }
                }
            }

            public void addLine(LineShape l) {
                boolean mergeIntoRows = l.getType() == ElementType.LineHorizontal;
                WeightedValueList valueList = mergeIntoRows ? rowAxis : columnAxis;
                // The weight is the line length, so longer lines count more for the axis position.
                valueList.add(mergeIntoRows ? l.getY() : l.getX(), l.getLineLength());
                usedShapes.add(l);
            }

            /**
             * Checks whether the line crosses at least two used lines. If so, its end positions not yet on the grid are collected as extra
             * positions and the line is marked as used.
             *
             * @param l the line to check
             * @return whether the line crosses at least two used lines
             */
            public boolean addIfCrossing(LineShape l) {
                boolean vertical = l.getType() == ElementType.LineVertical;
                // The index holds perpendicular lines: a vertical line is checked against
                // horizontal lines.
                ElementSearch<@Nonnull LineShape> index = getIndex(vertical);
                WeightedValueList axis = vertical ? rowAxis : columnAxis;
                Line2D line2D = l.getLine();
                double add1 = vertical ? line2D.getY1() : line2D.getX1();
                double add2 = vertical ? line2D.getY2() : line2D.getX2();
                Collection<LineShape> near = index.getElementsInArea(l.getBounds());
                // This is a set of axis entries, so two used lines at the same position count
                // once.
                Set<WeightedValue> found = new HashSet<>();
                for (LineShape p : near) {
                    if (!usedShapes.contains(p)) {
                        continue;
                    }
                    double value = vertical ? p.getY() : p.getX();
                    WeightedValue w = axis.findNear(value);
                    if (w != null) {
                        found.add(w);
                    }
                }
                // Example: a vertical line crossing used horizontal lines on rows at 100 and 150
                // qualifies. A single crossing does not.
                if (found.size() < 2) {
                    return false;
                }
                WeightedValueList list = vertical ? extraRows : extraColumns;
                if (axis.findNear(add1) == null) {
                    // Each end gets weight 1. applyExtras adds only entries with weight above 1.
                    list.add(add1, 1);
                }
                if (axis.findNear(add2) == null) {
                    list.add(add2, 1);
                }
                usedShapes.add(l);
                return true;
            }

            public void setFinalPass(boolean b) {
                finalPass = b;
            }

            public boolean isFinalPass() {
                return finalPass;
            }

            /**
             * Adds the collected extra column and row positions that were found more than once to the grid axes.
             */
            public void applyExtraLines() {
                applyExtras(columnAxis, extraColumns);
                applyExtras(rowAxis, extraRows);
            }

            /**
             * Adds the {@code extras} to the {@code targetAxis}.
             *
             * @param targetAxis either the row or column axis
             * @param extras the collected extra positions
             */
            private void applyExtras(WeightedValueList targetAxis, WeightedValueList extras) {
                if (extras == null || extras.size() == 0) {
                    return;
                }

                for (int i = 0; i < extras.size(); i++) {
                    WeightedValue w = extras.get(i);
                    // if a range is bigger than one, we found one or more crossing lines within this area
                    // we are only interested in the range itself, so use the center to add it
                    if (w.getWeight() > 1) {
                        targetAxis.addOrUpdate(w.getMean(), w.getWeight(), true);
                    }
                }
            }

            /**
             * Gets the correct index based on vertical.
             *
             * <p>On creation of the index adds all {@link #horizontalLines} or {@link #verticalLines} to it.
             *
             * @param vertical whether vertical or horizontal index is wanted
             * @return the correct index
             */
            private ElementSearch<@Nonnull LineShape> getIndex(boolean vertical) {
                // The field horizontal holds horizontal lines and is returned for vertical set to
                // true, answering which horizontals a vertical line crosses. Each index is built
                // once with tolerance 4 and does not see later changes to the lists.
                if (vertical) {
                    if (horizontal == null) {
                        horizontal = new ElementSearch<>(bounds);
                        if (horizontalLines != null) {
                            horizontal.addAll(horizontalLines);
                        }
                        horizontal.setSearchAreaTolerance(4);
                    }
                    return horizontal;
                } else {
                    if (this.vertical == null) {
                        this.vertical = new ElementSearch<>(bounds);
                        if (verticalLines != null) {
                            this.vertical.addAll(verticalLines);
                        }
                        this.vertical.setSearchAreaTolerance(4);
                    }
                    return this.vertical;
                }
            }
        }

        /**
         * Initializes the field {@link #bounds} with the given {@link Rectangle2D}.
         *
         * <p>Also initializes the field {@link #searchBounds}, which is {@link #bounds} enlarged by 1.1 units on all sides.
         *
         * @param bounds the bounds to use
         */
        private void initBounds(@Nonnull Rectangle2D bounds) {
            double tolerance = 1.1;
            // The rectangle is copied, so later changes to the argument do not move the grid.
            // Example: (100, 50, 200, 80) gives searchBounds (98.9, 48.9, 202.2, 82.2).
            this.bounds = new Rectangle2D.Double(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
            this.searchBounds = new Rectangle2D.Double(bounds.getX() - tolerance, bounds.getY() - tolerance, bounds.getWidth() + 2 * tolerance,
                     bounds.getHeight() + 2 * tolerance);
        }

        /**
         * Returns padded bounds of the {@code element}.
         *
         * <p>Horizontal and vertical {@link LineShape LineShapes} are widened across by their rounded stroke width, at least 0.1 units. Bounds without
         * width or height are widened by 0.1 units.
         *
         * @param element the element to transform
         * @return the transformed bounds
         */
        private static Rectangle2D getPaddedBounds(PagedElement element) {
            // A null element or null bounds give null.
            double minSize = 0.10;
            if (element == null) {
                return null;
            }
            Rectangle2D bounds = LocationUtils.getNormedBounds(element);
            if (bounds == null) {
                return null;
            }
            if (element instanceof LineShape) {
                double padding = minSize;
                if (((LineShape)element).getStroke() != null) {
                    // The stroke width is rounded. Example: 0.4 rounds to 0 and becomes 0.1, while
                    // 1.6 becomes 2 and adds 1 on each side.
                    padding = Math.max(minSize, Math.round(((LineShape)element).getStroke().getLineWidth()));
                }

                if (element.getType() == ElementType.LineHorizontal) {
                    bounds = new Rectangle2D.Double(bounds.getX(), bounds.getY() - padding / 2, bounds.getWidth(), bounds.getHeight() + padding);
                }
                if (element.getType() == ElementType.LineVertical) {
                    bounds = new Rectangle2D.Double(bounds.getX() - padding / 2, bounds.getY(), bounds.getWidth() + padding, bounds.getHeight());
                }
            }
            if (bounds.getWidth() == 0) {
                bounds = new Rectangle2D.Double(bounds.getX() - minSize / 2, bounds.getY(), bounds.getWidth() + minSize, bounds.getHeight());
            }
            if (bounds.getHeight() == 0) {
                bounds = new Rectangle2D.Double(bounds.getX(), bounds.getY() - minSize / 2, bounds.getWidth(), bounds.getHeight() + minSize);
            }
            return bounds;
        }

        /**
         * Returns whether a given element intersects the table without lying inside the {@link #searchBounds} (as tested by
         * {@link BaselineTableFilter#overlaps(Rectangle2D, Rectangle2D)}) or inside the {@link #clipArea}.
         *
         * <p>If a {@link #clipArea} is set, the padded bounds of the element are used.
         *
         * @param element the element to test
         * @return whether or not the given element intersects the table edges
         * @see #clipArea
         * @see #searchBounds
         */
        public boolean intersectsTable(DrawableElement element) {
            Rectangle2D elem = clipArea != null ? getPaddedBounds(element) : LocationUtils.getNormedBounds(element);
            // for a single text row assume the table starts with this row
            if (element.getType() == ElementType.TextWord && element.getRotation() == 0) {
                // A word from y 90 to 100 is tested as 95 to 100, so only its lower half decides.
                elem = new Rectangle2D.Double(elem.getX(), elem.getCenterY(), elem.getWidth(), elem.getHeight() / 2);
            }
            // The result is true only when the element meets bounds but is neither within
            // searchBounds nor inside the clip area.
            return !BaselineTableFilter.overlaps(searchBounds, elem) && (clipArea == null || !clipArea.contains(elem))
                    && LocationUtils.intersects(bounds, elem);
        }

        /**
         * Tests if the line shape that connects {@code aVal} and {@code bVal} matches the given {@link WeightedValueList}.
         *
         * <p>If <code>exact</code> then only returns <code>true</code> if both ends lie on the grid. Otherwise, checks if <code>aVal</code> and
         * <code>bVal</code> are on or between grid positions so that the line does not end within a single cell.
         *
         * @param aVal start coordinate
         * @param bVal end coordinate
         * @param valueList the ValueList to test
         * @param exact whether both ends have to lie on the grid
         * @return true if the line matches the table grid, false otherwise
         */
        private boolean isSegmentOnGrid(double aVal, double bVal, WeightedValueList valueList, boolean exact) {
            if (!exact) {
                // try to figure out if the lines doesn't "end" within the table
                boolean hasA = valueList.contains(aVal);
                boolean hasB = valueList.contains(bVal);
                if (!hasA && !hasB) {
                    return false;
                }
                if (hasA && hasB) {
                    return true;
                }
                // nearest a
                int startIndex;
                // nearest b
                int endIndex;
                // find nearest elements. if the lines starts from a crossing but doesn't have a perpendicular line at the other side, that's bad.
                if (hasA) {
                    startIndex = valueList.indexNear(aVal);
                } else {
                    // The 100000 acts as an unlimited tolerance for indexWithin.
                    startIndex = valueList.indexWithin(aVal, 100000);
                }
                if (hasB) {
                    endIndex = valueList.indexNear(bVal);
                } else {
                    endIndex = valueList.indexWithin(bVal, 100000);
                }
                if (hasA) {
                    // With a on the grid, b must reach past a's position. With only b on the grid,
                    // a's position must be at least two indexes before b's.
                    if (endIndex <= startIndex) {
                        return false;
                    }
                } else {
                    if (startIndex + 1 >= endIndex) {
                        return false;
                    }
                }
            } else {
                if (!valueList.contains(aVal) || !valueList.contains(bVal)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * For a given {@link LineShape} and {@link EdgeTracker} tests if the line belongs to the table grid.
         *
         * <ol>
         * <li>If {@code shape} spans the whole table within <code>2.2</code> units, returns <code>true</code>.</li>
         * <li>If its ends don't match the grid, returns <code>false</code>.</li>
         * <li>If {@link EdgeTracker#isFinalPass()}, returns whether the line crosses at least two used lines.</li>
         * <li>Otherwise both ends have to lie on a flagged or marked grid position or within <code>2.2</code> units of a crossing line.</li>
         * </ol>
         *
         * @param shape the line shape to check
         * @param edgeTracker on the fly edge statistics
         * @return true if the line belongs to the grid
         * @see EdgeTracker#addIfCrossing(LineShape)
         */
        public boolean belongsToTable(LineShape shape, EdgeTracker edgeTracker) {
            Line2D line = shape.getLine();
            double x1 = line.getX1();
            double y1 = line.getY1();
            double x2 = line.getX2();
            double y2 = line.getY2();
            // The ends are sorted so that x1 and y1 are the smaller coordinates.
            if (x1 > x2) {
                double tmp = x2;
                x2 = x1;
                x1 = tmp;
            }
            if (y1 > y2) {
                double tmp = y2;
                y2 = y1;
                y1 = tmp;
            }
            // A zero y span marks a horizontal line; anything else is handled as vertical.
            boolean xHighest = (y2 - y1) == 0;

            WeightedValue start;
            WeightedValue end;
            // outside the final pass both ends have to lie on the grid,
            // in the final pass the line has to cross at least two lines already present
            if (xHighest) {
                // the line spans the whole table width
                if (Math.abs(x1 - bounds.getX()) < 2.2 && Math.abs(x2 - bounds.getMaxX()) < 2.2) {
                    // This returns true even in the final pass, so a full-span line skips the
                    // crossing check.
                    return true;
                }
                // Exact end matching applies only outside the final pass.
                if (this.isSegmentOnGrid(x1, x2, columnAxis, !edgeTracker.isFinalPass())) {
                    start = columnAxis.findNear(x1);
                    end = columnAxis.findNear(x2);
                } else {
                    return false;
                }
            } else {
                // the line spans the whole table height
                if (Math.abs(y1 - bounds.getMinY()) < 2.2 && Math.abs(y2 - bounds.getMaxY()) < 2.2) {
                    return true;
                }
                if (this.isSegmentOnGrid(y1, y2, rowAxis, !edgeTracker.isFinalPass())) {
                    start = rowAxis.findNear(y1);
                    end = rowAxis.findNear(y2);
                } else {
                    return false;
                }
            }
            // A true result here also lets addEdgeLines put the line's own position on the axis.
            if (edgeTracker.isFinalPass()) {
                // in the last loop verify if they cross at least two edges
                return edgeTracker.addIfCrossing(shape);
            }

            boolean foundA = start != null && (start.isFlagged() || start.isMarked());
            boolean foundB = end != null && (end.isFlagged() || end.isMarked());
            // otherwise check if the ends are near a crossing line
            Collection<LineShape> lines = edgeTracker.getIndex(!xHighest).getElementsInArea(LocationUtils.getNormedBounds(shape));
            // Ends count as found when within 2.2 of a perpendicular line near the shape.
            for (LineShape edge : lines) {
                if (!foundA && edge.getLine().ptSegDist(x1, y1) < 2.2) {
                    foundA = true;
                }
                if (!foundB && edge.getLine().ptSegDist(x2, y2) < 2.2) {
                    foundB = true;
                }
                if (foundA && foundB) {
                    break;
                }
            }
            return foundA && foundB;
        }

        /**
         * Sets {@link #horizontalLines}, {@link #verticalLines}, {@link #horizontalBorders} and {@link #verticalBorders} to a sublist of the given lists,
         * with all elements inside {@link #searchBounds}; or {@link #clipArea}, if set.
         *
         * @param horizontalLines the horizontal lines used as cell borders
         * @param verticalLines the vertical lines used as cell borders
         * @param horizontalBorders the horizontal lines used to build the grid axes
         * @param verticalBorders the vertical lines used to build the grid axes
         */
        public void setLines(@Nonnull List<LineShape> horizontalLines, @Nonnull List<LineShape> verticalLines,
                             @Nonnull List<LineShape> horizontalBorders, @Nonnull List<LineShape> verticalBorders) {
            this.horizontalLines = filterLinesInside(horizontalLines);
            this.verticalLines = filterLinesInside(verticalLines);
            this.horizontalBorders = filterLinesInside(horizontalBorders);
            this.verticalBorders = filterLinesInside(verticalBorders);
        }

        /**
         * Filters out lines that are not inside the table.
         *
         * @param lines {@link LineShape LineShapes} to test
         * @return a sublist of <code>lines</code>, with all elements inside the {@link #searchBounds searchBounds}, or the {@link #clipArea}, if set.
         */
        public @Nonnull List<LineShape> filterLinesInside(@Nonnull List<LineShape> lines) {
            double x1 = searchBounds.getX() - 0.275;
            double y1 = searchBounds.getY() - 0.275;
            double x2 = searchBounds.getMaxX() + 0.275;
            double y2 = searchBounds.getMaxY() + 0.275;
            if (clipArea != null && !clipArea.isRectangular()) {
                return lines.stream().filter(l -> clipArea.contains(LocationUtils.getOutline(l))).collect(Collectors.toList());
            } else {
                Rectangle2D.Double rect = new Rectangle2D.Double(x1, y1, x2 - x1, y2 - y1);
                // Lines 5 or less in both dimensions are dropped. Overlap is tested against bounds
                // grown by 1.375 in total.
                return lines.stream().filter(l -> (l.getBounds().getWidth() > 5 || l
                                                                                     .getBounds()
                                                                                     .getHeight() > 5) && BaselineTableFilter.overlaps(rect, l.getBounds()))
                               .collect(Collectors.toList());
            }
        }
    }
}

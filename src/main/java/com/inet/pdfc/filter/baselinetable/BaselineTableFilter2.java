/*
 * Detects ruled tables on a page from its horizontal and vertical lines and returns a new element
 * list in which each detected table becomes a Table structure element framed by start and end
 * markers. sortOrFilterPage drives the pipeline: it combines lines, finds framed rectangles,
 * collects their elements, builds row and column stops from lines that snap to them, derives a
 * cell grid with merged cells, assigns elements to cells and turns each table into a
 * TableInformation. State kept per document in Pair fields carries the last table of a page into
 * the next call for the same document. A table continued on the next page is appended to it, and
 * when repeating headers are ignored its repeated caption and header rows are dropped and recorded
 * as PageData. setProfile must run before the first page, since it creates the comparator, the
 * table settings and the inner filter used there, and per-page highlight rectangles are collected
 * for getHighlightProvider.
 */
package com.inet.pdfc.filter.baselinetable;

import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.filter.baselinetable.model.PageData;
import com.inet.pdfc.generator.comparator.ElementComparatorFactory;
import com.inet.pdfc.generator.comparator.IElementComparator;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.filter.ISortFilter;
import com.inet.pdfc.generator.filter.ISortFilterFactory;
import com.inet.pdfc.generator.filter.SorterUtils.PointElement;
import com.inet.pdfc.generator.filter.line.LineCombineSorter;
import com.inet.pdfc.generator.message.BasicHighlightDataImpl;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.forms.LineShape;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.util.ElementSorter;
import com.inet.pdfc.util.LocationUtils;
import com.inet.pdfc.util.Pair;
import com.inet.plugin.ServerPluginManager;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * A sort filter to detect tables based on lines around texts.
 */
public class BaselineTableFilter2 implements ISortFilter {

    /**
     * Fill color of the highlight rectangles for existing and detected tables; captions and
     * removed headers use pink and red instead.
     */
    public static final Color highlightColor = Color.ORANGE;

    /**
     * Holds one highlight list per page and document; createHighlightList stores a fresh list and
     * the caller keeps adding to that same list object.
     */
    private BasicHighlightDataImpl highlightData = new BasicHighlightDataImpl("BASELINETABLE");

    /**
     * Default only; setProfile overwrites it from the profile. When false, no captions or header
     * bounds are collected and no continued-table header is removed.
     */
    private boolean ignoreRepeatingHeader = true;

    /**
     * Decides element equality for captions and header cells; it is null until setProfile has run.
     */
    private transient IElementComparator elementComparator;

    /**
     * Settings handed to TableInformation.appendRows when a table continues from the previous
     * page.
     */
    private transient TableComparator tableSettings;

    /**
     * Optional filter run on each cell's elements; stays null, or keeps its earlier instance on
     * reInit, when the plugin lookup throws IllegalStateException.
     */
    private transient ISortFilter innerFilter;

    /**
     * Last table candidate per document, kept for the next page.
     */
    private Pair<TableCandidate> tableCandidates = new Pair<>();

    /**
     * TableInformation of the table that ended the previous page of each document, read and
     * cleared at the start of sortOrFilterPage and set again only if the new page's output also
     * ends with a Table or InternalMarkup element.
     */
    private Pair<TableInformation> tableInformations = new Pair<>();

    /**
     * Header bounds per page.
     */
    private Pair<Map<Integer, List<Rectangle2D>>> headerBounds = new Pair<>(new HashMap<>(), new HashMap<>());

    /**
     * List of tables.
     */
    private Pair<List<PageData>> tables = new Pair<>(new ArrayList<>(), new ArrayList<>());

    /**
     * Largest share of differing caption elements that still counts as a repeated caption; it is
     * compared against ratios between 0 and 1, both inside countMatchingPrefix and in the final
     * ratio check.
     */
    private double headerDiffRatio;

    @Override
    public String getExtensionName() {
        return "BASELINETABLE";
    }

    @Override
    public ISortFilter setProfile(IProfile profile) {
        this.ignoreRepeatingHeader = profile.getBool(BaselineTablePlugin.TABLE_IGNORE_REPEATING_HEADER);
        this.headerDiffRatio = profile.getDouble(BaselineTablePlugin.TABLE_HEADER_DIFF_RATIO);
        DefaultProfile profileCopy = new DefaultProfile(profile);
        // The comparator is created from a profile with CONTINUOUS_COMPARE set to CONTINUOUS,
        // whatever the incoming profile says.
        profileCopy.putValue(PDFCProperty.CONTINUOUS_COMPARE, "CONTINUOUS");
        elementComparator = ElementComparatorFactory.createComparator(profileCopy);
        tableSettings = new TableComparator(profile);
        try {
            // Looks up the sort filter factory registered under the name type and creates its
            // filter from the same profile; buildTableInformation later runs it on each table
            // cell.
            innerFilter =
                    ServerPluginManager.getInstance().getSingleInstanceByName(ISortFilterFactory.class, "type", false)
                                       .createInstance(profile);
        } catch (IllegalStateException e) {
            // A failed lookup only logs a warning; buildTableInformation then uses the cell
            // elements as they are.
            BaselineTablePlugin.LOGGER.warn(e);
        }
        return this;
    }

    /**
     * No pre-pass is needed; all work happens per page in sortOrFilterPage.
     */
    @Override
    public void analyze(int pageNr, Dimension size, List<DrawableElement> pageElements, boolean first) {
    }

    /**
     * Removes horizontal and vertical lines from layout groups, descending into tables.
     */
    private void removeLinesFromTables(DrawableElement element) {
        // Only structural elements can hold children; anything else is left as it is.
        if (!element.getType().isStructuralType()) {
            return;
        }
        StructureElement se = (StructureElement)element;
        List<DrawableElement> children = se.getChildren();
        // A table's own line children are kept here; recursion goes only through tables, and a
        // layout group reached directly or through tables loses its horizontal and vertical lines
        // without being descended into further.
        if (element.getType() == ElementType.Table) {
            children.forEach(e -> removeLinesFromTables(e));
        } else if (element.getType() == ElementType.LayoutGroup) {
            List<DrawableElement> withoutLines =
                    children.stream()
                            .filter(e -> e.getType() != ElementType.LineHorizontal && e.getType() != ElementType.LineVertical)
                            .collect(Collectors.toList());
            // The list returned by getChildren is cleared and refilled instead of being replaced.
            children.clear();
            children.addAll(withoutLines);
        }
    }

    /**
     * Runs the whole detection for one page of one document, where first selects document A or B.
     * Several exits return the input list with only lines inside existing structures removed. The
     * state carried from the previous page is cleared before any exit can happen.
     */
    @Override
    public List<DrawableElement> sortOrFilterPage(int pageNr, List<DrawableElement> pageElements, boolean first, List<CompareDiffGroup> diffGroups) {

        // Detect tables.

        // Preselection of horizontal lines.
        List<DrawableElement> horizontalLines = pageElements.stream()
                                                      .filter(e -> e.getType() == ElementType.LineHorizontal && e.getBounds().getWidth() > 20)
                                                      .collect(Collectors.toList());
        // Preselection of vertical lines.
        List<DrawableElement> verticalLines = pageElements.stream()
                                                    .filter(e -> e.getType() == ElementType.LineVertical && e.getBounds().getHeight() > 11)
                                                    .collect(Collectors.toList());
        // Horizontal lines over 20 wide and vertical lines over 11 high are joined by
        // LineCombineSorter regardless of style; the raw casts mean every returned element is used
        // as a LineShape from here on.
        List<LineShape> combinedHorizontalLines =
                (List)new LineCombineSorter().setIgnoreStyles(true).sortOrFilterPage(pageNr, horizontalLines, first, null);
        List<LineShape> combinedVerticalLines =
                (List)new LineCombineSorter().setIgnoreStyles(true).sortOrFilterPage(pageNr, verticalLines, first, null);

        // Registered before any early exit, so each processed page gets a highlight list, possibly
        // holding only existing tables.
        List<HighlightData.Highlight> highlightTableList = createHighlightList(pageNr, first);
        // handle already existing table elements
        for (DrawableElement element : pageElements) {
            // Tables that already exist in the input are outlined and their direct line children
            // removed, whether or not new tables are found below.
            if (element.getType() == ElementType.Table) {
                // outline all tables in highlight
                Rectangle rect = LocationUtils.getBounds(element);
                highlightTableList.add(new HighlightData.Highlight(rect.x, rect.y, rect.width, rect.height, "Table",
                                                                   HighlightData.Highlight.Appearance.FILLED_RECTANGLE, highlightColor));
                // remove all lines inside table
                List<DrawableElement> children = ((StructureElement)element).getChildren();
                // Half the child count is only an initial capacity.
                List<DrawableElement> elementsWithoutLines = new ArrayList<>(children.size() / 2);
                for (DrawableElement curLine : children) {
                    if (curLine.getType() != ElementType.LineHorizontal && curLine.getType() != ElementType.LineVertical) {
                        elementsWithoutLines.add(curLine);
                    }
                }
                children.clear();
                children.addAll(elementsWithoutLines);
            }
        }

        // Previous page's last table of this document, needed for header and continuation
        // handling.
        TableCandidate firstTable = tableCandidates.get(first);
        TableInformation firstTableInfo = tableInformations.get(first);
        // Cleared right away: the carry-over reaches only the next page and is restored at the end
        // only when this page again ends with a table, so any early exit breaks the chain.
        tableCandidates.set(first, null);
        tableInformations.set(first, null);
        // Horizontal and vertical lines sorted into page coordinate order.
        if (combinedHorizontalLines.size() >= 2 && combinedVerticalLines.size() >= 3) {

            // Reached only with at least two horizontal and three vertical combined lines. Both
            // lists must be in YX_COMPARATOR_PAGED order because elementsInBox binary-searches
            // them in findCandidates and hasFrameLines.
            Collections.sort(combinedHorizontalLines, ElementSorter.YX_COMPARATOR_PAGED);
            Collections.sort(combinedVerticalLines, ElementSorter.YX_COMPARATOR_PAGED);

            // Remove lines inside the tables again.
            pageElements.forEach(e -> removeLinesFromTables(e));

            // Candidates are the rectangles framed by the combined lines, found after lines were
            // stripped from layout groups.
            List<TableCandidate> tables = findCandidates(pageNr, combinedHorizontalLines, combinedVerticalLines);
            if (tables.isEmpty()) {
                return pageElements; // nothing, we are done
            }

            // Copy for the lambda below, since pageElements is reassigned to the result list
            // later.
            final List<DrawableElement> pageElementsFinal = pageElements;

            // setCandidateContents must run before initCellGrid, which reads the line lists it
            // fills; a candidate then needs at least two columns, that is three column stops, to
            // pass the next filter.
            tables.forEach(table -> setCandidateContents(table, pageNr, pageElementsFinal, combinedHorizontalLines, combinedVerticalLines));
            tables.forEach(table -> initCellGrid(table));
            // remove tables with one column
            tables = tables.stream().filter(table -> table.getColumnCount() >= 2).collect(Collectors.toList());

            if (tables.isEmpty()) {
                return pageElements; // nothing, we are done
            }
            // of overlapping candidates keep only the larger one
            removeOverlappingCandidates(tables);

            // remove candidates whose border is crossed by other elements
            removeCandidatesWithContent(pageNr, pageElements, tables);

            if (tables.isEmpty()) {
                return pageElements; // nothing, we are done
            }
            // Stacked one-row candidates are merged before buildCellGrid so that the added row
            // stops and lines become part of one grid.
            mergeStackedCandidates(tables, combinedHorizontalLines, pageElements, pageNr);
            if (BaselineTablePlugin.LOGGER.isDebug()) {
                BaselineTablePlugin.LOGGER.debug("TABLE: Found " + tables.size() + " tables on page " + pageNr + ", "
                        + (first ? "FIRST" : "SECOND"));
                for (int i = 0; i < tables.size(); i++) {
                    TableCandidate t = tables.get(i);
                    BaselineTablePlugin.LOGGER.debug("TABLE #" + i + ": Rows=" + t.getRowCount() + ", Cols=" + t.getColumnCount());
                }
            }

            // build the cell grid
            tables.forEach(table -> buildCellGrid(table, pageNr, first));
            // assign text elements to cells
            tables.forEach(table -> assignElements(table));

            // Create an index of tables by the first element contained in
            Map<DrawableElement, TableCandidate> tableByFirstElement =
                    tables.stream()
                          // filter out empty tables
                          .filter(table -> table.elements.size() > 0)
                          .collect(Collectors.toMap(TableCandidate::getReferenceElement, Function.identity()));
            // tableByFirstElement keys each non-empty table by its first element, where its
            // structure element is later inserted; Collectors.toMap throws IllegalStateException
            // if two tables share that element. This set holds every element claimed by a table
            // and keeps them out of the result.
            Set<DrawableElement> tableElements = new HashSet<>();
            tables.forEach(table -> tableElements.addAll(table.elements));

            // collect header bounds and the captions above the first and the last table
            if (isIgnoreRepeatingHeader()) {
                // Header rectangles of this page are stored per document and page number,
                // replacing any earlier entry for the same page.
                List<Rectangle2D> tableHeaders = new ArrayList<>();
                getHeaderBounds().get(first).put(pageNr, tableHeaders);

                // Starts from the previous page's last table so the first table on this page can
                // match it; each later table is compared with its predecessor on the page.
                TableCandidate lastTableCandidate = firstTable;
                for (int i = 0; i < tables.size(); i++) {
                    TableCandidate table = tables.get(i);

                    // Only tables whose header layout repeats the previous table's get header
                    // bounds. getRowHeight measures from the table top, so with row stops at 100,
                    // 120 and 140 on a table at y 100 and one header row the header rectangle is
                    // 20 high.
                    if (haveSameLayout(lastTableCandidate, table)) {
                        // set header bounds
                        double headerHeight = table.getRowHeight(table.getHeaderRowCount() - 1);
                        tableHeaders.add(new Rectangle2D.Double(table.bounds.getX(), table.bounds.getY(), table.bounds.getWidth(), headerHeight));
                    }
                    // Captions are collected only for the first and the last table: for the first
                    // everything above it on the page, for a later last table everything between
                    // the previous table and it, with x up to 10000; middle tables keep null
                    // captions. Membership is decided by each element's top-left point.
                    if (i == 0) {
                        // this is first table on this page, we may scan the top caption
                        table.captionElements = elementsInBox(0, 0, 10000, table.bounds.getMinY() - 1, pageElements, pageNr);
                        // countMatchingPrefix walks captions from their end, the part directly
                        // above the table, so the order matters.
                        Collections.sort(table.captionElements, ElementSorter.YX_COMPARATOR_PAGED);
                    } else if (i == tables.size() - 1) {
                        table.captionElements =
                                elementsInBox(0, tables.get(i - 1).bounds.getMaxY() + 1, 10000, table.bounds.getMinY() - 1, pageElements, pageNr);
                        Collections.sort(table.captionElements, ElementSorter.YX_COMPARATOR_PAGED);
                    }
                    lastTableCandidate = table;
                }
            }

            // handle the first table that may continue a table of the previous page
            if (isIgnoreRepeatingHeader() && tables.size() > 0 && firstTable != null) {
                // Only the first table on this page can continue the previous page's last table.
                TableCandidate table = tables.get(0);

                // This flag may still be cleared by the caption ratio check below.
                boolean haveSameLayout = haveSameLayout(firstTable, table);
                PageData pageData = new PageData(pageNr);
                // Stays 0 unless the header rows are removed; it is the first row kept in the
                // table.
                int startRow = 0;
                // Captions are compared when the header layout or at least the column layout
                // matches, so a caption can be removed for matching columns alone, while header
                // rows are removed only when the layout still holds after the caption check.
                if (haveSameLayout || haveSameColumns(firstTable, table)) {
                    // compare the captions
                    int length =
                            countMatchingPrefix(firstTable.captionElements, table.captionElements, headerDiffRatio);
                    // length counts the trailing caption elements of this page matched against the
                    // previous caption; zero leaves haveSameLayout as computed.
                    if (length > 0) {
                        // check the caption difference ratio
                        double diffRatio = 1 - (double)length / table.captionElements.size();
                        if (diffRatio > headerDiffRatio) {
                            haveSameLayout = false;
                        } else {
                            // Otherwise the matched trailing elements, the ones directly above the
                            // table, go into the page data and into tableElements, so they are
                            // dropped from the output and highlighted in pink.
                            List<DrawableElement> captionElements = table.captionElements;
                            captionElements = captionElements.subList(captionElements.size() - length, captionElements.size());
                            pageData.getElements().addAll(captionElements);
                            tableElements.addAll(captionElements);
                            Rectangle captionRect = LocationUtils.getJoinedBounds(captionElements).getBounds();
                            highlightTableList
                                    .add(new HighlightData.Highlight(captionRect.x, captionRect.y, captionRect.width, captionRect.height, "Caption",
                                                                     HighlightData.Highlight.Appearance.FILLED_RECTANGLE, Color.PINK));
                        }
                    }
                }
                if (haveSameLayout) {
                    // Makes collectCellElements skip the header rows, so they vanish from the
                    // table structure element.
                    table.headerRemoved = true;
                    Rectangle bounds = LocationUtils.getBounds(table.bounds);
                    int headerRowCount = table.getHeaderRowCount();
                    startRow = headerRowCount;
                    // Header elements are recorded in the page data that getTables exposes.
                    for (int i = 0; i < headerRowCount; i++) {
                        for (GridCell c : table.cells[i]) {
                            pageData.getElements().addAll(c.elements);
                        }
                    }
                    // The highlight covers all header rows, measured from the table top.
                    double height = table.getRowHeight(headerRowCount - 1);
                    highlightTableList.add(new HighlightData.Highlight(bounds.x, bounds.y, bounds.width, (int)height, "Removed Header",
                                                                       HighlightData.Highlight.Appearance.FILLED_RECTANGLE, Color.RED));
                }

                // set first and last element and add the page data
                if (pageData.getElements().size() > 0) {
                    // Page data is stored only when something was removed and at least one row
                    // remains below the header. The first element is the first content of a cell
                    // owned by the first kept row, the last element the last content of the
                    // rightmost cell owned by the last row.
                    if (startRow < table.cells.length) {
                        // first cell in the row
                        GridCell[] ownerCells = table.cells[startRow];
                        // get first cell of beginning of first row
                        for (int i = 0; i < ownerCells.length; i++) {
                            // Slots covered by a cell spanning down from an earlier row are
                            // skipped, as their elements belong to that row.
                            if (ownerCells[i].elements.size() > 0 && ownerCells[i].row == startRow) {
                                pageData.setFirstElement(ownerCells[i].elements.get(0));
                                break;
                            }
                        }
                        // find last element
                        GridCell[] lastOwnerCells = table.cells[table.cells.length - 1];
                        for (int i = lastOwnerCells.length - 1; i >= 0; i--) {
                            List<DrawableElement> stackElements = lastOwnerCells[i].elements;
                            if (stackElements.size() > 0 && lastOwnerCells[i].row == table.cells.length - 1) {
                                pageData.setLastElement(stackElements.get(stackElements.size() - 1));
                                break;
                            }
                        }
                        // The list is reachable through getTables, so additions are synchronized
                        // on it.
                        List<PageData> tableList = getTables().get(first);
                        synchronized (tableList) {
                            tableList.add(pageData);
                        }
                    }
                }
            }

            // build the resulting element list
            TableCandidate lastTable = null;
            // The result gets every element not claimed by a table, and each table's markers and
            // structure element are inserted where its first element stood.
            TableInformation lastTableInfo = null;
            List<DrawableElement> elementsWithLines = new ArrayList<>(pageElements.size() / 2);
            for (DrawableElement element : pageElements) {
                if (!tableElements.contains(element)) {
                    // Existing Table elements that remain get their line children removed before
                    // being kept.
                    if (element.getType() == ElementType.Table) {
                        List<DrawableElement> children = ((StructureElement)element).getChildren();
                        List<DrawableElement> elementsWithoutLines =
                                children.stream().filter(e -> e.getType() != ElementType.LineHorizontal && e.getType() != ElementType.LineVertical)
                                        .collect(Collectors.toList());
                        children.clear();
                        children.addAll(elementsWithoutLines);
                    }
                    elementsWithLines.add(element);
                }

                // at this location a table was detected, we may add markers
                TableCandidate table = tableByFirstElement.get(element);
                // A table starts at this element; the lookup runs even though the element itself
                // was left out above.
                if (table != null) {
                    List<DrawableElement> tableCellElements = table.collectCellElements();
                    // A table without cell content is still emitted when it has at least two rows
                    // and two columns (three stops each); otherwise its original elements, lines
                    // included, go back into the result at this place.
                    if (tableCellElements.size() > 0 || (table.rows.stops.size() > 2 && table.columns.stops.size() > 2)) {
                        // Cell elements pass through the inner filter while the information is
                        // built.
                        TableInformation tableInfo = buildTableInformation(table, pageNr);

                        boolean tableReused = false;
                        // Only the first emitted table on this page may continue the previous
                        // page's table; firstTableInfo is cleared after that single attempt,
                        // whatever the result.
                        if (firstTableInfo != null) {
                            if (isSameTable(firstTableInfo, tableInfo)) {
                                // appendRows reports whether the rows were added; if so, the
                                // earlier end marker is invalidated and this page's structure
                                // element and end marker use the continued TableInformation,
                                // without a new start marker.
                                tableReused = firstTableInfo.appendRows(tableInfo.getRows(), tableSettings, isIgnoreRepeatingHeader());
                                if (tableReused) {
                                    // the continued table gets a new end marker
                                    firstTableInfo.getEndMarker().invalidate();
                                    tableInfo = firstTableInfo;
                                }
                            }
                            firstTableInfo = null;
                        }
                        if (!tableReused) {
                            // A start marker is added only for a new table; a continued table
                            // keeps the one from its first page.
                            elementsWithLines.add(tableInfo.createMarker(true, pageNr)); // add start marker before
                        }
                        // wrap table content in table element.
                        elementsWithLines
                                .add(new StructureElement(ElementType.Table, tableInfo.getPageBounds(pageNr), tableCellElements, pageNr,
                                                          table.elements.get(0).getElementID().getDescendant()));
                        // The structure element above uses page bounds from the TableInformation
                        // and an ID descended from the table's first element; the end marker
                        // follows it.
                        elementsWithLines.add(tableInfo.createMarker(false, pageNr)); // add end marker after

                        // Tracks the last emitted table in page order for the carry-over.
                        lastTable = table;
                        lastTableInfo = tableInfo;
                    } else {
                        // keep the elements of a table without content and inner lines
                        elementsWithLines.addAll(table.elements);
                    }
                }
            }
            pageElements = elementsWithLines;

            if (tables.size() > 0) {
                // highlight tables
                for (TableCandidate table : tables) {
                    // Detected tables are outlined in the same color as existing ones.
                    Rectangle rect = LocationUtils.getBounds(table.bounds);
                    highlightTableList.add(new HighlightData.Highlight(rect.x, rect.y, rect.width, rect.height, "Table",
                                                                       HighlightData.Highlight.Appearance.FILLED_RECTANGLE, highlightColor));
                }

                // remember the last table for the next page if it ends the page
                DrawableElement next = pageElements.get(pageElements.size() - 1);
                // Carry-over is kept only when the last output element is a Table or
                // InternalMarkup element, taken as the page ending in a table; otherwise the chain
                // to the next page ends here.
                if (next.getType() == ElementType.Table || next.getType() == ElementType.InternalMarkup) {
                    tableCandidates.set(first, lastTable);
                    tableInformations.set(first, lastTableInfo);
                }
            }
        }
        return pageElements;
    }

    /**
     * Treats a table as continuing another when the column counts match, both have rows, their
     * first rows have the same cell count and each of those column widths differs by at most 1.1,
     * for example 50.0 against 51.0 but not 51.2. Tables without rows never match.
     */
    private boolean isSameTable(TableInformation firstTableInfo, TableInformation tableInfo) {
        if (firstTableInfo.getColumnCount() != tableInfo.getColumnCount()) {
            return false;
        }
        // check the column width
        if (firstTableInfo.getRowCount() != 0 && tableInfo.getRowCount() != 0) {
            TableInformation.Row firstRow = firstTableInfo.getRows().get(0);
            TableInformation.Row startRow = tableInfo.getRows().get(0);
            if (firstRow.getCellCount() != startRow.getCellCount()) {
                return false;
            }

            double width1, width2;
            for (int i = 0; i < firstRow.getCellCount(); i++) {
                width1 = firstTableInfo.getColumnWidth(i);
                width2 = tableInfo.getColumnWidth(i);
                if (Math.abs(width1 - width2) > 1.1) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Converts the grid into TableInformation rows of equal length; only the owner slot of each
     * cell gets a Cell, so a cell spanning columns 1 and 2 of row 0 fills slot 1 and leaves slot 2
     * null.
     */
    private TableInformation buildTableInformation(TableCandidate table, int pageNr) {
        List<TableInformation.Cell[]> cells = new ArrayList<>();
        for (int i = 0; i < table.cells.length; i++) {
            GridCell[] fromCells = table.cells[i];
            TableInformation.Cell[] rowCells = new TableInformation.Cell[fromCells.length];
            for (int x = 0; x < fromCells.length; x++) {
                GridCell fromCell = fromCells[x];
                if (fromCell.column == x && fromCell.row == i) {
                    List<DrawableElement> elements;
                    // The inner filter is always called as document A with no diff groups, and its
                    // result replaces the cell's element list for the information only.
                    if (innerFilter != null) {
                        // apply the inner filter to the cell elements
                        elements = innerFilter.sortOrFilterPage(pageNr, fromCell.elements, true, null);
                    } else {
                        elements = fromCell.elements;
                    }
                    rowCells[x] =
                            new TableInformation.Cell(i, x, pageNr, fromCell.cellBounds, elements);
                }
            }
            cells.add(rowCells);
        }
        return new TableInformation(pageNr, cells);
    }

    /**
     * Merges one-row tables with the same columns that are stacked below each other.
     */
    private void mergeStackedCandidates(List<TableCandidate> tables, List<LineShape> horizontalLines, List<DrawableElement> pageElements, int pageNr) {
        // Works on candidates with exactly one row, in list order. Each unjoined one grows
        // downward: a further one-row candidate with the same left and right edges whose top lies
        // about one row height below the current bottom is merged when elements exist between them
        // and none crosses a column stop, and the search then repeats from the new bottom. Failing
        // that, a table-wide horizontal line near the expected position may close one more row,
        // after which growth stops. Merged candidates are removed from tables at the end.
        List<TableCandidate> oneLineTables = tables.stream().filter(c -> c.getRowCount() == 1).collect(Collectors.toList());
        double epsilon = 1.1;
        Set<TableCandidate> joined = new HashSet<>();
        for (TableCandidate table : oneLineTables) {
            if (joined.contains(table)) {
                continue;
            }
            // With a table at y 100 and 20 high, maxY is 120 and the next expected top 140; a
            // candidate starting at 140 qualifies, and the elements between about 121.1 and 138.9
            // form the row in between.
            double height = table.bounds.getHeight(); // use one row height for the following candidate
            double heightTol = height + epsilon;
            double width = table.bounds.getWidth();
            double maxY = table.bounds.getMaxY(); // bottom of the merged table
            do {
                double expectedTop = maxY + height;
                Optional<TableCandidate> olt = Optional.empty();

                // search in the other one-line tables for this one
                for (TableCandidate other : oneLineTables) {
                    if (other == table || joined.contains(other) || other.getRowCount() != 1) {
                        continue;
                    }
                    // spans the whole table width
                    if (!approxEqual(table.bounds.getMinX(), other.bounds.getMinX()) || !approxEqual(table.bounds.getMaxX(),
                                                                                                     other.bounds.getMaxX())) {
                        continue;
                    }
                    // is same height
                    if (Math.abs(other.bounds.getHeight() - height) > heightTol) {
                        continue;
                    }
                    // is on right position after table
                    if (other.bounds.getY() < expectedTop - epsilon) {
                        continue;
                    }
                    // Stops the scan once a candidate starts too far below, which relies on the
                    // candidates being ordered top to bottom.
                    if (other.bounds.getY() > expectedTop + heightTol) {
                        break;
                    }
                    if (haveSameColumns(table, other)) {
                        olt = Optional.of(other);
                    }
                    // The first candidate in the right vertical range ends the scan, whether or
                    // not its columns match.
                    break;
                }
                if (olt.isPresent()) {
                    // elements in between must not cross the column stops
                    Rectangle2D otherBounds = olt.get().bounds;
                    List<DrawableElement> div = elementsInBox(table.bounds.getMinX() + epsilon, maxY + epsilon, table.bounds.getMaxX() - epsilon,
                                                              otherBounds.getY() - epsilon, pageElements, pageNr);
                    if (noLinesCrossing(table, div)) {
                        TableCandidate other = olt.get();
                        table.elements.addAll(div);
                        table.elements.addAll(other.elements);
                        table.horizontalLines.addAll(other.horizontalLines);
                        // Row stops of the joined table are appended without addStop; they lie
                        // below the existing ones, so the gap between the two tables becomes a row
                        // of its own.
                        table.rows.stops.addAll(other.rows.stops);
                        maxY = other.bounds.getMaxY();
                        joined.add(other);
                        table.setBounds(new Rectangle2D.Double(table.bounds.getX(), table.bounds.getY(), table.bounds.getWidth(), maxY - table.bounds.getMinY()));
                        // continue in a do-while re-evaluates the always-true condition, so the
                        // search repeats from the new bottom.
                        continue;
                    }
                }

                // otherwise look for a horizontal line of the table width that closes the continued table
                Optional<LineShape> lineAt = horizontalLines.stream().filter(l -> isLineAt(l.getBounds(), expectedTop, width, heightTol)).findFirst();
                // A combined horizontal line as wide as the table (within 1.1) whose y lies
                // between expectedTop minus 1.1 and expectedTop plus heightTol can close one extra
                // row; its y becomes a row stop weighted by the table width.
                if (lineAt.isPresent()) {
                    Rectangle2D lineBounds = lineAt.get().getBounds();
                    List<DrawableElement> div = elementsInBox(table.bounds.getMinX() + epsilon, maxY + epsilon, table.bounds.getMaxX() - epsilon,
                                                              lineBounds.getY() - epsilon, pageElements, pageNr);
                    if (noLinesCrossing(table, div)) {
                        table.elements.addAll(div);
                        table.horizontalLines.add(lineAt.get());
                        table.rows.addStop(lineAt.get().getY(), width);
                        double lineHeight = lineAt.get().getY();
                        table.setBounds(new Rectangle2D.Double(table.bounds.getX(), table.bounds.getY(), table.bounds.getWidth(),
                                                               lineHeight - table.bounds.getMinY()));
                    }
                    // Whether or not the line was usable, growth of this table ends here.
                    break;
                }
                break;
            } while (true);
        }
        tables.removeAll(joined);
    }

    /**
     * Returns false for an empty area, so a merge needs content between the rows. An element
     * crosses a column stop when the stop lies strictly inside its x range: with a stop at 200, an
     * element from 190 to 210 crosses, one from 180 to 200 does not.
     */
    private boolean noLinesCrossing(TableCandidate table, List<DrawableElement> div) {
        if (div.isEmpty()) {
            return false;
        }
        // check that no element crosses a column stop
        for (DrawableElement e2 : div) {
            Rectangle2D b2 = e2.getBounds();
            for (GridStop stop : table.columns.stops) {
                if (b2.getMinX() < stop.position && b2.getMaxX() > stop.position) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Both y limits are exclusive, and the width must match the table width within 1.1.
     */
    private boolean isLineAt(Rectangle2D lineBounds, double pos, double width, double heightTol) {
        return Math.abs(lineBounds.getWidth() - width) < 1.1 && lineBounds.getY() > pos - 1.1 && lineBounds.getY() < pos + heightTol;
    }

    /**
     * Compares the suffices of both lists.
     *
     * @param captionA            first list
     * @param captionB            second list
     * @param allowedRatioDiffMax allowed difference value 0-1
     * @return number of matched elements at the end of the second list
     */
    private int countMatchingPrefix(List<DrawableElement> captionA, List<DrawableElement> captionB, double allowedRatioDiffMax) {
        // Walks both lists from their ends. Equal elements advance both positions; on a mismatch
        // each current element is looked up further back in the other list and the smaller jump is
        // taken, the skipped elements counting as differences. After each match lastMatch records
        // how far list B is covered if the difference ratio so far is within the limit. Example: A
        // = [a, b, c], B = [a, X, b, c] match c and b (lastMatch 2), then X is skipped and a
        // matches with ratio 1/4 = 0.25, giving 4 if the limit is at least 0.25, else 2.
        int posA = 0;
        int posB = 0;
        int countDiff = 0, countEqual = 0;
        int lastMatch = 0;
        while (posA < captionA.size() && posB < captionB.size()) {
            DrawableElement elementA = captionA.get(captionA.size() - 1 - posA);
            DrawableElement elementB = captionB.get(captionB.size() - 1 - posB);
            if (elementComparator.isEqual(elementA, elementB)) {
                posA++;
                posB++;
                countEqual++;
                double diffRatio = (double)countDiff / (countEqual + countDiff);
                if (diffRatio <= allowedRatioDiffMax) { // sufficient prefix
                    lastMatch = posB;
                }
                continue;
            }
            // search ahead
            int newPosA = findMatchingIndex(elementB, captionA, posA + 1);
            int newPosB = findMatchingIndex(elementA, captionB, posB + 1);
            // Neither element occurs further back in the other list, so the last sufficient match
            // is returned.
            if (newPosA == Integer.MAX_VALUE && newPosB == Integer.MAX_VALUE) {
                break; // return last sufficient match
            }
            // choose minimal delta
            if (newPosA - posA < newPosB - posB) {
                // Integer.MAX_VALUE for a missing index makes the other list's jump the smaller
                // one; the subtraction cannot overflow because positions are non-negative.
                countDiff += newPosA - posA;
                posA = newPosA;
            } else {
                countDiff += newPosB - posB;
                posB = newPosB;
            }
            // have a match
            countEqual++;
            // The element found by the look-ahead is the match counted here.
            posA++;
            posB++;
            double diffRatio = (double)countDiff / (countEqual + countDiff);
            if (diffRatio <= allowedRatioDiffMax) { // sufficient prefix
                lastMatch = posB;
            }
        }
        return lastMatch;
    }

    /**
     * Index counts from the end of the list, like the positions in countMatchingPrefix;
     * Integer.MAX_VALUE means no match at or after start.
     */
    private int findMatchingIndex(DrawableElement elementB, List<DrawableElement> caption, int start) {
        for (int i = start; i < caption.size(); i++) {
            DrawableElement element = caption.get(caption.size() - 1 - i);
            if (elementComparator.isEqual(elementB, element)) {
                return i;
            }
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Column layouts match when the stop counts are equal, the widths are approximately equal and
     * every stop has the same offset from its table's left edge: stops 50, 150, 250 on a table at
     * x 50 match 60, 160, 260 on one at x 60.
     */
    private boolean haveSameColumns(TableCandidate a, TableCandidate b) {
        List<GridStop> crossStopsA = a.columns.stops;
        List<GridStop> crossStopsB = b.columns.stops;
        if (crossStopsA.size() != crossStopsB.size()) {
            return false;
        }
        if (!approxEqual(a.bounds.getWidth(), b.bounds.getWidth())) {
            return false;
        }
        double diffX = b.bounds.getMinX() - a.bounds.getMinX();
        for (int i = 0; i < crossStopsA.size(); i++) {
            GridStop stopA = crossStopsA.get(i);
            GridStop stopB = crossStopsB.get(i);
            if (!approxEqual(stopA.position, stopB.position - diffX)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Header layouts match when both tables have the same header row count, the heights down to
     * each header row differ by at most 1.1, and each header row has the same number of owner
     * cells whose left and right edges sit at the same offsets (within 1.1) from the table's left
     * edge and whose non-structural, non-annotation contents are pairwise equal under
     * elementComparator. A missing previous table never matches.
     */
    private boolean haveSameLayout(TableCandidate previousTable, TableCandidate currentTable) {
        if (previousTable == null) {
            return false;
        }
        int headerRowCount = previousTable.getHeaderRowCount();
        if (headerRowCount != currentTable.getHeaderRowCount()) {
            return false;
        }
        // getRowHeight is measured from the table top, so this compares the cumulative heights
        // down to each header row.
        for (int i = 0; i < headerRowCount; i++) {
            if (Math.abs(previousTable.getRowHeight(i) - currentTable.getRowHeight(i)) > 1.1) {
                return false;
            }
        }
        for (int row = 0; row < headerRowCount; row++) {
            List<GridCell> curCells = getRowCells(previousTable, row);
            List<GridCell> lastCells = getRowCells(currentTable, row);
            if (curCells.size() != lastCells.size()) {
                return false;
            } else {
                for (int i = 0; i < curCells.size(); i++) {
                    GridCell curCell = curCells.get(i);
                    GridCell lastCell = lastCells.get(i);

                    // check the same shift to borders
                    double curToLastA = curCell.getBounds().getX() - previousTable.bounds.getX();
                    double curToLastB = lastCell.getBounds().getX() - currentTable.bounds.getX();
                    if (Math.abs(curToLastA - curToLastB) > 1.1) {
                        return false;
                    }
                    curToLastA = curCell.getBounds().getMaxX() - previousTable.bounds.getX();
                    curToLastB = lastCell.getBounds().getMaxX() - currentTable.bounds.getX();
                    if (Math.abs(curToLastA - curToLastB) > 1.1) {
                        return false;
                    }
                    // and the same number of non-structural elements
                    long firstNonstructuralElementCountA = countNonStructural(curCell.elements);
                    long firstNonStructuralCountB = countNonStructural(lastCell.elements);
                    if (firstNonstructuralElementCountA != firstNonStructuralCountB) {
                        return false;
                    }

                    // then compare these elements
                    List<DrawableElement> noStructCellsA = filterNonStructural(curCell.elements);
                    List<DrawableElement> noStructCellsB = filterNonStructural(lastCell.elements);
                    for (int el = 0; el < noStructCellsA.size(); el++) {
                        DrawableElement curElement = noStructCellsA.get(el);
                        DrawableElement lastElement = noStructCellsB.get(el);
                        if (!elementComparator.isEqual(curElement, lastElement)) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Annotations are excluded along with structural elements, the same predicate
     * removeCandidatesWithContent uses to skip elements.
     */
    private long countNonStructural(List<DrawableElement> elements) {
        return elements.stream().filter(e -> !e.getType().isStructuralType() && e.getType() != ElementType.Annotation).count();
    }

    /**
     * Returns the input list itself when nothing would be filtered out, otherwise a new list.
     */
    private List<DrawableElement> filterNonStructural(List<DrawableElement> elements) {
        if ((int)countNonStructural(elements) == elements.size()) {
            return elements;
        }
        return elements.stream().filter(e -> !e.getType().isStructuralType() && e.getType() != ElementType.Annotation).collect(Collectors.toList());
    }

    /**
     * Get the cells of a row whose owner cell starts in this row and column.
     *
     * @param rowNumber number of the row
     * @return Cells
     */
    private List<GridCell> getRowCells(TableCandidate table, int rowNumber) {
        // getCell clamps indices, and a slot whose cell has a different row or column belongs to a
        // cell spanning in from the left or from above.
        int columnsCount = table.getColumnCount();
        List<GridCell> rowCells = new ArrayList<>(columnsCount);
        for (int column = 0; column < columnsCount; column++) {
            GridCell cell = table.getCell(rowNumber, column);
            if (cell.column == column && cell.row == rowNumber) { // is this the owner cell?
                rowCells.add(cell);
            } // else cell was merged before
        }
        return rowCells;
    }

    /**
     * Any earlier list for the same page and document is replaced; the returned list is the stored
     * one, so later additions by the caller show up in the highlight data.
     */
    protected List<HighlightData.Highlight> createHighlightList(int currentPage, boolean docA) {
        ArrayList<HighlightData.Highlight> lines = new ArrayList<>();
        if (docA) {
            highlightData.getFirst().put(currentPage, lines);
        } else {
            highlightData.getSecond().put(currentPage, lines);
        }
        return lines;

    }

    /**
     * Assign elements inside grid stops to a cell.
     */
    protected void assignElements(TableCandidate table) {
        // Requires buildCellGrid to have allocated the cells. Lines lying on a stop are left out
        // so table rules do not end up in cells: horizontal lines on a row stop, vertical lines on
        // a column stop, and generic lines thinner than 2.2 on either.
        for (DrawableElement element : table.elements) {
            if ((element.getType() == ElementType.LineHorizontal && table.rows.hasStop(element.getY())) ||
                    (element.getType() == ElementType.LineVertical && table.columns.hasStop(element.getX())) ||
                    (element.getType() == ElementType.Line && (element.getBounds().getWidth() < 2.2 || element.getBounds().getHeight()
                            < 2.2) && (
                            table.rows.hasStop(element.getY()) || table.columns.hasStop(element.getX())
                    ))) {
                continue; // skip lines
            }

            // Every other element goes to the cell under the center of its normalized bounds. With
            // column stops 100, 200, 300 a center x of 250 gives column 1, exactly 200 gives
            // column 0, and anything left of 100 or right of 300 lands in the first or last column
            // because findInsertIndex floors at 0 and getCell clamps.
            Rectangle2D b2 = LocationUtils.getNormedBounds(element);
            double pos = b2.getCenterX();
            int index = table.columns.findInsertIndex(pos);

            pos = b2.getCenterY();
            int row = table.rows.findInsertIndex(pos);
            GridCell cell = table.getCell(row, index);
            cell.elements.add(element);
        }
    }

    private void buildCellGrid(TableCandidate table, int pageNr, boolean docA) {

        // grid holds one flag pair per cell between neighboring stops: the Pair slot true marks a
        // vertical border on the cell's right side, the slot false a horizontal border along its
        // bottom.
        int rowCount = table.rows.stops.size();
        int columnCount = table.columns.stops.size();
        List<List<Pair<Boolean>>> grid = new ArrayList<>();
        for (int y = 1; y < rowCount; y++) {
            List<Pair<Boolean>> row = new ArrayList<>();
            for (int x = 1; x < columnCount; x++) {
                row.add(new Pair<>(false, false));
            }
            grid.add(row);
        }

        double cellBorderEpsilon = table.columns.tolerance;
        double rowBorderEpsilon = table.rows.tolerance;

        // Insert lines into the table grid.
        for (DrawableElement element : table.horizontalLines) {
            Rectangle2D b1 = element.getBounds();
            // Ignore short lines.
            if (b1.getWidth() < 8) {
                continue;
            }
            LineShape line = (LineShape)element;
            // A line on row stop k marks the bottom of row k - 1; a line on the top stop gives -1
            // and is skipped, as the merge below only reads right and bottom borders. Its ends are
            // matched to column stops with the grid tolerance, widened to twice the stroke width
            // for thick lines.
            int row = table.rows.indexOfStop(b1.getY()) - 1;
            double tolerance = cellBorderEpsilon;
            BasicStroke stroke = line.getStroke();
            if (stroke != null) {
                tolerance = Math.max(tolerance, stroke.getLineWidth() * 2);
            }
            int firstCell = table.columns.findStopNear(b1.getX(), tolerance);
            int lastCell = table.columns.findStopNear(b1.getMaxX(), tolerance);
            if (row < 0 || firstCell < 0 || lastCell < 0 || row == grid.size()) {
                continue;
            }
            List<Pair<Boolean>> gridRow = grid.get(row);
            // Example: with column stops 100, 200, 300 and a line from 100 to 200 on row stop 2,
            // only the cell at row 1, column 0 gets a bottom border.
            for (int cell = firstCell; cell < lastCell; cell++) {
                Pair<Boolean> cellBorders = gridRow.get(cell);
                cellBorders.set(false, true); // horizontalBorder
            }
        }
        for (DrawableElement element : table.verticalLines) {
            Rectangle2D b1 = element.getBounds();
            if (b1.getHeight() < 8) {
                continue;
            }
            LineShape line = (LineShape)element;
            double tolerance = rowBorderEpsilon;
            BasicStroke stroke = line.getStroke();
            if (stroke != null) {
                tolerance = Math.max(tolerance, stroke.getLineWidth() * 2);
            }
            int firstCell = table.rows.findStopNear(b1.getY(), tolerance);
            int lastCell = table.rows.findStopNear(b1.getMaxY(), tolerance);
            // A vertical line on column stop k marks the right side of column k - 1 in every row
            // between its end stops; a line on the leftmost stop is skipped.
            int column = table.columns.indexOfStop(b1.getX()) - 1;
            if (firstCell < 0 || column < 0 || lastCell < 0 || column == grid.get(0).size()) {
                continue;
            }
            for (int y = firstCell; y < lastCell; y++) {
                grid.get(y).get(column).set(true, true);
            }
        }

        // find cells from combine child borders
        rowCount--;
        // Stop counts become cell counts here.
        columnCount--;
        table.allocateCells(rowCount, columnCount);
        for (int y = 0; y < rowCount; y++) {
            List<Pair<Boolean>> row = grid.get(y);
            for (int x = 0; x < columnCount; x++) {
                // Slots already covered by an earlier merged cell are skipped.
                if (table.getCell(y, x) == null) {
                    Pair<Boolean> bordersA = row.get(x);
                    if (bordersA.get(true) && bordersA.get(false)) { // cell completed
                        table.createCell(y, x, 1, 1);
                    } else { // search for a defined borders at the grid and merge
                        // Without both borders the cell spans right until a cell with a right
                        // border and down until a cell in this column with a bottom border, each
                        // limited by the grid. If cell 0 lacks a right border and cell 1 has one,
                        // mergeX ends at 2 and the cell covers both columns.
                        int mergeX = 1;
                        int mergeY = 1;
                        Pair<Boolean> bordersB = bordersA;
                        while (!bordersB.get(true) && mergeX + x < columnCount) {
                            bordersB = row.get(x + mergeX);
                            mergeX++;
                        }
                        bordersB = bordersA;
                        while (!bordersB.get(false) && mergeY + y < rowCount) {
                            bordersB = grid.get(y + mergeY).get(x);
                            mergeY++;
                        }
                        table.createCell(y, x, mergeY, mergeX);
                    }
                }
            }
        }
    }

    /**
     * Initializes (grid) stops from outer lines of table scope.
     */
    private void initCellGrid(TableCandidate table) {
        // The outer edges become the first stops, weighted by the table's width or height, so that
        // lines snapping to them can add the inner stops; only lines longer than 8 are considered.
        table.rows.addStop(table.bounds.getY(), table.bounds.getWidth());
        table.rows.addStop(table.bounds.getMaxY(), table.bounds.getWidth());
        table.columns.addStop(table.bounds.getX(), table.bounds.getHeight());
        table.columns.addStop(table.bounds.getMaxX(), table.bounds.getHeight());

        addSnapLines(table, table.horizontalLines.stream().filter(e -> e.getBounds().getWidth() > 8).collect(Collectors.toList()),
                     table.verticalLines.stream().filter(e -> e.getBounds().getHeight() > 8).collect(Collectors.toList()));
    }

    /**
     * Adds grid stops for lines whose ends lie on existing stops. Repeats while new vertical stops are added.
     */
    private void addSnapLines(TableCandidate table, List<DrawableElement> horizontalLines, List<DrawableElement> verticalLines) {

        // if most lines on the grid have a stroke, lines without stroke are ignored
        boolean lookAtShapes;
        {
            // Counts the lines that already meet the grid; when more than 80 percent of them have
            // a stroke paint, fill-only shapes are ignored below. With 10 such lines, 9 stroked
            // ones switch this on and 8 do not.
            List<DrawableElement> lines = horizontalLines.stream().filter(l -> table.overlapsGrid(normalizeRect(l.getBounds())))
                                                         .collect(Collectors.toList());
            verticalLines.stream().filter(l -> table.overlapsGrid(normalizeRect(l.getBounds()))).forEach(line -> lines.add(line));
            long shapeCount = lines.stream().filter(l -> l.getStrokePaint() != null).count();
            lookAtShapes = shapeCount > lines.size() * 0.8;
        }

        // repeat while vertical stops are added
        boolean additional;
        // Each pass turns lines whose ends meet existing stops into new stops: a zero-height line
        // with both x ends on column stops adds a row stop, any other line with both y ends on row
        // stops adds a column stop. Lines not meeting the grid yet are retried next pass; used and
        // ignored lines are dropped. Only new column stops trigger another pass, and each such
        // pass removes at least one vertical line, so the loop ends.
        do {
            List<DrawableElement> noMoreHorizontalLines = new ArrayList<>(horizontalLines.size());
            List<DrawableElement> noMoreVerticalLines = new ArrayList<>(verticalLines.size());
            additional = false;
            for (DrawableElement lineBase : horizontalLines) {
                if (lookAtShapes && lineBase.getStrokePaint() == null) { // do not look at fill-only shapes
                    continue;
                }
                Rectangle2D b2 = normalizeRect(lineBase.getBounds());
                if (table.overlapsGrid(b2)) {
                    // The stop is weighted by the line's width, so longer lines pull a merged stop
                    // position further.
                    table.rows.addStop(b2.getY(), b2.getWidth());
                } else {
                    noMoreHorizontalLines.add(lineBase);
                }
            }
            for (DrawableElement lineBase : verticalLines) {
                if (lookAtShapes && lineBase.getStrokePaint() == null) { // do not look at fill-only shapes
                    continue;
                }
                Rectangle2D b2 = normalizeRect(lineBase.getBounds());
                if (table.overlapsGrid(b2)) {
                    table.columns.addStop(b2.getX(), b2.getHeight());
                    additional = true;
                } else {
                    noMoreVerticalLines.add(lineBase);
                }
            }
            horizontalLines = noMoreHorizontalLines;
            verticalLines = noMoreVerticalLines;
        } while (additional);
    }

    /**
     * Collects the elements and lines inside the expanded bounds of the candidate.
     */
    private void setCandidateContents(TableCandidate staticTable, int pageNr, List<DrawableElement> pageElements,
                                      List<LineShape> combinedHorizontalLines, List<LineShape> combinedVerticalLines) {
        // The search box is the expanded bounds grown by another 0.55, 2.2 beyond the frame on
        // each side. elements takes every page element whose top-left point lies in it, lines
        // included; only lines longer than 8 and fully inside go into the line lists.
        double tx = staticTable.expandedBounds.getX() - 0.55;
        double ty = staticTable.expandedBounds.getY() - 0.55;
        double tx2 = staticTable.expandedBounds.getMaxX() + 0.55;
        double ty2 = staticTable.expandedBounds.getMaxY() + 0.55;
        Rectangle2D.Double normedExp = new Rectangle2D.Double(tx, ty, tx2 - tx, ty2 - ty);
        staticTable.elements = elementsInBox(tx, ty, tx2, ty2, pageElements, pageNr);
        // lines inside the expanded bounds
        staticTable.horizontalLines = combinedHorizontalLines.stream()
                                                             .filter(l -> l.getBounds().getWidth() > 8 && contains2(normedExp, l.getBounds()))
                                                             .collect(Collectors.toList());
        staticTable.verticalLines = combinedVerticalLines.stream()
                                                         .filter(l -> l.getBounds().getHeight() > 8 && contains2(normedExp, l.getBounds()))
                                                         .collect(Collectors.toList());
    }

    /**
     * Removes candidates whose border is crossed by a non-structural element.
     */
    private void removeCandidatesWithContent(int pageNr, List<DrawableElement> pageElements, List<TableCandidate> tables) {
        Iterator<TableCandidate> tableI = tables.iterator();
        while (tableI.hasNext()) {
            // The box runs from the page origin so that elements starting above or left of the
            // table, which may reach into it, are checked too. Any non-structural, non-annotation
            // element that overlaps the table without fitting inside its expanded bounds removes
            // the candidate.
            TableCandidate category = tableI.next();
            List<DrawableElement> contentElements =
                    elementsInBox(0, 0, category.expandedBounds.getMaxX(), category.expandedBounds.getMaxY(), pageElements, pageNr);
            for (DrawableElement element : contentElements) {
                if (element.getType().isStructuralType() || element.getType() == ElementType.Annotation) {
                    continue; // structural content is ok, annotation is ignored
                }
                if (category.containsElement(element)) {
                    tableI.remove();
                    break;
                }
            }
        }

    }

    /**
     * Each combined horizontal line is tried as a top edge: the longest vertical lines near its
     * left and right ends must have approximately equal heights, giving a rectangle from the
     * line's top-left to the right vertical's bottom-right. A candidate is kept only when
     * hasFrameLines finds an inner divider and a horizontal line near the left vertical's bottom
     * ends near the rectangle's bottom-right corner.
     */
    private List<TableCandidate> findCandidates(int pageNr, List<LineShape> combinedHorizontalLines, List<LineShape> combinedVerticalLines) {
        // test for table bounds, starting from top left
        List<TableCandidate> tables = new ArrayList<>(10);
        for (LineShape horizontalLine : combinedHorizontalLines) {
            // get left top
            Point2D topLeft = getTopLeft(horizontalLine);
            // The search radius around the line ends follows the stroke width (see findNearby).
            double scX = getLineWidth2(horizontalLine);

            // vertical lines at both ends of the horizontal line
            LineShape leftLine = findLargest(findNearby(topLeft, combinedVerticalLines, pageNr, scX));
            LineShape rightLine = findLargest(findNearby(getBottomRight(horizontalLine), combinedVerticalLines, pageNr, scX));
            if (leftLine != null && rightLine != null && approxEqual(leftLine.getBounds().getHeight(), rightLine.getBounds().getHeight())) {

                // get right bottom
                Point2D bottomRight = getBottomRight(rightLine);
                // With the top line starting at (50, 100) and the right vertical ending at (250,
                // 300), bounds are x 50, y 100, 200 wide and 200 high.
                Rectangle2D.Double bounds =
                        new Rectangle2D.Double(topLeft.getX(), topLeft.getY(), bottomRight.getX() - topLeft.getX(), bottomRight.getY() - topLeft.getY());

                // check if outlines exist
                if (!hasFrameLines(bounds, combinedHorizontalLines, combinedVerticalLines, pageNr)) {
                    continue;
                }

                // find bottom line from the end of the left vertical to the bottom right corner
                double tolerance = Math.max(getLineWidth2(leftLine), getLineWidth2(rightLine));
                List<LineShape> bottomLines = findNearby(getBottomRight(leftLine), combinedHorizontalLines, pageNr, tolerance);
                LineShape bottomLine = null;
                // A bottom line qualifies when its right end lies within the right line's stroke
                // width plus 1.1 plus its own stroke width of the corner; the last qualifying line
                // in list order is kept.
                double delta = getLineWidth2(rightLine) + 1.1;
                for (LineShape bottomLine2 : bottomLines) {
                    double pointDelta = bottomRight.distance(getBottomRight(bottomLine2));
                    if (pointDelta < delta + getLineWidth2(bottomLine2)) {
                        bottomLine = bottomLine2;
                    }
                }
                if (bottomLine == null) {
                    continue;
                }

                // We found the minimal enclosed rectangular area for a table.
                tables.add(new TableCandidate(bounds));
            }
        }
        return tables;
    }

    /**
     * Works for any line; the stroke width, or 0 without a stroke.
     */
    private double getLineWidth2(LineShape horizontalLine) {
        double scX;
        if (horizontalLine.getStroke() != null) {
            scX = horizontalLine.getStroke().getLineWidth();
        } else {
            scX = 0;
        }
        return scX;
    }

    /**
     * Checks whether a vertical line of the full height lies along the top edge or a horizontal line of the full width
     * along the left edge of the rectangle.
     *
     * @param pageNr
     * @param rect                    surrounding rectangle
     * @param combinedHorizontalLines all horizontal lines
     * @param combinedVerticalLines   all vertical lines
     * @return if false, no such line was found
     */
    private boolean hasFrameLines(Rectangle2D rect, List<LineShape> combinedHorizontalLines, List<LineShape> combinedVerticalLines, int pageNr) {
        // Both search strips stop 4.4 short of the rectangle's ends, so the frame's own left and
        // right verticals, or top and bottom horizontals, are not counted; only an inner divider
        // spanning the full height or width passes, lying within 2.2 of the rectangle. For a
        // rectangle at x 50, y 100, 200 by 200, a vertical line must start between x 54.4 and
        // 245.6 near y 100 and be 200 high within 2.
        double epsilon = 2.2;
        double doubleEps = epsilon * 2;
        Rectangle2D.Double epsBounds = new Rectangle2D.Double(rect.getX() - epsilon, rect.getY() - epsilon, rect.getWidth() + doubleEps,
                                                              rect.getHeight() + doubleEps);
        boolean topMatch =
                elementsInBox(rect.getMinX() + doubleEps, rect.getY() - epsilon, rect.getMaxX() - doubleEps, rect.getY() + epsilon,
                              combinedVerticalLines, pageNr).stream()
                                                            .filter(l -> approxEqual(l.getBounds().getHeight(), rect.getHeight()) && contains2(
                                                                    epsBounds, l.getBounds())).findAny().isPresent();
        boolean leftMatch = false;
        if (!topMatch) {
            leftMatch =
                    elementsInBox(rect.getX() - epsilon, rect.getMinY() + doubleEps, rect.getX() + epsilon, rect.getMaxY() - doubleEps,
                                  combinedHorizontalLines, pageNr).stream()
                                                                  .filter(l -> approxEqual(l.getBounds().getWidth(), rect.getWidth()) && contains2(
                                                                          epsBounds, l.getBounds())).findAny().isPresent();
        }
        return topMatch || leftMatch;
    }

    /**
     * Checks whether outer contains inner, edges included.
     */
    public static boolean contains2(Rectangle2D outer, Rectangle2D inner) {
        return outer.getMinX() <= inner.getMinX() && outer.getMinY() <= inner.getMinY() && outer.getMaxX() >= inner.getMaxX()
                && outer.getMaxY() >= inner.getMaxY();
    }

    /**
     * Tolerance is the larger of 1.1 and 0.5 percent of the sum: 400 and 402 are equal (tolerance
     * about 4), 100 and 101.5 are not (tolerance 1.1).
     */
    private boolean approxEqual(double a, double b) {
        return Math.abs(a - b) < Math.max(1.1, (a + b) * 0.005);
    }

    private Point2D getTopLeft(DrawableElement horizontalLine) {
        return new Point2D.Double(horizontalLine.getX(), horizontalLine.getY());
    }

    private Point2D getBottomRight(DrawableElement horizontalLine) {
        Rectangle2D bounds = horizontalLine.getBounds();
        return new Point2D.Double(bounds.getMaxX(), bounds.getMaxY());
    }

    /**
     * @param point  location to search around
     * @param pool   elements to search
     * @param delta  search distance
     * @param pageNr
     * @return elements near the point
     */
    private <T extends DrawableElement> List<T> findNearby(Point2D point, List<T> pool, int pageNr, double delta) {
        // The box is a square of half-size twice delta, at least 1.1, centered on the point; a
        // stroke width of 2 gives 4, one of 0.5 gives 1.1.
        delta = Math.max(1.1, delta * 2);
        return elementsInBox(point.getX() - delta, point.getY() - delta, point.getX() + delta, point.getY() + delta, pool, pageNr);
    }

    /**
     * Returns, in pool order, the elements between the corner points (originX, originY) and
     * (originWidth, originMaxY) in YX_COMPARATOR_PAGED order whose x lies in [originX,
     * originWidth]; originWidth is a right edge, not a width. The pool must be sorted by that
     * comparator for the binary searches to give the range. Only each element's top-left point is
     * tested, its y only through its place in that order.
     */
    private <T extends DrawableElement> List<T> elementsInBox(double originX, double originY, double originWidth, double originMaxY, List<T> pool,
                                                              int pageNr) {
        // Point elements with a dummy ID serve as search keys for the two corners.
        PointElement descendantDummyA = new PointElement(originX, originY, pageNr, ElementID.DUMMY);
        PointElement descendantDummyB = new PointElement(originWidth, originMaxY, pageNr, ElementID.DUMMY);
        int indexA = Collections.binarySearch(pool, descendantDummyA, ElementSorter.YX_COMPARATOR_PAGED);
        int indexB = Collections.binarySearch(pool, descendantDummyB, ElementSorter.YX_COMPARATOR_PAGED);
        int startIndex;
        if (indexA < 0) {
            // returns "(-(insertion point) - 1)", so that "-(-(insertion point) - 1) - 1" is "insertion point"
            startIndex = -(indexA + 1);
        } else {
            startIndex = indexA;
        }
        int endIndex;
        if (indexB < 0) {
            endIndex = -(indexB + 1);
        } else {
            // An exact hit on the end corner is included.
            endIndex = Math.min(indexB + 1, pool.size());
        }
        List<T> result = new ArrayList<>();
        for (int i = startIndex; i < endIndex; i++) {
            T element = pool.get(i);
            if (element.getX() < originX || element.getX() > originWidth) {
                continue;
            }
            result.add(element);
        }
        return result;
    }

    /**
     * Length is compared as the squared diagonal; ties keep the earlier element and an empty list
     * gives null.
     */
    private <T extends DrawableElement> T findLargest(List<T> nearby) {
        T nearest = null;
        double nearestLen = -1;
        for (T element : nearby) {
            Rectangle2D bounds = element.getBounds();
            double len = bounds.getWidth() * bounds.getWidth() + bounds.getHeight() * bounds.getHeight();
            if (len > nearestLen) {
                nearestLen = len;
                nearest = element;
            }
        }
        return nearest;
    }

    @Override
    public HighlightData getHighlightProvider() {
        return highlightData;
    }

    /**
     * No look-ahead pages are needed; tables continuing across pages rely on the state carried
     * from page to page.
     */
    @Override
    public int getLookAheadWindowSize() {
        return 0;
    }

    @Override
    public void setTotalPages(int pageCount, boolean first) {
        // not used
    }

    @Override
    public void setCurrentSyncOffset(int value) {
        // not used
    }

    @Override
    public void reInit(IProfile profile) {
        // Re-reads all profile settings but leaves carried table state, header bounds and
        // collected tables as they are.
        setProfile(profile);
    }

    /**
     * Check whether two rectangles intersect.
     */
    private static boolean intersects(Rectangle2D rect1, Rectangle2D rect2) {

        // Rectangles with negative size are normalized first. Each rectangle's far edge must then
        // lie strictly beyond the other's near edge, so touching edges do not intersect, while a
        // zero-width line at x 150 inside a rectangle from 100 to 200 does, which
        // Rectangle2D.intersects would reject as empty.
        if (rect1.getWidth() < 0 || rect1.getHeight() < 0) {
            rect1 = normalizeRect(rect1);
        }

        if (rect2.getWidth() < 0 || rect2.getHeight() < 0) {
            rect2 = normalizeRect(rect2);
        }

        double r1w = rect1.getWidth(),
                r1h = rect1.getHeight(),
                r2w = rect2.getWidth(),
                r2h = rect2.getHeight(),
                r1x = rect1.getX(),
                r1y = rect1.getY(),
                r2x = rect2.getX(),
                r2y = rect2.getY(),
                tw, th, tx, ty;// intermediate values

        tw = r2x + r2w;
        th = r2y + r2h;
        tx = r1x + r1w;
        ty = r1y + r1h;

        return ((tw < r2x || tw > r1x)
                && (th < r2y || th > r1y)
                && (tx < r1x || tx > r2x)
                && (ty < r1y || ty > r2y));
    }

    private static Rectangle2D normalizeRect(Rectangle2D rect) {
        // Returns the same object when width and height are non-negative; otherwise rebuilds it
        // from the extremes with the maxima rounded up, so the result can be up to 1 larger.
        if (rect.getWidth() >= 0 && rect.getHeight() >= 0) {
            return rect;
        }
        // normalize
        double minX = LocationUtils.getMinX(rect);
        double minY = LocationUtils.getMinY(rect);
        double maxX = Math.ceil(LocationUtils.getMaxX(rect));
        double maxY = Math.ceil(LocationUtils.getMaxY(rect));
        return new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
    }

    /**
     * @deprecated internal use, do not use
     */
    @Deprecated
    public Pair<Map<Integer, List<Rectangle2D>>> getHeaderBounds() {
        // Map from page number to that page's header rectangles, per document; returned as the
        // field itself and filled only while ignoreRepeatingHeader is on.
        return headerBounds;
    }

    /**
     * @deprecated internal use, do not use
     */
    @Deprecated
    public Pair<List<PageData>> getTables() {
        // Per-document list of PageData for pages whose caption or header was removed; entries are
        // appended under a lock on the list itself.
        return tables;
    }

    public boolean isIgnoreRepeatingHeader() {
        return ignoreRepeatingHeader;
    }

    /**
     * If two table candidates overlap, only the larger one is kept
     */
    private void removeOverlappingCandidates(List<TableCandidate> tables) {
        // Compares each pair once. When two bounds overlap with positive area, the later one is
        // removed; if it is the larger, or of equal area, it takes the earlier one's slot and the
        // inner scan restarts after that slot, so it is checked against every later candidate
        // again.
        for (int t = 0; t < tables.size() - 1; t++) {
            TableCandidate tableI = tables.get(t);
            for (int t2 = t + 1; t2 < tables.size(); t2++) {
                TableCandidate tableI2 = tables.get(t2);
                if (!tableI.bounds.intersects(tableI2.bounds)) {
                    continue;
                }

                // discard smaller table, use set method to leave t stable
                tables.remove(t2);
                if (tableI.bounds.getWidth() * tableI.bounds.getHeight() > tableI2.bounds.getWidth() * tableI2.bounds.getHeight()) {
                    // remove shifted the next candidate into t2, so the index steps back before
                    // the loop increments it.
                    t2--;
                } else {
                    tables.set(t, tableI2);
                    tableI = tableI2;
                    // t2 = t makes the inner loop continue at t + 1.
                    t2 = t;
                }

            }
        }
    }

    /**
     * Mutable candidate filled in stages during sortOrFilterPage: bounds at construction, elements
     * and lines in setCandidateContents, stops in initCellGrid and mergeStackedCandidates, cells
     * in buildCellGrid, cell contents in assignElements and captions in the header step. Methods
     * that read cells need buildCellGrid to have run.
     */
    private static class TableCandidate {

        /**
         * Frame rectangle from the top-left of the top line to the bottom-right of the right line.
         */
        private Rectangle2D bounds;

        /**
         * Bounds grown by 1.65 on each side; used for the content search and the border-crossing
         * test.
         */
        private Rectangle2D expandedBounds;

        private List<DrawableElement> horizontalLines;

        private List<DrawableElement> verticalLines;

        /**
         * Page elements whose top-left lies within 2.2 of the frame, in page order, with merged
         * rows appended; the first one is the reference element.
         */
        private List<DrawableElement> elements;

        /**
         * Caption elements above the table, set only for the first and last table of a page while
         * repeating headers are ignored; otherwise null.
         */
        private List<DrawableElement> captionElements;

        /**
         * Stops within 5, plus their spread, of an existing stop are merged into it.
         */
        private AxisGrid columns = new AxisGrid(5);

        private AxisGrid rows = new AxisGrid(5);

        /**
         * Indexed [row][column]; a merged cell is stored at every slot it covers, and its own row
         * and column name its top-left slot.
         */
        private GridCell[][] cells;

        /**
         * This property is true after first header row was removed
         */
        private boolean headerRemoved = false;

        public TableCandidate(Rectangle2D bounds) {
            setBounds(bounds);
        }

        /**
         * Sets the bounds and the expanded bounds, which are enlarged by a small margin on each side.
         */
        void setBounds(Rectangle2D rect) {
            double pixel = 1.6500000000000001;
            // The rectangle is copied into a new object, so later changes to the argument do not
            // move the table.
            this.bounds = new Rectangle2D.Double(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
            this.expandedBounds =
                    new Rectangle2D.Double(rect.getX() - pixel, rect.getY() - pixel, rect.getWidth() + pixel * 2, rect.getHeight() + pixel * 2);
        }

        /**
         * Checks whether the element overlaps the table but is not contained in the expanded bounds. For unrotated words
         * only the lower half is tested.
         */
        public boolean containsElement(DrawableElement element) {
            // A word from y 90 to 110, horizontally inside a table whose top is at 100, only has
            // its lower half 100 to 110 tested, which lies inside the expanded bounds, so the word
            // does not count as crossing.
            Rectangle2D b2 = LocationUtils.getNormedBounds(element);
            if (element.getType() == ElementType.TextWord && element.getRotation() == 0) {
                b2 = new Rectangle2D.Double(b2.getX(), b2.getCenterY(), b2.getWidth(), b2.getHeight() / 2);
            }
            return !contains2(expandedBounds, b2) && intersects(this.bounds, b2);
        }

        public void allocateCells(int rowCount, int columnCount) {
            // Every slot stays null until createCell fills it.
            cells = new GridCell[rowCount][];
            for (int y = 0; y < rowCount; y++) {
                cells[y] = new GridCell[columnCount];
            }
        }

        public int getColumnCount() {
            // Stops bound the cells, so n stops give n - 1 columns.
            return this.columns.stops.size() - 1;
        }

        public int getRowCount() {
            return this.rows.stops.size() - 1;
        }

        public DrawableElement getReferenceElement() {
            // Throws on an empty element list; sortOrFilterPage filters empty tables before
            // indexing them.
            return elements.get(0);
        }

        public GridCell createCell(int row, int column, int height, int width) {
            // height and width are spans in rows and columns; the stops at row + height and column
            // + width must exist, and every covered slot gets the same cell object.
            if (cells == null) {
                throw new IllegalStateException("Initialize the model before adding cells");
            }
            GridCell newCell = new GridCell(row, column);
            double left = columns.stops.get(column).position;
            double right = columns.stops.get(column + width).position;
            double top = rows.stops.get(row).position;
            double bottom = rows.stops.get(row + height).position;
            newCell.cellBounds = new Rectangle2D.Double(left, top, right - left, bottom - top);
            for (int y = row; y < row + height; y++) {
                for (int x = column; x < column + width; x++) {
                    cells[y][x] = newCell;
                }
            }
            return newCell;
        }

        /**
         * Negative indices are not clamped.
         */
        public GridCell getCell(int row, int column) {
            // indices beyond the grid are clamped to the last row and column
            GridCell[] rowCells = cells[Math.min(row, cells.length - 1)];
            return rowCells[Math.min(column, rowCells.length - 1)];
        }

        /**
         * Combines all visible cells elements to a list.
         */
        public List<DrawableElement> collectCellElements() {
            // Only owner slots contribute, so a spanning cell's elements appear once; header rows
            // are skipped after the header was removed.
            List<DrawableElement> elements = new ArrayList<>();
            int startRow = headerRemoved ? getHeaderRowCount() : 0;
            for (int r = startRow; r < cells.length; r++) {
                GridCell[] cs = cells[r];
                for (int i = 0; i < cs.length; i++) {
                    GridCell c = cs[i];
                    if (c.column == i && c.row == r) {
                        elements.addAll(c.elements);
                    }
                }
            }
            return elements;
        }

        /**
         * Number of rows spanned by the cells that start in the first row, at least one.
         */
        public int getHeaderRowCount() {
            // Finds the deepest slot still holding a cell owned by row 0: a first-row cell
            // spanning three rows gives 3. Requires the cells to be built.
            int max = 1;
            for (int r = 0; r < cells.length; r++) {
                GridCell[] cs = cells[r];
                for (int i = 0; i < cs.length; i++) {
                    GridCell c = cs[i];
                    if (c.row == 0) {
                        max = Math.max(max, r + 1);
                    }
                }
            }
            return max;
        }

        public boolean overlapsGrid(Rectangle2D b) {
            // A zero-height rectangle is taken as a horizontal line and needs both x ends on
            // column stops; anything else needs both y ends on row stops, each within 2.2 plus the
            // stop's spread.
            return b.getHeight() == 0 ?
                    (columns.hasStop(b.getX()) && columns.hasStop(b.getMaxX())) :
                    (rows.hasStop(b.getY()) && rows.hasStop(b.getMaxY()));
        }

        /**
         * Height from the table top to the bottom of row i, not of row i alone: with row stops
         * 100, 120, 145 on a table at 100, row 1 gives 45.
         */
        public double getRowHeight(int i) {
            return rows.stops.get(i + 1).position - bounds.getY();
        }

        @Override
        public String toString() {

            // Lists only the text words.
            return "Table [" + (int)bounds.getX() + ", " + (int)bounds.getY() + ", " + (int)bounds.getWidth() + ", "
                    + (int)bounds.getHeight() + "]: " + (elements != null ?
                    Arrays.toString(elements.stream().filter(r -> r.getType() == ElementType.TextWord).toArray()) :
                    "empty");
        }
    }

    /**
     * One cell, possibly spanning several grid slots; row and column are its top-left slot,
     * cellBounds come from the stop positions and elements are filled by assignElements.
     */
    private static class GridCell {

        private Rectangle2D.Double cellBounds;

        private int row;

        private int column;

        private List<DrawableElement> elements = new ArrayList<>();

        public GridCell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public Rectangle2D getBounds() {
            return cellBounds;
        }
    }

    /**
     * Stops along one axis kept in ascending order; tolerance is the distance within which
     * indexOfStop and addStop treat a position as an existing stop.
     */
    private static class AxisGrid {

        private List<GridStop> stops = new ArrayList<>();

        private double tolerance;

        public AxisGrid(double tolerance) {
            this.tolerance = tolerance;
        }

        /**
         * @param position
         * @return index of the stop near the position or -1
         */
        public int indexOfStop(double position) {
            return findStopNear(position, tolerance);
        }

        /**
         * Search maximal index where insert of value in ASC list stays sorted.
         *
         * @return index of the stop at or before the position
         */
        public int findInsertIndex(double position) {
            // Returns the stop at or before the position, except that a position exactly on stop i
            // above 0 yields i - 1, the cell ending there; positions before the first stop give 0.
            if (stops.size() == 0) {
                return -1;
            }
            // The probe weight does not matter; stops compare by position only.
            int index = Collections.binarySearch(stops, new GridStop(position, 1));
            if (index > 0) {
                return index - 1;
            }
            return Math.max(0, -(index + 1) - 1); // previous position
        }

        /**
         * Pool is ascending sorted!
         *
         * @param position
         * @param delta
         * @return index of the stop near the position or -1
         */
        public int findStopNear(double position, double delta) {
            // A position exactly on a stop returns it. Any position before the first stop returns
            // 0 without a distance check, so addStop never inserts ahead of the first stop.
            // Otherwise the preceding and then the following stop are tried, each accepted within
            // delta plus its spread. With stops 100 and 200 and delta 5: 203 gives 1, 190 gives
            // -1, 50 gives 0.
            if (stops.size() == 0) {
                return -1;
            }
            int index = Collections.binarySearch(stops, new GridStop(position, 1));
            if (index >= 0) {
                return index;
            } else if (index == -1) {
                return 0; // first
            }
            int precedingIndex = -(index + 1); // next position
            if (position - stops.get(precedingIndex - 1).position < delta + stops.get(precedingIndex - 1).getSpread()) {
                return precedingIndex - 1;
            }
            if (precedingIndex < stops.size()) {
                GridStop stop = stops.get(precedingIndex);
                if (stop.position - position < delta + stop.getSpread()) {
                    return precedingIndex;
                }
            }
            return -1;
        }

        /**
         * Add or merge to existing grid stop.
         *
         * @param position its position value
         * @param weight
         */
        public void addStop(double position, double weight) {
            // A nearby stop absorbs the position as a weighted mean; otherwise a new stop is added
            // and the list re-sorted, keeping it ascending for the binary searches.
            int index = indexOfStop(position);
            if (index >= 0) {
                GridStop stop = stops.get(index);
                stop.merge(position, weight);
            } else {
                stops.add(new GridStop(position, weight));
                Collections.sort(stops);
            }
        }

        public boolean hasStop(double position) {
            // Uses 2.2 regardless of the grid's own tolerance.
            return findStopNear(position, 2.2) >= 0;
        }

    }

    /**
     * position is the weighted mean of all merged positions; minPosition and maxPosition keep
     * their range, and that spread widens the match distance in findStopNear.
     */
    private static class GridStop implements Comparable<GridStop> {

        private double position;

        private double weight;

        private double minPosition;

        private double maxPosition;

        public GridStop(double position, double weight) {
            this.position = position;
            this.weight = weight;
            this.minPosition = position;
            this.maxPosition = position;
        }

        public void merge(double position, double weight) {
            // A stop at 100 with weight 300 merged with 102 at weight 100 moves to (102 * 100 +
            // 100 * 300) / 400 = 100.5, with weight 400 and spread 2.
            this.position = (position * weight + this.position * this.weight) / (weight + this.weight);
            this.weight = weight + this.weight;
            minPosition = Math.min(position, minPosition);
            maxPosition = Math.max(position, maxPosition);
        }

        public double getSpread() {
            return maxPosition - minPosition;
        }

        @Override
        public int compareTo(GridStop o) {
            return compareStop(o);
        }

        public int compareStop(GridStop otherStop) {
            // Orders by position only; weight and spread are ignored.
            return Double.compare(position, otherStop.position);
        }
    }
}

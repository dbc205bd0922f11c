/*
 * Builds the column grid for a spreadsheet export of a report. It collects the left and right x
 * positions of report elements into one shared sorted position list, then turns those positions
 * into column indices and column widths. layoutAndExport runs the recursive walk layoutSubreport,
 * layoutBandGroup and layoutElements twice. The measure pass snaps edges into the list and stores
 * them in a CellFormat on each element's userObject; after buildTables has merged in crosstab
 * columns and extra boundaries, the export pass converts the stored positions into indices and
 * spans. Fields carry the state between the passes, and the final gaps between neighbouring
 * positions become column widths handed to the report renderer with the crosstab data.
 */
package com.inet.report;

import com.inet.lib.collections.IntArrayList;
import com.inet.lib.collections.ObjectList;
import com.inet.lib.layout2.ColorUtils;
import com.inet.report.ExcelSectionRenderer.CellIndex;
import com.inet.report.cache3.PointList;
import com.inet.report.font2.FontWidthHelper;

import java.awt.Color;
import java.io.Serializable;
import java.util.Hashtable;

/**
 * Calculates the column grid of the Excel export.
 */
public class ExcelLayout implements Serializable {

    private static final boolean USE_GRID_LAYOUT = true;

    /**
     * Pass value for the first walk, which creates a CellFormat for each laid out element and adds
     * its snapped edges to rowPositions.
     */
    private static final int PASS_MEASURE = 0;

    /**
     * Pass value for the second walk, which only reads rowPositions to turn stored positions into
     * column indices, so every position must be added before it starts.
     */
    private static final int PASS_EXPORT = 1;

    /**
     * Left origin of the grid: the start offset of the main report, the anchor normalizeStart may
     * add and the zero minimum passed to addOrSnap.
     */
    private static final int NO_OFFSET = 0;

    /**
     * Multiplied by 40 it gives 160, the snapping tolerance and minimum gap used throughout the
     * measure pass and in splitLongGaps.
     */
    private static final int MIN_GAP = 4;

    /**
     * When true, splitLongGaps inserts extra positions so that no gap between neighbouring
     * positions stays above 15000.
     */
    private static final boolean SPLIT_LONG_COLUMNS = true;

    /**
     * Top-level renderer passed to the constructor; it receives the finished grid and, in
     * label-group mode, the cell formats, and it holds the subreport list searched by
     * findSubreport.
     */
    private ExcelSectionRenderer report;

    /**
     * The renderer of the report or subreport whose sections are laid out.
     */
    private ExcelSectionRenderer renderer;

    /**
     * Sorted x positions of all column boundaries, handed to the top-level renderer and to each
     * non-hidden subreport renderer through setRowHeights. Every element edge of the main report
     * and its subreports is added to this one list. Indices into it become spreadsheet column
     * numbers, so adding a position after indices were taken shifts every later column.
     */
    private SortedIntList rowPositions;

    /**
     * Width of each spreadsheet column as computed by buildColumnSpans; there are 256 slots, and
     * slots for columns that do not exist stay -1.
     */
    private int[] columnSpans;

    /**
     * Element list of each section, stored at the start of the measure pass and put back on the
     * section at the end of the export pass.
     */
    private Hashtable<ReportContainer, PointList> cachedRows = new Hashtable<>();

    /**
     * Crosstabs in the order met during the measure pass; the position in this list is the table
     * index used by every table array below.
     */
    private ObjectList tables;

    /**
     * Per table, the column end positions built by computeRowStarts; assignTableOffsets overwrites
     * the entries with grid indices and then drops the list.
     */
    private IntArrayList tableRows;

    /**
     * Positions placed leftwards from the rightmost table end in steps of columnDistance; the
     * widest column of every table is moved onto one of them.
     */
    private SortedIntList tableBounds;

    /**
     * For each entry of tableBounds, its index in rowPositions.
     */
    private int[] tableOffsets;

    /**
     * One int array per table: its first grid column, the grid indices of its inner columns and
     * then the grid indices of the bounds from the table's start bound onward. It is passed to the
     * report in setPageParams.
     */
    private IntArrayList tableData;

    /**
     * Width of the last column header of the first crosstab. It stays -1 until initColumnMetrics
     * sets it, and while it is not positive addTableEnds adds no steps.
     */
    private int columnDistance = -1;

    /**
     * Grid index of the rightmost table bound, passed to the report; it stays -1 when no crosstab
     * is present.
     */
    private int lastPosition = -1;

    /**
     * Extra width added to every crosstab row header: twice the row height of the first crosstab.
     */
    private int cellPadding;

    /**
     * Left-bound label groups keyed by element. applyMultiLabel creates this map together with
     * labelLinks and shares both with the renderers, so both stay null unless a multi-label layout
     * was applied.
     */
    private Hashtable<ReportElement, CellIndex> labelGroups;

    /**
     * Elements whose right bound is taken from another element's label group instead of from their
     * own right position.
     */
    private Hashtable<ReportElement, CellIndex> labelLinks;

    /**
     * Elements of the current section that could not be placed in the grid during the measure
     * pass. The list is created on first use, shared by all sections and emptied by flushQueue.
     */
    private PointList pendingElements = null;

    /**
     * Elements handled by the export pass in the current section; cleared at the start of each
     * section's export pass.
     */
    private ObjectList suppressedElements = new ObjectList();

    /**
     * Starts with all 256 column widths unset (-1) and an empty position list, which is handed to
     * the top-level renderer at once so it refers to the same list the layout fills.
     */
    ExcelLayout(ExcelSectionRenderer report) {
        this.report = report;
        columnSpans = new int[256];
        for (int i = 0; i < columnSpans.length; i++) {
            columnSpans[i] = -1;
        }
        rowPositions = new SortedIntList();
        report.setRowHeights(rowPositions);
    }

    /**
     * Measure the layout and export the data.
     */
    void layoutAndExport() {
        // The measure pass walks the whole report with no parent label group and no width limit
        // (-1), adding element edges to rowPositions.
        layoutSubreport(report, NO_OFFSET, 0, PASS_MEASURE, -1, null, -1);
        // Adds the left origin when the first position lies far to its right, so the grid starts
        // at the page edge.
        normalizeStart();
        // Crosstab columns and split positions are added between the passes because the export
        // pass turns positions into indices, and any later addition would shift them.
        buildTables();
        // The export pass converts each element's stored positions into column indices and spans.
        layoutSubreport(report, NO_OFFSET, 0, PASS_EXPORT, -1, null, -1);
        // Column widths are taken last, from the final position list.
        buildColumnSpans();
        // inform report section about the calculated grid information
        report.setPageParams(columnSpans, tableData, columnDistance, lastPosition);
    }

    /**
     * Lays out all areas of a report; called recursively for subreports.
     *
     * @param section report subreport or body
     * @param offsetX the offset x2 on the page
     * @param offsetY the offset y2
     * @param pass    PASS_MEASURE or PASS_EXPORT
     * @param width   the width calculated in pass one
     * @param parent  the column group formatting
     * @param parentManualWidth an optional width of the parent, -1 if not set
     * @return int the new offsetY
     */
    private int layoutSubreport(ExcelSectionRenderer section, int offsetX, int offsetY, int pass, int width, CellIndex parent, int parentManualWidth) {
        // The renderer field is swapped for the nested section and restored before returning, so a
        // subreport recursion does not leave its renderer behind for the remaining bands of the
        // outer section.
        ExcelSectionRenderer outer = renderer;
        renderer = section;
        if (section.reportHeaderArea != null) {
            offsetY = layoutBandGroup(section.reportHeaderArea, offsetX, offsetY, pass, width, parent, parentManualWidth);
        }
        if (section.pageHeaderArea != null) {
            offsetY = layoutBandGroup(section.pageHeaderArea, offsetX, offsetY, pass, width, parent, parentManualWidth);
        }
        // group headers
        for (int i = 0; i < section.getGroups().length; i++) {
            // Group headers are laid out outer group first; a group without a field or without a
            // header contributes nothing.
            AreaPairRenderer group = section.getGroups()[i];
            if (group.getField() != null) {
                if (group.header != null) {
                    offsetY = layoutBandGroup(group.header, offsetX, offsetY, pass, width, parent, parentManualWidth);
                }
            }
        }
        offsetY = layoutBandGroup(section.detailArea, offsetX, offsetY, pass, width, parent, parentManualWidth);
        // group footers
        int minLevel = section.getGroups().length;
        // Footers run innermost first. For each group i with a field and a footer, j walks from
        // minLevel minus one down to i, then minLevel becomes i, so every footer is laid out once.
        // With three groups that all have footers the order is 2, 1, 0; groups without a field are
        // skipped inside the j loop.
        for (int i = section.getGroups().length - 1; i >= 0; i--) {
            AreaPairRenderer group = section.getGroups()[i];
            if (group.getField() != null) {
                if (group.footer != null) {
                    for (int j = minLevel - 1; j >= i; j--) {
                        AreaPairRenderer group2 = section.getGroups()[j];
                        if (group2.getField() != null) {
                            if (group2.footer != null) {
                                offsetY = layoutBandGroup(group2.footer, offsetX, offsetY, pass, width, parent, parentManualWidth);
                            }
                        }
                    }
                    minLevel = i;
                }
            }
        }
        // The report footer is laid out before the page footer.
        if (section.reportFooterArea != null) {
            offsetY = layoutBandGroup(section.reportFooterArea, offsetX, offsetY, pass, width, parent, parentManualWidth);
        }
        if (section.pageFooterArea != null) {
            offsetY = layoutBandGroup(section.pageFooterArea, offsetX, offsetY, pass, width, parent, parentManualWidth);
        }
        renderer = outer;
        return offsetY;
    }

    /**
     * Lays out the sections of one band in order, adding each returned height to offsetY.
     * layoutElements returns 0 in every path, so offsetY comes back as it was passed.
     */
    private int layoutBandGroup(Area2 band, int offsetX, int offsetY, int pass, int width, CellIndex parent, int parentManualWidth) {
        boolean visible;
        // The document decides which flag counts, the export hiding flag or the suppress flag. In
        // both cases a band that has a formula for that flag is still laid out.
        if (report.getDocument().useExportVisibility()) {
            visible = !(band.isHiddenOnExport() && (band.getHiddenOnExportFormula() == null));
        } else {
            visible = !(band.suppress && (band.suppressFormula == null));
        }
        if (visible) {
            for (int i = 0; i < band.sections.length; i++) {
                offsetY += layoutElements(band.sections[i], offsetX, offsetY, pass, width, parent, parentManualWidth);
            }
        }
        return offsetY;
    }

    /**
     * Searches the subreport renderer of a subreport element.
     * @param element the subreport element
     * @return the renderer or null if not found
     */
    private ExcelSectionRenderer findSubreport(ChartGroup element) {
        // Linear search of the top-level report's subreport list for the renderer whose id equals
        // the element's subreportId; the first match wins.
        ExcelSectionRenderer subreport = null;
        int i = 0;
        while (i < report.subreports.size()) {
            ExcelSectionRenderer candidate = (ExcelSectionRenderer)report.subreports.get(i);
            if (candidate.id != element.subreportId) {
                i++;
                continue;
            }
            subreport = candidate;
            // A hidden element marks its renderer hidden. The layout then does not hand it the
            // position list and does not recurse into it, and only its outer cell is placed.
            if (element.isHidden2()) {
                subreport.setHidden2(true);
            }
            break;
        }
        if (subreport == null) {
            ReportHelper.error("xls export: subreport not found");
        } else {
            // The found subreport copies the top-level layout height, which layoutElements may
            // later reduce to the available width.
            subreport.setLayoutHeight(report.getLayoutHeight());
        }
        return subreport;
    }

    /**
     * Remembers an element that could not be placed in the grid.
     * @param element the element
     */
    private void queueElement(ReportElement element) {
        // Created lazily, so flushQueue does nothing until an element has been queued.
        if (pendingElements == null) {
            pendingElements = new PointList();
        }
        pendingElements.add(element);
    }

    /**
     * Places the queued elements in the section.
     * @param section the section
     */
    private void flushQueue(ReportContainer section) {
        if (pendingElements != null) {
            // The queue is shared by all sections, so it is emptied after every flush. Each
            // pending element is added to the section; a failure is logged and the remaining
            // elements are still tried.
            for (int i = 0; i < pendingElements.size(); i++) {
                ReportElement element = pendingElements.get(i);
                try {
                    section.addElement(element, true);
                } catch (Throwable e) {
                    ReportHelper.printStackTrace(e);
                }
            }
            pendingElements.clear();
        }
    }

    /**
     * Layout one single element or section
     * @param section the section
     * @param offsetX the offset x on the page
     * @param offsetY the offset y on the page
     * @param pass    PASS_MEASURE or PASS_EXPORT
     * @param width     the width of the section
     * @param parent    a group separator
     * @param parentManualWidth an optional width of parent
     * @return always 0
     */
    private int layoutElements(ReportContainer section, int offsetX, int offsetY, int pass, int width, CellIndex parent, int parentManualWidth) {
        // Same visibility rule as for bands: a section that is hidden or suppressed without a
        // formula counts as invisible.
        boolean visible;
        if (report.getDocument().useExportVisibility()) {
            visible = !(section.isHiddenOnExport() && (section.getHiddenOnExportFormula() == null));
        } else {
            visible = !(section.suppress && (section.suppressFormula == null));
        }
        int totalHeight1 = 0;
        Color backgroundColor = null;
        int actualWidth = -1;
        boolean force = false;
        // Renderer of the report or subreport currently walked; its column settings decide
        // multi-label handling.
        ExcelSectionRenderer rsection = renderer;
        if (pass == PASS_MEASURE) {
            // Stores the section's element list before flushQueue can add queued elements, so the
            // export pass can put it back afterwards.
            PointList cachedPoints = new PointList(section.getElementList());
            if (cachedPoints != null) {
                cachedRows.put(section, cachedPoints);
            }
            // Multi-column sections take the label width as available width. For a renderer with
            // an id other than 0 and a known width, the layout height is first reduced to that
            // width: width 6000 and layout height 9000 give 6000.
            if (rsection.hasColumnLayout(section)) {
                if (width > 0 && rsection.id != 0) {
                    rsection.setLayoutHeight(Math.min(width, rsection.getLayoutHeight()));
                }
                actualWidth = rsection.getDataContext().mailingLabelWidth;
                if (rsection.getDataContext().formatWithMultipleColumns) {
                    applyMultiLabel(rsection);
                    // start position of each label column
                    int[] datas = new int[rsection.getPageIndex2()];
                    // Left start of each label column, one pitch apart: offset 500, pitch 3500 and
                    // three labels per row give 500, 4000 and 7500.
                    for (int i=0; i<datas.length; i++) {
                        datas[i] = offsetX + rsection.getPageCount2()*i;
                    }
                    // A parent group is created on demand, so nested sections and subreports reuse
                    // the same label columns through the parent argument.
                    if (parent == null) {
                        parent = new CellIndex(0);
                    }
                    parent.addDimension(datas, false);
                }
            }
            // The available width is the caller's width when no label width is set or the label is
            // wider than it, and the section width when neither is known.
            if (actualWidth == -1 || (width > 0 && actualWidth > width)) {
                actualWidth = width;
            }
            if (actualWidth == -1) {
                actualWidth = section.width;
            }
            // With a parent group every edge goes through setCellFormat relative to the label
            // columns; without one, edges are snapped straight into rowPositions.
            force = parent != null;
            if (visible && hasVisibleBackground(section)) {
                // A section with a visible top line color or a background formula gets a
                // CellFormat of its own, so its whole width becomes grid positions.
                section.userObject = new CellFormat();
                int x1 = offsetX;
                // The right edge is x1 plus the parent's explicit width when one is given,
                // otherwise x1 plus the available width.
                int x2 = parentManualWidth != -1 ? parentManualWidth : actualWidth;
                if (force) {
                    report.setCellFormat(section, x1, true, parent, actualWidth);
                    report.setCellFormat(section, x1 + x2, false, parent, actualWidth);
                } else {
                    ((CellFormat)section.userObject).setFontIndex(rowPositions.addWithTolerance(x1, MIN_GAP*40));
                    ((CellFormat)section.userObject).setAlignment(rowPositions.addWithTolerance(x1+x2, MIN_GAP*40));
                }
            }
        } else {
            // In the export pass suppressedElements collects only the elements exported from this
            // section.
            suppressedElements.setSize(0);
            if (visible && hasVisibleBackground(section)) {
                setLabelBounds(section);
            }
        }
        int yMax = -1;
        ReportElement previousElement = null;
        boolean previousLinked = true;
        boolean queued = false;
        int previousX1 = 0;
        boolean previousTwo = false;
        ReportElement[] array = section.getElements();
        int arrayLength = array.length;
        // ignore the invisible last element(s)
        while(arrayLength > 0 && array[arrayLength-1].suppress) {
            // Trailing elements suppressed without a formula are dropped from the range; the loop
            // stops at the first trailing element that has a formula.
            if (array[arrayLength-1].suppressFormula != null) {
                break;
            }
            arrayLength--;
        }
        // For an invisible section, only elements of type 37 or 38 whose getParentRef is another
        // section are laid out; if there are none the section is skipped with 0.
        if (!visible) {
            ObjectList version9List = new ObjectList();
            for (int i = 0; i < array.length; i++) {
                ReportElement element = array[i];
                boolean invisible = element.suppress && (element.suppressFormula == null);
                if (!invisible) {
                    switch (element.type) {
                        case 37:
                        case 38:
                            if (((AbstractSection)element).getParentRef() != section) {
                                version9List.addElement(element);
                            }
                            break;
                    }
                }
            }
            if (version9List.size() > 0) {
                arrayLength = version9List.size();
                array = new ReportElement[arrayLength];
                for (int i=0; i<array.length; i++) {
                    array[i] = (ReportElement)version9List.elementAt(i);
                }
            } else {
                return 0;
            }
        }
        int paragraphsHAlignment = 2;
        for (int index=0; index<arrayLength; index++) {
            ReportElement element = array[index];
            boolean invisible = element.suppress && (element.suppressFormula == null);
            if (invisible) {
                if (index == arrayLength-1) {
                    ReportHelper.error("the last element in the section list is suppressed");
                }
                continue;
            }
            // Each placed element gets a fresh CellFormat in the measure pass. The export pass
            // reads that same object, so it must not be replaced between the passes.
            if (pass == PASS_MEASURE) {
                element.userObject = new CellFormat();
            }
            boolean sizeNotDefined = false;
            boolean ignoreLink = false;
            // Only the listed types are placed in the grid. Every other type falls to default and
            // is skipped, so it never becomes the previous element of a row.
            switch (element.type) {
                case 35: {
                    if (pass == PASS_MEASURE) {
                        TextElement2 textElement = (TextElement2)element;
                        if (textElement.paragraphs != null && textElement.paragraphs.length != 0) {
                            paragraphsHAlignment = textElement.paragraphs[0].horizontalAlign;
                        }
                        if (paragraphsHAlignment == 0) {
                            paragraphsHAlignment = 1;
                        }
                    }
                    break;
                }
                case 36: {
                    if (pass == PASS_MEASURE) {
                        paragraphsHAlignment = element.horizontalAlign;
                        // Numeric fields without alignment (0) get alignment 3; other fields get 1
                        // when unaligned or when the report exports to a single cell only.
                        if (isNumericField((TextElement)element)) {
                            if (element.horizontalAlign == 0) {
                                element.horizontalAlign = 3;
                            }
                        } else if (element.horizontalAlign == 0 || report.isSingleCellOnly()) {
                            element.horizontalAlign = 1;
                        }
                    }
                    break;
                }
                case 37:
                case 38: {
                    if (pass == PASS_MEASURE) {
                        // Elements of type 37 and 38 take their size from their right and bottom
                        // coordinates. Both types are exempt from the overlap check and do not
                        // make the next element snap against them; type 37 is also excluded from
                        // linking.
                        element.width = ((AbstractSection)element).getRightX() - element.x;
                        element.height = ((AbstractSection)element).getBottomY() - element.y;
                    }
                    ignoreLink = element.type == 37;
                    sizeNotDefined = true;
                    break;
                }
                case 39: {
                    // subreport
                    ChartGroup element2 = (ChartGroup)element;
                    // Subreport elements are handled completely here and end with continue, so
                    // they never become previousElement and the rest of the loop does not apply to
                    // them.
                    ExcelSectionRenderer crsection = findSubreport(element2);
                    if (crsection != null) {
                        if (pass == PASS_MEASURE) {
                            if (!crsection.isHidden2()) {
                                // A visible subreport is handed the same position list as the main
                                // report.
                                crsection.setRowHeights(rowPositions);
                            }
                            crsection.setLeftOffset(element2.x);
                            // Only a subreport with a visible background, a border or a hidden
                            // state gets a cell of its own spanning its width.
                            if (hasLabelFormat(element2) || crsection.isHidden2()) {
                                int x1 = element2.x;
                                // update the element x1
                                if (force) {
                                    report.setCellFormat(element2, x1, true, parent, actualWidth);
                                    report.setCellFormat(element2, x1 + element2.getWidth(), false, parent, actualWidth);
                                } else {
                                    ((CellFormat)element2.userObject).setFontIndex(rowPositions.addWithTolerance(x1, MIN_GAP*40));
                                    ((CellFormat)element2.userObject).setAlignment(rowPositions.addWithTolerance(x1 + element2.getWidth(), MIN_GAP*40));
                                }
                            }
                        } else {
                            if (hasLabelFormat(element2) || crsection.isHidden2()) {
                                setLabelBounds(element2);
                            }
                        }
                        if (!crsection.getDataContext().formatWithMultipleColumns) {
                            crsection.getDataContext().acrossThenDown = false;
                        }
                        // Across-then-down is cleared unless the subreport formats in multiple
                        // columns; multi-label layout then needs both a label width above 0 and
                        // across-then-down.
                        crsection.multiLabelLayout = crsection.getDataContext().mailingLabelWidth > 0 && crsection.getDataContext().acrossThenDown;
                        if (!crsection.isHidden2()) {
                            // The recursion adds the element's position to the offsets, limits it
                            // to the current available width and passes the element width as the
                            // parent's explicit width.
                            layoutSubreport(crsection, element.x + offsetX, element.y + offsetY, pass, actualWidth, parent, element2.getWidth());
                        }
                        // close the previous element of the row
                        if (previousLinked && previousElement != null && previousElement.type != 49) {
                            // A subreport closes the previous linked element of the row: that
                            // element's right edge is set to its own left plus its width.
                            if (force) {
                                report.setCellFormat(previousElement, previousElement.getWidth(), false, parent, actualWidth);
                            } else {
                                ((CellFormat)previousElement.userObject).setAlignment(rowPositions.addWithTolerance(previousX1 + previousElement.getWidth(), MIN_GAP*40));
                            }
                        }
                        queued = false;
                    }
                    continue;
                }
                case 42:
                case 46:
                case 48:
                case 68: {
                    // These element types switch the report to automatic breaks and then take the
                    // normal grid placement below.
                    report.setAutoBreak(true);
                    break;
                }
                // Crosstabs are registered for buildTables in the measure pass and then placed
                // like other elements, but they never link to the next element.
                case 49: {
                    // crosstab
                    addTable(pass, rsection, (CrossTab)element);
                    break;
                }
                default:
                    continue;
            }
            // PASS_MEASURE or PASS_EXPORT
            switch (pass) {
                case PASS_MEASURE: {
                    boolean forceCrop = false;
                    // A type 37 element of zero width is marked so that, after placement, its
                    // right bound equals its left bound and it is not linked to the next element.
                    if (ignoreLink && element.getWidth() == 0) {
                        forceCrop = true;
                    }
                    // elements beyond the available width are queued
                    if (force && actualWidth != -1) {
                        // element starts behind the available width
                        if (element.x > actualWidth) {
                            // In label-group mode an element that starts right of the available
                            // width is queued, and flushQueue adds it to the section instead of
                            // placing it.
                            queued = true;
                            queueElement(element);
                            break;
                        }
                        // crop the element to the available width
                        if (element.x + element.getWidth() > actualWidth) {
                            // An element crossing the available width is cropped: available width
                            // 5000, x 4000 and width 2000 give width 1000.
                            element.width = actualWidth - element.x;
                        }
                    }
                    // Absolute edges on the page: the element's x plus the offset of enclosing
                    // subreports.
                    int x1 = element.x + offsetX;
                    int x2 = x1 + element.getWidth();
                    // Elements are grouped into rows by y. A y different from the last one starts
                    // a new row, and the row's first element registers its left edge.
                    if (element.y != yMax) {
                        // first element of a new row
                        yMax = element.y;
                        if (force) {
                            report.setCellFormat(element, element.x, true, parent, actualWidth);
                        } else {
                            ((CellFormat)element.userObject).setFontIndex(rowPositions.addWithTolerance(x1, MIN_GAP*40));
                        }
                        // close the previous element
                        if (previousLinked && previousElement != null && previousElement.type != 49) {
                            // The last element of the previous row gets its right edge, snapped
                            // with addOrSnap against its own left position with a zero minimum
                            // distance.
                            if (force) {
                                report.setCellFormat(previousElement, previousElement.getWidth(), false, parent, actualWidth);
                            } else {
                                ((CellFormat)previousElement.userObject).setAlignment(rowPositions.addOrSnap(previousX1 + previousElement.getWidth(), ((CellFormat)previousElement.userObject).getFontIndex(), NO_OFFSET, MIN_GAP*40));
                            }
                        }
                        queued = false;
                        previousX1 = x1;
                        previousTwo = sizeNotDefined;
                    } else {
                        // prevent over-lapse of elements
                        int minSize = Math.min(Math.min(previousElement.getWidth(), element.getWidth()), 80);
                        if (Math.abs(previousX1 - x2) < minSize*2
                            && previousElement.type != 37 && previousElement.type != 38
                            && element.type != 37 && element.type != 38) {
                            queueElement(element);
                            break;
                        }
                        int previousLimit = previousX1+previousElement.getWidth();
                        // In plain mode the left edge is snapped with addOrSnap against the
                        // previous left, using minSize as minimum distance, when the previous
                        // element is not of type 37 or 38 and the two start more than 20 apart.
                        // Otherwise it is snapped by tolerance only.
                        if (force) {
                            report.setCellFormat(element, element.x, true, parent, actualWidth);
                        } else {
                            if (!previousTwo && x1 - previousX1 > 20) {
                                ((CellFormat)element.userObject).setFontIndex(rowPositions.addOrSnap(x1, previousX1, minSize, MIN_GAP*40));
                            } else {
                                ((CellFormat)element.userObject).setFontIndex(rowPositions.addWithTolerance(x1, MIN_GAP*40));
                            }
                        }
                        if (previousLinked) {
                            // close the previous element
                            if (Math.abs(x1 - previousLimit) > MIN_GAP*40 && previousElement.getWidth() > MIN_GAP*40 && previousElement.type != 39) {
                                if (force) {
                                    report.setCellFormat(previousElement, previousElement.getWidth(), false, parent, actualWidth);
                                } else {
                                    ((CellFormat)previousElement.userObject).setAlignment(rowPositions.addWithTolerance(previousLimit, MIN_GAP*40));
                                }
                            } else if (force) {
                                // check if we listed the element in the lookup table
                                CellIndex row = labelGroups.get(element);
                                labelLinks.put(previousElement, row);
                            } else {
                                ((CellFormat)previousElement.userObject).setAlignment(((CellFormat)element.userObject).getFontIndex());
                            }
                        }
                        previousX1 = x1;
                        previousTwo = sizeNotDefined;
                        queued = false;
                    }
                    // the last element
                    if (index == arrayLength-1 && element.type != 49) {
                        if (force && element.type != 49) {
                            rsection.setCellFormat(element, element.getWidth(), false, parent, actualWidth);
                        } else {
                            int previousLimit = ((CellFormat)element.userObject).getFontIndex();
                            if (element.type != 37) {
                                if (element.type == 46) {
                                    ((CellFormat)element.userObject).setAlignment(rowPositions.addWithTolerance(x2, MIN_GAP*40));
                                } else {
                                    ((CellFormat)element.userObject).setAlignment(rowPositions.addOrSnap(x2, previousLimit, NO_OFFSET, MIN_GAP*40));
                                }
                            } else {
                                ((CellFormat)element.userObject).setAlignment(rowPositions.addWithTolerance(x2, MIN_GAP*40));
                            }
                        }
                    }
                    // The element becomes the previous one of the row; a crosstab never links to
                    // its successor.
                    previousElement = element;
                    previousLinked = element.type != 49;
                    // A zero-width type 37 element spans no columns: its right bound is its own
                    // left position or its own label group, and the next element does not link to
                    // it.
                    if (ignoreLink && forceCrop) {
                        previousLinked = false;
                        if (force) {
                            // check if we listed the element in the lookup table
                            CellIndex row = labelGroups.get(element);
                            labelLinks.put(element, row);
                        } else {
                            ((CellFormat)element.userObject).setAlignment(((CellFormat)element.userObject).getFontIndex());
                        }
                    }
                    break;
                }
                // remember the exported elements
                case PASS_EXPORT: {
                    // Converts the stored positions of the exported element into column indices
                    // and a span.
                    setLabelBounds(element);
                    suppressedElements.addElement(element);
                    break;
                }
            }
        }

        if (pass == PASS_EXPORT) {
            // restore the row positions saved in the measure pass
            PointList cached = cachedRows.get(section);
            if (cached != null) {
                section.setElements(cached);
            }
        } else {
            // close the last element of the section
            if (queued && previousElement != null && previousElement.type != 49 && previousLinked) {
                // If the last element handled was queued, the previous linked element still lacks
                // its right edge and gets it here from its left plus its width.
                if (force) {
                    report.setCellFormat(previousElement, previousElement.getWidth(), false, parent, actualWidth);
                } else {
                    ((CellFormat)previousElement.userObject).setAlignment(rowPositions.addWithTolerance(previousX1 + previousElement.getWidth(), MIN_GAP*40));
                }
            }
            // place the queued elements
            flushQueue(section);
        }
        return totalHeight1;
    }

    /**
     * extract cross table informations
     *
     * @param pass
     *            PASS_MEASURE or PASS_EXPORT
     * @param section
     *            the report renderer object
     * @param crossTab
     *            the cross table
     */
    void addTable(int pass, ExcelSectionRenderer section, CrossTab crossTab) {
        // Tables are collected in the measure pass only; the four table lists are created together
        // on the first crosstab.
        if (pass == PASS_MEASURE) {
            if (tables == null) {
                tables = new ObjectList();
                tableRows = new IntArrayList();
                tableBounds = new SortedIntList();
                tableData = new IntArrayList();
            }
            // The renderer is given the shared table list.
            section.setCellList(tables);
            tables.addElement(crossTab);
            CrosstabGridOptions settings = crossTab.getSettings();
            // Every crosstab is switched to auto size and borders before its widths are measured.
            settings.setAutoSize(true);
            settings.setShowBorders(true);
        }
    }

    /**
     * Adds a grid position at the left border if the first position is far from it.
     */
    private void normalizeStart() {
        // A first position of 1000 is more than 200 right of the origin, so 0 is added with zero
        // tolerance; a first position of 150 adds nothing.
        if (rowPositions.size() > 0 && rowPositions.elementAt(0) - NO_OFFSET > 200) {
            rowPositions.addWithTolerance(NO_OFFSET, 0);
        }
    }

    /**
     * Creates a column table
     */
    private void buildTables() {
        int tablesCount;
        // Without crosstabs only the long gaps are split. With crosstabs the order matters:
        // measuring sets columnDistance, which addTableEnds uses; computeTableStarts snaps table
        // columns into rowPositions; and assignTableOffsets takes indices last, so no later
        // position shifts them.
        if (tables != null && (tablesCount = tables.size()) != 0) {
            int[] tableStarts = new int[tablesCount];
            int[] span = new int[tablesCount];
            int[] specialColumn = new int[tablesCount];
            //  calculate the table start positions and add anchors to row points
            collectTableMeasures(tableStarts, span, specialColumn);
            addTableEnds(tableStarts);
            splitLongGaps();
            // calculate the widths of tables and add then to the global row table
            computeTableStarts(tableStarts, span, specialColumn);
            assignTableOffsets(tableStarts, span);
        } else {
            splitLongGaps();
        }
    }

    /**
     * Converts table positions into indices. Each table start becomes its index in tableBounds and
     * each bound its index in rowPositions; a missing entry is logged.
     */
    private void assignTableOffsets(int[] tableStarts, int[] span) {
        for (int i=0; i<tableStarts.length; i++) {
            // change the tables offsets by reference
            int index = tableBounds.indexOf(tableStarts[i]);
            if (index == -1) {
                ReportHelper.error("index out of bound in table "+i);
            }
            tableStarts[i] = index;
        }
        tableOffsets = new int[tableBounds.size()];
        int columnIndex = -1;
        for (int i=0; i<tableBounds.size(); i++) {
            int bound = tableBounds.elementAt(i);
            columnIndex = rowPositions.indexOf(bound);
            if (columnIndex == -1) {
                ReportHelper.error("index out of bound in table "+i);
            }
            tableOffsets[i] = columnIndex;
        }
        // After the loop columnIndex holds the grid index of the rightmost bound.
        lastPosition = columnIndex;
        for (int i=0; i<tableRows.size(); i++) {
            int[] row2 = tableRows.getRow(i);
            int columnLabelCount = span[i];
            // Room for the first column, the counted inner columns and the bounds, plus one slot
            // when no inner column was counted but column 0 is set.
            int maxIndex = 1 + columnLabelCount + tableBounds.size() - 1;
            if (columnLabelCount == 0 && row2[0] > 0) {
                maxIndex++;
            }
            int[] data = new int[maxIndex];
            int k = 0;
            // The first entry is the grid column of the table's left edge.
            int firstColumn = getRowPosition(i);
            data[k++] = firstColumn;
            int max = row2.length - 1;
            // convert absolute positions to relative column positions
            for (int j=1; j<max; j++) {
                int field = row2[j];
                if (field != -1) {
                    int labelIndex = rowPositions.indexOf(field);
                    if (labelIndex == -1) {
                        ReportHelper.error("index of row label "+j+" of table "+i+" = -1");
                    }
                    data[k++] = labelIndex;
                    // row2 keeps the index as well, replacing the position.
                    row2[j] = labelIndex;
                }
            }
            // Bounds are appended from the table's own start bound to the rightmost one: with
            // bounds 0 to 2 and start index 1, the offsets of bounds 1 and 2 are appended.
            int startColumn = tableStarts[i];
            for (int j=startColumn; j<tableBounds.size(); j++) {
                data[k++] = tableOffsets[j];
            }
            tableData.add(data);
        }
        // free for the gc
        tableRows = null;
        // Both lists are released, so buildTables can run only once per layout and nothing after
        // this point may read them.
        tableBounds = null;
    }

    /**
     * Moves each table so its widest column ends on a bound, then snaps its inner column ends into
     * the grid.
     */
    private void computeTableStarts(int[] tableStarts, int[] span, int[] specialColumn) {
        for (int i = 0; i < tableStarts.length; i++) {
            int[] row2 = tableRows.getRow(i);
            int max = tableStarts[i];
            //get position in first row
            int pos = 0;
            int size = tableBounds.size();
            // Finds the first bound at or right of the table's end, logging when that bound lies a
            // full columnDistance or more beyond it. With bounds 7000, 8500 and 10000 and step
            // 1500, an end of 8000 picks 8500 (8000 is above 8500 minus 1500); an end of 11000
            // finds none and takes the last bound.
            for (; pos < size; pos++) {
                if (max <= tableBounds.elementAt(pos)) {
                    if (max <= tableBounds.elementAt(pos)-columnDistance) {
                        ReportHelper.error("xls export : wrong column distance table "+i);
                    }
                    break;
                }
            }
            if (pos == size && size > 0) {
                pos = size-1;
            }
            max = tableBounds.elementAt(pos);
            boolean indentLabel = ((CrossTab)tables.elementAt(i)).isRowIndentLabel();
            // With indented labels the table end is simply moved onto the bound; otherwise
            // adjustColumn shifts the columns by the difference.
            if (indentLabel) {
                tableStarts[i] = max;
            } else {
                tableStarts[i] = adjustColumn(row2, max - tableStarts[i], max, span[i], specialColumn[i], indentLabel);
                // With two or more columns, the last positive entry is found from the end. Every
                // earlier positive entry is then added to rowPositions with tolerance 160, lowered
                // to its distance from that last entry minus 2 when closer: last 5000 and entry
                // 4900 give tolerance 98. The snapped value replaces the entry.
                if (span[i] >= 2) { // more than one columns to scale
                    int jMax = indentLabel ? row2.length : row2.length - 1;
                    int fontID = 160;
                    int lastColumnStart = -1;
                    int j = jMax;
                    for (; j >= 0; j--) {
                        lastColumnStart = row2[j];
                        if (lastColumnStart > 0) {
                            break;
                        }
                    }
                    for (int k = j - 1; k > 0; k--) {
                        if (row2[k] > 0) {
                            if (!indentLabel && lastColumnStart - row2[k] > 0) {
                            }
                            if (!indentLabel && lastColumnStart-row2[k] <= fontID) {
                                fontID = lastColumnStart-row2[k]-2;
                            }
                            row2[k] = rowPositions.addWithTolerance(row2[k], fontID);
                            // another column start, we have maybe different column distances
                            fontID = 160;

                        }
                    }
                }
            }
        }
    }

    /**
     * Column i takes the converted distance between positions i and i+1, and the first position
     * only opens the first column. Positions 0, 2000 and 5000 give two columns from the distances
     * 2000 and 3000.
     */
    private void buildColumnSpans() {
        int lastX1 = 0;
        int columnCount = 0;
        for (int i = 0; i < rowPositions.size(); i++) {
            int x1 = rowPositions.elementAt(i);
            if (i == 0) {
                lastX1 = rowPositions.elementAt(i);
                continue;
            }
            columnSpans[columnCount++] = ExcelSectionRenderer.toExcelWidth(x1 - lastX1);
            lastX1 = x1;
        }
    }

    /**
     * Sets up across-then-down labels once per section; a pageIndex2 other than 0 means it was
     * already done, so the method returns at once.
     */
    private void applyMultiLabel(ExcelSectionRenderer section) {
        if (section.getDataContext().mailingLabelWidth != 0 && section.getDataContext().acrossThenDown) {
            if (section.getPageIndex2() != 0) {
                return;
            }
            // The pitch is label width plus horizontal gap, and labels per row is (width + gap) /
            // pitch. Width 10000, label 3000 and gap 500 give pitch 3500 and 10500 / 3500 = 3
            // labels.
            int newPageCount = section.getDataContext().mailingLabelWidth+section.getDataContext().mailingLabelDistanceHorizontal;
            section.setPageCount(newPageCount);
            int sectionWidth = section.getLayoutHeight();
            if (sectionWidth < newPageCount) {
                ReportHelper.warn("excel export: multilabel width is greater as page width");
            }
            section.setPageIndex2((sectionWidth+section.getDataContext().mailingLabelDistanceHorizontal)/newPageCount);
            if (labelGroups == null) {
                labelGroups = new Hashtable<ReportElement, CellIndex>();
                labelLinks = new Hashtable<ReportElement, CellIndex>();
            }
            section.setCellStyles(labelGroups);
            section.setRowStyles(labelLinks);
            // A renderer with an id other than 0 shares the same maps with the top-level report,
            // so both see the same label groups.
            if (section.id != 0) {
                report.setCellStyles(labelGroups);
                report.setRowStyles(labelLinks);
            }
        }
    }

    /**
     * True for a top line color with non-zero alpha or a background color formula; such a section
     * gets grid positions of its own.
     */
    private boolean hasVisibleBackground(ReportContainer section) {
        Color color = ColorUtils.fromPacked(section.getTopLineStyle());
        if (color != null && color.getAlpha() != 0) {
            return true;
        }
        if (section.backgroundColorFormula != null) {
            return true;
        }
        return false;
    }

    /**
     * Besides the color checks, true when a border color or its formula is set and any side has a
     * border value or formula.
     */
    private boolean hasLabelFormat(ChartGroup element2) {
        Color color = ColorUtils.fromPacked(element2.getTopLineStyle());
        if (color != null && color.getAlpha() != 0) {
            return true;
        }
        if (element2.backgroundColorFormula != null) {
            return true;
        }
        if (element2.borderColor != -1 || element2.borderColorFormula != null) {
            if (element2.leftBorder != 0 || element2.leftBorderFormula != null) {
                return true;
            }
            if (element2.topBorder != 0 || element2.topBorderFormula != null) {
                return true;
            }
            if (element2.rightBorder != 0 || element2.rightBorderFormula != null) {
                return true;
            }
            if (element2.bottomBorder != 0 || element2.bottomBorderFormula != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Add additional positions for the end of the table an the borders
     *
     * @param columnStart the start positions of the tables
     */
    private void addTableEnds(int[] columnStart) {
        // find maximum column start position and add that to position list if a crosstab is available
        int linePosition = rowPositions.size()>0?rowPositions.elementAt(rowPositions.size()-1):0;
        // Tracks the largest and smallest table end. The largest becomes the right end and is
        // added to the grid when it lies at least 160 beyond the last grid position.
        int max = columnStart[0];
        int min = max;
        for (int i=1; i<columnStart.length; i++) {
            if (columnStart[i] > max) {
                max = columnStart[i];
            } else if (columnStart[i] < min) {
                min = columnStart[i];
            }
        }
        if (max >= linePosition+160) {
            linePosition = max;
            rowPositions.addValue(linePosition);
        }
        // calculate the column bounds in relation to first column start
        tableBounds = new SortedIntList();
        tableBounds.addValue(linePosition);
        int last = linePosition;
        // Bounds are placed leftwards from the end in steps of columnDistance, down to the
        // leftmost table start. End 10000, step 1500 and leftmost start 6000 give bounds 7000,
        // 8500 and 10000. Without a positive columnDistance no further bounds are added.
        while (columnDistance > 0 && min <= last-columnDistance) {
            last -= columnDistance;
            int position = rowPositions.addWithTolerance(last, MIN_GAP*40);
            tableBounds.addWithTolerance(position, 0);
        }
    }

    /**
     * For each crosstab, computes widths and column ends from the left position stored on its
     * CellFormat during measuring. It counts the columns from index 1 that are set (not -1) and
     * records the largest end and its index. When only column 0 is set, its end is used and the
     * index stays 0.
     */
    private void collectTableMeasures(int[] columnStart, int[] columnPosition, int[] specialColumn) {
        for (int i = 0; i < tables.size(); i++) {
            CrossTab crossTab = (CrossTab)tables.elementAt(i);
            if (i == 0) {
                initColumnMetrics(crossTab);
            }
            int[] newRow = computeRowStarts(crossTab, computeRowWidths(crossTab));
            int actualColumnPosition = 0;
            int maxPosition = 0;
            int maxIndex = 0;
            for (int j = 1; j < newRow.length; j++) {
                if (newRow[j] != -1) {
                    actualColumnPosition++;
                    if (newRow[j] > maxPosition) {
                        maxPosition = newRow[j];
                        maxIndex = j;
                    }
                }
            }
            if (maxIndex == 0) {
                if (newRow[0] != -1) {
                    maxPosition = newRow[0];
                } else {
                    ReportHelper.error("excel export: first column position not defined");
                }
            }
            columnPosition[i] = actualColumnPosition;
            columnStart[i] = maxPosition;
            specialColumn[i] = maxIndex;
            tableRows.add(newRow);
        }
    }

    /**
     * Runs for the first crosstab only; cellPadding and columnDistance come from that table's row
     * height and last column header.
     */
    void initColumnMetrics(CrossTab crossTab) {
        if (columnDistance == -1) {
            CrosstabHeaders columns = crossTab.getColumns();
            cellPadding = crossTab.getSettings().getRowHeight()*2;
            if (columns.size() != 0) {
                columnDistance = columns.getHeader(columns.size()-1).getWidth();
            }
        }
    }

    /**
     * Return the position of a table
     *
     * @param pos
     *            the table index
     * @return the excel column of the table
     */
    private int getRowPosition(int pos) {
        // Grid index of the crosstab's left edge as stored in its CellFormat during measuring; -1
        // if that position is not in the list.
        CrossTab crossTab = (CrossTab)tables.elementAt(pos);
        // return excel column
        return rowPositions.indexOf(((CellFormat)crossTab.userObject).getFontIndex());
    }

    /**
     * Ändert die Breite einer Spalte aber hält die gesammt Crosstab Breite konstant
     *
     * @param row
     *            Alle Spalten die beteiligt sind
     * @param delta
     *            die zusätzliche Breite
     * @param max
     *            die max. Breite
     * @param availableColumns
     *            Anzahl benutzter Spalten
     * @param lastColumn
     *            die zu verändernde Spalte
     * @return die neue Position der veränderten Spalte
     */
    private int adjustColumn(int[] row, int delta, int max, int availableColumns, int lastColumn, boolean indentLabel) {
        // For more than one column and a difference above 160, every column widens by delta /
        // columns: ends 1000, 2000 and 3000 with delta 600 become 1200, 2400 and 3600. The
        // remainder, max minus the last shifted end, goes to lastColumn, so that column ends on
        // max. Smaller differences go entirely to lastColumn, and entry 0 is never scaled.
        if (availableColumns > 1 && Math.abs(delta) > MIN_GAP*40) {
            int scale = delta/availableColumns;
            if (scale != 0) {
                int column = 0;
                int ret = 0;
                for (int i=1; i<row.length; i++) {
                    if (row[i] > 0) {
                        column += scale;
                        row[i] += column;
                        ret = row[i];
                    }
                }
                delta = max - ret;
            }
        }
        row[lastColumn] += delta;
        return row[lastColumn];
    }

    /**
     * Berechnet alle Spaltenbreiten einer Tabelle
     *
     * @param crossTab
     *            die Tabelle
     * @return die Breiten aller Zeilen
     */
    private int[] computeRowWidths(CrossTab crossTab) {
        // Each row header width is its field or text width plus cellPadding. A header with a text
        // border, or the first header when the crosstab has a border line, counts as 0 and is
        // skipped later.
        int[] widths = new int[crossTab.getRowCount()];
        int maxIndentLabelSize = 0;
        int currentIndent = 0;
        for (int j=0; j<widths.length; j++) {
            CrosstabHeaderElement row = crossTab.getRow(j);
            boolean dummy = FontWidthHelper.hasTextBorder(row);
            dummy = dummy || (j==0 && FontWidthHelper.hasBorderLine(crossTab));
            if (!dummy) {
                if (row.getFieldElement() != null) {
                    widths[j] = row.getFieldElement().getWidth()+cellPadding;
                } else if (row.getTextElement() != null && row.getTextElement().getWidth() > 0) {
                    widths[j] = row.getTextElement().getWidth()+cellPadding;
                } else {
                    ReportHelper.warn("width  of row["+j+"] not defined "+row.getTextElement());
                    widths[j] = 0;
                }
                if (crossTab.isRowIndentLabel()) {
                    // Indented labels grow by indent level times indent size, and all non-zero
                    // widths are then set to the largest: widths 1000 and 800 with indent size 200
                    // give 1000 and 1000.
                    int indentedWidth = widths[j] + currentIndent * crossTab.getRowIndentLabelSize();
                    if (indentedWidth > maxIndentLabelSize) {
                        maxIndentLabelSize = indentedWidth;
                    }
                    currentIndent++;
                }
            } else {
                widths[j] = 0;
            }
        }
        if (crossTab.isRowIndentLabel()) {
            for (int j=0; j<widths.length; j++) {
                if (widths[j] != 0) {
                    widths[j] = maxIndentLabelSize;
                }
            }
        }
        return widths;
    }

    private int[] computeRowStarts(CrossTab crossTab, int[] widths) {
        // Row ends are absolute, the crosstab's left position plus widths. With indented labels
        // only two slots are filled, from the first two non-zero widths; the second copies the
        // first when only one exists.
        int length = crossTab.isRowIndentLabel() ? 2 : widths.length;
        if (length == 0) {
            return null;
        }
        int[] row = new int[length];
        int maxColumnPosition = -1;
        int baseColumn = ((CellFormat)crossTab.userObject).getFontIndex();

        if (crossTab.isRowIndentLabel()) {
            int currentColumn = 0;
            for (int i=0; i<widths.length; i++) {
                if (widths[i] != 0) {
                    row[currentColumn++] = baseColumn + widths[i];
                    if (currentColumn == length) {
                        break;
                    }
                }
            }
            if (currentColumn < length) {
                row[length-1] = row[length-2]; // and move the other free cells to
            }
        } else {
            // Otherwise the column ends from index 1 accumulate from the left position, leaving
            // out column 0's width, and hidden columns get -1. Left 1000 and widths 500, 0, 700,
            // 300 give -1, 1700 and 2000 for columns 1 to 3, and 1500 for column 0.
            maxColumnPosition = baseColumn; // column 1 position
            boolean found = false;
            for (int j=1; j<widths.length; j++) { // skip first column!
                if (widths[j] != 0) { // handle only visible columns
                    maxColumnPosition = maxColumnPosition + widths[j];
                    row[j] = maxColumnPosition;
                    found = true;
                    continue;
                }
                row[j] = -1;
            }
            // Column 0 ends at left plus its width. When it has no width and no other column is
            // set, column 0's x is used instead; otherwise it is -1.
            if (widths[0] != 0) {
                row[0] = baseColumn + widths[0];
            } else if (!found) { // only column 0 is used
                if (crossTab.getColumnCount() > 0 && crossTab.getColumn(0).x > 0) {
                    row[0] = baseColumn + crossTab.getColumn(0).x;
                } else {
                    ReportHelper.error("Cannot set column 0 : no data available");
                }
            } else {
                row[0] = -1; // invisible
            }
        }
        return row;
    }

    /**
     * Converts an element's stored left and right positions into column indices: indent becomes
     * the left index, fillIndex the right boundary index and rotation the number of columns
     * between them minus one. Left index 2 and right index 5 give fillIndex 5 and rotation 2; a
     * right index not above the left gives rotation 0 and fillIndex equal to the left index.
     */
    private void setLabelBounds(ReportElement2 element) {
        CellIndex group = getLabelGroup(element, true);
        CellFormat format = (CellFormat)element.userObject;
        if (group != null) {
            // In label-group mode the group resolves its position against the final grid, and a
            // labelLinks entry replaces the element's own right position.
            group.resolve(rowPositions);
            format.setIndent(group.getIndex());
            CellIndex link = labelLinks.get(element);
            int targetIndex;
            if (link != null) {
                link.resolve(rowPositions);
                targetIndex = link.getIndex();
            } else {
                targetIndex = rowPositions.indexOf(format.getAlignment());
            }
            if (targetIndex > format.getIndent()) {
                format.setRotation(targetIndex-format.getIndent()-1);
                format.setFillIndex(targetIndex);
            } else {

                format.setRotation(0);
                format.setFillIndex(format.getIndent());
            }
        } else {
            // no label group, use the cell positions of the grid
            format.setIndent(rowPositions.indexOf(format.getFontIndex()));
            int targetIndex;
            if (element.type != 49) {
                targetIndex = rowPositions.indexOf(format.getAlignment());
            } else {
                // a crosstab may span more than one cell, extend up to its width
                int possibility = rowPositions.floorIndex(format.getFontIndex()+element.getWidth());
                // A crosstab's right index comes from floorIndex of its left position plus its
                // width, and is never below its left index.
                targetIndex = possibility >= format.getIndent()?possibility:format.getIndent();
            }
            if (targetIndex > format.getIndent()) {
                format.setFillIndex(targetIndex);
                format.setRotation(targetIndex-format.getIndent()-1);
            } else {
                format.setRotation(0);
                format.setFillIndex(format.getIndent());
            }
        }
    }

    /**
     * Use label with two-dimensional index.
     * @param left true=left bound, false=right bound
     */
    private CellIndex getLabelGroup(Object key, boolean left) {
        // Only the left lookup is called in this class; both maps return null before
        // applyMultiLabel creates them.
        if (left) {
            if (labelGroups == null) {
                return null;
            }
            return labelGroups.get(key);
        } else {
            if (labelLinks == null) {
                return null;
            }
            return labelLinks.get(key);
        }
    }

    /**
     * True when the field's section has value type 6, 4, 7 or 8 and a section type other than 10
     * and 12; a field without a section gives false.
     */
    private boolean isNumericField(TextElement element) {
        if (element.getSection() != null) {
            int valueType = element.getSection().getValueType();
            if (valueType == 6
                    || valueType == 4
                    || valueType == 7 || valueType == 8) {
                if (element.getSection().type != 10 &&
                        element.getSection().type != 12) {
                    return true;
                }
            }
        }
        return false;
    }

    private void splitLongGaps() {
        if (SPLIT_LONG_COLUMNS) {
            // Walks the gaps from right to left, so positions inserted right of i do not move the
            // indices of gaps still to be checked. A gap of 40000 starting at 0 adds 15000 and
            // 30000, leaving 10000.
            for (int i=rowPositions.size()-2; i>=0; i--) {
                int gap = rowPositions.elementAt(i+1) - rowPositions.elementAt(i); // get the gap between cols
                int max = rowPositions.elementAt(i);
                while (gap > 15000) {
                    max += 15000;
                    rowPositions.addWithTolerance(max, MIN_GAP*40);
                    gap -= 15000;
                }
            }
        }
    }

}

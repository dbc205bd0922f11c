/*
 * Keeps a crosstab's headers, cells, section and overall extent in step: once enabled, a change of
 * position, size or border on the crosstab or one of its parts triggers a layout pass in one
 * direction. Each pass builds per-slot metrics (leading border, border span, extent and the gaps
 * between slots) from the current elements, then lets the changed element override or rescale the
 * extents of its own slots, and finally writes positions and sizes back. One algorithm serves both
 * directions through LayoutContext: the horizontal context uses x and width, and the vertical one
 * uses y and height with rows and columns swapped. Metrics are rebuilt on every pass, so the only
 * state kept between events is the crosstab reference and the enabled flag.
 */
package com.inet.report;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.report.font2.FontWidthHelper;
import com.inet.report.cache3.PointList;

class ReportLayoutListener implements PropertyChangeListener, Serializable {
    /**
     * The crosstab being laid out; it also supplies the padding, subdivision setting, line widths
     * and cell groups read by both contexts.
     */
    private final CrossTab container;

    /**
     * Starts false, so propertyChange and both layout methods return without any work until
     * setEnabled(true) is called.
     */
    private boolean enabled;

    /**
     * The computed values for all slots of one layout direction.
     */
    private static class LayoutMetrics {
        /**
         * Per slot, the largest leading border of the elements in it; element starts are inset
         * past this border.
         */
        private int[] sizes;
        /**
         * Per slot, the largest border span (leading plus trailing border); subtracting it from an
         * extent leaves the content size.
         */
        private int[] maxSizes;
        /**
         * Per slot, the extent the slot occupies along the layout direction, with borders and
         * padding included; applyPositions adds these up into absolute coordinates.
         */
        private int[] positions;
        /**
         * One entry more than there are slots: gaps[0] comes before slot 0, gaps[k + 1] follows
         * slot k, and the last entry follows the final slot.
         */
        private int[] gaps;
    }

    /**
     * Lower bound for the content extent of every slot and changed element, applied before padding
     * and borders are added.
     */
    private static final int MIN_SIZE = 60;

    ReportLayoutListener(@Nonnull CrossTab container) {
        this.container = container;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    boolean isEnabled() {
        return enabled;
    }

    @Nonnull
    private LayoutMetrics buildLayout(@Nonnull LayoutContext ctx) {
        CrosstabHeaders rowHeaders = ctx.getRowHeaders();
        CrosstabHeaders colHeaders = ctx.getColumnHeaders();
        CellContainer cells = container.getCells();
        boolean collapsed = rowHeaders.isCollapsed();
        // There is at least one leading slot even for one header; with several uncollapsed
        // headers, header 0 has no slot of its own and header r + 1 uses slot r.
        int spanCount = Math.max(1, rowHeaders.size() - 1);
        int subdivisions = ctx.getSubdivisions();
        int[] sizes = new int[colHeaders.size() * subdivisions + spanCount];
        int[] maxSizes = new int[sizes.length];
        int[] positions = new int[sizes.length];
        int[] gaps = new int[positions.length + 1];
        int doublePadding = 2 * ctx.getPadding();
        // Space before the first slot, taken from the crosstab's line widths.
        gaps[0] = ctx.getLeadSpacing();
        // Collapsed headers share slot 0, so its extent must fit each header's span plus its
        // indent of r * indentSize.
        if (collapsed) {
            int indentSize = rowHeaders.getIndentSize();
            for (int r = 0; r < rowHeaders.size(); r++) {
                CrosstabHeader header = rowHeaders.getHeader(r);
                ReportElement headerElement = header.getActiveElement();
                sizes[0] = Math.max(sizes[0], ctx.getLeadingBorder(headerElement));
                maxSizes[0] = Math.max(maxSizes[0], ctx.getBorderSpan(headerElement));
                positions[0] = Math.max(positions[0], ctx.getHeaderSpan(header) + r * indentSize);
            }
            // A collapsed area uses only slot 0, so the tail spacing follows directly after it.
            gaps[1] = ctx.getTailSpacing();
        } else if (rowHeaders.size() == 1) {
            CrosstabHeader header = rowHeaders.getHeader(0);
            ReportElement headerElement = header.getActiveElement();
            sizes[0] = Math.max(sizes[0], ctx.getLeadingBorder(headerElement));
            maxSizes[0] = Math.max(maxSizes[0], ctx.getBorderSpan(headerElement));
            positions[0] = ctx.getHeaderSpan(header);
            gaps[1] = ctx.getTailSpacing();
        } else {
            // Each nested header gets its own slot, sized by its field element's outer size plus
            // padding on both sides.
            for (int r = 0; r < spanCount; r++) {
                TextElement fieldElement = rowHeaders.getHeader(r + 1).getFieldElement();
                sizes[r] = Math.max(sizes[r], ctx.getLeadingBorder(fieldElement));
                maxSizes[r] = Math.max(maxSizes[r], ctx.getBorderSpan(fieldElement));
                positions[r] = ctx.getOuterSize(fieldElement) + doublePadding;
                gaps[r + 1] = ctx.getGapSpacing();
            }
            // Overwrites the gap that the loop set last, so the space between the leading slots
            // and the first column slot is the tail spacing.
            gaps[spanCount] = ctx.getTailSpacing();
        }

        // There is one slot per column header and subdivision; each slot takes the widest borders
        // and the largest extent of all cell groups under that header.
        for (int r = 0; r < colHeaders.size(); r++) {
            CrosstabHeader header = colHeaders.getHeader(r);
            for (int s = 0; s < subdivisions; s++) {
                int cellLeft = 0;
                int cellRight = 0;
                // Without subdivisions the header's own span is the starting extent, so a header
                // larger than its cells still widens the slot.
                int cellSpan = subdivisions == 1 ? ctx.getHeaderSpan(header) : 0;
                if (cells.getElementCount() > 0) {
                    for (int g = 0; g < cells.getGroupCount(); g++) {
                        CrossTabCell cell = cells.getCellGroup(g);
                        if (ctx.getCellHeader(cell) == header) {
                            TextElement cellElement = cell.getCell(s);
                            cellLeft = Math.max(cellLeft, ctx.getLeadingBorder(cellElement));
                            cellRight = Math.max(cellRight, ctx.getBorderSpan(cellElement));
                            cellSpan = Math.max(cellSpan, ctx.getCellSlotSize(cell, s));
                            // With a single slot per header, all elements of the cell share that
                            // slot, so each element's size is checked.
                            if (subdivisions == 1) {
                                for (int c = 1; c < cell.getCellCount(); c++) {
                                    cellSpan = Math.max(cellSpan, ctx.getCellSlotSize(cell, c));
                                }
                            }
                        }
                    }
                }
                // The text element of the last column header is left out of the border checks
                // below.
                TextElement2 textElement = r == colHeaders.size() - 1 ? null : header.getTextElement();
                TextElement fieldElement = header.getFieldElement();
                // edge first holds the leading border of the header elements (on the first slot)
                // and then, on the last slot, the larger of that and their trailing border; with
                // one subdivision both steps apply to the same slot.
                int edge = 0;
                if (s == 0) {
                    if (textElement != null) {
                        edge = ctx.getLeadingBorder(textElement);
                    }
                    if (fieldElement != null) {
                        edge = Math.max(edge, ctx.getLeadingBorder(fieldElement));
                    }
                    if (edge > cellLeft) {
                        cellLeft = edge;
                    }
                }
                if (s == subdivisions - 1) {
                    if (textElement != null) {
                        edge = Math.max(edge, ctx.getBorderSpan(textElement) - ctx.getLeadingBorder(textElement));
                    }
                    if (fieldElement != null) {
                        edge = Math.max(edge, ctx.getBorderSpan(fieldElement) - ctx.getLeadingBorder(fieldElement));
                    }
                }
                // Makes the slot's border span at least the leading border plus edge. For example,
                // cellLeft 2 and trailing border 3 give edge 3, so cellRight rises to 5 when the
                // cells reported only 4.
                if (edge + cellLeft > cellRight) {
                    cellRight = edge + cellLeft;
                }
                int idx = positions.length - (r + 1) * subdivisions + s;
                sizes[idx] = cellLeft;
                maxSizes[idx] = cellRight;
                positions[idx] = cellSpan;
                // This is the gap after the last slot of header r, i.e. between header r and
                // header r - 1; slots inside one header keep a zero gap.
                if (s == 0 && r > 0) {
                    gaps[idx + subdivisions] = ctx.getGroupGap();
                }
            }
        }
        // The gap after header 0, which closes the whole array.
        gaps[positions.length] = ctx.getFinalGap();

        LayoutMetrics metrics = new LayoutMetrics();
        metrics.sizes = sizes;
        metrics.maxSizes = maxSizes;
        metrics.positions = positions;
        metrics.gaps = gaps;
        return metrics;
    }

    /**
     * Lets the element whose property changed decide the extent of its slots, so an edited size is
     * kept instead of being replaced by the measured maximum. A null element or the crosstab
     * itself leaves the metrics as built. An element found in no header list and no cell group
     * raises IllegalStateException.
     */
    private void adjustForElement(@Nonnull LayoutContext ctx, @Nonnull LayoutMetrics metrics, @Nullable ReportElement element) {
        final int[] positions = metrics.positions;
        final int[] maxSizes = metrics.maxSizes;

        if (element != container && element != null) {
            CrosstabHeaders rowHeaders = ctx.getRowHeaders();
            CrosstabHeaders colHeaders = ctx.getColumnHeaders();
            CellContainer cells = container.getCells();
            // outerSize minus borderSpan is the element's own width or height, because outerWidth
            // and outerHeight add the same border pair. For example, width 40 with padding 5 gives
            // max(40, 60) + 10 = 70.
            int size = Math.max(ctx.getOuterSize(element) - ctx.getBorderSpan(element), MIN_SIZE) + 2 * ctx.getPadding();
            int rowIndex = rowHeaders.indexOfElement(element);
            if (rowIndex >= 0) {
                // Slot 0 only grows here. It must hold this element at its indent plus borders,
                // and it is never smaller than the deepest indent plus padding and MIN_SIZE.
                if (rowHeaders.isCollapsed()) {
                    int indentSize = rowHeaders.getIndentSize();
                    positions[0] = Math.max(positions[0], Math.max(size + rowIndex * indentSize + maxSizes[0],
                                                                   (rowHeaders.size() - 1) * indentSize + 2 * ctx.getPadding() + MIN_SIZE));
                } else {
                    int spanCount = Math.max(1, rowHeaders.size() - 1);
                    // Elements of type 36 set their own slot directly; any other element of the
                    // header rescales the slots from rowIndex up to spanCount.
                    if (element.getType() == 36) {
                        positions[rowIndex - 1] = size + maxSizes[rowIndex - 1];
                    } else {
                        scaleRange(ctx, metrics, rowIndex, spanCount, size, false);
                    }

                }
                return;
            }
            int colIndex = colHeaders.indexOfElement(element);
            if (colIndex >= 0) {
                int spanCount = Math.max(1, colHeaders.size() - 1);
                int subdivisions = ctx.getSubdivisions();
                // This is the first slot of this column header, following the reverse order built
                // in buildLayout.
                int index = positions.length - (colIndex + 1) * subdivisions;
                if (element.getType() == 36) {
                    if (colHeaders.isCollapsed()) {
                        // A collapsed header rescales only its own slots. Otherwise the range
                        // starts at length - (spanCount + 1) * subdivisions, which for two or more
                        // column headers is the first column slot, and ends after this header's
                        // slots.
                        scaleRange(ctx, metrics, index, index + subdivisions, size, true);
                    } else {
                        scaleRange(ctx, metrics, positions.length - (spanCount + 1) * subdivisions, index + subdivisions, size, true);
                    }
                } else if (subdivisions == 1) {
                    // With a single slot the extent is set directly, and the slot's border span is
                    // added back on top of the content size.
                    positions[index] = size + maxSizes[index];
                } else {
                    scaleRange(ctx, metrics, index, index + subdivisions, size, true);
                }
                return;
            }
            int cellIndex = cells.indexOfCell(element);
            if (cellIndex >= 0) {
                CrossTabCell cell = cells.getCellGroup(cellIndex);
                int subdivisions = ctx.getSubdivisions();
                int sub = ctx.getCellSlotIndex(cell, element);
                // With subdivisions, the extent comes from this element's own slot size, including
                // its padding rules, instead of the shared size.
                if (subdivisions > 1) {
                    size = ctx.getCellSlotSize(cell, sub);
                }
                // The slot is found through the header that owns the cell in this direction, plus
                // the element's subdivision index.
                int index = positions.length - (colHeaders.indexOfHeader(ctx.getCellHeader(cell)) + 1) * subdivisions + sub;
                positions[index] = size + maxSizes[index];
                return;
            }
            throw new IllegalStateException();
        }
    }

    /**
     * Scales the slots from 'from' (inclusive) to 'to' (exclusive) by one common ratio. Their sum
     * then matches size plus the leading border of the first slot and the trailing border of the
     * last, but is never less than MIN_SIZE per slot.
     */
    private void scaleRange(@Nonnull LayoutContext ctx, @Nonnull LayoutMetrics metrics, int from, int to, int size, boolean padded) {
        final int[] positions = metrics.positions;
        final int[] sizes = metrics.sizes;
        final int[] maxSizes = metrics.maxSizes;
        int padding = ctx.getPadding();
        int subdivisions = ctx.getSubdivisions();
        // When padded with at least three subdivisions, the outer padding of each header group is
        // taken out before scaling and restored afterwards, so only content grows. The loops step
        // by subdivisions and touch the first and last slot of each group.
        boolean inset = padded && subdivisions >= 3;
        if (inset) {
            size -= 2 * padding;
            for (int k = from; k < to; k += subdivisions) {
                positions[k] -= padding;
                positions[k + subdivisions - 1] -= padding;
            }
        }
        int total = 0;
        for (int k = from; k < to; k++) {
            total += positions[k];
        }
        // Example: slots 100 and 50 (total 150), size 200, sizes[from] 1, maxSizes[to - 1] 2,
        // sizes[to - 1] 1, padding 10 and no inset give target max(202, 2 * 60 + 20 = 140) = 202,
        // a ratio of about 1.347.
        double ratio = (double) Math.max(size + (sizes[from] + maxSizes[to - 1] - sizes[to - 1]), (to - from) * MIN_SIZE  + (inset ? 0 : 2 * padding)) / total;
        for (int k = from; k < to; k++) {
            // The compound assignment narrows back to int and truncates: the example yields 134
            // and 67, so the sum can end up a few units below the target.
            positions[k] *= ratio;
        }
        if (inset) {
            for (int k = from; k < to; k += subdivisions) {
                positions[k] += padding;
                positions[k + subdivisions - 1] += padding;
            }
        }
    }

    /**
     * Turns the metrics into absolute coordinates starting at the context's origin. It places the
     * leading area first, then each column header with its cells, and finally the crosstab's own
     * extent. i is how far the crosstab itself moved; the section's child elements are shifted by
     * it so they follow.
     */
    private void applyPositions(@Nonnull LayoutContext ctx, @Nonnull LayoutMetrics metrics, int i) {
        final int[] sizes = metrics.sizes;
        final int[] maxSizes = metrics.maxSizes;
        final int[] positions = metrics.positions;
        final int[] gaps = metrics.gaps;
        CrosstabHeaders rowHeaders = ctx.getRowHeaders();
        CrosstabHeaders colHeaders = ctx.getColumnHeaders();
        CellContainer cells = container.getCells();
        CrosstabSection section = container.getSection2();
        boolean collapsed = rowHeaders.isCollapsed(), collapsed2 = colHeaders.isCollapsed();
        // Number of leading slots in use: one when collapsed, otherwise one per header after the
        // first.
        int rowCount = collapsed ? 1 : Math.max(1, rowHeaders.size() - 1);
        int subdivisions = ctx.getSubdivisions();
        int padding = ctx.getPadding();
        int pos = ctx.getOrigin() + gaps[0];
        int total = 0;
        // end becomes the extent of the whole leading area: all leading slots and the gaps between
        // them, without the gap after the last one.
        for (int k = 0; k < rowCount; k++) {
            total += positions[k] + gaps[k + 1];
        }
        int end = total - gaps[rowCount];
        ctx.setElementPos(section, pos);
        ctx.setElementSize(section, end);
        if (i != 0) {
            PointList children = section.getElementSection();
            for (int k = 0; k < children.size(); k++) {
                ctx.shiftElement((ReportElement2)children.get(k), i);
            }
        }
        // Header 0 spans the whole leading area; its text starts after the padding and the leading
        // border.
        CrosstabHeader firstHeader = rowHeaders.getHeader(0);
        TextElement2 firstText = firstHeader.getTextElement();
        ctx.setHeaderPos(firstHeader, pos);
        ctx.setElementPos(firstText, pos + padding + sizes[0]);
        ctx.setHeaderSize(firstHeader, end);
        // When collapsed, the size of header 0's text element is not set by this pass.
        if (!collapsed) {
            ctx.setElementSize(firstText, end - 2 * padding - maxSizes[0]);
        }
        // endPos is where the first column slot starts: past the leading area and its tail gap.
        int endPos = pos + end + gaps[rowCount];
        // This is the leading border of the first column slot, used below to inset the field
        // elements of column headers.
        int lastMax = sizes[rowCount];
        for (int r = 1; r < rowHeaders.size(); r++) {
            CrosstabHeader header = rowHeaders.getHeader(r);
            TextElement fieldElement = header.getFieldElement();
            int rowSize, rowMax, rowPos;
            // Collapsed headers stay in slot 0, each indented by one more indentSize and shortened
            // by the same amount. For example, with indent 10 and slot 90, header 2 starts 20 in
            // and spans 70.
            if (collapsed) {
                int indentSize = rowHeaders.getIndentSize();
                pos += indentSize;
                rowSize = sizes[0];
                rowMax = maxSizes[0];
                rowPos = positions[0] - indentSize * r;
            } else {
                rowSize = sizes[r - 1];
                rowMax = maxSizes[r - 1];
                rowPos = positions[r - 1];
                ctx.setElementSize(fieldElement, rowPos - 2 * padding - rowMax);
            }
            ctx.setHeaderPos(header, pos);
            ctx.setElementPos(fieldElement, pos + padding + rowSize);
            ctx.setHeaderSize(header, rowPos);
            // end shrinks and pos advances past this header's slot and gap, so the text and the
            // next header start after it.
            if (!collapsed) {
                end -= rowPos + gaps[r];
                pos += rowPos + gaps[r];
            }
            TextElement2 text = header.getTextElement();
            ctx.setElementPos(text, pos + padding + rowSize);
            ctx.setElementSize(text, Math.max(0, end - 2 * padding - rowMax));
        }
        // colPos accumulates field spans for nested column headers. cursor walks the column slots
        // in index order, which is header order from last to first.
        int colPos = 0, cursor = endPos;
        for (int r = colHeaders.size() - 1; r >= 0; r--) {
            CrosstabHeader header = colHeaders.getHeader(r);
            int subTotal = 0;
            for (int s = 0; s < subdivisions; s++) {
                subTotal += positions[positions.length - r * subdivisions - s - 1];
            }
            int baseIndex = positions.length - (r + 1) * subdivisions;
            int leadSize = sizes[baseIndex];
            int leadMax = maxSizes[baseIndex];
            int lastIndex = positions.length - r * subdivisions - 1;
            // This is the trailing border of the header's last slot: its border span minus its
            // leading border.
            int lastDiff = maxSizes[lastIndex] - sizes[lastIndex];
            TextElement2 text = header.getTextElement();
            ctx.setHeaderPos(header, cursor);
            ctx.setElementPos(text, cursor + padding + leadSize);
            ctx.setHeaderSize(header, subTotal);
            ctx.setElementSize(text, subTotal - 2 * padding - lastDiff - leadSize);
            TextElement fieldElement = header.getFieldElement();
            int fieldSpan;
            // A collapsed column field spans only its own header. A nested field starts at endPos
            // and spans every header placed so far, including the gaps.
            if (collapsed2) {
                fieldSpan = subTotal;
            } else {
                fieldSpan = colPos + subTotal;
            }
            if (fieldElement != null) {
                ctx.setElementPos(fieldElement, endPos + padding + lastMax);
                ctx.setElementSize(fieldElement, fieldSpan - 2 * padding - lastDiff - lastMax);
            }
            // Only collapsed fields move endPos, so each starts at its own header; nested fields
            // all start at the first column slot.
            if (collapsed2) {
                endPos += subTotal + gaps[positions.length - r * subdivisions];
            }
            for (int c = 0; c < cells.getGroupCount(); c++) {
                CrossTabCell cell = cells.getCellGroup(c);
                if (ctx.getCellHeader(cell) == header) {
                    int inner = 0;
                    ctx.setCellPos(cell, cursor);
                    int cellTotal = 0;
                    for (int s = 0; s < cell.getCellCount(); s++) {
                        TextElement cellElement = cell.getCell(s);
                        int cellSize;
                        // Without subdivisions each element fills the header's full extent minus
                        // padding on both sides, inset by the header's leading border.
                        if (subdivisions == 1) {
                            cellSize = subTotal - 2 * padding;
                        } else {
                            // Each element takes its own slot, and outer padding is removed only
                            // at the group's ends. For example, slots 80 and 70 with padding 5
                            // give sizes 75 and 65, and the second element starts 80 plus its
                            // leading border after cursor, exactly at the slot boundary.
                            int idx = positions.length - (r + 1) * subdivisions + s;
                            leadSize = sizes[idx];
                            leadMax = maxSizes[idx];
                            cellTotal += cellSize = positions[idx];
                            if (s == 0) {
                                cellSize -= padding;
                            }
                            if (s + 1 == subdivisions) {
                                cellSize -= padding;
                            }
                        }
                        ctx.setElementPos(cellElement, leadSize + cursor + inner + padding);
                        ctx.setElementSize(cellElement, cellSize - leadMax);
                        if (subdivisions > 1) {
                            inner += cellSize;
                        }
                    }
                    // The cell group covers the header extent, or the sum of its slot extents when
                    // subdivided.
                    ctx.setCellSize(cell, subdivisions == 1 ? subTotal : cellTotal);
                }
            }
            cursor += subTotal + gaps[positions.length - r * subdivisions];
            colPos = fieldSpan + gaps[positions.length - r * subdivisions];
        }
        // The crosstab's extent runs from its origin to the end of the last column slot, including
        // the final gap.
        ctx.setElementSize(container, cursor - ctx.getOrigin());
    }

    /**
     * A full horizontal pass from measured sizes: no element overrides its slots and nothing is
     * shifted.
     */
    void relayoutHorizontal() {
        layoutHorizontal(null, 0);
    }

    /**
     * The order build, adjust, apply matters: adjustForElement rewrites extents from buildLayout
     * before applyPositions turns them into coordinates.
     */
    private void layoutHorizontal(@Nullable ReportElement element, int i) {
        if (!enabled) {
            return;
        }
        HorizontalLayoutContext horizontal = new HorizontalLayoutContext();
        LayoutMetrics metrics = buildLayout(horizontal);
        adjustForElement(horizontal, metrics, element);
        applyPositions(horizontal, metrics, i);
    }

    /**
     * A full vertical pass from measured sizes, with no overriding element and no shift.
     */
    void relayoutVertical() {
        layoutVertical(null, 0);
    }

    private void layoutVertical(@Nullable ReportElement element, int i) {
        if (!enabled) {
            return;
        }
        VerticalLayoutContext vertical = new VerticalLayoutContext();
        LayoutMetrics metrics = buildLayout(vertical);
        adjustForElement(vertical, metrics, element);
        applyPositions(vertical, metrics, i);
    }

    @Override
    public void propertyChange(@Nonnull PropertyChangeEvent event) {
        if (!enabled) {
            return;
        }
        // The cast requires that the listener receives events only from ReportElement sources.
        ReportElement source = (ReportElement)event.getSource();
        String propertyName = event.getPropertyName();
        if (propertyName == "x_position") {
            int i;
            if (source.getClass() == CrossTab.class) {
                // The old value must be an Integer. For example, a move from 100 to 130 shifts the
                // section's children by 30.
                i = source.getX() - ((Integer)event.getOldValue()).intValue();
            } else {
                i = 0;
            }
            layoutHorizontal(source, i);
            return;
        } else if (propertyName == "y_position") {
            int i;
            if (source.getClass() == CrossTab.class) {
                i = source.getY() - ((Integer)event.getOldValue()).intValue();
            } else {
                i = 0;
            }
            layoutVertical(source, i);
            return;
        } else if (propertyName == "width") {
            layoutHorizontal(source, 0);
            return;
        } else if (propertyName == "height") {
            layoutVertical(source, 0);
            return;
        } else if (propertyName == "left border" || propertyName == "right border") {
            layoutHorizontal(source, 0);
            return;
        } else if (propertyName == "top border" || propertyName == "bottom border") {
            layoutVertical(source, 0);
            return;
        }
    }

    /**
     * Abstracts one layout direction, horizontal or vertical, of the crosstab.
     */
    private interface LayoutContext {

        /**
         * Headers stacked along the leading edge in this direction; the vertical context returns
         * the crosstab's columns here.
         */
        CrosstabHeaders getRowHeaders();

        CrosstabHeaders getColumnHeaders();

        int getOrigin();

        int getPadding();

        /**
         * Combined width of the two borders that this context counts for an element.
         */
        int getBorderSpan(ReportElement element);

        int getLeadingBorder(ReportElement element);

        /**
         * Extent needed for cell element c, at least MIN_SIZE, with padding added on the first and
         * on the last subdivision.
         */
        int getCellSlotSize(CrossTabCell cell, int c);

        int getHeaderSpan(CrosstabHeader header);

        int getOuterSize(ReportElement element);

        /**
         * Moves an element by i along this direction, used to carry section contents along when
         * the crosstab moves.
         */
        void shiftElement(ReportElement2 element, int i);

        void setElementPos(ReportElement2 element, int top);

        void setHeaderPos(CrosstabHeader header, int i);

        void setCellPos(CrossTabCell cell, int i);

        void setElementSize(ReportElement2 element, int i);

        void setHeaderSize(CrosstabHeader header, int i);

        void setCellSize(CrossTabCell cell, int i);

        @Nonnull
        CrosstabHeader getCellHeader(@Nonnull CrossTabCell cell);

        /**
         * How many slots each column header is split into along this direction.
         */
        int getSubdivisions();

        /**
         * Which subdivision slot the element occupies within its cell group.
         */
        int getCellSlotIndex(@Nonnull CrossTabCell cell, @Nonnull ReportElement element);

        int getLeadSpacing();

        int getGapSpacing();

        int getTailSpacing();

        int getGroupGap();

        int getFinalGap();
    }

    /**
     * Reads and writes x and width. When the crosstab is subdivided, the elements of each cell
     * group get separate slots side by side in this direction.
     */
    private class HorizontalLayoutContext implements LayoutContext {
        @Override
        public CrosstabHeaders getRowHeaders() {
            return container.getRows();
        }

        @Override
        public CrosstabHeaders getColumnHeaders() {
            return container.getColumns();
        }

        @Override
        public int getOrigin() {
            return container.getX();
        }

        @Override
        public int getPadding() {
            return container.getSettings().getPaddingX();
        }

        @Override
        public int getBorderSpan(ReportElement element) {
            // Right plus bottom border width; outerWidth adds the same pair, so the two stay
            // consistent.
            return FontWidthHelper.getRightBorderWidth(element) + FontWidthHelper.getBottomBorderWidth(element);
        }

        @Override
        public int getHeaderSpan(CrosstabHeader header) {
            ReportElement element = header.getActiveElement();
            return element.getWidth() + 2 * container.getSettings().getPaddingX() + getBorderSpan(element);
        }

        @Override
        public int getLeadingBorder(ReportElement element) {
            return FontWidthHelper.getRightBorderWidth(element);
        }

        @Override
        public int getCellSlotSize(CrossTabCell cell, int i) {
            int padding = container.getSettings().getPaddingX();
            // With one subdivision, slot 0 is both first and last and gets padding on both sides.
            // For example, width 40, no borders and padding 5 give 60 + 10 = 70.
            int max = Math.max(outerWidth(cell.getCell(i)), MIN_SIZE);
            if (i == 0) {
                max += padding;
            }
            if (getSubdivisions() == i + 1) {
                max += padding;
            }
            return max;
        }

        @Override
        public int getOuterSize(ReportElement element) {
            return ReportLayoutListener.outerWidth(element);
        }

        @Override
        public void shiftElement(ReportElement2 element, int i) {
            ReportElementUtils.moveX(element, i);
        }

        @Override
        public void setElementPos(ReportElement2 element, int x) {
            element.x = x;
        }

        @Override
        public void setHeaderPos(CrosstabHeader header, int i) {
            header.setX(i);
        }

        @Override
        public void setCellPos(CrossTabCell cell, int i) {
            cell.setX(i);
        }

        @Override
        public void setElementSize(ReportElement2 element, int i) {
            // Negative computed sizes are clamped to zero.
            element.width = Math.max(0, i);
        }

        @Override
        public void setHeaderSize(CrosstabHeader header, int i) {
            header.setWidth(i);
        }

        @Override
        public void setCellSize(CrossTabCell cell, int i) {
            cell.setWidth(i);
        }

        @Override
        public CrosstabHeader getCellHeader(CrossTabCell cell) {
            return cell.getSecondaryStyle();
        }

        @Override
        public int getSubdivisions() {
            // Subdivided means one slot per cell element in this direction, while the vertical
            // context then uses one slot; the two rules are always opposite.
            return container.getSettings().isSubdivided() ? Math.max(1, container.getCells().getElementCount()) : 1;
        }

        @Override
        public int getCellSlotIndex(@Nonnull CrossTabCell cell, @Nonnull ReportElement element) {
            // Not subdivided means all elements share slot 0 horizontally; otherwise an element
            // missing from the cell raises IllegalStateException.
            if (container.getSettings().isSubdivided()) {
                int cellCount = cell.getCellCount();
                for (int i = 0; i < cellCount; i++) {
                    if (cell.getCell(i) == element) {
                        return i;
                    }
                }
                throw new IllegalStateException();
            } else {
                return 0;
            }
        }

        @Override
        public int getLeadSpacing() {
            // Spacings come from the crosstab's line widths at fixed indices; where two are given,
            // the larger one wins.
            return container.getLineWidth(4);
        }

        @Override
        public int getGapSpacing() {
            return container.getLineWidth(0);
        }

        @Override
        public int getTailSpacing() {
            return Math.max(container.getLineWidth(5), container.getLineWidth(10));
        }

        @Override
        public int getGroupGap() {
            return Math.max(container.getLineWidth(12), container.getLineWidth(6));
        }

        @Override
        public int getFinalGap() {
            return Math.max(container.getLineWidth(15), container.getLineWidth(11));
        }
    }

    /**
     * Mirror of the horizontal context: rows and columns swap roles, y and height replace x and
     * width, and left plus top borders are counted instead.
     */
    private class VerticalLayoutContext implements LayoutContext {
        @Override
        public CrosstabHeaders getRowHeaders() {
            return container.getColumns();
        }

        @Override
        public CrosstabHeaders getColumnHeaders() {
            return container.getRows();
        }

        @Override
        public int getOrigin() {
            return container.getY();
        }

        @Override
        public int getPadding() {
            return container.getSettings().getPaddingY();
        }

        @Override
        public int getBorderSpan(ReportElement element) {
            return FontWidthHelper.getLeftBorderWidth(element) + FontWidthHelper.getTopBorderWidth(element);
        }

        @Override
        public int getHeaderSpan(CrosstabHeader header) {
            ReportElement element = header.getActiveElement();
            // Like the horizontal span, this one includes the element's border span.
            return element.getHeight() + 2 * container.getSettings().getPaddingY() + getBorderSpan(element);
        }

        @Override
        public int getLeadingBorder(ReportElement element) {
            return FontWidthHelper.getLeftBorderWidth(element);
        }

        @Override
        public int getCellSlotSize(CrossTabCell cell, int i) {
            int padding = container.getSettings().getPaddingY();
            int max = Math.max(outerHeight(cell.getCell(i)), MIN_SIZE);
            if (i == 0) {
                max += padding;
            }
            if (getSubdivisions() == i + 1) {
                max += padding;
            }
            return max;
        }

        @Override
        public int getOuterSize(ReportElement element) {
            return ReportLayoutListener.outerHeight(element);
        }

        @Override
        public void shiftElement(ReportElement2 element, int i) {
            ReportElementUtils.moveY(element, i);
        }

        @Override
        public void setElementPos(ReportElement2 element, int y) {
            element.y = y;
        }

        @Override
        public void setHeaderPos(CrosstabHeader header, int i) {
            header.setY(i);
        }

        @Override
        public void setCellPos(CrossTabCell cell, int i) {
            cell.setY(i);
        }

        @Override
        public void setElementSize(ReportElement2 element, int i) {
            element.height = Math.max(0, i);
        }

        @Override
        public void setHeaderSize(CrosstabHeader header, int i) {
            header.setHeight(i);
        }

        @Override
        public void setCellSize(CrossTabCell cell, int i) {
            cell.setHeight(i);
        }

        @Override
        public CrosstabHeader getCellHeader(CrossTabCell cell) {
            // Vertically a cell group belongs to its primary-style header, whereas horizontally it
            // belongs to its secondary-style one.
            return cell.getPrimaryStyle();
        }

        @Override
        public int getSubdivisions() {
            // Opposite of the horizontal rule: when not subdivided, each cell element gets its own
            // slot here, so the elements stack vertically.
            return container.getSettings().isSubdivided() ? 1 : Math.max(1, container.getCells().getElementCount());
        }

        @Override
        public int getCellSlotIndex(@Nonnull CrossTabCell cell, @Nonnull ReportElement element) {
            // Subdivided means all elements share slot 0 vertically; otherwise an element missing
            // from the cell raises IllegalStateException.
            if (container.getSettings().isSubdivided()) {
                return 0;
            } else {
                int cellCount = cell.getCellCount();
                for (int i = 0; i < cellCount; i++) {
                    if (cell.getCell(i) == element) {
                        return i;
                    }
                }
                throw new IllegalStateException();
            }
        }

        @Override
        public int getLeadSpacing() {
            return container.getLineWidth(8);
        }

        @Override
        public int getGapSpacing() {
            return container.getLineWidth(7);
        }

        @Override
        public int getTailSpacing() {
            return Math.max(container.getLineWidth(9), container.getLineWidth(2));
        }

        @Override
        public int getGroupGap() {
            return Math.max(container.getLineWidth(13), container.getLineWidth(1));
        }

        @Override
        public int getFinalGap() {
            return Math.max(container.getLineWidth(14), container.getLineWidth(3));
        }
    }

    /**
     * Element width plus the right and bottom border widths, the same pair that the horizontal
     * getBorderSpan adds, so subtracting that span gives back the width.
     */
    static int outerWidth(ReportElement element) {
        return element.getWidth() + FontWidthHelper.getRightBorderWidth(element) + FontWidthHelper.getBottomBorderWidth(element);
    }

    /**
     * Element height plus the left and top border widths, matching the vertical getBorderSpan.
     */
    static int outerHeight(ReportElement element) {
        return element.getHeight() + FontWidthHelper.getLeftBorderWidth(element) + FontWidthHelper.getTopBorderWidth(element);
    }
}

package com.inet.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import com.inet.report.error.ErrorCode;

/**
 * The ordered row or column headers of one crosstab. Index 0 is the grand total and cannot be
 * removed or moved.
 */
public class CrosstabHeaders implements Serializable {

    private final CrossTab context;
    @Nonnull
    private final List<CrosstabHeader> headers;
    private boolean totalEnabled;
    private PropertyFormula totalFormula;
    private PropertyFormula suppressEmptyFormula;
    private boolean suppressEmpty;
    private boolean collapsed;
    private int indentSize;

    CrosstabHeaders(CrossTab context) {
        this.context = context;
        this.headers = new ArrayList<>();
    }

    /**
     * Removes a column/row number i from the report. If the number i is zero the method raise an exception.
     *
     * @param index a column/row number
     * @throws IndexOutOfBoundsException if the index is out of range
     * @throws ReportException2 if try remove an grand total header.
     */
    public void remove(int index) throws ReportException2 {
        if (index == 0) {
            throw ReportExceptions.create(ErrorCode.CantDropGrandTotal);
        }
        // Cells are removed while the header is still in the list. resolveFields then exits the
        // removed header's elements.
        CrosstabHeader header = headers.get(index);
        context.getCells().removeCellsFor(header);
        headers.remove(index);
        header.resolveFields();
        context.getListener().relayoutVertical();
        context.getListener().relayoutHorizontal();
    }

    /**
     * Adds new header to the end of headers list.
     *
     * @param dataSource a data source for new header
     * @return a new created header
     */
    @Nonnull
    public CrosstabHeader addHeader(@Nonnull ReportField dataSource) {
        CrosstabHeader header = new CrosstabHeader(context, this, dataSource);
        headers.add(header);
        CellContainer cells = context.getCells();
        int width, height;
        if (isRow()) {
            cells.addRowCells(header);
            // Default sizes: rows are 2036 wide and 230 per cell element high, at least one
            // element; for example, 3 elements give 690. Columns are 810 by 230.
            width = 2036;
            height = 230 * Math.max(1, cells.getElementCount());
        } else {
            cells.addColumnCells(header);
            width = 810;
            height = 230;
        }
        // The size goes to the field element, or to the total text when the header has none.
        ReportElement el = header.getFieldElement();
        if (el == null) {
            el = header.getTextElement();
        }
        el.setWidth(width);
        el.setHeight(height);
        return header;
    }

    /**
     * Moves a column/row i position to j position.
     *
     * @param i a column/row position to move
     * @param j a column/row destination
     * @throws IndexOutOfBoundsException if i or j is out of range
     * @throws ReportException2 if i == 0 or j == 0
     */
    public void move(int i, int j) throws ReportException2 {
        // Both positions must be non-zero. Getting j validates the destination before the list is
        // changed.
        if (i == 0 || j == 0) {
            throw ReportExceptions.create(ErrorCode.CantDropGrandTotal);
        }
        // fails early for an invalid destination
        headers.get(j);
        boolean row = isRow();
        // Sizes are saved by position and restored by position, because the active element of a
        // header depends on its index. Each slot keeps its height for rows or width for columns.
        // For example, heights 100, 200, 300 at positions 1 to 3 stay 100, 200, 300 after move(1,
        // 3), while the headers become old 2, old 3, old 1.
        int [] sizes = new int[headers.size()];
        for (int k = 1; k < sizes.length; k++) {
            ReportElement el = headers.get(k).getActiveElement();
            sizes[k] = row ? el.height : el.width;
        }
        headers.add(j, headers.remove(i));
        for (int k = 1; k < sizes.length; k++) {
            ReportElement el = headers.get(k).getActiveElement();
            if (row) {
                el.height = sizes[k];
            } else {
                el.width = sizes[k];
            }
        }
        context.getListener().relayoutVertical();
        context.getListener().relayoutHorizontal();
    }

    /**
     * Creates a new header without data source and adds it to the headers list.
     *
     * @return a new header
     * @see CrosstabHeaders#addHeader(ReportField)
     */
    @Nonnull
    @Deprecated
    CrosstabHeader createHeader() {
        // No cells are added and no default size is set, unlike addHeader.
        CrosstabHeader header = new CrosstabHeader(context, this, null);
        headers.add(header);
        return header;
    }

    /**
     * Gets header from user defined position.
     *
     * @param index a position of header
     * @return the header from specified position
     * @throws IndexOutOfBoundsException if the index is out of range
     */
    @Nonnull
    public CrosstabHeader getHeader(int index) {
        return headers.get(index);
    }

    /**
     * Checks if this element contains rows or columns.
     *
     * @return true if this element contains rows, false if contains columns
     */
    public boolean isRow() {
        // Decided by identity, so only the instance returned by context.getRows() counts as rows.
        return this == context.getRows();
    }

    /**
     * Returns total headers of crosstab.
     *
     * @return a headers count
     */
    public int size() {
        return headers.size();
    }

    /**
     * Returns the first header.
     *
     * @return a first header of crosstab
     */
    @Nonnull
    public CrosstabHeader getFirstHeader() {
        return headers.get(0);
    }

    /**
     * @return true if a total column or a row is enabled, false otherwise.
     */
    public boolean isTotalEnabled() {
        return totalEnabled;
    }

    /**
     * Specifies total headers.
     *
     * @param totalEnabled true to enable totals, false otherwise.
     */
    public void setTotalEnabled(boolean totalEnabled) {
        this.totalEnabled = totalEnabled;
    }

    /**
     * Sets a formula to set the total property at runtime.
     *
     * @param totalFormula a formula or null if no property formula is needed
     */
    public void setTotalFormula(PropertyFormula totalFormula) {
        PropertyFormula.clearField(this.totalFormula);
        int index;
        String name;
        if (isRow()) {
            index = 465;
            name = "rowTotalOnLeft";
        } else {
            index = 466;
            name = "columnTotalOnTop";
        }
        // The bound property id and name depend on whether these are rows or columns.
        this.totalFormula = context.attachFormula(totalFormula, index, name);
    }

    /**
     * Returns a formula to set the total property at runtime or null.
     *
     * @return a formula with DataFunction output or null
     */
    public PropertyFormula getTotalFormula() {
        return totalFormula;
    }

    /**
     * @return true to suppress empty rows/columns, false to shows all rows/columns.
     */
    public boolean isSuppressEmpty() {
        return suppressEmpty;
    }

    /**
     * Specifies if crosstab can suppress empty rows/columns
     *
     * @param suppressEmpty true to suppress empty rows/columns, false to shows all rows/columns.
     */
    public void setSuppressEmpty(boolean suppressEmpty) {
        this.suppressEmpty = suppressEmpty;
    }

    /**
     * Sets a formula to set the suppress empty property at runtime.
     *
     * @param suppressEmptyFormula a formula or null if no property formula is needed
     */
    public void setSuppressEmptyFormula(PropertyFormula suppressEmptyFormula) {
        PropertyFormula.clearField(this.suppressEmptyFormula);
        int index;
        String name;
        if (isRow()) {
            index = 455;
            name = "suppressEmptyRows";
        } else {
            index = 454;
            name = "suppressEmptyColumns";
        }
        this.suppressEmptyFormula = context.attachFormula(suppressEmptyFormula, index, name);
    }

    /**
     * Returns a formula to set the suppress empty property at runtime or null.
     *
     * @return a formula with DataFunction output or null
     */
    public PropertyFormula getSuppressEmptyFormula() {
        return suppressEmptyFormula;
    }

    /**
     * @return if the headers are collapsed.
     */
    public boolean isCollapsed() {
        return collapsed;
    }

    /**
     * Sets whether the headers are collapsed.
     *
     * @param collapsed the new collapsed value.
     */
    public void setCollapsed(boolean collapsed) {
        if (this.collapsed != collapsed) {
            this.collapsed = collapsed;
            context.getListener().relayoutVertical();
            context.getListener().relayoutHorizontal();
        }
    }

    /**
     * @return the indent size of the header. Default value is zero.
     */
    public int getIndentSize() {
        return indentSize;
    }

    /**
     * Sets the indent size of header. Default value is zero. Negative values are rejected.
     *
     * @param indentSize the indent value 
     */
    public void setIndentSize(int indentSize) {
        // Zero is allowed. Only the listener for the affected direction is notified.
        if (indentSize < 0) {
            throw ArgumentExceptions.negativeArgument("indentLabelSize", indentSize, null);
        }
        if (this.indentSize != indentSize) {
            this.indentSize = indentSize;
            if (isRow()) {
                context.getListener().relayoutVertical();
            } else {
                context.getListener().relayoutHorizontal();
            }
        }
    }

    void init() {
        for (int i = 0; i < headers.size(); i++) {
            headers.get(i).enter();
        }
    }

    void resolveFields() {
        for (int i = 0; i < headers.size(); i++) {
            headers.get(i).resolveFields();
        }
    }

    void collectFormulas(@Nonnull List<PropertyFormula> formulas) {
        for (int i = 0; i < headers.size(); i++) {
            headers.get(i).collectFormulas(formulas);
        }
        // Header formulas come first, then suppress-empty, then total.
        formulas.add(FormulaProperties.withBoolean(suppressEmptyFormula, isSuppressEmpty()));
        formulas.add(FormulaProperties.withBoolean(totalFormula, isTotalEnabled()));
    }

    int indexOfHeader(CrosstabHeader h) {
        return headers.indexOf(h);
    }

    int indexOfElement(ReportElement element) {
        CrosstabHeader header;
        for (int i = 0; i < headers.size(); i++) {
            header = headers.get(i);
            // getFieldElement refreshes each field element as a side effect of this search.
            if (header.getTextElement() == element || header.getFieldElement() == element) {
                return i;
            }
        }
        return -1;
    }

    void attachListeners() {
        ReportLayoutListener listener = context.getListener();
        CrosstabHeader header;
        TextElement textElement;
        for (int i = 0; i < headers.size(); i++) {
            header = headers.get(i);
            header.getTextElement().addPropertyChangeListener(listener);
            textElement = header.getFieldElement();
            if (textElement != null) {
                textElement.addPropertyChangeListener(listener);
            }
        }
    }
}

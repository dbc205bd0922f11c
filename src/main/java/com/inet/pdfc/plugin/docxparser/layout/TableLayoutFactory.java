/*
 * Lays out a table into the rectangle the page builder offers, splitting it when it does not fit.
 * The not-yet-placed remainder is kept in currentTable between calls. The next call receives this
 * remainder through the returned cell break, passed back as its start range.
 */
package com.inet.pdfc.plugin.docxparser.layout;

import com.inet.pdfc.plugin.docxparser.document.elements.subelements.BreakElement;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.drawing.Anchor;
import com.inet.pdfc.plugin.docxparser.document.table.TableElement;
import com.inet.pdfc.plugin.docxparser.view.RenderContext;
import com.inet.pdfc.plugin.docxparser.view.PageProperties;
import com.inet.pdfc.plugin.docxparser.view.Positioned;
import com.inet.pdfc.plugin.docxparser.view.table.CellBreak;
import com.inet.pdfc.plugin.docxparser.view.table.TableBreak;
import com.inet.pdfc.plugin.docxparser.view.table.TableLayout;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc;

/**
 * 
 * Layout table blocks
 */
public class TableLayoutFactory implements LayoutFactory<TableLayout> {

    private TableElement docTable;

    /**
     * Layout of the range still to place. It is replaced after each split so the next call
     * continues from the split point.
     */
    private TableLayout currentTable;

    /**
     * 
     * @param docTable
     *            the doc table model
     */
    public TableLayoutFactory(TableElement docTable){
        this.docTable = docTable; 
    }
    /* (non-Javadoc)
     * @see com.inet.pdfc.plugin.docxparser.layout.LayoutFactory#layout(com.inet.pdfc.plugin.docxparser.view.table.TableRange, com.inet.pdfc.plugin.docxparser.view.table.TableRange, com.inet.pdfc.plugin.docxparser.layout.PageRect, com.inet.pdfc.plugin.docxparser.view.LayoutContext, com.inet.pdfc.plugin.docxparser.layout.PendingElements, boolean)
     */
    @Override
    public LayoutResult<TableLayout> layout( CellBreak startRange, CellBreak endRange, PageRect rect, RenderContext currentPage,
            PendingElements pendingElements, boolean isBlockStart ) {

        TableBreak startSplit = startRange != null ? startRange.getTableBreak() : null;
        TableBreak endSplit = endRange != null ? endRange.getTableBreak() : null;
        // An empty start break is passed on as no start at all.
        TableBreak viewStart = startSplit == null || startSplit.isEmpty() ? null : startSplit;

        // Rebuilt only when the cached layout was made for other breaks, e.g. on the first call,
        // when nothing is cached.
        if ( currentTable == null || !currentTable.matchesBreaks(startSplit, endSplit) ){
            currentTable = new TableLayout(docTable, rect.getX(), rect.getWidth(), viewStart, endSplit, currentPage);
        }
        TableLayout currentHead = currentTable;
        TableBreak split = null;
        // Splitting happens only if the table is at least as tall as the space and the scope is
        // page. In other scopes the whole table is placed.
        if ( rect.getHeight() <= currentTable.getHeight() && currentPage.getScope() == RenderContext.RenderScope.page ){
            split = currentTable.splitAt(rect.getHeight(), startSplit);
            // A split ending inside a row is moved back one break so that row goes whole into the
            // next part, unless that would end where this part starts.
            if ( split != null && split.hasAtEnd() ){
                // split before the incomplete row unless this is the start split
                TableBreak previousRowSplit = new TableBreak(docTable.getRowCount(), split.getBreakId() - 1);
                if (!previousRowSplit.equals(startSplit)) {
                    split = previousRowSplit;
                }
            }            
            // A negative break id means no row fits. Nothing is placed here. The empty break makes
            // the page builder move to the next column and lay out the table from the top.
            if (split != null && split.getBreakId() < 0){
                currentHead = null;
                split = new TableBreak();
            } else {
                // The head covers viewStart up to the split. The remainder from the split onward
                // becomes the cached table.
                currentHead = split == null ? currentTable : new TableLayout(currentTable, rect.getX(), rect.getWidth(), viewStart, split, currentPage);
                currentTable = new TableLayout(currentTable, rect.getX(), rect.getWidth(), split, null, currentPage);
            }
        }
        place(currentHead, rect, currentPage.getPageProperties());
        return new TableLayoutResult(split == null ? null : new CellBreak(docTable, split, true), currentHead);
    }

    private void place( TableLayout currentTable, PageRect rect, PageProperties view ) {
        if ( currentTable == null ){
            return;
        }
        TableElement tableModel = currentTable.getTable();
        // X comes from the end drawing anchor and Y from the start drawing anchor. Without one,
        // the rectangle's corner is used.
        Anchor xAnchor = tableModel.getEndDrawing();
        Anchor yAnchor = tableModel.getStartDrawing();
        double x = rect.getX();
        double y = rect.getY();
        double tableX = xAnchor == null ? x : xAnchor.calculatePosition(view, currentTable.getWidth(), x);
        double tableY = yAnchor == null ? y : yAnchor.calculatePosition(view, currentTable.getHeight(), y);

        // Justification and indent apply only without a horizontal anchor. E.g. a 300-wide table
        // in a 500-wide rectangle shifts 100 when centered and 200 when right-aligned.
        if ( xAnchor == null ){
            if ( tableModel.getJustification() != null ){
                STJc.Enum alignment = tableModel.getJustification();
                if ( alignment == STJc.CENTER ){
                    tableX += (rect.getWidth() - tableModel.getTotalWidth()) / 2.0;
                } else if ( alignment == STJc.RIGHT ){
                    tableX += rect.getWidth() - tableModel.getTotalWidth();
                }
            } else {
                tableX += tableModel.getIndent();
            }
        }
        currentTable.setX(tableX);
        currentTable.setY(tableY);
    }

    /**
     * Break kind is always null and relayout is never requested, so the caller advances only by
     * the next range.
     */
    private class TableLayoutResult implements LayoutResult {

        private final CellBreak table;

        private final TableLayout tableBlock;

        public TableLayoutResult( CellBreak table, TableLayout tableBlock ){
            this.table = table;
            this.tableBlock = tableBlock;
        }

        @Override
        public CellBreak getNextRange() {
            return table;
        }

        /**
         * @return tableBlock
         */
        public TableLayout getTableBlock() {
            return tableBlock;
        }

        /**
         * @return <code>null</code>
         */
        @Override
        public BreakElement.BreakKind getBreakKind() {
            return null;
        }

        @Override
        public Positioned getBlock() {
            return getTableBlock();
        }

        @Override
        public boolean needsRelayout() {
            return false;
        }
    }
}

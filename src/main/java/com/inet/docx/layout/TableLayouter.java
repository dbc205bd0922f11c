/*
 * Lays out one table inside a page area and splits it across pages when it does not fit.
 * doLayouter turns the incoming cell break positions into table break positions and builds or
 * reuses a TableView for that row range. When the table is too tall and the context allows page
 * breaks, it returns the part before the next break and caches the part after it. applyPosition
 * then places the returned view using anchors, justification or indent.
 */
package com.inet.docx.layout;

import com.inet.docx.document.elements.subelements.Break;
import com.inet.docx.document.elements.subelements.drawing.Anchor;
import com.inet.docx.document.table.TableData;
import com.inet.docx.view.PageProperties;
import com.inet.docx.view.RenderContext;
import com.inet.docx.view.drawing.BorderLineExternalWidths;
import com.inet.docx.view.table.CellPageBreakPosition;
import com.inet.docx.view.table.TablePageBreakPosition;
import com.inet.docx.view.table.TableView;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJcTable;

public class TableLayouter implements Layouter<TableView> {

    private TableData tableData;

    /**
     * Holds the last built view between calls. After a split it holds the rest of the table from
     * the break onward, so a later call may reuse it instead of rebuilding.
     */
    private TableView view;

    public TableLayouter( TableData tableData ) {
        this.tableData = tableData;
    }

    @Override
    public LayouterResult<TableView> doLayouter( CellPageBreakPosition startBreak, CellPageBreakPosition endBreak, LayoutArea layoutArea,
                                                 RenderContext context, AnchorManager anchors, boolean isFirstPageContent ) {

        TablePageBreakPosition start = startBreak != null ? startBreak.getTableBreakInfo() : null;
        TablePageBreakPosition end = endBreak != null ? endBreak.getTableBreakInfo() : null;

        // A start flagged to restart on the next page is ignored when building views. The raw
        // start is still passed to calculateNextBreak and compared below.
        TablePageBreakPosition actualStart = start != null && !start.isRestartOnNextPage() ? start : null;

        //reuse TableView if it was generated before
        if( view == null || !view.isSameSubtable( start, end ) ) {
            view = new TableView( tableData, layoutArea.getX(), layoutArea.getWidth(), actualStart, end, context );
        }

        TableView resultView = view;

        TablePageBreakPosition breakPosition = null;
        // Splitting is only tried when the area is no taller than the table and the context type
        // allows page breaks. Otherwise the whole view is returned with no break position.
        if( layoutArea.getHeight() <= view.getHeight() && context.getContextType().canBreakPage() ) {
            breakPosition = view.calculateNextBreak( layoutArea.getHeight(), start );

            TablePageBreakPosition breakStart = breakPosition;
            // A break with nothing displayable is moved back one row, so a break at row 5 becomes
            // one at row 4. The move is skipped when the new position would equal the start.
            if( breakPosition != null && !breakPosition.hasDisplayableContent() ) {
                TablePageBreakPosition nextPosition = new TablePageBreakPosition( tableData.getColumnCount(), breakStart.getBreakRow() - 1 );
                if( !nextPosition.equals( start ) ) {
                    breakPosition = nextPosition;
                }
            }

            // A negative break row returns an empty break position and no view. Otherwise the part
            // up to the break is returned and the part from the break to the end is cached.
            if( breakPosition == null || breakPosition.getBreakRow() >= 0 ) {
                resultView = breakPosition == null || breakPosition.getBreakRow() >= 0 ? new TableView( view, layoutArea.getX(), layoutArea.getWidth(), actualStart, breakPosition, context ) : null;
                view = new TableView( view, layoutArea.getX(), layoutArea.getWidth(), breakPosition, null, context );
            } else {
                breakPosition = new TablePageBreakPosition();
                resultView = null;
            }
        }

        // Parity is passed to the anchors: section page 3 gives true and page 4 gives false.
        boolean oddPage = context.getInSectionPageNumber() % 2 != 0;
        applyPosition( resultView, layoutArea, context.getPageLayout(), oddPage );

        // A null break position means no split happened in this call.
        return new TableLayouterResult( breakPosition == null ? null : new CellPageBreakPosition( tableData, breakPosition, true ), resultView );
    }

    /**
     * A null view is left untouched. Each axis uses its anchor when one is present and the area
     * origin otherwise. Only x without an anchor is then shifted.
     */
    private void applyPosition( TableView table, LayoutArea layoutArea, PageProperties pageLayout, boolean oddPage ) {

        if( table == null ) {
            return;
        }
        TableData source = table.getSource();
        Anchor anchorHorizontal = source.getHorizontalAnchor();
        Anchor anchorVertical = source.getVerticalAnchor();
        double x = layoutArea.getX();
        double y = layoutArea.getY();
        BorderLineExternalWidths borderLineWidths = source.getBorderLineExternalWidths();

        double pageX = anchorHorizontal == null ? x : anchorHorizontal.getPositionValue( pageLayout, table.getWidth(), x, oddPage, borderLineWidths );
        double pageY = anchorVertical == null ? y : anchorVertical.getPositionValue( pageLayout, table.getHeight(), y, oddPage, borderLineWidths );
        if( anchorHorizontal == null ) {
            // Spare width decides the shift: with area width 500 and table width 300, center adds
            // 100 and right adds 200. Any other justification adds nothing.
            if( source.getTableJustification() != null ) {
                STJcTable.Enum tjc = source.getTableJustification();
                if( tjc == STJcTable.CENTER ) {
                    pageX += (layoutArea.getWidth() - source.getWidth()) / 2.0;
                } else if( tjc == STJcTable.RIGHT ) {
                    pageX += layoutArea.getWidth() - source.getWidth();
                }
            } else {
                pageX += (double)source.getTableIndent();
            }
        }

        table.setPageX( pageX );
        table.setPageY( pageY );
    }

    /**
     * Holds the break position and view. It never reports a break type and never asks for a page
     * relayout.
     */
    private class TableLayouterResult implements LayouterResult<TableView> {


        private final CellPageBreakPosition cellPageBreakPosition;

        private final TableView pageElement;

        public TableLayouterResult( CellPageBreakPosition cellPageBreakPosition, TableView pageElement ) {
            this.cellPageBreakPosition = cellPageBreakPosition;
            this.pageElement = pageElement;
        }

        @Override
        public CellPageBreakPosition getBreakPosition() {
            return cellPageBreakPosition;
        }

        @Override
        public TableView getPageView() {
            return pageElement;
        }

        @Override
        public Break.BreakType getBreakType() {
            return null;
        }

        @Override
        public boolean needPageRelayout() {
            return false;
        }


    }

}

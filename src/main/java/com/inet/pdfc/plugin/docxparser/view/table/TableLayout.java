/*
 * Lays out the part of a table that falls between a start break and an end break, so one page can
 * show one piece of the table. Header rows are always included. The constructor first builds the
 * rows of cell views and the border grid, then computes the row heights. setX, setY and move place
 * every cell through updatePositions. paint turns the cell extents into edge coordinates and draws
 * the cells and grid lines as one Table structure element. splitAt walks the row heights to find
 * where the available height runs out, recursing into paragraphs and nested tables, and returns a
 * TableBreak that a new TableLayout can render.
 */
package com.inet.pdfc.plugin.docxparser.view.table;

import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.plugin.docxparser.DocXParserPlugin;
import com.inet.pdfc.plugin.docxparser.document.elements.DocumentElement;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.Drawing;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.PositionedElement;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.table.TableCell;
import com.inet.pdfc.plugin.docxparser.document.table.TableElement;
import com.inet.pdfc.plugin.docxparser.view.DrawableLayers;
import com.inet.pdfc.plugin.docxparser.view.Positioned;
import com.inet.pdfc.plugin.docxparser.view.RenderContext;
import com.inet.pdfc.plugin.docxparser.view.drawing.BorderDrawer;
import com.inet.pdfc.plugin.docxparser.view.paragraph.PageBreakPosition;
import com.inet.pdfc.plugin.docxparser.view.paragraph.ParagraphView;
import com.inet.pdfc.util.LocationUtils;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class TableLayout extends PositionedElement implements Positioned {
    /**
     * Source table. Here getRowCount() supplies the number of columns, getColumnCount() the number
     * of rows and getCellSpacing() the number of header rows.
     */
    private TableElement table;
    /**
     * Header rows first, then body rows, with unique indices in ascending order; cellAt's binary
     * search depends on this order.
     */
    private List<TableRow> rows;
    /**
     * Null means the piece begins at the first body row with no cell breaks.
     */
    private TableBreak startBreaks;
    private TableBreak endBreaks;
    /**
     * Sum of the row heights plus half the top and bottom borders when the table is unchanged;
     * computed once in the constructor.
     */
    private double totalHeight;
    private RenderContext context;
    /**
     * Created in buildRows, so it is set once the constructor returns; getBounds, setY and paint
     * read it.
     */
    private TableGridBorders grid;

    public TableLayout( final TableElement table, double x, double y, final TableBreak startBreaks,
                        final TableBreak endBreaks, RenderContext context ) {
        this.table = table;
        this.startBreaks = startBreaks;
        this.endBreaks = endBreaks;
        this.context = context;
        // buildRows must run before computeHeight, because computeHeight reads both the rows and
        // the grid.
        rows = buildRows();
        totalHeight = computeHeight();
    }

    public TableLayout( TableLayout tale, double x, double y, TableBreak startBreaks, TableBreak endBreaks,
                        RenderContext context ) {
        // Only the table is taken from tale; the rows, grid and height are rebuilt for the new
        // breaks.
        this( tale.table, x, y, startBreaks, endBreaks, context );
    }

    public boolean matchesBreaks( TableBreak startBreaks, TableBreak endBreaks ) {
        // Two null breaks count as a match.
        return Objects.equals( startBreaks, this.startBreaks ) && Objects.equals( endBreaks, this.endBreaks );
    }

    private List<TableRow> buildRows() {
        // firstRowIndex is raised to at least headerRowCount so header rows are never repeated as
        // body rows. For example, with 2 header rows and a start break id of 5 it is 5; with no
        // start break it is 2.
        int headerRowCount = table.getCellSpacing();
        int firstRowIndex = Math.max( headerRowCount, firstRowIndex( startBreaks ) );
        int lastRowIndex = lastRowIndex( endBreaks );

        // The grid's row count covers the header rows plus the body rows of this piece, e.g. 2 +
        // (9 - 5) + 1 = 7.
        grid = new TableGridBorders( table.getRowCount(), headerRowCount + (lastRowIndex - firstRowIndex) + 1 );

        // collect all borders
        for( int rowIndex = 0; rowIndex < headerRowCount; rowIndex++ ) {
            for( int col = 0; col < table.getRowCount(); col++ ) {
                TableCell cell = table.getCell( col, rowIndex );
                // Only a cell's origin position (its initial x and y) contributes, so a merged
                // cell's borders are collected once.
                if( cell != null && cell.getInitialX() == col && cell.getInitialY() == rowIndex ) {
                    grid.collectBorders( cell, 0 );
                }
            }
        }
        for( int rowIndex = firstRowIndex; rowIndex <= lastRowIndex; rowIndex++ ) {
            for( int col = 0; col < table.getRowCount(); col++ ) {
                TableCell cell = table.getCell( col, rowIndex );
                if( cell != null && cell.getInitialX() == col && cell.getInitialY() == rowIndex ) {
                    // Body rows pass the offset firstRowIndex - headerRowCount, e.g. 5 - 2 = 3,
                    // while header rows pass 0.
                    grid.collectBorders( cell, firstRowIndex - headerRowCount );
                }
            }
        }

        List<TableRow> rows = new ArrayList<>();
        // Header rows are built whole, with no breaks, on every piece. Positions that are not a
        // cell's origin hold null, so every row has one entry per column; updatePositions and
        // paint index rows by column.
        for( int rowIndex = 0; rowIndex < headerRowCount; rowIndex++ ) {
            TableRow row = new TableRow( rowIndex );
            rows.add( row );
            for( int col = 0; col < table.getRowCount(); col++ ) {
                TableCell cell = table.getCell( col, rowIndex );
                if( cell != null && cell.getInitialX() == col && cell.getInitialY() == rowIndex ) {
                    TableGridBorders.CellInsets insets = grid.createCellBox( cell, 0, table.isChanged() );
                    row.add( new TableCellView( cell, null, null, insets, context ) );
                } else {
                    row.add( null );
                }
            }
        }
        int startOffset = 0;
        // When the start break reports hasAtEnd() as false, row firstRowIndex is not built and the
        // body starts one row later.
        if( startBreaks != null && !startBreaks.hasAtEnd() ) {
            startOffset = 1;
        }
        for( int rowIndex = firstRowIndex + startOffset; rowIndex <= lastRowIndex; rowIndex++ ) {
            TableRow row = new TableRow( rowIndex );
            rows.add( row );
            for( int col = 0; col < table.getRowCount(); col++ ) {
                TableCell cell = table.getCell( col, rowIndex );
                // In the first row of a continued piece, a column with no cell break gets an empty
                // view built from its insets only.
                boolean emptyCellView =
                        rowIndex == firstRowIndex && startBreaks != null && startBreaks.getCellBreak( col ) == null;
                if(cell==null|| cell.getInitialX()!=col||cell.getInitialY()!=rowIndex) {
                    row.add( null );
                    continue;
                }
                TableGridBorders.CellInsets insets = grid.createCellBox( cell, firstRowIndex - headerRowCount, table.isChanged() );
                if( emptyCellView ) {
                    row.add( new TableCellView( cell, insets ) );
                } else {
                    // Only the first row receives start breaks and only the last row receives end
                    // breaks; rows in between render their full content.
                    CellBreak cellStartBreak = rowIndex == firstRowIndex && startBreaks != null 
                                    ? startBreaks.getCellBreak( col ) : null;
                    CellBreak cellEndBreak = rowIndex == lastRowIndex && endBreaks != null 
                                    ? endBreaks.getCellBreak( col ) : null;
                    TableCellView tableCellView =  new TableCellView( cell, cellStartBreak, cellEndBreak, 
                                    insets, context );
                    row.add( tableCellView );
                }
            }
        }
        return rows;
    }

    @Override
    public double getWidth() {
        // Width comes from getBounds, which is the table's total width.
        return getBounds().getWidth();
    }

    @Override
    public double getHeight() {
        return totalHeight;
    }

    @Override
    public double getLineHeight() {
        return 0;
    }

    @Override
    public void paint( DrawableLayers layers, AffineTransform t, RenderContext rc, long elementId ) {
        // Cells and the border drawing are collected here, painted into a private DrawableLayers
        // and then wrapped as one structure element.
        ArrayList<PositionedElement> drawElements = new ArrayList<>();

        int columnCount = table.getRowCount();
        int rowCount = rows.size();
        double[] cols = new double[columnCount + 1];
        // This local array shadows the rows field; the loop below iterates this.rows. The outer
        // edges are preset from the position and height, and cells overwrite the inner ones.
        double[] rows = new double[rowCount + 1];
        cols[0] = getX();
        rows[0] = getY();
        cols[cols.length - 1] = getX() + getWidth();
        rows[rows.length - 1] = getY() + getHeight();

        int rowIndex = 0;
        int colIndex = 0;
        for( TableRow row : this.rows ) {
            for( TableCellView cell : row ) {
                if( cell == null ) {
                    colIndex++;
                    continue;
                }
                cols[colIndex] = cell.getX();
                rows[rowIndex] = cell.getY();
                cols[colIndex + cell.getColumnSpan()] = cell.getX() + cell.getWidth();
                // The row span is clamped because a merged cell can reach beyond the last row of
                // this piece. The column span is not clamped.
                rows[Math.min( rowIndex + cell.getRowSpan(), rows.length - 1 )] = cell.getY() + cell.getHeight();
                cell.collect( drawElements );
                colIndex++;
            }
            rowIndex++;
            colIndex = 0;
        }

        // Edges that no cell set are still 0.0; a running maximum fills them and keeps the edges
        // non-decreasing, e.g. {10, 0, 50, 0, 120} becomes {10, 10, 50, 50, 120}.
        for( int i = 1; i < cols.length; i++ ) {
            cols[i] = Math.max( cols[i - 1], cols[i] );
        }
        for( int i = 1; i < rows.length; i++ ) {
            rows[i] = Math.max( rows[i - 1], rows[i] );
        }

        ArrayList borders = new ArrayList<>();
        grid.buildLines( borders, cols, rows );
        Drawing borderDrawing = BorderDrawer.elementFromEdges( borders );
        if( borderDrawing != null ) {
            drawElements.add( borderDrawing );
        }

        // When neither cells nor borders produced anything, no structure element is added.
        if( drawElements.isEmpty() ) {
            return;
        }

        DrawableLayers drawableLayers = new DrawableLayers();
        for( PositionedElement de : drawElements ) {
            de.paint( drawableLayers, t, rc, elementId );
        }

        // The structure element's bounds are the joined bounds of everything painted, and it takes
        // a fresh id from rc.
        Rectangle2D bounds = LocationUtils.getJoinedBounds( drawableLayers.getSortedElements() );
        layers.addElement( new StructureElement( ElementType.Table, bounds, drawableLayers.getSortedElements(),
                                                 rc.getTotalPageNumber(), rc.nextElementId() ), elementId );
    }

    @Override
    public int getIndex() {
        return 0;
    }

    @Override
    public void collect( List<PositionedElement> elements ) {
        elements.add( this );
    }

    @Override
    public void move( double dx, double dy ) {
        // updatePositions runs after super.move because the cell offsets are derived from getX and
        // getY.
        super.move( dx, dy );
        updatePositions();
    }

    @Override
    public void setX( double x ) {
        super.setX( x );
        updatePositions();
    }

    @Override
    public void setY( double y ) {
        // For an unchanged table, the top is shifted down by half the top border width, e.g. 2 for
        // a border 4 wide. computeHeight adds the same half to the height.
        if(!table.isChanged()) {
            // shift below half of the top border
            y += grid.getVerticalBorderWidth( 0 ) / 2;  
        }
        super.setY( y );
        updatePositions();
    }

    private void updatePositions() {
        // Column x is built from the table's column widths and row y from the stacked row heights.
        // Each cell is placed at its origin column and row, so a merged cell spans from there.
        double x = getX();
        double y = getY();
        for( int col = 0; col < table.getRowCount(); col++ ) {
            if( col > 0 ) {
                x += table.getColumnWidth( col - 1 );
            }
            double rowY = y;
            for( TableRow row : rows ) {
                TableCellView cell = row.get( col );
                if( cell != null ) {
                    cell.setOffset( x, rowY );
                }
                rowY += row.getHeight();
            }
        }
    }

    private TableCellView cellAt( int rowIndex, int col ) {
        // Row indices are table indices, so the search finds only rows present in this piece and
        // returns null for any other row.
        int pos = Collections.binarySearch( rows, new TableRow( rowIndex ) );
        if( pos < 0 ) {
            return null;
        }
        return rows.get( pos ).get( col );
    }

    private int lastRowIndex( TableBreak endBreaks ) {
        // Starts at the table's last row and is capped by the end break id when that id does not
        // exceed it; with 10 rows, id 6 gives 6 and id 12 gives 9.
        int lastRowIndex = table.getColumnCount() - 1;
        if( endBreaks != null && lastRowIndex >= endBreaks.getBreakId() ) {
            lastRowIndex = endBreaks.getBreakId();
        }
        return lastRowIndex;
    }

    private int firstRowIndex( TableBreak startBreaks ) {
        int firstRowIndex = 0;
        // Break ids of 0 or below, such as the -1 used for a fresh nested table, start at row 0.
        if( startBreaks != null && startBreaks.getBreakId() > 0 ) {
            firstRowIndex = startBreaks.getBreakId();
        }
        return firstRowIndex;
    }

    private double computeHeight() {
        // First pass: a row's height is the tallest cell that spans only that row. Cells spanning
        // several rows are set aside, and setHeight also aligns the single-row cells.
        List<CellSpan> spans = new ArrayList<CellSpan>();
        for( TableRow row : rows ) {
            double rowHeight = 0;
            for( int colIdx = 0; colIdx < row.size(); colIdx++ ) {
                TableCellView cell = row.get( colIdx );
                if( cell == null ) {
                    continue;
                }
                if( cell.getRowSpan() > 1 ) {
                    spans.add( new CellSpan( cell, row.getIndex(), colIdx ) );
                } else {
                    rowHeight = Math.max( rowHeight, cell.getHeight() );
                }
            }
            row.setHeight( rowHeight );
        }

        // how much do span cells need?
        boolean additionalHeightIsRequired = false;
        // A span stores a table row index, and subtracting the start break id turns it into a
        // position in rows, e.g. end row 7 with break 5 gives position 2.
        int breakOffset = 0;
        if( startBreaks != null) { 
            breakOffset = startBreaks.getBreakId(); 
        }
        for( CellSpan span : spans ) {
            double spanHeight = spanHeight( span );
            double cellHeight = span.cell.getHeight();
            // When a merged cell is taller than its rows, the shortfall goes to the last covered
            // row; a 60-high cell over rows of 20 and 25 adds 15.
            if( spanHeight < cellHeight ) {
                // expand last row of the span
                additionalHeightIsRequired = true;
                double heightDiff = cellHeight - spanHeight;
                int lastSpanRowIndex = Math.min( rows.size() - 1, span.endRow() - breakOffset );
                // A negative position is logged and replaced by the last row of the piece.
                if( lastSpanRowIndex < 0 ) {
                    DocXParserPlugin.LOGGER.error( "The endrow is " + span.endRow() 
                                    + " the breakOffset is " + breakOffset);
                    lastSpanRowIndex = rows.size() - 1;
                }
                TableRow lastSpanRow = rows.get( lastSpanRowIndex );
                // The height field is written directly, bypassing setHeight, so the cells are
                // aligned again below.
                lastSpanRow.height += heightDiff;
            }
        }
        if( additionalHeightIsRequired ) {
            // Growing a row leaves its single-row cells aligned to the old height, so they are
            // aligned again to the new one.
            for( TableRow row : rows ) {
                for( TableCellView cell : row ) {
                    if( cell != null && cell.getRowSpan() == 1 && cell.getHeight() != row.getHeight() ) {
                        cell.alignVertically( row.getHeight() );
                    }
                }
            }
        }
        for( CellSpan span : spans ) {
            // Merged cells are aligned last, against their final span heights.
            span.cell.alignVertically( spanHeight( span ) );
        }
        double sum = rows.stream().mapToDouble( r -> r.getHeight() ).sum();

        if( !table.isChanged() ) {
            // add half of the top and the bottom border
            sum += grid.getVerticalBorderWidth( 0 ) / 2 + grid.getVerticalBorderWidth( rows.size() ) / 2;
        }
        return sum;
    }

    protected double spanHeight( CellSpan span ) {
        double spanHeight = 0;
        // Without breaks, list positions equal table row indices, so the rows are indexed
        // directly. Otherwise only rows of this piece whose index lies in the span are summed.
        if( startBreaks == null && endBreaks == null ) {
            for( int r = span.startRow; r <= span.endRow(); r++ ) {
                spanHeight += rows.get( r ).height;
            }
        } else {
            for( TableRow row : rows ) {
                if( row.index >= span.startRow && row.index <= span.endRow() ) {
                    spanHeight += row.height;
                }
            }
        }
        return spanHeight;
    }

    /**
     * @param h
     *            height that may be used
     * @return the break or null if no break is necessary.
     */
    public TableBreak splitAt( double h, TableBreak startBreaks ) {
        // Rows are consumed while they fit. At the first row that does not fit, the result is
        // either a break before that row or a break inside it carrying per-cell breaks.
        int colCount = table.getRowCount();
        for( TableRow row : rows ) {
            double rowHeight = row.getHeight();
            int rowIndex = row.getIndex();
            // A row is taken only when h is strictly greater than its height. Row 0 is also taken
            // when the start break is empty.
            if( h > rowHeight || ( startBreaks != null ) && startBreaks.isEmpty() && rowIndex == 0 ) {
                // take the row completely
                h -= rowHeight;
                continue;
            }

            boolean fitsRow = fitsRow( rowIndex, h );
            if( !fitsRow ) {
                // If any cell starting in this row cannot show even its first line, the break
                // falls before the row, e.g. row 4 gives break id 3.
                return new TableBreak( colCount, rowIndex - 1 );
            }
            TableBreak tabBreak;
            tabBreak = new TableBreak( colCount, rowIndex );
            for( int col = 0; col < colCount; col++ ) {
                CellSpan cell = spanAt( rowIndex, col );
                // Only cells whose span ends in this row get a cell break; cells that end earlier
                // have already fit.
                if( cell == null || cell.startColumn != col || cell.endRow() != rowIndex ) {
                    continue;
                }
                // can we merge breaks?
                double cellHeightBeforeRow = 0;
                if( fitsRow ) {
                    // The space available to a merged cell is h plus the earlier rows of its span
                    // that are present in this piece; the walk stops at the first missing row.
                    cellHeightBeforeRow = h;
                    for( int i = rowIndex - 1; i >= cell.startRow; i-- ) {
                        TableRow probeRow = new TableRow( i );
                        int probePos = Collections.binarySearch( rows, probeRow );
                        if( probePos >= 0 ) {
                            cellHeightBeforeRow += rows.get( probePos ).getHeight();
                        } else {
                            break;
                        }
                    }
                } 

                CellBreak cellStartBreak = startBreaks != null ? startBreaks.getCellBreak( col ) : null;
                List<?> elements = cell.cell.getViews();
                double remainingHeight = cellHeightBeforeRow;
                // The cell's views are walked top to bottom, taking each height from the remaining
                // space, until one does not fit.
                for( int i = 0; i < elements.size(); i++ ) {
                    Positioned elem = (Positioned) elements.get( i );
                    Rectangle2D r = elem.getBounds();
                    if( r.getHeight() > remainingHeight ) {
                        // found the element that does not fit into the remaining space
                        CellBreak cellBreak;
                        if( elem instanceof ParagraphView ) {
                            ParagraphView p = (ParagraphView) elem;
                            double minParaY = r.getY();
                            PageBreakPosition pgw = p.findBreakPosition( cellHeightBeforeRow - minParaY );
                            if( pgw != null ) {
                                // The flag is set when the break is not at the very start of the
                                // cell: either an earlier view exists or the break has a nonzero
                                // child or text index.
                                cellBreak = new CellBreak( p.getParagraph(), pgw, i > 0 || pgw.getChildIndex() > 0
                                                || pgw.getTextIndex() > 0 );
                            } else {
                                cellBreak = null;
                            }
                        } else {
                            // Views that are not paragraphs are treated as nested tables. Only the
                            // first view resumes from the cell's earlier table break; any other
                            // starts at break id -1, which firstRowIndex maps to row 0.
                            TableLayout te = (TableLayout) elem;
                            TableBreak tableStartBreaks = ( i == 0 && cellStartBreak != null )
                                    ? cellStartBreak.getTableBreak()
                                    : new TableBreak( te.table.getRowCount(), -1 );
                            TableBreak innerBreaks = te.splitAt( cellHeightBeforeRow - r.getY(), tableStartBreaks );
                            if( innerBreaks != null ) {
                                cellBreak = new CellBreak( te.getTable(), innerBreaks, i > 0 || innerBreaks.hasAtEnd() );
                            } else {
                                cellBreak = null;
                            }
                        }
                        // The cell break is recorded for every column the merged cell covers.
                        tabBreak.setRange( cell.startColumn, cell.endColumn(), cellBreak );
                        break;
                    }
                    remainingHeight -= r.getHeight();
                }
                
            }
            return tabBreak;
        }
        // Null means every row fit into h.
        return null;
    }

    private boolean fitsRow( int rowIndex, double h ) {
        // Only cells that start in this row are checked. Each must fit the first row of its first
        // view, a paragraph line or a nested table's row 0, into h.
        int colCount = table.getRowCount();
        for( int col = 0; col < colCount; col++ ) {
            CellSpan cell = spanAt( rowIndex, col );
            if( cell == null || cell.startColumn != col || cell.startRow != rowIndex ) {
                continue;
            }
            List<?> elements = cell.cell.getViews();
            if( elements.size() > 0 ) {
                Positioned firstElement = (Positioned) elements.get( 0 );
                if( firstElement instanceof ParagraphView ) {
                    ParagraphView paragraphView = (ParagraphView) firstElement;
                    if( paragraphView.getRow( 0 ).getHeight() > h ) {
                        return false;
                    }
                } else {
                     TableLayout te = (TableLayout) firstElement;
                     if( !te.fitsRow( 0, h ) ) {
                         return false;
                     }
                }
            }
        }
        return true;
    }

    public TableElement getTable() {
        return table;
    }

    @Override
    public Rectangle2D getBounds() {
        // The bounds grow by the border width at the start row above and at the end row below, and
        // by the first horizontal border on the left. Math.max keeps a break id of -1 from
        // indexing the grid negatively.
        int startRowIndex = startBreaks != null ? startBreaks.getBreakId() : 0;
        int endRowIndex = endBreaks != null ? endBreaks.getBreakId() : table.getColumnCount();

        int topGap = grid.getVerticalBorderWidth( Math.max( startRowIndex, 0 ) );
        int bottomGap = grid.getVerticalBorderWidth( Math.max( endRowIndex, 0 ) );
        int leftGap = grid.getHorizontalBorderWidth( 0 );

        double height = getHeight() + topGap + bottomGap;
        double width = table.getTotalWidth();
        double x =
                getX()
                        - leftGap;
        double y =
                getY()
                        - topGap;
        Rectangle2D.Double r = new Rectangle2D.Double( x, y, width, height );
        return r;
    }

    /**
     * Wraps the cell view stored at the given position into a CellSpan.
     * 
     * @param col
     *            horizontal index of the cell
     * @param rowPosition
     *            vertical index of the cell
     * @return the CellSpan for the cell view or null if there is none at this position.
     */
    private CellSpan spanAt( int rowPosition, int col ) {
        // rowPosition is a table row index, not a position in rows.
        TableCellView cellView = cellAt( rowPosition, col );
        if( cellView != null ) {
            return new CellSpan( cellView, rowPosition, col );
        }
        return null;
    }

    @Override
    public DocumentElement getBlock() {
        return getTable();
    }

    /**
     * One cell view or null per column, ordered by table row index through compareTo.
     */
    private static class TableRow extends ArrayList<TableCellView>implements Comparable<TableRow> {
        private int index;
        private double height = 0;

        public TableRow( int index ) {
            this.index = index;
        }

        public void setHeight( double height ) {
            // Only single-row cells are aligned here; merged cells are aligned in computeHeight
            // against their span height.
            this.height = height;
            this.stream().filter( t -> t != null && t.getRowSpan() == 1 ).forEach( t -> {
                t.alignVertically( this.height );
            } );
        }

        public double getHeight() {
            return height;
        }

        public int getIndex() {
            return index;
        }

        @Override
        public String toString() {
            return "Row #" + index + ", height=" + height;
        }

        public int compareRow( TableRow t2 ) {
            return this.index - t2.index;
        }

        @Override
        public int compareTo( TableRow o ) {
            return compareRow( o );
        }
    }

    /**
     * A merged cell with its origin as a table row and column. The ends are inclusive, e.g. a row
     * span of 3 starting at row 4 ends at row 6.
     */
    private static class CellSpan {
        private TableCellView cell;
        private int startRow;
        private int startColumn;

        public CellSpan( TableCellView cell, int startRow, int startColumn ) {
            this.cell = cell;
            this.startRow = startRow;
            this.startColumn = startColumn;
        }

        public int endRow() {
            return startRow + cell.getRowSpan() - 1;
        }

        public int endColumn() {
            return startColumn + cell.getColumnSpan() - 1;
        }

    }

}

/*
 * Receives table-writer callbacks for a text page and turns them into characters in the page
 * buffer; many of the interface's callbacks do nothing here. Coordinates are mapped to columns and
 * rows through toColumn and toRow, which add offsets set by drawCell and writeCell. writeCell
 * switches off direct mode so that the next drawCell sets margins instead of origins, and
 * endCellGroup clears those offsets and restores direct mode. A table runs from writeTableRow
 * through writeTableCell calls to endTable; while it is open, text is placed at the current cell
 * position and borders go to a BorderRenderer. initialize must run before any drawing call.
 */
package com.inet.report.text.layout;

import com.inet.report.ReportException2;
import com.inet.report.font.BulletChunk;
import com.inet.report.font.Chunk2;
import com.inet.report.font.FontKey;
import com.inet.report.font.LineBreakChunk;
import com.inet.report.font.TextChunk;
import com.inet.report.signing.KeyStoreSigner;
import com.inet.report.graphics.Adornment;
import com.inet.report.graphics.Adornment2;
import com.inet.report.graphics.FullTableWriter;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;

/**
 * This class handles all drawing operations for a TxtDocumentWriter.
 */
public class TxtRenderer2 implements FullTableWriter {

    private TxtDocumentWriter writer;

    private PageBuffer charGrid;

    private CellBorderHelper cellWriter;

    private TxtTextDrawer textDrawer;

    /**
     * Lines of the page buffer. A row index from toRow must be below their count before anything
     * is drawn.
     */
    private char[][] charRows;

    /**
     * Blank line from the page buffer. Its length is the column limit that toColumn clamps to.
     */
    private char[] charColumns;

    private int charWidth;

    private int lineHeight;

    /**
     * Font ascent. Outside tables it is subtracted to move a baseline Y up to the top of its line.
     */
    private int baselineOffset;

    /**
     * Border layout of the open table. writeTableRow creates it, and endTable renders it and drops
     * it.
     */
    private BorderRenderer tableLayout;

    /**
     * Table origin plus the current cell's text position and width, in report units. writeNumber
     * places and aligns table text from cellX, cellY and cellWidth, and a line break moves cellY
     * down one line.
     */
    private int tableX;

    private int tableY;

    private int cellX;

    private int cellY;

    private int cellWidth;

    private int[] columnWidths;

    private int[] rowHeights;

    /**
     * True from writeTableRow until endTable. During that time text goes to cell positions, and
     * writeEmptyCell and writeText draw nothing.
     */
    private boolean inTable = false;

    // variables for point to page mapping
    private transient int originX;

    private transient int originY;

    private transient int marginY;

    private transient int marginX;

    private int paddingX;

    private int paddingY;

    /**
     * True until writeCell runs and again after endCellGroup. It decides whether drawCell sets the
     * origins or the margins.
     */
    private boolean directMode = true;

    /**
     * Constructor.
     * 
     * @param writer The document writer this renderer is used with.
     */
    public TxtRenderer2( TxtDocumentWriter writer ) {
        this.writer = writer;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.graphics.FullTableWriter#setColumnVisibility(int[], boolean)
     */
    @Override
    public void setColumnVisibility( int[] columnWidths, boolean removed ) {
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.graphics.FullTableWriter#createGraphics(int, int, int, int,
     * com.inet.report.graphics.Adornment, java.lang.String, java.lang.String)
     */
    @Override
    public Graphics2D createGraphics( int x, int y2, int width, int height, Adornment adornment, String tagName, String id )
            throws ReportException2 {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.graphics.FullTableWriter#handleError(java.awt.Graphics2D, java.lang.Exception)
     */
    @Override
    public void handleError( Graphics2D g2, Exception ex ) {

    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.graphics.FullTableWriter#writeList(int, int, int, int,
     * com.inet.report.graphics.Adornment, int, java.lang.String[], com.inet.report.font.FontKey, java.lang.String)
     */
    @Override
    public void writeList( int x, int y, int width, int height, Adornment adornment, int style, String[] items,
            FontKey fontKey, String title ) throws ReportException2 {

    }

    /**
     * Initialize this renderer.
     * 
     * @throws ReportException2 if the helpers of this renderer can not be created.
     */
    void initialize() throws ReportException2 {
        // Caches the page buffer's lines, blank line and metrics that toColumn, toRow and
        // writeNumber use, then creates the border and text helpers.
        charGrid = writer.getPageBuffer();
        charRows = charGrid.getLines();
        charColumns = charGrid.getBlankLine();
        charWidth = charGrid.getCharWidth();
        baselineOffset = charGrid.getAscent();
        lineHeight = charGrid.getLineHeight();
        cellWriter = new CellBorderHelper( writer );
        textDrawer = new TxtTextDrawer( writer );
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.graphics.FullTableWriter#startColumnGroup()
     */
    @Override
    public void startColumnGroup() throws ReportException2 {
        // Clears the in-table text position and width at the start of a column group.
        cellX = 0;
        cellY = 0;
        cellWidth = 0;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.graphics.FullTableWriter#drawCell(int, int, int, int, int, boolean)
     */
    @Override
    public void drawCell( int y, int x, int height, int width, int index, boolean bottom ) throws ReportException2 {
        // In direct mode, y becomes originY and x becomes originX. Otherwise y is stored as
        // marginX and x as marginY. toColumn adds originY and marginX to x, toRow adds marginY to
        // y, and callers add originX to y.
        if( isDirectMode() ) {
            setOriginY( y );
            setOriginX( x );
        } else {
            setMarginX( y );
            setMarginY( x );
        }

    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.graphics.FullTableWriter#beginRow()
     */
    @Override
    public void beginRow() throws ReportException2 {

    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.graphics.FullTableWriter#writeCell(int, int, int, int,
     * com.inet.report.graphics.Adornment, java.lang.String)
     */
    @Override
    public void writeCell( int x, int y, int width, int height, Adornment adornment, String text ) throws ReportException2 {
        // Stores the cell's x and y as padding for toColumn and toRow, and leaves direct mode so
        // that a following drawCell fills the margins.
        setPaddingX( x );
        setPaddingY( y );
        directMode = false;

    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.graphics.FullTableWriter#endCellGroup()
     */
    @Override
    public void endCellGroup() throws ReportException2 {
        // Clears padding and margins and returns to direct mode; the origins are kept.
        setPaddingX( 0 );
        setPaddingY( 0 );
        setMarginX( 0 );
        setMarginY( 0 );
        directMode = true;

    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.graphics.FullTableWriter#writeMergedCell(int, int, int, int, boolean,
     * com.inet.report.graphics.Adornment, int, int, java.lang.String, java.lang.String, boolean)
     */
    @Override
    public void writeMergedCell( int x, int y, int width, int height, boolean firstCell, Adornment adornment, int colSpan,
            int rowSpan, String tagName, String id, boolean lastCell ) throws ReportException2 {

    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.graphics.FullTableWriter#beginGroup()
     */
    @Override
    public void beginGroup() throws ReportException2 {

    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.graphics.FullTableWriter#writeNumber(com.inet.report.font.Chunk2, int, int, int)
     */
    @Override
    public void writeNumber( Chunk2 c, int x, int y, int align ) throws ReportException2 {
        // Only text, line break and bullet chunks are drawn; every other chunk type is ignored.
        switch( c.getChunkType() ) {
            case 1: { // text
                String text = ( (TextChunk)c ).getText();
                int len = text.length();
                int column;
                int row;
                // Inside a table, text starts at the cell's left edge and current line. Align 3
                // moves it right and align 2 centers it within cellWidth. With cellX 100,
                // cellWidth 80, charWidth 10 and three characters, right alignment starts at 150
                // and centering at 125.
                if( inTable ) {
                    column = cellX;
                    row = cellY;
                    switch( align ) {
                        case 3: // right
                            column += cellWidth - len * charWidth;
                            break;
                        case 2: // center
                            column += cellWidth / 2 - ( len * charWidth ) / 2;
                            break;
                        default:
                    }
                } else {
                    // convert to inner coordinates
                    column = x;
                    // Outside a table, the baseline y is shifted by originX and moved up by the
                    // ascent to the top of the line.
                    row = y + getOriginX() - baselineOffset;
                }
                int startCol = toColumn( column );
                int startRow = toRow( row );
                // Text whose first character row lies outside the buffer is dropped whole.
                // Characters past the end of a line are cut off by the text drawer.
                if( startRow >= charRows.length || startRow < 0 || startCol < 0 ) {
                    // if at least the first letter does not fit then do not write at all
                    return;
                }
                textDrawer.drawText( startCol, startRow, text, 0, len );
            }
                break;
            case 2: // line break
                // Inside a table, each break except the last line moves cellY down one line, so
                // the next text chunk lands one line lower. Outside a table, breaks are ignored
                // and the caller's y is used.
                if( inTable && !( (LineBreakChunk)c ).isLastLine() ) {
                    // add a new line
                    cellY += lineHeight;
                }
                break;
            case 3: // bullet
                BulletChunk bullet = (BulletChunk)c;
                // The text drawer formats the bullet and passes it back to this method as a text
                // chunk with align 0.
                textDrawer.drawSymbol( bullet, x, y );
                break;
            default: // all other types are not supported
                break;
        }

    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.graphics.FullTableWriter#writeEmptyCell(int, int, int, int,
     * com.inet.report.graphics.Adornment)
     */
    @Override
    public void writeEmptyCell( int x, int y, int height, int width, Adornment adornment ) throws ReportException2 {
        // Inside a table, borders are drawn through the BorderRenderer in writeTableCell, so
        // nothing is drawn here.
        if( inTable ) {
            return;
        }
        int style = adornment.getResolvedBorderColor();
        int lineStyle = adornment.getEdgeStyle( true );
        // A border segment is added only when an edge style is set and the resolved border color
        // is not -1. The segment runs from (x, y) to (x + height, y + width), with y shifted by
        // originX.
        if( lineStyle != 0 && style != -1 ) {
            y += getOriginX();
            cellWriter.addBorderSegment( x, y, x + height, y + width, lineStyle );
        }

    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.graphics.FullTableWriter#writeText(int, int, int, int,
     * com.inet.report.graphics.Adornment, java.lang.String, java.lang.String, boolean)
     */
    @Override
    public void writeText( int x, int y, int width, int height, Adornment adornment, String text, String id, boolean flag )
            throws ReportException2 {
        if( inTable ) {
            return;
        }
        // Draws only the cell's borders, under the same edge style and color condition as
        // writeEmptyCell. The text argument is not drawn here, because text reaches the grid
        // through writeNumber.
        int style = adornment.getResolvedBorderColor();
        int lineStyle = adornment.getEdgeStyle( true );
        if( lineStyle != 0 && style != -1 ) {
            y += getOriginX();
            cellWriter.drawCellBorders( x, y, x + width, y + height, adornment );
        }

    }

    @Override
    public byte[] renderImage( Image image, byte[] zoomImage, String title, Rectangle bounds, Rectangle clip,
            Adornment adornment, String description, String url, String imagePath ) throws ReportException2 {
        return null;
    }

    @Override
    public void writeImageCell( int x, int y, int width, int height, Adornment adornment, KeyStoreSigner signer )
            throws ReportException2 {

    }

    @Override
    public void endRow() throws ReportException2 {
    }

    @Override
    public void writeLink( int x, int y, int width, int height, Adornment adornment, String title, String url,
            boolean directUrl, boolean externalUrl ) throws ReportException2 {
    }

    // TABLEWRITER

    @Override
    public void startTable() {
    }

    @Override
    public void writeTableRow( int dstY, int srcY, int[] heights, int[] widths, Adornment adornment, String id, String title )
            throws ReportException2 {
        // The array passed as heights becomes the column widths and sums to the table width. The
        // array passed as widths becomes the row heights and sums to the table height. dstY is the
        // table's X, and srcY plus originX is its Y. A null array adds zero.
        columnWidths = heights;
        rowHeights = widths;
        tableX = dstY;
        tableY = srcY + getOriginX();

        // calculate table width
        int tw = 0;
        if( heights != null ) {
            for( int i = 0; i < heights.length; i++ ) {
                tw += heights[i];
            }
        }

        // calculate table height
        int th = 0;
        if( widths != null ) {
            for( int i = 0; i < widths.length; i++ ) {
                th += widths[i];
            }
        }
        // create layout for new table
        tableLayout = new BorderRenderer( writer, tableX, tableY, tw, th );
        inTable = true;
    }

    @Override
    public void writeTableCell( int col, int row, int colSpan, int rowSpan, Adornment2 borders, Adornment adornment,
            Insets insets, int alignDepth, int alignCol, String drillUrl, String title ) throws ReportException2 {
        // A cell's position is the table origin plus the sizes of all earlier columns and rows,
        // and its size is the sum over its span. col + colSpan and row + rowSpan must not exceed
        // the array lengths. Example: with column widths 50, 30 and 40, col 1 with colSpan 2 gives
        // cellX tableX + 50 and cellWidth 70.
        cellX = tableX;
        for( int i = 0; i < col; i++ ) {
            cellX += columnWidths[i];
        }
        cellY = tableY;
        for( int i = 0; i < row; i++ ) {
            cellY += rowHeights[i];
        }
        cellWidth = 0;
        for( int i = 0; i < colSpan; i++ ) {
            cellWidth += columnWidths[col + i];
        }
        int cellHeight = 0;
        for( int i = 0; i < rowSpan; i++ ) {
            cellHeight += rowHeights[row + i];
        }
        // The last two arguments tell whether the cell reaches the last row and the last column.
        tableLayout.drawBorders( cellX, cellY, cellWidth, cellHeight, borders, rowHeights.length == row + rowSpan,
                columnWidths.length == col + colSpan );
        // Insets move the text start right and down, and shorten the width by the left inset only.
        if( insets != null ) {
            cellX += insets.left;
            cellWidth -= insets.left;
            cellY += insets.top;
        }
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.graphics.FullTableWriter#setColumnWidths(int, int[])
     */
    @Override
    public void setColumnWidths( int index, int[] widths ) throws ReportException2 {

    }

    @Override
    public void endTable() throws ReportException2 {
        // Needs a table opened by writeTableRow. Renders its borders and leaves table mode.
        tableLayout.render();
        tableLayout = null;
        inTable = false;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.graphics.FullTableWriter#startRowGroup()
     */
    @Override
    public void startRowGroup() throws ReportException2 {
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.graphics.FullTableWriter#endRowGroup()
     */
    @Override
    public void endRowGroup() throws ReportException2 {
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.graphics.FullTableWriter#addBookmark(int, java.lang.String, java.lang.String)
     */
    @Override
    public void addBookmark( int key, String page, String caption ) throws ReportException2 {
    }

    @Override
    public void endGroup() {
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.graphics.FullTableWriter#finishRows()
     */
    @Override
    public void finishRows() {
    }

    @Override
    public void flushPage() throws ReportException2 {
    }

    private void setOriginY( int originY ) {
        this.originY = originY;
    }

    int getOriginY() {
        return originY;
    }

    private void setOriginX( int originX ) {
        this.originX = originX;
    }

    int getOriginX() {
        return originX;
    }

    private void setMarginX( int marginX ) {
        this.marginX = marginX;
    }

    int getMarginX() {
        return marginX;
    }

    private void setMarginY( int marginY ) {
        this.marginY = marginY;

    }

    int getMarginY() {
        return marginY;
    }

    private void setPaddingX( int paddingX ) {
        this.paddingX = paddingX;
    }

    int getPaddingX() {
        return paddingX;
    }

    private void setPaddingY( int paddingY ) {
        this.paddingY = paddingY;
    }

    int getPaddingY() {
        return paddingY;
    }

    boolean isDirectMode() {
        return directMode;
    }

    int toColumn( int x ) {
        // Adds originY, paddingX and marginX, divides by charWidth and clamps the result to
        // between 0 and the blank line's length, which is one past the last index. With charWidth
        // 10 and no offsets, an x of 25 gives column 2.
        return Math.max( Math.min( ( x + getOriginY() + getPaddingX() + getMarginX() ) / charWidth, charColumns.length ), 0 );
    }

    int toRow( int y ) {
        // Adds paddingY and marginY and divides by lineHeight without clamping, so callers must
        // check the range. Integer division truncates toward zero, so every y from -(lineHeight -
        // 1) to lineHeight - 1 gives row 0.
        return ( y + getPaddingY() + getMarginY() ) / lineHeight;
    }

    TxtTextDrawer getTextDrawer() {
        return textDrawer;
    }
}

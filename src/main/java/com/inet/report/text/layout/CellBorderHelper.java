/*
 * Converts a cell's border edges from page units into column and row spans and adds them to the
 * page buffer's pending lists, which PageBuffer.writePage later turns into '|' characters and
 * extra '-' lines. The lists and the lines array are taken from the page buffer at construction
 * and shared with it, so the helper must be created after PageBuffer.initialize has built them.
 */
package com.inet.report.text.layout;

import com.inet.report.graphics.Adornment;

import java.util.ArrayList;

/**
 * Collects the border segments of cells as pending vertical lines and underlines of the page buffer.
 */
public class CellBorderHelper
{
    private PageBuffer pageBuffer;
    private TxtRenderer2 layout;
    /**
     * The page buffer's row array as it was at construction; only its length is used, to clamp
     * rows.
     */
    private char[][] lines;
    private ArrayList<Span> pendingUnderlines;
    private ArrayList<Span> pendingVerticals;
    private char[] blankLine;
    private int charWidth;

    /**
     * Column and row range of one edge; the end column and end row act as exclusive bounds when
     * the page buffer fills them.
     */
    static final class Span {
    	private int startColumn;
    	private int startRow;
    	private int endColumn;
    	private int endRow;
		public int getStartColumn() {
			return startColumn;
		}
		public void setStartColumn(int startColumn) {
			this.startColumn = startColumn;
		}
		public int getStartRow() {
			return startRow;
		}
		public void setStartRow(int startRow) {
			this.startRow = startRow;
		}
		public int getEndColumn() {
			return endColumn;
		}
		public void setEndColumn(int endColumn) {
			this.endColumn = endColumn;
		}
		public int getEndRow() {
			return endRow;
		}
		public void setEndRow(int endRow) {
			this.endRow = endRow;
		}
    }

    /**
     * Initialize the helper.
     *
     * @param writer the writer with the complete configuration
     */

    CellBorderHelper( TxtDocumentWriter writer )
    {
        this.pageBuffer = writer.getPageBuffer();
        this.layout = (TxtRenderer2)writer.getRenderer();
        this.lines = this.pageBuffer.getLines();
        this.pendingVerticals = this.pageBuffer.getPendingVerticals();
        this.pendingUnderlines = this.pageBuffer.getPendingUnderlines();
        this.blankLine = this.pageBuffer.getBlankLine();
        this.charWidth = this.pageBuffer.getCharWidth();
    }



    /**
     * Draw the borders for a cell. All values are in 1/1440 inch.
     *
     * @param x0 top left x
     * @param y0 top left y
     * @param x1 bottom right x
     * @param y1 bottom right y
     * @param a the border style
     */
    protected final void drawCellBorders(int x0, int y0, int x1, int y1,Adornment a )
    {
        // The right edge is placed one character width left of x1, so its bar falls in the cell's
        // last column rather than the column after it.
        addBorderSegment( x0, y0, x0, y1, a.getLeftStyle() );
        addBorderSegment( x1-charWidth, y0, x1-charWidth, y1, a.getRightStyle() );
        // Top and bottom span the full width from x0 to x1; each edge is skipped when its style is
        // 0.
        addBorderSegment( x0, y0, x1, y0, a.getTopStyle() );
        addBorderSegment( x0, y1, x1, y1, a.getBottomStyle() );
    }



    /**
     * Set the given border style for the line supplied with the parameters.
     *
     * @param x0 top left x
     * @param y0 top left y
     * @param x1 bottom right x
     * @param y1 bottom right y
     * @param style the border style, 0 draws nothing
     */
    protected final void addBorderSegment( int x0, int y0, int x1, int y1, int style )
    {

        // Every non-zero style is drawn the same way; only 0 is treated specially.
        if( style == 0 )
        {
            return;
        }

        Span span = new Span();
        span.setStartColumn(layout.toColumn( x0 ));
        span.setStartRow(clampRow( y0 ) );
        span.setEndColumn(layout.toColumn( x1 ));
        span.setEndRow(clampRow( y1 ));

        // Equal columns make a vertical span, kept only when the column lies inside the blank
        // line's width; equal rows make a horizontal span; a segment differing in both is dropped.
        if( span.getStartColumn() == span.getEndColumn() )
        {
            if( span.getStartColumn() < blankLine.length )
            {
                this.pendingVerticals.add( span );
            }
        }
        else if( span.getStartRow() == span.endRow )
        {
            // Inserts after the last span whose row is the same or lower, keeping the list sorted
            // by row as writePage expects. Example: rows [2, 5] plus a new row 3 give [2, 3, 5]; a
            // row lower than all goes to the front.
            for( int i = pendingUnderlines.size()-1; i >= 0; i-- )
            {
                Span other = pendingUnderlines.get( i );
                if( span.getStartRow() >= other.getStartRow() )
                {
                    this.pendingUnderlines.add( i + 1, span );
                    return;
                }
            }
            this.pendingUnderlines.add( 0, span );
        }
    }



    /**
     * Rows past the page are capped at lines.length, which as an exclusive end stops a vertical
     * span at the last row.
     */
    private final int clampRow( int row )
    {
        return Math.min( layout.toRow( row ), this.lines.length );
    }
}

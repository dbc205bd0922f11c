/*
 * Renders a crosstab grid in two passes. The collecting pass walks every grid position and turns
 * each cell's borders into line segments, grouped by border format and merged where they meet. It
 * also turns each non-white background into one combined shape per color. The painting pass then
 * sends the background shapes, the cell contents and finally the border lines to the
 * LayoutVisitor, so borders are drawn over the content. buildCells must run the passes in that
 * order, because paintCells only reads the maps that drawBorders fills.
 */
package com.inet.report.crosstab.layout;

import com.inet.lib.layout2.ColorUtils;
import com.inet.report.CrossTab;
import com.inet.report.CrosstabSection;
import com.inet.report.GridLineFormat;
import com.inet.report.ReportElement;
import com.inet.report.ReportException2;
import com.inet.report.font2.ElementAttributes;
import com.inet.report.graphics.Adornment2;
import com.inet.report.html.render2.LayoutVisitor;

import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class does paint the cells with the layouted cell content.
 * Before it paints the cell contents, the cell backgrounds are painted as shapes.
 * The borders are painted after the cell contents.
 */
public class CellBorderRenderer extends TableBuilder
{
    /**
     * Receives all output: page and section brackets, background shapes, laid-out elements and
     * border lines.
     */
    private final LayoutVisitor painter;

    /**
     * Passed to writeCrossTabPart, whose return value becomes the height returned by buildCells.
     */
    private final CrossTab context2;

    /**
     * Horizontal border segments, which are the top borders of every cell and the bottom borders
     * of cells that reach the last row, keyed by line format.
     */
    private Map<GridLineFormat, List<BorderLine>> topLines;

    /**
     * Vertical border segments, which are the left borders of every cell and the right borders of
     * cells that reach the last column, keyed by line format.
     */
    private Map<GridLineFormat, List<BorderLine>> leftLines;

    /**
     * One fill per ARGB background color; all cells with the same color share a single path.
     */
    private Map<Integer, CellFill> cellFills;

    /**
     * Set by each buildCells call and read by drawBorders and paintCells, so these helpers are
     * only valid during that call.
     */
    private CrosstabLayout2 grid;

    private int xOffset;

    private int yOffset;

    /**
     * @param context2 the crosstab
     * @param grid the crosstab layout
     * @param painter the painter that receives the output
     */
    public CellBorderRenderer( CrossTab context2, CrosstabLayout grid, LayoutVisitor painter )
    {
        super( grid );
        this.painter = painter;
        this.context2 = context2;
    }

    /**
     * Resets the line and fill maps on every call, so nothing from an earlier grid is painted
     * again, then collects the borders and fills before painting them.
     */
    @Override
    protected int buildCells( CrosstabLayout2 grid, int xOffset, int yOffset ) throws ReportException2
    {
        this.grid = grid;
        this.xOffset = xOffset;
        this.yOffset = yOffset;

        int[] columnWidth = grid.getColumnWidths();
        int[] rowHeight = grid.getRowHeights();
        cellFills = new HashMap<Integer, CellFill>();

        topLines = new HashMap<GridLineFormat, List<BorderLine>>();
        leftLines = new HashMap<GridLineFormat, List<BorderLine>>();
        drawBorders( columnWidth, rowHeight );
        return paintCells( columnWidth, rowHeight );
    }

    private void drawBorders( int[] columnWidth, int[] rowHeight )
    {
        int xo = 0;
        int yo = 0;
        for( int row = 0; row < rowHeight.length; row++ )
        {
            for( int column = 0; column < columnWidth.length; column++ )
            {
                // A position with no cell is skipped, but its column width still advances xo so
                // later cells keep their x position.
                GridCell cell = grid.getCell( column, row );
                if( cell != null )
                {
                    int colSpan = 1;
                    int rowSpan = 1;
                    // Only labels and header cells report spans; element cells always cover
                    // exactly one column and one row.
                    if( cell instanceof LabelElement )
                    {
                        LabelElement label = (LabelElement)cell;
                        colSpan = label.getColumnSpan();
                        rowSpan = label.getRowSpan();
                    }
                    else if( cell instanceof CrosstabHeaderCell )
                    {
                        CrosstabHeaderCell headerCell = (CrosstabHeaderCell)cell;
                        colSpan = headerCell.getColumnSpan();
                        rowSpan = headerCell.getRowSpan();
                    }

                    int x1 = xOffset + xo;
                    int y1 = yOffset + yo;
                    // The cell rectangle covers all spanned columns and rows; for example, with
                    // widths {40, 60, 50}, a cell at column 1 spanning 2 gets x1 = xOffset + 40
                    // and width 110.
                    int width = GridArrays.sumRange( columnWidth, column, column + colSpan );
                    int height = GridArrays.sumRange( rowHeight, row, row + rowSpan );

                    final int x2 = x1 + width;
                    final int y2 = y1 + height;
                    //col row is the top left cell of the span
                    addTopLine( x1, y1, x2, y1, cell.getTopBorder() );
                    addLeftLine( x1, y1, x1, y2, cell.getLeftBorder() );
                    //draw the right and bottom lines if this is the last cell
                    if( row + rowSpan - 1 == rowHeight.length - 1 )
                    {
                        final int width2 = cell.getBottomBorderWidth();
                        addTopLine( x1, y2 - width2, x2, y2 - width2, cell.getBottomBorder() );
                    }
                    // In the example with widths {40, 60, 50}, column 1 plus a span of 2 ends at
                    // the last column, so a right border of width 2 is placed at x = xOffset + 148
                    // rather than at 150.
                    if( column + colSpan - 1 == columnWidth.length - 1 )
                    {
                        final int widthR = cell.getRightBorderWidth();
                        addLeftLine( x2 - widthR, y1, x2 - widthR, y2, cell.getRightBorder() );
                    }
                    addFill( x1, y1, width, height, cell.getBackground() );
                }
                xo += columnWidth[column];

            }
            // xo restarts at zero for each row, while yo keeps adding the row heights.
            yo += rowHeight[row];
            xo = 0;
        }
    }

    private int paintCells( int[] columnWidth, int[] rowHeight ) throws ReportException2
    {
        painter.beginPage();

        int totalWidth = GridArrays.sumRange( columnWidth, 0, columnWidth.length );
        int totalHeight = GridArrays.sumRange( rowHeight, 0, rowHeight.length );
        // Announces the whole grid area to the painter before anything else is drawn; the height
        // it returns is the result of this method.
        int requiredHeight = painter.writeCrossTabPart( xOffset, yOffset, totalWidth, totalHeight, context2 );
        //draw the background
        if( cellFills != null )
        {
            // Backgrounds go out first so that cell contents and borders are painted on top of
            // them.
            for( CellFill fill : cellFills.values() )
            {
                painter.setPaintSpace( fill.getShape(), fill.getColor() );
            }
        }

        painter.beginSection();
        int xo = 0;
        int yo = 0;
        for( int row = 0; row < rowHeight.length; row++ )
        {
            for( int column = 0; column < columnWidth.length; column++ )
            {
                GridCell cell = grid.getCell( column, row );
                if( cell != null )
                {
                    if( cell instanceof CrosstabHeaderCell )
                    {
                        final Adornment2 adom = createBorders( cell );
                        CrosstabHeaderCell headerCell = (CrosstabHeaderCell)cell;
                        CrosstabSection section = headerCell.getContext();
                        painter.writeCrosstab( section, headerCell.getHeight(), adom, xOffset + xo, yOffset + yo );
                    }
                    else if( cell instanceof LabelElement )
                    {
                        //write only one value if a label span across several columns
                        LabelElement label = (LabelElement)cell;
                        // The spans give the label one layout box over all covered columns and
                        // rows, reduced at the outer edges by the border widths that drawBorders
                        // moved inward.
                        int width = label.getColumnSpan();
                        int height = label.getRowSpan();
                        int w = GridArrays.sumRange( columnWidth, column, column + width );
                        int h = GridArrays.sumRange( rowHeight, row, row + height );
                        if( column + width - 1 == columnWidth.length - 1 )
                        {
                            w -= label.getRightBorderWidth();
                        }
                        if( row + height - 1 == rowHeight.length - 1 )
                        {
                            h -= label.getBottomBorderWidth();
                        }
                        // layoutElement is given new coordinates, so the label's previous bounds
                        // are saved here and put back afterwards, leaving the label as it was
                        // before this call.
                        Rectangle bounds = label.getBounds();
                        Insets insets = label.getInsets();
                        ReportElement element = label.layoutElement( xOffset + xo + insets.left, yOffset + yo + insets.top, w, h );

                        if( !ElementAttributes.isShowing( element ) )
                        {
                            painter.visitElement( element );
                        }
                        label.setBounds( bounds );
                    }
                    else if( cell instanceof CrosstabElementCell )
                    {
                        CrosstabElementCell elementCell = (CrosstabElementCell)cell;
                        Insets insets = elementCell.getInsets();
                        int width = columnWidth[column];
                        int height = rowHeight[row];
                        // Element cells touch the outer edge only in the last column or row; there
                        // the border width is taken off so the content ends where the inward-moved
                        // border starts.
                        if( column == columnWidth.length - 1 )
                        {
                            width -= elementCell.getRightBorderWidth();
                        }
                        if( row == rowHeight.length - 1 )
                        {
                            height -= elementCell.getBottomBorderWidth();
                        }
                        Rectangle bounds = elementCell.getBounds();
                        int cellXO = xo + insets.left;

                        ReportElement element = elementCell.layoutElement( xOffset + cellXO, yOffset + yo + insets.top, width, height );
                        if( !ElementAttributes.isShowing( element ) )
                        {
                            painter.visitElement( element );
                        }
                        elementCell.setBounds( bounds );
                    }
                }
                xo += columnWidth[column];

            }
            yo += rowHeight[row];
            xo = 0;
        }
        // The page is closed before the borders are written, so all border lines come after every
        // cell content inside the section.
        painter.endPage();
        for( List<BorderLine> list : topLines.values() )
        {
            for( BorderLine line : list )
            {
                painter.writeLine( line.getLine(), line.getBorderStyle() );
            }
        }
        for( List<BorderLine> list : leftLines.values() )
        {
            for( BorderLine line : list )
            {
                painter.writeLine( line.getLine(), line.getBorderStyle() );
            }
        }
        painter.endSection();
        return requiredHeight;
    }

    /**
     * Adds a horizontal segment; the bottom borders use this too, because they are horizontal.
     */
    private void addTopLine( int x1, int y1, int x2, int y2, GridLineFormat border )
    {
        addLine( x1, y1, x2, y2, border, topLines );
    }

    private void addLeftLine( int x1, int y1, int x2, int y2, GridLineFormat border )
    {
        addLine( x1, y1, x2, y2, border, leftLines );
    }

    /**
     * Drops borders that are null or fully transparent. Otherwise the segment is merged into the
     * first line of the same format that it touches end to end, or stored as a new line; for
     * example, (0,0)-(40,0) followed by (40,0)-(100,0) becomes one line (0,0)-(100,0).
     */
    private void addLine( int x1, int y1, int x2, int y2, GridLineFormat border, Map<GridLineFormat, List<BorderLine>> lines )
    {
        //do ignore this border
        if( border == null || ColorUtils.getAlpha( border.color ) == 0 )
        {
            return;
        }
        List<BorderLine> list = lines.get( border );
        if( list == null )
        {
            list = new ArrayList<CellBorderRenderer.BorderLine>();
            lines.put( border, list );
        }
        Line2D.Float newLine = new Line2D.Float( x1, y1, x2, y2 );
        // Only the first joinable line is extended, and lines that already exist are not merged
        // with one another afterwards.
        for( BorderLine borderLine : list )
        {
            if( borderLine.canJoin( newLine ) )
            {
                borderLine.join( newLine );
                return;
            }
        }
        list.add( new BorderLine( newLine, border ) );
    }

    private void addFill( int x1, int y1, int width, int height, int backcolor )
    {
        //ignore white background
        if( backcolor == 0xFFFFFFFF )
        {
            return;
        }
        Integer color = backcolor;
        Rectangle2D.Float region = new Rectangle2D.Float( x1, y1, width, height );
        CellFill cellFill = cellFills.get( color );
        if( cellFill == null )
        {
            cellFills.put( color, new CellFill( region, backcolor ) );
        }
        else
        {
            cellFill.addRegion( region );
        }
    }

    /**
     * A border line that grows in place as adjacent segments of the same format are joined to it.
     */
    static class BorderLine
    {
        private final Line2D line;

        private final GridLineFormat borderStyle;

        private final boolean horizontal;

        BorderLine( Line2D line, GridLineFormat borderStyle )
        {
            this.line = line;
            this.borderStyle = borderStyle;
            this.horizontal = isHorizontalLine( line );
        }

        GridLineFormat getBorderStyle()
        {
            return borderStyle;
        }

        Line2D getLine()
        {
            return line;
        }

        /**
         * A segment with equal y values counts as horizontal, so a zero-length segment also counts
         * as horizontal; every other segment counts as vertical.
         */
        private boolean isHorizontalLine( Line2D line2 )
        {
            return line2.getY1() == line2.getY2();
        }

        /**
         * Joinable only when this line's end is the new line's start, or this line's start is the
         * new line's end, and both lines run in the same direction.
         */
        boolean canJoin( Line2D line2 )
        {
            if( ( line.getP2().equals( line2.getP1() ) || line.getP1().equals( line2.getP2() ) )
                && ( ( horizontal && isHorizontalLine( line2 ) ) || ( !horizontal && !isHorizontalLine( line2 ) ) ) )
            {
                return true;
            }
            return false;
        }

        /**
         * Extends the line at whichever end matched in canJoin, by changing the stored Line2D
         * itself.
         */
        void join( Line2D line2 )
        {
            if( line.getP2().equals( line2.getP1() ) )
            {
                line.setLine( line.getP1(), line2.getP2() );
            }
            else if( line.getP1().equals( line2.getP2() ) )
            {
                line.setLine( line2.getP1(), line.getP2() );
            }
        }
    }

    /**
     * Accumulates every rectangle of one background color into a single path, so the painter
     * receives one shape per color.
     */
    static class CellFill
    {
        private final GeneralPath path;

        private final int color;

        CellFill( Rectangle2D region, int color )
        {
            this.path = new GeneralPath( region );
            this.color = color;
        }

        /**
         * With connect true, GeneralPath.append links the rectangle to the current subpath;
         * otherwise the rectangle starts a subpath of its own.
         */
        void addRegion( Rectangle2D rectangle2d )
        {
            boolean connect = path.intersects( rectangle2d );
            //connect the box only if it intersects the existing path
            path.append( rectangle2d, connect );
        }

        Shape getShape()
        {
            return path;
        }

        int getColor()
        {
            return color;
        }
    }
}

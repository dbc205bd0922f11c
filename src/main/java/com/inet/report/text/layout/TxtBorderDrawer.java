/*
 * Draws crosstab grid lines as characters on a text page. startCrossTab allocates a flag grid
 * sized to the crosstab in character columns and rows. Each drawLine call maps a line to grid
 * cells and ORs in the directions by which the line leaves each cell. endSection then turns each
 * cell's flag combination into a box character and hands it to the renderer. The character table
 * is chosen once in the constructor, and falls back to plain ASCII when the output charset or the
 * column width cannot hold the box characters. startCrossTab must run before drawLine and
 * endSection, because both read the grid it creates.
 */
package com.inet.report.text.layout;

import com.inet.lib.collections.CharBytesCache;
import com.inet.report.CrossTab;
import com.inet.report.CrosstabSection;
import com.inet.report.GridLineFormat;
import com.inet.report.ReportElement;
import com.inet.report.ReportException2;
import com.inet.report.TextElement;
import com.inet.report.TextElement2;
import com.inet.report.graphics.Adornment2;
import com.inet.report.html.render2.LayoutVisitor;

import java.awt.Shape;
import java.awt.geom.Line2D;

/**
 * Performs the line or border drawing operations. Lines are drawn along cell borders of a block of grid cells. For each grid
 * cell the directions of the lines are collected and drawn with a predefined set of characters.
 */
public class TxtBorderDrawer implements LayoutVisitor {

    private final TxtRenderer renderer;

    /**
     * Direction flags per character cell, indexed [column][row]. Each entry is a combination of
     * the four flags below, so it stays within 0 to 15 and can index a 16-entry character table.
     */
    private byte[][] cellFlags;

    /**
     * Direction flags of the border lines that leave a grid cell. Their combination selects the character of the cell.
     */
    private static final byte LEFT = 1;

    private static final byte TOP = 2;

    private static final byte RIGHT = 4;

    private static final byte BOTTOM = 8;

    private static final byte verticalMask = LEFT | RIGHT;

    private static final byte horizontalMask = TOP | BOTTOM;

    /**
     * Table read by endSection; the constructor sets it to one of the two tables below.
     */
    private String[] activeBoxChars;

    /**
     * Indexed by a cell's flag combination. A null entry means nothing is written for that cell,
     * as for 0, where no line touches the cell.
     */
    private static final String[] unicodeBoxChars =
    { null, "\u2500", "\u2502", "\u2518", "\u2500", "\u2500", "\u2514", "\u2534", null, "\u2510", "\u2502", "\u2524", "\u250c",
            "\u252c", "\u251c", "\u253c" };

    private static final String[] asciiBoxChars =
    { null, "-", "|", "+", "-", "-", "+", "+", null, "+", "|", "+", "+", "+", "+", "+" };

    /**
     * Starts with the Unicode table and switches to the ASCII one as soon as any non-null entry
     * encodes to '?' in the output charset or is reported as wide by the renderer. Such a
     * character would either be lost or take more than the single column the grid gives each cell.
     */
    TxtBorderDrawer( TxtRenderer renderer ) {
        this.renderer = renderer;
        CharBytesCache cache = renderer.getCharset();
        activeBoxChars = unicodeBoxChars;
        for( String boxChar : unicodeBoxChars ) {
            if( boxChar == null ) {
                continue;
            }
            // check for unicode characters
            final char ch = boxChar.charAt( 0 );
            if( cache.encode( ch )[0] == '?' || renderer.isWideChar( ch ) ) {
                activeBoxChars = asciiBoxChars;
                break;
            }
        }
    }

    @Override
    public void visitElement( ReportElement element ) throws ReportException2 {
        if( element instanceof TextElement ) {
            renderer.drawElement( (TextElement)element, element.getHeight() );
        } else {
            renderer.drawElement( (TextElement2)element, element.getHeight() );
        }
    }

    @Override
    public void visitSection( CrosstabSection crosstabSection, int index, Adornment2 adornment, int x, int y )
            throws ReportException2 {
    }

    @Override
    public void drawShape( Shape shape, int value ) {
    }

    @Override
    public void beginSection() {
    }

    @Override
    public void drawLine( Line2D line, GridLineFormat crosstabAdornment ) {
        // Line coordinates are converted to cell indexes. The renderer's X origin is added to the
        // y values before the row conversion, which is the same offset startCrossTab adds when
        // sizing the grid.
        int offset = renderer.getOriginX();
        int fromX = renderer.toColumn( (int)line.getX1() );
        int fromY = renderer.toRow( (int)line.getY1() + offset );
        int toX = renderer.toColumn( (int)line.getX2() );
        int toY = renderer.toRow( (int)line.getY2() + offset );
        // Equal start and end columns make a vertical run: the first cell gets BOTTOM, the last
        // gets TOP and every cell between gets both. Any other line is handled as horizontal along
        // the start row.
        if( fromX == toX ) {
            // A line on the right or bottom edge converts to an index equal to the array length,
            // so it is moved back to the last cell. Example: in a grid 10 columns wide, a line at
            // column 10 is drawn in column 9.
            if( fromX == cellFlags.length ) {
                fromX--;
            }
            byte[] column = cellFlags[fromX];
            if( toY == column.length ) {
                toY--;
            }
            column[fromY] |= BOTTOM;
            for( int y = fromY + 1; y < toY; y++ ) {
                column[y] |= horizontalMask;
            }
            column[toY] |= TOP;
        } else {
            if( toX == cellFlags.length ) {
                toX--;
            }
            if( fromY == cellFlags[fromX].length ) {
                fromY--;
            }
            // Horizontal run: RIGHT on the first cell, LEFT on the last, and both on the cells
            // between.
            cellFlags[fromX][fromY] |= RIGHT;
            for( int x = fromX + 1; x < toX; x++ ) {
                cellFlags[x][fromY] |= RIGHT | LEFT;
            }
            cellFlags[toX][fromY] |= LEFT;
        }
    }

    @Override
    public int startCrossTab( int x, int y, int width, int height, CrossTab crossTab ) throws ReportException2 {
        // The grid size comes from the crosstab's far edges converted to columns and rows, with
        // the same X origin offset that drawLine uses for y. The height is returned unchanged.
        int maxX = renderer.toColumn( x + width );
        int maxY = renderer.toRow( y + height + renderer.getOriginX() );
        cellFlags = new byte[maxX][maxY];
        return height;
    }

    @Override
    public void beginPage() {

    }

    @Override
    public void endPage() {
    }

    @Override
    public void endSection() {
        // Walks every cell and writes the character its flags select. Cells whose table entry is
        // null are left as they are.
        for( int x = 0; x < cellFlags.length; x++ ) {
            byte[] cells = cellFlags[x];
            for( int y = 0; y < cells.length; y++ ) {
                String boxCell = activeBoxChars[cells[y]];
                if( boxCell != null ) {
                    renderer.writeText( x, y, boxCell, 0, boxCell.length() );
                }
            }
        }
    }

}

/*
 * Represents a table placed at the StartTable's x and y whose size is the sum of its column widths
 * and of its row heights. On construction it adds a SeparatorLine child along the bottom of every
 * row, so each row boundary becomes a fixed position in the tree.
 */
package com.inet.report.layout.tree;

import com.inet.report.crosstab.layout.GridArrays;
import com.inet.report.html.render2.StartTable;
import com.inet.report.export.grid.layout.Element2;
import com.inet.report.export.grid.layout.SeparatorLine;

/**
 * An {@link Element2} that represents a Table.
 */
public class TableElement extends Element2
{

    private final StartTable table;
    private final int totalWidth;
    private final int totalHeight;
    private int[] columnWidths;
    private int[] rowHeights;

    /**
     * @param parent {@link Element2}
     * @param table {@link StartTable}
     */
    public TableElement( Element2 parent, StartTable table )
    {
        super( parent, false, true );
        this.table = table;
        this.columnWidths = table.getColumnWidths();
        this.rowHeights = table.getRowHeights();
        this.totalWidth = GridArrays.sumRange( columnWidths, 0, columnWidths.length );
        this.totalHeight = GridArrays.sumRange( rowHeights, 0, rowHeights.length );
        // Runs last because the separators take their length from totalWidth, which must already
        // be summed.
        addRowLines();
    }

    /**
     * Add a line at the bottom of each row in order to force its position.
     */
    private void addRowLines()
    {
        int y = 0;
        for( int rowIndex = 0; rowIndex < rowHeights.length; rowIndex++ )
        {
            // Row bottoms are cumulative and relative to the table: heights 20 and 30 give lines
            // at y 20 and 50.
            y += rowHeights[rowIndex];
            addChild( new SeparatorLine( this, 0, y, this.totalWidth,
                y, false, false ) );
        }
    }

    @Override
    public int getLeft()
    {
        return table.getX();
    }

    @Override
    public int getTop()
    {
        return table.getY();
    }

    @Override
    public int getRight()
    {
        return table.getX() + totalWidth;
    }

    @Override
    public int getBottom()
    {
        return table.getY() + totalHeight;
    }
}

package com.inet.report.odf.style;

import java.util.ArrayList;

/**
 * One grid row between startY and endY. All rows share the same column edges, so cell i always
 * covers the same x range in every row.
 */
class TableRow {
    private final ArrayList<TableCell> cells = new ArrayList<TableCell>();
    private final int  startY;
    private final int  endY;
    private final int  height;
    private final int  rowIndex;
    private int startCount;
    private int endCount;

    /**
     * The constructor of the row will fill the list of row cells for further editing of their
     * properties.
     * 
     * @param startY the y-position of the upper side of the row
     * @param endY the y-position of the lower side of the row
     * @param columnOffsets all column offsets
     * @param rowIndex the row index from this row
     */
    TableRow( int startY, int endY, int[] columnOffsets, int rowIndex ) {
        this.startY = startY;
        this.endY = endY;
        this.height = endY - startY;
        // Creates one cell per column. Offsets of length n + 1 give n cells.
        for( int i = 0; i < columnOffsets.length - 1; i++ ) {
            TableCell tableCell = new TableCell( this, columnOffsets[i], columnOffsets[i + 1], i );
            cells.add( tableCell );
        }
        this.rowIndex = rowIndex;
    }

    /**
     * The method returns the y-position of the upper side of the row.
     * 
     * @return the startY
     */
    int getStartY() {
        return startY;
    }

    /**
     * The method returns the y-position of the lower side of the row.
     * 
     * @return the endY
     */
    int getEndY() {
        return endY;
    }

    /**
     * The method returns the list of table cells belonging to the row.
     * 
     * @return a list of all cells in this row
     */
    ArrayList<TableCell> getCells() {
        return cells;
    }

    /**
     * The method returns a particular table cell.
     * 
     * @param column the column
     * @return the cell at the wanted index
     */
    TableCell getCell( int column ) {
        return cells.get( column );
    }

    /**
     * The method returns the height of the row.
     * 
     * @return the height
     */
    int getHeight() {
        return height;
    }

    /**
     * The method returns the row index.
     * 
     * @return the row index
     */
    int getRowIndex() {
        return rowIndex;
    }

    /**
     * Increments the count of elements that start at this row.
     */
    void incrementStartCount() {
        // The counters only ever go up. Nothing in this class resets them.
        startCount++;
    }
    
    /**
     * the method returns the times how often an element starts at this row.
     * 
     * @return the {@code startCount}
     */
    int getStartCount() {
        return startCount;
    }

    /**
     * Increments the count of elements that end at this row.
     */
    void incrementEndCount() {
        endCount++;
    }
    
    /**
     * the method returns the times how often an element ends at this row.
     * 
     * @return the {@code endCount}
     */
    int getEndCount() {
        return endCount;
    }

}

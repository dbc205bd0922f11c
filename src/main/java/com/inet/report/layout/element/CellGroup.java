package com.inet.report.layout.element;

import com.inet.report.Area2;

import java.util.List;

/**
 * A top or bottom element of a group.
 */
public class CellGroup extends CellBase {

    private final CellPair owner;

    private final Area2 source;

    private final SectionLayout[] cells;

    private int rowIndex;

    private int row;

    private int column;

    /**
     * New
     * 
     * @param owner the current group
     * @param source the top or bottom
     */
    public CellGroup( CellPair owner, Area2 source ) {
        super( source );
        this.owner = owner;
        this.source = source;
        // There is one SectionLayout per section of the area, in section order, so getCell(i)
        // belongs to source.getSection(i).
        cells = new SectionLayout[source.getSectionCount()];
        for( int i = 0; i < cells.length; i++ ) {
            cells[i] = new SectionLayout( this, source.getSection( i ) );
        }
    }

    /**
     * The current group.
     * 
     * @return group
     */
    public CellPair getOwner() {
        return owner;
    }

    /**
     * Top or bottom.
     * 
     * @return area
     */
    public Area2 getSource() {
        return source;
    }

    /**
     * A section.
     * 
     * @param index number of a section
     * @return section
     */
    public SectionLayout getCell( int index ) {
        // There is no range check: an index outside 0 to cellCount() - 1 throws
        // ArrayIndexOutOfBoundsException.
        return cells[index];
    }

    /**
     * Get number of sections.
     * 
     * @return number
     */
    public int cellCount() {
        return cells.length;
    }

    /**
     * Get all sections.
     * 
     * @param list target of sections
     */
    public void collectCells( List<SectionLayout> list ) {
        // Appends in section order without clearing the list, so several groups can collect into
        // one list.
        for( SectionLayout cell : cells ) {
            list.add( cell );
        }
    }

    /**
     * Set position in grid in the group.
     * 
     * @param rowIndex number of row
     */
    public void setRowIndex( int rowIndex ) {
        this.rowIndex = rowIndex;
    }

    /**
     * The position in grid in the group.
     * 
     * @return number
     */
    public int getRowIndex() {
        return rowIndex;
    }

    /**
     * Set position in grid overall.
     * 
     * @param row number of group line
     * @param column number of column
     */
    public void setPosition( int row, int column ) {
        this.row = row;
        this.column = column;
    }

    /**
     * Check position in grid overall.
     * 
     * @param row number of group line
     * @param column number of column
     * @return true, if position is the same; else false
     */
    public boolean hasPosition( int row, int column ) {
        // Both row and column must match. Before setPosition is called, both are 0.
        return this.row == row && this.column == column;
    }

    /**
     * The position in grid, group line.
     * 
     * @return number
     */
    public int getRow() {
        return row;
    }

    /**
     * The position in grid, column.
     * 
     * @return number
     */
    public int getColumn() {
        return column;
    }

    /**
     * Reset. All cells are cleared.
     */
    void refresh() {
        // Only the contents are cleared. The SectionLayout objects stay, so indexes given to
        // getCell remain valid.
        for( SectionLayout cell : cells ) {
            cell.clearCells();
        }
    }
}

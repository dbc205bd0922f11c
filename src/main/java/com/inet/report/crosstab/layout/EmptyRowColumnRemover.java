/*
 * Removes label entries, together with the matching rows or columns of a cell matrix, when every
 * value in that slice is empty: null, a number equal to zero, or blank text. Row and column labels
 * are trees of LabelElement whose leaves map in order onto matrix rows or columns. The recursion
 * therefore walks the leaves from last to first while a running index counts down from the last
 * matrix row or column. A group whose children all vanish is dropped, and so is a group left
 * holding a single spanning entry. Results are read back through the getters after trimming.
 */
package com.inet.report.crosstab.layout;

import java.util.List;

/**
 * Class to remove empty rows and columns from a CrossTab.
 */
class EmptyRowColumnRemover {

    /**
     * The caller's list itself is edited by remove calls, so holders of the same list see the
     * removals.
     */
    private List<LabelElement> rows;

    private List<LabelElement> columns;

    /**
     * Indexed as cells[row][column]; deleteRow replaces this outer array, so the result must be
     * read through getCells after trimming.
     */
    private CellHolder[][] cells;

    /**
     * Creates a empty row and column remover for the passed data.
     *
     * @param rows the row to get cleaned
     * @param columns the column to get cleaned
     * @param cells the cells to get cleaned
     */
    EmptyRowColumnRemover( List<LabelElement> rows, List<LabelElement> columns, CellHolder[][] cells ) {
        this.rows = rows;
        this.columns = columns;
        this.cells = cells;
    }

    /**
     * Removes all empty rows.
     * @see #getRows()
     * @see #getCells()
     */
    void trimEmptyRows() {
        // Starts at the last matrix row because trimRows visits leaves from last to first.
        trimRows( rows, cells.length - 1 );
    }

    /**
     * Returns the matrix index just below the rows consumed by this subtree, so the caller
     * continues from there. Walking backwards keeps the indices of entries not yet visited valid
     * after removals from both the list and the matrix.
     */
    private int trimRows( List<LabelElement> parent, int rowIndex ) {
        boolean modified = false;
        for( int i = parent.size() - 1; i >= 0; i-- ) {
            LabelElement cell = parent.get( i );
            if( cell.getChildren() != null && cell.getChildren().size() > 0 ) {
                rowIndex = trimRows( cell.getChildren(), rowIndex );
                // A group emptied by the recursion owns no matrix row of its own, so only the list
                // entry is removed.
                if( cell.getChildren().size() == 0 ) {
                    parent.remove( i );
                    modified = true;
                }
            } else {
                // do not remove spanning elements
                if( !cell.isSpanning() ) {
                    // A leaf row goes only if every holder in it contains nothing but empty
                    // values; the first non-empty holder stops the scan.
                    CellHolder[] cols = cells[rowIndex];
                    boolean remove = true;
                    for( int j = 0; j < cols.length; j++ ) {
                        CellHolder cell2 = cols[j];
                        if( !hasOnlyEmptyValues( cell2.getElements() ) ) {
                            remove = false;
                            break;
                        }
                    }
                    if( remove ) {
                        deleteRow( rowIndex );
                        parent.remove( i );
                        modified = true;
                    }
                }
                // Every leaf consumes one index, whether kept, spanning or deleted; deleting a row
                // leaves earlier rows at their indices. Example: leaves A, B, C on rows 0, 1, 2; C
                // is empty, so row 2 is deleted and the index steps to 1 for B.
                rowIndex--;
            }
        }

        // A single remaining spanning element is removed as well
        if( modified && parent.size() == 1 && parent.get( 0 ).isSpanning() ) {
            // After the loop the index sits one below the first consumed row, so rowIndex + 1 is
            // the row of the one remaining entry. The returned index is unchanged because earlier
            // rows keep their positions.
            deleteRow( rowIndex + 1 );
            parent.remove( 0 );
        }

        return rowIndex;
    }

    /**
     * Copies the rows before and after the index into an array one shorter. Example: four rows,
     * index 1: row 0 stays, rows 2 and 3 move to 1 and 2.
     */
    private void deleteRow( int rowIndex ) {
        CellHolder[][] newCells;
        newCells = new CellHolder[cells.length - 1][];
        System.arraycopy( cells, 0, newCells, 0, rowIndex );
        System.arraycopy( cells, rowIndex + 1, newCells, rowIndex, newCells.length - rowIndex );
        cells = newCells;
    }

    /**
     * An empty array counts as all-empty.
     */
    private boolean hasOnlyEmptyValues( CrosstabElementCell[] cell ) {
        for( int j = 0; j < cell.length; j++ ) {
            Object value2 = cell[j].getValue();
            if( !isEmptyValue( value2 ) ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Zero is tested through doubleValue, so 0, 0.0 and -0.0 all count as empty while NaN does
     * not; values of any other type are never empty.
     */
    private boolean isEmptyValue( Object value2 ) {
        if( value2 == null ) {
            return true;
        }
        if( value2 instanceof Number ) {
            Number number = (Number)value2;
            if( number.doubleValue() == 0 ) {
                return true;
            }
        }
        if( value2 instanceof String ) {
            String text = (String)value2;
            if( text.trim().isEmpty() ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes all empty columns.
     * @see #getColumns()
     * @see #getCells()
     */
    void trimEmptyColumns() {
        // Without rows there is no row array from which to read the column count.
        if( cells.length > 0 ) {
            trimColumns( columns, cells[0].length - 1 );
        }
    }

    /**
     * Same walk as trimRows along the column axis; a column leaf is removed only if its cell is
     * empty in every row.
     */
    private int trimColumns( List<LabelElement> parent, int colIndex ) {
        boolean modified = false;
        for( int i = parent.size() - 1; i >= 0; i-- ) {
            LabelElement cell = parent.get( i );
            if( cell.getChildren() != null && cell.getChildren().size() > 0 ) {
                colIndex = trimColumns( cell.getChildren(), colIndex );
                if( cell.getChildren().size() == 0 ) {
                    parent.remove( i );
                    modified = true;
                }
            } else {
                // do not remove spanning elements
                if( !cell.isSpanning() ) {
                    boolean remove = true;
                    for( int j = 0; j < cells.length; j++ ) {
                        CellHolder cell2 = cells[j][colIndex];
                        if( !hasOnlyEmptyValues( cell2.getElements() ) ) {
                            remove = false;
                            break;
                        }
                    }
                    if( remove ) {
                        deleteColumn( colIndex );
                        parent.remove( i );
                        modified = true;
                    }
                }
                colIndex--;
            }
        }

        // A single remaining spanning element is removed as well
        if( modified && parent.size() == 1 && parent.get( 0 ).isSpanning() ) {
            deleteColumn( colIndex + 1 );
            parent.remove( 0 );
        }

        return colIndex;
    }

    /**
     * Each row array is replaced by a copy one shorter, skipping the column at the index.
     */
    private void deleteColumn( int colIndex ) {
        for( int j = 0; j < cells.length; j++ ) {
            CellHolder[] cols = cells[j];
            CellHolder[] newCols = new CellHolder[cols.length - 1];
            System.arraycopy( cols, 0, newCols, 0, colIndex );
            System.arraycopy( cols, colIndex + 1, newCols, colIndex, newCols.length - colIndex );
            cells[j] = newCols;
        }
    }

    /**
     * @return all rows
     */
    List<LabelElement> getRows() {
        return rows;
    }

    /**
     * @return all columns
     */
    List<LabelElement> getColumns() {
        return columns;
    }

    /**
     * @return all cells
     */
    CellHolder[][] getCells() {
        return cells;
    }

}

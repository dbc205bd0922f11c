package com.inet.report.odf.style;

import com.inet.report.ReportHelper;
import com.inet.report.odf.util.OdfUnits;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A fixed grid of cells built from column widths and row heights. All x/y arguments are absolute
 * positions measured from the grid origin, unless a method says it takes indices. Merging only
 * links cells through an owner and a span. Cells are never added or removed after construction.
 */
class TableGrid {
    /**
     * A table consists of an array of rows. The rows consist of an array of table cells.
     * For the column style creation only the widths and the start points are important.
     * For the row style creation only the height and the start points are important.
     */
    private ArrayList<TableRow> rows                         = new ArrayList<TableRow>();
    /**
     * The amount of columns.
     */
    private final int           columnCount;
    /**
     * The amount of rows.
     */
    private final int           rowCount;
    /**
     * The start points of each element column.
     */
    private final int[]         columnOffsets;
    /**
     * The start points of each element row.
     */
    private final int[]         rowOffsets;
    /**
     * The whole width from the table.
     */
    private final int           width;
    /**
     * The whole height from the table.
     */
    private final int           height;

    /**
     * The constructor creates a grid based on the determined column widths and row heights.
     * 
     * @param boundX array of column widths
     * @param boundY array of row heights
     */
    TableGrid( int[] boundX, int[] boundY ) {
        columnCount = boundX.length;
        // Each offsets array is one longer than its sizes array, so offsets[i] is the start edge
        // and offsets[i + 1] the end edge of entry i. For example, widths {10, 20, 5} give
        // columnOffsets {0, 10, 30, 35} and a width of 35.
        columnOffsets = new int[boundX.length + 1];
        rowCount = boundY.length;
        rowOffsets = new int[boundY.length + 1];

        int tmpX = 0;
        columnOffsets[0] = 0;
        for( int i = 0; i < boundX.length; i++ ) {
            tmpX += boundX[i];
            columnOffsets[i + 1] = tmpX;
        }
        width = tmpX;

        int tmpY = 0;
        rowOffsets[0] = 0;
        for( int i = 0; i < boundY.length; i++ ) {
            tmpY += boundY[i];
            rowOffsets[i + 1] = tmpY;
        }
        height = tmpY;
        // Every row gets the full columnOffsets, so all rows have columnCount cells with identical
        // x edges. An empty boundY yields no rows at all.
        for( int j = 0; j < rowOffsets.length - 1; j++ ) {
            TableRow tableRow = new TableRow( rowOffsets[j], rowOffsets[j + 1], columnOffsets, j );
            rows.add( tableRow );
        }
    }

    /**
     * Merges the table cells.
     *
     * @param x x start position
     * @param y y start position
     * @param width the width of the region
     * @param height the height of the region
     * @param cellspan the span information for the owner cell
     */
    void mergeCells( int x, int y, int width, int height, TableCellElement cellspan ) {
        // The region must be non-empty, start at 0 or later and fit inside the grid. Otherwise
        // nothing is changed.
        if( width <= 0 || height <= 0 ) {
            throw new IllegalArgumentException( "Cell width or height must not be null or smaller!" );
        } else if( x < 0 || y < 0 ) {
            throw new IllegalArgumentException( "Position must not less than 0!" );
        } else if( ( x + width ) > this.width ) {
            throw new IllegalArgumentException( "Element width outside range! (exp:" + this.width + ";act:" + ( x + width ) + ")" );
        } else if( ( y + height ) > this.height ) {
            throw new IllegalArgumentException( "Element height outside range! (exp:" + this.height + ";act:" + ( y + height ) + ")" );
        } else {
            // Both region edges must match a column or row edge exactly, or findEdgeIndex throws.
            // The end edge is searched from the start index on, so its index is never below the
            // start index.
            int x1 = findEdgeIndex( columnOffsets, 0, x, "TextBox x1 not found: " );
            int x2 = findEdgeIndex( columnOffsets, x1, x + width, "TextBox x2 not found: " );

            int y1 = findEdgeIndex( rowOffsets, 0, y, "TextBox y1 not found: " );
            int y2 = findEdgeIndex( rowOffsets, y1, y + height, "TextBox y2 not found: " );

            // the first cell is the owner for the span
            TableCell owner = null;
            // Cells are visited row by row from the top-left cell, so the owner is assigned before
            // any other cell is linked to it.
            for( int ys = y1; ys < y2; ys++ ) {
                ArrayList<TableCell> rowCells = rows.get( ys ).getCells();
                for( int xs = x1; xs < x2; xs++ ) {
                    TableCell current = rowCells.get( xs );
                    // the top left cell is the owner of the others cells
                    if( xs == x1 && ys == y1 ) {
                        // Check if the cell is already a merge cell and should be split up
                        unmergeCell( current );
                        // Define owner and provide it with span information
                        cellspan.setColumnSpan( x2 - x1 );
                        // Spans count edges between the indices. For example, column edges at
                        // indexes 1 and 3 give a column span of 2.
                        cellspan.setRowSpan( y2 - y1 );
                        // The caller's span object is stored as it is, so later changes to it show
                        // up in this cell.
                        current.setSpan( cellspan );

                        owner = current;
                    } else {
                        // The owner is never null here, because the top-left cell is always
                        // handled first.
                        current.setMergeOwner( owner );
                    }
                }
            }
        }
    }

    /**
     * This method detaches a cell from its merge owner.
     *
     * @param current the cell to detach
     */
    private void unmergeCell( TableCell current ) {
        /*
         * If a cell join other cells is right (current) next to its owner, then its
         * colspan must be set to the cell count up to it, and if it is below it
         * (and in the same column), then the rowspan must be set to the cell count up to it.
         * Also remove the ownership links of all cells, that have the cell as a owner.
         */
        TableCell currentOwner = current.getMergeOwner();

        // A cell without an owner is either free or an owner itself, and is left unchanged.
        if( currentOwner != null ) {
            // Current cell is joined with another cell
            // TableCell index
            int ix0 = current.getColumnIndex(); // e.g. 2
            int jx0 = currentOwner.getColumnIndex(); // e.g. 0
            int dx0 = ix0 - jx0; // gives 2 because current is 2 cells away from its owner
            int iy0 = currentOwner.getRowIndex();
            // owner cellspan
            TableCellElement ownerSpan = currentOwner.getSpan();
            int sx = ownerSpan.getColumnSpan();
            int sy = ownerSpan.getRowSpan();

            int startRow = 0;
            // If the cell is in the owner's column, it lies below the owner. The row span is cut
            // to end above it, and links are cleared from its row downward. Otherwise the column
            // span is cut to end left of it. For example, an owner in column 0 spanning 3 columns
            // with the cell in column 2 gets a column span of 2.
            if( dx0 == 0 ) {
                int h2 = current.getRowIndex() - iy0; // row count from owner to current
                // current is under the owner
                ownerSpan.setRowSpan( h2 );
                // start the delete process from below
                startRow = h2;
            } else {
                // Current is to the right of the owner cell.
                ownerSpan.setColumnSpan( dx0 );
            }

            // The loops use sx and sy, which were read before the span was shortened, so they
            // cover the whole old merge area.
            for( int iy = startRow; iy < sy; iy++ ) {
                ArrayList<TableCell> rowCells = rows.get( iy0 + iy ).getCells();
                for( int ix = dx0; ix < sx; ix++ ) {
                    TableCell cell = rowCells.get( jx0 + ix );
                    // delete the owner link if there is one
                    // the first cell has no owner
                    if( cell.getMergeOwner() == currentOwner ) {
                        cell.setMergeOwner( null );
                    }
                }
            }
        }
    }

    /**
     * Finds the corner coordinate in of x or y.
     * 
     * @param bound11 array of x or y start points
     * @param start the index to start the search at
     * @param x11 x or y coordinate where a cell is starting
     * @param message an error message
     * @return x or y corner index
     */
    private int findEdgeIndex( int[] bound11, int start, int x11, String message ) {
        // This is a linear search for an exact match from start. When edges repeat, because a size
        // is 0, the first matching index wins.
        int x1 = start;
        for( ; x1 < bound11.length; x1++ ) {
            if( bound11[x1] == x11 ) {
                break;
            }
        }
        // If no edge matches, the message is thrown together with the coordinate that was searched
        // for.
        if( x1 >= bound11.length ) {
            throw new IllegalArgumentException( message + x11 );
        }
        return x1;
    }

    /**
     * Sets the tool tip of the cell in the row starting at {@code y} that starts or ends at the {@code x} coordinate.
     * 
     * @param x a x coordinate
     * @param y a y coordinate
     * @param tooltip the tooltip
     * @param useX1Coord if {@code useX1Coord} start at {@code x} otherwise ends at {@code x}
     */
    void setCellToolTip( int x, int y, String tooltip, boolean useX1Coord ) {
        TableCell tc = null;
        if( useX1Coord ) {
            tc = findCellStartingAt( x, y );
        } else {
            tc = findCellEndingAt( x, y );
        }
        // If no cell matches, the tooltip is silently dropped.
        if( tc != null ) {
            tc.setToolTip( tooltip );
        }
    }

    /**
     * Finds and returns the cell that ends at {@code x} coordinate.
     * 
     * @param x a x coordinate
     * @param y the y coordinate where the row starts
     * @return the cell or {@code null}
     */
    TableCell findCellEndingAt( int x, int y ) {
        // Both the row start and the cell's right edge must match exactly. The first match in row
        // order is returned.
        for( TableRow tableRow : rows ) {
            if( tableRow.getStartY() == y ) {
                for( TableCell cell : tableRow.getCells() ) {
                    if( cell.getEndX() == x ) {
                        return cell;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Finds and returns the cell that starts at {@code x} coordinate.
     * 
     * @param x a x coordinate
     * @param y the y coordinate where the row starts
     * @return the cell or {@code null}
     */
    TableCell findCellStartingAt( int x, int y ) {
        // Both the row start and the cell's left edge must match exactly. The first match in row
        // order is returned.
        for( TableRow tableRow : rows ) {
            if( tableRow.getStartY() == y ) {
                for( TableCell cell : tableRow.getCells() ) {
                    if( cell.getStartX() == x ) {
                        return cell;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Finds and return the cell that contains the {@code x}, {@code y} coordinates.
     * 
     * @param x x coordinate
     * @param y y coordinate
     * @return the cell or {@code null}
     */
    TableCell findCellAt( int x, int y ) {
        for( TableRow tableRow : rows ) {
            // Rows and cells cover the half-open range [start, end). The last row and the last
            // column also accept their end edge, so points on the bottom or right table border
            // still map to a cell. Because && binds tighter than ||, the end-edge case applies
            // only to the last row or column.
            if( tableRow.getStartY() <= y && y < tableRow.getEndY() || y == tableRow.getEndY()
                && tableRow.getRowIndex() == rowCount - 1 ) {
                for( TableCell cell : tableRow.getCells() ) {
                    if( cell.getStartX() <= x && x < cell.getEndX() || x == cell.getEndX()
                        && cell.getColumnIndex() == columnCount - 1 ) {
                        return cell;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 
     * @param x x start position or the controlled x position shape of a table
     * @param y y start position or the controlled x position shape of a table
     * @param w width of the shape
     * @return all row cells that starts at {@code y}
     */
    List<TableCell> getRowCells( int x, int y, int w ) {
        List<TableCell> elements = new ArrayList<TableCell>();
        for( TableRow tableRow : rows ) {
            // Only the first row starting at y is examined, because of the break. Cells must lie
            // fully inside [x, x + w]. If no row starts at y, the list is empty.
            if( tableRow.getStartY() == y ) {
                for( TableCell cell : tableRow.getCells() ) {
                    if( cell.getStartX() >= x && cell.getEndX() <= x + w ) {
                        elements.add( cell );
                    }
                }
                break;
            }
        }
        return elements;
    }

    /**
     * 
     * @param x x start position or the controlled x position shape of a table
     * @param y y start position or the controlled x position shape of a table
     * @param w width of the shape
     * @return all row cells that ends at {@code y}
     */
    List<TableCell> getCellsEndingAtRow( int x, int y, int w ) {
        List<TableCell> elements = new ArrayList<TableCell>();
        for( TableRow tableRow : rows ) {
            // This selects the row directly above the horizontal edge y, whose end equals y. Only
            // the first such row is examined.
            if( tableRow.getEndY() == y ) {
                for( TableCell cell : tableRow.getCells() ) {
                    if( cell.getStartX() >= x && cell.getEndX() <= x + w ) {
                        elements.add( cell );
                    }
                }
                break;
            }
        }
        return elements;
    }

    /**
     * 
     * @param x x start position or the controlled x position shape of a table
     * @param y y start position or the controlled x position shape of a table
     * @param w height of the shape
     * @return all column cells that starts at {@code x}
     */
    List<TableCell> getCellsStartingAtColumn( int x, int y, int w ) {
        List<TableCell> elements = new ArrayList<TableCell>();
        for( TableRow tableRow : rows ) {
            // Here w is a height. Only rows that lie fully inside [y, y + w] are searched for
            // cells whose left edge is x.
            if( tableRow.getStartY() >= y && tableRow.getEndY() <= y + w ) {
                for( TableCell cell : tableRow.getCells() ) {
                    if( cell.getStartX() == x ) {
                        elements.add( cell );
                    }
                }
            }
        }
        return elements;
    }

    /**
     * 
     * @param x x start position or the controlled x position shape of a table
     * @param y y start position or the controlled x position shape of a table
     * @param w height of the shape
     * @return all column cells that ends at {@code x}
     */
    List<TableCell> getCellsEndingAtColumn( int x, int y, int w ) {
        List<TableCell> elements = new ArrayList<TableCell>();
        for( TableRow tableRow : rows ) {
            // Here w is a height. Only rows that lie fully inside [y, y + w] are searched for
            // cells whose right edge is x.
            if( tableRow.getStartY() >= y && tableRow.getEndY() <= y + w ) {
                for( TableCell cell : tableRow.getCells() ) {
                    if( cell.getEndX() == x ) {
                        elements.add( cell );
                    }
                }
            }
        }
        return elements;
    }

    /**
     * @return the rows
     */
    ArrayList<TableRow> getRows() {
        // This is the grid's own list, so changes to it change the grid.
        return rows;
    }

    /**
     * @return the width
     */
    int getWidth() {
        return width;
    }

    /**
     * @return the height
     */
    int getHeight() {
        return height;
    }

    /**
     * Debug dump. The first block lists column widths and row heights. The second block lists each
     * cell's toString per row.
     */
    void print( PrintStream ps ) {
        ps.println( "---------------------------------------------------------------------------------------------------" );
        ps.print( "\t\t\t|\t" );
        for( int i = 0; i < columnOffsets.length - 1; i++ ) {
            ps.print( "Column[" + i + "] " + ( columnOffsets[i + 1] - columnOffsets[i] ) );
            if( i < columnOffsets.length - 1 ) {
                ps.print( "\t" );
            }
        }
        ps.println();

        for( int i = 0; i < rowOffsets.length - 1; i++ ) {
            ps.println( "Row[" + i + "] " + ( rowOffsets[i + 1] - rowOffsets[i] ) + "\t|" );
        }
        ps.println( "---------------------------------------------------------------------------------------------------" );

        for( int i = 0; i < rows.size(); i++ ) {
            ArrayList<TableCell> cells = rows.get( i ).getCells();
            ps.print( "Row[" + i + "] " );
            for( int j = 0; j < cells.size(); j++ ) {
                ps.print( cells.get( j ) );
                if( j < cells.size() - 1 ) {
                    ps.print( "  " );
                }
            }
            ps.print( "\n" );
        }
        ps.println( "---------------------------------------------------------------------------------------------------" );
    }

    /**
     * Calculates the table region in x, y, w, h by the given {@code x}, {@code y}, {@code width} and {@code height}
     * 
     * @param x the start column index
     * @param y the start row index
     * @param width the columns count that the shape should occupy
     * @param height the rows count that the shape should occupy
     * @return rectangle x, y, w, h
     */
    Rectangle getRegion( int x, int y, int width, int height ) {
        // The arguments are indices, not coordinates, and they must lie inside the grid. For
        // example, with columnOffsets {0, 10, 30, 35}, x = 1 and width = 2 use columns 1 and 2,
        // giving xs = 10 and w = 35 - 10 = 25.
        TableCell srcCell = getCell( x, y );
        TableCell targetCell = getCell( x + width - 1, y + height - 1 );
        int xs = srcCell.getStartX();
        int ys = srcCell.getStartY();
        int w = targetCell.getEndX() - xs;
        int h = targetCell.getEndY() - ys;
        return new Rectangle( xs, ys, w, h );
    }

    /**
     * Searches the cell that starts at {@code x} coordinate.
     * 
     * @param x a x coordinate
     * @param y the y coordinate where the row starts
     * @return column and row index of the cell as point
     */
    Point getCellPosition( int x, int y ) {
        // x and y are coordinates that must be a row start and a cell's left edge. The point holds
        // the column index and the row index, in that order.
        TableCell tableCell = findCellStartingAt( x, y );
        if( tableCell == null ) {
            ReportHelper.error( "No cell found at: x: " + x + " y: " + y );
        }
        return new Point( tableCell.getColumnIndex(), tableCell.getRowIndex() );
    }

    /**
     * The argument order here is column then row, the reverse of getCellAt.
     */
    private TableCell getCell( int x, int y ) {
        return rows.get( y ).getCell( x );
    }

    /**
     * Fills the cells that occupied by the table element with the element color.
     * 
     * @param x x start position or the controlled x position shape of a table
     * @param y y start position or the controlled x position shape of a table
     * @param width the width that the shape should occupy
     * @param height the height that the shape should occupy
     * @param elementColor background color from the table element
     */
    void setBackground( int x, int y, int width, int height, int elementColor ) {
        List<TableCell> cellsInRegion = getCellsInRegion( x, y, width, height );
        for( TableCell tcell : cellsInRegion ) {
            // The element color is combined with the cell's current color instead of replacing it,
            // so overlapping elements add up.
            tcell.setBackgroundColor( OdfUnits.blendColors( tcell.getBackgroundColor(), elementColor ) );
        }
    }

    /**
     * Sets a shadow with the given shadow color to the border style of all cells in the region.
     * 
     * @param x x start position or the controlled x position shape of a table
     * @param y y start position or the controlled x position shape of a table
     * @param width the width that the shape occupies
     * @param height the height that the shape occupies
     * @param shadowColor the shadow color from the rectangle element
     */
    void setShadow( int x, int y, int width, int height, int shadowColor ) {
        List<TableCell> cellsInRegion = getCellsInRegion( x, y, width, height );
        for( TableCell tcell : cellsInRegion ) {
            tcell.setStyle( CellBorder.withShadow( tcell.getStyle(), true, shadowColor ) );
        }
    }

    /**
     * Sets the text rotation of the table cells.
     * 
     * @param x x start position or the controlled x position shape of a table
     * @param y y start position or the controlled x position shape of a table
     * @param width the width that the shape occupies
     * @param height the height that the shape occupies
     * @param textRotation the new text rotation
     */
    void setTextRotation( int x, int y, int width, int height, TableCellStyle.TextRotation textRotation ) {
        List<TableCell> cellsInRegion = getCellsInRegion( x, y, width, height );
        for( TableCell tcell : cellsInRegion ) {
            tcell.setTextRotation( textRotation );
        }
    }

    /**
     * Sets the new {@code HorizontalAlignment2}.
     * 
     * @param x x start position or the controlled x position shape of a table
     * @param y y start position or the controlled x position shape of a table
     * @param width the width that the shape occupies
     * @param height the height that the shape occupies
     * @param hAlgn the new horizontal alignment
     */
    void setAlignment( int x, int y, int width, int height, TableCellStyle.HorizontalAlignment2 hAlgn ) {
        List<TableCell> cellsInRegion = getCellsInRegion( x, y, width, height );
        for( TableCell tcell : cellsInRegion ) {
            tcell.setAlignment( hAlgn );
        }
    }

    /**
     * Gets a list of cells which are in the region of x, y, width, height.
     * 
     * @param x x start position or the controlled x position shape of a table
     * @param y y start position or the controlled y position shape of a table
     * @param width the width that the shape should occupy
     * @param height the height that the shape should occupy
     * @return a list of cells which are in the region of x, y, width, height
     * @throws IllegalArgumentException if the region is empty, starts below 0 or is outside of the grid
     */
    List<TableCell> getCellsInRegion( int x, int y, int width, int height ) throws IllegalArgumentException {
        // @formatter:off
        if( width <= 0 ) {
            throw new IllegalArgumentException( "The width must not be null or smaller (" + width + ")!" );
        } if( height <= 0 ) {
            throw new IllegalArgumentException( "The height must not be null or smaller (" + height + ")!" );
        } if( x < 0 || y < 0 ) {
            throw new IllegalArgumentException( "The position must not less than 0 (x:" + x + "|y:" + y + ")!" );
        } if( ( x + width ) > this.width ) {
            throw new IllegalArgumentException( "The width outside range! (exp:" + this.width + ";act:" + ( x + width ) + ")" );
        } if( ( y + height ) > this.height ) {
            throw new IllegalArgumentException( "The height outside range! (exp:" + this.height + ";act:" + ( y + height ) + ")" );
        }
        // @formatter:on

        List<TableCell> cellsInRegion = new ArrayList<TableCell>();
        // Only cells lying completely inside the region are returned. Cells crossing its edge are
        // left out.
        for( TableRow tableRow : rows ) {
            // select only the rows that are in the element y region
            if( tableRow.getStartY() >= y && tableRow.getEndY() <= y + height ) {
                for( TableCell tableCell : tableRow.getCells() ) {
                    // select only the cells that are in the element x region width
                    if( tableCell.getStartX() >= x && tableCell.getEndX() <= x + width ) {
                        cellsInRegion.add( tableCell );
                    }
                }
            }
        }
        return cellsInRegion;
    }

    /**
     * Set the top or (and) bottom border styles from given table Element border style.
     * 
     * @param startX x position
     * @param startY y position
     * @param width table width
     * @param borderColor the border color
     * @param borderWidth the border width
     * @param borderStyle the border style
     * @param mask {@code mask & 2} sets the border at the TOP of the row, {@code mask & 1} the border at the BOTTOM
     */
    void applyRowBorder(
            int startX, int startY, int width, CellBorder.LineStyle borderStyle, int borderWidth, int borderColor, int mask ) {
        TableCell tableCell = null;
        // first is the row top border
        if( ( mask & 2 ) != 0 ) {
            // A border line at y is stored on both sides of the edge: as the bottom border of the
            // row above and as the top border of the row below. At y = 0 no row ends, and at the
            // table bottom no row starts, so that side has no effect there.
            List<TableCell> cells = getCellsEndingAtRow( startX, startY, width );
            for( TableCell tcell : cells ) {
                tableCell = tcell;
                tableCell.setBottomBorder( borderStyle, borderWidth, borderColor );
            }
        }
        if( ( mask & 1 ) != 0 ) {
            List<TableCell> cells = getRowCells( startX, startY, width );
            for( TableCell tcell : cells ) {
                tableCell = tcell;
                tableCell.setTopBorder( borderStyle, borderWidth, borderColor );
            }
        }
    }

    /**
     * Set the left or (and) right border styles from given table Element border style.
     * 
     * @param startX x position
     * @param startY y position
     * @param height table height
     * @param borderColor the border color
     * @param borderWidth the border width
     * @param borderStyle the border style
     * @param mask {@code mask & 2} sets the RIGHT border of the cells ending at the column, {@code mask & 1} the LEFT
     *            border of the cells starting at it
     */
    void applyColumnBorder(
            int startX, int startY, int height, CellBorder.LineStyle borderStyle, int borderWidth, int borderColor, int mask ) {
        TableCell tableCell = null;
        // A border line at x is stored as the right border of the cells ending at x and as the
        // left border of the cells starting at x.
        if( ( mask & 2 ) != 0 ) {
            List<TableCell> cells = getCellsEndingAtColumn( startX, startY, height );
            for( TableCell tcell : cells ) {
                tableCell = tcell;
                tableCell.setRightBorder( borderStyle, borderWidth, borderColor );
            }
        }
        if( ( mask & 1 ) != 0 ) {
            List<TableCell> cells = getCellsStartingAtColumn( startX, startY, height );
            for( TableCell tcell : cells ) {
                tableCell = tcell;
                tableCell.setLeftBorder( borderStyle, borderWidth, borderColor );
            }
        }
    }

    /**
     * Get the table cell at the given column and row.
     * 
     * @param callingRowIndex row here the cell is located
     * @param callingColIndex colum here the cell is located
     * @return the table cell at element row and column
     */
    TableCell getCellAt( int callingRowIndex, int callingColIndex ) {
        TableCell tableCell = null;
        // The arguments are row then column. An out-of-range index throws from ArrayList.get.
        TableRow tableRow = rows.get( callingRowIndex );
        if( tableRow != null ) {
            tableCell = tableRow.getCell( callingColIndex );
        }
        return tableCell;
    }

    /**
     * Clears the borders between the cells inside the region, so only the borders at the outline of the region stay.
     * 
     * @param startX x position from the connected table
     * @param startY y position from the connected table
     * @param width table width
     * @param height table height
     */
    void clearInnerBorders( int startX, int startY, int width, int height ) {
        List<TableCell> cells = getCellsInRegion( startX, startY, width, height );
        for( TableCell tableCell : cells ) {

            int cellX0 = tableCell.getStartX();
            int cellY0 = tableCell.getStartY();
            int cellX1 = tableCell.getEndX();
            int cellY1 = tableCell.getEndY();

            // A side is cleared only when it lies strictly inside the region. For example, in a
            // region from 0 to 30 with cells [0,10) and [10,30), the first cell keeps its left
            // border and loses its right, and the second does the reverse.
            if( cellX0 > startX ) {
                tableCell.setLeftBorder( CellBorder.LineStyle.NONE, 0, 0 );
            }
            if( cellX1 < startX + width ) {
                tableCell.setRightBorder( CellBorder.LineStyle.NONE, 0, 0 );
            }
            if( cellY0 > startY ) {
                tableCell.setTopBorder( CellBorder.LineStyle.NONE, 0, 0 );
            }
            if( cellY1 < startY + height ) {
                tableCell.setBottomBorder( CellBorder.LineStyle.NONE, 0, 0 );
            }
        }
    }

    /**
     * Finds and returns the cells whose column and row indices lie in the given inclusive index range.
     *
     * @param startX x region start index
     * @param startY y region start index
     * @param width the columns count that the wanted cells in the row range should occupy
     * @param height the rows count that the wanted cells in the row range should occupy
     * @return the find cells
     */
    List<TableCell> getCellsInIndexRange( int startX, int startY, int width, int height ) {
        List<TableCell> cells = new ArrayList<TableCell>();
        for( TableRow tableRow : rows ) {
            // Both bounds are inclusive, so a width or height of 0 selects exactly one column or
            // row, and 1 selects two.
            if( tableRow.getRowIndex() >= startY && tableRow.getRowIndex() <= startY + height ) {
                for( TableCell tableCell : tableRow.getCells() ) {
                    if( tableCell.getColumnIndex() >= startX && tableCell.getColumnIndex() <= startX + width ) {
                        cells.add( tableCell );
                    }
                }
            }
        }
        return cells;
    }

    /**
     * Gather the border styles of the cells, if there all border styles were not set then set EMPTY styles,
     * that yield the no border.
     *
     * @param x left, right, top and bottom table pos
     * @param y left, right, top and bottom table pos
     * @param width width
     * @param height height
     * @return table element border
     */
    CellBorder resolveStyle( int x, int y, int width, int height ) {
        CellBorder.BorderSide right = null;
        boolean shadow = false;
        int shadowColor = -1;
        // Right
        List<TableCell> cells1 = getCellsInIndexRange( x, y, 0, height );
        for( TableCell tableCell : cells1 ) {
            CellBorder style = tableCell.getStyle();
            if( style == null ) {
                continue;
            }
            right = style.getRight();
            // The shadow is taken only when the first styled cell found is the cell at (x, y).
            if( tableCell.getColumnIndex() == x && tableCell.getRowIndex() == y && style.isShadow() ) {
                shadow = true;
                shadowColor = style.getShadowColor();
            }
            // Only the first cell with a non-null style counts.
            break;
        }
        if( right == null ) {
            right = CellBorder.BorderSide.EMPTY;
        }
        // Bottom
        CellBorder.BorderSide bottom = findStyle( x + width, y, 0, height ).getBottom();
        if( bottom == null ) {
            bottom = CellBorder.BorderSide.EMPTY;
        }
        // Left
        CellBorder.BorderSide left = findStyle( x, y, width, 0 ).getLeft();
        if( left == null ) {
            left = CellBorder.BorderSide.EMPTY;
        }
        // Top
        CellBorder.BorderSide top = findStyle( x, y + height, width, 0 ).getTop();
        if( top == null ) {
            top = CellBorder.BorderSide.EMPTY;
        }
        return CellBorder.of( left, top, right, bottom, shadow, shadowColor );
    }

    /**
     * @param x x coordinate in the grid model (row & y)
     * @param y y coordinate in the grid model (col & x)
     * @param width the columns count that the wanted cells in the row range should occupy
     * @param height the rows count that the wanted cells in the row range should occupy
     * @return the first border style found or {@link CellBorder#EMPTY}
     */
    private CellBorder findStyle( int x, int y, int width, int height ) {
        // Returns the first non-null style in row-then-column order, or EMPTY if all are null.
        List<TableCell> cells = getCellsInIndexRange( x, y, width, height );
        for( TableCell tableCell : cells ) {
            CellBorder style = tableCell.getStyle();
            if( style != null ) {
                return style;
            }
        }
        return CellBorder.EMPTY;
    }

    /**
     * @return the columnOffsets
     */
    int[] getColumnOffsets() {
        // The array is returned as is, so writes to it alter the grid's edges.
        return columnOffsets;
    }

    /**
     * @return the rowOffsets
     */
    int[] getRowOffsets() {
        return rowOffsets;
    }

    /**
     * Realize the column range search, by find the column that match the x offset after that the index
     * in columnOffsets
     * 
     * @param xOff MIN_VALUE <= x < MAX_VALUE
     * @return the column index
     */
    public int getColumnIndexAt( int xOff ) {
        int i;
        // Returns the column whose right edge is the first one >= xOff, so a position exactly on
        // an edge maps to the column to its left. For example, with {0, 10, 30, 35}: 10 gives
        // column 0, 11 gives column 1, and anything above 35 gives 3, which equals columnCount and
        // is past the last column.
        for( i = 1; i < columnOffsets.length; i++ ) {
            if( columnOffsets[i] >= xOff ) {
                break;
            }
        }
        // because the array of offsets start at 0 and goes to the columnCount+1
        return i - 1;
    }

    /**
     * Realize the row range search, by find the row that match the y offset after that the index
     * in rowOffsets
     * 
     * @param yOff MIN_VALUE <= y < MAX_VALUE
     * @return the row index
     */
    public int getRowIndexAt( int yOff ) {
        int i;
        // Same rule as getColumnIndexAt. A position on an edge maps to the row above it, and
        // anything beyond the height gives rowCount.
        for( i = 1; i < rowOffsets.length; i++ ) {
            if( rowOffsets[i] >= yOff ) {
                break;
            }
        }
        // because the array of offsets start at 0 and goes to the rowCount+1
        return i - 1;
    }

    /**
     * Increments the row start count from {@link TableGrid#getRowIndexAt(int)} y.
     *
     * @param yOff MIN_VALUE <= y < MAX_VALUE
     */
    public void incrementRowStartCount( int yOff ) {
        int rowIndex = getRowIndexAt( yOff );
        // A yOff beyond the table height maps to rowCount and makes rows.get throw.
        TableRow tableRow = rows.get( rowIndex );
        tableRow.incrementStartCount();
    }

    /**
     * Increments the row end count from {@link TableGrid#getRowIndexAt(int)} y.
     *
     * @param yOff MIN_VALUE <= y < MAX_VALUE
     */
    public void incrementRowEndCount( int yOff ) {
        int rowIndex = getRowIndexAt( yOff );
        TableRow tableRow = rows.get( rowIndex );
        tableRow.incrementEndCount();
    }
}

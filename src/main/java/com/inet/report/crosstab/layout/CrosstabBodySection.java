/*
 * Lays out the crosstab body as a grid whose columns (centered style) or rows (otherwise) are
 * multiplied by the style's padding, so each source CellHolder contributes padding consecutive
 * element cells side by side or stacked. The constructor allocates the expanded grid, runs
 * measureColumns to give each element its grid, position and borders, then measureRows to feed
 * each element's sizes into the inherited fit methods, and finally applies extras. getCell uses
 * the same division and remainder mapping as measureColumns, and the position getters pass the
 * measured sizes together with the style's border widths to GridArrays.
 */
package com.inet.report.crosstab.layout;

import com.inet.report.GridLineFormat;

/**
 * Implements the body of the crosstab, which contains the data cells.
 */
public class CrosstabBodySection extends LayoutGrid {
  /**
   * Create a new crosstab body with the given source cells.
   *
   * @param table The source cells.
   * @param gridStyle The layout style.
   * @param layout The crosstab layout manager.
   */
  CrosstabBodySection(final CellHolder[][] table, final GridStyle gridStyle, final CrosstabLayout layout) {
    super(gridStyle, layout);
    int columnCount = 0;
    int rowCount = 0;

    // A null or empty table, or a padding of zero or less, leaves both counts at zero, so nothing
    // is allocated or measured and cellGrid stays null.
    if (table != null && table.length > 0) {
      final int pad = gridStyle.getPadding();
      if (pad > 0) {
        cellGrid = table;
        columnCount = table[0].length;
        rowCount = table.length;
        // Example: a 2 x 3 table with padding 2 becomes 2 rows by 6 columns when centered, or 4
        // rows by 3 columns otherwise.
        if (gridStyle.isCentered()) {
          columnCount = columnCount * gridStyle.getPadding();
        } else {
          rowCount = rowCount * gridStyle.getPadding();
        }
      }
    }

    if (columnCount > 0 && rowCount > 0) {
      allocateColumns(columnCount);
      allocateRows(rowCount);
      // Columns are measured before rows, so every element has its grid, column and row set before
      // the fit methods in measureRows read it.
      measureColumns();
      measureRows();
      applyExtras();
    }
  }

  /** {@inheritDoc} */
  @Override
  void measureColumns() {
    final int columnCount = getColumnCount();
    final int rowCount = getRowCount();
    final GridStyle style = getStyle();
    final int pad = style.getPadding();
    // An empty grid or a padding of zero or less would make the division below meaningless, so
    // measuring is skipped.
    if (columnCount == 0 || rowCount == 0 || pad <= 0) {
      return;
    }
    final boolean centered = style.isCentered();

    for (int r = 0; r < rowCount; r++) {
      for (int c = 0; c < columnCount; c++) {
        boolean first = false;
        boolean last = false;
        CrosstabElementCell cell = null;

        if (centered) {
          // Example: with padding 3, c = 7 gives holder column 2 and part 1, a middle part that is
          // neither first nor last.
          final int col = c / pad;
          final int part = c % pad;
          final CellHolder holder = cellGrid[r][col];
          cell = holder.getElements()[part];
          // With padding 1 the only part is both first and last, which selects the plain border
          // case in setCellBorders.
          if (part == 0) {
            first = true;
          }
          if (part == pad - 1) {
            last = true;
          }
        } else {
          // Rows are split the same way here, so the parts of one holder fill consecutive rows of
          // a single column.
          final int row = r / pad;
          final int part = r % pad;
          final CellHolder holder = cellGrid[row][c];
          cell = holder.getElements()[part];
          if (part == 0) {
            first = true;
          }
          if (part == pad - 1) {
            last = true;
          }
        }

        // Each element records its position in the expanded grid, not its holder index.
        cell.setGrid(this);
        cell.setColumn(c);
        cell.setRow(r);

        setCellBorders(cell, c, r, columnCount, rowCount, centered, first, last);
      }
    }
  }

  /**
   * Sets the borders and the spacing of a body cell depending on its position
   * in the grid and within its group.
   */
  private void setCellBorders(final CrosstabElementCell cell, final int c, final int r, final int columnCount, final int rowCount, final boolean centered, final boolean first, final boolean last) {
    // These flags mark the boundary of the whole expanded grid, not of the holder.
    boolean atOneUpperEdge = false;
    boolean atOneLeftEdge = false;
    boolean atOneLowerEdge = false;
    boolean atOneRightEdge = false;

    if (r == 0) {
      atOneUpperEdge = true;
    }
    if (c == 0) {
      atOneLeftEdge = true;
    }
    if (r == rowCount-1) {
      atOneLowerEdge = true;
    }
    if (c == columnCount-1) {
      atOneRightEdge = true;
    }

    final GridStyle style = getStyle();
    // Interior edges default to the outer end border on top and bottom and the outer start border
    // on left and right; edges on the grid boundary are replaced below.
    GridLineFormat top = style.getOuterEndBorder();
    GridLineFormat left = style.getOuterStartBorder();
    GridLineFormat bottom = style.getOuterEndBorder();
    GridLineFormat right = style.getOuterStartBorder();

    // A single-part holder takes the style's edge border on each side where it touches the grid
    // boundary.
    if (first && last) {
      if (atOneUpperEdge) {
        top = style.getTopBorder();
      }
      if (atOneLeftEdge) {
        left = style.getLeftBorder();
      }
      if (atOneLowerEdge) {
        bottom = style.getBottomBorder();
      }
      if (atOneRightEdge) {
        right = style.getRightBorder();
      }
    } else if (centered) {
      // Centered parts sit side by side, so each vertical edge between two parts of one holder
      // gets a null border and its horizontal spacing is switched off.
      if (first) {
        cell.setRightSpaced(false);
        if (atOneUpperEdge) {
          top = style.getTopBorder();
        }
        if (atOneLeftEdge) {
          left = style.getLeftBorder();
        }
        right = null;
        if (atOneLowerEdge) {
          bottom = style.getBottomBorder();
        }
      } else if (last) {
        cell.setLeftSpaced(false);
        if (atOneUpperEdge) {
          top = style.getTopBorder();
        }
        left = null;
        if (atOneLowerEdge) {
          bottom = style.getBottomBorder();
        }
        if (atOneRightEdge) {
          right = style.getRightBorder();
        }
      } else {
        cell.setLeftSpaced(false);
        cell.setRightSpaced(false);
        if (atOneUpperEdge) {
          top = style.getTopBorder();
        }
        left = null;
        if (atOneLowerEdge) {
          bottom = style.getBottomBorder();
        }
        right = null;
      }
    } else {
      // Stacked parts share horizontal edges, so those edges get a null border and vertical
      // spacing is switched off between parts.
      if (first) {
        cell.setBottomSpaced(false);
        if (atOneUpperEdge) {
          top = style.getTopBorder();
        }
        if (atOneLeftEdge) {
          left = style.getLeftBorder();
        }
        bottom = null;
        if (atOneRightEdge) {
          right = style.getRightBorder();
        }
      } else if (last) {
        cell.setTopSpaced(false);
        top = null;
        if (atOneLeftEdge) {
          left = style.getLeftBorder();
        }
        if (atOneLowerEdge) {
          bottom = style.getBottomBorder();
        }
        if (atOneRightEdge) {
          right = style.getRightBorder();
        }
      } else {
        cell.setTopSpaced(false);
        cell.setBottomSpaced(false);
        top = null;
        if (atOneLeftEdge) {
          left = style.getLeftBorder();
        }
        bottom = null;
        if (atOneRightEdge) {
          right = style.getRightBorder();
        }
      }
    }

    // All four borders are assigned, so a null here clears any border the cell already had.
    cell.setLeftBorder(left);
    cell.setRightBorder(right);
    cell.setTopBorder(top);
    cell.setBottomBorder(bottom);
  }

  /** {@inheritDoc} */
  @Override
  void measureRows() {
    final int columnCount = getColumnCount();
    final int rowCount = getRowCount();
    final GridStyle style = getStyle();
    final int pad = style.getPadding();
    if (columnCount == 0 || rowCount == 0 || pad <= 0) {
      return;
    }

    for (int r = 0; r < rowCount; r++) {
      for (int c = 0; c < columnCount; c++) {
        // getCell returns elements of CellHolders, which are CrosstabElementCell instances, so the
        // cast holds for every in-range position.
        final CrosstabElementCell element = (CrosstabElementCell) getCell(c, r);
        // Each element is fitted into its row and column in turn, including the extra sizes, so
        // the largest element decides each size.
        fitRowTop(element, r);
        fitColumnLeft(element, c);
        fitRowBottom(element, r);
        fitColumnRight(element, c);
        fitColumnExtra(element, c);
        fitRowExtra(element, r);
      }
    }
  }

  /**
   * Return the heights of the rows of this section at the given position, with
   * the border sizes of the style applied.
   *
   * @param position The row.
   * @param padding The padding used for aligning.
   * @return The heights of the rows for the given position.
   */
  int[] getRowPositions(final int position, final int padding) {
    final int[] heights = getRowHeights();
    // Null heights are passed back as null instead of being sliced.
    if (heights == null) {
      return null;
    }

    final GridStyle style = getStyle();
    final int plusTop = style.getTopBorderWidth();
    final int plusBottom = style.getBottomBorderWidth();

    // The raw heights are sliced with the top and bottom border widths and the outer end border
    // width of the style.
    return GridArrays.sliceWithPadding(heights, position, padding, plusTop, style.getOuterEndBorderWidth(), plusBottom);
  }

  /**
   * Return the widths of the columns of this section at the given position,
   * with the border sizes of the style applied.
   *
   * @param position The column.
   * @param padding The padding used for aligning.
   * @return The widths of the columns for the given position.
   */
  int[] getColumnPositions(final int position, final int padding) {
    final int[] widths = getColumnWidths();
    if (widths == null) {
      return null;
    }

    final GridStyle style = getStyle();
    final int plusLeft = style.getLeftBorderWidth();
    final int plusRight = style.getRightBorderWidth();

    // The mirror of getRowPositions, using the left, right and outer start border widths of the
    // style.
    return GridArrays.sliceWithPadding(widths, position, padding, plusLeft, style.getOuterStartBorderWidth(), plusRight);
  }

  /** {@inheritDoc} */
  @Override
  GridCell findCell(final int column, final int row) {
    return null;
  }

  /** {@inheritDoc} */
  @Override
  GridCell findCellRight(final int column, final int row) {
    return null;
  }

  /** {@inheritDoc} */
  @Override
  GridCell getCell(final int column, final int row) {
    final int columnCount = getColumnCount();
    final int rowCount = getRowCount();

    // Positions outside the expanded grid, including any position when the grid is empty, yield
    // null.
    if (column < 0 || column >= columnCount || row < 0 || row >= rowCount) {
      return null;
    }
    final GridStyle style = getStyle();
    final int pad = style.getPadding();
    // Same mapping as measureColumns: with padding 2 in centered mode, column 5 gives holder
    // column 2 and part 1.
    if (style.isCentered()) {
      final int col = column / pad;
      final int part = column % pad;
      final CellHolder holder = cellGrid[row][col];
      return holder.getElements()[part];
    }

    final int rRow = row / pad;
    final int rPart = row % pad;
    final CellHolder holder = cellGrid[rRow][column];
    return holder.getElements()[rPart];
  }

  /** {@inheritDoc} */
  @Override
  GridCell getCellRight(final int column, final int row) {
    // Body elements are found the same way whether the lookup starts from the left or the right.
    return getCell(column, row);
  }

  /**
   * @return the cellGrid
   */
  public CellHolder[][] getCellGrid() {
    return cellGrid;
  }

  /**
   * Source holders indexed [row][column], one per unpadded position; set only when the table is
   * non-empty and the padding is positive.
   */
  private CellHolder[][] cellGrid;

}

package com.inet.report.crosstab.layout;

import com.inet.report.CrosstabSection;

import java.io.PrintStream;

/**
 * Represent the a section that contains the crosstab description.
 */
public class CrosstabHeaderSection extends LayoutGrid {
  /**
   * Create a wrapper around the given description.
   *
   * @param byDescription The section to wrap.
   * @param indexBase The index base, as the given grid style.
   * @param layout the parent layout.
   */
  public CrosstabHeaderSection(final CrosstabSection byDescription, final GridStyle indexBase, final CrosstabLayout layout) {
    // The description always forms a single 1x1 grid.
    super(indexBase, layout);
    cell = new CrosstabHeaderCell(byDescription);
    cell.setGrid(this);

    // With fill-empty, the cell span is blended with the grid anchor before any size is set.
    final boolean keepLine = isFillEmpty();
    final int anchor = getAnchor();

    if (keepLine) {
      final int spanValue = com.inet.report.odf.util.OdfUnits.blendColors(anchor, cell.getSpan());
      cell.setSpan(spanValue);
    }

    // Columns and rows must be allocated first, because setWidth and setHeight write into index 0
    // of the size arrays.
    allocateColumns(1);
    setWidth(cell.getWidth());
    allocateRows(1);
    setHeight(cell.getHeight());
  }

  /**
   * Prints a debug example of the crosstab header section to the log file.
   * 
   * @param out The print stream to which the debug information is written.
   */
  void print(final PrintStream out) {
    out.println("CrosstabModelDescriptionSection");
    out.println("\twidth: " + getWidth());
    out.println("\theight: " + getHeight());
  }

  /** {@inheritDoc} */
  @Override
  void measureColumns() {
  }

  /** {@inheritDoc} */
  @Override
  void measureRows() {
  }

  /**
   * Sets the width of the single column.
   *
   * @param width The new width.
   */
  void setWidth(final int width) {
    // The extra is raised before the width is stored. Only column 0 exists.
    raiseColumnExtra(width, 0);
    getColumnWidths()[0] = width;
  }

  /**
   * Sets the height of the single row.
   *
   * @param height The new height.
   */
  void setHeight(final int height) {
    raiseRowExtra(height, 0);
    getRowHeights()[0] = height;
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
    return getHeaderCell(column, row);
  }

  /** {@inheritDoc} */
  @Override
  GridCell getCellRight(final int column, final int row) {
    return null;
  }

  /**
   * Return the crosstab description cell.
   *
   * @param column The column.
   * @param row The row.
   * @return A cell wrapper around the crosstab description.
   */
  CrosstabHeaderCell getHeaderCell(final int column, final int row) {
    // Only position (0, 0) holds a cell. Any other position gives null.
    if (column == 0 && row == 0) {
      return cell;
    }
    return null;
  }

  private CrosstabHeaderCell cell;

}

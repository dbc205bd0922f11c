package com.inet.report.crosstab.layout;

import com.inet.report.CrosstabSection;

/**
 * A grid cell that wraps the crosstab description section in the upper left
 * corner of the crosstab.
 */
public class CrosstabHeaderCell extends GridCell {
  /**
   * Creates a grid cell for the context of the group header section.
   *
   * @param byContext The section that has the correct sizing.
   */
  public CrosstabHeaderCell(final CrosstabSection byContext) {
    this.context = byContext;
  }

  /**
   * Return the width of the left border plus the width of the context.
   *
   * @return The sum of the border and the context area.
   */
  int getWidth() {
    // Only the left border is added. For example, a border of 1 and a context width of 200 give
    // 201.
    return getLeftBorderWidth() + context.getWidth();
  }

  /**
   * Return the height of the top border plus the height of the context.
   *
   * @return The sum of the border and the context area.
   */
  int getHeight() {
    // Only the top border is added. For example, a border of 2 and a context height of 50 give 52.
    return getTopBorderWidth() + context.getHeight();
  }

  /**
   * Return The crosstab description section.
   *
   * @return The crosstab description section.
   */
  public CrosstabSection getContext() {
    return context;
  }

  /**
   * Return the rowSpan.
   *
   * @return Returns the rowSpan.
   */
  public int getRowSpan() {
    // The span is 1 until the layout sets it to the axis row count, which is at least 1.
    return rowSpan;
  }

  /**
   * Set the rowSpan.
   *
   * @param rowSpan The rowSpan to set.
   */
  void setRowSpan(final int rowSpan) {
    this.rowSpan = rowSpan;
  }

  /**
   * Return the columnSpan.
   *
   * @return Returns the columnSpan.
   */
  public int getColumnSpan() {
    return columnSpan;
  }

  /**
   * Set the columnSpan.
   *
   * @param columnSpan The columnSpan to set.
   */
  void setColumnSpan(final int columnSpan) {
    this.columnSpan = columnSpan;
  }

  /** The context that provides the content. */
  private final CrosstabSection context;

  /** The row span for the section. */
  private int rowSpan = 1;

  /** The column span for the section. */
  private int columnSpan = 1;

}

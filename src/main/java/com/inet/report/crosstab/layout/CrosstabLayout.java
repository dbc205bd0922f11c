package com.inet.report.crosstab.layout;

import com.inet.report.CrosstabSection;
import com.inet.report.ConstantElement;
import com.inet.report.AreaPairRenderer;
import com.inet.report.ReportElement;
import com.inet.report.ReportEnvironment;
import com.inet.report.TextElement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Calculates layout specific layout sizes and ensures all parts of the crosstab
 * match.
 */
public class CrosstabLayout {
  /** Debug flag */
  static final boolean DEBUG = false;

  /**
   * Calculate the correct layout sizes and indexing for the model. The parts of
   * the model are extendent with indexing and size control.
   *
   * @param modelDescriptionSection The description section of the crosstab.
   * @param columnLabels The column labels.
   * @param rowLabels The row labels.
   * @param body The body groups.
   * @param crossTabIndex The indexing for the crosstab.
   * @param options Options for layouting the crosstab.
   * @param rowSource the row source to setup the context values.
   * @param layoutOptions the layout options to affect the future layouting
   */
  public CrosstabLayout(final CrosstabSection modelDescriptionSection, final List<LabelElement> columnLabels, final List<LabelElement> rowLabels, final CellHolder[][] body, final int crossTabIndex, final TableSettings options, final com.inet.report.rows.RowSource rowSource, final GridSpec layoutOptions) {
    this.options = options;
    this.recorder = rowSource;
    this.layoutOptions = layoutOptions;
    this.indexer = options.getStyleSource();
    this.startIndex = crossTabIndex;

    // The auto-size flag is handed to every factory as its print-mode flag, so the header, both
    // axes and the body are all built in the same mode.
    final boolean printMode = layoutOptions.isAutoSize();

    // All four parts are built before initialize, because initialize merges sizes across them.
    // Each factory gets this layout while its construction is still in progress.
    headerSection = CrosstabHeaderFactory.createHeaderSection(modelDescriptionSection, crossTabIndex, options, this, printMode);

    columnAxis = HeaderFactory.createHeader(columnLabels, false, crossTabIndex, options, this, printMode);

    rowAxis = HeaderFactory.createHeader(rowLabels, true, crossTabIndex, options, this, printMode);

    bodySection = CrosstabBodyFactory.createBodySection(body, crossTabIndex, options, this, printMode);

    // Sizes are settled first. applyCellIndices then reads label cells from both axes and needs
    // the body cell grid.
    initialize();
    applyCellIndices();
  }

  /**
   * Indicate to the system that the row for the given index should be
   * resolved, then create copy where the value id replaced by a constant.
   *
   * @param elementCell The element whose section will be replaced.
   * @param value The value that should be used in the format.
   * @param i The index which must be preset for the format.
   * @return a resolved element with constant section
   */
  ReportElement mapCellValue(ReportElement elementCell, final Object value, final int i) {
    // Only text elements are replaced. Any other element is returned unchanged.
    if (elementCell instanceof TextElement) {
      // The row source is moved to index i before resolving, so a new copy is resolved in the
      // context of that row.
      recorder.setCurrentRow(i);
      final TextElement cloneElement = (TextElement) elementCell;
      // One resolved copy is cached per original element. Later calls reuse it and only overwrite
      // its constant value, so every use of the same original shares one copy that holds the value
      // set last.
      TextElement cloneMirror = cellMap.get(cloneElement);
      if (cloneMirror == null) {
        cloneMirror = ReportEnvironment.resolve(cloneElement);

        final ConstantElement section = new ConstantElement();
        section.setValueType(cloneElement.getSection().getValueType());
        // For section type 12, the format is also resolved and linked to the new constant in both
        // directions, and the type is copied. Other types keep only the value type.
        if (cloneElement.getSection().getType() == 12) {
          final AreaPairRenderer format = ReportEnvironment.getValueOf(cloneElement.getSection().getFormat());
          section.setFormat(format);
          format.setField(section);
          section.setType(cloneElement.getSection().getType());
        }

        cloneMirror.setSection(section);
        cellMap.put(cloneElement, cloneMirror);
      }
      ((ConstantElement) cloneMirror.getSection()).setValue(value);
      elementCell = cloneMirror;
    }
    return elementCell;
  }

  /**
   * Build the layout sizes for the section, column heading, row heading and
   * body from the data.
   */
  private void initialize() {
    final int[] columnWidths = columnAxis.getColumnWidths();
    columnAxis.getRowHeights();
    rowAxis.getColumnWidths();
    final int[] rowHeights = rowAxis.getRowHeights();

    columnCount = columnAxis.getColumnCount();
    rowCount = rowAxis.getRowCount();

    // The header spans and size are adjusted only when both axes have at least one entry.
    if (columnCount > 0 && rowCount > 0) {
      int width = headerSection.getWidth();
      int height = headerSection.getHeight();
      final CrosstabHeaderCell headerCell = headerSection.getHeaderCell(0, 0);
      headerCell.setColumnSpan(Math.max(columnCount, 1));
      headerCell.setRowSpan(Math.max(rowCount, 1));
      // With a span of 1, the header width becomes the sum of all column widths. For example,
      // widths {30, 40} give 70.
      if (columnCount > 0 && headerCell.getColumnSpan() == 1) {
        width = GridArrays.sumRange(columnWidths, 0, columnWidths.length);
      }
      if (rowCount > 0 && headerCell.getRowSpan() == 1) {
        height = GridArrays.sumRange(rowHeights, 0, rowHeights.length);
      }
      headerSection.setWidth(width);
      headerSection.setHeight(height);
    }

    final int[] elementWidths = bodySection.getColumnWidths();
    final int[] elementHeights = bodySection.getRowHeights();
    // An empty body leaves the axis edge sizes unmerged and no extras are applied. The header size
    // set above still stands.
    if (elementWidths == null || elementWidths.length == 0) {
      return;
    }
    if (elementHeights == null || elementHeights == null || elementHeights.length == 0) {
      return;
    }

    // The edge sizes of the axes and the body are merged, top and left with the First variant and
    // bottom and right with the Last variant, so that header and body edges line up.
    GridArrays.mergeMaxFirst(columnAxis.getRowTopSizes(), bodySection.getRowTopSizes());
    GridArrays.mergeMaxFirst(rowAxis.getColumnLeftSizes(), bodySection.getColumnLeftSizes());
    GridArrays.mergeMaxLast(columnAxis.getRowBottomSizes(), bodySection.getRowBottomSizes());
    GridArrays.mergeMaxLast(rowAxis.getColumnRightSizes(), bodySection.getColumnRightSizes());

    // Extras are applied only after merging, so they work on the merged edge sizes.
    bodySection.applyExtras();
    columnAxis.applyExtras();
    rowAxis.applyExtras();

    // The size arrays are read again after the extras have been applied.
    final int[] finalElementWidths = bodySection.getColumnWidths();
    final int[] finalElementHeights = bodySection.getRowHeights();
    final int[] finalRowWidths = rowAxis.getColumnWidths();
    final int[] finalColumnHeights = columnAxis.getRowHeights();
    // Body widths are combined with the row axis column widths, and body heights with the column
    // axis row heights.
    GridArrays.collapseSums(finalElementWidths, finalRowWidths);
    GridArrays.collapseSums(finalElementHeights, finalColumnHeights);
  }

  /**
   * Apply the background format to the cells.
   */
  private void applyCellIndices() {
    final int columnCount = columnAxis.getColumnCount();
    final int rowCount = rowAxis.getRowCount();
    int incC = 1;
    int incR = 1;

    // Only one axis steps by startIndex: the row axis when transposed, otherwise the column axis.
    // For example, startIndex 3 reads label positions 0, 3, 6.
    if (options.isTransposed()) {
      incR = startIndex;
    } else {
      incC = startIndex;
    }

    int indexBase = -1;
    // With fill-empty and an indexer, the indexer background becomes the base of every blend and
    // is then set to -1. Otherwise the base stays -1.
    if (layoutOptions.isFillEmpty()) {
      if (indexer != null) {
        indexBase = indexer.getBackground();
        indexer.setBackground(-1);
      }
    }

    final boolean filtered = options.isFiltered();
    final boolean sorted = options.isSorted();
    final boolean defaultIndex = !options.isEnabled();
    final boolean defaultGroup = !options.isSelected();

    final CellHolder[][] cellGrid = bodySection.getCellGrid();
    // There is no grid when the body was empty or had no positive padding. In that case no cell
    // gets an index.
    if (cellGrid == null) {
      return;
    }

    // This assumes a non-empty grid whose inner arrays all have the length of cellGrid[0].
    for (int c = 0; c < cellGrid.length; c++) {
      final LabelElement labelElement = (LabelElement) columnAxis.getCellRight(columnCount - 1, c * incC);
      final int colIndex = labelElement.getLabelIndex();
      for (int r = 0; r < cellGrid[0].length; r++) {
        final CellHolder currentCell = cellGrid[c][r];
        final LabelElement rowElement = (LabelElement) rowAxis.getCellRight(r * incR, rowCount - 1);
        final int rowIndex = rowElement.getLabelIndex();

        boolean defaultRow = false;
        boolean defaultCol = false;

        int color;                                                              // style index base with groups for the cell
        // The edge cell is the first c when filtered, otherwise the last. It counts only when
        // defaults are disabled, and the same rule applies to r with sorted.
        if (defaultIndex && (c == 0 && filtered || c == cellGrid.length - 1 && !filtered)) {
          defaultRow = true;
          if (defaultGroup && (r == 0 && sorted || r == cellGrid[0].length - 1 && !sorted)) {
            defaultCol = true;
          }
        }

        // Only an edge column outside the edge row blends the row index before the column index.
        // All other cells blend the column index first.
        if (defaultRow && !defaultCol) {
          color = com.inet.report.odf.util.OdfUnits.blendColors(com.inet.report.odf.util.OdfUnits.blendColors(indexBase, rowIndex), colIndex);
        } else {
          color = com.inet.report.odf.util.OdfUnits.blendColors(com.inet.report.odf.util.OdfUnits.blendColors(indexBase, colIndex), rowIndex);
        }

        // A blend result of -1 leaves the spans of the cells untouched.
        if (color != -1) {
          final CrosstabElementCell[] cells = currentCell.getElements();
          for (final CrosstabElementCell cell : cells) {
            cell.setSpan(color);
          }
        }
      }
    }
  }

  /**
   * @return the headerSection
   */
  CrosstabHeaderSection getHeaderSection() {
    return headerSection;
  }

  /**
   * @return the indexer
   */
  com.inet.report.graphics.Adornment getIndexer() {
    return indexer;
  }

  /**
   * @return the columnAxis
   */
  HeaderLayout getColumnAxis() {
    return columnAxis;
  }

  /**
   * @return the rowAxis
   */
  HeaderLayout getRowAxis() {
    return rowAxis;
  }

  /**
   * @return the bodySection
   */
  public CrosstabBodySection getBodySection() {
    return bodySection;
  }

  /**
   * @return the options
   */
  TableSettings getOptions() {
    return options;
  }

  /**
   * Returns true, when the nested layout class runs is in the print mode.
   * 
   * @return true, when the nested layout class runs is in the print mode.
   */
  public boolean isPrintMode() {
    return layoutOptions.isAutoSize();
  }

  /**
   * This is the same fill-empty flag that decides in applyCellIndices whether the indexer
   * background is used.
   */
  boolean tracksIndex() {
    return layoutOptions.isFillEmpty();
  }

  /**
   * Returns -1 without an indexer. After construction with fill-empty, the indexer background has
   * been set to -1.
   */
  int getIndexOffset() {
    int offset = -1;
    if (indexer != null) {
      offset = indexer.getBackground();
    }
    return offset;
  }

  /**
   * Maps the given index by means of the layout options.
   * 
   * @param index The index to convert.
   * @param fromHyperLink The direction flag passed to the layout options.
   * @return The converted index.
   */
  public int toLayoutIndex(final int index, final boolean fromHyperLink) {
    return layoutOptions.getSize(index, fromHyperLink);
  }

  private final HeaderLayout columnAxis;

  private final HeaderLayout rowAxis;

  private final CrosstabBodySection bodySection;

  private int columnCount;

  private int rowCount;

  private final CrosstabHeaderSection headerSection;

  private final com.inet.report.graphics.Adornment indexer;

  private final TableSettings options;

  private final com.inet.report.rows.RowSource recorder;

  /** The index that was used for the body. */
  private int startIndex;

  private final GridSpec layoutOptions;

  /** Maps original elements to their resolved copies. */
  private final Map<TextElement, TextElement> cellMap = new HashMap<TextElement, TextElement>();

}

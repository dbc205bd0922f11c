/*
 * Turns tagged table structure (Table, TableRow and TableCell structure elements) into TableModel
 * grids. buildTableModels indexes every non-structural page element in an ElementSearch.
 * collectTables then walks the structure tree, gathers the page elements lying in each table's
 * area and passes them to buildTable, removing claimed elements from the shared search so later
 * tables cannot take them. buildTable first tries an exact grid solved from the tags' width,
 * height and span attributes, and otherwise derives column and row lines from the gaps between
 * cell bounds. Each cell then gets its grid slot and the longest drawn line found along each of
 * its four edges.
 */
package com.inet.pdfc.filter.baselinetable.model.scan;

import com.inet.config.ConfigKey;
import com.inet.pdfc.filter.baselinetable.BaselineTablePlugin;
import com.inet.pdfc.filter.baselinetable.model.scan.score.TableScore;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.model.forms.LineShape;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.TagElement;
import com.inet.pdfc.model.TagElement.LayoutAttributes;
import com.inet.pdfc.util.ElementSearch;
import com.inet.pdfc.util.LocationUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link TableModelBuilder} that builds tables from StructureElement data.
 */
public class TagTableModelBuilder implements TableModelBuilder {
  /**
   * Configuration key for this builder, a Boolean that defaults to true.
   */
  public static final @Nonnull ConfigKey TAG_CONFIG_KEY = new ConfigKey("builder.table.tag", "true", Boolean.class);

  /**
   * Lets the grid code run once per direction: COLUMN reads widths, x coordinates, column indices
   * and column spans, while ROW reads the matching height, y, row and row-span values.
   */
  private enum Axis {
    COLUMN {
      @Nullable
      @Override
      Double getConfiguredSize(@Nullable LayoutAttributes attributes) {
        return attributes != null ? attributes.getWidth() : null;
      }

      @Override
      double getExtent(@Nonnull Rectangle2D rect) {
        return rect.getWidth();
      }

      @Override
      double getStart(@Nonnull Rectangle2D rect) {
        return rect.getMinX();
      }

      @Override
      double getEnd(@Nonnull Rectangle2D rect) {
        return rect.getMaxX();
      }

      @Override
      int getSpanCount(@Nonnull CellSlot slot) {
        return slot.colSpan;
      }

      @Override
      int getStartIndex(@Nonnull CellSlot slot) {
        return slot.column;
      }

      @Override
      boolean containsWithTolerance(@Nonnull Rectangle2D outer, @Nonnull Rectangle2D inner) {
        // True when outer covers inner along x, with getTolerance slack on each side; for a 600 by
        // 400 outer box the slack is (600 + 400) * 0.005 = 5.
        return outer.getMinX() <= inner.getMinX() + getTolerance(outer, inner)
               && outer.getMaxX() >= inner.getMaxX() - getTolerance(outer, inner);
      }

      @Override
      boolean fitsWithin(@Nonnull Rectangle2D outer, @Nonnull Rectangle2D inner, double size) {
        double tolerance = getTolerance(outer, inner);
        return outer.getMinX() <= inner.getMinX() + tolerance
               && outer.getMinX() + size >= inner.getMaxX() - tolerance;
      }
    },
    ROW {
      @Nullable
      @Override
      Double getConfiguredSize(@Nullable LayoutAttributes attributes) {
        return attributes != null ? attributes.getHeight() : null;
      }

      @Override
      double getExtent(@Nonnull Rectangle2D rect) {
        return rect.getHeight();
      }

      @Override
      double getStart(@Nonnull Rectangle2D rect) {
        return rect.getMinY();
      }

      @Override
      double getEnd(@Nonnull Rectangle2D rect) {
        return rect.getMaxY();
      }

      @Override
      int getSpanCount(@Nonnull CellSlot slot) {
        return slot.rowSpan;
      }

      @Override
      int getStartIndex(@Nonnull CellSlot slot) {
        return slot.row;
      }

      @Override
      boolean containsWithTolerance(@Nonnull Rectangle2D outer, @Nonnull Rectangle2D inner) {
        // Same checks as in COLUMN, applied to the y axis.
        return outer.getMinY() <= inner.getMinY() + getTolerance(outer, inner)
               && outer.getMaxY() >= inner.getMaxY() - getTolerance(outer, inner);
      }

      @Override
      boolean fitsWithin(@Nonnull Rectangle2D outer, @Nonnull Rectangle2D inner, double size) {
        double tolerance = getTolerance(outer, inner);
        return outer.getMinY() <= inner.getMinY() + tolerance
               && outer.getMinY() + size >= inner.getMaxY() - tolerance;
      }
    };

    abstract @Nullable Double getConfiguredSize(@Nullable LayoutAttributes attributes);

    abstract double getExtent(@Nonnull Rectangle2D rect);

    abstract double getStart(@Nonnull Rectangle2D rect);

    abstract double getEnd(@Nonnull Rectangle2D rect);

    abstract int getSpanCount(@Nonnull CellSlot slot);

    abstract int getStartIndex(@Nonnull CellSlot slot);

    abstract boolean containsWithTolerance(@Nonnull Rectangle2D outer, @Nonnull Rectangle2D inner);

    abstract boolean fitsWithin(@Nonnull Rectangle2D outer, @Nonnull Rectangle2D inner, double size);
  }

  @Override
  public @Nonnull String getExtensionName() {
    return "tag";
  }

  @Override
  public @Nonnull ConfigKey getConfigKey() {
    return TAG_CONFIG_KEY;
  }

  @Override
  public boolean isAlwaysActive() {
    return true;
  }

  /**
   * The search area is the whole page. StructureElement.foreach reaches elements nested inside
   * structure elements, and only drawable leaves are indexed. The result is an empty list, not
   * null, when no table builds.
   */
  @Override
  public @Nullable List<@Nonnull TableModel> buildTableModels(int page, boolean pageChanged, @Nonnull List<@Nonnull DrawableElement> elements,
                                                              @Nonnull Dimension pageSize, @Nonnull TableRegistry tableRegistry) {
    ElementSearch<DrawableElement> elementSearch = new ElementSearch<>(new Rectangle(pageSize));
    StructureElement.foreach(elements, e -> {
      if (!e.getType().isStructuralType()) {
        elementSearch.add(e);
      }
    });

    List<TableModel> result = new ArrayList<>();
    // Tables are taken in structure order, and each successful table removes its elements from the
    // shared search.
    collectTables(elements, tableRegistry, elementSearch, result);
    return result;
  }

  private void collectTables(@Nonnull List<@Nonnull DrawableElement> elements, @Nonnull TableRegistry tableRegistry, ElementSearch<DrawableElement> elementSearch, List<@Nonnull TableModel> result) {
    // Elements claimed by the last table at this level that failed to build. They stay in the
    // search until the next table is examined or the loop ends, then they are removed.
    List<DrawableElement> usedElements = null;
    for (var e : elements) {
      // Only Table elements whose first child is a row or a cell are handled. The continue in the
      // default branch skips to the next element of the loop, not just out of the switch.
      if (e.getType() == ElementType.Table && e instanceof StructureElement tableElement) {
        List<DrawableElement> childeren = tableElement.getChildren();
        if (childeren.isEmpty()) {
          continue;
        }
        DrawableElement child = childeren.get(0);
        switch (child.getType()) {
          case TableRow:
            // fine, might also exist other cells without a row
            break;
          case TableCell:
            break;
          default:
            continue;
        }
        // Drops the leftovers of a failed table before searching, so that this table cannot claim
        // them.
        if (usedElements != null) {
          for (DrawableElement used : usedElements) {
            elementSearch.remove(used);
          }
        }

        // collect the page elements that belong to this table
        elementSearch.setSearchAreaTolerance(0);
        // Starts from the joined bounds of the table's unpacked children and falls back to the tag
        // element's own bounds when they yield none.
        Rectangle2D tableBox = LocationUtils.getJoinedBounds(StructureElement.unpack(childeren));
        if (tableBox == null) {
          tableBox = tableElement.getBounds();
        }
        // Uses the BBox layout attribute when present, otherwise tableBox. Joining both covers
        // tags whose BBox is smaller or shifted relative to the content.
        Rectangle2D regionFromTag = getTableBounds(tableElement, tableBox);
        Rectangle2D estimatedRegion = LocationUtils.union(regionFromTag, tableBox);

        // enlarge the area for potential lines
        elementSearch.setSearchAreaTolerance(1);
        List<DrawableElement> elementsFromPage = elementSearch.getElementsInArea(estimatedRegion);
        Rectangle2D boundsFromPage = LocationUtils.getJoinedBounds(elementsFromPage);
        // Extends the tag region to cover whatever the first query touched. The claimed set is
        // then queried again over this larger region.
        Rectangle2D fullRegion = boundsFromPage == null ? regionFromTag : LocationUtils.union(regionFromTag, boundsFromPage);

        usedElements = elementSearch.getElementsInArea(fullRegion, true);
        // Bounds of what was actually claimed; fullRegion stands in when the unpacked elements
        // have no bounds.
        Rectangle2D acutalContentBounds = LocationUtils.getJoinedBounds(StructureElement.unpack(usedElements));
        if (acutalContentBounds == null) {
          acutalContentBounds = fullRegion;
        }

        // Table bounds prefer the tag's BBox, and the claimed content bounds are used only when
        // there is none.
        TableModel table = buildTable(tableElement, usedElements, getTableBounds(tableElement, acutalContentBounds),
                acutalContentBounds);
        // On success the elements are released from the search at once, so usedElements is reset
        // and nothing stays pending.
        if (table != null) {
          result.add(table);
          tableRegistry.register(tableElement, table);
          for (DrawableElement used : usedElements) {
            elementSearch.remove(used);
          }
          usedElements = null;
        }
      } else if (e.getType().isStructuralType() && e instanceof StructureElement structureElement) {
        // Descends into other structural elements with the same search so deeper tables are found.
        // This level's pending usedElements are not passed down.
        collectTables(structureElement.getChildren(), tableRegistry, elementSearch, result);
      }
    }
    if (usedElements != null) {
      for (DrawableElement used : usedElements) {
        elementSearch.remove(used);
      }
    }
  }

  /**
   * Returns null when the rows look too irregular, when no column or row lines can be derived, or
   * when placing cells throws a RuntimeException. Table bounds and cell bounds may change along
   * the way.
   */
  private TableModel buildTable(@Nonnull StructureElement tableElement, @Nonnull List<@Nonnull DrawableElement> usedElements, @Nonnull Rectangle2D tableRegion,
                                @Nonnull Rectangle2D contentRegion) {
    List<List<StructureElement>> structure = groupRows(tableElement);
    // Rejects only when all three hold. For example, rows of 2, 3 and 2 cells with no size or span
    // attributes give null, while rows of 2, 1 and 2 cells pass because the single-cell row is
    // ignored by hasConsistentColumns.
    if (hasRaggedRows(structure)
        && !hasSizedOrSpannedCells(structure)
        && !hasConsistentColumns(structure)) {
      return null;
    }
    Map<StructureElement, CellSlot> gridBoundsByCell = Collections.emptyMap();
    GridMatch columnMatch = matchGrid(tableElement, tableRegion, contentRegion, Axis.COLUMN);
    GridMatch rowMatch = matchGrid(tableElement, tableRegion, contentRegion, Axis.ROW);
    WeightedValueList columnLines;
    WeightedValueList rowLines;
    // The exact grid is used only when both axes solved. matches compares column count, row count
    // and cell count, not the line positions.
    if (columnMatch != null && rowMatch != null && columnMatch.matches(rowMatch)) {
      columnLines = columnMatch.lines;
      rowLines = rowMatch.lines;
      // The outermost solved lines replace the table region, so the model bounds follow the
      // attribute grid rather than the content.
      double tableLeft = columnLines.get(0).getMean();
      double tableRight = columnLines.get(columnLines.size() - 1).getMean();
      double tableTop = rowLines.get(0).getMean();
      double tableBottom = rowLines.get(rowLines.size() - 1).getMean();
      tableRegion = new Rectangle2D.Double(tableLeft, tableTop, tableRight - tableLeft, tableBottom - tableTop);
      // Overwrites each tagged cell's bounds with its grid rectangle. Column cells stand for both
      // axes because both matches come from the same groupRows result.
      gridBoundsByCell = applyGridBounds(columnMatch.cells, columnLines, rowLines, true, true);
    } else {
      // Fallback: columns come from aligned cell bounds for a span-free grid, otherwise from gaps
      // between cells, and rows always come from gaps.
      Rectangle2D.Double paddedRegion = LocationUtils.union(tableRegion, contentRegion);
      columnLines = buildUniformGrid(structure, paddedRegion);
      if (columnLines == null) {
        columnLines = buildCellGridLines(tableElement, paddedRegion, new EdgeSelector(true));
      }
      rowLines = buildCellGridLines(tableElement, paddedRegion, new EdgeSelector(false));
      if (columnLines == null || rowLines == null) {
        return null;
      }
    }
    TableModel tableModel = new TableModel(tableRegion, new ConstantScore());
    tableModel.setGridLines(columnLines, rowLines);
    // Line counts minus one give the track counts; for example, four row lines mean three rows.
    tableModel.setGridSize(rowLines.size() - 1, columnLines.size() - 1);
    // A table-local index of just the horizontal and vertical lines among the claimed elements,
    // used to find each cell's borders.
    ElementSearch<DrawableElement> elementSearch = new ElementSearch<>(tableRegion);
    List<DrawableElement> tableLineCandidates = StructureElement.unpack(usedElements).stream().filter(
            (e) -> e.getType() == ElementType.LineHorizontal || e.getType() == ElementType.LineVertical)
            .collect(Collectors.toList());
    elementSearch.addAll(tableLineCandidates);
    elementSearch.setSearchAreaTolerance(0);
    int maxColumnUsed = 0;
    int maxRowUsed = 0;
    try {
      for (DrawableElement rowElement : tableElement.getChildren()) {
        if (rowElement.getType() == ElementType.TableRow && rowElement instanceof StructureElement tr) {
          List<StructureElement> tableCells = getCells(tr);
          // A row that holds exactly one cell without a column span is stretched across every
          // column.
          boolean singleOwnedRowHasSpan = tableCells.size() == 1 && isSingleUnspannedCell(tableCells);
          for (DrawableElement cellElement : tr.getChildren()) {
            if (cellElement.getType() == ElementType.TableCell && cellElement instanceof StructureElement td) {
              Rectangle2D cellBounds = cellElement.getBounds();

              CellSlot gridSlot = gridBoundsByCell.get(td);
              int left;
              int top;
              int right;
              int bottom;
              // A solved grid slot gives the indices directly, with right and bottom as exclusive
              // line indices.
              if (gridSlot != null) {
                left = gridSlot.column;
                top = gridSlot.row;
                right = gridSlot.column + gridSlot.colSpan;
                bottom = gridSlot.row + gridSlot.rowSpan;
              } else if (singleOwnedRowHasSpan && td == tableCells.get(0)) {
                left = 0;
                top = Math.max(maxRowUsed, rowLines.insertionIndex(cellBounds.getMinY(), true));
                maxColumnUsed = columnLines.size() - 1;
                maxRowUsed = top;
                right = columnLines.size() - 1;
                bottom = rowLines.insertionIndex(cellBounds.getMaxY(), false);
              } else {
                // maxColumnUsed and maxRowUsed act as a placement cursor. A cell that starts
                // before the cursor column but on a later row opens a new row and resets the
                // cursor. Otherwise left is pushed to at least the cursor, so cells of one row
                // never overlap, and top never moves above the current row.
                left = columnLines.insertionIndex(cellBounds.getMinX(), true);
                int maybeDown = rowLines.insertionIndex(cellBounds.getMinY(), true);
                if (left < maxColumnUsed && maybeDown > maxRowUsed) {
                  maxColumnUsed = left;
                  maxRowUsed = maybeDown;
                }
                if (left < maxColumnUsed) {
                  left = maxColumnUsed;
                }
                top = Math.max(maxRowUsed, maybeDown);
                maxColumnUsed = left + 1;
                maxRowUsed = top;
                right = columnLines.insertionIndex(cellBounds.getMaxX(), false);
                bottom = rowLines.insertionIndex(cellBounds.getMaxY(), false);
              }
              WeightedValue x = columnLines.get(left);
              WeightedValue x2 = columnLines.get(right);
              WeightedValue y = rowLines.get(top);
              WeightedValue y2 = rowLines.get(bottom);

              // Probe rectangles lie along the four cell edges. Their thickness comes from the
              // line weight, with a minimum of 3.
              Rectangle2D.Double left_line = verticalEdge(x, y, y2);
              Rectangle2D.Double right_line = verticalEdge(x2, y, y2);
              Rectangle2D.Double top_line = horizontalEdge(x, x2, y);
              Rectangle2D.Double bottom_line = horizontalEdge(x, x2, y2);

              LineShape leftLine = findLine(left_line, false, elementSearch);
              LineShape rightLine = findLine(right_line, false, elementSearch);
              LineShape topLine = findLine(top_line, true, elementSearch);
              LineShape bottomLine = findLine(bottom_line, true, elementSearch);
              Color borderColor = null;
              // A border colour is set only when all four edges have a line and all four share one
              // Color fill paint. Gradients or a single missing edge leave it null.
              if (bottomLine != null && leftLine != null && topLine != null && rightLine != null) {
                Paint bottomPaint = bottomLine.getFillPaint();
                if (bottomPaint instanceof Color b && bottomPaint.equals(leftLine.getFillPaint())
                    && bottomPaint.equals(topLine.getFillPaint()) && bottomPaint.equals(rightLine.getFillPaint())) {
                  borderColor = b;
                }
              }
              tableModel.addCell(top, left, bottom - top, right - left, borderColor,
                      TableModel.CellBorder.fromLine(topLine),
                      TableModel.CellBorder.fromLine(leftLine),
                      TableModel.CellBorder.fromLine(bottomLine), TableModel.CellBorder.fromLine(rightLine));
            }
          }
        }
      }
      // Runs after all cells are added; the model receives the claimed elements and is marked as
      // built from tags rather than by heuristic.
      tableModel.completeCells();
      tableModel.setElements(usedElements);
      tableModel.setHeuristic(false);
      tableModel.setStructureElement(tableElement);

      // keep the other structure elements found in the table area
      usedElements.stream().filter((e) -> e.getType().isStructuralType() && e != tableElement)
              .forEach(e -> tableModel.getStructureElements().add(e));

      return tableModel;
    } catch (RuntimeException ex) {
      BaselineTablePlugin.LOGGER.warn(ex);
      return null;
    }
  }

  /**
   * Each TableRow child becomes one list of its cells. TableCell children placed directly under
   * the table are gathered into a single extra row at the end, in order.
   */
  private static @Nonnull List<@Nonnull List<@Nonnull StructureElement>> groupRows(@Nonnull StructureElement tableElement) {
    List<List<StructureElement>> rows = new ArrayList<>();
    List<StructureElement> mixedCells = new ArrayList<>();
    for (DrawableElement child : tableElement.getChildren()) {
      if (child.getType() == ElementType.TableRow && child instanceof StructureElement row) {
        rows.add(getCells(row));
      } else if (child.getType() == ElementType.TableCell && child instanceof StructureElement cell) {
        mixedCells.add(cell);
      }
    }
    if (!mixedCells.isEmpty()) {
      rows.add(mixedCells);
    }
    return rows;
  }

  private static @Nonnull List<@Nonnull StructureElement> getCells(@Nonnull StructureElement tableRow) {
    List<StructureElement> cells = new ArrayList<>();
    for (DrawableElement child : tableRow.getChildren()) {
      if (child.getType() == ElementType.TableCell && child instanceof StructureElement cell) {
        cells.add(cell);
      }
    }
    return cells;
  }

  /** Calculate table bounds.
   * Returns the normalized bounding box from the tag's layout attributes, or the given default bounds if there is none. */
  private static @Nonnull Rectangle2D getTableBounds(@Nonnull StructureElement element, @Nonnull Rectangle2D defaultBounds) {
    LayoutAttributes attributes = getLayoutAttributes(element);
    if (attributes == null) {
      return defaultBounds;
    }
    Rectangle2D bBox = attributes.getBBox();
    if (bBox == null) {
      return defaultBounds;
    }
    Rectangle2D normalized = LocationUtils.getNormedBounds(bBox);
    return normalized == null ? defaultBounds : normalized;
  }

  /**
   * Places cells on a span grid and solves track sizes from the cell attributes along one axis.
   * When the table has its own positive size on this axis and its region contains the content, the
   * tracks are scaled proportionally to the region. Otherwise the raw sizes are laid from the
   * region start and must fit the content. Returns null when any step fails or when the resulting
   * edges are not strictly increasing.
   */
  private static @Nullable GridMatch matchGrid(@Nonnull StructureElement tableElement,
                                               @Nonnull Rectangle2D tableRegion, @Nonnull Rectangle2D contentRegion,
                                               @Nonnull Axis axis) {
    LayoutAttributes attributes = getLayoutAttributes(tableElement);
    if (attributes == null) {
      return null;
    }
    Grid grid = buildGrid(groupRows(tableElement));
    if (grid == null) {
      return null;
    }
    int trackCount = axis == Axis.COLUMN ? grid.columns : grid.rows;
    if (trackCount <= 0) {
      return null;
    }

    double[] trackEdges = null;
    Double tableSize = axis.getConfiguredSize(attributes);
    if (axis.containsWithTolerance(tableRegion, contentRegion) && axis.getExtent(tableRegion) > 0 && tableSize != null && tableSize > 0) {
      double[] trackSizes = solveTrackSizes(grid, axis, tableSize);
      if (trackSizes != null) {
        trackEdges = toTrackEdges(trackSizes, tableSize, tableRegion, axis);
      }
    }
    if (trackEdges == null) {
      double[] trackSizes = solveTrackSizes(grid, axis, null);
      if (trackSizes == null || !axis.fitsWithin(tableRegion, contentRegion, sum(trackSizes))) {
        return null;
      }
      trackEdges = accumulate(trackSizes, axis.getStart(tableRegion));
    }

    if (!isIncreasing(trackEdges)) {
      return null;
    }
    return new GridMatch(buildTrackLines(trackEdges, null), grid);
  }

  /**
   * Sets each cell element's bounds from the grid lines at its slot, using the mean line
   * positions. It returns the slots keyed by element identity for the placement loop. With both
   * flags false, nothing is changed.
   */
  private static @Nonnull Map<StructureElement, CellSlot> applyGridBounds(@Nonnull List<@Nonnull CellSlot> cells,
                                                                          @Nonnull WeightedValueList columnLines,
                                                                          @Nonnull WeightedValueList rowLines,
                                                                          boolean applyColumns, boolean applyRows) {
    if (!applyColumns && !applyRows) {
      return Collections.emptyMap();
    }
    Map<StructureElement, CellSlot> slotsByCell = new IdentityHashMap<>(cells.size());
    for (CellSlot cell : cells) {
      slotsByCell.put(cell.element, cell);
      Rectangle2D bounds = cell.element.getBounds();
      double x = bounds != null ? bounds.getX() : 0;
      double y = bounds != null ? bounds.getY() : 0;
      double width = bounds != null ? bounds.getWidth() : 0;
      double height = bounds != null ? bounds.getHeight() : 0;
      if (applyColumns) {
        x = columnLines.get(cell.column).getMean();
        width = columnLines.get(cell.column + cell.colSpan).getMean() - x;
      }
      if (applyRows) {
        y = rowLines.get(cell.row).getMean();
        height = rowLines.get(cell.row + cell.rowSpan).getMean() - y;
      }
      cell.element.setBounds(new Rectangle2D.Double(x, y, width, height));
    }
    return slotsByCell;
  }

  /**
   * Splits the region extent in proportion to the track sizes and pins the last edge to the region
   * end. For example, sizes 1 and 3 with a sum of 4 on an x range of 0 to 200 give edges 0, 50 and
   * 200.
   */
  private static double @Nonnull [] toTrackEdges(double @Nonnull [] trackSizes, double sum, @Nonnull Rectangle2D region,
                                                 @Nonnull Axis axis) {
    double[] result = new double[trackSizes.length + 1];
    result[0] = axis.getStart(region);
    result[trackSizes.length] = axis.getEnd(region);
    double start = result[0];
    for (int i = 0; i < trackSizes.length - 1; i++) {
      start += axis.getExtent(region) * trackSizes[i] / sum;
      result[i + 1] = start;
    }
    return result;
  }

  /**
   * Running sum from start; sizes 10 and 20 from 5 give edges 5, 15 and 35.
   */
  private static double @Nonnull [] accumulate(double @Nonnull [] sizes, double start) {
    double[] result = new double[sizes.length + 1];
    result[0] = start;
    double current = start;
    for (int i = 0; i < sizes.length; i++) {
      current += sizes[i];
      result[i + 1] = current;
    }
    return result;
  }

  /**
   * Each cell with a positive configured size on this axis becomes one equation over the tracks it
   * spans. With no such cell, the sizes cannot be solved and null is returned.
   */
  private static double @Nullable [] solveTrackSizes(@Nonnull Grid grid, @Nonnull Axis axis, @Nullable Double tableSize) {
    int trackCount = axis == Axis.COLUMN ? grid.columns : grid.rows;
    List<Span> knownSpans = new ArrayList<>();
    for (CellSlot cell : grid.cells) {
      Double value = axis.getConfiguredSize(getLayoutAttributes(cell.element));
      if (value != null && !(value <= 0)) {
        knownSpans.add(new Span(axis.getStartIndex(cell), axis.getSpanCount(cell), value));
      }
    }
    if (knownSpans.isEmpty()) {
      return null;
    }
    double[] trackSizes = solveSpans(knownSpans, trackCount, tableSize);
    return trackSizes;
  }

  /**
   * Builds an augmented matrix with one row per span, holding 1 in each covered track and the size
   * on the right, plus an all-ones row equal to the sum when one is given. For example, two
   * columns with spans (0,1)=100 and (0,2)=300 solve to 100 and 200. Spans outside the track range
   * and non-positive results give null, and every span and the sum are checked again with isClose.
   */
  private static double @Nullable [] solveSpans(@Nonnull List<@Nonnull Span> spans, int trackCount,
                                                @Nullable Double sum) {
    double[][] matrix = new double[spans.size() + (sum != null ? 1 : 0)][trackCount + 1];
    for (int row = 0; row < spans.size(); row++) {
      Span span = spans.get(row);
      if (span.startIndex < 0 || span.spanLength <= 0 || span.startIndex + span.spanLength > trackCount) {
        return null;
      }
      for (int col = span.startIndex; col < span.startIndex + span.spanLength; col++) {
        matrix[row][col] = 1;
      }
      matrix[row][trackCount] = span.height;
    }
    if (sum != null) {
      for (int col = 0; col < trackCount; col++) {
        matrix[spans.size()][col] = 1;
      }
      matrix[spans.size()][trackCount] = sum;
    }

    double[] result = solveLinearSystem(matrix, trackCount);
    if (result == null) {
      return null;
    }
    for (double value : result) {
      if (value <= 0) {
        return null;
      }
    }
    for (Span span : spans) {
      double spanValue = 0;
      for (int col = span.startIndex; col < span.startIndex + span.spanLength; col++) {
        spanValue += result[col];
      }
      if (!isClose(spanValue, span.height)) {
        return null;
      }
    }
    if (sum != null && !isClose(sum(result), sum)) {
      return null;
    }
    return result;
  }

  private static double sum(double @Nonnull [] values) {
    double sum = 0;
    for (double value : values) {
      sum += value;
    }
    return sum;
  }

  /**
   * Gauss-Jordan elimination with partial pivoting, which modifies the matrix in place. It needs a
   * unique solution, so it returns null if any variable gets no pivot, including when there are
   * fewer rows than variables. It also returns null if a leftover row has all coefficients zero
   * but a non-zero right side, which marks contradictory spans. Because pivots are found column by
   * column, pivotColumn[row] maps each reduced row back to its variable.
   */
  private static double @Nullable [] solveLinearSystem(double @Nonnull [][] matrix, int variableCount) {
    int rows = matrix.length;
    int pivotRow = 0;
    int[] pivotColumn = new int[variableCount];
    for (int i = 0; i < pivotColumn.length; i++) {
      pivotColumn[i] = -1;
    }
    double epsilon = 0.0000001;

    for (int col = 0; col < variableCount && pivotRow < rows; col++) {
      int bestRow = pivotRow;
      for (int row = pivotRow + 1; row < rows; row++) {
        if (Math.abs(matrix[row][col]) > Math.abs(matrix[bestRow][col])) {
          bestRow = row;
        }
      }
      if (Math.abs(matrix[bestRow][col]) < epsilon) {
        continue;
      }
      double[] temp = matrix[pivotRow];
      matrix[pivotRow] = matrix[bestRow];
      matrix[bestRow] = temp;

      double pivot = matrix[pivotRow][col];
      for (int i = col; i <= variableCount; i++) {
        matrix[pivotRow][i] /= pivot;
      }
      for (int row = 0; row < rows; row++) {
        if (row == pivotRow) {
          continue;
        }
        double factor = matrix[row][col];
        if (Math.abs(factor) < epsilon) {
          continue;
        }
        for (int i = col; i <= variableCount; i++) {
          matrix[row][i] -= factor * matrix[pivotRow][i];
        }
      }
      pivotColumn[pivotRow] = col;
      pivotRow++;
    }
    if (pivotRow < variableCount) {
      return null;
    }
    for (int row = pivotRow; row < rows; row++) {
      boolean hasCoefficient = false;
      for (int col = 0; col < variableCount; col++) {
        if (Math.abs(matrix[row][col]) >= epsilon) {
          hasCoefficient = true;
          break;
        }
      }
      if (!hasCoefficient && Math.abs(matrix[row][variableCount]) >= epsilon) {
        return null;
      }
    }
    double[] result = new double[variableCount];
    for (int row = 0; row < variableCount; row++) {
      result[pivotColumn[row]] = matrix[row][variableCount];
    }
    return result;
  }

  /**
   * Lays out cells the way HTML tables do. Each cell takes the next free column at or after the
   * row cursor, and occupied bits per row record cells that extend down from earlier rows. For
   * example, rows [A with colspan 2] and [B, C] give A at 0 over two columns, and B at 0 and C at
   * 1, in a 2 by 2 grid. Returns null for rowspans past the last row, too many columns, overlaps,
   * or any row left with a hole.
   */
  private static @Nullable Grid buildGrid(@Nonnull List<@Nonnull List<@Nonnull StructureElement>> rows) {
    int rowCount = rows.size();
    if (rowCount <= 0) {
      return null;
    }
    BitSet[] occupied = new BitSet[rowCount];
    for (int i = 0; i < rowCount; i++) {
      occupied[i] = new BitSet();
    }
    List<CellSlot> cells = new ArrayList<>();
    // track sizes of more columns than cells plus the table size can not be determined
    int maxColumns = 1;
    for (List<StructureElement> row : rows) {
      maxColumns += row.size();
    }
    int templateColumns = countColumns(rows);
    if (templateColumns > maxColumns) {
      return null;
    }
    int columnCount = templateColumns;

    for (int row = 0; row < rowCount; row++) {
      int column = 0;
      List<StructureElement> tableCells = rows.get(row);
      // A lone unspanned cell in a row not reached by a rowspan from above is stretched over all
      // template columns.
      boolean canSplitSingleCell = templateColumns > 1
                                   && occupied[row].isEmpty()
                                   && isSingleUnspannedCell(tableCells);
      for (StructureElement cell : tableCells) {
        int startColumn;
        if (canSplitSingleCell) {
          startColumn = 0;
        } else {
          startColumn = occupied[row].nextClearBit(column);
        }
        LayoutAttributes attributes = getLayoutAttributes(cell);
        int colSpan = canSplitSingleCell ? templateColumns : spanOrOne(attributes != null ? attributes.getColSpan() : null);
        int rowSpan = spanOrOne(attributes != null ? attributes.getRowSpan() : null);
        if (row + rowSpan > rowCount) {
          return null;
        }
        if (startColumn > maxColumns || colSpan > maxColumns - startColumn) {
          return null;
        }
        for (int rowIndex = row; rowIndex < row + rowSpan; rowIndex++) {
          for (int colIndex = startColumn; colIndex < startColumn + colSpan; colIndex++) {
            if (occupied[rowIndex].get(colIndex)) {
              return null;
            }
            occupied[rowIndex].set(colIndex);
          }
        }
        cells.add(new CellSlot(cell, startColumn, row, colSpan, rowSpan));
        column = startColumn + colSpan;
        columnCount = Math.max(columnCount, column);
      }
    }
    if (columnCount <= 0) {
      return null;
    }
    for (int row = 0; row < rowCount; row++) {
      if (occupied[row].nextClearBit(0) < columnCount) {
        return null;
      }
    }
    return new Grid(columnCount, rowCount, cells);
  }

  /**
   * True when some row has a different cell count than the first row; zero or one row is never
   * ragged.
   */
  private static boolean hasRaggedRows(@Nonnull List<@Nonnull List<@Nonnull StructureElement>> rows) {
    if (rows.size() <= 1) {
      return false;
    }
    int columns = rows.get(0).size();
    for (int i = 1; i < rows.size(); i++) {
      if (rows.get(i).size() != columns) {
        return true;
      }
    }
    return false;
  }

  /**
   * Ignores rows made of one unspanned cell, since those act as full-width rows. All other rows
   * must share a count above 1, and an empty row fails the check at once.
   */
  private static boolean hasConsistentColumns(@Nonnull List<@Nonnull List<@Nonnull StructureElement>> rows) {
    int expectedColumns = -1;
    for (List<StructureElement> row : rows) {
      int columns = row.size();
      if (columns <= 0) {
        return false;
      }
      if (isSingleUnspannedCell(row)) {
        continue;
      }
      if (expectedColumns < 0) {
        expectedColumns = columns;
      } else if (columns != expectedColumns) {
        return false;
      }
    }
    return expectedColumns > 1;
  }

  /**
   * Widest row measured in column spans, skipping single unspanned-cell rows, and at least 1. Rows
   * [A, B with colspan 2] and [C] give 3.
   */
  private static int countColumns(@Nonnull List<@Nonnull List<@Nonnull StructureElement>> rows) {
    int result = 0;
    for (List<StructureElement> row : rows) {
      if (isSingleUnspannedCell(row)) {
        continue;
      }
      int columns = 0;
      for (StructureElement cell : row) {
        LayoutAttributes attributes = getLayoutAttributes(cell);
        columns += spanOrOne(attributes != null ? attributes.getColSpan() : null);
      }
      result = Math.max(result, columns);
    }
    return Math.max(1, result);
  }

  /**
   * True only for a row with exactly one cell whose column span is missing or at most 1.
   */
  private static boolean isSingleUnspannedCell(@Nonnull List<@Nonnull StructureElement> row) {
    if (row.size() != 1) {
      return false;
    }
    LayoutAttributes attributes = getLayoutAttributes(row.get(0));
    Integer colSpan = attributes != null ? attributes.getColSpan() : null;
    return colSpan == null || colSpan <= 1;
  }

  /**
   * True as soon as any cell has a positive width or height, or a row or column span above 1.
   */
  private static boolean hasSizedOrSpannedCells(@Nonnull List<@Nonnull List<@Nonnull StructureElement>> rows) {
    for (List<StructureElement> row : rows) {
      for (StructureElement cell : row) {
        LayoutAttributes attributes = getLayoutAttributes(cell);
        if (hasExplicitSize(attributes) || hasSpan(attributes)) {
          return true;
        }
      }
    }
    return false;
  }

  private static boolean hasExplicitSize(@Nullable LayoutAttributes attributes) {
    if (attributes == null) {
      return false;
    }
    Double width = attributes.getWidth();
    Double height = attributes.getHeight();
    return (width != null && width > 0) || (height != null && height > 0);
  }

  private static boolean hasSpan(@Nullable LayoutAttributes attributes) {
    if (attributes == null) {
      return false;
    }
    Integer colSpan = attributes.getColSpan();
    Integer rowSpan = attributes.getRowSpan();
    return (colSpan != null && colSpan > 1) || (rowSpan != null && rowSpan > 1);
  }

  /**
   * Every row has the same positive cell count as the first row, and no cell has a span.
   */
  private static boolean isRegularGrid(@Nonnull List<@Nonnull List<@Nonnull StructureElement>> rows) {
    if (rows.isEmpty()) {
      return false;
    }
    int columnCount = rows.get(0).size();
    if (columnCount <= 0) {
      return false;
    }
    for (List<StructureElement> row : rows) {
      if (row.size() != columnCount) {
        return false;
      }
      for (StructureElement cell : row) {
        if (hasSpan(getLayoutAttributes(cell))) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * A missing, zero or negative span counts as 1.
   */
  private static int spanOrOne(@Nullable Integer value) {
    return value != null && value > 0 ? value : 1;
  }

  /**
   * Layout attributes of the element's tag, or null when the element has no tag element.
   */
  private static @Nullable LayoutAttributes getLayoutAttributes(@Nonnull StructureElement cell) {
    TagElement tagElement = cell.getTagElement();
    return tagElement != null ? tagElement.getLayoutAttributes() : null;
  }

  /**
   * A span-grid placement: column and row counts plus one slot for each tagged cell.
   */
  private static final class Grid {
    final int columns;
    final int rows;
    final @Nonnull List<@Nonnull CellSlot> cells;

    Grid(int columns, int rows, @Nonnull List<@Nonnull CellSlot> cells) {
      this.columns = columns;
      this.rows = rows;
      this.cells = cells;
    }
  }

  /**
   * One cell's position in the grid: start column and row with the number of tracks it covers,
   * each at least 1.
   */
  private static final class CellSlot {
    final @Nonnull StructureElement element;
    final int column;
    final int row;
    final int colSpan;
    final int rowSpan;

    CellSlot(@Nonnull StructureElement element, int column, int row, int colSpan, int rowSpan) {
      this.element = element;
      this.column = column;
      this.row = row;
      this.colSpan = colSpan;
      this.rowSpan = rowSpan;
    }
  }

  /**
   * One equation for the track solver; height holds the configured size along whichever axis is
   * being solved.
   */
  private static final class Span {
    final int startIndex;
    final int spanLength;
    final double height;

    Span(int startIndex, int spanLength, double height) {
      this.startIndex = startIndex;
      this.spanLength = spanLength;
      this.height = height;
    }
  }

  /**
   * Solved lines for one axis, together with the grid they came from.
   */
  private static final class GridMatch {
    final @Nonnull WeightedValueList lines;
    final @Nonnull List<@Nonnull CellSlot> cells;
    final int columns;
    final int rows;

    GridMatch(@Nonnull WeightedValueList lines, @Nonnull Grid grid) {
      this.lines = lines;
      this.cells = grid.cells;
      this.columns = grid.columns;
      this.rows = grid.rows;
    }

    boolean matches(@Nonnull GridMatch other) {
      return columns == other.columns
             && rows == other.rows
             && cells.size() == other.cells.size();
    }
  }

  /**
   * Every edge gets weight 3, and only inner edges are flagged as lines, the outer two are not.
   * Values are copied from fallback instead when one is given.
   */
  private static @Nonnull WeightedValueList buildTrackLines(double[] trackEdges, @Nullable WeightedValueList fallback) {
    WeightedValueList result = new WeightedValueList(fallback != null ? fallback.getTolerance() : 3);
    for (int i = 0; i < trackEdges.length; i++) {
      double weight = fallback != null && i < fallback.size() ? fallback.get(i).getWeight() : 3;
      boolean isLine = fallback != null && i < fallback.size()
                       ? fallback.get(i).isFlagged()
                       : i > 0 && i < trackEdges.length - 1;
      result.addOrUpdate(trackEdges[i], weight, isLine);
    }
    return result;
  }

  /**
   * Strictly increasing, so a repeated edge fails. An empty or single-value array passes.
   */
  private static boolean isIncreasing(double[] values) {
    for (int i = 1; i < values.length; i++) {
      if (values[i] <= values[i - 1]) {
        return false;
      }
    }
    return true;
  }

  /**
   * Tolerance is the larger of 1.1 and 0.5% of the summed magnitudes. For 100 and 101 it is 1.1,
   * so they match; for 400 and 403 it is 4.015, so they match.
   */
  private static boolean isClose(double v1, double v2) {
    return Math.abs(v1 - v2) < Math.max(1.1, (Math.abs(v1) + Math.abs(v2)) * 0.005);
  }

  /**
   * The larger of 1.1 and 0.5% of the larger width plus the larger height of the two rectangles.
   */
  private static double getTolerance(@Nonnull Rectangle2D bounds, @Nonnull Rectangle2D insideRegion) {
    return Math.max(1.1, (Math.max(bounds.getWidth(), insideRegion.getWidth())
                          + Math.max(bounds.getHeight(), insideRegion.getHeight())) * 0.005);
  }

  /**
   * For a span-free grid only, collects the x range of each column over all rows, skipping cells
   * whose integer bounds are at most 2 in both directions. Adjacent columns must not overlap, and
   * each inner boundary sits at the middle of the gap. For example, columns at 10 to 50 and 60 to
   * 100 in a region from 0 to 110 give boundaries 0, 55 and 110 with weights 20, 10 and 20.
   */
  private static @Nullable WeightedValueList buildUniformGrid(@Nonnull List<@Nonnull List<@Nonnull StructureElement>> structure, @Nonnull Rectangle2D region) {
    if (!isRegularGrid(structure)) {
      return null;
    }
    int columnCount = structure.get(0).size();
    double[] minX = new double[columnCount];
    double[] maxX = new double[columnCount];
    for (int i = 0; i < columnCount; i++) {
      minX[i] = Double.POSITIVE_INFINITY;
      maxX[i] = Double.NEGATIVE_INFINITY;
    }
    for (List<StructureElement> row : structure) {
      for (int column = 0; column < columnCount; column++) {
        Rectangle2D bounds = row.get(column).getBounds();
        if (bounds.getBounds().getWidth() <= 2 && bounds.getBounds().getHeight() <= 2) {
          continue;
        }
        minX[column] = Math.min(minX[column], bounds.getMinX());
        maxX[column] = Math.max(maxX[column], bounds.getMaxX());
      }
    }
    for (int i = 0; i < columnCount; i++) {
      // A column whose cells are all tiny has no range, so the method gives up.
      if (!Double.isFinite(minX[i]) || !Double.isFinite(maxX[i])) {
        return null;
      }
    }

    double[] boundaries = new double[columnCount + 1];
    boundaries[0] = region.getMinX();
    for (int i = 1; i < columnCount; i++) {
      double previousMaxX = maxX[i - 1];
      double nextMinX = minX[i];
      if (previousMaxX >= nextMinX) {
        return null;
      }
      boundaries[i] = (previousMaxX + nextMinX) / 2.0;
    }
    boundaries[columnCount] = region.getMaxX();
    if (!isIncreasing(boundaries)) {
      return null;
    }
    WeightedValueList result = new WeightedValueList(3);
    // Outer lines weigh twice their distance to the nearest content; inner lines weigh the width
    // of their gap.
    result.add(boundaries[0], Math.abs(boundaries[0] - minX[0]) * 2);
    for (int i = 1; i < columnCount; i++) {
      result.addOrUpdate(boundaries[i], Math.abs(minX[i] - maxX[i - 1]), true);
    }
    result.add(boundaries[columnCount], Math.abs(boundaries[columnCount] - maxX[columnCount - 1]) * 2);
    return result;
  }

  /**
   * Probe rectangle centred on the vertical line x, spanning y1 to y2, at least 3 wide.
   */
  private Rectangle2D.Double verticalEdge(WeightedValue x, WeightedValue y1, WeightedValue y2) {
    double width = Math.max(3, x.getWeight());
    return new Rectangle2D.Double(x.getMean() - width / 2, y1.getMean(), width,
            y2.getMean() - y1.getMean());
  }

  private Rectangle2D.Double horizontalEdge(WeightedValue x1, WeightedValue x2, WeightedValue y) {
    double height = Math.max(3, y.getWeight());
    return new Rectangle2D.Double(x1.getMean(), y.getMean() - height / 2, x2.getMean() - x1.getMean(), height);
  }

  /**
   * Among horizontal or vertical line elements in the probe area, lines shorter than the probe are
   * skipped and the longest remaining one wins. Returns null when none qualifies, and the match is
   * cast to LineShape.
   */
  public LineShape findLine(Rectangle2D rect, boolean isHorizontal, ElementSearch<@Nonnull DrawableElement> search) {
    List<DrawableElement> candidates = search.getElementsInArea(rect);
    DrawableElement result = null;
    for (DrawableElement e : candidates) {
      if (isHorizontal && e.getType() != ElementType.LineHorizontal
          || !isHorizontal && e.getType() != ElementType.LineVertical) {
        continue;
      }
      Rectangle2D lineBounds = e.getBounds();
      if (isHorizontal) {
        if (lineBounds.getWidth() < rect.getWidth()) {
          continue;
        }
        if (result == null || lineBounds.getWidth() > result.getBounds().getWidth()) {
          result = e;
        }
      } else {
        if (lineBounds.getHeight() < rect.getHeight()) {
          continue;
        }
        if (result == null || lineBounds.getHeight() > result.getBounds().getHeight()) {
          result = e;
        }
      }
    }
    return (LineShape)result;
  }

  /**
   * Derives lines along one axis from the gaps between cell edges. Cells are taken from rows and
   * directly from the table, and tiny cells are skipped. After sorting, each start that follows an
   * end creates a line at the midpoint between that start and the latest end, weighted by the gap
   * width. Touching cells at 0 to 50 and 50 to 100 sort as 0 start, 50 end, 50 start, 100 end,
   * which gives a line at 50 with weight 0. The region edges become border lines weighted by twice
   * their distance to the outermost edge.
   */
  private static @Nullable WeightedValueList buildCellGridLines(StructureElement tableElement, Rectangle2D rect,
                                                                EdgeSelector edgeSelector) {
    WeightedValueList newLines = new WeightedValueList(3);
    List<DrawableElement> allCells = new ArrayList<>();
    for (DrawableElement e : tableElement.getChildren()) {
      if (e.getType() == ElementType.TableRow && e instanceof StructureElement tr) {
        for (DrawableElement cell : tr.getChildren()) {
          if (cell.getType() == ElementType.TableCell) {
            allCells.add(cell);
          }
        }
      }
      if (e.getType() == ElementType.TableCell) {
        allCells.add(e);
      }
    }
    if (allCells.isEmpty()) {
      return null;
    }
    List<Edge> edges = new ArrayList<>(allCells.size() * 2);
    for (DrawableElement cell : allCells) {
      Rectangle2D bounds = cell.getBounds();
      if (bounds.getBounds().getWidth() <= 2 && bounds.getBounds().getHeight() <= 2) {
        continue;
      }
      edges.add(new Edge(edgeSelector.getStart(bounds), true));
      edges.add(new Edge(edgeSelector.getEnd(bounds), false));
    }
    if (edges.isEmpty()) {
      return null;
    }
    Collections.sort(edges);
    // add border
    newLines.add(edgeSelector.getStart(rect), Math.abs(edgeSelector.getStart(rect) - edges.get(0).position) * 2);
    Edge lastEnd = null;
    for (Edge edge : edges) {
      if (!edge.isStart) {
        lastEnd = edge;
      }
      // found a gap
      if (lastEnd != null && edge.isStart) {
        newLines.add((edge.position + lastEnd.position) / 2, Math.abs(edge.position - lastEnd.position));
        lastEnd = null;
      }
    }
    newLines.add(edgeSelector.getEnd(rect),
            Math.abs(edgeSelector.getEnd(rect) - edges.get(edges.size() - 1).position) * 2);
    return newLines;
  }


  /**
   * horizontal set to true reads x coordinates, which give column lines; false reads y, which give
   * row lines.
   */
  private final static class EdgeSelector {
    private boolean horizontal;

    public EdgeSelector(boolean horizontal) {
      this.horizontal = horizontal;
    }

    public double getStart(Rectangle2D bounds) {
      return horizontal ? bounds.getMinX() : bounds.getMinY();
    }

    public double getEnd(Rectangle2D bounds) {
      return horizontal ? bounds.getMaxX() : bounds.getMaxY();
    }

  }

  private final static class Edge implements Comparable<Edge> {
    final double position;

    final boolean isStart;

    Edge(double position, boolean isStart) {
      this.position = position;
      this.isStart = isStart;
    }

    /**
     * At equal positions, ends sort before starts, so a cell ending where the next one begins
     * still creates a gap line.
     */
    @Override
    public int compareTo(Edge o) {
      int result = Double.compare(position, o.position);
      if (result != 0) {
        return result;
      }
      // end positions first
      if (isStart == o.isStart) {
        return 0;
      }
      return isStart ? 1 : -1;
    }
  }

  /**
   * Tagged tables get a fixed score of 1.01 that evaluation never changes. The object holds no
   * state, so copy returns the same instance.
   */
  private static class ConstantScore implements TableScore {
    @Override
    public double getScore() {
      return 1.01;
    }

    @Override
    public void evaluate(@Nonnull TableModel tableModel) {

    }

    @Override
    public @Nonnull TableScore copy() {
      return this;
    }
  }
}

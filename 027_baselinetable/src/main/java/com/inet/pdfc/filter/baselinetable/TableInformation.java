/*
 * Collects the rows of one table that may continue over several consecutive pages, keeping one
 * TableStructure per page starting at startPage. The first addRows call fixes the column count and
 * column widths; later calls may strip repeated header rows by comparing the leading rows against
 * the first page's rows through a RowComparator, or reject the rows entirely. While bounds are
 * computed, the first and last content elements are remembered, and createMarker uses them to
 * build start and end marker elements. Each added TableRow gets a back link to this object, which
 * its lazy getBounds needs to find its page part.
 */
package com.inet.pdfc.filter.baselinetable;

import com.inet.annotations.JsonData;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.model.MinifiedDrawableElement;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.util.LocationUtils;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Information about a table that may span several pages.
 */
public class TableInformation {
  /**
   * Index i holds the part for page startPage + i, which getEndPage and getPageBounds rely on.
   */
  private List<TableStructure> tables = new ArrayList<>();
  private double[] columnWidths;
  private int rowCount = 0;
  private int columnCount = -1;
  private int startPage;
  /**
   * -1 means the header count has not been determined yet; 0 means no headers, so later calls skip
   * header checks.
   */
  private int headerCount = -1;
  /**
   * Set once from the first non-empty cell ever added; lastContent is overwritten on each addRows
   * call and ends at the last non-empty cell of the latest part.
   */
  private DrawableElement firstContent;
  private DrawableElement lastContent;
  private TableMarkerElement startMarker;
  private TableMarkerElement endMarker;

  public TableInformation(int startPage)
  {
    this.startPage = startPage;
  }
  
  /**
   * Return the start marker element
   * @return Marker element, can be null
   */
  public TableMarkerElement getStartMarker()
  {
    return startMarker;
  }
  
  /**
   * Return the end marker element
   * @return Marker element, can be null
   */
  public TableMarkerElement getEndMarker()
  {
    return endMarker;
  }

  public double columnWidth(int idx)
  {
    // Only valid after the first addRows call, which creates the array.
    return this.columnWidths[idx];
  }

  /**
   * Returns the union of all non-null cell bounds, or null if every cell is null, and updates
   * firstContent and lastContent along the way.
   */
  private Rectangle2D computeBounds(List<TableRow> children)
  {
    Rectangle2D bounds = null;
    for (TableRow row : children) {
      for (DrawableElement cell : row.getChildren()) {
        if  (cell == null) {
         continue; 
        }
        if (bounds == null) {
          bounds = cell.getBounds().getBounds2D();
        } else {
          Rectangle2D.union(bounds, cell.getBounds(), bounds);
        }
        // Cells are expected to be StructureElement instances so their child elements can be read.
        List<DrawableElement> children2 = ((StructureElement)cell).getChildren();
        //set first and last element when possible
        if (children2.size() > 0) {
          if  (firstContent == null) {
            this.firstContent = children2.get(0);
          }
          this.lastContent = children2.get(children2.size() - 1);
        }
      }
    }
    return bounds;
  }

  public int getRowCount()
  {
    return rowCount;
  }

  public int getColumnCount()
  {
    return columnCount;
  }

  public int getStartPage()
  {
    return startPage;
  }

  public int getEndPage()
  {
    // Assumes one part per consecutive page, e.g. startPage 3 with two parts gives end page 4.
    return this.startPage + this.tables.size() - 1;
  }

  /**
   * Get table bounds for a specific page.
   * @param page
   * @return can be null
   */
  public Rectangle2D getPageBounds(int page)
  {
    if (page >= this.startPage && page < this.startPage + this.tables.size()) {
      return this.tables.get(page - this.startPage).getBounds();
    }
    return null;
  }

  /**
   * Generate a marker element for this table.
   * @param start if this marks the start or end of the table
   * @return the created marker
   */
  public TableMarkerElement createMarker(boolean start, int page)
  {
    if (start) {
      // The marker takes the descendant ID of the boundary content, or ElementID.DUMMY if no
      // content was found, and the bounds of this page's part, which are null for a page outside
      // the table.
      this.startMarker = new TableMarkerElement(page, this.firstContent != null ? this.firstContent.getElementID().getDescendant() : ElementID.DUMMY, true, getPageBounds(page));
      return startMarker;
    } else {
      this.endMarker = new TableMarkerElement(page, this.lastContent != null ? this.lastContent.getElementID().getDescendant() : ElementID.DUMMY, false, getPageBounds(page));
      return endMarker;
    }
  }

  /**
   * Adds a group of rows to this table. 
   * When {@link #columnWidths} have not been initialized yet, the column count is taken from the first
   * row and the widths from all rows.
   * 
   * @param checkHeaders true when the rows should be checked for table headers
   * @return the added table part, or null if no rows remain
   */
  public TableStructure addRows(List<TableRow> rows, RowComparator rowComparator, boolean checkHeaders, ElementID id)
  {
    if (columnWidths == null) {
      // The first call needs at least one row; its cell count defines the columns for the whole
      // table.
      this.columnCount = rows.get(0).getCellCount();
      this.columnWidths = new double[columnCount];
      for (TableRow row : rows) {
        for (int column = 0; column < this.columnCount; column++) {
          TableCell cell = row.getCell(column);
          // A cell counts toward its column width only if it is in the last column or the next
          // cell is not null, and the widest such cell wins.
          if (cell != null && (column == this.columnCount - 1 || row.getCell(column + 1) != null)) {
            this.columnWidths[column] = Math.max(this.columnWidths[column], cell.getBounds().getWidth());
          }
        }
      }
    } else {
      if (checkHeaders) {
        if (this.headerCount < 0) {
           //determine now the number of header
          this.headerCount = countMatchingHeaderRows(rows, rowComparator);
          if (this.headerCount > 0) {
            if (this.headerCount == rows.size()) {
              // Every row matched the header, so there is nothing to add and no part is created.
              return null;
            } else {
              rows = rows.subList(this.headerCount, rows.size());
            }
          }
        } else if (this.headerCount > 0) {
            //check if the headers occur on top of the page
            int newHeaders = this.countMatchingHeaderRows(rows, rowComparator);
            // Fewer repeated headers than expected means the rows are rejected and no part is
            // created for them.
            if (newHeaders < this.headerCount) {
              return null;
            }
            rows = rows.subList(this.headerCount, rows.size());
        }
      }
    }
    // The back link must be set before any row's getBounds is called, because getBounds searches
    // this table's parts.
    rows.forEach((row) -> ((TableRow) row).table = this);
    this.rowCount += rows.size();
    List<DrawableElement> cast = new ArrayList<>(rows);
    TableStructure element = new TableStructure(computeBounds(rows), cast, this.columnCount, id);
    this.tables.add(element);
    return element;
  }

  /**
   * Counts how many leading rows match the first rows of this table.
   * @return count of headers
   */
  public int countMatchingHeaderRows(List<TableRow> rows, RowComparator rowComparator)
  {
    // At most the rows already stored, the rows offered and, once known, headerCount are compared.
    int countRows = Math.min(this.rowCount, rows.size());
    if (this.headerCount >= 0) {
      countRows = Math.min(countRows, this.headerCount);
    }
    for (int i = 0; i < countRows; i++) {
      // Always compares against the first page's rows, where the original headers are.
      TableRow a = (TableRow) this.tables.get(0).getChildren().get(i);
      TableRow b = rows.get(i);
      if (!rowComparator.matchesRow(a.getChildren(), b.getChildren())) {
        return i;
      }
    }
    return countRows;
  }

  @Override
  public String toString()
  {
    return "Start=" + getStartPage() + " , pages=" + this.tables.size() + ", columns=" + getColumnCount() + ", rows=" + getRowCount()
        + (this.headerCount > 0 ? ", headers" + headerCount : "");
  }
  
  class TableStructure extends StructureElement {
    public TableStructure(Rectangle2D bounds, List<DrawableElement> children, int columnCount, ElementID id)
    {
      super(ElementType.Table, bounds, children, columnCount, id);
    }
  }

  public static class TableRow extends StructureElement {

    private int rowIndex;
    private Rectangle2D bounds;
    private TableInformation table;

    public TableRow(int rowIndex, List<TableCell> cells, ElementID id)
    {
      super(ElementType.TableRow, LocationUtils.getJoinedBounds(cells), cells, rowIndex, id);
      this.rowIndex = rowIndex;
    }

    public TableCell getCell(int column)
    {
      return (TableCell) getChildren().get(column);
    }

    public int getRowIndex()
    {
      return rowIndex;
    }

    public int getCellCount()
    {
      return getChildren().size();
    }

    @Override
    public Rectangle2D getBounds()
    {
      // Computed once and cached; needs the row to have been added through addRows so that table
      // is set.
      if (this.bounds == null) {
        for (DrawableElement cellElement : getChildren()) {
          TableCell cell = (TableCell) cellElement;
          if (cell == null) {
            continue;
          }
          if (this.bounds == null) {
            this.bounds = cell.getBounds().getBounds2D();
          } else {
            Rectangle2D.union(this.bounds, cell.getBounds(), this.bounds);
          }
        }
        //stretch the row horizontally to the bounds of the table
        Rectangle2D tableBounds = null;
        // Finds the page part that holds this row so the row can be widened to that part's
        // horizontal extent while keeping its own vertical extent.
        for (TableStructure part : this.table.tables) {
          if (part.getChildren().contains(this)) {
            tableBounds = part.getBounds();
            break;
          }
        }
        double xMin = Math.min(tableBounds.getMinX(), this.bounds.getMinX());
        double xMax = Math.max(tableBounds.getMaxX(), this.bounds.getMaxX());
        double width = xMax - xMin;
        double y = this.bounds.getMinY();
        double height = this.bounds.getHeight();
        this.bounds = new Rectangle2D.Double(xMin, y, width, height);
      }
      return bounds;
    }

    public List<TableCell> getCells()
    {
      return new ArrayList<>(getChildren());
    }
  }

  public static class TableCell extends StructureElement {
    private int startColumn;
    private int endColumn;
    private int rowIndex;

    public TableCell(int startColumn, int endColumn, int rowIndex, Rectangle2D bounds, List<DrawableElement> children, ElementID id)
    {
      super(ElementType.TableCell, bounds, children, rowIndex, id);
      this.startColumn = startColumn;
      this.endColumn = endColumn;
      this.rowIndex = rowIndex;
    }

    public int getRowIndex()
    {
      return rowIndex;
    }
    
    /**
     * converts this table cell to a paged element
     */
    public PagedElement toPagedElement()
    {
      // A minimal copy with float bounds and the row index, without an element ID.
      return new MinifiedDrawableElement(
          new Rectangle2D.Float((float) getBounds().getX(), (float) getBounds().getY(), (float) getBounds().getWidth(), (float) getBounds().getHeight()),
          ElementType.TableCell,
              this.rowIndex, ElementID.DUMMY);
    }
  }

  /**
   * Marks the start or the end of a table.
   */
  @JsonData
  public final class TableMarkerElement extends DrawableElement {

    private boolean start;
    private Rectangle2D bounds;
    private int pageIndex;
    private boolean valid = true;

    private TableMarkerElement(int pageIndex, ElementID eid, boolean start, Rectangle2D bounds)
    {
      super(pageIndex, eid);
      this.pageIndex = pageIndex;
      this.start = start;
      this.bounds = bounds;
    }
    
    @Override
    public String toString()
    {
      return "Marker " + (this.start ? "START" : "END") + " of " + TableInformation.this.toString();
    }

    @Override
    public String getLabel()
    {
      return "Table" +(this.start ? "Start" : "End") + "Marker";
    }

    @Override
    public ElementType getType()
    {
      return ElementType.InternalMarkup;
    }

    public void setX(double x)
    {
      return;
    }

    public void setY(double y)
    {
      return;
    }

    @Override
    public double getX()
    {
      return this.bounds.getX();
    }

    @Override
    public double getY()
    {
      return this.bounds.getY();
    }
  
    @Override
    public Rectangle2D getBounds()
    {
      return this.bounds;
    }

    public int getCompareHash()
    {
      // Mixes page, bounds and the start flag so that start and end markers of the same part get
      // different values.
      return (this.pageIndex + 1) * this.bounds.hashCode() * (this.start ? 7 : 6899801);
    }
    
    public void invalidate()
    {
      this.valid = false;
    }
    
    public TableInformation getSource()
    {
      return TableInformation.this;
    }
    
    public boolean isStart()
    {
      return this.start;
    }
    
    public boolean isEnd()
    {
      // An invalidated end marker no longer counts as an end, while isStart ignores the valid
      // flag.
      return !this.start && this.valid;
    }
  }

  /**
   * Get all rows
   * @return a new list
   */
  public List<TableRow> getRows()
  {
    // Flattens the rows of all parts in page order into a new list, whereas getTables returns the
    // internal list itself.
    List<TableRow> rows = new ArrayList<>();
    for (TableStructure table : this.tables) {
      for (DrawableElement row : table.getChildren()) {
        rows.add((TableRow) row);
      }
    }
    return rows;
  }

  public List<TableStructure> getTables()
  {
    return this.tables;
  }

}

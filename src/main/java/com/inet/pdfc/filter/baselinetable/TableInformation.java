package com.inet.pdfc.filter.baselinetable;

import com.inet.annotations.JsonData;
import com.inet.pdfc.generator.model.MinifiedDrawableElement;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.PagedElement;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores the information about a single table, which may span several pages
 */
public class TableInformation
{

  /**
   * Marker element indicating the location of the start or end of a Table
   */
  @JsonData
  public final class TableMarkerElement extends DrawableElement
  {
    private boolean    start;

    private Rectangle2D bounds;

    private int pageIndex;

    private boolean valid = true;

    /**
     * @param pageIndex
     *            the page of the marker
     * @param id
     *            the element id of the marker
     * @param start
     *            true for a start marker, false for an end marker
     * @param bounds
     *            the table bounds on the page
     */
    private TableMarkerElement( int pageIndex, ElementID id, boolean start, Rectangle2D bounds )
    {
      super( pageIndex, id );
      this.pageIndex = pageIndex;
      this.start = start;
      this.bounds = bounds;
    }

    @Override
    public String toString()
    {
      return "Marker " + (start ? "START" : "END") + " of " + TableInformation.this.toString();
    }

    @Override
    public String getLabel()
    {
      return "Table" + (start ? "Start" : "End") + "Marker";
    }

    @Override
    public ElementType getType()
    {
      return ElementType.InternalMarkup;
    }

    /**
     * The position cannot be set; getX and getY always read the table bounds.
     */
    public void setX( double x )
    {

    }

    public void setY( double y )
    {

    }

    @Override
    public double getX()
    {
      return bounds.getX();
    }

    @Override
    public double getY()
    {
      return bounds.getY();
    }

    @Override
    public Rectangle2D getBounds()
    {
      return bounds;
    }

    public int getCompareHash()
    {
      // The page is offset by one so that page 0 gives a factor of 1 instead of zeroing the
      // product. Start and end markers of one region are multiplied by different factors.
      return (pageIndex + 1) * bounds.hashCode() * (start ? 7 : 6899801);
    }

    /**
     * Marks this marker as invalid so it is no longer reported as end
     */
    public void invalidate()
    {
      this.valid = false;
    }

    /**
     * @return the {@link TableInformation} this marker is assigned to.
     */
    public TableInformation getSource()
    {
      return TableInformation.this;
    }

    /**
     * Indicates if this marker represents the start
     * 
     * @return true if it represents the start
     */
    public boolean isStart()
    {
      return start;
    }

    /**
     * Indicates if this markers represents the end
     * 
     * @return true if it represents the end
     */
    public boolean isEnd()
    {
      // An invalidated end marker reports neither start nor end.
      return !start && valid;
    }
  }

  /**
   * Stores information about a cell in a table
   */
  public static class Cell
  {

    private int                     row;
    private int                     column;
    private int                     pageIndex;
    private Rectangle2D             bounds;
    private List<DrawableElement>   elements;

    public Cell( int row, int column, int pageIndex, Rectangle2D bounds, List<DrawableElement> elements )
    {
      this.row = row;
      this.column = column;
      this.pageIndex = pageIndex;
      this.bounds = bounds;
      this.elements = elements;
    }

    public int getPageIndex()
    {
      return pageIndex;
    }

    public Rectangle2D getBounds()
    {
      return bounds;
    }

    public List<DrawableElement> getElements()
    {
      return elements;
    }

    /**
     * Converts the Cell to a temp paged element
     * 
     * @return a new instance of a paged element
     */
    public PagedElement toPagedElement()
    {
      // The bounds are narrowed to float precision, and ElementID.DUMMY links the element to no
      // real element.
      return new MinifiedDrawableElement( new Rectangle2D.Float( (float)bounds.getX(), (float)bounds.getY(), (float)bounds.getWidth(),
                                                                 (float)bounds.getHeight() ), ElementType.TableCell, pageIndex, ElementID.DUMMY );
    }
  }

  /**
   * A table row on one page. Bounds may be passed as null; getBounds then computes them on first
   * use and caches them.
   */
  public class Row
  {

    private Cell[]           cells;

    private int              pageIndex;

    private Rectangle2D      bounds;

    public Row( int pageIndex, Rectangle2D bounds, Cell[] row )
    {
      this.pageIndex = pageIndex;
      this.bounds = bounds;
      this.cells = row;
    }

    public Cell[] getCells()
    {
      return cells;
    }

    public Cell getCell( int index )
    {
      return cells[index];
    }

    public int getPageIndex()
    {
      return pageIndex;
    }

    /**
     * The number of cells in this row
     *
     * @return a cell count
     */
    public int getCellCount()
    {
      return cells.length;
    }

    /**
     * The bounds of a row including all cells, widened horizontally to the table bounds on its page
     * 
     * @return the bounds
     */
    public Rectangle2D getBounds()
    {
      // Computed once; later changes to the page bounds do not reach the cached value.
      if( bounds == null )
      {
        for( Cell cell : cells )
        {
          if( cell != null )
          {
            if( bounds == null )
            {
              bounds = cell.getBounds().getBounds2D();
            }
            else
            {
              Rectangle2D.union( bounds, cell.getBounds(), bounds );
            }
          }
        }
        // Widened to the table region of the row's page, keeping the cells' vertical extent.
        // Example: cells spanning x 50 to 300 on a page whose table spans 40 to 500 give a row
        // from 40 to 500.
        double minX = Math.min( getPageBounds( pageIndex ).getMinX(), bounds.getMinX() );
        double maxX = Math.max( getPageBounds( pageIndex ).getMaxX(), bounds.getMaxX() );
        bounds = new Rectangle2D.Double( minX, bounds.getMinY(), maxX - minX, bounds.getHeight() );
      }
      return bounds;
    }
  }

  /**
   * One entry per page, starting at startPage; entry i belongs to page startPage + i.
   */
  private List<Rectangle2D> pageBounds;

  /**
   * The maximum width for each column. Is used to normalize text that is placed in columns
   */
  private double[]          columnWidths;

  private List<Row>         rows;
  /**
   * Cached number to know the number of rows
   */
  private int               rowCount;
  /**
   * Cached number to know the number of columns
   */
  private int               columnCount;

  /**
   * The first pageIndex of the table
   */
  private int               startPage;

  /**
   * -1 while undetermined, 0 for no repeated header, otherwise the header row count found on the
   * first appended page.
   */
  private int               headerRowCount = -1;

  /**
   * Set by computeBounds. firstElement is set only once; lastElement is overwritten on every call,
   * so appending moves it to the newest rows.
   */
  private DrawableElement   firstElement;

  private DrawableElement   lastElement;

  private TableMarkerElement startMarker;

  private TableMarkerElement endMarker;

  /**
   * Creates a new Table representation
   *
   * @param startPage
   *            the page of the first row in the first Cell
   * @param rows
   *            the rows of the table. All rows need to have the same number of columns.
   */
  public TableInformation( int startPage, List<Cell[]> rows )
  {
    this.pageBounds = new ArrayList<>();
    this.rows = new ArrayList<>();
    this.startPage = startPage;
    // rows must not be empty. The first row fixes the column count, and every row is read up to
    // that length.
    columnCount = rows.get( 0 ).length;
    columnWidths = new double[rows.get( 0 ).length];

    for( Cell[] row : rows )
    {
      for( int j = 0; j < columnCount; j++ )
      {
        Cell cell = row[j];
        // A cell counts toward its column width only if its right neighbour exists or it is in the
        // last column. Example: a row with widths [80, null, 40] adds only 40, to column 2.
        if( cell != null && (j == columnCount - 1 || row[j + 1] != null) )
        {
          columnWidths[j] = Math.max( columnWidths[j], cell.getBounds().getWidth() );
        }
      }
      // All rows given to the constructor belong to startPage.
      this.rows.add( new Row( startPage, null, row ) );
    }
    this.rowCount = rows.size();
    // The first pageBounds entry covers the initial rows. Computing it also sets firstElement and
    // lastElement.
    this.pageBounds.add( computeBounds( this.rows ) );
  }

  /**
   * Provides the column width for the column identified by the index given. Only cells that exist and are not
   * followed by an empty cell are used to calculate the maximum width.
   *
   * @param index
   *            the index of the column
   * @return the maximum width of cell values in this column
   */
  public double getColumnWidth( int index )
  {
    return columnWidths[index];
  }

  /**
   * Returns the start marker. This method returns null if no start marker was created yet.
   * 
   * @return the start marker or null
   */
  public TableMarkerElement getStartMarker()
  {
    return startMarker;
  }

  public TableMarkerElement getEndMarker()
  {
    return endMarker;
  }

  private Rectangle2D computeBounds( List<Row> rows )
  {
    Rectangle2D result = null;
    for( Row row : rows )
    {
      for( Cell cell : row.cells )
      {
        if( cell == null )
        {
          // skip empty cells
          continue;
        }
        if( result == null )
        {
          result = cell.bounds.getBounds2D();
        }
        else
        {
          Rectangle2D.union( result, cell.bounds, result );
        }
        // Cells without elements leave firstElement and lastElement unchanged.
        if( cell.getElements().size() > 0 )
        {
          if( firstElement == null )
          {
            firstElement = cell.getElements().get( 0 );
          }
          lastElement = cell.getElements().get( cell.getElements().size() - 1 );
        }
      }
    }
    // Null when every cell is null.
    return result;
  }

  public List<Row> getRows()
  {
    return rows;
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
    // Example: startPage 3 with two pageBounds entries ends on page 4.
    return startPage + pageBounds.size() - 1;
  }

  /**
   * Returns the area on this page that has table content for further processing. Returns null if the page does not
   * have table content in this table
   *
   * @param pageIndex
   *            the absolute/global index
   * @return the table region or null
   */
  public Rectangle2D getPageBounds( int pageIndex )
  {
    if( pageIndex >= startPage && pageIndex < startPage + pageBounds.size() )
    {
      return pageBounds.get( pageIndex - startPage );
    }
    return null;
  }

  /**
   * Replaces any earlier marker of the same kind. The id descends from the first or last table
   * element, or is ElementID.DUMMY when no cell has elements. The bounds are null if globalIndex
   * lies outside the table's pages.
   */
  public TableMarkerElement createMarker( boolean start, int globalIndex )
  {
    if( start )
    {
      startMarker = new TableMarkerElement( globalIndex, firstElement != null ? firstElement.getElementID().getDescendant() : ElementID.DUMMY, start,
                                            getPageBounds( globalIndex ) );
      return startMarker;
    }
    else
    {
      endMarker = new TableMarkerElement( globalIndex, lastElement != null ? lastElement.getElementID().getDescendant() : ElementID.DUMMY, start,
                                          getPageBounds( globalIndex ) );
      return endMarker;
    }
  }

  /**
   * Adds new rows to a table (if header rows are detected they are removed). If headers are detected but the text does
   * not match the method returns false without adding the row
   *
   * @param rows
   *            the new rows
   * @param comparator
   *            the comparator to compare the rows, only used if headers are removed
   * @param removeHeader
   *            indicates if headers are removed during merging
   * @return true if the rows could be added
   */
  public boolean appendRows( List<Row> rows, TableComparator comparator, boolean removeHeader )
  {
    if( removeHeader )
    {
      if( headerRowCount < 0 )
      {
        // The first appended page fixes the header count, and the count stays set even when false
        // is returned below.
        headerRowCount = countMatchingPrefix( rows, comparator );
        if( headerRowCount > 0 )
        {
          // Every new row matches the header, so nothing would remain to append.
          if( headerRowCount == rows.size() )
          {
            return false;
          }
          rows = rows.subList( headerRowCount, rows.size() );
        }
      }
      else if( headerRowCount > 0 )
      {
        // Later pages must repeat the whole header; otherwise the rows are rejected and the table
        // is left unchanged.
        if( countMatchingPrefix( rows, comparator ) < headerRowCount )
        {
          return false;
        }
        rows = rows.subList( headerRowCount, rows.size() );
      }
    }
    // Each accepted call adds exactly one pageBounds entry, so calls must come once per page in
    // page order for getPageBounds and getEndPage to stay aligned.
    Rectangle2D newBounds = computeBounds( rows );
    pageBounds.add( newBounds );
    this.rows.addAll( rows );
    rowCount += rows.size();
    return true;
  }

  /**
   * Helper method to compare two tables for common row headers using a comparator and the schema used by the
   * TableInfo.Cell
   *
   * @param rows
   *            the rows to compare to the internal rows
   * @param comparator
   *            the comparator used to compare rows
   * @return the number of rows that belong to a header
   */
  public int countMatchingPrefix( List<Row> rows, TableComparator comparator )
  {
    int count = Math.min( rowCount, rows.size() );
    // Once the header count is known, matching stops there. Example: with headerRowCount 2 and
    // three matching leading rows, the result is 2.
    if( headerRowCount >= 0 )
    {
      count = Math.min( count, headerRowCount );
    }
    for( int i = 0; i < count; i += 1 )
    {
      Row thisSide = this.rows.get( i );
      Row otherSide = rows.get( i );
      // Rows are compared by position from the top; the first mismatch ends the prefix.
      if( !comparator.haveSameContent( thisSide.cells, otherSide.cells ) )
      {
        return i;
      }
    }
    return count;
  }

  @Override
  public String toString()
  {
    return "Start=" + getStartPage() + " , pages=" + pageBounds.size() + ", columns=" + getColumnCount() + ", rows=" + getRowCount()
           + (headerRowCount > 0 ? (", headers" + headerRowCount) : "");
  }
}

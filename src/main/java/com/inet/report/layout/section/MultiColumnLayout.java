package com.inet.report.layout.section;

import com.inet.report.ReportHelper;
import com.inet.report.biff.OutputBuffer;
import com.inet.report.html2.HtmlReportWriter;
import com.inet.report.pagetree.LayoutBlock;

/**
 * Layout a report section in multiple columns. Columns are defined by the position array.
 */
public class MultiColumnLayout implements Layout2 {

  private ColumnLayout[] columns;

  private int[] columnPositions;

  private ColumnArea[] areas;

  private HtmlReportWriter context;

  private OutputBuffer content;

  private ColumnArea firstArea;

  private int startPos;

  private ColumnLayout current;

  /**
   * Creates the layout. The first area is created from the box of the preceding column layout,
   * if there is one.
   *
   * @param columnPositions the x positions of the columns
   * @param y the start position of the area
   * @param context context associated with this layout and it's content builder
   * @param dataTo the buffer that receives the content of the layout
   */
  public MultiColumnLayout( int[] columnPositions, int y, HtmlReportWriter context, OutputBuffer dataTo ) {
    // columnPositions holds the column edges, so n positions give n - 1 columns and the last entry
    // is only the right edge. For example {0, 100, 250} gives columns 100 and 150 wide.
    this.columnPositions = columnPositions;
    this.context = context;
    content = dataTo;
    startPos = columnPositions[0];
    // With a single position no areas array is made. If the preceding layout is not a
    // ColumnLayout, all area slots stay null. In both cases appendCell throws.
    if( columnPositions.length > 1 ) {
      areas = new ColumnArea[columnPositions.length - 1];

      // determine the area of the current layout 
      Layout2 layout = context.getCurrentContainer().getPageLayout();
      // at this state the layout is expected to be a ColumnLayout
      if( layout instanceof ColumnLayout ) {
        SectionAppender appender = ((ColumnLayout)layout).getAppender();
        BoxSectionAppender bsa = null;
        if( appender instanceof BoxSectionAppender ) {
          bsa = (BoxSectionAppender)appender;
        }
        ColumnArea area = createColumns( bsa, y );
        firstArea = area;
        // All columns start in the same first area.
        for( int i = 0; i < columnPositions.length - 1; i++ ) {
          areas[i] = area;
        }
      } else {
        ReportHelper.warn( "Layout preceeding the multi column layout is not a single column layout" );
      }
    }
  }

  @Override
  public void appendCell( int x, int y, int width, int height, int bg, boolean containsBreaks ) {

    // adjust using the columns
    int col = getIndex( x );
    if( col == -1 || col >= columnPositions.length - 1 ) {
      throw new IllegalArgumentException( "column position " + x + " has not been found" );
    }
    int colWidth = columnPositions[col + 1] - columnPositions[col];
    // Cells wider than their column are clipped to the column width.
    if( width > colWidth ) {
      width = colWidth;
    }

    // check if the row can be appended
    ColumnArea area = areas[col];
    if( area == null ) {
      throw new IllegalArgumentException( "multi column area is not defined" );
    }
    ColumnLayout cl = area.getColumn( col );
    current = cl;
    cl.appendCell( x, y, width, height, bg, containsBreaks );
    // The column's yPos moves to the cell bottom here, because IndexedColumnLayout.appendCell does
    // not update it.
    cl.setYPos( y + height );
  }

  @Override
  public void endSection() {
    // current is set by appendCell or setCurrent, so one of them must run before endSection or
    // writeClose.
    current.endSection();
  }

  @Override
  public void finish() {

    // render all columns to a single table
    ColumnArea area = firstArea;
    int maxHeight = 0;
    // Walks the chain of areas from the first one. The page offset becomes the tallest area
    // height, or 0 if there is no area.
    while( area != null ) {
      area.finish();
      if( area.getSection() == null ) {
        // without a box section the area content goes to the layout content
        area.appendTo( content );
      }
      int h = area.getHeight();
      if( h > maxHeight ) {
        maxHeight = h;
      }
      area = area.getNext();
    }
    context.getCurrentContainer().setPageOffset( maxHeight );
  }

  @Override
  public void attachAppender( SectionAppender appender ) {
    for( int i = 0; i < columns.length; i++ ) {
      columns[i].attachAppender( appender.copy() );
    }
  }

  @Override
  public void flush() {
    for( int i = 0; i < columns.length; i++ ) {
      columns[i].flush();
    }
  }

  private int getIndex( int x ) {
    for( int i = 0; i < columnPositions.length; i++ ) {
      if( columnPositions[i] == x ) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Creates a new area with a column layout for every column.
   *
   * @param bsa the box section in which the area begins, or <code>null</code>
   * @param y the start position of the columns
   * @return the new area
   */
  ColumnArea createColumns( BoxSectionAppender bsa, int y ) {
    ColumnLayout[] columns = new ColumnLayout[columnPositions.length - 1];

    int[] areaWidths = new int[columnPositions.length + 1];
    for( int i = 0; i < columnPositions.length - 1; i++ ) {
      areaWidths[i] = columnPositions[i + 1] - columnPositions[i];
    }
    for( int i = 0; i < columnPositions.length - 1; i++ ) {
      // Every column gets its own buffer and its index. BoxSectionAppender.startNext uses the
      // index to find the column's area.
      columns[i] = new IndexedColumnLayout( context, y, new OutputBuffer(), i );
      if( bsa != null ) {
        // add a copy of the box
        OutputBuffer content2 = bsa.getBox().getBuffer();
        BoxSectionAppender b = new BoxSectionAppender( bsa.getBox(), context, y, false, content2, columns[i].getContent(), false );
        columns[i].attachAppender( b );
      }
    }
    // The area height starts at y and may grow in ColumnArea.finish or through setHeight.
    this.columns = columns;
    return new ColumnArea( bsa, columns, areaWidths, startPos, y );
  }

  /**
   * Gets the columnArea which matches the column index according to the column positions.
   * If the index is out of array bounds an exception is thrown
   *
   * @param columnIndex the index for which the column area should be returned.
   * @return ColumnArea which is represented by the column position.
   */
  public ColumnArea getArea( int columnIndex ) {
    return areas[columnIndex];
  }


  /**
   * Sets the area for the column defined by the columnIndex.
   *
   * @param a the area which should be used for the column specified by columnIndex
   * @param columnIndex the column index for which the given column shall be used
   */
  public void setArea( ColumnArea a, int columnIndex ) {
    areas[columnIndex] = a;
  }

  @Override
  public void writeClose( LayoutBlock currentBlock ) {
    current.writeClose( null );
  }

  /**
   * Sets the current layout. Current is needed to forward layout calls.
   *
   * @param current the current to set
   */
  public void setCurrent( ColumnLayout current ) {
    this.current = current;
  }

  @Override
  public int getEndPos() {
    // Same walk as finish but without rendering: returns the tallest area height, or 0 if there is
    // no area.
    ColumnArea area = firstArea;
    int maxHeight = 0;
    while( area != null ) {
      int h = area.getHeight();
      if( h > maxHeight ) {
        maxHeight = h;
      }
      area = area.getNext();
    }
    return maxHeight;
  }

  @Override
  public ColumnLayout getCurrent() {
    return current;
  }
}

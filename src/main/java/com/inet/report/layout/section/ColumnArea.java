package com.inet.report.layout.section;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.html2.HtmlReportWriter;
import com.inet.report.html2.HtmlTableWriter;

/**
 * A ColumnArea represents the current height position of all columns in a
 * {@link MultiColumnLayout}. Thus, every Y position in a column has it's related
 * Area.
 * It combines all column layouts that can receive data for the same Y position. If a section overlaps the next
 * area then a new area is created.
 * Each column area is rendered as single Html table with multiple columns.
 */
public class ColumnArea {

  private ColumnLayout[] columns;

  private ColumnArea next;

  private boolean finished;

  private int height;

  private HtmlReportWriter context;

  private int[] columnWidths;

  private OutputBuffer content = new OutputBuffer();

  private BoxSectionAppender section;

  private int startPos;

  /**
   * A new area is created by providing all column layouts and the height of the area.
   *
   * @param section the box section in which this area begins, or <code>null</code>
   * @param columns all column layouts
   * @param columnWidths the widths of the columns
   * @param startPos the x position of the first column
   * @param height the area height, but it may be updated later
   */
  public ColumnArea( BoxSectionAppender section, ColumnLayout[] columns, int[] columnWidths, int startPos, int height ) {
    this.section = section;
    this.columns = columns;
    this.columnWidths = columnWidths;
    this.height = height;
    this.startPos = startPos;
  }

  /**
   * Return a column from the area. Especially there must be a column for the given index.
   * 
   * @param index the index of the column
   * @return the column 
   */
  public ColumnLayout getColumn( int index ) {
    return columns[index];
  }
  
  /**
   * Returns the next column area if there is overflow.
   * @return next area or <code>null</code> if there is no overflow
   */
  public ColumnArea getNext() {
    return next;
  }

  /**
   * Sets the next column area in case of  overflow.
   * @param next the next area
   */
  public void setNext( ColumnArea next ) {
    this.next = next;
  }

  /**
   * Prepare this columns for rendering. Actually a complete table with all columns is created as single row. This
   * method can be called only once, further calls have no effect.
   */
  public void finish() {
    // finish() runs only once: the finished flag turns later calls into no-ops, so the table is
    // never written into content twice.
    if( !finished ) {
      finished = true;

      // create a new html table with one row and n column.
      HtmlTableWriter tw = new HtmlTableWriter( context, content, columnWidths, new int[] { 0 }, null, false, null, null, startPos );
      tw.beginRow();
      for( int i = 0; i < columns.length; i++ ) {
        if( columns[i] != null ) {
          // write the buffer content to a new html cell
          columns[i].flush();
          tw.writeCellContent( columns[i].getContent() );
          // The area height only grows: it takes the tallest column height if that exceeds the height
          // set so far.
          int h = columns[i].getHeight();
          if( h > height ) {
            height = h;
          }
        }
      }
      tw.endRow();
      tw.endTable();
      // With a box section, the finished table goes into the box's wrapper, and flush then moves
      // it on. MultiColumnLayout.finish therefore appends only areas without a section.
      if( section != null ) {
        section.appendTo( content );
        section.flush();
      }
    }
  }

  int getHeight() {
    return height;
  }

  void appendTo( OutputBuffer ob ) {
    content.writeTo( ob );
  }

  BoxSectionAppender getSection() {
    return section;
  }

  /**
   * Sets the height of this area.
   * @param height the new height
   */
  public void setHeight(int height) {
    this.height = height;
  }
}

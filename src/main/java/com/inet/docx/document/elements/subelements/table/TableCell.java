package com.inet.docx.document.elements.subelements.table;

import com.inet.docx.document.elements.DocumentElement;
import com.inet.docx.document.elements.style.CellStyle;
import com.inet.docx.document.table.TableData;
import com.inet.docx.document.utilities.Util;

import java.awt.Color;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTextDirection;

/**
 * Represents a cell of a table. This cell can include other DocumentElements.
 */
public class TableCell {
  /**
   * The first column index. Another cell can start at the same index but it is not allowed to start beneath.
   */
  private int                     startColumn;

  /**
   * The first row index. Another cell can start at the same index but it is not allowed to start right of.
   */
  private int                     startRow;

  /**
   * The last column index. Another cell can end at the same index but it is not allowed to start beneath.
   */
  private int                     endColumn;

  /**
   * The last row index. Another cell can end at the same index but it is not allowed to start at the right.
   */
  private int                     endRow;

  /**
   * The width of the cell in the table.
   */
  private int                     width;

  private int                     height;

  private boolean                 exactHeight;

  private STTextDirection.Enum    textDirection;

  /**
   * Container to store the style properties for this table cell.
   */
  private CellStyle               style;

  /**
   * The collection of DocumentElements included in this cell.
   */
  private ArrayList<DocumentElement> docElements;

  private Insets                  margin;

  /**
   * Creates an instance with only the position in the table filled.
   * 
   * @param table the table in which this cell is located
   * @param startColumn the index of the starting column; A new cell can start at the same column but not on the same row
   * @param startRow the index of the starting row; A new cell can start at the same row but not on the same column
   * @param style the CellStyle to be used for this cell
   */
  public TableCell( TableData table, int startColumn, int startRow, CellStyle style ) {
    endColumn = startColumn;
    this.startColumn = startColumn;
    endRow = startRow;
    this.startRow = startRow;
    this.style = style;
    // style must not be null. Its margin is read at construction and kept separately from the
    // style.
    margin = style.getMargin();
    if( margin != null ) {
      // Negative margins are raised to 0 per side. Insets takes (top, left, bottom, right), e.g.
      // (-5, 10, 0, 3) becomes (0, 10, 0, 3).
      margin = new Insets( Math.max( 0, margin.top ), Math.max( 0, margin.left ), Math.max( 0, margin.bottom ),
          Math.max( 0, margin.right ) );
    } else {
      // add 0 margins to avoid isses
      margin = new Insets( 0, 0, 0, 0 );
    }
    docElements = new ArrayList<>();
  }

  /**
   * @return the style
   */
  public CellStyle getCellStyle() {
    return style;
  }

  /**
   * Set the background color of this cell
   * @param col The background color to set
   */
  public void setBackgroundColor(Color col) {
    // The style may be shared with other cells, including clones. The copy keeps the new
    // background on this cell only.
    style = style.clone();
    style.setCellBackground(col);
  }

  /**
   * Updates the end column that this cell spans
   * 
   * @param endColumn the index of the end column
   */
  public void setEndColumn( int endColumn ) {
    this.endColumn = endColumn;
  }

  /**
   * Updates the end row that this cell spans
   * 
   * @param endRow the index of the end row
   */
  public void setEndRow( int endRow ) {
    this.endRow = endRow;
  }

  /**
   * @return the index of the last column
   */
  public int getEndColumn() {
    return endColumn;
  }

  /**
   * @return the endRow
   */
  public int getEndRow() {
    return endRow;
  }

  /**
   * @return the starting column index
   */
  public int getStartColumn() {
    return startColumn;
  }

  /**
   * @return the starting row index
   */
  public int getStartRow() {
    return startRow;
  }

  /**
   * @param de the DocumentElement which is part of the current table cell
   */
  public void addElement( DocumentElement de ) {
    // A cell on a single row keeps every element. A cell spanning several rows drops empty
    // elements and keeps only those with content.
    if( getStartRow() == getEndRow() || !de.isEmpty() ) {
      docElements.add( de );
    }
  }

  /**
   * @return the collection of existing DocumentElements for the current table cell
   */
  public List<DocumentElement> getContent() {
    // Returns the live list, so changes by the caller alter this cell's content.
    return docElements;
  }

  /**
   * @param height the height to set
   */
  public void setHeight( int height, boolean isExactHeight ) {
    // isExactHeight tells whether height is fixed or only a minimum for layout.
    this.height = height;
    exactHeight = isExactHeight;
  }

  /**
   * @return the height
   */
  public int getHeight() {
    return height;
  }

  /**
   * @return the exactHeight
   */
  public boolean isExactHeight() {
    return exactHeight;
  }

  /**
   * @return the width
   */
  public int getWidth() {
    return width;
  }

  /**
   * Sets a new width for the cell.
   * 
   * @param width the width to set
   */
  public void setWidth( int width ) {
    this.width = width;
  }

  public Insets getMargin() {
    return margin;
  }

  public STTextDirection.Enum getTextDirection() {
    return textDirection;
  }

  public void setTextDirection( STTextDirection.Enum textDirection ) {
    this.textDirection = textDirection;
  }

  /**
   * Creates a copy of this cell.
   * 
   * @param table the table in which the copy is located
   * @return a table cell with the same positions, size and a copy of the content
   */
  public TableCell clone( TableData table ) {
    // The new cell shares the same CellStyle instance and recomputes its margin from it. Spans,
    // size and content are then copied over.
    TableCell tc = new TableCell( table, startColumn, startRow, style );
    tc.endRow = endRow;
    tc.endColumn = endColumn;

    tc.width = width;
    tc.height = height;
    tc.exactHeight = exactHeight;
    tc.textDirection = textDirection;

    // The elements are copied through Util.cloneData rather than shared with the original list.
    tc.docElements = Util.cloneData( docElements );
    return tc;
  }
}

package com.inet.pdfc.plugin.docxparser.document.table;

import com.inet.pdfc.plugin.docxparser.document.elements.DocumentElement;
import com.inet.pdfc.plugin.docxparser.document.elements.style.CellBorders;
import com.inet.pdfc.plugin.docxparser.document.elements.style.ParagraphSpacing;
import com.inet.pdfc.plugin.docxparser.document.elements.style.ElementStyle;
import com.inet.pdfc.plugin.docxparser.document.elements.style.TableStyle;
import com.inet.pdfc.plugin.docxparser.document.elements.style.TableStyle.TableCellRole;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.drawing.Anchor;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.table.TableBorders;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.table.TableCell;
import com.inet.pdfc.plugin.docxparser.document.utilities.DocxConversionUtils;
import com.inet.pdfc.plugin.docxparser.layout.LayoutFactory;
import com.inet.pdfc.plugin.docxparser.layout.TableLayoutFactory;
import com.inet.pdfc.plugin.docxparser.view.drawing.BorderDrawer;
import com.inet.pdfc.plugin.docxparser.view.table.TableLayout;

import java.awt.Color;
import java.awt.Insets;
import java.util.HashMap;
import java.util.List;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTCnf;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTVerticalJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STMerge;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTextDirection;

/**
 * Table in a document.
 */
public class TableElement implements DocumentElement {

  private TableStyle styles;

  private TableCell[][] cells;
  private ElementStyle defaultStyle;

  private int[] columnWidths;
  private int indent;
  private Anchor startDrawing;
  private Anchor endDrawing;
  private STJc.Enum justification;
  private Insets cellMargins;
  private int cellSpacing;
  private TableBorders tableBorders;

  private boolean changed = false;

  /**
   * Default constructor, used in {@link #copy()}
   */
  private TableElement() {
    // default constructor for copy
  }

  /**
   * Instantiates new TableElement with given table width.
   *
   * @param columnWidths user-defined width of table in columns
   */
  public TableElement( int[] columnWidths, int rows, int cellSpacing, Anchor endDrawing, Anchor startDrawing,
      STJc.Enum justification, Insets cellMargins, int indent, TableStyle tableStyles, ElementStyle cellStyle ) {
    this.cellSpacing = cellSpacing;
    // The first index is x and runs over columnWidths; the second is y and runs over rows.
    // getRowCount returns the first dimension's length and getColumnCount the second's.
    cells = new TableCell[columnWidths.length][rows];
    this.columnWidths = columnWidths;
    this.endDrawing = endDrawing;
    this.startDrawing = startDrawing;
    this.justification = justification;
    this.cellMargins = cellMargins;
    this.indent = indent;
    this.styles = tableStyles;
    defaultStyle = cellStyle;
  }

  /**
   * @param borders the {@link #tableBorders}
   */
  public void setTableBorders( TableBorders borders ) {
    this.tableBorders = borders;
  }

  /**
   * Tells whether has this table changed from its initial style.
   *
   * @return whether has changed
   */
  public boolean isChanged() {
    return changed;
  }

  /**
   * Sets element as changed from its initial state.
   *
   * @param changed whether changed
   */
  public void setChanged( boolean changed ) {
    this.changed = changed;
  }

  /**
   * @return see {@link #cellSpacing}
   */
  public int getCellSpacing() {
    return cellSpacing;
  }

  /**
   * Tables should be never floating.
   */
  public boolean isFloating() {
    return false;
  }

  /**
   * @return the {@link #justification}
   */
  public STJc.Enum getJustification() {
    return justification;
  }

  /**
   * @return the {@link #indent}
   */
  public int getIndent() {
    return indent;
  }

  /**
   * Compute total table width.
   *
   * @return total table width
   */
  public int getTotalWidth() {
    int result = 0;
    for( int width : columnWidths ) {
      result += width;
    }
    return result;
  }

  /**
   * @return the number of rows
   */
  public int getRowCount() {
    return columnWidths.length;
  }

  /**
   * Get width for particular column.
   *
   * @param column index
   * @return column width
   */
  public int getColumnWidth( int column ) {
    return columnWidths[column];
  }

  /**
   * @return the number of columns
   */
  public int getColumnCount() {
    // This throws if columnWidths is empty, because cells then has no first entry.
    return cells[0].length;
  }

  /**
   * Place cell in table.
   *
   * @param cell cell
   */
  public void placeCell( TableCell cell ) {
    // The clamps keep the loops inside the grid, so an unset initial coordinate of -1 starts at 0.
    for( int x = Math.max( cell.getInitialX(), 0 ); x <= Math.min( cell.getPositionX(), getRowCount() - 1 ); x++ ) {
      for( int y = Math.max( cell.getInitialY(), 0 ); y <= Math.min( cell.getPositionY(), getColumnCount() - 1 ); y++ ) {
        cells[x][y] = cell;
      }
    }
    applyCellBorders( cell );
  }

  /**
   * Creates cell.
   *
   * @param y              y-coordinate of current cell
   * @param xmlCell        cell XML object, if any
   * @param styleIDs       if specified cell style IDs, resolved cell style is ignored
   * @param backgroundList list of computed colors
   * @return created or modified cell
   */
  public TableCell createCell( int y, CTTc xmlCell, List<TableCellRole> styleIDs, HashMap<String, Color> backgroundList ) {

    int initialX = -1;
    int finalX = -1;
    STTextDirection.Enum textDirection = null;
    Color shd = null;
    ElementStyle style;
    boolean continued = false;

    // getting X coordinates based on current table grid
    for( int x = 0; x < cells.length; x++ ) {
      if( cells[x][y] == null ) {
        initialX = x;
        finalX = x;
        break;
      }
    }

    CTTcPr props = null;
    if( xmlCell != null && xmlCell.isSetTcPr() ) {
      props = xmlCell.getTcPr();

      if( props.isSetTextDirection() ) {
        textDirection = props.getTextDirection().getVal();
      }
      // getting final X coordinates
      if( props.isSetGridSpan() ) { // horizontal merging by count
        // For example, initialX 2 with a grid span of 3 gives finalX 4. The span must fit the
        // grid, because the loop below indexes columnWidths up to finalX.
        finalX += props.getGridSpan().getVal().intValue() - 1;
      } else if( props.isSetHMerge() ) { // horizontal merging by cells
        // Every hMerge adds one column, whatever its value.
        finalX++;
      }
      CTCnf cTCnf = props.getCnfStyle();
      if( cTCnf != null ) {
        List<TableCellRole> parseCellTypes = styles.parseCellTypes( cTCnf.getVal() );
        if( parseCellTypes != null ) {
          // Roles from cnfStyle come first, then the caller's roles not already present. The
          // merged list replaces styleIDs.
          if( styleIDs != null ) {
            for( TableCellRole tableCellRole : styleIDs ) {
              if( !parseCellTypes.contains( tableCellRole ) ) {
                parseCellTypes.add( tableCellRole );
              }
            }
          }
          styleIDs = parseCellTypes;
        }
      }
      if( styleIDs != null ) {
        // A copy is taken so that later changes to margins, borders and alignment stay with this
        // cell.
        style = styles.resolve( styleIDs ).copy();
      } else { // inherit default style from its parents
        style = defaultStyle.copy();
      }
      // is it a vertically-merged cell?
      if( props.isSetVMerge() && !STMerge.RESTART.equals( props.getVMerge().getVal() ) ) {
        continued = true;
      }
      CTTcMar margin = props.getTcMar();
      if( margin != null ) {
        style.setMargins( new Insets( DocxConversionUtils.getTableWidth( margin.getTop() ),
            DocxConversionUtils.getTableWidth( margin.getLeft() ), DocxConversionUtils.getTableWidth( margin
                .getBottom() ), DocxConversionUtils.getTableWidth( margin.getRight() ) ) );
      }
      if( props.isSetTcBorders() ) {
        style.setBorders( new CellBorders( style.getBorders(), props.getTcBorders(), null ) );
      }
      CTShd shadow = props.getShd();
      if( shadow != null ) {
        STShd.Enum val = shadow.getVal();
        Object fillVal = shadow.getFill();
        // Clear shading with an automatic fill is shown as white.
        if( val == STShd.CLEAR && "auto".equals( fillVal ) ) {
          shd = Color.WHITE;
        } else {
          // If no fill is given, the shading colour is used as the fill value.
          if( fillVal == null ) {
            fillVal = shadow.getColor();
          }
          shd = DocxConversionUtils.resolveShadingColor( val, fillVal, fillVal, shadow.getThemeFill(),
              backgroundList );
        }
      }
      CTVerticalJc verticalAlignment = props.getVAlign();
      if( verticalAlignment != null ) {
        style.setVerticalAlign( verticalAlignment.getVal() );
      }
    } else {
      if( styleIDs != null ) {
        style = styles.resolve( styleIDs ).copy();
      } else { // inherit default style from its parents
        style = defaultStyle.copy();
      }
    }
    // Cells without their own margins fall back to the table's cell margins.
    if( style.getMargins() == null ) {
      style.setMargins( cellMargins );
    }
    TableCell result;
    if( continued ) { // continued cells have the same instance
      // A continued cell reuses the cell one row up in the same column, so y must be above 0 and
      // initialX at least 0. This cell's own style is then used only for the bottom border.
      result = cells[initialX][y - 1];
      /* only the bottom border is updated */
      result.getStyle().getBorders().setBottom( style.getBorders().getBottom() );
    } else {
      result = new TableCell( this, initialX, y, style );
    }

    // Width is the sum of the spanned grid columns. When no column was found, the loop does not
    // run and tcW is used as the fallback.
    int width = 0;
    for( int x = initialX < 0 ? 0 : initialX; x <= finalX; x++ ) {
      cells[x][y] = result;
      width += columnWidths[x];
    }
    if( width == 0 && props != null && props.isSetTcW() ) {
      width = DocxConversionUtils.getTableWidth( props.getTcW() );
    }
    if( shd != null ) { // if set shadowing color, apply
      result.setColor( shd );
    }
    result.setHeight( width );
    result.setTextDirection( textDirection );
    // For a continued cell this moves the shared cell's end row down to y, so it now covers this
    // row as well.
    result.setPositionX( finalX );
    result.setPositionY( y );
    applyCellBorders( result );
    return result;
  }

  /**
   * Replaces the invisible borders of the cell with the table borders.
   *
   * @param cell the cell to update, may be null
   */
  private void applyCellBorders( TableCell cell ) {
    if( cell != null && cell.getStyle() != null && cell.getStyle().getBorders() != null ) {
      // invisible borders take the inside table borders between cells and the outer table borders at the edges
      CellBorders copy = cell.getStyle().getBorders().copy();
      if( !BorderDrawer.isVisibleStyle( copy.getTop() ) || !BorderDrawer.isVisibleStyle( copy.getBottom() )
          || !BorderDrawer.isVisibleStyle( copy.getRight() ) || !BorderDrawer.isVisibleStyle( copy.getLeft() ) ) {
        int x = cell.getInitialY();
        int xf = cell.getPositionY();
        int y = cell.getInitialX();
        int yf = cell.getPositionX();
        // Without table borders the copy is set back unchanged.
        if( tableBorders != null ) {
          if( !BorderDrawer.isVisibleStyle( copy.getTop() ) ) {
            // A cell at the first index takes the outer border, and any other cell takes the
            // inside border.
            copy.setTop( x > 0 ? tableBorders.getInsideHorizontal() : tableBorders.getTop() );
          }
          if( !BorderDrawer.isVisibleStyle( copy.getBottom() ) ) {
            copy.setBottom( xf < getColumnCount() - 1 ? tableBorders.getInsideHorizontal() : tableBorders.getBottom() );
          }
          if( !BorderDrawer.isVisibleStyle( copy.getRight() ) ) {
            copy.setRight( yf < getRowCount() - 1 ? tableBorders.getInsideVertical() : tableBorders.getRight() );
          }
          if( !BorderDrawer.isVisibleStyle( copy.getLeft() ) ) {
            copy.setLeft( y > 0 ? tableBorders.getInsideVertical() : tableBorders.getLeft() );
          }
        }
        cell.getStyle().setBorders( copy );
      }
    }
  }

  /**
   * Get cell at given coordinates.
   *
   * @param x x-coordinate
   * @param y y-coordinate
   * @return cell
   */
  public TableCell getCell( int x, int y ) {
    return cells[x][y];
  }

  /**
   * Table always has some content.
   */
  @Override
  public boolean isEmpty() {
    return false;
  }

  @Override
  public DocumentElement copy() {
    TableElement result = new TableElement();
    result.startDrawing = startDrawing;
    result.endDrawing = endDrawing;
    result.justification = justification;
    result.cellMargins = cellMargins;
    result.indent = indent;
    result.columnWidths = columnWidths;
    result.cellSpacing = cellSpacing;
    result.tableBorders = tableBorders;
    result.styles = styles;
    result.defaultStyle = defaultStyle;
    // Cells that span several slots are copied once, at their starting slot. The other slots point
    // to that copy.
    result.cells = new TableCell[columnWidths.length][getColumnCount()];
    // With y in the outer loop and x in the inner loop, a cell's starting slot is always visited
    // before the other slots it covers, so result.getCell finds the copy already placed.
    for( int y = 0; y < getColumnCount(); y++ ) {
      for( int x = 0; x < columnWidths.length; x++ ) {
        TableCell original = getCell( x, y );
        TableCell copy;
        // Every slot must hold a cell here; an empty slot causes a NullPointerException.
        if( original.getInitialY() == y && original.getInitialX() == x ) {
          copy = original.copy( result );
        } else {
          copy = result.getCell( original.getInitialX(), original.getInitialY() );
        }
        result.cells[x][y] = copy;
      }
    }
    return result;
  }

  @Override
  public LayoutFactory<TableLayout> getLayout() {
    return new TableLayoutFactory( this );
  }

  /**
   * A table is not nested in another element.
   * @return null
   */
  @Override
  public DocumentElement getParent() {
    return null;
  }

  /**
   * Tables are always rendered.
   * @return true
   */
  @Override
  public boolean isVisible() {
    return true;
  }

  /**
   * Tables don't have any style. Each cell references its own style.
   */
  @Override
  public ParagraphSpacing getStyle() {
    return null;
  }

  @Override
  public String toString() {
    return "Table " + getRowCount() + "x" + getColumnCount();
  }

  /**
   * @return the {@link #startDrawing}
   */
  public Anchor getStartDrawing() {
    return startDrawing;
  }

  /**
   * @return the {@link #endDrawing}
   */
  public Anchor getEndDrawing() {
    return endDrawing;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return copy();
  }
}

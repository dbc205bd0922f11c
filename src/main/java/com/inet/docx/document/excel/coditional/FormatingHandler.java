package com.inet.docx.document.excel.coditional;

import com.inet.docx.document.elements.style.CellBorder;
import com.inet.docx.document.elements.style.LineProperties;
import com.inet.docx.document.elements.style.RunRenderInformations;
import com.inet.docx.document.elements.subelements.table.TableCell;
import com.inet.docx.document.excel.WorkbookAnalyzer;
import com.inet.docx.document.utilities.Util;

import java.awt.Color;
import java.util.HashSet;
import java.util.List;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.xssf.model.ThemesTable;
import org.apache.poi.xssf.usermodel.IndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTBorder;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTBorderPr;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTColor;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTDxf;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTFill;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTFont;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.STBorderStyle;

/**
 * Super class for basic conditional fromating
 *
 */
public abstract class FormatingHandler {

  
  private ThemesTable themesTable;
  private CTDxf format;
  
  /**
   * Holds the addresses found by checkValues. It is a set, so an address added twice is kept once.
   * It starts empty, so handleFormating matches nothing until checkValues has run.
   */
  private HashSet<CellAddress> toHandle;
  private IndexedColorMap indexedColorMap;
  /**
   * Stays false unless setStopIfTrue is called.
   */
  private boolean stopIfTrue;
  private int priority;
  
  /**
   * Constructor
   * 
   * @param priority
   * @param formatingHandler
   * @param format
   */
  protected FormatingHandler( int priority, ConditionalFormatingHandler formatingHandler, CTDxf format ) {
    // formatingHandler must not be null. format may be null, in which case handleValueConditions
    // changes nothing.
    this.priority = priority;
    this.format = format;
    themesTable = formatingHandler.getThemesTable();
    indexedColorMap = formatingHandler.getIndexedColorMap();
    
    toHandle = new HashSet<>();
  }
  
  
  /**
   * Check the values of the different sub implementations and add to the toHandle list if condition is true
   * 
   * @param cellValues
   * @param rows
   * @param columns
   */
  protected abstract void checkValues( List<CellAddressAndValue> cellValues, WorkbookAnalyzer.IndexSizeAndStyle[] rows,
                                       WorkbookAnalyzer.IndexSizeAndStyle[] columns );
  
  /**
   * Add the cellAddress to toHandle list
   * @param cellAddress
   */
  protected void addAddress( CellAddress cellAddress ) {
    toHandle.add( cellAddress );
  }
  
  /**
   * @return priority of the formating
   */
  public int getPriority() {
    return priority;
  }
  
  /**
   * @return whether or not stop on this formating
   */
  protected boolean isStopIfTrue() {
    return stopIfTrue;
  }
  
  /**
   * Set the stopIfTrue flag
   * @param stopIfTrue
   */
  protected void setStopIfTrue( boolean stopIfTrue ) {
    this.stopIfTrue = stopIfTrue;
  }
  
  /**
   * Handle the value relevant conditions
   * @param tc
   * @param updateFlags
   */
  protected void handleValueConditions( TableCell tc, UpdateValueController updateFlags ) {
    // Each property is applied only while its flag in updateFlags is unset. So the first handler
    // to set a property wins, and later handlers leave it alone.
    if( format != null ) {
      // handle font of DXF
      if( format.isSetFont() ) {
        CTFont ctF = format.getFont();
        RunRenderInformations rri = tc.getCellStyle().getFontStyle().getTextRenderInformations();
        // Font flags take the result of the handle call, so a false result leaves that property
        // open for later handlers.
        if( !updateFlags.isForegroundSet() ) {
          updateFlags.setForegroundSet( RunRenderInformations.handleFontColor( rri, ctF, themesTable ) );
        }
        if( !updateFlags.isUnderlineSet() ) {
          updateFlags.setUnderlineSet( RunRenderInformations.handleUnderline( rri, ctF ) );
        }
        if( !updateFlags.isBoldSet() ) {
          updateFlags.setBoldSet( RunRenderInformations.handleBold( rri, ctF, null ) );
        }
        if( !updateFlags.isItalicSet() ) {
          updateFlags.setItalicSet( RunRenderInformations.handleItalic( rri, ctF, null ) );
        }
        if( !updateFlags.isStrikeoutSet() ) {
          updateFlags.setStrikeoutSet( RunRenderInformations.handleStrikeout( rri, ctF, null ) );
        }
      }
      // handle border of DXF
      if( format.isSetBorder() && !updateFlags.isBorderSet() ) {
        // The border flag is set as soon as the DXF has a border, even if none of the four sides
        // yields a line.
        updateFlags.setBorderSet( true );
        CTBorder borders = format.getBorder();
        CellBorder cb = tc.getCellStyle().getBorder();
        LineProperties line = getBorderLine( borders.getTop() );
        if( line != null ) {
          cb.setTopLine( line );
        }
        line = getBorderLine( borders.getLeft() );
        if( line != null ) {
          cb.setLeftLine( line );
        }
        line = getBorderLine( borders.getRight() );
        if( line != null ) {
          cb.setRightLine( line );
        }
        line = getBorderLine( borders.getBottom() );
        if( line != null ) {
          cb.setBottomLine( line );
        }
      }
      // handle fill of DXF
      if( format.isSetFill() && !updateFlags.isBackgroundSet() ) {
        CTFill fill = format.getFill();
        // Only the background colour of the pattern fill is used. Without it the background flag
        // stays unset.
        if( fill.isSetPatternFill() ) {
          CTColor fCol = fill.getPatternFill().getBgColor();
          if( fCol != null ) {
            Color bg = Util.convertCtColor( fCol, themesTable );
            tc.getCellStyle().setCellBackground( bg );
            updateFlags.setBackgroundSet( true );
          }
        }
      }
    }
  }

  /**
   * Returns null for a missing side, so the cell's existing line for that side is kept.
   */
  private LineProperties getBorderLine( CTBorderPr borderDef ) {
    if( borderDef != null ) {
      STBorderStyle.Enum ptrn = borderDef.getStyle();
      BorderStyle bStyle = BorderStyle.valueOf( (short)( ptrn.intValue() - 1 ) );
      XSSFColor xColor = XSSFColor.from( borderDef.getColor(), indexedColorMap );
      return WorkbookAnalyzer.convertLineStyle( bStyle, xColor );
    }
    return null;
  }
  
  /**
   * Matches on getIndex, not on array position. It scans linearly, and an empty array gives false.
   */
  private static boolean isAvailable(int i, WorkbookAnalyzer.IndexSizeAndStyle[] dimension) {
    for( int j = 0; j < dimension.length; j++ ) {
      if( dimension[j].getIndex() == i ) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Check if the given cellAddress is in the displayed range for this rows and columns array
   * @param rows
   * @param columns
   * @param cellAddress
   * @return true if cellAddress is inside rows and columns range
   */
  protected static boolean isInDisplayedRange( WorkbookAnalyzer.IndexSizeAndStyle[] rows, WorkbookAnalyzer.IndexSizeAndStyle[] columns,
                                               CellAddress cellAddress ) {
    // A cell counts as displayed only if both its column index and its row index appear in the
    // arrays.
    return isAvailable( cellAddress.getColumn(), columns ) && isAvailable( cellAddress.getRow(), rows );
  }

  /**
   * This methode is called during cell handling to check if the formating handler affects this cellAddress
   * 
   * @param tc
   * @param cellAddress
   * @param updateController
   * @return true if stopIfTrue is set
   */
  public boolean handleFormating( TableCell tc, CellAddress cellAddress, UpdateValueController updateController ) {
    // 1. Check if the format applies to the current cell
    if( toHandle.contains( cellAddress ) ) {
      // apply all changes to the cell
      handleValueConditions( tc, updateController );
      // return "stopIfTrue"
      return stopIfTrue;
    } else {
      // An unmarked cell returns false whatever stopIfTrue is.
      return false;
    }
    
  }
  
}

package com.inet.docx.document.elements.style;

import com.inet.docx.document.elements.subelements.BorderLines;
import com.inet.docx.document.elements.subelements.table.TableBorder;
import com.inet.docx.document.utilities.Util;

import java.awt.Color;
import java.util.HashMap;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcBorders;

/**
 * Einfasst den Rande der Zelle für ein Tabelle
 */
public class CellBorder extends BorderLines {

  /**
   * Ein leerer Rand, alle render Informations sind auf "None"
   */
  public static final CellBorder NO_BORDER = new CellBorder( LineProperties.EMPTY_LINE );

  /**
   * Line property for the top left to bottom right diagonal
   */
  private LineProperties topLeft2BottomRightLine;

  /**
   * Line property for the top right to bottom left diagonal
   */
  private LineProperties topRight2BottomLeftLine;

  /**
   * Create a CellBorder width the border value of tableBorder
   * 
   * @param tableBorder CTTblBorder
   */
  protected CellBorder( TableBorder tableBorder ) {
    // Built from the table's inside lines only: inside horizontal goes to top and bottom, inside
    // vertical to left and right. The diagonals stay null.
    setTopLine( tableBorder.getInsideHorizontal() );
    setLeftLine( tableBorder.getInsideVertical() );
    setRightLine( tableBorder.getInsideVertical() );
    setBottomLine( tableBorder.getInsideHorizontal() );
  }

  /**
   * Create a CellBorder width the border value of CTTcBorders
   * 
   * @param cellBorders the CTTcBorders Object
   * @param themeColors theme color list
   */
  protected CellBorder( CTTcBorders cellBorders, HashMap<String, Color> themeColors ) {
    // Sides that come back null here are filled from a default border by the merging constructor
    // below.
    setTopLeft2BottomRightLine( Util.getLinePropertiesFromBorder( cellBorders.getTl2Br(), themeColors ) );
    setTopRight2BottomLeftLine( Util.getLinePropertiesFromBorder( cellBorders.getTr2Bl(), themeColors ) );
    setLeftLine( Util.getLinePropertiesFromBorder( cellBorders.getLeft(), themeColors ) );
    setRightLine( Util.getLinePropertiesFromBorder( cellBorders.getRight(), themeColors ) );
    setTopLine( Util.getLinePropertiesFromBorder( cellBorders.getTop(), themeColors ) );
    setBottomLine( Util.getLinePropertiesFromBorder( cellBorders.getBottom(), themeColors ) );
  }

  /**
   * Create a CellBorder with width the indicated render informations
   * 
   * @param topLine top line render informations
   * @param leftLine left line render informations
   * @param bottomLine bottom line render informations
   * @param rightLine right line render informations
   */
  public CellBorder( LineProperties topLine, LineProperties leftLine, LineProperties bottomLine, LineProperties rightLine ) {
    // The diagonals stay null with this constructor.
    setLeftLine( leftLine );
    setRightLine( rightLine );
    setTopLine( topLine );
    setBottomLine( bottomLine );
  }

  /**
   * Create a CellBorder from CTTcBorders, missing lines are taken from the default border
   * 
   * @param defaultBorder the default border, can be null
   * @param cellBorders the CTTcBorders Object
   * @param themeColors theme color list
   */
  public CellBorder( CellBorder defaultBorder, CTTcBorders cellBorders, HashMap<String, Color> themeColors ) {
    // Only sides still null after reading the cell XML take the default's line, including both
    // diagonals. A null default leaves them null.
    this( cellBorders, themeColors );
    if( defaultBorder != null ) {
      if( getTopLine() == null ) {
        setTopLine( defaultBorder.getTopLine() );
      }
      if( getLeftLine() == null ) {
        setLeftLine( defaultBorder.getLeftLine() );
      }
      if( getBottomLine() == null ) {
        setBottomLine( defaultBorder.getBottomLine() );
      }
      if( getRightLine() == null ) {
        setRightLine( defaultBorder.getRightLine() );
      }
      if( getTopRight2BottomLeftLine() == null ) {
        setTopRight2BottomLeftLine( defaultBorder.getTopRight2BottomLeftLine() );
      }
      if( getTopLeft2BottomRightLine() == null ) {
        setTopLeft2BottomRightLine( defaultBorder.getTopLeft2BottomRightLine() );
      }
    }
  }

  /**
   * Create a CellBorder with all four lines rendered similar with the indicated line
   * 
   * @param line the line to render each side
   */
  protected CellBorder( LineProperties line ) {
    // All four sides share the same LineProperties instance. NO_BORDER is built this way from
    // EMPTY_LINE.
    setTopLine( line );
    setLeftLine( line );
    setBottomLine( line );
    setRightLine( line );
  }

  /**
   * @return the Line property for the top left to bottom right diagonal
   */
  public LineProperties getTopLeft2BottomRightLine() {
    return topLeft2BottomRightLine;
  }

  /**
   * @param topLeft2BottomRightLine the Line property for the top left to bottom right diagonal
   */
  public void setTopLeft2BottomRightLine( LineProperties topLeft2BottomRightLine ) {
    this.topLeft2BottomRightLine = topLeft2BottomRightLine;
  }

  /**
   * @return the Line property for the top right to bottom left diagonal
   */
  public LineProperties getTopRight2BottomLeftLine() {
    return topRight2BottomLeftLine;
  }

  /**
   * @param topRight2BottomLeftLine the Line property for the top right to bottom left diagonal
   */
  public void setTopRight2BottomLeftLine( LineProperties topRight2BottomLeftLine ) {
    this.topRight2BottomLeftLine = topRight2BottomLeftLine;
  }

  /**
   * Shallow copy: the clone shares the LineProperties instances of this border.
   */
  @Override
  public CellBorder clone() {
    // clone the top/left/bottom/right border lines
    CellBorder cb = new CellBorder( getTopLine(), getLeftLine(), getBottomLine(), getRightLine() );
    //copy also the diagonal border lines
    cb.setTopLeft2BottomRightLine( getTopLeft2BottomRightLine() );
    cb.setTopRight2BottomLeftLine( getTopRight2BottomLeftLine() );
    return cb;
  }

  /**
   * @param primaryBorders CellBorders
   * @param secondaryBorders Subborders
   * @return merged cellborder
   */
  public static CellBorder merge( CellBorder primaryBorders, CellBorder secondaryBorders ) {
    CellBorder mergedBorders = new CellBorder( LineProperties.EMPTY_LINE );

    //top border
    if( primaryBorders.getTopLine() != LineProperties.EMPTY_LINE ) {
      mergedBorders.setTopLine( primaryBorders.getTopLine() );
    } else {
      mergedBorders.setTopLine( secondaryBorders.getTopLine() );
    }

    //left border
    if( primaryBorders.getLeftLine() != LineProperties.EMPTY_LINE ) {
      mergedBorders.setLeftLine( primaryBorders.getLeftLine() );
    } else {
      mergedBorders.setLeftLine( secondaryBorders.getLeftLine() );
    }

    //bottom border
    if( primaryBorders.getBottomLine() != LineProperties.EMPTY_LINE ) {
      mergedBorders.setBottomLine( primaryBorders.getBottomLine() );
    } else {
      mergedBorders.setBottomLine( secondaryBorders.getBottomLine() );
    }

    //right border
    if( primaryBorders.getRightLine() != LineProperties.EMPTY_LINE ) {
      mergedBorders.setRightLine( primaryBorders.getRightLine() );
    } else {
      mergedBorders.setRightLine( secondaryBorders.getRightLine() );
    }

    //diagonal borders
    if( primaryBorders.getTopLeft2BottomRightLine() != null && primaryBorders.getTopLeft2BottomRightLine() != LineProperties.EMPTY_LINE ) {
      mergedBorders.setTopLeft2BottomRightLine( primaryBorders.getTopLeft2BottomRightLine() );
    } else {
      mergedBorders.setTopLeft2BottomRightLine( secondaryBorders.getTopLeft2BottomRightLine() );
    }
    if( primaryBorders.getTopRight2BottomLeftLine() != null && primaryBorders.getTopRight2BottomLeftLine() != LineProperties.EMPTY_LINE ) {
      mergedBorders.setTopRight2BottomLeftLine( primaryBorders.getTopRight2BottomLeftLine() );
    } else {
      mergedBorders.setTopRight2BottomLeftLine( secondaryBorders.getTopRight2BottomLeftLine() );
    }

    return mergedBorders;
  }
  
  /**
   * The table's inside lines are primary. secondaryBorders only fills sides where the table has
   * EMPTY_LINE. Without secondaryBorders the plain table-derived border is returned.
   */
  public static CellBorder merge(TableBorder tableBorder, CellBorder secondaryBorders)
  {
    if (secondaryBorders == null)
    {
       return new CellBorder(tableBorder);
    }
    else
    {
       return CellBorder.merge(new CellBorder(tableBorder), secondaryBorders);
    }
  }
}

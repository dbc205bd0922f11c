package com.inet.docx.document.elements.subelements.table;

import com.inet.docx.document.elements.style.LineProperties;
import com.inet.docx.document.elements.subelements.BorderLines;
import com.inet.docx.document.utilities.Util;

import java.awt.Color;
import java.util.HashMap;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblBorders;

/**
 * Container for the borders of a table.
 */
public class TableBorder extends BorderLines {

  private LineProperties      insideHorizontal;

  private LineProperties      insideVertical;

  /**
   * Constructor which will set all the properties to an empty line.
   */
  private TableBorder() {
    // All six lines start as LineProperties.EMPTY_LINE, so no getter returns null for an instance
    // built here.
    setLeftLine( LineProperties.EMPTY_LINE );
    setRightLine( LineProperties.EMPTY_LINE );
    setTopLine( LineProperties.EMPTY_LINE );
    setBottomLine( LineProperties.EMPTY_LINE );
    insideHorizontal = LineProperties.EMPTY_LINE;
    insideVertical = LineProperties.EMPTY_LINE;
  }

  /**
   * Create a new table border object based on a find CTTblBorders.
   * 
   * @param tableBorders the CTTblBorders object with border information to use
   * @param themeColors the theme colors to use if a color does not have a RGB value
   */
  public TableBorder( CTTblBorders tableBorders, HashMap<String, Color> themeColors ) {
    // All six lines are read without checking for absent elements, and tableBorders itself must
    // not be null. How an absent side is mapped depends on Util.getLinePropertiesFromBorder.
    setLeftLine( Util.getLinePropertiesFromBorder( tableBorders.getLeft(), themeColors ) );
    setRightLine( Util.getLinePropertiesFromBorder( tableBorders.getRight(), themeColors ) );
    setTopLine( Util.getLinePropertiesFromBorder( tableBorders.getTop(), themeColors ) );
    setBottomLine( Util.getLinePropertiesFromBorder( tableBorders.getBottom(), themeColors ) );

    setInsideHorizontal( Util.getLinePropertiesFromBorder( tableBorders.getInsideH(), themeColors ) );
    setInsideVertical( Util.getLinePropertiesFromBorder( tableBorders.getInsideV(), themeColors ) );
  }

  /**
   * @return the inside_horizontal
   */
  public LineProperties getInsideHorizontal() {
    return insideHorizontal;
  }

  /**
   * @return the inside_vertical
   */
  public LineProperties getInsideVertical() {
    return insideVertical;
  }

  /**
   * @param insideHorizontal the insideHorizontal to set
   */
  public void setInsideHorizontal( LineProperties insideHorizontal ) {
    this.insideHorizontal = insideHorizontal;
  }

  /**
   * @param insideVertical the insideVertical to set
   */
  public void setInsideVertical( LineProperties insideVertical ) {
    this.insideVertical = insideVertical;
  }

  /**
   * Use this TableBorder and updates it with the values of tblBorders if they are set.
   * 
   * @param tableBorders the CTTblBorders object which will be used to merge with the current object
   * @param themeColors the color map of the theme elements
   * @return a new TableBorder instance which includes the changes
   */
  public TableBorder mergeBorders( CTTblBorders tableBorders, HashMap<String, Color> themeColors ) {
    // A null tableBorders returns this same instance, not a copy. Changing the result then also
    // changes this border.
    if( tableBorders != null ) {
      // Starts from empty lines so that every side is set below, either from tableBorders or from
      // this object.
      TableBorder mergeeBorders = new TableBorder();
      // the ins horizontal and vertical lines are different from the
      // other lines. Means they to not apply to the border outlines
      CTBorder tab = tableBorders.getLeft();
      // A side that tableBorders does not set keeps the line of this border. Only the sides it
      // does set override.
      if( tab != null ) {
        mergeeBorders.setLeftLine( Util.getLinePropertiesFromBorder( tab, themeColors ) );
      } else {
        mergeeBorders.setLeftLine( getLeftLine() );
      }

      tab = tableBorders.getRight();
      if( tab != null ) {
        mergeeBorders.setRightLine( Util.getLinePropertiesFromBorder( tab, themeColors ) );
      } else {
        mergeeBorders.setRightLine( getRightLine() );
      }

      tab = tableBorders.getTop();
      if( tab != null ) {
        mergeeBorders.setTopLine( Util.getLinePropertiesFromBorder( tab, themeColors ) );
      } else {
        mergeeBorders.setTopLine( getTopLine() );
      }

      tab = tableBorders.getBottom();
      if( tab != null ) {
        mergeeBorders.setBottomLine( Util.getLinePropertiesFromBorder( tab, themeColors ) );
      } else {
        mergeeBorders.setBottomLine( getBottomLine() );
      }

      // Inside lines are merged like the outer sides. Each one falls back to this border's own
      // inside line.
      tab = tableBorders.getInsideV();
      if( tab != null ) {
        mergeeBorders.insideVertical = Util.getLinePropertiesFromBorder( tab, themeColors );
      } else {
        mergeeBorders.insideVertical = insideVertical;
      }

      tab = tableBorders.getInsideH();
      if( tab != null ) {
        mergeeBorders.insideHorizontal = Util.getLinePropertiesFromBorder( tab, themeColors );
      } else {
        mergeeBorders.insideHorizontal = insideHorizontal;
      }
      return mergeeBorders;
    } else {
      return this;
    }

  }

  /**
   * @return a new TableBorder with all lines set to an empty line
   */
  public static TableBorder getDefaultBorders() {
    // Each call creates a new instance, so callers may change the result without touching other
    // tables.
    return new TableBorder();
  }

}

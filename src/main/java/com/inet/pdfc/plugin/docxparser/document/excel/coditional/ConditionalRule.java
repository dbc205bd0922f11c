/*
 * Base for all rule kinds. A subclass fills the address set once through applyRule. apply later
 * checks a single cell against that set and, on a hit, copies the rule's differential style (font,
 * border, fill) onto the table cell. A FormatFlags object shared by all rules evaluated for one
 * cell records which aspects are already set, so each aspect set by an earlier rule is kept and
 * later rules only fill the gaps.
 */
package com.inet.pdfc.plugin.docxparser.document.excel.coditional;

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

import com.inet.pdfc.plugin.docxparser.document.excel.ExcelSheetConverter;
import com.inet.pdfc.plugin.docxparser.document.excel.ExcelSheetConverter.AxisSegment;
import com.inet.pdfc.plugin.docxparser.document.elements.style.BorderSpec;
import com.inet.pdfc.plugin.docxparser.document.elements.style.CellBorders;
import com.inet.pdfc.plugin.docxparser.document.elements.style.RunStyle2;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.table.TableCell;
import com.inet.pdfc.plugin.docxparser.document.utilities.DocxConversionUtils;

/**
 *  Base class for Conditional Formatting
 */
public abstract class ConditionalRule
{
  /**
   * Copied from the sheet formats at construction; resolves theme colors in fonts and fills.
   */
  private ThemesTable themes;

  /**
   * Resolves indexed colors of borders.
   */
  private IndexedColorMap colorMap;

  /**
   * The differential style to apply; for rules built with null, applyFormat does nothing.
   */
  private CTDxf dxfStyle;

  private int priority;

  private boolean stopIfTrue;

  /**
   * Addresses of cells that met the condition, collected by applyRule; repeated adds collapse in
   * the set.
   */
  private HashSet<CellAddress> addresses;

  protected ConditionalRule( int priority, SheetConditionalFormats formats, CTDxf dxfStyle )
  {
    this.priority = priority;
    this.dxfStyle = dxfStyle;
    themes = formats.getThemes();
    colorMap = formats.getColorMap();
    addresses = new HashSet<>();
  }

  /**
   * Called once per rule with the range cells sorted by CellEntry.VALUE_ORDER; implementations
   * call addAddress for each matching cell within the given rows and columns.
   */
  protected abstract void applyRule( List<CellEntry> sortedCells, AxisSegment[] rows, AxisSegment[] columns );

  protected void addAddress( CellAddress address )
  {
    addresses.add( address );
  }

  public int getPriority()
  {
    return priority;
  }

  protected boolean isStopIfTrue()
  {
    return stopIfTrue;
  }

  protected void setStopIfTrue( boolean stopIfTrue )
  {
    this.stopIfTrue = stopIfTrue;
  }

  protected void applyFormat( TableCell tableCell, FormatFlags formatFlags )
  {
    if( dxfStyle != null )
    {
      if( dxfStyle.isSetFont() )
      {
        CTFont font = dxfStyle.getFont();
        RunStyle2 tss = tableCell.getStyle().getRunStyle().getDefaultStyle();
        // Each flag is set from the reader's return value, and a flag once true makes later rules
        // skip that aspect.
        if( !formatFlags.isColorApplied() )
          formatFlags.setColorApplied( RunStyle2.readColor( tss, font, themes ) );
        if( !formatFlags.isUnderlineApplied() )
          formatFlags.setUnderlineApplied( RunStyle2.readUnderline( tss, font ) );
        if( !formatFlags.isBoldApplied() )
          formatFlags.setBoldApplied( RunStyle2.readBold( tss, font, (Boolean)null ) );
        if( !formatFlags.isItalicApplied() )
          formatFlags.setItalicApplied( RunStyle2.readItalic( tss, font, null ) );
        if( !formatFlags.isStrikeApplied() )
          formatFlags.setStrikeApplied( RunStyle2.readStrike( tss, font, null ) );
      }

      if( dxfStyle.isSetBorder() )
      {
        if( !formatFlags.isBorderApplied() )
        {
          // Borders are claimed as a whole: the flag is set before the sides are read, and sides
          // the style does not define keep the cell's existing border.
          formatFlags.setBorderApplied( true );
          CTBorder border = dxfStyle.getBorder();
          CellBorders borders = tableCell.getStyle().getBorders();
          BorderSpec top = toBorder( border.getTop() );
          if( top != null )
            borders.setTop( top );
          BorderSpec left = toBorder( border.getLeft() );
          if( left != null )
            borders.setLeft( left );
          BorderSpec right = toBorder( border.getRight() );
          if( right != null )
            borders.setRight( right );
          BorderSpec bottom = toBorder( border.getBottom() );
          if( bottom != null )
            borders.setBottom( bottom );
        }
      }

      if( dxfStyle.isSetFill() )
      {
        if( !formatFlags.isFillApplied() )
        {
          CTFill fill = dxfStyle.getFill();
          if( fill.isSetPatternFill() )
          {
            CTColor color = fill.getPatternFill().getBgColor();
            // Only the pattern background color is used; a fill without one leaves the flag unset
            // for later rules.
            if( color != null )
            {
              Color bgColor = DocxConversionUtils.getIndexedColor( color, themes );
              tableCell.getStyle().setColor( bgColor );
              formatFlags.setFillApplied( true );
            }
          }
        }
      }
    }
  }

  private BorderSpec toBorder( CTBorderPr ctBorderPr )
  {
    // The style enum counts from 1 (none), the BorderStyle codes from 0 (NONE).
    if( ctBorderPr != null )
      return ExcelSheetConverter.toBorder( BorderStyle.valueOf( (short)( ctBorderPr.getStyle().intValue() - 1 ) ), XSSFColor.from( ctBorderPr.getColor(), colorMap ) );
    return null;
  }

  /**
   * Linear search over the segment indices; an index not among the segments does not match.
   */
  private static boolean containsIndex( int index, AxisSegment[] axis )
  {
    for( int i = 0; i < axis.length; i++ )
    {
      if( axis[i].getIndex() == index )
        return true;
    }
    return false;
  }

  protected static boolean matchesAddress( AxisSegment[] rows, AxisSegment[] columns, CellAddress address )
  {
    // Both the column and the row must belong to the given segments, so cells outside them are
    // never marked.
    return containsIndex( address.getColumn(), columns ) && containsIndex( address.getRow(), rows );
  }

  public boolean apply( TableCell tableCell, CellAddress address, FormatFlags formatFlags )
  {
    if( addresses.contains( address ) )
    {
      applyFormat( tableCell, formatFlags );
      // True tells the caller to evaluate no further rules for this cell.
      return stopIfTrue;
    }
    return false;
  }

}

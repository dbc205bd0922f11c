/*
 * Marks the cells holding the highest or lowest values of a range. The constructor fixes how many
 * places to take, and applyRule walks that many entries in from one end of the ascending list,
 * adding each address that lies inside the given rows and columns.
 */
package com.inet.pdfc.plugin.docxparser.document.excel.coditional;

import java.util.List;

import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTDxf;

import com.inet.pdfc.plugin.docxparser.document.excel.ExcelSheetConverter.AxisSegment;

/**
 * Conditional Rule "top 10": marks the highest or lowest values, as a count or as a percentage of all values.
 */
public class TopBottomRule extends ConditionalRule
{

  /**
   * True takes places from the low end of the sorted list, false from the high end.
   */
  private boolean bottom;

  /**
   * Number of places taken from the sorted list, never below 1; a 10 percent rule over 25 values
   * gives 25 * 10 / 100 = 2, over 5 values 0, which is raised to 1.
   */
  private int count;

  protected TopBottomRule( int priority, SheetConditionalFormats formats, CTDxf style, int rank, boolean percent, boolean bottom,
                           int valueCount )
  {
    super( priority, formats, style );
    this.bottom = bottom;
    // A percentage is taken of all values and truncated, but at least one cell is marked.
    count = Math.max( 1, percent ? valueCount * rank / 100 : rank );
  }

  /**
   * The cells are sorted ascending, so the lowest values are at the start and the highest at the end.
   */
  @Override
  protected void applyRule( List<CellEntry> sortedCells, AxisSegment[] rows, AxisSegment[] columns )
  {
    int size = sortedCells.size();
    for( int i = 0; i < count && i < size; i++ )
    {
      // With 5 cells and count 2, bottom reads indices 0 and 1 while top reads 4 and 3.
      CellEntry cell = sortedCells.get( bottom ? i : size - 1 - i );
      // A cell outside the rows and columns still uses up one of the count places, and equal
      // values past the count are not marked, since only the position in the list decides.
      if( matchesAddress( rows, columns, cell.getAddress() ) )
      {
        addAddress( cell.getAddress() );
      }
    }
  }
}

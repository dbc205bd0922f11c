/*
 * Marks the cells of a formatting range whose number lies strictly above, or strictly below, the
 * mean of all numbers in that range. The base class styles the marked addresses later. Text and
 * boolean cells neither count toward the mean nor get marked.
 */
package com.inet.pdfc.plugin.docxparser.document.excel.coditional;

import java.util.List;

import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTDxf;

import com.inet.pdfc.plugin.docxparser.document.excel.ExcelSheetConverter.AxisSegment;

/**
 * Conditional Rule Above Average
 */
public class AboveAverageRule extends ConditionalRule
{

  private boolean aboveAverage;

  protected AboveAverageRule( int priority, SheetConditionalFormats formats, CTDxf style, boolean aboveAverage )
  {
    super( priority, formats, style );
    this.aboveAverage = aboveAverage;
  }

  @Override
  protected void applyRule( List<CellEntry> sortedCells, AxisSegment[] rows, AxisSegment[] columns )
  {
    double sum = 0;
    int cnt = 0;
    for( CellEntry cell : sortedCells )
    {
      if( cell.hasNumber() )
      {
        sum += cell.getNumberValue();
        cnt++;
      }
    }
    // With no numeric cell, cnt is 0 and the average is NaN, so every later comparison is false
    // and nothing is marked.
    double average = sum / (double)cnt;
    for( CellEntry cell : sortedCells )
    {
      // The mean covers the whole range, but only cells in the given rows and columns are marked.
      if( cell.hasNumber() && matchesAddress( rows, columns, cell.getAddress() ) )
      {
        if( aboveAverage )
        {
          if( cell.getNumberValue() > average )
          {
            addAddress( cell.getAddress() );
          }
        }
        else
        {
          if( cell.getNumberValue() < average )
          {
            addAddress( cell.getAddress() );
          }
        }
      }
    }
  }

}

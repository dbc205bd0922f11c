/*
 * Marks cells whose value occurs more than once in the formatting range, or exactly once when
 * duplicates is false. Both passes rely on the list being sorted by CellEntry.VALUE_ORDER, so
 * equal values sit next to each other. They count occurrences over the whole range but mark only
 * cells in the given rows and columns.
 */
package com.inet.pdfc.plugin.docxparser.document.excel.coditional;

import java.util.List;

import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTDxf;

import com.inet.pdfc.plugin.docxparser.document.excel.ExcelSheetConverter.AxisSegment;

/**
 * Conditional Rule - Duplicate Values or Unique
 */
public class DuplicateValuesRule extends ConditionalRule
{

  private boolean duplicates;

  protected DuplicateValuesRule( int priority, SheetConditionalFormats formats, CTDxf style, boolean duplicates )
  {
    super( priority, formats, style );
    this.duplicates = duplicates;
  }

  @Override
  protected void applyRule( List<CellEntry> sortedCells, AxisSegment[] rows, AxisSegment[] columns )
  {
    if( duplicates )
    {
      markDuplicates( sortedCells, rows, columns );
    }
    else
    {
      markUnique( sortedCells, rows, columns );
    }
  }

  private void markDuplicates( List<CellEntry> sortedCells, AxisSegment[] rows, AxisSegment[] columns )
  {
    for( int i = 0; i < sortedCells.size() - 1; i++ )
    {
      CellEntry cell = sortedCells.get( i );
      // Example: for sorted values 3, 3, 5 the first 3 starts a run, both 3s are marked, and the
      // loop resumes at 5.
      if( CellEntry.VALUE_ORDER.compare( cell, sortedCells.get( i + 1 ) ) == 0 )
      {
        if( matchesAddress( rows, columns, cell.getAddress() ) )
          addAddress( cell.getAddress() );
        while( i < sortedCells.size() - 1 && CellEntry.VALUE_ORDER.compare( cell, sortedCells.get( i + 1 ) ) == 0 )
        {
          if( matchesAddress( rows, columns, sortedCells.get( i + 1 ).getAddress() ) )
            addAddress( sortedCells.get( i + 1 ).getAddress() );
          i++;
        }
      }
    }
  }

  private void markUnique( List<CellEntry> sortedCells, AxisSegment[] rows, AxisSegment[] columns )
  {
    for( int i = 0; i < sortedCells.size(); i++ )
    {
      CellEntry cell = sortedCells.get( i );
      // The last entry has no successor; it reaches this branch only when it did not end a run of
      // equal values.
      if( i == sortedCells.size() - 1 )
      {
        if( matchesAddress( rows, columns, cell.getAddress() ) )
          addAddress( cell.getAddress() );
      }
      else
      {
        CellEntry next = sortedCells.get( i + 1 );
        if( CellEntry.VALUE_ORDER.compare( cell, next ) != 0 )
        {
          if( matchesAddress( rows, columns, cell.getAddress() ) )
            addAddress( cell.getAddress() );
        }
        else
        {
          // Skips the whole run of equal values so none of them is marked; for 3, 3, 5 only 5 is
          // marked.
          i++;
          while( i < sortedCells.size() - 1 && CellEntry.VALUE_ORDER.compare( cell, sortedCells.get( i + 1 ) ) == 0 )
          {
            i++;
          }
        }
      }
    }
  }

}

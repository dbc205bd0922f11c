/*
 * Marks each cell within the given rows and columns whose text form contains the rule's text,
 * matching case-sensitively.
 */
package com.inet.pdfc.plugin.docxparser.document.excel.coditional;

import java.util.List;

import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTDxf;

import com.inet.pdfc.plugin.docxparser.document.excel.ExcelSheetConverter.AxisSegment;

/**
 * Conditional Rule Contains Text
 */
public class ContainsTextRule extends ConditionalRule
{

  private String text;

  protected ContainsTextRule( int priority, SheetConditionalFormats formats, CTDxf style, String text )
  {
    super( priority, formats, style );
    this.text = text;
  }

  @Override
  protected void applyRule( List<CellEntry> sortedCells, AxisSegment[] rows, AxisSegment[] columns )
  {
    for( CellEntry cell : sortedCells )
    {
      // Numbers are compared in their Double.toString form, so a cell holding 5 contains both
      // "5.0" and ".".
      if( matchesAddress( rows, columns, cell.getAddress() ) && cell.getText().contains( text ) )
      {
        addAddress( cell.getAddress() );
      }
    }
  }

}

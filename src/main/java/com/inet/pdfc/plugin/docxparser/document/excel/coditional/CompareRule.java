/*
 * Applies the "cell is" conditional format. The rule's one or two formula values are parsed once,
 * and each cell in the rule's range is compared with them by VALUE_ORDER. Addresses of matching
 * cells are added to the rule.
 */
package com.inet.pdfc.plugin.docxparser.document.excel.coditional;

import java.util.List;

import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTDxf;

import com.inet.pdfc.plugin.docxparser.DocXParserPlugin;
import com.inet.pdfc.plugin.docxparser.document.excel.ExcelSheetConverter.AxisSegment;

/**
 * Conditional Rule "cell is": compares the cell values with one or two values by an operator like greaterThan or
 * between.
 */
public class CompareRule extends ConditionalRule
{

  private String operator;

  private List<String> formulas;

  protected CompareRule( int priority, SheetConditionalFormats formats, CTDxf style, String operator, List<String> formulas )
  {
    super( priority, formats, style );
    this.operator = operator;
    this.formulas = formulas;
  }

  @Override
  protected void applyRule( List<CellEntry> sortedCells, AxisSegment[] rows, AxisSegment[] columns )
  {
    // The first formula is required, so an empty list throws IndexOutOfBoundsException. The second
    // is used only by between and notBetween.
    CellEntry first = compareValue( formulas.get( 0 ) );
    CellEntry second = formulas.size() > 1 ? compareValue( formulas.get( 1 ) ) : null;
    for( CellEntry cell : sortedCells )
    {
      // The range check runs first, so cells outside the rule's rows and columns are never
      // compared.
      if( matchesAddress( rows, columns, cell.getAddress() ) && matches( cell, first, second ) )
      {
        addAddress( cell.getAddress() );
      }
    }
  }

  private boolean matches( CellEntry cell, CellEntry first, CellEntry second )
  {
    int cmp = CellEntry.VALUE_ORDER.compare( cell, first );
    switch( operator )
    {
      case "greaterThan":
        return cmp > 0;
      case "greaterThanOrEqual":
        return cmp >= 0;
      case "lessThan":
        return cmp < 0;
      case "lessThanOrEqual":
        return cmp <= 0;
      case "equal":
        return cmp == 0;
      case "notEqual":
        return cmp != 0;
      case "between":
        // Both bounds are inclusive: for between 5 and 10, a cell of 5, 7 or 10 matches and 11
        // does not. notBetween is the exact complement.
        return cmp >= 0 && CellEntry.VALUE_ORDER.compare( cell, second ) <= 0;
      case "notBetween":
        return cmp < 0 || CellEntry.VALUE_ORDER.compare( cell, second ) > 0;
      default:
        // An unknown operator is logged for every cell checked and matches nothing.
        DocXParserPlugin.LOGGER.error( "Unhandled operator: " + operator );
        return false;
    }
  }

  /**
   * A formula that is a number is compared as number, any other formula as text.
   */
  private static CellEntry compareValue( String formula )
  {
    try
    {
      // "10" becomes the number 10.0 and "1e3" becomes 1000.0. Any other text stays a string and
      // is compared as text.
      return new CellEntry( null, Double.valueOf( formula ) );
    }
    catch( NumberFormatException ex )
    {
      return new CellEntry( null, formula );
    }
  }
}

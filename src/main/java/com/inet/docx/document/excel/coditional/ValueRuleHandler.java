package com.inet.docx.document.excel.coditional;

import com.inet.docx.document.excel.WorkbookAnalyzer;
import com.inet.docx.document.utilities.Util;

import java.util.List;

import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTDxf;

/**
 * This class handles the simple value conditions {less, more, equals, between}
 *
 */
public class ValueRuleHandler extends FormatingHandler {

  private List<String> formulas;
  private String operator;

  /**
   * Constructor which calls the super class and set this operator and the list of given formulas
   * 
   * @param priority
   * @param formatingHandler
   * @param dfx
   * @param operator
   * @param formulas
   */
  protected ValueRuleHandler( int priority, ConditionalFormatingHandler formatingHandler, CTDxf dfx, String operator,
                              List<String> formulas ) {
    super( priority, formatingHandler, dfx );
    this.formulas = formulas;
    this.operator = operator;
  }

  /**
   * Check the given values if they are in the condition of this operator
   */
  @Override
  protected void checkValues( List<CellAddressAndValue> cellValues, WorkbookAnalyzer.IndexSizeAndStyle[] rows, WorkbookAnalyzer.IndexSizeAndStyle[] columns ) {
    // get the first and second compare value
    CellAddressAndValue firstCompare = getCompareValue( formulas.get( 0 ) );
    // formulas must hold at least one entry. The second is read only when present and is needed by
    // between. Both are parsed once per call, not once per cell.
    CellAddressAndValue secondCompare = formulas.size() > 1 ? getCompareValue( formulas.get( 1 ) ) : null;
    // iterate all values
    for( CellAddressAndValue cav : cellValues ) {
      // check the range and return the value for the current operator
      boolean isAffected = isInDisplayedRange( rows, columns, cav.getAddress() )
          && isAffectedByCondition( cav, firstCompare, secondCompare );
      if( isAffected ) {
        addAddress( cav.getAddress() );
      }
    }

  }

  /**
   * Get if the given value is affected by this operator and compareValues
   * @param value
   * @param firstCompare
   * @param secondCompare
   * @return true if the operator affects the value
   */
  private boolean isAffectedByCondition( CellAddressAndValue value, CellAddressAndValue firstCompare,
                                         CellAddressAndValue secondCompare ) {
    switch( operator ) {
      case "greaterThan":
        // check the comparator for "<"
        return CellAddressAndValue.VALUE_COMPARATOR.compare( firstCompare, value ) < 0;
      case "lessThan":
        // check the comparator for ">"
        return CellAddressAndValue.VALUE_COMPARATOR.compare( firstCompare, value ) > 0;
      case "between":
        // check the comparator for "<=" and ">="
        return CellAddressAndValue.VALUE_COMPARATOR.compare( firstCompare, value ) <= 0
            && CellAddressAndValue.VALUE_COMPARATOR.compare( secondCompare, value ) >= 0;
      case "equal":
        // check the comparator for "="
        return CellAddressAndValue.VALUE_COMPARATOR.compare( firstCompare, value ) == 0;
      default:
        // unknown operator
        Util.LOGGER.error( "Unhandeld operator: " + operator );
        return false;
    }
  }

  /**
   * Text that parses as a double becomes a numeric compare value. Anything else, such as a cell
   * reference, is compared as the literal string. The address is null because it is not a cell.
   */
  private static CellAddressAndValue getCompareValue( String stringValue ) {
    // create and cast the compare value
    try {
      Double value = new Double( stringValue );
      // the value is a double --> create CellAddressAndValue with double value
      return new CellAddressAndValue( null, value );
    } catch( Exception ex ) {
      // the value is a string --> create CellAddressAndValue with string value
      return new CellAddressAndValue( null, stringValue );
    }

  }

}

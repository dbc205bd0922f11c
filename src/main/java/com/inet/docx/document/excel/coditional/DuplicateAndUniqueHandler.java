package com.inet.docx.document.excel.coditional;

import com.inet.docx.document.excel.WorkbookAnalyzer;

import java.util.List;

import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTDxf;

/**
 * Handle duplicate or unique values
 *
 */
public class DuplicateAndUniqueHandler extends FormatingHandler{

  /**
   * True marks values that occur more than once; false marks values that occur exactly once.
   */
  private boolean dublicate;

  /**
   * Constructor which calls the super constructor
   * 
   * @param priority
   * @param formatingHandler
   * @param dfx
   * @param dublicate
   */
  protected DuplicateAndUniqueHandler( int priority, ConditionalFormatingHandler formatingHandler, CTDxf dfx,
                                       boolean dublicate ) {
    super( priority, formatingHandler, dfx );
    this.dublicate = dublicate;
  }

  /**
   * Check for duplicate or unique values generallay depend on the given flag
   */
  @Override
  protected void checkValues( List<CellAddressAndValue> cellValues, WorkbookAnalyzer.IndexSizeAndStyle[] rows, WorkbookAnalyzer.IndexSizeAndStyle[] columns ) {
    // Both branches compare only neighbouring entries, so cellValues must be ordered by
    // VALUE_COMPARATOR. Equal values that are not adjacent count as different.
    if( dublicate ) {
      handleDuplicateValues( cellValues, rows, columns );
    } else {
      handleUniqueValues( cellValues, rows, columns );
    }
  }

  /**
   * Marks every member of each run of equal values. For example, with 1,2,2,2,3 the three 2s are
   * marked; the inner loop leaves i on the last 2 and the outer i++ moves on to 3. An empty or
   * one-element list marks nothing.
   */
  private void handleDuplicateValues( List<CellAddressAndValue> cellValues, WorkbookAnalyzer.IndexSizeAndStyle[] rows,
                                      WorkbookAnalyzer.IndexSizeAndStyle[] columns ) {
    // iterate the cell values
    for( int i = 0; i < cellValues.size() - 1; i++ ) {
      CellAddressAndValue thisValue = cellValues.get( i );
      // compare the value with the next value
      if( CellAddressAndValue.VALUE_COMPARATOR.compare( thisValue, cellValues.get( i + 1 ) ) == 0 ) {
        // add the address for formating if displayed
        if( isInDisplayedRange( rows, columns, thisValue.getAddress() ) ) {
          addAddress( thisValue.getAddress() );
        }
        // iterate further to check if there are more duplicates
        for( ; i < cellValues.size() - 1; i++ ) {
          if( CellAddressAndValue.VALUE_COMPARATOR.compare( thisValue, cellValues.get( i + 1 ) ) == 0 ) {
            // add the address for formating if displayed
            if( isInDisplayedRange( rows, columns, cellValues.get( i + 1 ).getAddress() ) ) {
              addAddress( cellValues.get( i + 1 ).getAddress() );
            }
          } else {
            break;
          }
        }
      }
    }
  }

  
  /**
   * Marks entries that differ from both neighbours. For example, 1,2,2,3 marks 1 and 3; the run of
   * 2s is skipped with i left on its last element.
   */
  private void handleUniqueValues( List<CellAddressAndValue> cellValues, WorkbookAnalyzer.IndexSizeAndStyle[] rows,
                                   WorkbookAnalyzer.IndexSizeAndStyle[] columns ) {
    // iterate the cell values
    for( int i = 0; i < cellValues.size(); i++ ) {
      CellAddressAndValue thisValue = cellValues.get( i );
      // The last entry reaches this branch only when it did not end a run, so it is unique.
      if( i == cellValues.size() - 1 ) {
        if( isInDisplayedRange( rows, columns, thisValue.getAddress() ) ) {
          addAddress( thisValue.getAddress() );
        }
      } else {
        CellAddressAndValue nextValue = cellValues.get( i + 1 );
        if( CellAddressAndValue.VALUE_COMPARATOR.compare( thisValue, nextValue ) != 0 ) {
          // add the address for formating if displayed
          if( isInDisplayedRange( rows, columns, thisValue.getAddress() ) ) {
            addAddress( thisValue.getAddress() );
          }
        } else {
          // iterate further to check if there are more duplicates
          i++;
          for( ; i < cellValues.size() - 1; i++ ) {
            if( CellAddressAndValue.VALUE_COMPARATOR.compare( thisValue, cellValues.get( i + 1 ) ) != 0 ) {
              break;
            }
          }
        }
      }
    }
  }
  
}
